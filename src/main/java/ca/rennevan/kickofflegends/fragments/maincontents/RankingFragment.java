/*
 * Shows a global team ranking list that loads more pages as the user scrolls. On resume it
 * subscribes to the current user's data, and each update stores the user's team id, replaces the
 * list adapter with an empty RankAdapter and requests page 1. getRankingData subscribes to the
 * data node for one page; when that page's JSON arrives, addRankingTeams turns each entry into a
 * Team and appends it to the adapter. The endless scroll listener asks for further pages through
 * the same method, and onPause drops the page subscription.
 */
package ca.rennevan.kickofflegends.fragments.maincontents;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.RankAdapter;
import ca.rennevan.kickofflegends.extensions.EndlessScrollListener;
import ca.rennevan.kickofflegends.fragments.bases.KolMainContentFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Team;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player Ranking Page
 */
public class RankingFragment extends KolMainContentFragment {

    private int myTeamId;
    private RankAdapter adapter;
    private ListView RankingList;
    /**
     * Node for the most recently requested page; rankingListener below is its subscription, and
     * only this one page listener is held at a time.
     */
    KolData.SimpleJSONArrayNode rankingDataNode;
    DataMgr.ListenerHandler rankingListener;

    public static RankingFragment newInstance() {
        return new RankingFragment();
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the page
        View rootView = inflater.inflate(R.layout.fragment_ranking, container, false);
        RankingList = (ListView)rootView.findViewById(R.id.ranklist);
        // setup endless scroll listener figure out what page I'm on
        RankingList.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                getRankingData(page);
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setStatus("ranking");
        getAppTracker().sendScreenName("GlobalRanking");
        // Set the Activity Title
        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_RANKING);

        // Added to the base class's dataListeners list, and each change of the user's data
        // restarts the ranking from page 1.
        dataListeners.add(kolData.me.addListener(new DataMgr.OnChanged<KolData.Me>() {
            @Override
            public void onDataChanged(KolData.Me data) {
                myTeamId = data.getMyTeamId();
                // The adapter is rebuilt before page 1 is requested so the page 1 rows go into the
                // new empty list rather than onto rows from an earlier load.
                buildRankingList(myTeamId);
                getRankingData(1);
            }
        }));

    }

    @Override
    public void onPause(){
        // Drop the page subscription on pause; the next getRankingData call after resume creates a
        // new one.
        if (rankingListener != null){
            rankingListener.reset();
            rankingListener = null;
        }
        super.onPause();
    }

    private void getRankingData(int page) {
        // Any failure while fetching the node or subscribing is printed and swallowed, leaving the
        // list as it was.
        try {
            // Reset the previous page's listener first so at most one page subscription is held
            // before rankingListener is replaced by the new one.
            if (rankingListener != null) {
                rankingListener.reset();
            }
            rankingDataNode = this.kolData.getRankingDataNode(page);
            rankingListener = rankingDataNode.addListener(new DataMgr.OnChanged<JSONArray>() {
                @Override
                public void onDataChanged(JSONArray newData) {
                    addRankingTeams(newData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildRankingList(int myTeamId) {
        ArrayList<Team> ranking = new ArrayList<Team>();
        // A fresh empty list each time discards any teams loaded before.
        this.adapter = new RankAdapter(getActivity(), myTeamId, ranking, getTeamActionListener());
        RankingList.setAdapter(this.adapter);
    }

    private void addRankingTeams(JSONArray jsonArray) {
        // Each entry is parsed on its own: a missing or non-numeric field throws JSONException for
        // that entry only, which is logged and skipped while the loop moves on to the next entry.
        for (int index = 0; index < jsonArray.length(); index++) {
            try {
                JSONObject jsonObj = jsonArray.getJSONObject(index);
                // Fields not read from the entry are passed as null. Numeric fields use getInt and
                // must be present, while role is optional through optString with a null default.
                Team team = new Team(jsonObj.getString("team_name"), // String teamName,
                        jsonObj.getString("first_name"), // String firstName,
                        jsonObj.getString("last_name"), // String lastName,
                        jsonObj.getString("avatar"), // String avatar,
                        null, // coachDescription
                        null, // gold
                        null, // coins
                        null, // energy,
                        Integer.valueOf(jsonObj.getInt("rank")), // Integer nationalRank,
                        Integer.valueOf(jsonObj.getInt("stars")), // Integer stars,
                        Integer.valueOf(jsonObj.getInt("level")), // Integer level,
                        null, // memberSince,
                        Integer.valueOf(jsonObj.getInt("nb_wins")),// Integer nbWins,
                        Integer.valueOf(jsonObj.getInt("nb_losses")),// Integer nbLosses,
                        null, // active
                        Integer.valueOf(jsonObj.getInt("games_played")), // Integer gp,
                        Integer.valueOf(jsonObj.getInt("goals_scored")), // Integer gs,
                        null, // color1,
                        null, // color2,
                        Integer.valueOf(jsonObj.getInt("team_id")), // Integer teamId,
                        Integer.valueOf(jsonObj.getInt("id")), // Integer id,
                        null, // status
                        jsonObj.optString("role", null), // String role (23rd argument of this constructor)
                        null, // teamPrivacy
                        null); // uninformedJoin
                // Appends in the order the entries arrive, so page 2 teams follow page 1 teams.
                this.adapter.add(team);
            } catch (JSONException e) {
                Log.d("RenneVan", "That didn't work...");
                e.printStackTrace();
            }
        }
    }
}

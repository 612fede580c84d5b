/*
 * Lists the leagues and opens one in LeagueDetailFragment when it is tapped. onResume registers a
 * DataMgr.ListenerGate with two sources. The user's own data supplies the current league id and
 * star count, and a league node supplies the league list. The gate's onChanged callback then
 * rebuilds the adapter from the fields those sources fill. Selecting a league replaces the main
 * container with its detail screen and passes along the cached own league id and team id.
 */
package ca.rennevan.kickofflegends.fragments.maincontents;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.LeagueAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolMainContentFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.League;
import ca.rennevan.kickofflegends.tools.DataMgr;

import java.util.ArrayList;

public class LeaguesFragment extends KolMainContentFragment {
    private static final String MY_TEAM_ID = "my_team_id";
    private static final String MY_LEAGUE_ID = "league_id";
    private static final String CAN_JOIN_LEAGUE = "can_join_league";
    /**
     * Created empty in onCreateView and then refilled in place by updateListView.
     */
    private LeagueAdapter adapter;

    private int myTeamId;
    private int myLeagueId;
    private int starCount;
    private ListView LeagueList;
    private KolData.LeaguesNode leagueNode;
    private ArrayList<League> leagues;

    public LeaguesFragment() {
    }

    public static LeaguesFragment newInstance(int myTeamId) {
        LeaguesFragment fragment = new LeaguesFragment();
        Bundle args = new Bundle();
        args.putInt(MY_TEAM_ID, myTeamId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            myTeamId = bundle.getInt(MY_TEAM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.fragment_leagues, container, false);
        LeagueList = (ListView) rootView.findViewById(R.id.leaguelist);

        adapter = new LeagueAdapter(getActivity(), new ArrayList<League>());
        LeagueList.setAdapter(adapter);
        LeagueList.setClickable(true);
        LeagueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's League comes from the adapter, so it reflects the last
                // updateListView.
                League league = (League) LeagueList.getItemAtPosition(position);
                selectLeague(league);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_LEAGUES);
        setStatus("leagues");
        getAppTracker().sendScreenName("Leagues");

        // A new gate is made on each resume and kept in dataListeners, the listener collection
        // inherited from the base fragment.
        DataMgr.ListenerGate gate = new DataMgr.ListenerGate();
        dataListeners.add(gate);

        // The node is allocated once and then kept; on later resumes it is invalidated rather than
        // reallocated.
        if (leagueNode == null) {
            try {
                // If allocation throws, only the stack trace is printed and leagueNode stays null.
                leagueNode = kolData.allocLeagueNode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            leagueNode.invalidate();
        }

        gate.add(kolData.me, new DataMgr.OnChanged<KolData.Me>() {
            @Override
            public void onDataChanged(KolData.Me data) {
                myLeagueId = data.getMyLeagueId();
                // getMyStars returns a string; parseInt throws NumberFormatException unless it
                // holds a whole number such as "12".
                starCount = Integer.parseInt(data.getMyStars());
            }
        });

        gate.add(leagueNode, new DataMgr.OnChanged<ArrayList<League>>() {
            @Override
            public void onDataChanged(ArrayList<League> data) {
                leagues = data;
            }
        });

        // The flag passed in is ignored; the list is rebuilt from whatever the two callbacks above
        // last stored in myLeagueId, starCount and leagues.
        gate.onChanged(new DataMgr.OnChanged<Boolean>() {
            @Override
            public void onDataChanged(Boolean valid) {
                updateListView();
            }
        });
    }

    public void selectLeague(League league) {
        // Uses the activity's fragment manager, not the child manager, so the detail screen
        // replaces this whole screen in main_fragment_container, and the back-stack entry leads
        // back here.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment_container, LeagueDetailFragment.newInstance(myLeagueId, league.id, league.name, league.nbTeams, league.day, league.season, league.level, myTeamId));
        transaction.addToBackStack("LeaguesFragment");
        transaction.commit();

    }

    private void updateListView() {
        // The own league id and star count are set before the rows are re-added, so each row is
        // drawn against the current values.
        adapter.setMyLeagueId(myLeagueId);
        adapter.setMyStars(starCount);
        // Clearing first keeps repeated updates from duplicating rows.
        adapter.clear();

        for (League league : leagues) {
            adapter.add(league);
        }
    }

}

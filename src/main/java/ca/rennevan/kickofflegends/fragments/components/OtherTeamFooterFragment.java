/*
 * Shows the name, owner and stars of the team with the given id, and chooses the visible action
 * buttons. onResume clears the old state, allocates the team node and joins it with the user's own
 * data and friendships in one ListenerGate; each gate listener only stores its value, and the
 * gate's callback calls updateActions, which derives the texts and the four button visibilities
 * from those stored fields. The click handlers act on the stored team's user and team ids through
 * the base fragment's game, chat and friendship actions.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ca.rennevan.kickofflegends.GameScene;
import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.TeamFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Team;
import ca.rennevan.kickofflegends.tools.DataMgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Footer of another team's page or match. It names the team and its owner and offers the
 * TeamDialog actions by friendship: challenge and chat for an online friend, add friend for a
 * stranger, and view team except on the team page itself.
 */
public class OtherTeamFooterFragment extends KolBaseFragment implements View.OnClickListener {

    private static final String TEAM_ID = "team_id";

    private int teamId;
    private View rootView;
    /**
     * Null while the team is unknown, when its node has no data, or when parsing failed.
     */
    private Team team;
    private KolData.Me me;
    private KolData.FriendshipInfo friendships;

    public static OtherTeamFooterFragment newInstance(int teamId) {
        OtherTeamFooterFragment fragment = new OtherTeamFooterFragment();
        Bundle args = new Bundle();
        args.putInt(TEAM_ID, teamId);
        fragment.setArguments(args);
        return fragment;
    }

    public OtherTeamFooterFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        teamId = getArguments().getInt(TEAM_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_other_team_footer, container, false);
        rootView.findViewById(R.id.challengeBt).setOnClickListener(this);
        rootView.findViewById(R.id.chatBt).setOnClickListener(this);
        rootView.findViewById(R.id.addBt).setOnClickListener(this);
        rootView.findViewById(R.id.teamBt).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The actions stay hidden until the team, me and the friendships are all known.
        team = null;
        // With team null every flag in updateActions is false, so the texts are blanked and all
        // four buttons hidden before fresh data arrives.
        updateActions();

        KolData.TeamNode teamNode;
        try {
            // If the node cannot be allocated the footer stays blank and no listener is
            // registered.
            teamNode = kolData.allocTeamNode(teamId);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        DataMgr.ListenerGate gate = new DataMgr.ListenerGate();
        // The gate goes into dataListeners as a single entry standing for the three listeners
        // added below.
        dataListeners.add(gate);
        gate.add(teamNode, new DataMgr.OnChanged<JSONObject>() {
            @Override
            public void onDataChanged(JSONObject data) {
                try {
                    team = data == null ? null : Team.fromJSONObject(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    team = null;
                }
            }
        });
        gate.add(kolData.me, new DataMgr.OnChanged<KolData.Me>() {
            @Override
            public void onDataChanged(KolData.Me data) {
                me = data;
            }
        });
        gate.add(kolData.myFriendships, new DataMgr.OnChanged<KolData.FriendshipInfo>() {
            @Override
            public void onDataChanged(KolData.FriendshipInfo data) {
                friendships = data;
            }
        });
        // The valid flag is ignored; the actions are recomputed from the stored team, me and
        // friendships.
        gate.onChanged(new DataMgr.OnChanged<Boolean>() {
            @Override
            public void onDataChanged(Boolean valid) {
                updateActions();
            }
        });
    }

    private void updateActions() {
        boolean known = team != null;
        // A bot team or the user's own team is not "other": with team.UserId 42 and my id 42, only
        // the team button can show.
        boolean other = known && !team.isBot() && team.UserId != me.getMyUserId();
        // True for any user in the friendships, whether the friendship is accepted or still
        // pending.
        boolean related = other && friendships.getUserById(team.UserId) != null;
        // A friend with a pending request is related but not an online friend, so neither
        // challenge, chat nor add friend is shown.
        boolean onlineFriend = related && !friendships.hasPendingRequest(team.UserId)
                && friendships.isConnected(team.UserId);
        // Read on each update, so the team button disappears when the main container already shows
        // a TeamFragment.
        boolean onTeamPage = getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container) instanceof TeamFragment;

        ((TextView) rootView.findViewById(R.id.teamName)).setText(known ? team.Teamname : "");
        ((TextView) rootView.findViewById(R.id.ownerName)).setText(known ? team.Firstname + " " + team.Lastname : "");
        ((TextView) rootView.findViewById(R.id.teamStars)).setText(known ? team.Stars.toString() : "");

        setVisible(R.id.challengeBt, onlineFriend);
        setVisible(R.id.chatBt, onlineFriend);
        setVisible(R.id.addBt, other && !related);
        setVisible(R.id.teamBt, known && !onTeamPage);
    }

    private void setVisible(int id, boolean visible) {
        rootView.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.challengeBt:
                // The challenge targets the team owner's user id, not the team id.
                toggleGameScene(GameScene.buildChallengeParams(team.UserId));
                break;
            case R.id.chatBt:
                chat(team.UserId);
                break;
            case R.id.addBt:
                // The request shows up in the friendships only when the server pushes it, so the
                // button is disabled meanwhile.
                friendshipRequest(team.UserId);
                view.setEnabled(false);
                break;
            case R.id.teamBt:
                ((KolMainActivity) getActivity()).showTeam(team.Teamid);
                break;
            default:
                break;
        }
    }
}

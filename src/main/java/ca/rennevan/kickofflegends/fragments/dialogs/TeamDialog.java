/*
 * Shows another team's owner name, team name and stars, with actions that depend on friendship.
 * Friends get the challenge, chat and remove-friend buttons; anyone else gets only add-friend. The
 * view-team button keeps whatever visibility the layout gives it. Each button passes the team's
 * user id or team id to the Listener, then closes the dialog. newInstance stores the team and
 * listener as plain fields, not as arguments.
 */
package ca.rennevan.kickofflegends.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ca.rennevan.kickofflegends.GameScene;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.Team;

public class TeamDialog extends DialogFragment implements View.OnClickListener{
    private Team team;
    private Listener listener;

    /**
     * The team must be non-null for the dialog to show, as onCreate checks. The listener is used
     * without a check, so it must be non-null too.
     */
    public static TeamDialog newInstance(Team team, Listener listener) {
        TeamDialog fragment = new TeamDialog();
        fragment.team = team;
        fragment.listener = listener;

        return fragment;
    }

    /**
     * A dialog rebuilt by the system (a rotation, a restored process) has lost its team and
     * listener, so it closes instead of showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (team == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog provides the container.
        final View view = inflater.inflate(R.layout.team_actions, null);

        final TextView ownerName = (TextView) view.findViewById(R.id.ownerName);
        final TextView teamName = (TextView) view.findViewById(R.id.teamName);
        final TextView teamStars = (TextView) view.findViewById(R.id.teamStars);

        // Buttons
        final Button challengeBt = (Button) view.findViewById(R.id.challengeBt);
        final Button viewTeamBt = (Button) view.findViewById(R.id.teamBt);
        final Button viewChatBt = (Button) view.findViewById(R.id.chatBt);

        // Friendship buttons
        final Button addFriendBt = (Button) view.findViewById(R.id.addBt);
        final Button removeFriendBt = (Button) view.findViewById(R.id.removeBt);

        // Add Listener
        challengeBt.setOnClickListener(this);
        viewTeamBt.setOnClickListener(this);
        viewChatBt.setOnClickListener(this);
        addFriendBt.setOnClickListener(this);
        removeFriendBt.setOnClickListener(this);

        // Load data
        ownerName.setText(team.Firstname + " " + team.Lastname);
        teamName.setText(team.Teamname);
        teamStars.setText(team.Stars.toString());

        // Manage the friendship
        if (team.isMyFriend()) {
            challengeBt.setVisibility(View.VISIBLE);
            removeFriendBt.setVisibility(View.VISIBLE);
            viewChatBt.setVisibility(View.VISIBLE);
            addFriendBt.setVisibility(View.GONE);
        } else {
            challengeBt.setVisibility(View.GONE);
            removeFriendBt.setVisibility(View.GONE);
            viewChatBt.setVisibility(View.GONE);
            addFriendBt.setVisibility(View.VISIBLE);
        }

        return new AlertDialog.Builder(getActivity())
            .setView(view)
            .create();
    }

    @Override
    public void onClick(View view) {
        // Exactly one listener call is made per known button id, and nothing for any other id.
        switch (view.getId()) {
            case R.id.addBt:
                listener.friendshipRequest(team.UserId);
                break;

            case R.id.challengeBt:
                // The listener gets a Bundle built by GameScene.buildChallengeParams, not the raw
                // user id.
                listener.toggleGameScene(GameScene.buildChallengeParams(team.UserId));
                break;

            case R.id.chatBt:
                listener.startChat(team.UserId);
                break;

            case R.id.removeBt:
                listener.friendshipDelete(team.UserId);
                break;

            case R.id.teamBt:
                listener.showTeam(team.Teamid);
                break;


            default:
                break;
        }

        // Every click ends here, an unknown id included, so the dialog always closes after the
        // listener call.
        dismiss();
    }

    /**
     * The friendship calls take a boxed Integer user id, while the others take plain ints.
     */
    public interface Listener {
        void friendshipDelete(Integer userId);
        void friendshipRequest(Integer userId);
        void showTeam(int teamId);
        void startChat(int userId);
        void toggleGameScene(Bundle args);
    }

}

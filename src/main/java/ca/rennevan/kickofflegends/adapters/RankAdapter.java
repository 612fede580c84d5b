package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.AvatarView;
import ca.rennevan.kickofflegends.interfaces.TeamActionInterface;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Team;

import java.util.List;

/**
 * Fills one rankrow per Team. Only rows for other human teams react to taps, and they hand the
 * team to the listener.
 */
public class RankAdapter extends ArrayAdapter<Team> {

    private TeamActionInterface listener;
    private Context mContext;
    private int myTeamId;
    private KolData kolData;

    /**
     * Passing 0 as the resource is fine because getView inflates R.layout.rankrow itself. teamId
     * is the viewer's own team, whose row stays unclickable.
     */
    public RankAdapter(Context context, int teamId, List<Team> teamList, TeamActionInterface listener) {
        super(context, 0, teamList);
        kolData = KolData.get();
        mContext = context;
        this.listener = listener;
        myTeamId = teamId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Team teamInfo = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        View result = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // attachToRoot is false because the list adds the returned row to its parent itself.
            result=inflater.inflate(R.layout.rankrow, parent, false);
        }

        // Populate the data into the template view using the data object
        TextView rankText = (TextView) result.findViewById(R.id.teamRank);
        TextView starsText = (TextView) result.findViewById(R.id.teamStars);
        TextView ownerText = (TextView) result.findViewById(R.id.teamOwner);
        AvatarView profileImage = (AvatarView) result.findViewById(R.id.profileImage);
        TextView teamName = (TextView) result.findViewById(R.id.teamName);
        TextView wonText = (TextView) result.findViewById(R.id.teamWon);
        TextView lostText = (TextView) result.findViewById(R.id.teamLost);
        TextView totalText = (TextView) result.findViewById(R.id.teamPlayed);
        TextView goalsText = (TextView) result.findViewById(R.id.teamGoals);

        // The viewer's own team and bot teams get no click listener.
        result.setOnClickListener(null); // a recycled row may still carry another team's listener
        if (!teamInfo.Teamid.equals(myTeamId)) {
            if (!teamInfo.isBot()) {
                result.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.teamActions(teamInfo);
                    }
                });
            }
        }
        rankText.setText("#" + teamInfo.Rank);
        starsText.setText(teamInfo.Stars.toString());
        ownerText.setText(teamInfo.Firstname + " " + teamInfo.Lastname);
        // An Avatar starting with "http" is used as a full URL. Any other value is taken as a path
        // under the game domain, so "img/a.png" becomes domain + "/img/a.png". Avatar must be
        // non-null.
        if (teamInfo.Avatar.startsWith("http")) {
            profileImage.setAvatarUri(teamInfo.Avatar);
        } else {
            profileImage.setAvatarUri(kolData.getGameDomain() + "/" + teamInfo.Avatar);
        }
        teamName.setText(teamInfo.Teamname.toString());
        wonText.setText(teamInfo.Wins.toString());
        lostText.setText(teamInfo.Losses.toString());
        totalText.setText(teamInfo.Played.toString());
        goalsText.setText(teamInfo.Goals.toString());

        return result;
    }
}

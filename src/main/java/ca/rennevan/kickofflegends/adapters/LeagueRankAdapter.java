/*
 * Renders a league standings table, one row per LeagueTeam, with rank, champion and promotion
 * markers, owner name, avatar and match statistics. Rows are recycled through convertView, so each
 * call resets every view that differs between teams. Tapping the row of another human-controlled
 * team passes its team data to the TeamActionInterface given at construction. The viewer's own
 * team and bot teams are not tappable.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.AvatarView;
import ca.rennevan.kickofflegends.interfaces.TeamActionInterface;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.LeagueTeam;

import java.util.List;

public class LeagueRankAdapter extends ArrayAdapter<LeagueTeam> {

    /**
     * Id of the viewer's team, used to keep its own row from opening team actions.
     */
    private int myTeamId;
    private KolData kolData = KolData.get();
    private Context mContext;
    private TeamActionInterface listener;

    public LeagueRankAdapter(Context context, int myTeamId, List<LeagueTeam> stats, TeamActionInterface listener) {
        super(context, 0, stats);
        this.mContext = context;
        this.listener = listener;
        this.myTeamId = myTeamId;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final LeagueTeam rankedTeam = getItem(position);

        View rowView;

        if(convertView == null){
            // Check if an existing view is being reused, otherwise inflate the view
            rowView    = LayoutInflater.from(getContext()).inflate(R.layout.leaguerankrow, parent, false);
        } else {
            rowView    = convertView;
        }


        // No view holder is kept, so each call looks the child views up again, whether the row is
        // new or recycled.
        TextView rank           = (TextView) rowView.findViewById(R.id.teamRank);
        TextView teamOwner      = (TextView) rowView.findViewById(R.id.teamOwner);
        AvatarView avatar       = (AvatarView) rowView.findViewById(R.id.profileImage);
        ImageView promotion     = (ImageView) rowView.findViewById(R.id.promotionArrow);
        ImageView champion      = (ImageView) rowView.findViewById(R.id.champion);
        TextView teamName       = (TextView) rowView.findViewById(R.id.teamName);
        TextView points         = (TextView) rowView.findViewById(R.id.points);
        TextView games          = (TextView) rowView.findViewById(R.id.games);
        TextView won            = (TextView) rowView.findViewById(R.id.wins);
        TextView tied           = (TextView) rowView.findViewById(R.id.draws);
        TextView lost           = (TextView) rowView.findViewById(R.id.losses);
        TextView goalscored     = (TextView) rowView.findViewById(R.id.scored);
        TextView goalconceded   = (TextView) rowView.findViewById(R.id.conceded);
        TextView goaldiff       = (TextView) rowView.findViewById(R.id.goaldiff);

        if(!rankedTeam.TeamData.Teamid.equals(this.myTeamId) && !rankedTeam.TeamData.isBot()){
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.teamActions(rankedTeam.TeamData);
                }
            });
        } else {
            // A recycled row may still carry another team's listener
            rowView.setOnClickListener(null);
            // Order matters here. View.setOnClickListener makes the view clickable even when
            // passed null, so clickable must be turned off after the listener is cleared.
            rowView.setClickable(false);
        }

        // The rank comes from the list position rather than the data, so the list must already be
        // in standings order; position 0 shows "#1".
        rank.setText("#" + (position + 1));

        // Position 0 gets both the champion and promotion icons, positions 1 and 2 get only the
        // promotion arrow, and position 3 onward gets neither. INVISIBLE keeps their space so
        // columns stay aligned across rows.
        if(position == 0){
            champion.setVisibility(View.VISIBLE);
            promotion.setVisibility(View.VISIBLE);
        } else if(position > 0 && position < 3){
            champion.setVisibility(View.INVISIBLE);
            promotion.setVisibility(View.VISIBLE);
        } else {
            champion.setVisibility(View.INVISIBLE);
            promotion.setVisibility(View.INVISIBLE);
        }

        teamOwner.setText(rankedTeam.TeamData.Firstname + " " + rankedTeam.TeamData.Lastname);

        // Avatars starting with "http" are used as given. Anything else is treated as a path on
        // the game domain, so "img/a.png" becomes the domain followed by "/img/a.png".
        if(rankedTeam.TeamData.Avatar.startsWith("http")){
            avatar.setAvatarUri(rankedTeam.TeamData.Avatar);
        } else {
            avatar.setAvatarUri(KolData.getGameDomain() + "/" + rankedTeam.TeamData.Avatar);
        }
        teamName.setText(rankedTeam.TeamData.Teamname.toString());
        games.setText(rankedTeam.Played.toString());
        won.setText(rankedTeam.Wins.toString());
        tied.setText(rankedTeam.Draws.toString());
        lost.setText(rankedTeam.Losses.toString());
        goalscored.setText(rankedTeam.Goals.toString());
        // Goals conceded is derived rather than stored: goals scored minus goal difference. For
        // example, 10 scored with a difference of 3 gives 7 conceded.
        goalconceded.setText(Integer.valueOf(rankedTeam.Goals-rankedTeam.GoalDifference).toString());
        goaldiff.setText(rankedTeam.GoalDifference.toString());
        points.setText(rankedTeam.Points.toString());

        // Return the completed view to render on screen
        return rowView;
    }


}

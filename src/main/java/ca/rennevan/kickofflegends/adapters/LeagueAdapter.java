/*
 * Builds one list row per League, showing its name, team count and level from string templates,
 * plus a status line chosen from the adapter's stored league id and star count. The owner calls
 * setMyLeagueId and setMyStars before the list is drawn or refreshed, because getView reads both
 * fields on every call. Until those setters run, both values stay 0.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.League;

import java.util.ArrayList;

public class LeagueAdapter extends ArrayAdapter<League> {

    private Context mContext;
    private String TAG = "LA";

    /**
     * Compared against each League id in getView. The row whose id matches is shown as the current
     * league with a grey background.
     */
    private int myLeagueId = 0;
    /**
     * getView checks this against a threshold of 4. Below it, a league that is neither current nor
     * full shows the can't-join text.
     */
    private int starCount = 0;

    public LeagueAdapter(Context context, ArrayList<League> leagues) {
        super(context, 0, leagues);
        this.myLeagueId = 0;
        this.mContext = context;
    }

    public void setMyLeagueId(int myLeagueId){
        this.myLeagueId = myLeagueId;
    }

    public void setMyStars(int stars){
        this.starCount = stars;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a fresh row is inflated on every call. Any text or background
        // not set below keeps the layout default instead of a value left from another position.
        View rowView         = LayoutInflater.from(getContext()).inflate(R.layout.leaguerow, parent, false);
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.teamName          = (TextView) rowView.findViewById(R.id.teamName);
        viewHolder.teamCnt          = (TextView) rowView.findViewById(R.id.teamCnt);
        viewHolder.leagueStatus     = (TextView) rowView.findViewById(R.id.leagueStatus);
        viewHolder.leagueLevel      = (TextView) rowView.findViewById(R.id.leagueLevel);
        viewHolder.row              = (LinearLayout) rowView.findViewById(R.id.row);

        rowView.setTag(viewHolder);

        // Get the data item for this position
        League league   = getItem(position);

        viewHolder.teamName.setText(league.name);

        String teamCntTxt = String.format(mContext.getString(R.string.TEMPLATE_PARTIALS_LEAGUE_LIST_NB_TEAMS), league.nbTeams);
        viewHolder.teamCnt.setText(teamCntTxt);

        String leagueLevel = String.format(mContext.getString(R.string.TEMPLATE_PARTIALS_LEAGUE_LIST_LEVEL), league.level);

        Log.d(TAG, "League Level: " + league.level);

        viewHolder.leagueLevel.setText(leagueLevel);
        if(league.canBeJoined() && this.starCount >= 4){
            if(this.myLeagueId == league.id){

            } else {

            }
        }

        // The checks run in order, so current league wins over full and full wins over the star
        // check. With 3 stars, a full league that is not yours shows the full text. A non-full
        // league that matches no branch keeps the layout's default status.
        if(this.myLeagueId == league.id){
            viewHolder.leagueStatus.setText(mContext.getString(R.string.TEMPLATE_PARTIALS_LEAGUE_LIST_CURRENT_LEAGUE));
            viewHolder.row.setBackgroundColor(Color.parseColor("#CCCCCC"));
        } else if(league.nbTeams == 20){
            viewHolder.leagueStatus.setText(mContext.getString(R.string.TEMPLATE_PARTIALS_LEAGUE_LIST_LEAGUE_FULL));
        } else if (this.starCount < 4){
            viewHolder.leagueStatus.setText(mContext.getString(R.string.TEMPLATE_PARTIALS_LEAGUE_LIST_CANT_JOIN));
        }

        // Return the completed view to render on screen
        return rowView;
    }

    private class ViewHolder {
        TextView teamName;
        TextView teamCnt;
        TextView leagueStatus;
        TextView leagueLevel;
        LinearLayout row;
    }

}

/*
 * Binds players to grid rows in two modes: a plain squad list, and a lineup mode chosen by passing
 * a Lineup, where each row also shows the slot the player holds now and the slot being filled.
 * getView fills in the picture, flag, stats and position chips. It also builds a status string of
 * Iconify icon tokens from offers, training, items, cards and watch state; the team-only icons
 * appear when the player's Team_id equals myTeamId. The status text and its view are fields that
 * each getView call resets and setContractIcon reads, so that helper must run inside getView after
 * both are set. Filtering and sorting go through PlayerFilter, which keeps the source players that
 * match the condition evaluator and orders them by the base filter's field and direction.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.LineupButton;
import ca.rennevan.kickofflegends.delegates.PlayerListDelegate;
import ca.rennevan.kickofflegends.models.Lineup;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.models.PlayerFilterCondition;
import ca.rennevan.kickofflegends.models.PositionInfo;
import ca.rennevan.kickofflegends.models.PositionLabels;
import ca.rennevan.kickofflegends.models.TeamItem;
import ca.rennevan.kickofflegends.tools.ContextHelper;

import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerListAdapter extends PlayerListDelegate.Adapter<Player> {
    private Context mContext;
    private Lineup lineupInfo;
    /**
     * Position label of the slot being filled in lineup mode. Null means a bench slot is being
     * filled.
     */
    private String positionToFullfill;
    private boolean selectingBenchPlayer;
    private String[] positionLabels;
    /**
     * Zero-based index of the slot being filled. Lineup positions are one-based and are compared
     * against this value plus one, and bench labels count index 11 as B1.
     */
    private int positionToFullfillIndex;
    /**
     * These hold the row bound most recently, so setContractIcon can read and extend them during
     * that same getView call.
     */
    private IconTextView playerStatus;
    private String status;
    private int myTeamId;

    private String LD = "PLA";

    private PlayerListAdapter(Context context, List<Player> players, int myTeamId,
                              Lineup lineupInfo, String positionToFullfill,
                              int positionToFullfillIndex, String[] positionLabels)
    {
        super(context, 0, players);
        this.mContext = context;
        this.lineupInfo = lineupInfo;
        this.positionToFullfill = positionToFullfill;
        // A null position to fill switches lineup mode to bench selection. The target is then
        // labelled as a bench slot and gets the neutral match colour.
        this.selectingBenchPlayer = (null == positionToFullfill);
        this.positionLabels = positionLabels;
        this.positionToFullfillIndex = positionToFullfillIndex;
        this.myTeamId = myTeamId;
    }


    /**
     * Squad-list mode: there is no lineup, so rows use the plain layout with picture, games, goals
     * and age.
     */
    public PlayerListAdapter(Context context, List<Player> players, int myTeamId)
    {
        this(context, players, myTeamId, null, null, 0, null);
        this.mContext = context;
        this.lineupInfo = null;
        this.myTeamId = myTeamId;
    }


    /**
     * Lineup mode: myTeamId is set to -1, so the team-gated checks compare Team_id against -1.
     */
    public PlayerListAdapter(Context context, List<Player> players,
                             Lineup lineupInfo, String positionToFullfill, int positionToFullfillIndex,
                             String[] positionLabels)
    {
        this(context, players, -1, lineupInfo, positionToFullfill,
            positionToFullfillIndex, positionLabels);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Player player = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if(convertView == null){
            // The layout depends only on lineupInfo, which no method changes after construction.
            convertView = LayoutInflater.from(getContext()).inflate((lineupInfo == null)
                    ? R.layout.playergriditem : R.layout.playergridlineupitem, parent, false);
        }

        ImageView playerPicture = (ImageView) convertView.findViewById(R.id.playerPicture);
        ImageView playerFlag = (ImageView) convertView.findViewById(R.id.playerFlag);
        playerStatus = (IconTextView) convertView.findViewById(R.id.playerStatus);
        // Reset per row because status is a field; without this, the previous row's icons would be
        // appended to this one.
        status = new String();
        playerStatus.setText(status);

        TextView playerAverage = (TextView) convertView.findViewById(R.id.playerAverage);
        TextView playerGames = (TextView) convertView.findViewById(R.id.playerGames);
        TextView playerGoals = (TextView) convertView.findViewById(R.id.playerGoals);
        TextView playerName = (TextView) convertView.findViewById(R.id.playerName);
        TextView playerAge = (TextView) convertView.findViewById(R.id.playerAge);
        TextView playerEnergy = (TextView) convertView.findViewById(R.id.playerEnergy);
        IconTextView starPlayerIcon = (IconTextView) convertView.findViewById(R.id.starPlayerIcon);

        if(lineupInfo == null) {
            // Drops the last four characters of Avatar, so "12.png" looks up the drawable
            // "player12"; Avatar must therefore have at least four characters. In lineup mode the
            // picture is not set here.
            playerPicture.setImageResource(ContextHelper.getDrawableIdFromName(mContext,
                "player" + player.Avatar.substring(0, player.Avatar.length() - 4)));
        }

        playerFlag.setImageResource(ContextHelper.getDrawableIdFromName(mContext,
            player.Flag));

        playerAverage.setText(player.Average.toString());
        playerAverage.setTextColor(Color.BLACK);

        playerEnergy.setText(player.Energy.toString());
        // Energy bands are below 50 red, 50 to 75 the star colour, and 76 and up green; for
        // example, 60 falls in the middle band.
        if(player.Energy < 50)
            playerEnergy.setTextColor(Color.RED);
        else if(player.Energy > 49 && player.Energy < 76)
            playerEnergy.setTextColor(mContext.getResources().getColor(R.color.star));
        else
            playerEnergy.setTextColor(Color.GREEN);
        
        // For own players who hold items, the shown average adds the first item's Value, so
        // Average 70 with Value 5 shows 75 in green. Only the first item counts.
        if(player.Items.length() > 0 && (player.Team_id == myTeamId)) {
            try {
                TeamItem item = TeamItem.fromJSONObject(player.Items.getJSONObject(0));
                playerAverage.setText(Integer.valueOf(player.Average+item.Value).toString());
                playerAverage.setTextColor(Color.GREEN);
            } catch (JSONException e) {
                playerAverage.setText(player.Average.toString());
                e.printStackTrace();
            }
        }

        playerGames.setText(player.getStat("games_played", 2).toString());
        playerGoals.setText(player.getStat("goals", 2).toString());

        // Lineup rows shorten the first name to its initial, followed by a dot and a space before
        // the last name.
        playerName.setText((lineupInfo == null) ? player.FirstName + " " + player.LastName : player.FirstName.charAt(0) + ". " + player.LastName );

        playerAge.setText(player.Age.toString());

        // Shows up to three position chips; any chip beyond the length of Positions is hidden.
        setPreferedPos(convertView, player.Positions, 0, R.id.playerPosition1);
        setPreferedPos(convertView, player.Positions, 1, R.id.playerPosition2);
        setPreferedPos(convertView, player.Positions, 2, R.id.playerPosition3);

        try {

            // The contract icon is added only in squad mode, for players under 40 who have an
            // offer or one season left on their current contract.
            if((player.hasOffer() || player.CurrentContract.getInt("seasons") == 1) && lineupInfo == null && player.Age < 40){
                setContractIcon(player,convertView);
            }

            if (lineupInfo == null) {

                // Goalkeepers are checked on Gktechnical instead of Technical. Any positive
                // point_accum across the three groups marks an own player with the upgrade icon.
                if(player.isGoalkeeper()) {
                    if((player.Gktechnical.getInt("point_accum") > 0 || player.Mental.getInt("point_accum") > 0 || player.Physical.getInt("point_accum") > 0) && player.Team_id == myTeamId)
                        status += " {md-open-in-browser 18dp}";
                }else if((player.Technical.getInt("point_accum") > 0 || player.Mental.getInt("point_accum") > 0 || player.Physical.getInt("point_accum") > 0) && player.Team_id == myTeamId)
                    status += " {md-open-in-browser 18dp}";

                // Icons are appended in this fixed order, so their order on screen follows these
                // checks.
                if(player.Training != null && player.Team_id == myTeamId)
                    status += " {fa-heartbeat 18dp}";

                if(player.Items.length() > 0 && (player.Team_id == myTeamId))
                    status += "  {md-add-circle-outline 18dp}";

            }

            // INVISIBLE rather than GONE keeps the star's space, so the row layout doesn't shift.
            if(player.StarCap != 0)
                starPlayerIcon.setVisibility(View.VISIBLE);
            else
                starPlayerIcon.setVisibility(View.INVISIBLE);

            // Card and watch icons appear in both modes and for players of any team. The hex value
            // inside a token sets that icon's colour.
            if(player.hasRedCard())
                status += " {md-insert-drive-file #FFCC0000 18dp}";

            if(player.hasYellowCard())
                status += " {md-insert-drive-file #ffffff00 18dp}";

            if(player.isWatched())
                status += " {fa-user-secret 18dp}";

            // A JSONException in any check above skips this call, which leaves the empty text that
            // was set before the try.
            playerStatus.setText(status);

        } catch (JSONException e) {
            // The error is logged, and the row is still returned with whatever had been bound up
            // to that point.
            Log.d(LD, "That didn't work...");
            e.printStackTrace();
        }

        LineupButton from = (LineupButton) convertView.findViewById(R.id.lineupPositionIndicatorFrom);
        LineupButton to = (LineupButton) convertView.findViewById(R.id.lineupPositionIndicatorTo);
        View arrow = convertView.findViewById(R.id.lineupPositionIndicatorArrow);

        // Lineup mode shows the from, arrow and to indicators and hides games, goals and age.
        // Squad mode hides the indicators instead.
        if(lineupInfo != null) {
            setLineupButtonFrom(from, arrow, player);
            setLineupButtonTo(to, player);

            // Hide the games, goals and age fields
            playerGames.setVisibility(View.GONE);
            playerGoals.setVisibility(View.GONE);
            playerAge.setVisibility(View.GONE);
        }
        else{
            from.setVisibility(View.GONE);
            to.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Shows Positions[position] as a translated label in the chip with elementId, or hides the
     * chip when the player has fewer positions. In lineup mode the chip is also coloured by how
     * well that position fits positionToFullfill.
     */
    private void setPreferedPos(View pv, JSONArray positions, int position, int elementId)
    {
        TextView textView = (TextView)pv.findViewById(elementId);

        // optString is used only after the bounds check, so a chip is never shown for a missing
        // index.
        if(position < positions.length()) {
            String playerPos = positions.optString(position);

            textView.setText(PositionLabels.getLabelTranslated(getContext(), playerPos));
            textView.setVisibility(View.VISIBLE);
            if(lineupInfo != null)
                setPosDrawable(textView,
                    PositionInfo.positionMatches(playerPos, positionToFullfill));
        }
        else
        {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a match score to a chip background: 2 is ok, 1 is warn, 0 is wrong, and any other
     * value, such as -1, is neutral.
     */
    private void setPosDrawable(TextView btn, int match) {
        int id;
        switch(match) {
            case 1:
                id = R.drawable.chip_box_warn;
                break;
            case 2:
                id = R.drawable.chip_box_ok;
                break;
            case 0:
                id = R.drawable.chip_box_wrong;
                break;
            default:
                id = R.drawable.chip_box_neutral;
                break;
        }

        // setBackground exists from API 16; older devices fall back to setBackgroundDrawable for
        // the same effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btn.setBackground(ContextCompat.getDrawable(getContext(), id));
        }
        else
            btn.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), id));
    }


    /**
     * Shows where the player sits now. pos is the player's one-based lineup position, or null if
     * the player is not in the lineup. Null keeps match at -1 with no label, which gives a neutral
     * indicator. A player already in the slot being filled gets the marker -2, which hides this
     * indicator and its arrow.
     */
    private void setLineupButtonFrom(LineupButton btn, View arrow, Player player) {
        Integer pos = lineupInfo.getPlayerPosition(player.Player_id);

        int match = -1;
        String postPosition = null;

        if(pos != null) {
            if(pos.equals(positionToFullfillIndex+1))
                match = -2;
            else {
                // A position within positionLabels takes that label and is scored against the
                // player's positions. Positions beyond it are bench slots counted from 12, so pos
                // 13 becomes "B2".
                if(pos <= positionLabels.length) {
                    postPosition = positionLabels[pos - 1];
                    match = PositionInfo.positionMatches(postPosition, player.getPositions());
                } else {
                    postPosition = String.format("B%d", pos - 11);
                }
            }
        }

        if(match != -2) {
            btn.setVisibility(View.VISIBLE);
            arrow.setVisibility(View.VISIBLE);
            btn.setPostPostion(postPosition);
            btn.setBestPosition(match);
            btn.setJersey(null);
        }
        else {
            btn.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the target slot. A field slot is scored against the player's positions. A bench slot
     * is labelled B followed by index minus 10, so index 12 gives "B2", and it gets the neutral
     * score -1.
     */
    private void setLineupButtonTo(LineupButton btn, Player player) {
        if(!selectingBenchPlayer) {
            int match = PositionInfo.positionMatches(positionToFullfill, player.getPositions());
            btn.setPostPostion(positionToFullfill);
            btn.setBestPosition(match);
        }
        else {
            btn.setPostPostion(String.format("B%d", positionToFullfillIndex-11+1));
            btn.setBestPosition(-1);
        }
        btn.setJersey(null);
        btn.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a work icon to status, coloured by the pending offer. The colour is draw when
     * PendingOffer has no id, win when the offer's team id equals myTeamId, and loss otherwise.
     * When this is called from getView, playerStatus still holds the empty text set before the
     * try, so only the icon token is added.
     */
    private void setContractIcon(Player player, View convertView){
        JSONObject pendingOffer = player.PendingOffer;

        try {
            if(!pendingOffer.has("id")){
                status += playerStatus.getText() + " {md-work @color/draw 18dp}";
            }else if(pendingOffer.has("id") && pendingOffer.getJSONObject("team").getInt("id") == myTeamId){
                status += playerStatus.getText() + " {md-work @color/win 18dp}";
            }else if(pendingOffer.has("id") && pendingOffer.getJSONObject("team").getInt("id") != myTeamId){
                status += playerStatus.getText() + " {md-work @color/loss 18dp}";
            }else{
                Log.d(LD, "somethin else");
            }
        }catch (JSONException e) {
            Log.d(LD, "That didn't work...");
            e.printStackTrace();
        }
    }

    /**
     * Supplies the filter used by the delegate adapter, built over the given full list.
     */
    @Override
    public PlayerListDelegate.Adapter.PlayerFilter<Player, PlayerFilterCondition.PlayerFilterConditionEvaluator>
    allocFilter(List<Player> originalData) {
        return new PlayerFilter(originalData);
    }

    private class PlayerFilter
        extends PlayerListDelegate.Adapter.PlayerFilter<Player, PlayerFilterCondition.PlayerFilterConditionEvaluator>
    {
        public PlayerFilter(List<Player> originalData) {
            super(originalData, new PlayerFilterCondition.PlayerFilterConditionEvaluator());
        }


        /**
         * The constraint text is ignored. Which players pass depends only on the inherited
         * evaluator, and their order only on orderField and orderAscending. Android runs this on a
         * worker thread, so it builds a new list rather than touching the adapter's data.
         */
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults filterResults = new Filter.FilterResults();

            List<Player> players = new ArrayList<>();
            for(Player player : sourcePlayers) {

                if(filterConditionEvaluator.matches(player))
                    players.add(player);
            }

            Comparator<Player> sortComparator = getSortComparator();
            // A null comparator leaves the matches in source order.
            if(null != sortComparator)
                Collections.sort(players, sortComparator);

            filterResults.count = players.size();
            filterResults.values = players;
            return filterResults;
        }


        /**
         * Picks a comparator for orderField: age, average, goals, matches, energy, name or jersey.
         * Descending order swaps the operands. Any other field, including null, returns null.
         */
        private Comparator<Player> getSortComparator() {
            Comparator<Player> comparator = null;
            if(  "age".equals(orderField)) {
                if(orderAscending) {
                    comparator = new Comparator<Player>() {
                        @Override public int compare(Player p1, Player p2) {
                            return p1.Age.compareTo(p2.Age);
                        }
                    };
                }
                else {
                    comparator = new Comparator<Player>() {
                        @Override public int compare(Player p1, Player p2) {
                            return p2.Age.compareTo(p1.Age);
                        }
                    };
                }
            }
            else if( "average".equals(orderField)) {
                if(orderAscending) {
                    comparator = new Comparator<Player>() {
                        @Override public int compare(Player p1, Player p2) {
                            return p1.Average.compareTo(p2.Average);
                        }
                    };
                }
                else {
                    comparator = new Comparator<Player>() {
                        @Override public int compare(Player p1, Player p2) {
                            return p2.Average.compareTo(p1.Average);
                        }
                    };
                }

            }
            else if("goals".equals(orderField)) {
                if(orderAscending) {
                    comparator = new Comparator<Player>() {

                        @Override
                        public int compare(Player p1, Player p2) {
                            // A player whose global stats lack "goals" counts as 0 goals.
                            try {
                                Integer goalsp1 = p1.GlobalStats.isNull("goals") ? 0 : p1.GlobalStats.getInt("goals");
                                Integer goalsp2 = p2.GlobalStats.isNull("goals") ? 0 : p2.GlobalStats.getInt("goals");
                                return goalsp1.compareTo(goalsp2);
                            }
                            catch(JSONException e) {
                                // A JSONException, such as a non-numeric value, makes the pair
                                // compare as equal; the other stat comparators do the same.
                                e.printStackTrace();
                            }
                            return 0;
                        }

                    };
                }
                else {
                    comparator = new Comparator<Player>() {
                        @Override
                        public int compare(Player p1, Player p2) {
                            try {
                                Integer goalsp1 = p1.GlobalStats.isNull("goals") ? 0 : p1.GlobalStats.getInt("goals");
                                Integer goalsp2 = p2.GlobalStats.isNull("goals") ? 0 : p2.GlobalStats.getInt("goals");
                                return goalsp2.compareTo(goalsp1);
                            }
                            catch(JSONException e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }
                    };

                }
            }

           else if("matches".equals(orderField)) {
                if(orderAscending) {
                    comparator = new Comparator<Player>() {
                        @Override
                        public int compare(Player p1, Player p2) {
                            try {
                                // Matches are sorted on games_played, with a null value counted as
                                // 0, as for goals.
                                Integer matchesp1 = p1.GlobalStats.isNull("games_played") ? 0 : p1.GlobalStats.getInt("games_played");
                                Integer matchesp2 = p2.GlobalStats.isNull("games_played") ? 0 : p2.GlobalStats.getInt("games_played");
                                return matchesp1.compareTo(matchesp2);
                            }
                            catch(JSONException e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }

                    };
                }
                else {
                    comparator = new Comparator<Player>() {
                        @Override
                        public int compare(Player p1, Player p2) {
                            try {
                                Integer matchesp1 = p1.GlobalStats.isNull("games_played") ? 0 : p1.GlobalStats.getInt("games_played");
                                Integer matchesp2 = p2.GlobalStats.isNull("games_played") ? 0 : p2.GlobalStats.getInt("games_played");
                                return matchesp2.compareTo(matchesp1);
                            }
                            catch(JSONException e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }
                    };

                }
            }
            else if( "energy".equals(orderField)) {
                if(orderAscending) {
                    comparator = new Comparator<Player>() {
                        @Override public int compare(Player p1, Player p2) {
                            return p1.Energy.compareTo(p2.Energy);
                        }
                    };
                }
                else {
                    comparator = new Comparator<Player>() {
                        @Override public int compare(Player p1, Player p2) {
                            return p2.Energy.compareTo(p1.Energy);
                        }
                    };
                }

            }
            else if( "name".equals(orderField)) {
                if(orderAscending) {
                    comparator = new Comparator<Player>() {
                        @Override public int compare(Player p1, Player p2) {
                            // Ties on first name fall back to last name; descending order reverses
                            // both comparisons.
                            int result = p1.FirstName.compareTo(p2.FirstName);

                            if(result == 0)
                                result = p1.LastName.compareTo(p2.LastName);

                            return result;
                        }
                    };
                }
                else {
                    comparator = new Comparator<Player>() {
                        @Override public int compare(Player p1, Player p2) {

                            int result = p2.FirstName.compareTo(p1.FirstName);

                            if(result == 0)
                                result = p2.LastName.compareTo(p1.LastName);

                            return result;
                        }
                    };
                }

            }
            else if( "jersey".equals(orderField)) {
                if(orderAscending) {
                    comparator = new Comparator<Player>() {
                        @Override public int compare(Player p1, Player p2) {
                            return p1.Jersey.compareTo(p2.Jersey);
                        }
                    };
                }
                else {
                    comparator = new Comparator<Player>() {
                        @Override public int compare(Player p1, Player p2) {
                            return p2.Jersey.compareTo(p1.Jersey);
                        }
                    };
                }

            }

            return comparator;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults filterResults)
        {
            // Runs on the UI thread. The list is cleared first, so an empty result leaves no rows.
            clear();
            if(filterResults.count > 0) {
                // values is the List built in performFiltering, so the cast holds.
                addAll((Collection<Player>) filterResults.values);
            }
        }
    }

}

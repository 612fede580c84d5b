/*
 * Renders player rows in one of two modes chosen by whether a lineup is given. With a lineup it
 * shows the slot each player would leave and the slot they would fill, and colours each
 * preferred-position chip by how well it fits the slot being filled. Without one it shows roster
 * icons for contracts, unspent points, training and items. Status icons in both modes are built as
 * one Iconify markup string in the shared status field, which is reset on every bind. Filtering
 * and sorting run through the inner PlayerFilter, which rebuilds the adapter contents from the
 * source list.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

/**
 * List adapter for player rows, optionally showing the lineup position change for each player.
 */
public class LineupListAdapter extends PlayerListDelegate.Adapter<Player> {
    private Context mContext;
    private IconTextView playerStatus;
    private String status;
    private Lineup lineupInfo;
    /**
     * Tag used for the debug log messages written when JSON reads fail.
     */
    private String LD = "PLA";
    /**
     * Position code of the lineup slot being filled; null means a bench slot is being filled.
     */
    private String positionToFullfill;
    private boolean selectingBenchPlayer;
    private String[] positionLabels;
    /**
     * Zero-based index of the slot being filled; lineup positions from Lineup are one-based, so
     * the two are compared with an offset of one.
     */
    private int positionToFullfillIndex;
    /**
     * Compared against each player's Team_id so that item bonuses and roster icons appear only for
     * players of this team.
     */
    private int myTeamId;

    /**
     * Shared by both public constructors; it does not store its myTeamId argument, so the roster
     * constructor assigns it afterwards.
     */
    private LineupListAdapter(Context context,
                             List<Player> items,
                             int myTeamId,
                             Lineup lineupInfo,
                             String positionToFullfill,
                             int positionToFullfillIndex,
                             String[] positionLabels) {
        super(context, 0, items);
        mContext = context;
        this.lineupInfo = lineupInfo;
        this.positionToFullfill = positionToFullfill;
        // A null position to fill switches the "to" button to a bench label instead of a field
        // position.
        selectingBenchPlayer = (positionToFullfill == null);
        this.positionLabels = positionLabels;
        this.positionToFullfillIndex = positionToFullfillIndex;
    }

    /**
     * Lineup-mode constructor; a non-null lineupInfo later turns on the position buttons and chip
     * colouring.
     */
    public LineupListAdapter(Context context, List<Player> items, Lineup lineupInfo, String positionToFullfill, int positionToFullfillIndex, String[] positionLabels) {
        this(context, items, -1, lineupInfo, positionToFullfill, positionToFullfillIndex, positionLabels);
    }

    /**
     * Roster-mode constructor; passing a null lineup and null labels selects roster mode in
     * getView, and the team id is stored here because the delegated constructor skips it.
     */
    public LineupListAdapter(Context context, List<Player> items, int myTeamId) {
        this(context, items, myTeamId, null, null, 0, null);
        mContext = context;
        lineupInfo = null;
        this.myTeamId = myTeamId;
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Get the player for this position from the Array
        Player player = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.lineuplistitem, parent, false);
        }

        // Lookup view for data population
        ImageView playerPicture = (ImageView) convertView.findViewById(R.id.playerPicture);
        ImageView playerFlag = (ImageView) convertView.findViewById(R.id.playerFlag);
        playerStatus = (IconTextView) convertView.findViewById(R.id.playerStatus);
        // The status string is shared across binds, so it must restart empty for each row or icons
        // from the previous row would carry over.
        status = new String();
        playerStatus.setText("");

        TextView playerAverage = (TextView) convertView.findViewById(R.id.playerAverage);
        TextView playerGames = (TextView) convertView.findViewById(R.id.playerGames);
        TextView playerGoals = (TextView) convertView.findViewById(R.id.playerGoals);
        TextView playerName = (TextView) convertView.findViewById(R.id.playerName);
        TextView playerAge = (TextView) convertView.findViewById(R.id.playerAge);
        TextView playerEnergy = (TextView) convertView.findViewById(R.id.playerEnergy);
        IconTextView starPlayerIcon = (IconTextView) convertView.findViewById(R.id.starPlayerIcon);

        // Populate the data into the template view using the data object
        String item_number = player.Avatar.substring(0, player.Avatar.length() - 4);
        playerPicture.setImageResource(ContextHelper.getDrawableIdFromName(mContext, "player" + item_number));
        playerFlag.setImageResource(ContextHelper.getDrawableIdFromName(mContext, player.Flag));
        playerAverage.setText(player.Average.toString());
        playerAverage.setTextColor(Color.BLACK);
        playerEnergy.setText(player.Energy.toString());
        // Energy bands: below 50 is red, 50 to 75 uses the star colour, 76 and above is green.
        if (player.Energy < 50) {
            playerEnergy.setTextColor(Color.RED);
        } else if (player.Energy > 49 && player.Energy < 76) {
            playerEnergy.setTextColor(mContext.getResources().getColor(R.color.star));
        } else {
            playerEnergy.setTextColor(Color.GREEN);
        }
        // For own-team players holding an item, the shown average includes the first item's bonus,
        // e.g. average 70 plus item value 5 shows "75" in green; a JSON failure falls back to the
        // plain average.
        if (player.Items.length() > 0 && player.Team_id == myTeamId) {
            try {
                TeamItem item = TeamItem.fromJSONObject(player.Items.getJSONObject(0));
                playerAverage.setText(Integer.valueOf(player.Average + item.Value).toString());
                playerAverage.setTextColor(Color.GREEN);
            } catch (JSONException ex) {
                playerAverage.setText(player.Average.toString());
                ex.printStackTrace();
            }
        }

        playerGames.setText(player.getStat("games_played", 2).toString());
        playerGoals.setText(player.getStat("goals", 2).toString());
        playerName.setText(player.FirstName + " " + player.LastName);
        playerAge.setText(player.Age.toString());
        // Fills up to three preferred-position chips; chips beyond the player's position count are
        // hidden.
        setPreferedPos(convertView, player.Positions, 0, R.id.playerPosition1);
        setPreferedPos(convertView, player.Positions, 1, R.id.playerPosition2);
        setPreferedPos(convertView, player.Positions, 2, R.id.playerPosition3);

        // Any failed getInt below skips the remaining icons and leaves the status text empty,
        // since it is only written at the end of this block.
        try {
            // Contract icon appears only in roster mode for players under 40 who have an offer or
            // one season left on their contract.
            if ((player.hasOffer() || (player.CurrentContract.getInt("seasons") == 1)) && (lineupInfo == null) && player.Age < 40) {
                setContractIcon(player, convertView);
            }
            // Roster-only icons for own-team players: unspent points (goalkeepers check their
            // goalkeeper technical block instead of the outfield one), active training, and held
            // items.
            if (lineupInfo == null) {
                if (player.isGoalkeeper()) {
                    if ((player.Gktechnical.getInt("point_accum") > 0 || player.Mental.getInt("point_accum") > 0 || player.Physical.getInt("point_accum") > 0) && player.Team_id == myTeamId) {
                        status += " {md-open-in-browser 24dp}";
                    }
                } else {
                    if ((player.Technical.getInt("point_accum") > 0 || player.Mental.getInt("point_accum") > 0 || player.Physical.getInt("point_accum") > 0) && player.Team_id == myTeamId)
                        status += " {md-open-in-browser 24dp}";

                }
                if ((player.Training != null) && player.Team_id == myTeamId) {
                    status += " {fa-heartbeat 24dp}";
                }
                if (player.Items.length() > 0 && player.Team_id == myTeamId) {
                    status += "  {md-add-circle-outline 24dp}";
                }
            }
            if (player.StarCap != 0) {
                starPlayerIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row layout the same width whether or not
                // the star icon shows.
                starPlayerIcon.setVisibility(View.INVISIBLE);
            }
            // Card and watch icons are added in both modes, after the roster icons, so they appear
            // at the end of the string.
            if (player.hasRedCard()) {
                status += " {md-insert-drive-file #FFCC0000 24dp}";
            }
            if (player.hasYellowCard()) {
                status += " {md-insert-drive-file #ffffff00 24dp}";
            }
            if (player.isWatched()) {
                status += " {fa-user-secret 24dp}";
            }
            playerStatus.setText(status);
        } catch (JSONException e) {
            Log.d(LD, "That didn't work...");
            e.printStackTrace();
        }

        LineupButton outBt = (LineupButton) convertView.findViewById(R.id.lineupPositionIndicatorFrom);
        LineupButton inBt = (LineupButton) convertView.findViewById(R.id.lineupPositionIndicatorTo);
        View arrow_view = convertView.findViewById(R.id.lineupPositionIndicatorArrow);
        // In lineup mode the games, goals and age columns give way to the from/arrow/to buttons;
        // in roster mode the buttons are removed from layout.
        if (lineupInfo != null) {
            setLineupButtonFrom(outBt, arrow_view, player);
            setLineupButtonTo(inBt, player);
            playerGames.setVisibility(View.GONE);
            playerGoals.setVisibility(View.GONE);
            playerAge.setVisibility(View.GONE);
        }else {
            outBt.setVisibility(View.GONE);
            inBt.setVisibility(View.GONE);
            arrow_view.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Shows the position at index pos of the player's list in the given chip view; in lineup mode
     * the chip background reflects how well that position fits the slot being filled.
     */
    private void setPreferedPos(View convertView, JSONArray positions, int pos, int field) {
        TextView tv = (TextView) convertView.findViewById(field);
        if (pos < positions.length()) {
            String posCode = positions.optString(pos);
            tv.setText(PositionLabels.getLabelTranslated(getContext(), posCode));
            tv.setVisibility(View.VISIBLE);
            if (lineupInfo != null) {
                setPosDrawable(tv, PositionInfo.positionMatches(posCode, positionToFullfill));
            }
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a match score to a chip background: 2 is ok, 1 is warning, 0 is wrong, any other value
     * is neutral.
     */
    private void setPosDrawable(TextView tv, int type) {
        int drawableId = 0;
        switch (type) {
            case 2:
                drawableId = R.drawable.chip_box_ok;
                break;
            case 1:
                drawableId = R.drawable.chip_box_warn;
                break;
            case 0:
                drawableId = R.drawable.chip_box_wrong;
                break;
            default:
                drawableId = R.drawable.chip_box_neutral;
                break;
        }
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

            tv.setBackground(ContextCompat.getDrawable(getContext(), drawableId));
        } else {
            tv.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), drawableId));
        }

    }


    /**
     * Shows where the player currently sits in the lineup; a player not in the lineup gets a null
     * label and score -1.
     */
    private void setLineupButtonFrom(LineupButton bt, View arrow_view, Player player) {
        Integer position = lineupInfo.getPlayerPosition(player.Player_id);
        String postPos = null;
        int bestPos = -1;
        if (position != null) {
            // A player already in the slot being filled gets the marker -2, which hides the
            // from-button and arrow since nothing would move.
            if (position.equals(positionToFullfillIndex+1)) {
                bestPos = -2;
            } else {
                // Positions within the label array are field slots scored against the player's
                // positions; higher ones are bench slots labelled from position minus 11, e.g.
                // position 13 gives "B2".
                if (position <= positionLabels.length) {
                    postPos = positionLabels[position - 1];
                    bestPos = PositionInfo.positionMatches(postPos, player.getPositions());
                } else {
                    postPos = String.format("B%d", position - 11);
                }
            }
        }
        if (bestPos != -2) {
            bt.setVisibility(View.VISIBLE);
            arrow_view.setVisibility(View.VISIBLE);
            bt.setPostPostion(postPos);
            bt.setBestPosition(bestPos);
            bt.setJersey(null);
        } else {
            bt.setVisibility(View.GONE);
            arrow_view.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the slot the player would move into, scored against the player's positions when it is
     * a field slot.
     */
    private void setLineupButtonTo(LineupButton bt, Player player) {
        if (!selectingBenchPlayer) {
            int best_pos = PositionInfo.positionMatches(positionToFullfill, player.getPositions());
            bt.setPostPostion(positionToFullfill);
            bt.setBestPosition(best_pos);
        } else {
            // Bench label from the zero-based index, e.g. index 11 gives "B1", matching the
            // one-based position 12 shown by the from-button.
            bt.setPostPostion(String.format("B%d", positionToFullfillIndex - 11 + 1));
            bt.setBestPosition(-1);
        }
        bt.setJersey(null);
        bt.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a briefcase icon coloured by the pending offer: no offer id uses the draw colour, an
     * offer from this team the win colour, an offer from another team the loss colour.
     */
    private void setContractIcon(Player player, View convertView) {
        JSONObject PendingOffer = player.PendingOffer;
        try {
            if (!PendingOffer.has("id")) {
                // playerStatus text was cleared at the start of getView, so this prepends nothing
                // to the appended icon.
                status += playerStatus.getText() + " {md-work @color/draw 24dp}";
            } else if (PendingOffer.has("id") && PendingOffer.getJSONObject("team").getInt("id") == myTeamId) {
                status += playerStatus.getText() + " {md-work @color/win 24dp}";
            } else if (PendingOffer.has("id") && PendingOffer.getJSONObject("team").getInt("id") != myTeamId) {
                status += playerStatus.getText() + " {md-work @color/loss 24dp}";
            } else {
                Log.d(LD, "somethin else");
            }

        } catch (JSONException e) {
            Log.d(LD, "That didn't work...");
            e.printStackTrace();
        }
    }

    /**
     * Filter that keeps source players accepted by the condition evaluator and sorts them by the
     * order field and direction held by the base filter.
     */
    private class PlayerFilter extends PlayerListDelegate.Adapter.PlayerFilter<Player, PlayerFilterCondition.PlayerFilterConditionEvaluator> {
        public PlayerFilter(List<Player> source) {
            super(source, new PlayerFilterCondition.PlayerFilterConditionEvaluator());
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            ArrayList<Player> filteredObjects = new ArrayList<>();

            // Keep the players matching the filter conditions
            for (Player player : sourcePlayers) {
                if (filterConditionEvaluator.matches(player)) {
                    filteredObjects.add(player);
                }
            }

            // Sort
            Comparator<Player> comparator = getSortComparator();
            // An unknown or unset order field gives no comparator, so players keep their source
            // order.
            if (comparator != null) {
                Collections.sort(filteredObjects, comparator);
            }

            // Entering the results back to the adapter (to be used by publishResults)
            filterResults.count = filteredObjects.size();
            filterResults.values = filteredObjects;

            return filterResults;
        }

        /**
         * Builds a comparator for orderField, reversing operand order for descending; for "name"
         * the last name breaks ties on equal first names.
         */
        private Comparator<Player> getSortComparator() {
            Comparator<Player> comparator = null;
            if ("age".equals(orderField)) {
                comparator = (orderAscending ?
                        new Comparator<Player>() {
                            public int compare(Player p1, Player p2) {
                                return p1.Age.compareTo(p2.Age);
                            }
                        } : new Comparator<Player>() {
                            public int compare(Player p1, Player p2) {
                                return p2.Age.compareTo(p1.Age);
                            }
                        });
            } else if ("average".equals(orderField)) {
                comparator = (orderAscending ? new Comparator<Player>() {
                    public int compare(Player p1, Player p2) {
                        return p1.Average.compareTo(p2.Average);
                    }
                } : new Comparator<Player>() {
                    public int compare(Player p1, Player p2) {
                        return p2.Average.compareTo(p1.Average);
                    }
                });
            } else if ("goals".equals(orderField)) {
                comparator = (orderAscending ? new Comparator<Player>() {
                    public int compare(Player p1, Player p2) {
                        // Goals come from the GlobalStats JSON; a missing value makes the pair
                        // compare as equal instead of failing the sort.
                        try {
                            Integer v1 = p1.GlobalStats.getInt("goals");
                            Integer v2 = p2.GlobalStats.getInt("goals");
                            return v1.compareTo(v2);
                        } catch (JSONException jse) {
                            jse.printStackTrace();
                            return 0;
                        }
                    }
                } : new Comparator<Player>() {
                    public int compare(Player p1, Player p2) {
                        try {
                            Integer v1 = p1.GlobalStats.getInt("goals");
                            Integer v2 = p2.GlobalStats.getInt("goals");
                            return v2.compareTo(v1);
                        } catch (JSONException jse) {
                            jse.printStackTrace();
                            return 0;
                        }
                    }
                });
            } else if ("matches".equals(orderField)) {
                comparator = (orderAscending ? new Comparator<Player>() {
                    public int compare(Player p1, Player p2) {
                        try {
                            // Matches sort by games_played from GlobalStats, with the same
                            // treat-as-equal fallback on JSON errors.
                            Integer v1 = p1.GlobalStats.getInt("games_played");
                            Integer v2 = p2.GlobalStats.getInt("games_played");
                            return v1.compareTo(v2);
                        } catch (JSONException jse) {
                            jse.printStackTrace();
                            return 0;
                        }
                    }
                } : new Comparator<Player>() {
                    public int compare(Player p1, Player p2) {
                        try {
                            Integer v1 = p1.GlobalStats.getInt("games_played");
                            Integer v2 = p2.GlobalStats.getInt("games_played");
                            return v2.compareTo(v1);
                        } catch (JSONException jse) {
                            jse.printStackTrace();
                            return 0;
                        }
                    }
                });
            } else if ("energy".equals(orderField)) {
                comparator = (orderAscending ? new Comparator<Player>() {
                    public int compare(Player p1, Player p2) {
                        return p1.Energy.compareTo(p2.Energy);
                    }
                } : new Comparator<Player>() {
                    public int compare(Player p1, Player p2) {
                        return p2.Energy.compareTo(p1.Energy);
                    }
                });
            } else if ("name".equals(orderField)) {
                comparator = (orderAscending ? new Comparator<Player>() {
                    public int compare(Player p1, Player p2) {
                        int ret = p1.FirstName.compareTo(p2.FirstName);
                        if (ret == 0) {
                            ret = p1.LastName.compareTo(p2.LastName);
                        }
                        return ret;
                    }
                } : new Comparator<Player>() {
                    public int compare(Player p1, Player p2) {
                        int ret = p2.FirstName.compareTo(p1.FirstName);
                        if (ret == 0) {
                            ret = p2.LastName.compareTo(p1.LastName);
                        }
                        return ret;
                    }
                });
            } else if ("jersey".equals(orderField)) {
                comparator = (orderAscending ? new Comparator<Player>() {
                    public int compare(Player p1, Player p2) {
                        return p1.Jersey.compareTo(p2.Jersey);
                    }
                } : new Comparator<Player>() {
                    public int compare(Player p1, Player p2) {
                        return p2.Jersey.compareTo(p1.Jersey);
                    }
                });
            }
            return comparator;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Replaces the whole adapter contents; an empty result leaves the list empty.
            clear();
            if (filterResults.count > 0) {
                addAll((Collection<Player>) filterResults.values);
            }
        }
    }

    @Override
    public PlayerListDelegate.Adapter.PlayerFilter<Player, PlayerFilterCondition.PlayerFilterConditionEvaluator> allocFilter(
            List<Player> source) {
        // Factory hook that lets the base adapter create this filter over the given source list.
        return new PlayerFilter(source);
    }

}

/*
 * Lists league rewards, one row per LeagueReward. Each row shows the title with the league name,
 * an optional player, a description, summed star, money and game quantities, and either a claim
 * button or a claimed panel. Rows are reused through convertView, so every branch sets visibility,
 * text and listener explicitly. Pressing claim on an unclaimed row hands that reward's id to the
 * ClaimInterface passed at construction.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.LeagueReward;
import ca.rennevan.kickofflegends.models.Reward;

import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

public class LeagueRewardAdapter extends ArrayAdapter<LeagueReward> {

    private KolData kolData     = KolData.get();
    private Context mContext;

    /**
     * Receives the reward id from the claim button, which has a listener only on rows not yet
     * claimed.
     */
    private ClaimInterface listener;


    public LeagueRewardAdapter(Context context, List<LeagueReward> rewards, ClaimInterface listener) {
        super(context, 0, rewards);
        this.mContext           = context;
        this.listener           = listener;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        LeagueReward leagueReward   = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        View rowView;

        if(convertView == null){
            rowView    = LayoutInflater.from(getContext()).inflate(R.layout.league_reward_adapter, parent, false);
        } else {
            rowView    = convertView;
        }

        // Build the View
        TextView title = (TextView) rowView.findViewById(R.id.title);
        TextView rewardLootDescriptionTextView = (TextView) rowView.findViewById(R.id.description);
        TextView playerName = (TextView) rowView.findViewById(R.id.player_name);
        // Stars and games are IconTextViews, so the brace tokens appended below render as icons
        // next to the number.
        TextView rewardStars = (IconTextView) rowView.findViewById(R.id.stars);
        TextView rewardMillions = (TextView) rowView.findViewById(R.id.millions);
        TextView rewardGames = (IconTextView) rowView.findViewById(R.id.games);
        Button claim = (Button) rowView.findViewById(R.id.button);

        LinearLayout claimedLayout = (LinearLayout) rowView.findViewById(R.id.claimed);
        LinearLayout notClaimedLayout = (LinearLayout) rowView.findViewById(R.id.notclaimed);

        // Add the rewards
        int rStars = 0, rMillions = 0, rGames = 0;

        // Quantities are summed per type, so two stars rewards of 2 and 3 display 5. Types other
        // than stars, millions and games are ignored, and an empty list leaves all three at 0.
        for(Reward reward : leagueReward.Rewards){
            if (reward.type.equals("stars")) {
                rStars += reward.quantity;
            } else if (reward.type.equals("millions")) {
                rMillions += reward.quantity;
            } else if (reward.type.equals("games")) {
                rGames += reward.quantity;
            }
        }

        title.setText(leagueReward.Title + " (" + leagueReward.Reward_League.name + ")");
        if (leagueReward.Reward_Player != null) {
            playerName.setVisibility(View.VISIBLE);
            playerName.setText(leagueReward.Reward_Player.FirstName + " " + leagueReward.Reward_Player.LastName);
        } else {
            // INVISIBLE rather than GONE keeps the row layout the same whether or not a player is
            // attached.
            playerName.setVisibility(View.INVISIBLE);
        }
        rewardLootDescriptionTextView.setText(leagueReward.Description);
        rewardLootDescriptionTextView.setVisibility(View.VISIBLE);

        // Show only the reward kinds that are present
        if (rMillions == 0) {
            // A kind with a total of 0 is removed from the layout entirely. The else branch must
            // restore VISIBLE, because a recycled row may have hidden this view for an earlier
            // reward.
            rewardMillions.setVisibility(View.GONE);
        } else {
            rewardMillions.setVisibility(View.VISIBLE);
            rewardMillions.setText(String.valueOf(rMillions));
        }
        if (rGames == 0) {
            rewardGames.setVisibility(View.GONE);
        } else {
            rewardGames.setVisibility(View.VISIBLE);
            // The count is followed by an Iconify icon token that the IconTextView draws in place
            // of the braces, so 3 shows as 3 and an icon.
            rewardGames.setText(String.valueOf(rGames) + " {fa-futbol-o 24dp}");
        }
        if (rStars == 0) {
            rewardStars.setVisibility(View.GONE);
        } else {
            rewardStars.setVisibility(View.VISIBLE);
            rewardStars.setText(String.valueOf(rStars) + " {md-stars 24dp}");
        }

        // Copied to a final local so the anonymous listener can capture it. The listener then
        // claims the reward this row was bound to when it was built.
        final int rewardId = leagueReward.Reward_id;

        // Unclaimed rows enable the button and attach a fresh listener. Claimed rows hide the
        // button and remove the listener, so a recycled view cannot claim a reward it no longer
        // shows.
        if (!leagueReward.Claimed) {
            claim.setVisibility(View.VISIBLE);
            claim.setEnabled(true);
            claim.setText(mContext.getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_DAILY_OBJECTIVE_CLAIM_BUTTON));
            claim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.claimReward(rewardId);
                }
            });
            claimedLayout.setVisibility(View.GONE);
            notClaimedLayout.setVisibility(View.VISIBLE);
        } else {
            claim.setVisibility(View.INVISIBLE);
            claim.setEnabled(false);
            claim.setText(mContext.getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_DAILY_OBJECTIVE_CLAIM_BUTTON));
            claim.setOnClickListener(null);
            claimedLayout.setVisibility(View.VISIBLE);
            notClaimedLayout.setVisibility(View.GONE);
        }

        // Return the completed view to render on screen
        return rowView;
    }

    /**
     * Implemented by the screen hosting the list. claimReward receives the Reward_id of the row
     * whose button was pressed.
     */
    public interface ClaimInterface {
        void claimReward(int rewardId);
    }
}

/*
 * Binds each Achievement to a recycled row: it totals reward quantities by type, shows each reward
 * label only when its total is nonzero, sets the title, description and progress bar, and shows
 * the claim button and claimed panels from the completed and claimed flags. Tapping the claim
 * button passes the achievement's progress_id to the ClaimInterface given to the constructor. A
 * reused row keeps what the previous item set, so each view's visibility is set on every path.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.Achievement;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Reward;

import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

public class AchievementAdapter extends ArrayAdapter<Achievement> {

    /**
     * Callback from the host screen; it receives the achievement's progress_id, not the row
     * position.
     */
    public interface ClaimInterface {
        void claimAchievement(int progress_id);
    }

    private Context mContext;
    private ClaimInterface listener;
    private KolData kolData = KolData.get();

    public AchievementAdapter(Context context, List<Achievement> achievements, ClaimInterface listener) {
        super(context, 0, achievements);
        mContext = context;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Achievement achievement = getItem(position);

        // Inflate only when there is no recycled row; a reused row still shows the earlier item
        // until every field below is overwritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dailyobjectiverow, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView description = (TextView) convertView.findViewById(R.id.description);
        IconTextView stars = (IconTextView) convertView.findViewById(R.id.stars);
        TextView millions = (TextView) convertView.findViewById(R.id.millions);
        IconTextView games = (IconTextView) convertView.findViewById(R.id.games);
        ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progress);
        Button claimButton = (Button) convertView.findViewById(R.id.button);
        LinearLayout claimed = (LinearLayout) convertView.findViewById(R.id.claimed);
        LinearLayout notClaimed = (LinearLayout) convertView.findViewById(R.id.notclaimed);

        int starsTotal = 0;
        int millionsTotal = 0;
        int gamesTotal = 0;

        // Sum quantities per type string, compared case-sensitively; other types are ignored. For
        // example rewards stars 5, stars 10 and millions 2 give starsTotal 15, millionsTotal 2 and
        // gamesTotal 0, so the games label is hidden.
        for (Reward reward : achievement.rewards) {
            if (reward.type.equals("stars")) {
                starsTotal += reward.quantity;
            } else if (reward.type.equals("millions")) {
                millionsTotal += reward.quantity;
            } else if (reward.type.equals("games")) {
                gamesTotal += reward.quantity;
            }
        }
        title.setText(achievement.title);
        description.setText(achievement.description);

        progress.setVisibility(View.VISIBLE);
        // The value is read against the ProgressBar's max set in the layout.
        progress.setProgress(achievement.progress);

        if (millionsTotal == 0) {
            millions.setVisibility(View.GONE);
        } else {
            millions.setVisibility(View.VISIBLE);
            millions.setText(String.valueOf(millionsTotal));
        }

        if (gamesTotal == 0) {
            games.setVisibility(View.GONE);
        } else {
            games.setVisibility(View.VISIBLE);
            // The braced token is Iconify markup that IconTextView draws as an icon after the
            // count.
            games.setText(String.valueOf(gamesTotal) + " {fa-futbol-o 24dp}");
        }

        if (starsTotal == 0) {
            stars.setVisibility(View.GONE);
        } else {
            stars.setVisibility(View.VISIBLE);
            stars.setText(String.valueOf(starsTotal) + " {md-stars 24dp}");
        }

        // The claim button is active only for completed achievements not yet claimed; both other
        // cases hide it.
        if (achievement.completed && !achievement.claimed) {
            claimButton.setVisibility(View.VISIBLE);
            claimButton.setEnabled(true);
            claimButton.setText(mContext.getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_DAILY_OBJECTIVE_CLAIM_BUTTON));

            // Copied into a final local so the click listener keeps this item's id; binding a
            // reused row sets a new listener in place of this one.
            final int progressId = achievement.progress_id;
            claimButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.claimAchievement(progressId);
                }
            });
        } else if (achievement.completed && achievement.claimed) {
                claimButton.setVisibility(View.GONE);
        }else {
            claimButton.setVisibility(View.GONE);
        }
        // The claimed and not-claimed panels follow only the claimed flag, whatever the completion
        // state.
        if(!achievement.claimed){
            claimed.setVisibility(View.GONE);
            notClaimed.setVisibility(View.VISIBLE);
        }else{
            claimed.setVisibility(View.VISIBLE);
            notClaimed.setVisibility(View.GONE);
        }
        return convertView;
    }

}

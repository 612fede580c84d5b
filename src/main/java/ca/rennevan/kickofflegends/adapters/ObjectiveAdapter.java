/*
 * Builds the rows for daily objectives. Each objective's rewards are summed by type into millions,
 * stars and games totals, and each total is shown only when it is non-zero. The objective's
 * Completed and Claimed flags choose between a progress bar, a claim button and a claimed panel.
 * Tapping the claim button passes the objective's id to the ClaimInterface given at construction;
 * the adapter does not change the objective itself.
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
import ca.rennevan.kickofflegends.models.DailyObjective;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Reward;

import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

public class ObjectiveAdapter extends ArrayAdapter<DailyObjective> {
    private Context mContext;
    private ClaimInterface listener;
    private KolData kolData = KolData.get();

    public ObjectiveAdapter(Context context, List<DailyObjective> objectives, ClaimInterface listener) {
        super(context, 0, objectives);
        this.mContext = context;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final DailyObjective objective = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dailyobjectiverow, parent, false);
        }

        // Get the textviews
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView description = (TextView) convertView.findViewById(R.id.description);
        IconTextView stars = (IconTextView) convertView.findViewById(R.id.stars);
        TextView millions = (TextView) convertView.findViewById(R.id.millions);
        IconTextView games = (IconTextView) convertView.findViewById(R.id.games);
        ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.progress);
        Button button = (Button) convertView.findViewById(R.id.button);
        LinearLayout claimed = (LinearLayout) convertView.findViewById(R.id.claimed);
        LinearLayout notclaimed = (LinearLayout) convertView.findViewById(R.id.notclaimed);

        int millionsTotal = 0;  int starsTotal = 0; int gamesTotal = 0;
        // Rewards are totalled per type, so two "stars" rewards of 3 and 2 show as 5. Reward types
        // other than these three are ignored.
        for(Reward reward : objective.Rewards){
            if(reward.type.equals("stars"))
                starsTotal+= reward.quantity;
            else if(reward.type.equals("millions"))
                millionsTotal += reward.quantity;
            else if(reward.type.equals("games"))
                gamesTotal += reward.quantity;
        }

        //Populate the textview
        title.setText(objective.Title);
        // The description is hidden on every row, whatever the objective holds.
        description.setVisibility(View.GONE);

        bar.setProgress(objective.Progress);

        // Visibility is set in both branches because a recycled row may carry a shown or hidden
        // state from another objective.
        if(millionsTotal == 0)
            millions.setVisibility(View.GONE);
        else {
            millions.setVisibility(View.VISIBLE);
            millions.setText(String.valueOf(millionsTotal));
        }

        if(gamesTotal == 0)
            games.setVisibility(View.GONE);
        else {
            games.setVisibility(View.VISIBLE);
            // The braces are Iconify icon markup, which the IconTextView renders as an icon after
            // the count; the same holds for the stars line below.
            games.setText(String.valueOf(gamesTotal) + " {fa-futbol-o 24dp}" );
        }


        if(starsTotal == 0)
            stars.setVisibility(View.GONE);
        else {
            stars.setVisibility(View.VISIBLE);
            stars.setText(String.valueOf(starsTotal) +  " {md-stars 24dp}" );
        }

        // The id is copied to a final local so the anonymous click listener below can capture it.
        final int objectiveId = objective.Objective_id;
        // Not yet completed: the button is disabled and INVISIBLE, so it still takes up space, and
        // the unclaimed panel and progress bar stay shown.
        if(!objective.Completed && !objective.Claimed) {
            button.setEnabled(false);
            button.setVisibility(View.INVISIBLE);
            claimed.setVisibility(View.GONE);
            notclaimed.setVisibility(View.VISIBLE);
            bar.setVisibility(View.VISIBLE);
        }else if(objective.Completed && !objective.Claimed){
            button.setVisibility(View.VISIBLE);
            button.setEnabled(true);
            button.setText(mContext.getString(R.string.TEMPLATE_PARTIALS_DASHBOARD_DAILY_OBJECTIVE_CLAIM_BUTTON));
            claimed.setVisibility(View.GONE);
            notclaimed.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the captured objective id rather than the row position.
                    listener.claimObjective(objectiveId);
                }
            });
            bar.setVisibility(View.VISIBLE);
        }else if(objective.Completed && objective.Claimed){
            claimed.setVisibility(View.VISIBLE);
            notclaimed.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
        }

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Callback through which the hosting screen receives claim taps.
     */
    public interface ClaimInterface{
        void claimObjective(int objectiveId);
    }


}

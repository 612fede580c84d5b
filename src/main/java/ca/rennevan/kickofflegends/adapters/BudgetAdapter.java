/*
 * Binds each Offer to a recycled row: player picture, flag, rating, name, age, up to six yearly
 * salaries, a star icon and up to three position labels. The picture drawable name is "player"
 * plus Avatar without its last four characters, so "12345678" becomes "player1234". Tapping a row
 * calls Listener.togglePlayer with the player's team id, player id and true. setPreferedPos fills
 * one position slot per call and hides slots past the end of the Positions array.
 */
package ca.rennevan.kickofflegends.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Offer;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.models.PositionLabels;
import ca.rennevan.kickofflegends.tools.ContextHelper;

import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BudgetAdapter extends ArrayAdapter<Offer> {
    /**
     * Callback from the host screen, called on every row tap.
     */
    public interface Listener {
        void togglePlayer(int teamId, int Player_id, boolean isSelected);
    }

    private Context mContext;
    private Listener listener;
    private KolData kolData = KolData.get();

    public BudgetAdapter(Context context, List<Offer> offers, Listener listener) {
        super(context, 0, offers);
        mContext = context;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Offer offer = getItem(position);

        final Player player = offer.getPlayer();
        JSONObject salary = offer.getSalary();

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.team_budget_adapter, parent, false);
        }

        // Get player information
        ImageView picture = (ImageView) convertView.findViewById(R.id.playerPicture);
        ImageView flag = (ImageView) convertView.findViewById(R.id.playerFlag);
        TextView ovr = (TextView) convertView.findViewById(R.id.playerAverage);
        TextView name = (TextView) convertView.findViewById(R.id.playerName);
        TextView age = (TextView) convertView.findViewById(R.id.playerAge);
        TextView y1 = (TextView) convertView.findViewById(R.id.salary_0);
        TextView y2 = (TextView) convertView.findViewById(R.id.salary_1);
        TextView y3 = (TextView) convertView.findViewById(R.id.salary_2);
        TextView y4 = (TextView) convertView.findViewById(R.id.salary_3);
        TextView y5 = (TextView) convertView.findViewById(R.id.salary_4);
        TextView y6 = (TextView) convertView.findViewById(R.id.salary_5);
        IconTextView isStar = (IconTextView) convertView.findViewById(R.id.starPlayerIcon);


        // Put the player into the views
        picture.setImageResource(ContextHelper.getDrawableIdFromName(mContext, "player" + player.Avatar.substring(0, player.Avatar.length() - 4)));
        // Flag names a drawable resource that is looked up by name at runtime.
        flag.setImageResource(ContextHelper.getDrawableIdFromName(mContext, player.Flag));
        ovr.setText(player.Average.toString());
        ovr.setTextColor(Color.BLACK);
        name.setText(player.FirstName + " " + player.LastName);
        age.setText(player.Age.toString());

        // Each year key is optional and a missing one gives empty text, so a reused row does not
        // keep the earlier salary. For example {"year_0": 2.0} shows "2.0M" in the first column
        // and leaves the other five blank. A JSONException from getDouble stops the remaining
        // fields and is only logged.
        try {
            y1.setText(salary.has("year_0") ? (salary.getDouble("year_0") + "M") : "");
            y2.setText(salary.has("year_1") ? (salary.getDouble("year_1") + "M") : "");
            y3.setText(salary.has("year_2") ? (salary.getDouble("year_2") + "M") : "");
            y4.setText(salary.has("year_3") ? (salary.getDouble("year_3") + "M") : "");
            y5.setText(salary.has("year_4") ? (salary.getDouble("year_4") + "M") : "");
            y6.setText(salary.has("year_5") ? (salary.getDouble("year_5") + "M") : "");
        } catch (JSONException jsone){jsone.printStackTrace();}
        // Any nonzero StarCap shows the star icon; zero hides it.
        if(player.StarCap != 0) {
            isStar.setVisibility(View.VISIBLE);
        }else {
            isStar.setVisibility(View.GONE);
        }

        // The listener captures the final player, so it reports this row's ids even after the row
        // is reused and rebound.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.togglePlayer(player.Team_id, player.Player_id, true);
            }
        });

        // Display prefered position
        setPreferedPos(convertView, player.Positions, 0, R.id.playerPosition1);
        setPreferedPos(convertView, player.Positions, 1, R.id.playerPosition2);
        setPreferedPos(convertView, player.Positions, 2, R.id.playerPosition3);

        return convertView;
    }

    /**
     * id is an index into preferedPos, not a view id. For ["ST","CF"] slots 0 and 1 get translated
     * labels and slot 2 is hidden; optString gives "" for a null entry.
     */
    private void setPreferedPos(View convertView, JSONArray preferedPos, int id, int textViewId) {
        TextView position = (TextView) convertView.findViewById(textViewId);
        if (id < preferedPos.length()) {
            String pos = preferedPos.optString(id);

            position.setText(PositionLabels.getLabelTranslated(getContext(), pos));
            position.setVisibility(View.VISIBLE);
        } else {
            position.setVisibility(View.GONE);
        }
    }

}

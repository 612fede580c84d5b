/*
 * Fills one player row from a Player object, and can be called again on a recycled row for another
 * player. Each section either sets or hides its views on every call: images found by name through
 * ContextHelper, texts, coloured energy and average, up to three position slots and a star block.
 * The average colour is also reset each time, so nothing from the previous player stays except
 * where a JSON read fails.
 */
package ca.rennevan.kickofflegends.delegates;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.models.TeamItem;
import ca.rennevan.kickofflegends.tools.ContextHelper;

import org.json.JSONException;

public class PlayerBasicInfoViewDelegate {
    /**
     * The avatar name loses its last four characters and gets a "player" prefix, so "7.png"
     * resolves the drawable "player7". An avatar shorter than four characters makes substring
     * throw. The flag name is used as it is.
     */
    public static void updatePlayerUI(Context context, View rowContainer, Player playerObj) {
        ((ImageView) rowContainer.findViewById(R.id.playerPicture)).setImageResource(getDrawable(context, "player" + playerObj.Avatar.substring(0, playerObj.Avatar.length() - 4)));
        ((ImageView) rowContainer.findViewById(R.id.playerFlag)).setImageResource(getDrawable(context, playerObj.Flag));
        ((TextView) rowContainer.findViewById(R.id.playerJersey)).setText("#"+playerObj.Jersey.toString());
        ((TextView) rowContainer.findViewById(R.id.playerName)).setText(playerObj.FirstName + " " + playerObj.LastName);
        ((TextView) rowContainer.findViewById(R.id.playerAge)).setText(playerObj.Age.toString() + " " + context.getString(R.string.TEMPLATE_PARTIALS_PLAYER_YEARS));

        TextView energyTextView = (TextView) rowContainer.findViewById(R.id.playerEnergy);
        energyTextView.setText(playerObj.Energy + "%");

        // Three bands: below 50 is red, 50 to 75 uses the star colour, and 76 and up is green; so
        // 49 is red, 75 is the star colour and 76 is green.
        if (playerObj.Energy < 50) {
            //Wear out Color Red
            energyTextView.setTextColor(Color.RED);
        } else if (playerObj.Energy > 49 && playerObj.Energy < 76) {
            //Energy color from the star color resource
            energyTextView.setTextColor(context.getResources().getColor(R.color.star));
        } else {
            //Energy color green
            energyTextView.setTextColor(Color.GREEN);
        }

        TextView averageTextView = (TextView) rowContainer.findViewById(R.id.playerAverage);
        averageTextView.setText(playerObj.Average.toString());
        // The layout's own colour, kept at the first call, so a reused view shows a plain average
        // in it again.
        if (averageTextView.getTag() == null) {
            averageTextView.setTag(averageTextView.getTextColors());
        }
        averageTextView.setTextColor((ColorStateList) averageTextView.getTag());

        // Only the first item counts, and only if its first attribute has type "average". Then its
        // Value is added, so Average 70 with Value 5 shows 75 in green. Any other type leaves the
        // plain average in the layout colour.
        if (playerObj.Items.length() > 0) {
            try {
                TeamItem calculatedItem = TeamItem.fromJSONObject(playerObj.Items.getJSONObject(0));
                Integer sum = playerObj.Average;

                String attributeType = calculatedItem.Attributes.getJSONObject(0).getString("type");
                if (attributeType.equals("average")) {
                    sum = playerObj.Average + calculatedItem.Value;
                    averageTextView.setTextColor(Color.GREEN);
                }
                averageTextView.setText(sum.toString());
            } catch (JSONException e) {
                // A failed JSON read falls back to the plain average text.
                averageTextView.setText(playerObj.Average.toString());
                e.printStackTrace();
            }

        }

        // Exactly three slots: slot i shows position i when the player has one and is hidden
        // otherwise. Positions past the third are not shown. If reading a position fails, that
        // slot keeps its previous text and visibility.
        int[] positionIds = { R.id.playerPositions1, R.id.playerPositions2, R.id.playerPositions3 };
        for (int iPos = 0; iPos < positionIds.length; ++iPos) {
            TextView positionTextView = (TextView) rowContainer.findViewById(positionIds[iPos]);
            try {
                if (iPos < playerObj.Positions.length()) {
                    positionTextView.setText(playerObj.Positions.getString(iPos));
                    positionTextView.setVisibility(View.VISIBLE);
                } else {
                    positionTextView.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                Log.d("PlayerListAdapter", "That didn't work...");
                e.printStackTrace();
            }
        }

        TextView starTitleTextView = (TextView) rowContainer.findViewById(R.id.starTitle);
        TextView starDescTextView = (TextView) rowContainer.findViewById(R.id.starDesc);
        View starInLogo = (View) rowContainer.findViewById(R.id.starInLogo);

        // Any non-zero StarCap shows the title, the logo marker and the description with the value
        // appended; "Fast" and 10 give "Fast(10%)". Zero hides all three.
        if (playerObj.StarCap != 0) {
            starTitleTextView.setText(playerObj.StarTitle);
            starTitleTextView.setVisibility(View.VISIBLE);

            starDescTextView.setText(playerObj.StarDesc + "(" + playerObj.StarValue + "%)");
            starDescTextView.setVisibility(View.VISIBLE);

            starInLogo.setVisibility(View.VISIBLE);
        } else {
            starTitleTextView.setVisibility(View.GONE);
            starDescTextView.setVisibility(View.GONE);
            starInLogo.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves a drawable resource id from its name through ContextHelper.
     */
    protected static int getDrawable(Context context, String name) {
        return ContextHelper.getDrawableIdFromName(context, name);
    }
}

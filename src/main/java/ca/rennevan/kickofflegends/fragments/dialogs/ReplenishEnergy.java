/*
 * Offers to refill energy for one player or for the whole team in an alert dialog. The message
 * shows a player cost derived from percentage and the team cost from teamReplenishCost. Both
 * public fields must be set before the dialog is created, because onCreateDialog reads them only
 * once. setParent supplies the Listener that the player and team buttons call before closing.
 */
package ca.rennevan.kickofflegends.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;

public class ReplenishEnergy extends DialogFragment {


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.energize_player, null);

        final Button player = (Button) view.findViewById(R.id.playerBt);
        final Button team = (Button) view.findViewById(R.id.teamBt);
        final Button cancel = (Button) view.findViewById(R.id.noBt);

        // The cost is a tenth of the missing percentage: percentage 37 gives (100 - 37) * 0.1 =
        // 6.3, and the default of 1 gives 9.9.
        double playerCost = (100.0 - percentage)*0.1;

        Double cost = roundCost(playerCost, 2);

        ((TextView)view.findViewById(R.id.energizePlayerMessage))
            .setText(String.format(getString(R.string.TEMPLATE_PARTIALS_PLAYER_ENERGIZE_DESCRIPTION),cost,teamReplenishCost))
            ;


        player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerbt();
            }
        });

        team.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teambt();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nobt();
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view);


        return builder.create();
    }

    private Listener listener;

    /**
     * Scales by 10 to the power of places, rounds half up to a long, then scales back. For
     * example, 4.56789 with 2 places becomes 456.789, rounds to 457 and returns 4.57. Negative
     * places are rejected.
     */
    public static double roundCost(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long rounded = Math.round(value);
        return (double) rounded / factor;
    }


    // Listener
    public interface Listener {
        void replenishPlayer();
        void replenishTeam();

    }

    // Setup parent
    public void setParent(Listener listener) {

        this.listener = listener;
    }


    public void playerbt(){
        listener.replenishPlayer();
        dismiss();
    }

    public void teambt() {
        listener.replenishTeam();
        dismiss();
    }
    public void nobt() {
        dismiss();
    }


    public int teamReplenishCost;
    /**
     * Defaults to 1 when no caller sets it.
     */
    public double percentage = 1;

}

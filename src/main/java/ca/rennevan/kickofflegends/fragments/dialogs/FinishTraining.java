package ca.rennevan.kickofflegends.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;

public class FinishTraining extends DialogFragment{
    private Listener listener;
    public double hoursUntilCompletion = 1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View v = getActivity().getLayoutInflater().inflate(R.layout.speed_up_training, null);

        final Button goBt = (Button) v.findViewById(R.id.goBt);
        final Button noBt = (Button) v.findViewById(R.id.noBt);

        final double costPerHour = 1.50;

        double speedUpCost = hoursUntilCompletion * costPerHour;

        Double roundedCost = roundCost(speedUpCost, 2);

        TextView textView = (TextView) v.findViewById(R.id.speedupTrainingMessage);
        textView.setText(String.format(getString(R.string.TEMPLATE_PARTIALS_PLAYER_TRAINING_SPEEDUP_DESCRIPTION), roundedCost));

        goBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yesbt();
            }
        });

        noBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nobt();
            }
        });


        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .create();
    }

    /**
     * Used to round cost of hours
     * @param val   - What you are trying to round
     * @param decimlaPoints - At which decimal place you wish to round
     * @return  - rounded value
     */
    public static double roundCost(double val, int decimlaPoints)
    {

        if (decimlaPoints < 0)
        {
            throw new IllegalArgumentException();
        }

        double factor = (long)Math.pow(10,decimlaPoints);

        return (double)Math.round(val * factor) / factor;
    }

    /**
     * To set the listener
     * @param listener
     */
    public void setParent(Listener listener)
    {
        this.listener = listener;
    }

    public interface Listener
    {
        void speedUp();
    }

    /**
     * Triggers the speed up through the listener and closes the dialog
     */
    public void yesbt()
    {
        listener.speedUp();

        dismiss();

    }

    /**
     * closes the dialog
     */
    public void nobt()
    {
        dismiss();

    }
}

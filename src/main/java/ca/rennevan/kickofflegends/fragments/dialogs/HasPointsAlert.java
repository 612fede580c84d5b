/*
 * Shows the has_points layout as a two-button dialog: the go button calls navTeam on the listener
 * and the no button calls navGame, each followed by dismiss. The listener comes only from
 * setParent and is not saved with the fragment, so it must be set before either button is pressed.
 */
package ca.rennevan.kickofflegends.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ca.rennevan.kickofflegends.R;

public class  HasPointsAlert extends DialogFragment{
    private Listener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View                          v          =
                getActivity().getLayoutInflater().inflate(R.layout.has_points, null);

        final Button                  goBt       = (Button) v.findViewById(R.id.goBt);
        final Button                  noBt       = (Button) v.findViewById(R.id.noBt);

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

    public void setParent(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Each method is called once per button press, just before the dialog closes.
     */
    public interface Listener
    {
        void navTeam();
        void navGame();
    }
    public void yesbt()
    {
        listener.navTeam();

        dismiss();

    }
    public void nobt()
    {
        listener.navGame();

        dismiss();

    }

}

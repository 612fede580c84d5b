/*
 * Modal prompt built from the payroll_alert layout with a go button and a no button; go calls the
 * listener's navTeam and no calls navGame, and each then closes the dialog. The listener comes
 * only from setParent and must be set before either button is pressed.
 */
package ca.rennevan.kickofflegends.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import ca.rennevan.kickofflegends.R;

public class PayrollAlert extends DialogFragment {

    public interface Listener {
        void navTeam();
        void navGame();
    }

    /**
     * Assigned only by setParent.
     */
    private Listener listener;

    //Shows the payroll alert with a go and a no button
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.payroll_alert, null);

        Button yesbt = (Button)view.findViewById(R.id.goBt);
        Button nobt = (Button)view.findViewById(R.id.noBt);


        yesbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesbt();
            }
        });

        nobt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nobt();
            }
        });

        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }

    public void setParent(Listener parent) {
        this.listener = parent;
    }

    public void yesbt() {
        //Go to the team screen
        listener.navTeam();
        // Dismissed after navigating, so the listener is called while the dialog is still
        // attached.
        dismiss();
    }


    public void nobt() {
        //Go to the game screen
        listener.navGame();
        // Same order as yesbt: navigate first, then close.
        dismiss();

    }
}

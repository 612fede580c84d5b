/*
 * Asks the user, in an alert dialog built from a custom layout, whether to refill games. The yes
 * button logs and calls the Listener's refillGames; the no button only logs. Both then close the
 * dialog. setParent must be called before yes is pressed, since the listener is used without a
 * check.
 */
package ca.rennevan.kickofflegends.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import ca.rennevan.kickofflegends.R;

public class RefillGames extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        final View view = inflater.inflate(R.layout.refill_games, null);

        final Button yes = (Button) view.findViewById(R.id.goBt);
        final Button no = (Button) view.findViewById(R.id.noBt);


        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesbt();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nobt();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view);

        return builder.create();
    }

    private Listener listener;

    // Listener
    public interface Listener {
        void refillGames();
    }

    // Setup parent
    public void setParent(Listener listener) {

        this.listener = listener;
    }

    public void yesbt(){
        Log.i("REFILL", "Yes please");
            // The listener is told before the dialog is dismissed.
            listener.refillGames();
            dismiss();
    }

    public void nobt() {
        Log.i("REFILL", "No thanks");
        dismiss();
    }
}

/*
 * Shows the training help layout in a dialog. onCreateDialog only calls the base class, so the
 * dialog keeps its default window and title.
 */
package ca.rennevan.kickofflegends.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.rennevan.kickofflegends.R;

public class TrainingHelp extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the dialog fragment places the view in the dialog
        // itself.
        return inflater.inflate(R.layout.traininghelp, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
}

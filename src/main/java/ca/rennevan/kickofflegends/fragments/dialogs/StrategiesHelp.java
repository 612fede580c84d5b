/*
 * Shows the strategies help layout in a dialog with no title bar.
 */
package ca.rennevan.kickofflegends.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import ca.rennevan.kickofflegends.R;

public class StrategiesHelp extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.strategies, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Requested on the freshly built dialog, before the fragment's view is placed in it as
        // content.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }
}

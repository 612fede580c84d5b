/*
 * Base for fragments that fill the main content area: once the host activity exists it asks the
 * subclass for a footer through allocFooter and installs it on the KolMainActivity host, or sets
 * up the default footer when null comes back, as it does unless overridden.
 */
package ca.rennevan.kickofflegends.fragments.bases;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import ca.rennevan.kickofflegends.KolMainActivity;

public class KolMainContentFragment extends KolBaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Fragment fragment = allocFooter();
        KolMainActivity activity = (KolMainActivity) getActivity();

        if(fragment == null) {
            activity.setupDefaultFooter();
        } else {
            activity.setupCustomFooter(fragment);
        }
    }

    /**
     * Override to supply a custom footer; null keeps the default.
     */
    protected Fragment allocFooter() { return null; }

}

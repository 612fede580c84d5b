/*
 * Intro slide that only shows the static dashboard layout, keeping every selection and paging hook
 * from KolIntroBaseFragment unchanged.
 */
package ca.rennevan.kickofflegends.intros.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.rennevan.kickofflegends.R;

public class KolIntroDashboardFragment extends KolIntroBaseFragment {

    public KolIntroDashboardFragment () {

    }

    public static KolIntroDashboardFragment newInstance() {
        return new KolIntroDashboardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragment views are not attached here; the container receives the returned view.
        return inflater.inflate(R.layout.intro_dashboard, container, false);
    }
}

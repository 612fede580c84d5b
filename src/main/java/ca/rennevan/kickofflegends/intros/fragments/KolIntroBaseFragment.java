/*
 * Shared base for intro slides: it gives empty defaults for the AppIntro selection and colour
 * hooks and for the KolIntroBase page callbacks, plus access to the hosting intro activity.
 */
package ca.rennevan.kickofflegends.intros.fragments;

import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.intros.bases.KolIntroBase;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.github.paolorotolo.appintro.ISlideSelectionListener;

public class KolIntroBaseFragment extends KolBaseFragment implements ISlideSelectionListener, ISlideBackgroundColorHolder, KolIntroBase.PageChangeListener {

    // Make sure we have a valid Intro wrapper fragment
    public KolIntroBase getKolIntroActivity() {
        if (getActivity() instanceof  KolIntroBase) {
            return (KolIntroBase) getActivity();
        }
        // Null when any activity other than a KolIntroBase hosts the slide, so callers must allow
        // for that.
        return null;
    }

    // By default the Selection events do nothing
    @Override
    public void onSlideSelected() {

    }

    @Override
    public void onSlideDeselected() {

    }

    @Override
    public int getDefaultBackgroundColor() {
        // Zero is the default colour, and setBackgroundColor ignores any value it is given.
        return 0;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {

    }

    @Override
    public void onSelect() {
        // do nothing
    }

    @Override
    public void onDeselect() {
        // do nothing
    }

    protected  void gotoNextPage() {
        // Does nothing when the host is not a KolIntroBase.
        if (getActivity() instanceof KolIntroBase) {
            ((KolIntroBase) getActivity()).gotoNextPage();
        }
    }
}

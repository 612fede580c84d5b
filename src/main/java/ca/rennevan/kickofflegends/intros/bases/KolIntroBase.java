/*
 * Intro activity on the AppIntro2 pager that adds per-slide select and deselect callbacks, page
 * locking and viewed tracking. The page-change listener set up in onCreate remembers the last
 * selected index, so a slide implementing PageChangeListener gets onDeselect when it is left and
 * onSelect when it is reached. Skip and Done both mark the intro viewed and close it. Slides can
 * push the pager forward, or freeze it on the current page and release it later.
 */
package ca.rennevan.kickofflegends.intros.bases;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import ca.rennevan.kickofflegends.KolApplication;
import ca.rennevan.kickofflegends.interfaces.TeamActionInterface;
import ca.rennevan.kickofflegends.models.Team;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroViewPager;

public class KolIntroBase extends AppIntro2 implements TeamActionInterface {

    public  interface PageChangeListener {
        void onSelect();
        void onDeselect();
    }

    /**
     * Index of the slide last selected; it is null until the first onPageSelected, so no deselect
     * is sent on that first selection.
     */
    private Integer currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (currentPage != null && getSlides().get(currentPage) instanceof PageChangeListener) {
                    ((PageChangeListener) getSlides().get(currentPage)).onDeselect();
                }
                currentPage = position;
                if (getSlides().get(currentPage) instanceof PageChangeListener) {
                    ((PageChangeListener) getSlides().get(currentPage)).onSelect();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        markAsViewed();
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        markAsViewed();
        finish();
    }

    @Override
    public void teamActions(Team team) {
        // No team actions by default
    }


    /**
     * Uses the concrete runtime class as the key, so each subclass is tracked on its own unless it
     * overrides this.
     */
    protected void markAsViewed () {
        KolApplication.getInstance().setIntroViewed(getClass());
    }

    public void gotoNextPage () {
        int pageIdx = pager.getCurrentItem();
        // Stays put on the last page; for example, with 4 pages index 3 gives 4, which is not
        // below 4.
        if (pageIdx + 1 < pager.getAdapter().getCount()) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    public void lockCurrentPage() {
        pager.setOnNextPageRequestedListener(new AppIntroViewPager.OnNextPageRequestedListener() {
            @Override
            public boolean onCanRequestNextPage() {
                // Next-page requests are accepted only while the current index is 0 or 1.
                return pager.getCurrentItem() < 2;
            }

            @Override
            public void onIllegallyRequestedNextPage() {
                // Nothing
            }
        });
        // The progress button and both swipe directions stay off until unlockCurrentPage.
        setProgressButtonEnabled(false);

        pager.setPagingEnabled(false);
        pager.setNextPagingEnabled(false);
    }

    public void unlockCurrentPage() {
        // Clearing the listener removes the index check that lockCurrentPage installed.
        pager.setOnNextPageRequestedListener(null);
        setProgressButtonEnabled(true);

        pager.setPagingEnabled(true);
        pager.setNextPagingEnabled(true);
    }
}

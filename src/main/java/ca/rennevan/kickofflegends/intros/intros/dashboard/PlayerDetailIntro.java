/*
 * Fills the given intro with four fixed text slides for the player detail screen, each made by the
 * AppIntro library's AppIntroFragment.newInstance from a title, a description, the same drawable
 * and the same parsed background colour.
 */
package ca.rennevan.kickofflegends.intros.intros.dashboard;

import android.graphics.Color;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.intros.bases.KolIntroBase;
import ca.rennevan.kickofflegends.intros.helpers.IntroBuilder;

import com.github.paolorotolo.appintro.AppIntroFragment;

public class PlayerDetailIntro extends IntroBuilder {
    @Override
    public void build(KolIntroBase intro) {
        // Color.parseColor runs once per slide, and a malformed colour string would throw
        // IllegalArgumentException while the intro is being built.
        intro.addSlide(AppIntroFragment.newInstance("The player!", "This is page 1 of player detail intro.", R.drawable.kol, Color.parseColor("#1976D2")));
        intro.addSlide(AppIntroFragment.newInstance("The dashboard", "This is the second page of our intro.", R.drawable.kol, Color.parseColor("#1976D2")));
        intro.addSlide(AppIntroFragment.newInstance("The dashboard", "Third page of the intro.", R.drawable.kol, Color.parseColor("#1976D2")));
        intro.addSlide(AppIntroFragment.newInstance("Play", "Train your player and have fun!", R.drawable.kol, Color.parseColor("#1976D2")));

    }
}

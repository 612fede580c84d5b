/*
 * Builds the dashboard intro by adding five slides to the given intro in a fixed order: dashboard,
 * free agent, lineup, training, then main menu.
 */
package ca.rennevan.kickofflegends.intros.intros.dashboard;

import ca.rennevan.kickofflegends.intros.bases.KolIntroBase;
import ca.rennevan.kickofflegends.intros.fragments.KolIntroDashboardFragment;
import ca.rennevan.kickofflegends.intros.fragments.KolIntroFreeAgentFragments;
import ca.rennevan.kickofflegends.intros.fragments.KolIntroLineupFragments;
import ca.rennevan.kickofflegends.intros.fragments.KolIntroMainMenuFragment;
import ca.rennevan.kickofflegends.intros.fragments.KolIntroTrainingFragments;
import ca.rennevan.kickofflegends.intros.helpers.IntroBuilder;

/**
 * Construction de l'intro pour le tableau de bord.
 */
public class DashboardIntro extends IntroBuilder {
    @Override
    public void build(KolIntroBase introBase) {
        introBase.addSlide(KolIntroDashboardFragment.newInstance());

        // The lineup and training slides are created before the free-agent slide so that it gets
        // references to the same instances that are added as the next two slides.
        KolIntroLineupFragments lineup = KolIntroLineupFragments.newInstance();
        KolIntroTrainingFragments training = KolIntroTrainingFragments.newInstance();
        introBase.addSlide(KolIntroFreeAgentFragments.newInstance(lineup, training));
        introBase.addSlide(lineup);
        introBase.addSlide(training);

        introBase.addSlide(KolIntroMainMenuFragment.newInstance());
    }
}

package ca.rennevan.kickofflegends.intros.helpers;

import ca.rennevan.kickofflegends.intros.bases.KolIntroBase;

/**
 * Méthodes de contruction d'une intro général.
 */
public interface IntroBuilderInterface {
    /**
     * Adds this intro's slides to the given intro, in the order they should appear.
     */
    void build(KolIntroBase intro);
}

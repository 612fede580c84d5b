package ca.rennevan.kickofflegends.intros.helpers;

/**
 * Classe de construction d'une intro générale.
 */
public abstract class IntroBuilder implements IntroBuilderInterface {
}

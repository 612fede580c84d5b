package ca.rennevan.kickofflegends.intros.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.delegates.PlayerBasicInfoViewDelegate;
import ca.rennevan.kickofflegends.models.Player;

import java.util.Iterator;

/**
 * Déclaration des fragments pour l'entrainement d'un joueur.
 */
public class KolIntroTrainingFragments extends KolIntroPlayerDemoBaseFragments {
    /**
     * Wrapper types so that null means "nothing chosen yet"; the selected-state checks and
     * updateDirectives depend on that.
     */
    private View rootView;
    private Player selectedPlayer;
    private Integer selectedPlayerId;
    private Integer trainingCategory;
    private Integer trainingSelected;

    /**
     * Création d'une instance.
     *
     * @return Instance de la classe.
     */
    public static KolIntroTrainingFragments newInstance() {
        return new KolIntroTrainingFragments();
    }

    /**
     * Création de la vue de la page.
     *
     * @param inflater           Données d'entrée.
     * @param container          Conteneur de la vue.
     * @param savedInstanceState Instance sauvegardée de la page.
     * @return Vue.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set first, because every setup call below looks up its views through
        // it.
        rootView = inflater.inflate(R.layout.intro_training, container, false);

        setupOneCategory(R.id.trainingTechnical);
        setupOneCategory(R.id.trainingPhysical);
        setupOneCategory(R.id.trainingMental);
        setupOneTraining(R.id.training1);
        setupOneTraining(R.id.training2);
        setupOneTraining(R.id.training3);
        // Run once before any click so the help text and confirm button match the current choices,
        // which may still be null.
        updateDirectives();
        rootView.findViewById(R.id.confirm_training).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoNextPage();
            }
        });
        return rootView;
    }

    /**
     * Ajout de l'action quand on clique sur la catégorie d'entrainement.
     *
     * @param id ID de l'élément.
     */
    private void setupOneCategory(final Integer id) {
        View category = rootView.findViewById(id);
        // equals is used because trainingCategory may be null, and null never matches, so no
        // category starts selected.
        category.setSelected(id.equals(trainingCategory));
        category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trainingCategory = id;
                // Exactly one category stays selected. id unboxes here, so the comparison is by
                // value.
                rootView.findViewById(R.id.trainingTechnical).setSelected((id == R.id.trainingTechnical));
                rootView.findViewById(R.id.trainingPhysical).setSelected((id == R.id.trainingPhysical));
                rootView.findViewById(R.id.trainingMental).setSelected((id == R.id.trainingMental));
                updateDirectives();
            }
        });
    }

    /**
     * Ajout de l'action quand on clique sur l'entrainement souhaité.
     *
     * @param id ID de l'élément.
     */
    private void setupOneTraining(final Integer id) {
        View training = rootView.findViewById(id);
        training.setSelected(id.equals(trainingSelected));
        training.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trainingSelected = id;
                // Same rule as the categories: only the clicked training stays selected.
                rootView.findViewById(R.id.training1).setSelected((id == R.id.training1));
                rootView.findViewById(R.id.training2).setSelected((id == R.id.training2));
                rootView.findViewById(R.id.training3).setSelected((id == R.id.training3));
                updateDirectives();
            }
        });
    }

    /**
     * Mise à jour des directives sur l'entrainement.
     */
    private void updateDirectives() {
        // Confirm is shown only when both choices are made. Otherwise the help text asks for the
        // category first, then for the points.
        if (trainingCategory != null && trainingSelected != null) {
            rootView.findViewById(R.id.confirm_training).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.directive_text).setVisibility(View.GONE);
        } else {
            TextView directive = (TextView) rootView.findViewById(R.id.directive_text);
            if (trainingCategory == null)
                directive.setText(R.string.TRAINING_HELP_SELECT_CATEGORY);
            else
                directive.setText(R.string.TRAINING_HELP_SELECT_POINTS);
            directive.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.confirm_training).setVisibility(View.GONE);
        }
    }

    /**
     * Mise à jour de la vue lorsque les données sont changées.
     *
     * @param dataAvailable Les données sont-elles disponibles?
     */
    @Override
    protected void onDataChanged(Boolean dataAvailable) {
        setupUI();
    }

    /**
     * Mise à jour du joueur sélectionné.
     *
     * @param playerID ID du joueur.
     */
    @Override
    protected void setPlayer(int playerID) {
        selectedPlayerId = playerID;
        // Changing player clears both training choices, and on a built page their highlights
        // and the confirm button too.
        trainingCategory = null;
        trainingSelected = null;
        if (rootView != null) {
            for (int id : new int[] {R.id.trainingTechnical, R.id.trainingPhysical, R.id.trainingMental,
                    R.id.training1, R.id.training2, R.id.training3})
                rootView.findViewById(id).setSelected(false);
            updateDirectives();
        }
        setupUI();
    }

    /**
     * Mise à jour de l'interface.
     */
    private void setupUI() {
        // Nothing is drawn until all data is reported available; null counts as not available.
        if (allDataAvailable != null && allDataAvailable)
            if (updateSelectedPlayer())
                PlayerBasicInfoViewDelegate.updatePlayerUI(getContext(), rootView, selectedPlayer);
    }

    /**
     * Mise à jour du joueur sélectionné.
     *
     * @return Un joueur est-il sélectionné?
     */
    private boolean updateSelectedPlayer() {
        // When players is null or no id matches, selectedPlayer keeps its earlier value, and the
        // result reflects that value.
        if (players != null && selectedPlayerId != null) {
            Iterator<Player> iterator = players.iterator();
            while (iterator.hasNext()) {
                Player p = iterator.next();
                if (p.Player_id.equals(selectedPlayerId)) {
                    selectedPlayer = p;
                    break;
                }
            }
        }
        return (selectedPlayer != null);
    }
}

/*
 * Shows one category of a player's attributes in four editors and lets the owner start or speed up
 * a training for that category. Up and down clicks go to a shared PointDistributionController.
 * Between onResume and onPause the controller notifies this fragment, which refreshes the labels
 * when the displayed category changes (TECH becomes GKTECH for goalkeepers) and refreshes limits
 * and values on every notice. The fragment also registers as the player controller's active editor
 * and stores the training lists, the owner's millions and the player handed to updateTraining,
 * updateMe and updatePlayer. A dialog turns a category and one of three sizes into
 * preparedTraining, which saveChanges posts; training saves and speed-ups share saveLock, and a
 * per-save tracker invalidates cached data once the last request ends.
 */
package ca.rennevan.kickofflegends.fragments.maincontents.PlayerDetail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.custom_views.PlayerParamDistributionView;
import ca.rennevan.kickofflegends.fragments.dialogs.FinishTraining;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.models.TeamItem;
import ca.rennevan.kickofflegends.models.Training;
import ca.rennevan.kickofflegends.tools.KolAnalyticsTrackers;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.joanzapata.iconify.widget.IconButton;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerPointDistributionByCategoryFragment
        extends PlayerDetailBaseFragment
        implements PointDistributionController.Listener, PlayerDetailBaseFragment.PlayerTrainingEditor{

    /**
     * Argument key for the category this fragment was created for; calcCategory may swap it for
     * display.
     */
    protected static final String CATEGORY = "category";

    private Player player;
    /**
     * True when the arguments mark the player as the user's own; only then are point controls,
     * item bonuses and training actions offered.
     */
    private boolean myPlayer;
    /**
     * Category from the arguments, fixed for the fragment's life; displayedCategory is what the
     * editors actually show.
     */
    private String category;
    private View rootView;
    private LayoutInflater inflater;

    private AlertDialog dialog;
    private View trainingDialog;
    /**
     * Set while any training or speed-up request is outstanding; onTrainingSave and onSpeedUpSave
     * return at once while it is set, so a second tap sends nothing.
     */
    private boolean saveLock;
    /**
     * Owner's money as last passed to updateMe; a training size is offered only when its cost does
     * not exceed it.
     */
    private int myMillions;
    /**
     * Category picked in the training dialog; null until the dialog opens and again after a save
     * or cancel.
     */
    private String trainingCategory;
    /**
     * Index of the chosen training size, 0 to 2 for the 5, 10 and 15 buttons, not a point count;
     * null means no size chosen yet.
     */
    private Integer trainingPointSelected;
    /**
     * Training built from trainingCategory and trainingPointSelected; null whenever either is
     * unset or its row could not be read.
     */
    private Training preparedTraining;

    private ImageButton trainPlayer;
    private TextView playerAverageView;
    private TextView playerPointsView;
    private TextView pointToDistributeView;
    /**
     * Four attribute editors, in the same order as the list getAttributesOfCategory returns for
     * the displayed category.
     */
    private PlayerParamDistributionView[] attributeEditors;
    private Button buttonYes;
    /**
     * Category whose attribute names the editors now show; resetting it to null forces the next
     * update to rewrite the labels.
     */
    private String displayedCategory;
    private JSONArray trainingInProgress;
    /**
     * Flat list of training rows, three sizes per category in the order TECH, GKTECH, PHYS,
     * MENTAL, read by makeTraining.
     */
    private JSONArray availableTrainings;

    /**
     * Adds the category to the base fragment's arguments so that onCreate can read it back under
     * CATEGORY.
     */
    public static Bundle buildParams(Bundle params, String tabTag, String category)
    {
        Bundle args = buildParams(params, tabTag);
        args.putString(CATEGORY, category);
        return args;
    }

    /**
     * The fragment is built with an empty tab tag; only the params and the category reach its
     * arguments.
     */
    public static PlayerPointDistributionByCategoryFragment newInstance(final Bundle params, final String tabTag, final String category)
    {
        final PlayerPointDistributionByCategoryFragment frag = new PlayerPointDistributionByCategoryFragment();
        frag.setArguments(buildParams(params, "", category));
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // my_player is read from the same bundle the caller supplied in params; a missing key
        // yields false, which makes the view read-only.
        myPlayer = args.getBoolean("my_player");
        category = args.getString(CATEGORY);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        this.inflater = inflater;
        rootView = this.inflater.inflate(R.layout.player_point_distribution_fragment, container, false);
        playerAverageView = (TextView)rootView.findViewById(R.id.average);
        playerPointsView = (TextView)rootView.findViewById(R.id.points);
        pointToDistributeView = (TextView)rootView.findViewById(R.id.toDistribute);
        trainPlayer = (ImageButton)rootView.findViewById(R.id.playerTraining);

        // The editors are bound here, but their attribute names and values arrive only when the
        // controller reports a player.
        attributeEditors = new PlayerParamDistributionView[4];
        attributeEditors[0] = setupOnParamDistributionView(rootView, R.id.param1);
        attributeEditors[1] = setupOnParamDistributionView(rootView, R.id.param2);
        attributeEditors[2] = setupOnParamDistributionView(rootView, R.id.param3);
        attributeEditors[3] = setupOnParamDistributionView(rootView, R.id.param4);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Base info is added only when the inflated layout provides a basicInfo container.
        if(rootView.findViewById(R.id.basicInfo) != null)
            {
            addBaseInfo();
            }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The listener registered here is removed in onPause, so updates reach this fragment only
        // while it is resumed.
        final PointDistributionController pointDistributionController = getPlayerController().getPointDistributionController();
        pointDistributionController.addListener(this);
        // Becoming the active editor directs the player controller's training, money and player
        // callbacks, and its cancel and save calls, to this fragment.
        getPlayerController().setActiveEditor(this);

        // Clearing displayedCategory makes the immediate refresh rewrite the labels as well as the
        // values; without a player the first controller notice does this instead.
        if(pointDistributionController.getPlayer() != null)
        {
            displayedCategory = null;
            onPlayerInfoUpdated(pointDistributionController);
        }
    }

    @Override
    public void onPause()
    {
        getPlayerController().getPointDistributionController().removeListener(this);
        super.onPause();
    }

    @Override
    public void onPlayerInfoUpdated(final PointDistributionController controller)
    {
        // The controller can be told of the player before this editor's updatePlayer runs, and
        // updateValues reads player.
        player = controller.getPlayer();
        // Labels change only when the category changes, for example when a goalkeeper's TECH turns
        // into GKTECH; values are refreshed on every notice.
        final String newCategory = calcCategory(controller.getPlayer());
        if(!newCategory.equals(displayedCategory))
        {
            displayedCategory = newCategory;
            updateTextual(controller);
        }
        try {
            updateValues(controller);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Goalkeepers train a separate technical set, so TECH is shown as GKTECH for them; every other
     * category passes through unchanged.
     */
    private String calcCategory(Player player) {
        if(category.equals("TECH") && player.isGoalkeeper())
        {
            return "GKTECH";
        }
        else
        {
            return category;
        }
    }

    /**
     * Each editor forwards its clicks to the shared controller with the category shown at click
     * time, so a GKTECH view changes goalkeeper attributes.
     */
    private PlayerParamDistributionView setupOnParamDistributionView(final View parent, final int id)
    {
        PlayerParamDistributionView ctrl = (PlayerParamDistributionView)parent.findViewById(id);
        ctrl.setListener(new PlayerParamDistributionView.OnClickListener() {
            @Override
            public void onUpClicked(final PlayerParamDistributionView view) {
                getPlayerController().getPointDistributionController().increment(displayedCategory, view.getAttribute());
            }

            @Override
            public void onDownClicked(final PlayerParamDistributionView view) {
                getPlayerController().getPointDistributionController().decrement(displayedCategory, view.getAttribute());
            }
        });
        return ctrl;
    }

    /**
     * Assumes the displayed category has at least four attributes; each editor gets its attribute
     * key and its localized title.
     */
    private void updateTextual(final PointDistributionController controller)
    {
        final List<String> attributes = controller.getAttributesOfCategory(displayedCategory);
        updateTextualOfOnControl(controller, attributes.get(0), attributeEditors[0]);
        updateTextualOfOnControl(controller, attributes.get(1), attributeEditors[1]);
        updateTextualOfOnControl(controller, attributes.get(2), attributeEditors[2]);
        updateTextualOfOnControl(controller, attributes.get(3), attributeEditors[3]);
    }

    private void updateTextualOfOnControl(final PointDistributionController controller, final String attribute, final PlayerParamDistributionView view)
    {
        view.setAttribute(attribute);
        view.setAttributeTitle(getContext().getString(controller.getAttributeNameResId(attribute)));
    }

    /**
     * Reads all totals from the controller's snapshot of the displayed category, so the text and
     * the four editors always show the same state.
     */
    private void updateValues(final PointDistributionController controller) throws JSONException {
        final List<String> attributes = controller.getAttributesOfCategory(displayedCategory);
        final PointDistributionController.PointByCategory points = controller.getPointsOfCategory(displayedCategory);

        int pointToDistribute = points.getPointsToDistribute();
        int pointToAdd = points.getRemainingPointsToDistribute();
        int average = points.getPlayerAverage();
        Integer playerTotalPoints = points.getPlayerPoints();
        // Point cap shown after the total: 300, or 400 for a star player, so 250 points on a star
        // shows as 250/400.
        Integer pointsMax = 300;
        if (player.isStarPlayer()) {
            pointsMax = 400;
        }

        playerAverageView.setText(String.format("%d", average));
        playerPointsView.setText(playerTotalPoints.toString() + "/" + pointsMax.toString());
        // The +N badge appears only for the owner with points to hand out; it shows the points
        // still unspent, not the total awarded.
        if (myPlayer && pointToDistribute != 0)
        {
            pointToDistributeView.setVisibility(View.VISIBLE);
            pointToDistributeView.setText(String.format("+%s", pointToAdd));
        }
        else
        {
            pointToDistributeView.setVisibility(View.GONE);
        }

        updateValuesOfOnControl(controller, attributes.get(0), pointToDistribute, pointToAdd, points.getOriginal(), points.getAdded(), attributeEditors[0]);
        updateValuesOfOnControl(controller, attributes.get(1), pointToDistribute, pointToAdd, points.getOriginal(), points.getAdded(), attributeEditors[1]);
        updateValuesOfOnControl(controller, attributes.get(2), pointToDistribute, pointToAdd, points.getOriginal(), points.getAdded(), attributeEditors[2]);
        updateValuesOfOnControl(controller, attributes.get(3), pointToDistribute, pointToAdd, points.getOriginal(), points.getAdded(), attributeEditors[3]);
    }

    private void updateValuesOfOnControl(final PointDistributionController controller,
                                         final String attribute,
                                         final int pointToDistribute,
                                         final int pointToAdd,
                                         final PointDistributionController.PointAccum original,
                                         final PointDistributionController.PointAccum added,
                                         final PlayerParamDistributionView view) throws JSONException {
        // low is the saved value and cur adds what has been allocated but not saved; with 40
        // saved, 3 added and 2 still free, the editor gets low 40, cur 43 and high 45.
        int low = original.get(attribute);
        int cur = added.get(attribute) + low;
        view.setLowLimit(low);
        view.setCurValue(cur);

        // Item bonuses are shown only for the owner's player and only when it carries items.
        if (player.Items != null && player.Items.length() > 0 && myPlayer) {
            int itemBonus = evalItems(player.Items, attribute);
            view.setParamBonus(itemBonus);
        }

        if (myPlayer)
        {
            // The owner can raise each attribute by up to the points still free; the arrows show
            // only while the category has points to distribute at all.
            view.setHighLimit(cur + pointToAdd);
            view.setControlsVisible(pointToDistribute > 0);
        }
        else
        {
            // Other players get a fixed value: the high limit equals the current value and the
            // arrows stay hidden.
            view.setHighLimit(cur);
            view.setControlsVisible(false);
        }
    }

    /**
     * Returns the Value of the first item that has an attribute of the given type, or 0 when none
     * does; bonuses from more than one matching item are not added up.
     */
    private int evalItems(JSONArray items, String type) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            TeamItem currentItem = TeamItem.fromJSONObject(item);
            for (int j = 0; j < currentItem.Attributes.length(); j++) {
                JSONObject attribute = currentItem.Attributes.getJSONObject(j);
                if (attribute.getString("type").equals(type)) {
                    return currentItem.Value;
                }
            }
        }
        return 0;
    }

    /**
     * The dialog is rebuilt on every tap; trainingDialog and buttonYes then refer to this dialog
     * for later control updates.
     */
    private void openTrainingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        trainingDialog = inflater.inflate(R.layout.fragment_playerdetails_training_dialog, null);
        // The positive button is declared with a null listener only so that it exists; its real
        // click handler is attached in onShow.
        builder.setView(trainingDialog).setPositiveButton("OK", null).setNegativeButton(null, null);
        dialog = builder.create();
        dialog.setTitle(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_TRAINING_TAB_TITLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
                    public void onShow(DialogInterface dialog) {
                // Preselects the displayed category, which also clears any size; because no size
                // is chosen, evalPreparedTraining does not touch buttonYes before it is assigned
                // on the next line.
                setTrainingCategory(calcCategory(player));

                buttonYes = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                buttonYes.setText(getString(R.string.TEMPLATE_BOTTOM_BAR_PLAY_GAME_HAS_POINTS_OK));
                // Stays disabled until evalPreparedTraining sees both a category and a size.
                buttonYes.setEnabled(false);
                // Replacing the click listener after show lets the save start before the dialog is
                // dismissed by hand.
                buttonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onTrainingSave();
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    private void openFinishTrainingDialog() {
        FinishTraining finishTraining = new FinishTraining();
        final JSONObject training = player.Training;
        try {
            // Whole hours between now and the training's end_time, truncated, so 5 hours 40
            // minutes gives 5; an end time in the past gives a negative count.
            DateTime endTime = new DateTime(training.getString("end_time"));
            DateTime now = new DateTime(new Date(System.currentTimeMillis()));
            Hours h = Hours.hoursBetween(now, endTime);
            finishTraining.hoursUntilCompletion = h.getHours();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finishTraining.show(getActivity().getFragmentManager(), "FinishTraining");
        // Speeding up reuses the id of the training captured above, even if player.Training is
        // later replaced.
        finishTraining.setParent(new FinishTraining.Listener() {
            @Override
            public void speedUp() {
                try {
                    onSpeedUpSave(training.getInt("id"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    private void onTrainingSave() {
        // A save still in flight makes this tap a no-op; the lock is set by startSave and cleared
        // by the last endSave.
        if(saveLock) {
            return;
        }

        // Holds every party that has called startSave and not yet endSave; the set being empty is
        // what releases the lock.
        final Set<Object> saveInProgress = new HashSet<>();
        final SaveProgressTracker tracker = new SaveProgressTracker() {
            @Override
            public void startSave(final Object widgetInstance) {
                // The lock is taken only by the first saver, so further savers join the same
                // batch.
                if(saveInProgress.size() == 0) {
                    saveLock = true;
                }
                saveInProgress.add(widgetInstance);
            }

            @Override
            public void endSave(final Object widgetInstance) {
                // The lock is released only from a request's response or error callback.
                // finalizeSave and the node invalidation run once, after every registered saver
                // has finished.
                saveInProgress.remove(widgetInstance);
                if(saveInProgress.size() == 0) {
                    saveLock = false;
                    finalizeSave(kolData);
                    kolData.playersDataNode.invalidate();
                    kolData.meDataNode.invalidate();
                }
            }
        };
        // saveChanges registers this fragment with the tracker before its request goes out and
        // ends it from the response or error callback.
        saveChanges(kolData, getAppTracker(), tracker);
    }

    /**
     * Same batching and lock as onTrainingSave, but the request asks the server to speed up the
     * training with this id.
     */
    private void onSpeedUpSave(final Integer id) {
        if(saveLock) {
            return;
        }

        final Set<Object> saveInProgress = new HashSet<>();
        final SaveProgressTracker tracker = new SaveProgressTracker() {
            @Override
            public void startSave(final Object widgetInstance) {
                if(saveInProgress.size() == 0) {
                    saveLock = true;
                }
                saveInProgress.add(widgetInstance);
            }

            @Override
            public void endSave(final Object widgetInstance) {
                // Releases the lock and invalidates the training, player and me data once every
                // saver has ended, whether its request succeeded or failed.
                saveInProgress.remove(widgetInstance);
                if(saveInProgress.size() == 0) {
                    saveLock = false;
                    finalizeSave(kolData);
                    kolData.playersDataNode.invalidate();
                    kolData.meDataNode.invalidate();
                }
            }
        };
        saveSpeedUp(id, kolData, getAppTracker(), tracker);
    }

    /**
     * Only stores the lists; updateTrainingUI and makeTraining read them later, so this must come
     * before the player update for an owner.
     */
    @Override
    public void updateTraining(JSONArray trainingInProgress, JSONArray availableTrainings) {
        this.trainingInProgress = trainingInProgress;
        this.availableTrainings = availableTrainings;
    }

    @Override
    public void updateMe(KolData.Me me) {
        myMillions = me.getMyMillions();
    }

    /**
     * Sets the icon for the fragment's category and points the train button at a new training,
     * then applies the training state, which may replace both with the in-progress icon and
     * handler.
     */
    @Override
    public void updatePlayer(Player player)
    {
        int trainingType = -1;
        switch (category) {
            case "TECH":
                trainingType = 0;
                break;
            case "GKTECH":
                trainingType = 1;
                break;
            case "PHYS":
                trainingType = 2;
                break;
            case "MENTAL":
                trainingType = 3;
                break;
        }
        // An unknown category leaves trainingType at -1 and the current icon unchanged.
        switch (trainingType) {
            case 0:
            case 1:
                trainPlayer.setImageResource(R.drawable.ic_training_technical);
                break;
            case 2:
                trainPlayer.setImageResource(R.drawable.ic_training_physical);
                break;
            case 3:
                trainPlayer.setImageResource(R.drawable.ic_training_mental);
                break;
        }
        trainPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTrainingDialog();
            }
        });
        // Stored before updateTrainingUI, which reads player.Training and the player's remaining
        // training capacity.
        this.player = player;
        try {
            updateTrainingUI();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancelChanges() {
        trainingCategory = null;
        trainingPointSelected = null;
        evalPreparedTraining();
    }

    @Override
    public void saveChanges(KolData kolData, final KolAnalyticsTrackers.KolTracker appTracker, final SaveProgressTracker tracker) {
        // Registered before the request is built, so a failure to build it leaves this fragment
        // counted as still saving.
        tracker.startSave(this);

        try {
            // Body posted to the training endpoint: a training object with category, cost,
            // duration and nb_point, plus the player's id, all taken from preparedTraining.
            JSONObject training = new JSONObject("" +
                    "{" +
                    "\"training\":{" +
                    "\"category\":" + preparedTraining.category + "," +
                    "\"cost\":" + preparedTraining.cost + "," +
                    "\"duration\":" + preparedTraining.duration + "," +
                    "\"nb_point\":" + preparedTraining.nb_point +
                    "}," +
                    "\"player_id\":" + preparedTraining.player_id +
                    "}"
            );

            // The dialog selection is cleared as soon as the request is queued, before the server
            // answers.
            trainingCategory = null;
            trainingPointSelected = null;

            requestHelper.makeJsonObjRequest(Request.Method.POST, KolData.getGameDomain() + "/api/training/", training, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    // The analytics action carries the training's category and point count; the
                    // tracker is told only after it is sent.
                    appTracker.sendAction(
                            "PlayerAction",
                            "StartTraining",
                            preparedTraining.category,
                            preparedTraining.nb_point);
                    tracker.endSave(PlayerPointDistributionByCategoryFragment.this);
                }
            }, endSaveOnError(tracker));
        } catch (JSONException e) {
            Log.d("RenneVan", "That didn't work...");
            e.printStackTrace();
        }
    }

    /**
     * Called by the tracker when the last saver ends, so cached trainings, running trainings and
     * player data are all fetched again.
     */
    @Override
    public void finalizeSave(KolData kolData) {
        Log.d("RenneVan", "Finalizing Save");
        kolData.availableTrainingsNode.invalidate();
        kolData.trainingsInProgress.invalidate();
        kolData.playersDataNode.invalidate();
    }

    /**
     * Posts with no body; the training id in the path selects the training to speed up.
     */
    private void saveSpeedUp(int id, KolData kolData, final KolAnalyticsTrackers.KolTracker appTracker, final SaveProgressTracker tracker) {
        tracker.startSave(this);

        trainingCategory = null;
        trainingPointSelected = null;

        requestHelper.makeJsonObjRequest(Request.Method.POST, KolData.getGameDomain() + "/api/training/speedup/" + id, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                appTracker.sendAction(
                        "PlayerAction",
                        "SpeedUpTraining",
                        null,
                        0);
                tracker.endSave(PlayerPointDistributionByCategoryFragment.this);
                // On success the in-progress line is hidden and player.Training is cleared, so the
                // next updateTrainingUI no longer treats a training as running.
                TextView trainingCompletion = (TextView)rootView.findViewById(R.id.trainingCompletion);
                trainingCompletion.setText("");
                trainingCompletion.setVisibility(View.GONE);
                player.Training = null;
            }
        }, endSaveOnError(tracker));
    }

    /**
     * A request that fails ends its save as well, so the lock does not stay on and later saves
     * still go out. The error then gets the handling of a request without its own error listener.
     */
    private Response.ErrorListener endSaveOnError(final SaveProgressTracker tracker) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                tracker.endSave(PlayerPointDistributionByCategoryFragment.this);
                requestHelper.handleError(error);
            }
        };
    }

    /**
     * Choosing a category discards any size chosen for the previous one, because the size indexes
     * rows of the category.
     */
    private void setTrainingCategory(final String category) {
        trainingCategory = category;
        trainingPointSelected = null;
        evalPreparedTraining();
    }

    /**
     * points is the button index 0, 1 or 2, not the number of points trained.
     */
    private void setTrainingPoints(final int points) {
        trainingPointSelected = points;
        evalPreparedTraining();
    }

    /**
     * The checks run in priority order: a training in progress wins, then non-owners get the
     * no-training message, then the limit of three concurrent trainings, then remaining capacity.
     * When none applies, the train button is shown. For owners, trainingInProgress must
     * already have been set through updateTraining.
     */
    private void updateTrainingUI() throws JSONException {
        Log.i("RenneVan", "Updating Training UI");
        if (player.Training != null) {
            showInProgressTraining();
        } else if (!myPlayer) {
            showTrainingError(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_TRAINING_WARN_NO_TRAINING_IN_PROGRESS);
        } else if (trainingInProgress.length() >= 3) {
            showTrainingError(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_TRAINING_ERROR_TOO_MANY_CONCURRENT);
        } else if (!playerCanStillBeTrained()) {
            showTrainingError(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_TRAINING_ERROR_NO_MORE_TRAINING);
        } else {
            // An earlier refusal's message goes and the train button shows again.
            trainPlayer.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.trainingCompletion).setVisibility(View.GONE);
        }
    }

    /**
     * A training is prepared only when both parts are chosen; the dialog controls are redrawn in
     * either case so their text matches the selection.
     */
    private void evalPreparedTraining() {
        if (trainingPointSelected == null || trainingCategory == null) {
            preparedTraining = null;
        } else {
            // Turns the confirm button on and styles it as active once a full selection exists.
            buttonYes.setEnabled(true);
            buttonYes.setBackgroundResource(R.color.primary);
            buttonYes.setTextColor(Color.WHITE);
            preparedTraining = makeTraining();
        }
        updateTrainingControls();
    }

    /**
     * Each category owns three consecutive rows, so the index is the category offset plus the
     * size; PHYS with the 10-point button reads row 6 + 1 = 7.
     */
    private Training makeTraining(String category, int trainingPointSelected) {
        int nbPoint;
        int cost;
        int duration;
        int index;

        if (safe_equals(category, "TECH")) {
            index = 0;
        } else if (safe_equals(category, "GKTECH")) {
            index = 3;
        } else if (safe_equals(category, "PHYS")) {
            index = 6;
        } else if (safe_equals(category, "MENTAL")) {
            index = 9;
        } else {
            // ERROR
            index = 0;
        }

        try {
            JSONObject jobj = availableTrainings.getJSONObject(index + trainingPointSelected);

            cost = jobj.getInt("cost");
            duration = jobj.getInt("duration");
            nbPoint = jobj.getInt("nb_point");
        } catch (JSONException e) {
            // A missing row or field gives null, which callers treat as no training available.
            return null;
        }

        // Builds the training from the server row's cost, duration and nb_point and this player's
        // id; the fields passed as null are left unset.
        return new Training(category, null, cost, duration, null, null, nbPoint, player.Player_id, null);
    }

    private Training makeTraining() {
        return makeTraining(trainingCategory, trainingPointSelected);
    }

    /**
     * A size is offered only when its row exists, its cost fits the owner's millions unless
     * ignoreMoney is set, and the player can still gain its points in that category.
     */
    private boolean isTrainingAvailable(String category, int trainingIndex, boolean ignoreMoney) {
        Training training = makeTraining(category, trainingIndex);

        if (training == null) {
            return false;
        }

        // Money check
        if (!ignoreMoney) {
            if (training.cost > myMillions) {
                return false;
            }
        }

        boolean isCategoryAvailable = false;
        // TECH and GKTECH both draw on the player's technical capacity; other categories fall to
        // false.
        if (safe_equals(category, "TECH") || safe_equals(category, "GKTECH")) {
            isCategoryAvailable = player.canTrainTechnicalMore(training.nb_point);
        } else if (safe_equals(category, "PHYS")) {
            isCategoryAvailable = player.canTrainPhysicalMore(training.nb_point);
        } else if (safe_equals(category, "MENTAL")) {
            isCategoryAvailable = player.canTrainMentalMore(training.nb_point);
        }

        return isCategoryAvailable;
    }

    /**
     * A category counts as open when any of its three sizes passes isTrainingAvailable.
     */
    private boolean isCategoryAvailable(String category, boolean ignoreMoney) {
        return isTrainingAvailable(category, 0, ignoreMoney)
                || isTrainingAvailable(category, 1, ignoreMoney)
                || isTrainingAvailable(category, 2, ignoreMoney);
    }

    /**
     * Ignores money, so the player counts as trainable even when the owner cannot pay right now;
     * GKTECH is not checked here.
     */
    private boolean playerCanStillBeTrained() {
        return isCategoryAvailable("TECH", true) ||
                isCategoryAvailable("PHYS", true) |
                        isCategoryAvailable("MENTAL", true);
    }

    /**
     * Returns false when either side is null, so a null category matches no named category.
     */
    private static <T> boolean safe_equals(T p, T q) {
        return p != null && q != null && p.equals(q);
    }

    private void hideTrainingControls() {
        trainPlayer.setVisibility(View.GONE);
    }

    /**
     * Hides the train button and puts the given message in the fragment's status line.
     */
    private void showTrainingError(int resourceId) {
        hideTrainingControls();
        TextView trainingCompletion = (TextView)rootView.findViewById(R.id.trainingCompletion);
        trainingCompletion.setText(getActivity().getString(resourceId));
        trainingCompletion.setVisibility(View.VISIBLE);
    }

    private void showInProgressTraining() throws JSONException {
        // While a training runs, the button gets a timer icon and opens the finish dialog instead
        // of starting a new training.
        trainPlayer.setImageResource(R.drawable.ic_timelapse_white_24dp);
        trainPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFinishTrainingDialog();
            }
        });

        TextView trainingCompletion = (TextView)rootView.findViewById(R.id.trainingCompletion);

        final JSONObject training = player.Training;
        // end_time is parsed as a date-time and shown together with the training's category and
        // point count.
        DateTime dueDate = new DateTime(training.getString("end_time"));
        String text = String.format(getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_TRAINING_TIME_LEFT),
                training.getString("category"),
                training.getInt("nb_point"),
                dueDate.toString("dd.MM.YYYY @ kk:mm"));

        trainingCompletion.setText(text);

        trainingCompletion.setVisibility(View.VISIBLE);
    }

    /**
     * Rebinds the three size buttons on each call, labels them 5, 10 and 15, and maps them to size
     * indices 0, 1 and 2.
     */
    private void updateTrainingControls() {
        IconButton button;

        button = (IconButton) trainingDialog.findViewById(R.id.training1);
        button.setText("5");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTrainingPoints(0);
            }
        });
        button = (IconButton) trainingDialog.findViewById(R.id.training2);
        button.setText("10");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTrainingPoints(1);
            }
        });
        button = (IconButton) trainingDialog.findViewById(R.id.training3);
        button.setText("15");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTrainingPoints(2);
            }
        });

        Context context = getContext();
        TextView trainingCompletion = (TextView)trainingDialog.findViewById(R.id.trainingCompletion);
        // Shows the chosen training's points, its duration in hours and its cost, e.g. a duration
        // of 7200 seconds prints as 2; when a selection exists but no training could be built, the
        // text is left unchanged.
        if (preparedTraining != null) {
            trainingCompletion.setText(trainingCategory + " " + preparedTraining.nb_point + " " + context.getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_TRAINING_POINTS) + "\n\r" +
                    preparedTraining.duration / 3600 + " " + context.getString(R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_TRAINING_COST) + " /" + preparedTraining.cost + "M");
        } else if (trainingCategory == null) {
            trainingCompletion.setText(context.getString(R.string.TRAINING_HELP_SELECT_CATEGORY));
        } else if (trainingPointSelected == null) {
            trainingCompletion.setText(context.getString(R.string.TRAINING_HELP_SELECT_POINTS));
        }

        // The first step is hidden and the size and summary steps are shown, because the category
        // is already preselected when the dialog opens.
        trainingDialog.findViewById(R.id.trainingStep1).setVisibility(View.GONE);
        trainingDialog.findViewById(R.id.trainingStep2).setVisibility(View.VISIBLE);
        trainingDialog.findViewById(R.id.trainingStep3).setVisibility(View.VISIBLE);

        // Availability here does check money, so a size the owner cannot afford stays disabled;
        // with no category chosen, all three are disabled.
        boolean button1Available = isTrainingAvailable(trainingCategory, 0, false);
        updateTrainingButton(R.id.training1, button1Available, trainingPointSelected != null && trainingPointSelected.equals(0));
        boolean button2Available = isTrainingAvailable(trainingCategory, 1, false);
        updateTrainingButton(R.id.training2, button2Available, trainingPointSelected != null && trainingPointSelected.equals(1));
        boolean button3Available = isTrainingAvailable(trainingCategory, 2, false);
        updateTrainingButton(R.id.training3, button3Available, trainingPointSelected != null && trainingPointSelected.equals(2));
    }

    /**
     * selected highlights the chosen size and enabled decides whether it can be tapped.
     */
    private void updateTrainingButton(int btnId, boolean available, boolean selected) {
        IconButton button = (IconButton)trainingDialog.findViewById(btnId);
        button.setSelected(selected);
        button.setEnabled(available);
    }

}

/*
 * Tracks training points that a player distributes over attribute categories and sends them as one
 * request. updatePlayer loads the player's category JSON into PlayerPoints, which keeps one
 * PointByCategory per category. Each category holds the current attribute values, the points added
 * so far (a PointAccum) and a budget read from "point_accum". increment, decrement and
 * cancelChanges change the added points, then notify listeners and report dirtiness to the player
 * controller. saveChanges turns the added points into a transactions payload and, once the data
 * layer reports success, sends analytics, clears the added points and ends the save.
 */
package ca.rennevan.kickofflegends.fragments.maincontents.PlayerDetail;

import android.util.Log;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerDetail.PlayerDetailBaseFragment.SaveProgressTracker;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.Player;
import ca.rennevan.kickofflegends.tools.KolAnalyticsTrackers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointDistributionController implements PlayerDetailBaseFragment.PlayerEditor {

    @Override
    public void cancelChanges() {
        // Only the added points are dropped; current values and budgets stay, and the notification
        // lets listeners redraw and the controller see the clean state.
        this.playerPoints.resetAdded();
        this.callOnPlayerInfoUpdated();
    }

    @Override
    public void finalizeSave(KolData data) {
        // nothing we have to do
    }

    /**
     * Called after every change through callOnPlayerInfoUpdated, with the controller passed in so
     * listeners can read the new totals.
     */
    interface Listener {
        void onPlayerInfoUpdated(PointDistributionController controller);
    }

    //------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------
    public PointDistributionController(PlayerDetailBaseFragment.PlayerController playerController) {
        // Both lookup maps are static and reassigned on every construction, so all instances share
        // them; each build fills them with the same contents.
        PointDistributionController.attributesByCategory = new HashMap<>();
        ArrayList<String> attr = new ArrayList();

        // techical (outfield players only)
        attr.add("dribbling");
        attr.add("shooting");
        attr.add("passing");
        attr.add("tackling");
        // Outfield list; updateFromPLayer loads GKTECH instead of TECH for goalkeepers.
        attributesByCategory.put(PointDistributionController.TECH, attr);

        // GK technical
        attr = new ArrayList();
        attr.add("kicking");
        attr.add("handling");
        attr.add("diving");
        attr.add("movement");
        attributesByCategory.put(PointDistributionController.GKTECH, attr);

        // physical
        attr = new ArrayList();
        attr.add("agility");
        attr.add("speed");
        attr.add("power");
        attr.add("stamina");
        attributesByCategory.put(PointDistributionController.PHYS, attr);

        // mental
        attr = new ArrayList();
        attr.add("determination");
        attr.add("positioning");
        attr.add("composure");
        attr.add("vision");
        attributesByCategory.put(PointDistributionController.MENTAL, attr);


        // Maps each of the sixteen attribute keys in the four lists above to the string resource
        // of its label.
        PointDistributionController.attributeNameResourceIdByName = new HashMap<>();
        PointDistributionController.attributeNameResourceIdByName.put("dribbling", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_TECHNICAL_DRIBBLING);
        PointDistributionController.attributeNameResourceIdByName.put("passing", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_TECHNICAL_PASSING);
        PointDistributionController.attributeNameResourceIdByName.put("shooting", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_TECHNICAL_SHOOTING);
        PointDistributionController.attributeNameResourceIdByName.put("tackling", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_TECHNICAL_TACKLING);
        PointDistributionController.attributeNameResourceIdByName.put("diving", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_GKTECHNICAL_DIVING);
        PointDistributionController.attributeNameResourceIdByName.put("handling", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_GKTECHNICAL_HANDLING);
        PointDistributionController.attributeNameResourceIdByName.put("kicking", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_GKTECHNICAL_KICKING);
        PointDistributionController.attributeNameResourceIdByName.put("movement", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_GKTECHNICAL_MOVEMENT);
        PointDistributionController.attributeNameResourceIdByName.put("agility", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_PHYSICAL_AGILITY);
        PointDistributionController.attributeNameResourceIdByName.put("power", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_PHYSICAL_POWER);
        PointDistributionController.attributeNameResourceIdByName.put("speed", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_PHYSICAL_SPEED);
        PointDistributionController.attributeNameResourceIdByName.put("stamina", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_PHYSICAL_STAMINA);
        PointDistributionController.attributeNameResourceIdByName.put("composure", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_MENTAL_COMPOSURE);
        PointDistributionController.attributeNameResourceIdByName.put("determination", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_MENTAL_DETERMINATION);
        PointDistributionController.attributeNameResourceIdByName.put("positioning", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_MENTAL_POSITIONING);
        PointDistributionController.attributeNameResourceIdByName.put("vision", R.string.TEMPLATE_PARTIALS_TEAM_VIEW_PLAYER_MENTAL_VISION);

        this.playerController = playerController;
        // Registers itself as active editor at construction; player stays null until the first
        // updatePlayer call.
        this.playerController.setActiveEditor(this);
        this.player = null;
        this.playerPoints = new PlayerPoints();
        // A HashSet keeps one copy of a listener added twice, and the order of notification is not
        // fixed.
        this.listeners = new HashSet<>();
    }

    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void updatePlayer(Player player) {
        try {
            this.player = player;
            // Reloads current values and budgets but leaves the added points as they were.
            // Listeners are not notified if reading the JSON throws.
            this.playerPoints.updateFromPLayer(this.player);
            this.callOnPlayerInfoUpdated();
        } catch (JSONException err) {
            err.printStackTrace();
        }
    }

    //------------------------------------------------------------
    // Getters / Setters
    //------------------------------------------------------------
    public Player getPlayer() {
        return this.player;
    }

    public int getMaxPoints() {
        // Needs updatePlayer to have run first, since player starts as null.
        return this.player.getMaxPoints();
    }

    /**
     * Get the payload of the training points added in every category
     */
    public JSONObject getPayload() throws JSONException {
        return this.playerPoints.getPayload();
    }

    /**
     * Get the resource id of the name of an attribute
     */
    public int getAttributeNameResId(String attributeName) {
        // Unboxes the map value, so only the sixteen names registered in the constructor are valid
        // arguments; any other name gives a NullPointerException.
        return PointDistributionController.attributeNameResourceIdByName.get(attributeName);
    }

    /**
     * Get the attributes for a category
     *
     * @param categoryName category name
     */
    public List<String> getAttributesOfCategory(String categoryName) {
        // Returns the shared list itself, so changing it changes it for every instance.
        return PointDistributionController.attributesByCategory.get(categoryName);
    }

    /**
     * Get point categories information
     *
     * @param categoryName category name
     */
    public PointByCategory getPointsOfCategory(String categoryName) {
        // Null until updatePlayer has loaded that category: GKTECH exists only after a goalkeeper
        // was loaded, TECH only after an outfield player.
        return this.playerPoints.getCategory(categoryName);
    }

    //------------------------------------------------------------
    // Public
    //------------------------------------------------------------

    public void increment(String category, String attribute) {
        // No budget limit is applied here, so getRemainingPointsToDistribute can go below zero;
        // callers compare against it before incrementing.
        this.playerPoints.getCategory(category).getAdded().add(attribute, 1);
        this.callOnPlayerInfoUpdated();
    }

    public void decrement(String category, String attribute) {
        // Added counts may fall below zero, since PointAccum keeps any nonzero value.
        this.playerPoints.getCategory(category).getAdded().sub(attribute, 1);
        this.callOnPlayerInfoUpdated();
    }

    public boolean isDirty() {
        return this.playerPoints.isDirty();
    }

    /**
     * Apply the added points to the player
     * <p>
     * Once applied, the added points are reset
     */
    @Override
    public void saveChanges(KolData data, final KolAnalyticsTrackers.KolTracker appTracker, final SaveProgressTracker tracker) {
        // The progress tracker sees this save as running until the success callback calls endSave.
        tracker.startSave(PointDistributionController.this);
        try {
            data.applyTrainingPoints(this.player.Player_id, this.getPayload(),
                    new KolData.OnTrainingPointsAppliedInterface() {
                        @Override
                        public void onTrainingPointsApplied() {
                            // Analytics are sent before resetAdded, because the reset empties the
                            // accumulators being reported.
                            PointDistributionController.this.playerPoints.sendDistributionAction(appTracker);

                            PointDistributionController.this.playerPoints.resetAdded();

                            // After resetAdded every added accumulator is empty, so isDirty should
                            // be false here; the log is only a check.
                            if (PointDistributionController.this.playerPoints.isDirty()) {
                                Log.d("LD", "Point distribution still dirty?!");
                            }

                            // Notifies listeners to redraw and passes dirty=false to the
                            // controller before the save is marked finished.
                            PointDistributionController.this.callOnPlayerInfoUpdated();

                            tracker.endSave(PointDistributionController.this);
                        }
                    }
            );
        } catch (JSONException err) {
            err.printStackTrace();
        }
    }

    //------------------------------------------------------------
    // Private
    //------------------------------------------------------------
    private PlayerPoints playerPoints;
    private Player player;
    private Set<Listener> listeners;
    PlayerDetailBaseFragment.PlayerController playerController;
    private static Map<String, List<String>> attributesByCategory;
    private static Map<String, Integer> attributeNameResourceIdByName;

    private void callOnPlayerInfoUpdated() {
        for (Listener listener : this.listeners) {
            listener.onPlayerInfoUpdated(this);
        }
        // Runs after every change, so the controller's dirty flag for this editor always follows
        // the added points.
        this.playerController.setDirty(this, this.isDirty());
    }

    //------------------------------------------------------------
    // Nested
    //------------------------------------------------------------

    /**
     * Points of a category - storing its attributes' current and added points
     */
    public static class PointByCategory {
        /**
         * currentPoints holds the player's attribute values, addedPoints the pending ones, and
         * toDistribute the budget from "point_accum".
         */
        private PointAccum currentPoints;
        private PointAccum addedPoints;
        private int toDistribute;

        PointByCategory() {
            this.currentPoints = new PointAccum();
            this.addedPoints = new PointAccum();
            this.toDistribute = 0;
        }

        public PointAccum getOriginal() {
            return this.currentPoints;
        }

        public PointAccum getAdded() {
            return this.addedPoints;
        }

        public PointAccum getTotal() {
            return PointAccum.add(this.currentPoints, this.addedPoints);
        }

        /**
         * Example: {"dribbling":10,"shooting":12,"point_accum":5} gives current dribbling 10 and
         * shooting 12 with a budget of 5. Zero values leave no entry, since PointAccum.add skips
         * them. A value that getInt can't read throws and leaves currentPoints partly filled.
         */
        public void updateFromAttributes(JSONObject attributes) throws JSONException {
            this.currentPoints.clear();
            this.toDistribute = 0;

            Iterator<String> keys = attributes.keys();
            String key;
            int value;
            while (keys.hasNext()) {
                key = keys.next();
                value = attributes.getInt(key);
                if (key.equals("point_accum")) {
                    this.toDistribute = value;
                } else {
                    this.currentPoints.add(key, value);
                }
            }
        }

        public int getPointsToDistribute() {
            return this.toDistribute;
        }

        public int getRemainingPointsToDistribute() {
            // Example: budget 5 with dribbling +2 and shooting +1 added leaves 5 - 3 = 2.
            return this.toDistribute - this.addedPoints.sum();
        }

        public int getPlayerPourcentage(int totalPlayerPoints) {
            // Integer division truncates: current 40 plus added 2 out of a total of 168 gives 4200
            // / 168 = 25. A total of 0 throws ArithmeticException.
            return ((this.currentPoints.sum() + this.addedPoints.sum()) * 100) / totalPlayerPoints;
        }

        public int getPlayerAverage() {
            // Divides by 4, the number of attributes in each list built in the constructor; 42
            // points give 10.
            return (this.currentPoints.sum() + this.addedPoints.sum()) / 4;
        }

        public int getPlayerPoints() {
            return (this.currentPoints.sum() + this.addedPoints.sum());
        }
    }

    /**
     * Creates the payload object for the applyTrainingPoints request.
     */
    public static class TrainingPointPayloadBuilder {
        private JSONObject payload;
        private JSONArray transactions;

        /**
         * The array is stored in the payload before it is filled, so transactions appended later
         * by addCategory show up in the payload.
         */
        public TrainingPointPayloadBuilder() throws JSONException {
            this.payload = new JSONObject();
            this.transactions = new JSONArray();
            this.payload.put("transactions", this.transactions);
        }

        /**
         * Returns this so that calls can be chained.
         */
        public TrainingPointPayloadBuilder addCategory(String categoryName, PointAccum points) throws JSONException {
            points.addToTransactions(this.transactions, categoryName);

            return this;
        }

        public JSONObject getPayload() {
            return this.payload;
        }
    }

    /**
     * PlayerPoints contain the point categories that a player has
     */
    public static class PlayerPoints {
        /**
         * Keyed by the category constants; entries are created on first load and kept afterwards.
         */
        private Map<String, PointByCategory> points;

        public PlayerPoints() {
            this.points = new HashMap<>();
        }

        /**
         * Get the category information by category name
         *
         * @param category category name
         */
        public PointByCategory getCategory(String category) {
            return this.points.get(category);
        }

        /**
         * Update the point with a player's stats
         */
        public void updateFromPLayer(Player player) throws JSONException {
            //update techinical points
            if (player.isGoalkeeper()) {
                // Only one technical category is loaded per call, chosen by the player's role;
                // physical and mental are loaded for every player.
                this.updateOneCategoryFromPlayer(PointDistributionController.GKTECH, player.Gktechnical);
            } else {
                this.updateOneCategoryFromPlayer(PointDistributionController.TECH, player.Technical);
            }

            //update physical points
            this.updateOneCategoryFromPlayer(PointDistributionController.PHYS, player.Physical);

            //update mental points
            this.updateOneCategoryFromPlayer(PointDistributionController.MENTAL, player.Mental);
        }

        /**
         * Example result: {"transactions":[{"category":"PHYS","attribute":"speed","count":2}]}.
         * Categories with no added points add no transactions, and the order follows HashMap
         * iteration.
         */
        public JSONObject getPayload() throws JSONException {
            TrainingPointPayloadBuilder builder = new TrainingPointPayloadBuilder();

            for (Map.Entry<String, PointByCategory> entry : this.points.entrySet()) {
                //the added points of each category are applied
                builder.addCategory(entry.getKey(), entry.getValue().getAdded());
            }

            return builder.getPayload();
        }

        public void sendDistributionAction(KolAnalyticsTrackers.KolTracker appTracker) {
            for (Map.Entry<String, PointByCategory> entry : this.points.entrySet()) {
                PointAccum accum = entry.getValue().getAdded();
                accum.sendDistributionAction(appTracker);
            }
        }

        /**
         * Check if the added points is not empty
         */
        public boolean isDirty() {
            for (Map.Entry<String, PointByCategory> entry : this.points.entrySet()) {
                // add removes entries that reach zero, so an empty map means nothing is pending;
                // +1 then -1 on the same attribute leaves the category clean.
                if (!entry.getValue().getAdded().isZero())
                    return true;
            }
            return false;
        }

        public void resetAdded() {
            for (Map.Entry<String, PointByCategory> entry : this.points.entrySet()) {
                entry.getValue().getAdded().clear();
            }
        }

        private void updateOneCategoryFromPlayer(String category, JSONObject points) throws JSONException {
            PointByCategory pointByCategory = this.points.get(category);
            if (pointByCategory == null) {
                pointByCategory = new PointByCategory();
                this.points.put(category, pointByCategory);
            }

            // Replaces the current values and budget of an existing category in place, so
            // references handed out by getCategory stay valid.
            pointByCategory.updateFromAttributes(points);
        }
    }

    /**
     * Point Accum is storage for attribute/integer pairs.
     * <p>
     * It is meant to contain a single value for each attribute; so if a point accum contains x +2 and x +1, when the x
     * value gets added it will result in x +3
     */
    public static class PointAccum {
        /**
         * Holds no zero values, because add removes any entry whose total reaches zero.
         */
        Map<String, Integer> accums;

        PointAccum() {
            this.accums = new HashMap<>();
        }

        /**
         * Builds a new object and leaves both inputs unchanged. Example: a {speed:3} and b
         * {speed:-3, power:1} give {power:1}, since speed sums to zero and is removed.
         */
        public static PointAccum add(PointAccum a, PointAccum b) {
            PointAccum c = new PointAccum();
            c.accums.putAll(a.accums);
            for (Map.Entry<String, Integer> entry : b.accums.entrySet()) {
                c.add(entry.getKey(), entry.getValue());
            }
            return c;
        }

        /**
         * Add points
         * <p>
         * Calling add with 0 as value will have no effect; the object will remain as it was. Calling an add or a sub
         * that results in a 0 total value for an attribute will result in that attribute being removed from the object.
         *
         * @param name  name of the attribute to add points to
         * @param value value to add
         */
        public PointAccum add(String name, int value) {
            if (value == 0) {
                return this;
            }

            Integer v = this.accums.get(name);
            if (v == null) {
                v = value;
                this.accums.put(name, v);
            } else {
                v += value;
                if (v == 0) {
                    this.accums.remove(name);
                } else {
                    this.accums.put(name, v);
                }
            }
            return this;
        }

        /**
         * Sub points
         * <p>
         * Calling sub with 0 as value will have no effect; the object will remain as it was. Calling an add or a sub
         * that results in a 0 total value for an attribute will result in that attribute being removed from the object.
         *
         * @param name  name of the attribute to subtract points from
         * @param value value to subtract
         */
        public PointAccum sub(String name, int value) {
            return this.add(name, -value);
        }

        /**
         * Total sum of points
         */
        public int sum() {
            int sum = 0;
            for (Map.Entry<String, Integer> entry : this.accums.entrySet()) {
                sum += entry.getValue();
            }
            return sum;
        }

        /**
         * Check if empty
         * <p>
         * This is the case if there are no items at all.
         */
        public boolean isZero() {
            // Differs from a zero sum: {speed:1, power:-1} sums to 0 but is not empty.
            return this.accums.size() == 0;
        }

        /**
         * Get points for an attribute
         *
         * @param name name of the attribute
         */
        public int get(String name) {
            Integer value = this.accums.get(name);
            if (value == null) {
                return 0;
            }

            return value;
        }

        public void addToTransactions(JSONArray transactions, String categoryName) throws JSONException {
            JSONObject transaction;
            for (Map.Entry<String, Integer> entry : this.accums.entrySet()) {
                transaction = new JSONObject();
                transaction.put("category", categoryName);
                transaction.put("attribute", entry.getKey());
                // One transaction per attribute with its net count, which is negative if the
                // attribute was decremented below zero.
                transaction.put("count", entry.getValue());
                transactions.put(transaction);
            }
        }

        public void sendDistributionAction(KolAnalyticsTrackers.KolTracker appTracker) {
            for (Map.Entry<String, Integer> entry : this.accums.entrySet()) {
                // One analytics event per attribute, with the attribute name as label and its net
                // added count as value.
                appTracker.sendAction("PlayerAction", "DistributePoints", entry.getKey(), entry.getValue());
            }
        }

        public void clear() {
            this.accums.clear();
        }
    }

    //------------------------------------------------------------
    // Constants
    //------------------------------------------------------------
    public static final String TECH = "TECH";
    public static final String GKTECH = "GKTECH";
    public static final String PHYS = "PHYS";
    public static final String MENTAL = "MENTAL";
}

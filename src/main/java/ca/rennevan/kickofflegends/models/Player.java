/*
 * Models one player, built only through fromJSONObject. That method copies scalar values out of a
 * JSON object and keeps the nested attribute, stat, contract and card sections as JSONObject and
 * JSONArray references. The other methods read those sections directly. getStat turns raw counters
 * into display strings. The canTrain*More checks add an attribute group's sum to the requested and
 * accumulated points and compare the total with a cap of 300 or 400. playerCanBeOfferedAContract
 * combines CurrentContract, PendingOffer and Age.
 */
package ca.rennevan.kickofflegends.models;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Player implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Every instance field is transient, so default Java serialization writes none of them and a
     * deserialized Player has all of them null.
     */
    transient public Integer Player_id;
    transient public Integer Team_id;
    transient public String Team_name;
    transient public String Avatar;
    transient public String Flag;
    transient public Integer Jersey;
    transient public String FirstName;
    transient public String LastName;
    transient public Integer Age;
    transient public Integer LeagueDay;
    transient public Integer Energy;
    transient public Integer Average;
    transient public JSONArray Positions;
    transient public JSONArray Watches;
    transient public JSONObject Gktechnical;
    transient public JSONObject Technical;
    transient public JSONObject Mental;
    transient public JSONObject Physical;
    transient public JSONObject Training;
    transient public JSONObject FriendlyStats;
    /**
     * Contract eligibility rejects a player whose Age + 1 exceeds this, and getContractOptions
     * trims options against it for ages above 35.
     */
    protected static final int RETIREMENT_AGE = 40;
    transient public JSONObject LeagueStats;
    transient public JSONObject GlobalStats;
    transient public Integer StarCap;
    transient public String StarTitle;
    transient public String StarDesc;
    transient public Integer StarValue;
    transient public JSONObject CurrentContract;
    transient public JSONObject MinSalary;
    transient public JSONObject PendingOffer;
    transient public JSONObject StarDefinition;
    transient public JSONArray ApplicableCards;
    transient public JSONArray Items;

    private Player() {

    }

    // leagueModeType: 0 = friendly stats, 1 = league stats, 2 = global stats
    public String getStat(String stat, final int leagueModeType){
        // result stays empty and is returned as "" when leagueModeType is not 0, 1 or 2. It is
        // also "" when a needed key is missing, because the JSONException is only printed.
        String result = new String();
        switch (leagueModeType){
            case 0:
                try {
                    switch (stat){
                        case "tackle_percentage":
                            // Percentages use integer division and truncate: 7 successful of 9
                            // attempted gives 700/9 = 77, shown as "77%". Zero attempts yields
                            // "0%" instead of dividing by zero.
                            if (FriendlyStats.getInt("attempted_tackles") != 0){result = ((FriendlyStats.getInt("successful_tackles")*100)/FriendlyStats.getInt("attempted_tackles")) + "%";}
                            else{result = 0 + "%";}
                            break;
                        case "pass_percentage":
                            if (FriendlyStats.getInt("attempted_passes") != 0){result = ((FriendlyStats.getInt("completed_passes")*100)/FriendlyStats.getInt("attempted_passes")) + "%";}
                            else{result = 0 + "%";}
                            break;
                        case "save_percentage":
                            // Save rate is no_goals over no_goals plus goals, so 3 and 1 give
                            // 300/4 = "75%". When no_goals is 0 the result is "0%" directly.
                            if (FriendlyStats.getInt("no_goals") != 0){result = ((FriendlyStats.getInt("no_goals")*100)/(FriendlyStats.getInt("no_goals") + FriendlyStats.getInt("goals"))) + "%";}
                            else{result = 0 + "%";}
                            break;
                        case "on_target_percentage":
                            if ((FriendlyStats.getInt("off_target") + FriendlyStats.getInt("on_target")) != 0){result = ((FriendlyStats.getInt("on_target")*100)/(FriendlyStats.getInt("off_target") + FriendlyStats.getInt("on_target"))) + "%";}
                            else{result = 0 + "%";}
                            break;
                        default:
                            // Any other name is read as a plain integer counter and returned as
                            // its decimal text; a key absent from the section throws and leaves
                            // result empty.
                            result = Integer.valueOf(FriendlyStats.getInt(stat)).toString();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                // Same formulas as the friendly branch, reading GlobalStats.
                try {                    switch (stat){
                    case "tackle_percentage":
                        if (GlobalStats.getInt("attempted_tackles") != 0){result = ((GlobalStats.getInt("successful_tackles")*100)/GlobalStats.getInt("attempted_tackles")) + "%";}
                        else{result = 0 + "%";}
                        break;
                    case "pass_percentage":
                        if (GlobalStats.getInt("attempted_passes") != 0){result = ((GlobalStats.getInt("completed_passes")*100)/GlobalStats.getInt("attempted_passes")) + "%";}
                        else{result = 0 + "%";}
                        break;
                    case "save_percentage":
                        if (GlobalStats.getInt("no_goals") != 0){result = ((GlobalStats.getInt("no_goals")*100)/(GlobalStats.getInt("no_goals") + GlobalStats.getInt("goals"))) + "%";}
                        else{result = 0 + "%";}
                        break;
                    case "on_target_percentage":
                        if ((GlobalStats.getInt("off_target") + GlobalStats.getInt("on_target")) != 0){result = ((GlobalStats.getInt("on_target")*100)/(GlobalStats.getInt("off_target") + GlobalStats.getInt("on_target"))) + "%";}
                        else{result = 0 + "%";}
                        break;
                    default:
                        result = Integer.valueOf(GlobalStats.getInt(stat)).toString();
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    // Same formulas again, reading LeagueStats.
                    switch (stat){
                        case "tackle_percentage":
                            if (LeagueStats.getInt("attempted_tackles") != 0){result = ((LeagueStats.getInt("successful_tackles")*100)/LeagueStats.getInt("attempted_tackles")) + "%";}
                            else{result = 0 + "%";}
                            break;
                        case "pass_percentage":
                            if (LeagueStats.getInt("attempted_passes") != 0){result = ((LeagueStats.getInt("completed_passes")*100)/LeagueStats.getInt("attempted_passes")) + "%";}
                            else{result = 0 + "%";}
                            break;
                        case "save_percentage":
                            if (LeagueStats.getInt("no_goals") != 0){result = ((LeagueStats.getInt("no_goals")*100)/(LeagueStats.getInt("no_goals") + LeagueStats.getInt("goals"))) + "%";}
                            else{result = 0 + "%";}
                            break;
                        case "on_target_percentage":
                            if ((LeagueStats.getInt("off_target") + LeagueStats.getInt("on_target")) != 0){result = ((LeagueStats.getInt("on_target")*100)/(LeagueStats.getInt("off_target") + LeagueStats.getInt("on_target"))) + "%";}
                            else{result = 0 + "%";}
                            break;
                        default:
                            result = Integer.valueOf(LeagueStats.getInt(stat)).toString();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    return result;
    }
    /**
     * Returns each Positions entry as a string, with "" for any entry that cannot be read as one.
     */
    public String[] getPositions() {
        return PositionInfo.positionsFromJSONArray(Positions);
    }

    /**
     * Scans all of Positions for an exact "GK" entry; an unreadable entry is printed and skipped
     * rather than ending the scan. The answer decides which section getTechnicalPoints and
     * canTrainTechnicalMore use.
     */
    public boolean isGoalkeeper() {
        for (int i=0; i<Positions.length(); i++) {
            try {
                if (Positions.getString(i).equals("GK"))
                    return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean hasOffer() {
        // An offer counts only when PendingOffer has an "id" key; fromJSONObject defaults
        // PendingOffer to an empty object, so a player parsed without one reports false.
        if (PendingOffer.has("id")) {
            return true;
        } else return false;
    }

    /**
     * Falls back to 0 when the star definition or its "stars" key is absent.
     */
    public int getStarCost() {
        if (StarDefinition != null)
            return StarDefinition.optInt("stars",0);
        else
            return 0;
    }
    /**
     * Required keys, whose absence throws JSONException: id, avatar, country_name, jersey_number,
     * first_name, last_name, age, positions, star_capability, star_player_title,
     * star_player_description, star_definition with its value, and items. Absent optional keys
     * become 0 for Team_id and Energy, null for Team_name, LeagueDay and Average, and empty
     * containers for attributes, stats, watches and the pending offer.
     */
    public static Player fromJSONObject(JSONObject playerJSON) throws JSONException {
        Player p = new Player();
        p.Player_id = playerJSON.getInt("id");
        p.Team_id = playerJSON.has("team_id") ? playerJSON.getInt("team_id") : 0;
        p.Team_name = playerJSON.has("team_name") ? playerJSON.getString("team_name") : null;
        p.Avatar = playerJSON.getString("avatar");
        p.Flag = playerJSON.getString("country_name");
        p.Jersey = playerJSON.getInt("jersey_number");
        p.FirstName = playerJSON.getString("first_name");
        p.LastName = playerJSON.getString("last_name");
        p.Age = playerJSON.getInt("age");
        p.LeagueDay = (playerJSON.has("league_day")) ? playerJSON.getInt("league_day") : null;
        p.Average = (playerJSON.has("average")) ? playerJSON.getInt("average") : null;
        p.Energy = (playerJSON.has("energy")) ? playerJSON.getInt("energy") : 0;
        p.Positions = playerJSON.getJSONArray("positions");
        p.Watches = (playerJSON.has("watches")) ? playerJSON.getJSONArray("watches") : new JSONArray();
        p.Gktechnical = (playerJSON.has("gk_technical_attributes")) ? playerJSON.getJSONObject("gk_technical_attributes") : new JSONObject("{}");
        p.Technical = (playerJSON.has("technical_attributes")) ? playerJSON.getJSONObject("technical_attributes") : new JSONObject("{}");
        p.Mental = (playerJSON.has("mental_attributes")) ? playerJSON.getJSONObject("mental_attributes") : new JSONObject("{}");
        p.Physical = (playerJSON.has("physical_attributes")) ? playerJSON.getJSONObject("physical_attributes") : new JSONObject("{}");
        p.Training = null;
        p.GlobalStats = (playerJSON.has("global_stats")) ? playerJSON.getJSONObject("global_stats") : new JSONObject("{}");
        p.LeagueStats = (playerJSON.has("league_stats")) ? playerJSON.getJSONObject("league_stats") : new JSONObject("{}");
        p.FriendlyStats = (playerJSON.has("stats")) ? playerJSON.getJSONObject("stats") : new JSONObject("{}");
        p.StarCap = playerJSON.getInt("star_capability");
        p.StarTitle = playerJSON.getString("star_player_title");
        p.StarDesc = playerJSON.getString("star_player_description");
        p.StarValue = playerJSON.getJSONObject("star_definition").getInt("value");
        p.CurrentContract = (playerJSON.has("current_contract")) ? playerJSON.getJSONObject("current_contract") : null;
        // isNull is true both for a missing key and for an explicit JSON null, so either one
        // leaves MinSalary null.
        p.MinSalary = (playerJSON.isNull("min_salary")) ? null : playerJSON.getJSONObject("min_salary");
        p.PendingOffer = (playerJSON.has("pending_offer")) ? playerJSON.getJSONObject("pending_offer") : new JSONObject("{}");
        p.StarDefinition = (playerJSON.has("star_definition")) ? playerJSON.getJSONObject("star_definition") : null;
        p.ApplicableCards = (playerJSON.has("applicable_cards")) ? playerJSON.getJSONArray("applicable_cards") : null;
        // A non-empty items array is kept as parsed; an empty one is replaced by a fresh empty
        // array.
        p.Items = (playerJSON.getJSONArray("items").length() > 0) ? playerJSON.getJSONArray("items") : new JSONArray("[]");

        return p;
    }

    /**
     * Mutates and returns the given object, using the age argument rather than the Age field. For
     * age above 35 it removes keys "5" down to one past RETIREMENT_AGE minus age. Age 37 gives to
     * = 3, which removes "5" and "4"; age 36 removes only "5".
     */
    public JSONObject getContractOptions(JSONObject minSalary, int age) {
        if (age > 35) {
            int from = 5;
            int to = RETIREMENT_AGE-age;
            for (int i=from; i>to; i--) {
                minSalary.remove(String.valueOf(i));
            }
        }
        return minSalary;
    }

    int getMentalPoints() {
        // A missing attribute counts as 0.
        return Mental.optInt("composure") + Mental.optInt("determination") + Mental.optInt("positioning") + Mental.optInt("vision");
    }

    /**
     * A mental sum of 280 with 10 accumulated lets a non-star add at most 10 points, so points =
     * 15 gives 305 > 300 and returns false.
     */
    public boolean canTrainMentalMore(int points) {
        return  getMentalPoints() + points +  Mental.optInt("point_accum")<= getMaxPoints();
    }

    int getPhysicalPoints() {
        return Physical.optInt("agility") + Physical.optInt("power") + Physical.optInt("speed") + Physical.optInt("stamina");
    }

    public boolean canTrainPhysicalMore(int points) {
        return getPhysicalPoints() + points + Physical.optInt("point_accum") <= getMaxPoints();
    }

    int getTechnicalPoints() {
        // Goalkeepers are measured on the four goalkeeper technical attributes, everyone else on
        // the four outfield ones.
        if (isGoalkeeper()) {
            return  Gktechnical.optInt("diving") + Gktechnical.optInt("handling") + Gktechnical.optInt("kicking") + Gktechnical.optInt("movement");
        } else {
            return Technical.optInt("dribbling") + Technical.optInt("passing") + Technical.optInt("shooting") + Technical.optInt("tackling");
        }
    }

    public boolean canTrainTechnicalMore(int points) {
        // point_accum is read from the same section chosen by isGoalkeeper, so the sum and the
        // accumulator match.
        return getTechnicalPoints() + points + (isGoalkeeper() ? Gktechnical.optInt("point_accum") : Technical.optInt("point_accum")) <= getMaxPoints();
    }

    /**
     * Only a contract with seasons equal to 1 is checked further. In that case Age 39 passes the
     * age test and Age 40 fails it. Any other non-empty contract state, and any JSONException from
     * a malformed pending offer, falls through to false.
     */
    public boolean playerCanBeOfferedAContract(int team_id) {
        try {
            if (CurrentContract == null) return true; //null
            else if (CurrentContract.optInt("initial_seasons", 0) == 0)return true; //with 0 in json. its like null
            else if ((CurrentContract != null) && (CurrentContract.optInt("seasons", 0) == 1)) {//player can only sign offers in the last season of his contract
                if (hasOffer()) { //if player has offers
                    if (PendingOffer.getJSONObject("team").getInt("id") == team_id) return false; //not offer to same team twice
                    else if (PendingOffer.getJSONObject("team").getInt("id") != team_id && PendingOffer.getBoolean("non_compete")) return false; // not offer to team that has non_compete on this player
                }
                if (Age + 1 > RETIREMENT_AGE) return false; //higher than retirement age means no more contracts
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isStarPlayer() {
        // StarCap comes from a required key, so it is non-null after fromJSONObject; any non-zero
        // value marks a star.
        return ! (StarCap == 0);
    }

    public int getMaxPoints() {
        // One cap is shared by all three canTrain*More checks.
        if (isStarPlayer()) return 400;
        else return 300;
    }

    /**
     * Cards are matched on their "type" field, with 2 tested here. Entries that are not objects
     * are skipped, and a null list means no card.
     */
    public boolean hasRedCard() {
        if (ApplicableCards == null) return false;
        for (int i=0; i<ApplicableCards.length(); i++) {
            JSONObject card = ApplicableCards.optJSONObject(i);
            if ((card != null) && (card.optInt("type") == 2)) return true;
        }
        return false;
    }

    /**
     * Same scan as hasRedCard, matching type 1.
     */
    public boolean hasYellowCard() {
        if (ApplicableCards == null) return false;
        for (int i=0; i<ApplicableCards.length(); i++) {
            JSONObject card = ApplicableCards.optJSONObject(i);
            if ((card != null) && (card.optInt("type") == 1)) return true;
        }
        return false;
    }
    public boolean isWatched() {
        // Watches defaults to an empty array when absent, so this returns false rather than
        // throwing.
        return Watches.length() > 0;
    }
}

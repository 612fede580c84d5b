/*
 * Describes one player filter as a type letter plus an argument string. Sets of these filters are
 * checked against Player and StarPlayer records, or turned into an ampersand-joined query string.
 * Static tables of countries, positions and per-type manager objects are built once, on first use,
 * by ensureInitialized. The predefined position and country conditions live in a shared array that
 * fromString searches. Evaluators and the query builder first group a collection of conditions by
 * type through ByTypeProcessor.setConditions, then hand each group to that type's manager, which
 * does the comparison or the formatting.
 */
package ca.rennevan.kickofflegends.models;

import android.content.Context;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.tools.Tools;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
public class PlayerFilterCondition implements Serializable {
    private String LD = "PFC";

    // The type is one of the Type* letters. The argument is a lowercase country code, an uppercase
    // position code, "min:max" for ranges, or "null" for an empty range. Together they form
    // toString, which is the text fromString compares against.
    private String conditionType;
    private String conditionArg;

    // Holds every position condition followed by every country condition, built by
    // initAllFilterConditions. fromString returns these shared instances, so two lookups of the
    // same text give the same object.
    private static PlayerFilterCondition[] allFilters;
    // Set to true after the tables are built, so later calls to ensureInitialized rebuild nothing.
    private static boolean moduleInitialized = false;
    // Keyed by the lowercased code, e.g. "arg" for ARG; the stored CountryInfo.code is that
    // lowercase form too.
    private static Map<String, CountryInfo> allCountries;
    // Keyed by the uppercase position code exactly as registered, e.g. "GK".
    private static Map<String, PositionInfo> allPositions;
    // Maps each Type* letter to the manager that matches masks, checks records and formats query
    // parts for conditions of that type.
    private static Map<String, ByTypeMgr> allTypes;

    // These letters are the text before the first colon in toString, e.g. "P:GK" or "A:18:25".
    public static final String TypeCountry = "C";
    public static final String TypePosition = "P";
    public static final String TypeAgeRange = "A";
    public static final String TypeCostRange = "M";
    public static final String TypeSalaryRange = "S";
    public static final String TypeAverageRange = "V";
    public static final String TypeEnergyRange = "E";

    // Shared base for range types. It never matches a text mask and, unless a subclass overrides
    // getQueryString, adds nothing to the query string. Subclasses pick the integer or double
    // helper that fits the field they compare.
    private static abstract class RangeTypeMgr<ValueType extends Number> implements ByTypeMgr {
        protected interface Getter {
            int get();
        }

        @Override
        public boolean matchesMask(Context context, String mask, String arg) {
            return false;
        }

        @Override
        public String getQueryString(Set<PlayerFilterCondition> s) {
            return "";
        }

        /**
         * Compares only when all three values have the same boxed type, Integer or Double. Mixed
         * types, and the null bounds of a "null" range, fail the instanceof tests and give false.
         * Bounds are inclusive, e.g. min 18 and max 25 accept both 18 and 25.
         */
        private static boolean inRange(Number min, Number max, Number value) {
            if((min instanceof Integer) && (max instanceof Integer) && (value instanceof Integer)) {
                return (Integer)min <= (Integer)value && (Integer)value <= (Integer)max;
            } else if ((min instanceof Double) && (max instanceof Double) && (value instanceof Double)) {
                return (Double)min <= (Double)value && (Double)value <= (Double)max;
            } else {
                return false;
            }
        }

        /**
         * Every condition in the group must hold, so age ranges 18:30 and 25:40 together accept
         * only ages 25 to 30. An empty group accepts. Each condition's text is re-parsed through
         * getIntegerRangeInfo, which throws if its type differs from the given one.
         */
        protected boolean matchesIntegerCondition(String type, Collection<PlayerFilterCondition> conditions, ValueType value) {
            for(PlayerFilterCondition c : conditions) {
                RangeInfo<Integer> ri = c.getIntegerRangeInfo(type);
                if(!inRange(ri.getMinValue(), ri.getMaxValue(), value)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Same as the integer version, but bounds are parsed as doubles, so the value must arrive
         * boxed as a Double for inRange to compare it.
         */
        protected boolean matchesDoubleCondition(String type, Collection<PlayerFilterCondition> conditions, ValueType value) {
            for(PlayerFilterCondition c : conditions) {
                RangeInfo<Double> ri = c.getDoubleRangeInfo(type);
                if(!inRange(ri.getMinValue(), ri.getMaxValue(), value)) {
                    return false;
                }
            }
            return true;
        }
    }

    // Only star players are compared by cost; a Player passes this group without any check.
    private static class CostRangeMgr extends RangeTypeMgr<Integer> {
        @Override
        public boolean playerMatchesConditions(Player player, Collection<PlayerFilterCondition> conditions) {
            return true;
        }

        @Override
        public boolean starPlayerMatchesConditions(StarPlayer player, Collection<PlayerFilterCondition> conditions) {
            return matchesIntegerCondition(TypeCostRange, conditions, player.cost);
        }
    }

    // The query string carries only the minimum of one condition, e.g. "V:60:90" gives
    // "average=60". With several average conditions, whichever one the set's iterator yields first
    // is used.
    private static class AverageRangeMgr extends RangeTypeMgr<Integer> {
        @Override
        public boolean playerMatchesConditions(Player player, Collection<PlayerFilterCondition> conditions) {
            return matchesIntegerCondition(TypeAverageRange, conditions, player.Average);
        }

        @Override
        public boolean starPlayerMatchesConditions(StarPlayer player, Collection<PlayerFilterCondition> conditions) {
            return matchesIntegerCondition(TypeAverageRange, conditions, player.average);
        }

        @Override
        public String getQueryString(Set<PlayerFilterCondition> s) {
            if(s.isEmpty()) {
                return "";
            } else {
                RangeInfo<Integer> ri = s.iterator().next().getAverageRangeInfo();
                return String.format("average=%d", ri.getMinValue());
            }
        }
    }

    private static class AgeRangeMgr extends RangeTypeMgr<Integer> {
        @Override
        public boolean playerMatchesConditions(Player player, Collection<PlayerFilterCondition> conditions) {
            return matchesIntegerCondition(TypeAgeRange, conditions, player.Age);
        }

        @Override
        public boolean starPlayerMatchesConditions(StarPlayer player, Collection<PlayerFilterCondition> conditions) {
            return matchesIntegerCondition(TypeAgeRange, conditions, player.age);
        }
    }

    // Salary is compared as a double. For a Player it is read from the salary field of
    // CurrentContract; if that read throws JSONException, the error is printed and the player is
    // rejected.
    private static class SalaryRangeMgr extends RangeTypeMgr<Double> {
        @Override
        public boolean playerMatchesConditions(Player player, Collection<PlayerFilterCondition> conditions) {
            try {
                return matchesDoubleCondition(TypeSalaryRange, conditions, player.CurrentContract.getDouble("salary"));
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public boolean starPlayerMatchesConditions(StarPlayer player, Collection<PlayerFilterCondition> conditions) {
            return matchesDoubleCondition(TypeSalaryRange, conditions, player.salary);
        }
    }

    // Works like the average manager: matching applies every range, and the query string carries
    // only the minimum, e.g. "E:50:100" becomes "energy=50".
    private static class EnergyRangeMgr extends RangeTypeMgr<Integer> {
        @Override
        public boolean playerMatchesConditions(Player player, Collection<PlayerFilterCondition> conditions) {
            return matchesIntegerCondition(TypeEnergyRange, conditions, player.Energy);
        }

        @Override
        public boolean starPlayerMatchesConditions(StarPlayer player, Collection<PlayerFilterCondition> conditions) {
            return matchesIntegerCondition(TypeEnergyRange, conditions, player.energy);
        }

        @Override
        public String getQueryString(Set<PlayerFilterCondition> s) {
            if(s.isEmpty()) {
                return "";
            } else {
                RangeInfo<Integer> ri = s.iterator().next().getEnergyRangeInfo();
                return String.format("energy=%d", ri.getMinValue());
            }
        }
    }

    // Handles position conditions. Masks are tested against the position code and both localised
    // names, and all conditions in a group must be satisfied by the player's positions.
    private static class PositionTypeMgr implements ByTypeMgr {
        @Override
        public boolean matchesMask(Context context, String mask, String arg) {
            // The mask is quoted, so brackets or other regex characters typed in it are matched
            // as text. This is a case-insensitive substring test, e.g. mask "gk" matches code
            // "GK". Matching the code, the short name or the long name is enough. arg must be a
            // key of allPositions.
            String pattern = String.format("(?i:.*%s.*)", Pattern.quote(mask));
            PositionInfo pi = allPositions.get(arg);

            if(pi.code.matches(pattern))
                return true;

            if(context.getString(pi.shortNameResId).matches(pattern))
                return true;

            return context.getString(pi.longNameResId).matches(pattern);
        }

        /**
         * Within the group every position must match, so GK and CB together keep only players
         * listed for both. A match is a positive result from the package's top-level
         * PositionInfo.positionMatches. That class is named in full because the nested
         * PositionInfo here shadows it. A result of zero or below rejects.
         */
        @Override
        public boolean playerMatchesConditions(Player player, Collection<PlayerFilterCondition> conditions) {
            for(PlayerFilterCondition c : conditions) {
                PositionInfo pi = c.getPositionInfo();
                if(ca.rennevan.kickofflegends.models.PositionInfo.positionMatches(pi.getCode(), player.getPositions())<=0)
                    return false;
            }
            return true;
        }

        /**
         * Applies the same all-must-match rule to the star player's positions.
         */
        @Override
        public boolean starPlayerMatchesConditions(StarPlayer player, Collection<PlayerFilterCondition> conditions) {
            for(PlayerFilterCondition c : conditions) {
                PositionInfo pi = c.getPositionInfo();
                if(ca.rennevan.kickofflegends.models.PositionInfo.positionMatches(pi.getCode(), player.getPositions())<=0)
                    return false;
            }
            return true;
        }

        /**
         * Joins the group's codes with commas after "positions=". For example, GK and CB give
         * "positions=GK,CB" or "positions=CB,GK", since HashSet order is not fixed.
         */
        @Override
        public String getQueryString(Set<PlayerFilterCondition> s) {
            if(s.isEmpty()) {
                return "";
            } else {
                String queryCodes = "";
                for(PlayerFilterCondition c : s) {
                    if(!queryCodes.isEmpty()) {
                        queryCodes += ",";
                    }
                    queryCodes += c.getPositionInfo().getCode();
                }
                return "positions=" + queryCodes;
            }
        }
    }

    // Handles country conditions. Unlike positions, a group accepts a player whose country equals
    // any one of the listed codes.
    private static class CountryTypeMgr implements ByTypeMgr {
        @Override
        public boolean matchesMask(Context context, String mask, String arg) {
            String pattern = String.format("(?i:.*%s.*)", Pattern.quote(mask));
            CountryInfo ci = allCountries.get(arg);

            if(ci.code.matches(pattern))
                return true;

            return context.getString(ci.longNameResId).matches(pattern);
        }
        /**
         * Compares Flag with each lowercase code, and the first equal one accepts. An empty
         * collection would return false.
         */
        @Override
        public boolean playerMatchesConditions(Player player, Collection<PlayerFilterCondition> conditions) {
            for(PlayerFilterCondition c : conditions) {
                CountryInfo ci = c.getCountryInfo();
                if(Tools.equals(player.Flag, ci.getCode())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Applies the same any-of rule, comparing country_name with the lowercase codes.
         */
        @Override
        public boolean starPlayerMatchesConditions(StarPlayer player, Collection<PlayerFilterCondition> conditions) {
            for(PlayerFilterCondition c : conditions) {
                CountryInfo ci = c.getCountryInfo();
                if(Tools.equals(player.country_name, ci.getCode())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Lists the lowercase codes in set order, e.g. "countries=arg,bra".
         */
        @Override
        public String getQueryString(Set<PlayerFilterCondition> s) {
            if(s.isEmpty()) {
                return "";
            } else {
                String queryCodes = "";
                for(PlayerFilterCondition c : s) {
                    if(!queryCodes.isEmpty()) {
                        queryCodes += ",";
                    }
                    queryCodes += c.getCountryInfo().code;
                }
                return "countries=" + queryCodes;
            }
        }
    }

    // Defines the per-type strategy: text-mask matching, the two record checks and the
    // query-string fragment. An empty fragment means the type sends nothing.
    private interface ByTypeMgr {
        boolean matchesMask(Context context, String mask, String arg);
        boolean playerMatchesConditions(Player player, Collection<PlayerFilterCondition> conditions);
        boolean starPlayerMatchesConditions(StarPlayer player, Collection<PlayerFilterCondition> conditions);
        String getQueryString(Set<PlayerFilterCondition> s);
    }

    // Serves as the base for the evaluators and the query builder. Until setConditions receives a
    // non-empty collection, conditionsByType is null, and subclasses treat that as no filter at
    // all.
    public static class ByTypeProcessor {
        protected Map<String, Set<PlayerFilterCondition>> conditionsByType;

        /**
         * Groups conditions by type letter into HashSets, and each call replaces the previous
         * grouping. This class does not override equals, so a set keeps distinct objects even when
         * their text is equal. For example, two createAgeRange(18, 25) results both stay and are
         * both checked.
         */
        public <T extends Collection<PlayerFilterCondition>> void setConditions(T conditions) {
            if(conditions.size() == 0) {
                conditionsByType = null;
            } else {
                conditionsByType = new HashMap<>();
                for (PlayerFilterCondition c : conditions) {
                    if (!conditionsByType.containsKey(c.getType())) {
                        conditionsByType.put(c.getType(), new HashSet<>());
                    }
                    conditionsByType.get(c.getType()).add(c);
                }
            }
        }
    }

    // A Player passes only if every type group passes its manager's check, and with no conditions
    // everyone passes. Across types this is an AND, so country arg plus age 18:25 needs both.
    public static class PlayerFilterConditionEvaluator extends ByTypeProcessor {
        public boolean matches(Player p) {
            if(conditionsByType == null)
                return true;

            for(Map.Entry<String, Set<PlayerFilterCondition>> e : conditionsByType.entrySet()) {
                ByTypeMgr mgr = getByTypeMgr(e.getKey());
                if(!mgr.playerMatchesConditions(p, e.getValue()))
                    return false;
            }
            return true;
        }
    }

    // Applies the same all-groups-must-pass rule to star players, through each manager's
    // star-player check.
    public static class StarPlayerFilterConditionEvaluator extends ByTypeProcessor {
        public boolean matches(StarPlayer sp) {
            if(conditionsByType == null)
                return true;

            for(Map.Entry<String, Set<PlayerFilterCondition>> e : conditionsByType.entrySet()) {
                ByTypeMgr mgr = getByTypeMgr(e.getKey());
                if(!mgr.starPlayerMatchesConditions(sp, e.getValue()))
                    return false;
            }
            return true;
        }
    }

    // Builds strings such as "positions=GK&energy=50". Groups whose fragment is empty, such as
    // age, cost and salary, are skipped. The order of the parts follows HashMap iteration.
    public static class PlayerFilterConditionQueryStringBuilder extends ByTypeProcessor {
        public String build() {
            if(conditionsByType == null)
                return "";

            String ret = "";
            for(Map.Entry<String, Set<PlayerFilterCondition>> e : conditionsByType.entrySet()) {
                ByTypeMgr mgr = getByTypeMgr(e.getKey());
                String part = mgr.getQueryString(e.getValue());

                if(!part.isEmpty()) {
                    if(!ret.isEmpty()) {
                        ret += "&";
                    }
                    ret += part;
                }
            }

            return ret;
        }
    }

    // Predefined conditions take the info's code as their argument, so country arguments are
    // lowercase and position arguments uppercase.
    private PlayerFilterCondition(CountryInfo country) {
        conditionType = PlayerFilterCondition.TypeCountry;
        conditionArg = country.getCode();
    }

    private PlayerFilterCondition(PositionInfo position) {
        conditionType = PlayerFilterCondition.TypePosition;
        conditionArg = position.getCode();
    }

    private PlayerFilterCondition(String type, String arg) {
        conditionType = type;
        conditionArg = arg;
    }

    // Static description of one country. code is the lowercase key, and shortName keeps the code
    // as it was registered, e.g. "ARG".
    public static class CountryInfo {
        private String code;
        private String shortName;
        private int longNameResId;
        private int flagResId;

        public CountryInfo(String code, String shortName, int longNameResId, int flagResId) {
            this.code = code;
            this.shortName = shortName;
            this.flagResId = flagResId;
            this.longNameResId = longNameResId;
        }

        public String getCode() {
            return code;
        }

        public String getShortName() {
            return shortName;
        }

        public int getFlagResId() {
            return flagResId;
        }

        public int getLongNameResId() {
            return longNameResId;
        }
    }

    // Holds the parsed bounds of a range condition. The no-argument constructor marks a "null"
    // range: isNull is true and both bounds stay null.
    public static class RangeInfo<ValueType> {
        private boolean isNull;
        private ValueType minValue;
        private ValueType maxValue;

        public RangeInfo() {
            isNull = true;
        }

        public RangeInfo(ValueType minValue, ValueType maxValue) {
            isNull = false;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        public boolean isNull() {
            return isNull;
        }

        public ValueType getMinValue() {
            return minValue;
        }

        public ValueType getMaxValue() {
            return maxValue;
        }
    }

    // Pairs a position code with string resource ids for its short and long labels, which are
    // resolved through a Context when masks are matched.
    public static class PositionInfo {
        private String code;
        private int shortNameResId;
        private int longNameResId;

        public PositionInfo(String code, int shortNameResId, int longNameResId) {
            this.code = code;
            this.shortNameResId = shortNameResId;
            this.longNameResId = longNameResId;
        }

        public String getCode() {
            return code;
        }

        public int getShortNameResId() {
            return shortNameResId;
        }

        public int getLongNameResId() {
            return longNameResId;
        }
    }

    // Registers each country under its lowercased code, together with its name string and flag
    // drawable. If two codes lowercased to the same key, the later entry would replace the earlier
    // one.
    private static void initAllCountries() {
        allCountries = new HashMap<>();

        addToAllCountries("AL",R.string.GENERIC_WORDS_COUNTRY_AL, R.drawable.al);
        addToAllCountries("ARG", R.string.GENERIC_WORDS_COUNTRY_ARG, R.drawable.arg);
        addToAllCountries("AUT", R.string.GENERIC_WORDS_COUNTRY_AUT, R.drawable.aut);
        addToAllCountries("BLR", R.string.GENERIC_WORDS_COUNTRY_BLR, R.drawable.blr);
        addToAllCountries("BE", R.string.GENERIC_WORDS_COUNTRY_BE, R.drawable.be);
        addToAllCountries("BW", R.string.GENERIC_WORDS_COUNTRY_BW, R.drawable.bw);
        addToAllCountries("BRA", R.string.GENERIC_WORDS_COUNTRY_BRA, R.drawable.bra);
        addToAllCountries("CAN", R.string.GENERIC_WORDS_COUNTRY_CAN, R.drawable.can);
        addToAllCountries("CHL", R.string.GENERIC_WORDS_COUNTRY_CHL, R.drawable.chl);
        addToAllCountries("CIV", R.string.GENERIC_WORDS_COUNTRY_CIV, R.drawable.civ);
        addToAllCountries("CN", R.string.GENERIC_WORDS_COUNTRY_CN, R.drawable.cn);
        addToAllCountries("COL", R.string.GENERIC_WORDS_COUNTRY_COL, R.drawable.col);
        addToAllCountries("CRI", R.string.GENERIC_WORDS_COUNTRY_CRI, R.drawable.cri);
        addToAllCountries("CZE", R.string.GENERIC_WORDS_COUNTRY_CZE, R.drawable.cze);
        addToAllCountries("DNK", R.string.GENERIC_WORDS_COUNTRY_DNK, R.drawable.dnk);
        addToAllCountries("DZA", R.string.GENERIC_WORDS_COUNTRY_DZA, R.drawable.dza);
        addToAllCountries("EG", R.string.GENERIC_WORDS_COUNTRY_EG, R.drawable.eg);
        addToAllCountries("ESP", R.string.GENERIC_WORDS_COUNTRY_ESP, R.drawable.esp);
        addToAllCountries("ENG", R.string.GENERIC_WORDS_COUNTRY_ENG, R.drawable.eng);
        addToAllCountries("EST", R.string.GENERIC_WORDS_COUNTRY_EST, R.drawable.est);
        addToAllCountries("FIN", R.string.GENERIC_WORDS_COUNTRY_FIN, R.drawable.fin);
        addToAllCountries("FRA", R.string.GENERIC_WORDS_COUNTRY_FRA, R.drawable.fra);
        addToAllCountries("GER", R.string.GENERIC_WORDS_COUNTRY_GER, R.drawable.ger);
        addToAllCountries("GHA", R.string.GENERIC_WORDS_COUNTRY_GHA, R.drawable.gha);
        addToAllCountries("GR", R.string.GENERIC_WORDS_COUNTRY_GR, R.drawable.gr);
        addToAllCountries("HR", R.string.GENERIC_WORDS_COUNTRY_HR, R.drawable.hr);
        addToAllCountries("IRL", R.string.GENERIC_WORDS_COUNTRY_IRL, R.drawable.irl);
        addToAllCountries("IT", R.string.GENERIC_WORDS_COUNTRY_IT, R.drawable.it);
        addToAllCountries("JPN", R.string.GENERIC_WORDS_COUNTRY_JPN, R.drawable.jpn);
        addToAllCountries("KR", R.string.GENERIC_WORDS_COUNTRY_KR, R.drawable.kr);
        addToAllCountries("KV", R.string.GENERIC_WORDS_COUNTRY_KV, R.drawable.kv);
        addToAllCountries("LAT", R.string.GENERIC_WORDS_COUNTRY_LAT, R.drawable.lat);
        addToAllCountries("MAR", R.string.GENERIC_WORDS_COUNTRY_MAR, R.drawable.mar);
        addToAllCountries("ME", R.string.GENERIC_WORDS_COUNTRY_ME, R.drawable.me);
        addToAllCountries("MEX", R.string.GENERIC_WORDS_COUNTRY_MEX, R.drawable.mex);
        addToAllCountries("MK", R.string.GENERIC_WORDS_COUNTRY_MK, R.drawable.mk);
        addToAllCountries("NGR", R.string.GENERIC_WORDS_COUNTRY_NGR, R.drawable.nga);
        addToAllCountries("NIR", R.string.GENERIC_WORDS_COUNTRY_NIR, R.drawable.nir);
        addToAllCountries("NL", R.string.GENERIC_WORDS_COUNTRY_NL, R.drawable.nl);
        addToAllCountries("NOR", R.string.GENERIC_WORDS_COUNTRY_NOR, R.drawable.nor);
        addToAllCountries("PL", R.string.GENERIC_WORDS_COUNTRY_PL, R.drawable.pl);
        addToAllCountries("PRT", R.string.GENERIC_WORDS_COUNTRY_PRT, R.drawable.prt);
        addToAllCountries("RUS", R.string.GENERIC_WORDS_COUNTRY_RUS, R.drawable.rus);
        addToAllCountries("SCT", R.string.GENERIC_WORDS_COUNTRY_SCT, R.drawable.sct);
        addToAllCountries("SLO", R.string.GENERIC_WORDS_COUNTRY_SLO, R.drawable.slo);
        addToAllCountries("SI", R.string.GENERIC_WORDS_COUNTRY_SI, R.drawable.si);
        addToAllCountries("SUI", R.string.GENERIC_WORDS_COUNTRY_SUI, R.drawable.sui);
        addToAllCountries("SVK", R.string.GENERIC_WORDS_COUNTRY_SVK, R.drawable.svk);
        addToAllCountries("SWE", R.string.GENERIC_WORDS_COUNTRY_SWE, R.drawable.swe);
        addToAllCountries("TR", R.string.GENERIC_WORDS_COUNTRY_TR, R.drawable.tr);
        addToAllCountries("TUN", R.string.GENERIC_WORDS_COUNTRY_TUN, R.drawable.tun);
        addToAllCountries("UKR", R.string.GENERIC_WORDS_COUNTRY_UKR, R.drawable.ukr);
        addToAllCountries("URY", R.string.GENERIC_WORDS_COUNTRY_URY, R.drawable.ury);
        addToAllCountries("USA", R.string.GENERIC_WORDS_COUNTRY_USA, R.drawable.usa);
        addToAllCountries("VE", R.string.GENERIC_WORDS_COUNTRY_VE, R.drawable.ve);
        addToAllCountries("WAL", R.string.GENERIC_WORDS_COUNTRY_WAL, R.drawable.wal);
        addToAllCountries("ZAF", R.string.GENERIC_WORDS_COUNTRY_ZAF, R.drawable.zaf);
        addToAllCountries("ROM", R.string.GENERIC_WORDS_COUNTRY_ROM, R.drawable.rom);
        addToAllCountries("HU", R.string.GENERIC_WORDS_COUNTRY_HU, R.drawable.hu);
    }

    // For "ARG" this stores key and code "arg" and shortName "ARG".
    private static void addToAllCountries(String countryCode, int longCountryTitleId, int flagResId) {
        String code = countryCode.toLowerCase();
        allCountries.put(code,
                new CountryInfo(code,
                        countryCode,
                        longCountryTitleId,
                        flagResId));
    }

    // Registers each position code with its short lineup label and its long descriptive name.
    private static void initAllPositions() {
        allPositions = new HashMap<>();
        addToAllPositions("GK", R.string.LINEUP_POST_GK, R.string.GENERIC_WORDS_POSITION_GK);
        addToAllPositions("CB", R.string.LINEUP_POST_CB, R.string.GENERIC_WORDS_POSITION_CB);
        addToAllPositions("LB", R.string.LINEUP_POST_LB, R.string.GENERIC_WORDS_POSITION_LB);
        addToAllPositions("RB", R.string.LINEUP_POST_RB, R.string.GENERIC_WORDS_POSITION_RB);
        addToAllPositions("RM", R.string.LINEUP_POST_RM, R.string.GENERIC_WORDS_POSITION_RM);
        addToAllPositions("CM", R.string.LINEUP_POST_CM, R.string.GENERIC_WORDS_POSITION_CM);
        addToAllPositions("LM", R.string.LINEUP_POST_LM, R.string.GENERIC_WORDS_POSITION_LM);
        addToAllPositions("CF", R.string.LINEUP_POST_CF, R.string.GENERIC_WORDS_POSITION_CF);
        addToAllPositions("LW", R.string.LINEUP_POST_LW, R.string.GENERIC_WORDS_POSITION_LW);
        addToAllPositions("RW", R.string.LINEUP_POST_RW, R.string.GENERIC_WORDS_POSITION_RW);
    }

    private static void addToAllPositions(String p, int shortPosTitleId, int longPosTitleId) {
        allPositions.put(p, new PositionInfo(p, shortPosTitleId, longPosTitleId));
    }

    // Creates one manager instance per type letter, shared by all conditions and evaluators.
    private static void initAllTypes() {
        allTypes = new HashMap<>();
        allTypes.put(TypeCountry, new CountryTypeMgr());
        allTypes.put(TypePosition, new PositionTypeMgr());
        allTypes.put(TypeAgeRange, new AgeRangeMgr());
        allTypes.put(TypeCostRange, new CostRangeMgr());
        allTypes.put(TypeSalaryRange, new SalaryRangeMgr());
        allTypes.put(TypeAverageRange, new AverageRangeMgr());
        allTypes.put(TypeEnergyRange, new EnergyRangeMgr());
    }
    // Reads allPositions and allCountries, so both must already be built. Positions fill the front
    // of the array and countries follow, each group in HashMap order. Calling it again replaces
    // the array with new instances.
    public static void initAllFilterConditions() {
        allFilters = new PlayerFilterCondition[allPositions.size() + allCountries.size()];

        int i=0;
        for(Map.Entry<String, PositionInfo> pe : allPositions.entrySet()) {
            allFilters[i++] = new PlayerFilterCondition(pe.getValue());
        }

        for(Map.Entry<String, CountryInfo> ce : allCountries.entrySet()) {
            allFilters[i++] = new PlayerFilterCondition(ce.getValue());
        }
    }

    // Order matters: initAllFilterConditions reads the country and position tables, so they are
    // built first. The flag is set last.
    private static void ensureInitialized() {
        if(!moduleInitialized) {
            initAllCountries();
            initAllPositions();
            initAllTypes();
            initAllFilterConditions();
            moduleInitialized = true;
        }
    }

    // Accepts only the exact text of a predefined condition, e.g. "P:GK" or "C:arg". "C:ARG"
    // throws because country arguments are lowercase. Range text such as "A:18:25" throws too,
    // since no predefined range exists.
    public static PlayerFilterCondition fromString(String s) throws IllegalFormatException {
        ensureInitialized();

        // Limit 2 splits only at the first colon, so "A:18:25" gives "A" and "18:25". Text without
        // a colon gives one part and is rejected.
        String[] parts = s.split("\\s*:\\s*", 2);
        if(parts.length != 2) {
            throw new IllegalArgumentException("Invalid filter condition string format");
        }

        if(!allTypes.containsKey(parts[0])) {
            throw new IllegalArgumentException(String.format("Invalid filter type: %s", parts[0]));
        }

        // Only predefined position and country conditions can be looked up by their string form.
        PlayerFilterCondition ret = null;
        // Compares against the whole input s, not the split parts, so only exact text matches.
        for(PlayerFilterCondition pfc : allFilters) {
            if(pfc.toString().equals(s)) {
                ret = pfc;
                break;
            }
        }

        if(ret == null) {
            throw new IllegalArgumentException(String.format("Invalid filter argument: %s", parts[1]));
        }

        return ret;
    }

    // The range factories do not call ensureInitialized; the tables are built when a condition is
    // first looked up or evaluated.
    public static PlayerFilterCondition createCostRange(int minCost, int maxCost) {
        return createRange(TypeCostRange, minCost, maxCost);
    }

    public static PlayerFilterCondition createNullCostRange() {
        return createNullRange(TypeCostRange);
    }

    public static PlayerFilterCondition createSalaryRange(double minSalary, double maxSalary) {
        return createRange(TypeSalaryRange, minSalary, maxSalary);
    }

    public static PlayerFilterCondition createNullSalaryRange() {
        return createNullRange(TypeSalaryRange);
    }

    public static PlayerFilterCondition createAgeRange(int minAge, int maxAge) {
        return createRange(TypeAgeRange, minAge, maxAge);
    }

    public static PlayerFilterCondition createNullAgeRange() {
        return createNullRange(TypeAgeRange);
    }

    public static PlayerFilterCondition createAverageRange(int minAverage, int maxAverage) {
        return createRange(TypeAverageRange, minAverage, maxAverage);
    }

    public static PlayerFilterCondition createNullAverageRange() {
        return createNullRange(TypeAverageRange);
    }

    public static PlayerFilterCondition createEnergyRange(int minEnergy, int maxEnergy) {
        return createRange(TypeEnergyRange, minEnergy, maxEnergy);
    }

    public static PlayerFilterCondition createNullEnergyRange() {
        return createNullRange(TypeEnergyRange);
    }

    // Stores, for example, "18:25", which getIntegerRangeInfo reads back with Integer.parseInt.
    private static PlayerFilterCondition createRange(String playerFilterType, int min, int max) {
        return new PlayerFilterCondition(playerFilterType, String.format("%d:%d", min, max));
    }

    // Written with Locale.US so that getDoubleRangeInfo can parse it back. %f keeps six decimals,
    // so finer fractions are rounded.
    private static PlayerFilterCondition createRange(String playerFilterType, double min, double max) {
        return new PlayerFilterCondition(playerFilterType, String.format(Locale.US, "%f:%f", min, max));
    }

    // The literal "null" argument makes the range getters return an empty RangeInfo instead of
    // parsing bounds.
    private static PlayerFilterCondition createNullRange(String playerFilterType) {
        return new PlayerFilterCondition(playerFilterType, "null");
    }

    // allFilters starts with positions, so this returns a position condition: whichever one
    // HashMap iteration yields first.
    public static PlayerFilterCondition getDefault() {
        ensureInitialized();
        return allFilterConditions()[0];
    }

    // Returns the shared array itself, so changes made through it are seen by fromString and
    // getDefault.
    public static PlayerFilterCondition[] allFilterConditions() {
        ensureInitialized();
        return allFilters;
    }

    // Collects matches into a new list, so the returned iterator is unaffected by later changes to
    // source. A null type matches nothing, because equals(null) is false.
    public static <T extends Collection<PlayerFilterCondition>> Iterator<PlayerFilterCondition> getConditionsByType(T source, String type) {
        List<PlayerFilterCondition> ret = new ArrayList<>();
        for(PlayerFilterCondition pfc : source) {
            if(pfc.getType().equals(type))
                ret.add(pfc);
        }
        return ret.iterator();
    }

    // Returns null when no condition has the type and the single match when there is exactly one.
    // It throws for two or more.
    public static <T extends Collection<PlayerFilterCondition>> PlayerFilterCondition getUniqueConditionByType(T source, String type) throws IllegalArgumentException {
        Iterator<PlayerFilterCondition> it = getConditionsByType(source, type);
        if(!it.hasNext()) {
            return null;
        }

        PlayerFilterCondition ret = it.next();

        if(it.hasNext()) {
            throw new IllegalArgumentException(String.format("Source set contains more than one instance of conditionType (%s)", type));
        }

        return ret;
    }

    public String getType() {
        return conditionType;
    }

    public String getArg() {
        return conditionArg;
    }

    // Range types always answer false; position and country managers test the mask against codes
    // and names. allTypes is read without initialising it, so the tables must already exist, as
    // they do for any condition from fromString, getDefault or allFilterConditions.
    public boolean matchesMask(Context context, String matchMask) {
        ByTypeMgr mgr = allTypes.get(conditionType);
        return mgr.matchesMask(context, matchMask, this.conditionArg);
    }

    // Throws if this is not a country condition or if its argument is not a registered lowercase
    // code.
    public CountryInfo getCountryInfo() {
        if(!conditionType.equals(PlayerFilterCondition.TypeCountry)) {
            throw new IllegalArgumentException(
                    String.format("Condition type %s != Country(%s)",
                            conditionType, PlayerFilterCondition.TypeCountry));
        }

        if(!allCountries.containsKey(conditionArg)) {
            throw new IllegalArgumentException(String.format("Country code %s invalid", conditionArg));
        }

        return allCountries.get(conditionArg);
    }

    // Throws if this is not a position condition or if its argument is not a registered position
    // code.
    public PositionInfo getPositionInfo() {
        if(!conditionType.equals(PlayerFilterCondition.TypePosition)) {
            throw new IllegalArgumentException(
                    String.format("Condition type %s != Position(%s)",
                            conditionType, PlayerFilterCondition.TypePosition));
        }

        if(!allPositions.containsKey(conditionArg)) {
            throw new IllegalArgumentException(String.format("Position code %s invalid", conditionArg));
        }

        return allPositions.get(conditionArg);
    }

    // Each of these typed accessors throws IllegalArgumentException when called on a condition of
    // another type.
    public RangeInfo<Integer> getCostRangeInfo() {
        return getIntegerRangeInfo(TypeCostRange);
    }

    public RangeInfo<Double> getSalaryRangeInfo() {
        return getDoubleRangeInfo(TypeSalaryRange);
    }

    public RangeInfo<Double> getDoubleRangeInfo() { return getDoubleRangeInfo(TypeCostRange); }

    public RangeInfo<Integer> getAgeRangeInfo() {
        return getIntegerRangeInfo(PlayerFilterCondition.TypeAgeRange);
    }

    public RangeInfo<Integer> getAverageRangeInfo() {
        return getIntegerRangeInfo(PlayerFilterCondition.TypeAverageRange);
    }

    public RangeInfo<Integer> getEnergyRangeInfo() {
        return getIntegerRangeInfo(PlayerFilterCondition.TypeEnergyRange);
    }

    // Parses "min:max" afresh on each call. A "null" argument gives an empty RangeInfo, and
    // "18:25" gives 18 and 25. Text that does not split into exactly two parts, such as "1:2:3",
    // throws, and non-numeric parts throw NumberFormatException.
    public RangeInfo<Integer> getIntegerRangeInfo(String playerFilterType) {
        if(!conditionType.equals(playerFilterType)) {
            throw new IllegalArgumentException(
                    String.format("Condition type %s != Range(%s)",
                            conditionType, playerFilterType));
        }

        if(conditionArg.equals("null"))
            return new RangeInfo<>(); // returns an object with all the values set to null

        // Spaces around the colon are dropped, so "18 : 25" also parses.
        String[] parts = conditionArg.split("\\s*:\\s*");

        if(parts.length != 2)
            throw new IllegalArgumentException("Invalid range string format");

        return new RangeInfo<>(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    // Double counterpart of getIntegerRangeInfo, used for salary bounds; it applies the same type
    // check, "null" handling and two-part rule.
    public RangeInfo<Double> getDoubleRangeInfo(String playerFilterType) {
        if(!conditionType.equals(playerFilterType)) {
            throw new IllegalArgumentException(
                    String.format("Condition type %s != Range(%s)",
                            conditionType, playerFilterType));
        }

        if(conditionArg.equals("null"))
            return new RangeInfo<>(); // returns an object with all the values set to null

        String[] parts = conditionArg.split("\\s*:\\s*");

        if(parts.length != 2)
            throw new IllegalArgumentException("Invalid range string format");

        // Read with the locale createRange(String, double, double) writes with, so the decimal
        // separator is the same whatever the phone's and the app's languages. For example,
        // createSalaryRange(1500.5, 3000) stores "1500.500000:3000.000000".
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        try {
            return new RangeInfo<>(format.parse(parts[0]).doubleValue(), format.parse(parts[1]).doubleValue());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Every condition has a registered type, because the private constructors are reached only
    // with the Type* constants, so this lookup finds a manager.
    private static ByTypeMgr getByTypeMgr(String type) {
        // The range factories do not initialise the module, so the evaluators may be the first
        // to need allTypes.
        ensureInitialized();
        return allTypes.get(type);
    }

    // Produces the text that fromString matches, e.g. "C:arg" or "E:50:100".
    @Override
    public String toString() {
        return String.format("%s:%s", conditionType, conditionArg);
    }
}

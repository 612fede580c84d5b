package ca.rennevan.kickofflegends.tools;

import org.joda.time.DateTime;
import org.json.JSONObject;

import java.util.Objects;

public final class Tools {
    /** Null-safe: two nulls are equal, a null and a value are not. */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** The ISO-8601 date under key, or null when the key is missing or JSON null. */
    public static DateTime dateFromJSONObject(JSONObject o, String key) {
        return o.isNull(key) ? null : new DateTime(o.optString(key));
    }
}

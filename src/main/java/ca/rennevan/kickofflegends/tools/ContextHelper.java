/*
 * Finds a drawable's resource id from its name in the app's package.
 */
package ca.rennevan.kickofflegends.tools;

import android.content.Context;

public final class ContextHelper {
    public static int getDrawableIdFromName(Context context, String name) {
        // getIdentifier returns 0 when no drawable has that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}

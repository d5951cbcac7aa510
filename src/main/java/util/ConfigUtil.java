/*
 * Looks up the app's integer and string resources by resource name rather than by an R id. It
 * returns null instead of failing when the name is not defined.
 */
package util;

import android.content.Context;

/**
 * Reads the application's configuration resources by name.
 */
public class ConfigUtil {

    /**
     * Returns the integer resource of that name, or null when there is none.
     */
    public static Integer getInteger(Context context, String name) {
        // getIdentifier returns 0 when no resource of that name and type exists in the package.
        int id = context.getResources().getIdentifier(name, "integer", context.getPackageName());
        return id != 0 ? Integer.valueOf(context.getResources().getInteger(id)) : null;
    }

    /**
     * Returns the string resource of that name, or null when there is none.
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }
}

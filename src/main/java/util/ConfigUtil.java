package util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Reads configuration resources of the running application by their resource name.
 */
public class ConfigUtil {

    /**
     * @param context context whose package holds the resource
     * @param name name of an integer resource
     * @return the integer value, or null if no integer resource has that name
     */
    public static Integer getInteger(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "integer", context.getPackageName());
        return id != 0 ? Integer.valueOf(resources.getInteger(id)) : null;
    }

    /**
     * @param context context whose package holds the resource
     * @param name name of a string resource
     * @return the string value, or null if no string resource has that name
     */
    public static String getString(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? resources.getString(id) : null;
    }
}

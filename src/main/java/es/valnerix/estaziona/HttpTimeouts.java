/*
 * Holds the HTTP connection and socket timeouts as strings read from resources; both stay null
 * until loadTimeouts runs.
 */
package es.valnerix.estaziona;

import android.content.Context;

public class HttpTimeouts {
    public static String connectionTimeout;
    public static String socketTimeout;

    public static void loadTimeouts(final Context context) {
        connectionTimeout = context.getString(R.string.config_httpTimeoutConnection);
        socketTimeout = context.getString(R.string.config_httpTimeoutSocket);
    }
}

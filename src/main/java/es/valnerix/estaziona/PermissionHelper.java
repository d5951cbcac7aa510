/*
 * Gathers static Android helpers for the app: a network check, a permission flow that can show an
 * explaining dialog before the system request, conditional HTTP GETs that return JSON or GeoJSON
 * feature collections, and dialog, toast and unit helpers. fetchJson builds a fresh client with
 * createHttpClient, sends ETag and If-Modified-Since validators, updates the caller's etag buffer
 * and timestamp array from the response, and reads the body through readEntity.
 * fetchGeoJsonFeatures parses that JSON into a feature collection. The dialog methods share the
 * static currentDialog, so a second dialog request on the same context is ignored while the
 * tracked one is showing. showToast likewise keeps one current toast.
 */
package es.valnerix.estaziona;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import es.valnerix.estaziona.GeoFeature;
import es.valnerix.estaziona.GeoJsonCollection;
import es.valnerix.estaziona.GeoJsonException;
import geojson.GeoJsonFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;


public class PermissionHelper {

    /**
     * Dialog last opened by showDialogWithButtons, compared by context to avoid stacking dialogs
     * on one activity. Button clicks and dismissDialog clear it, but a back-button cancel does
     * not, so every check also tests isShowing.
     */
    private static AlertDialog currentDialog;
    /**
     * Kept so the next showToast call can cancel the previous toast before showing its own.
     */
    private static android.widget.Toast currentToast;
    /**
     * Formats and parses HTTP date headers, and the UK locale gives English day and month names.
     * The one instance is shared and mutable, and fetchJson sets its time zone to GMT before
     * formatting.
     */
    public static SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'z", Locale.UK);

    /**
     * Returns true only when there is an active network that reports both connected and available.
     * With no active network the result is false.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable());
    }

    /**
     * If every permission is already granted, onPermissionGranted runs at once. Otherwise the
     * permissions are requested directly, or an explaining dialog comes first when the system asks
     * for a rationale or alwaysShowDialog is set. The outcome of the system request reaches the
     * activity under requestCode, not through onPermissionGranted.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode, final String title, String message, final boolean alwaysShowDialog, final PermissionHelper.ResultCallback onPermissionGranted, final PermissionHelper.ResultCallback onPermissionDenied) {
        boolean needToRequestPermissions = false;
        // check if any of the permissions are denied:
        for (final String permission : permissions) {
            final int permissionStatus = ContextCompat.checkSelfPermission(activity, permission);
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                needToRequestPermissions = true;
                break;
            }
        }
        if (needToRequestPermissions) {
            // Check if any of the permissions need to show a rationale:
            boolean shouldShowRationale = false;
            for (final String permission : permissions) {
                // Stops at the first permission for which the system wants a rationale, so one
                // such permission is enough to show the dialog.
                shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                if (shouldShowRationale) {
                    break;
                }
            }
            if (!shouldShowRationale && !alwaysShowDialog) {
                // No rationale is needed, so we can request all the needed permissions directly
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            } else { // Show simple native dialog to explain why permission is necessary:
                // Without a caller message, the default text is followed by one "\n-" line per
                // requested permission name, so two permissions give two extra lines.
                if (message == null) {
                    message = activity.getString(R.string.dialog_permission_needed_message);
                    final StringBuilder sb = new StringBuilder(message);
                    for (final String perm : permissions) {
                        sb.append("\n-").append(perm);
                    }
                    message = sb.toString();
                }
                // The grant button starts the system request. The deny button and the back button
                // run onPermissionDenied. showDialogWithButtons adds the deny button only when
                // that callback is non-null, so a null onPermissionDenied leaves only the grant
                // button.
                showDialog(activity, title == null ? activity.getString(R.string.dialog_permission_needed_title) : title, message, activity.getString(R.string.alert_dialog_button_grant_permission), activity.getString(R.string.alert_dialog_deny_permission), new PermissionHelper.ResultCallback() {
                    @Override
                    public void onHandle(final Object result) {
                        // Show the native Android dialog requesting user to grant access to the necessary permissions:
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                }, onPermissionDenied);
            }
        } else {
            // Everything is OK, we already have all permissions granted for using this feature
            // Call any event that comes up as a result of this permission request:
            if (onPermissionGranted != null) {
                onPermissionGranted.onHandle(null);
            }
        }
    }

    /**
     * Builds a new client on each call. Both timeouts come from HttpTimeouts as strings in
     * seconds, and Integer.parseInt throws NumberFormatException if one is not a plain integer.
     */
    public static HttpClient createHttpClient() {
        final HttpParams httpParameters = new BasicHttpParams();
        final int connectionTimeout = Integer.parseInt(HttpTimeouts.connectionTimeout);
        final int firstDataTimeout = Integer.parseInt(HttpTimeouts.socketTimeout);
        int connectionTimeoutMs = connectionTimeout;
        int firstDataTimeoutMs = firstDataTimeout;
        // The settings are in seconds; for example, "30" becomes 30000 ms.
        connectionTimeoutMs *= 1000;            // Timeout to connect (ms)
        firstDataTimeoutMs *= 1000;             // Default timeout for the socket to receive the first packet of data (ms)

        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeoutMs);
        // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, firstDataTimeoutMs);

        // Create and initialize our http client
        final HttpClient httpClient = new DefaultHttpClient(httpParameters);
        return httpClient;
    }

    /**
     * Performs a conditional GET and returns the parsed JSON object, or null when the server
     * answers 304. etag works both ways: a non-blank value is sent as If-None-Match, and it is
     * replaced by the response ETag. timestamp[0] holds the last-modified time in milliseconds and
     * is sent and updated, and timestamp[1], if present, receives the server's Date. For example,
     * with {t, null} the request carries If-Modified-Since for t. A 200 response without
     * Last-Modified then sets both slots to the server Date.
     */
    public static JSONObject fetchJson(final String getUri, final StringBuffer etag, final Long[] timestamp, final String _encoding) {
        final HttpClient httpClient = createHttpClient();
        final HttpGet httpGet = new HttpGet(getUri);
        httpGet.addHeader("Accept-Encoding", "gzip");
        // A blank or whitespace-only etag is treated as absent, so no If-None-Match header is
        // sent.
        if ((etag != null) && (etag.toString().trim().length() > 0)) {
            httpGet.addHeader("If-None-Match", etag.toString());
        }
        if ((timestamp != null) && (timestamp.length > 0) && (timestamp[0] != null)) {
            PermissionHelper.httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); // HTTP time is always GMT, make sure we format it properly
            final String ifModifiedSinceHeader = PermissionHelper.httpDateFormat.format(new Date(timestamp[0].longValue()));
            httpGet.addHeader("If-Modified-Since", ifModifiedSinceHeader);
        }

        try {
            final HttpResponse httpResponse = httpClient.execute(httpGet); // <- There can take some time in this operation

            // The server Date is recorded before the status is checked, so timestamp[1] is updated
            // even for 304 and error responses.
            if ((timestamp != null) && (timestamp.length > 1) && (httpResponse.containsHeader("Date")) && (timestamp.length > 1)) {
                final String serverDate = httpResponse.getFirstHeader("Date").getValue();
                final long date = PermissionHelper.httpDateFormat.parse(serverDate).getTime();
                timestamp[1] = date;
            }

            final int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Only 200 continues to read the body. 304 returns null, and any other status becomes
            // an exception that the catch block logs and rethrows.
            switch (statusCode) {
                case 200 : // Successful return data:
                    break;
                case 304 : // Not modified
                    return null; // No data to return
                default : // Error:
                    throw new Exception("HTTP STATUS " + httpResponse.getStatusLine().getStatusCode());
            }
            // The buffer is emptied first, so a 200 response without an ETag leaves it blank and
            // the next call sends no If-None-Match.
            if (etag != null) {
                etag.delete(0, etag.length());
                if (httpResponse.containsHeader("Etag")) {
                    etag.append(httpResponse.getFirstHeader("ETag").getValue());
                }
            }
            if ((timestamp != null) && (timestamp.length > 0)) {
                if (httpResponse.containsHeader("Last-Modified")) {
                    final String serverModifiedTime = httpResponse.getFirstHeader("Last-Modified").getValue();
                    final long date = PermissionHelper.httpDateFormat.parse(serverModifiedTime).getTime();
                    timestamp[0] = date;
                } else if (timestamp.length > 1) {
                    final Long serverLastModifiedTime = timestamp[1];
                    if (serverLastModifiedTime != null) {
                        timestamp[0] = new Long(serverLastModifiedTime);
                    }
                }
            }

            final String encoding = _encoding == null ? "UTF-8" : _encoding;
            // The body is decoded as UTF-8 unless the caller names a charset. The Content-Encoding
            // header may be null, and readEntity then takes its plain path.
            final String data = PermissionHelper.readEntity(httpResponse.getEntity(), encoding, httpResponse.getFirstHeader("Content-Encoding"));
            final JSONTokener tokener = new JSONTokener(data);
            // A top-level value that is not a JSON object causes a ClassCastException here, which
            // the catch block also rethrows.
            final JSONObject json = (JSONObject) tokener.nextValue();
            return json;
        } catch (final Exception ex) {
            Log.e(PermissionHelper.class.getName(), "Request failed - " + ex.getMessage(), ex);
            // The original exception propagates unchanged, so callers can receive checked
            // exceptions such as IOException or ParseException that this method does not declare.
            throw PermissionHelper.sneakyThrow(ex);
        }
    }

    /**
     * Returns null when the resource was not modified. It throws GeoJsonException when the parsed
     * GeoJSON is not a feature collection.
     */
    public static GeoJsonCollection fetchGeoJsonFeatures(final String getUri, final StringBuffer etag, final Long[] timestamp, final String _encoding) throws GeoJsonException, JSONException {
        final JSONObject geoJsonObject = PermissionHelper.fetchJson(getUri, etag, timestamp, _encoding);
        if (geoJsonObject == null) { // Resource not modified
            return null;
        }

        final GeoFeature resultFeatureCollection = GeoJsonFactory.parse(geoJsonObject);
        if (resultFeatureCollection.isFeatureCollection()) {
            final GeoJsonCollection geoJsonCollection = (GeoJsonCollection) resultFeatureCollection;
            return geoJsonCollection;
        } else {
            throw new GeoJsonException("Not a GeoJSONFeatureCollection");
        }
    }

    /**
     * Converts each value with the display density and truncates it to an int. At density 2.0, 24
     * dp gives 48 px; at 1.5, 25 dp gives 37.5 and so 37 px.
     */
    public static int[] dpToPx(final int[] dp, final Context context) {
        final Resources r = context.getResources();
        final DisplayMetrics metrics = r.getDisplayMetrics();
        final int[] px = new int[dp.length];
        int i = 0;
        for (final int value : dp) {
            px[i] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
            i++;
        }
        return px;
    }

    /**
     * Reads "type" and "properties" from the given object. Type "EPSG" with code 25830 yields
     * "EPSG:25830", and type "name" returns the name property, both compared case-insensitively.
     * Any other type returns null, and a missing key throws JSONException.
     */
    public static String parseCrsName(final JSONObject geoJSONObject) throws JSONException {
        final JSONObject crs = geoJSONObject.getJSONObject("properties");
        final String type = geoJSONObject.getString("type");
        if (type.equalsIgnoreCase("EPSG")) {
            return "EPSG:" + crs.getString("code");
        } else if (type.equalsIgnoreCase("name")) {
            return crs.getString("name");
        } else {
            return null;
        }
    }

    /**
     * Acts only while the tracked dialog is showing. It dismisses and forgets the dialog when it
     * belongs to this context, or when force is true.
     */
    public static void dismissDialog(final Context context, final boolean force) {
        if ((PermissionHelper.currentDialog != null) && PermissionHelper.currentDialog.isShowing()) {
            // Only dismiss the dialog if we are in the same activity context:
            if (PermissionHelper.currentDialog.getContext() == context || force == true) {
                PermissionHelper.currentDialog.dismiss();
                PermissionHelper.currentDialog = null;
            }
        }
    }

    public static int getDialogThemeResource() {
        return R.style.CustomDialogTheme;
    }

    public static String toHttpsUrl(String urlString) {
        if (urlString != null) {
            if (urlString.startsWith("//")) {
                urlString = "https:" + urlString;
            } else if (!(urlString.startsWith("http"))) {
                urlString = "https://" + urlString;
            } else if (urlString.startsWith("http:")) {
                urlString = urlString.replace("http:", "https:");
            }
        }
        return urlString;
    }

    /**
     * Shows a one-button message from resource ids. The dialog is not stored in currentDialog, so
     * dismissDialog and the same-context check never see it. A null context shows nothing.
     */
    public static void showAlert(final Context context, final int title, final int message) {
        if (context == null) {
            return;
        }
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, PermissionHelper.getDialogThemeResource());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
        // set dialog message
        .setPositiveButton(R.string.alert_dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * The same as showDialogWithButtons without a neutral button, and a null context shows
     * nothing.
     */
    public static void showDialog(final Context context, final String title, final String message, final String positiveButton, final String negativeButton, final PermissionHelper.ResultCallback onClickPositiveButton, final PermissionHelper.ResultCallback onClickNegativeButton) {
        if (context == null) {
            return;
        }
        PermissionHelper.showDialogWithButtons(context, title, message, positiveButton, negativeButton, null, onClickPositiveButton, onClickNegativeButton, null);
    }

    /**
     * Shows a tracked dialog whose callbacks run on button clicks. Positive and neutral clicks,
     * and negative clicks, clear currentDialog after their callback.
     */
    public static void showDialogWithButtons(final Context context, final String title, final String message, final String positiveButton, final String negativeButton, final String neutralButton, final PermissionHelper.ResultCallback onClickPositiveButton, final PermissionHelper.ResultCallback onClickNegativeButton, final PermissionHelper.ResultCallback onClickNeutralButton) {

        // The same context keeps the existing dialog and the new request is dropped. A different
        // context forces the old dialog closed so the new one can show.
        if ((PermissionHelper.currentDialog != null) && PermissionHelper.currentDialog.isShowing()) {
            if (PermissionHelper.currentDialog.getContext() == context) {
                return; // Return, we are already showing this dialog on this UI context!
            } else {
                // The current dialog is not on this Android context (activity), let's dismiss it and show a new one on the current context
                PermissionHelper.dismissDialog(context, true);
            }
        }

        // Checked after the tracking step, so with a null context a dialog showing elsewhere is
        // still dismissed before returning.
        if (context == null) {
            return;
        }

        // Nothing is shown when both title and message are null.
        if ((title != null) || (message != null)) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, PermissionHelper.getDialogThemeResource());
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder
            // set positive button: Yes message
            .setPositiveButton(positiveButton == null ? context.getString(R.string.alert_dialog_button_ok) : positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // Call the callback:
                    if (onClickPositiveButton != null) {
                        onClickPositiveButton.onHandle(null);
                    }
                    PermissionHelper.currentDialog = null;
                }
            });
            // Neutral button
            if (neutralButton != null) {
                alertDialogBuilder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Call the callback:
                        if (onClickNeutralButton != null) {
                            onClickNeutralButton.onHandle(null);
                        }
                        PermissionHelper.currentDialog = null;
                    }
                });
            }
            // set negative button: No message
            if (onClickNegativeButton != null) {
                alertDialogBuilder.setNegativeButton(negativeButton == null ? context.getString(R.string.alert_dialog_button_cancel) : negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Call the callback:
                        onClickNegativeButton.onHandle(null);
                        PermissionHelper.currentDialog = null;
                    }
                });
            }

            // show() creates and displays the dialog in one step, and the result becomes the
            // tracked dialog.
            final AlertDialog alertDialog = PermissionHelper.currentDialog = alertDialogBuilder.show();
            if (onClickNegativeButton != null) {
                // A back-button cancel runs the negative callback but leaves currentDialog set.
                // The dialog is no longer showing, so later calls treat it as closed.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) { // Called when user presses <back> button
                        // Call the Negative callback:
                        onClickNegativeButton.onHandle(null);
                    }
                });

            }

            // Touches outside the dialog do not cancel it, so it closes only through its buttons
            // or the back button.
            PermissionHelper.currentDialog.setCanceledOnTouchOutside(false);

        }

    }

    /**
     * A null duration means LENGTH_SHORT. The previous toast is cancelled even when text is null,
     * so a null text only clears it. Any exception from creating or showing the toast is printed
     * and swallowed.
     */
    public static void showToast(final Context context, final String text, final Integer duration) {
        final int duration_ = duration != null ? duration.intValue() : Toast.LENGTH_SHORT;
        if (PermissionHelper.currentToast != null) {
            PermissionHelper.currentToast.cancel(); // Cancel previous toast
            PermissionHelper.currentToast = null;
        }
        if (text != null) {
            try {
                PermissionHelper.currentToast = Toast.makeText(context, text, duration_);
                PermissionHelper.currentToast.show();
            } catch (final Exception toastException) {
                toastException.printStackTrace();
            }
        }
    }

    /**
     * Reads the entity as a string, decompressing it first when the content encoding is gzip.
     *
     * @throws IllegalArgumentException if entity is too large to be safely held in memory
     */
    public static String readEntity(HttpEntity entity, final String encoding, final Header contentEncoding) {
        // Only a gzip Content-Encoding is decompressed by hand. Every other case, including a
        // missing header, goes to EntityUtils.
        if ((contentEncoding != null) && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            try {
                InputStream is = entity.getContent();
                if (is == null) {
                    return "";
                }
                is = new GZIPInputStream(is);
                // The content length is the compressed size and is used only as the initial buffer
                // capacity. An unknown length of -1 falls back to 4096 characters.
                if (entity.getContentLength() > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
                }
                int i = (int) entity.getContentLength();
                if (i < 0) {
                    i = 4096;
                }
                final String charset;

                // With no encoding given, the body is decoded as ISO-8859-1.
                if (encoding == null) {
                    charset = "ISO-8859-1";
                } else {
                    charset = encoding;
                }
                final Reader reader = new InputStreamReader(is, charset);
                final CharArrayBuffer buffer = new CharArrayBuffer(i);
                try {
                    final char[] tmp = new char[1024];
                    int l;
                    while ((l = reader.read(tmp)) != -1) {
                        buffer.append(tmp, 0, l);
                    }
                } finally {
                    reader.close();
                }
                final String content = buffer.toString();
                // Strip a leading UTF-8 byte order mark
                return (charset.equals("UTF-8")) ? ((!content.isEmpty() && content.charAt(0) == '\uFEFF') ? content.substring(1) : content) : content;
            } catch (final Throwable t) {
                // Any failure, including I/O and unsupported-charset errors, leaves unchecked
                // through sneakyThrow.
                throw PermissionHelper.sneakyThrow(t);
            }

        } else {
            try {
                // The encoding is passed to EntityUtils as the charset to use for the body.
                return EntityUtils.toString(entity, encoding);
            } catch (final Throwable t) {
                throw PermissionHelper.sneakyThrow(t);
            }
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as is. The
        // RuntimeException return type lets callers write "throw sneakyThrow(t)" to end a method.
        throw (T) thrown;
    }

    /**
     * Single-method callback for dialog and permission outcomes; every call in this class passes
     * null as the result.
     */
    public interface ResultCallback {
        void onHandle(Object result);
    }
}

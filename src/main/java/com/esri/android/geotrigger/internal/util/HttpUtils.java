package com.esri.android.geotrigger.internal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.GeotriggerSharedPreferences;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP utilities class. Provides an interface to common HTTP operations.
 */
public final class HttpUtils {

    private static final String TAG = "HttpUtils";

    /**
     * Base path to the geotrigger.arcgis.com servers
     */
    public static final String ALVEVEX_BASE_URL = base("https://geotrigger.arcgis.com/", "geotrigger/");

    /**
     * Base path to the www.arcgis.com servers
     */
    public static final String AGO_URL_BASE = base("https://www.arcgis.com/sharing/", "sharing/");

    /**
     * Base path to the portalette.geotrigger.arcgis.com servers
     */
    public static final String PORTALETTE_URL_BASE = base("https://portalette.geotrigger.arcgis.com/", "portalette/");

    /**
     * The system property "geotrigger.server" (e.g. "http://127.0.0.1:18480/") points the bases
     * at one local server for runs and tests; without it they stay as written.
     */
    private static String base(String url, String path) {
        String server = System.getProperty("geotrigger.server");
        return server == null ? url : server + path;
    }

    /**
     * Both timeouts are in milliseconds: 15000 ms gives a 15 s read timeout, and 5000 ms gives a 5
     * s connect timeout.
     */
    private static final int HTTP_CLIENT_SOCKET_TIMEOUT = 15000;
    private static final int HTTP_CLIENT_CONNECTION_TIMEOUT = 5000; // in milliseconds
    private static final String HTTP_CLIENT_USER_AGENT = "Geotrigger-SDK-Android";

    /**
     * This is matched with String.contains, not as an exact host, so any host containing it is
     * pinned, e.g. "portalette.geotrigger.arcgis.com".
     */
    private static final String PINNED_HOSTS_MASK = "geotrigger.arcgis.com";

    private static final String HTTP_METHOD_POST = "POST";

    private static final String HTTP_HEADER_USER_AGENT = "User-Agent";
    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_FORM_ENCODED = "application/x-www-form-urlencoded";

    private HttpUtils() {
        // hidden constructor
    }

    /**
     * Sends an HTTP GET request and returns the result.
     *
     * @param context      the application's context
     * @param url          the request endpoint
     * @param urlArgs      an optional collection of URL arguments to supply with the request
     * @param headers      an optional collection of headers to supply with the request
     * @param listener     a JsonRequestListener to receive the results of the request
     */
    public static void getJson(Context context, String url, Map<String,String> urlArgs,
                               Header[] headers, JsonRequestListener listener) {

        // Five random characters tag this request's log lines so they can be grouped. The id is
        // never sent to the server.
        final String requestId = RandomString.getString(5);
        HttpURLConnection connectionClient = null;
        try {
            connectionClient = getHttpURLConnection(context, url, urlArgs, headers);

            performRequest(context, requestId, connectionClient, null, listener);
        } catch (final Exception ex) {
            GTLog.e(TAG, String.format("[%s] Request failed!", requestId), ex);
            // Every exception lands here, including one thrown by the listener's own callback
            // inside performRequest, so such a listener also receives onFailure.
            listener.onFailure(new Exception(ex));
        } finally {
            // Disconnect runs only after the listener callbacks return, and the body is already
            // parsed into a JSONObject by then.
            if(connectionClient != null)
                connectionClient.disconnect();
        }
    }

    /**
     * Sends an HTTP POST request and returns the result.
     *
     * @param context  the application's context
     * @param url      the request endpoint
     * @param data     an optional JSONObject containing data to be transmitted in the body of the request
     * @param headers  an optional collection of headers to supply with the request
     * @param listener a JsonRequestListener to receive the results of the request
     */
    public static void postJson(Context context, String url, JSONObject data, Header[] headers,
                                JsonRequestListener listener) {

        final String requestId = RandomString.getString(5);
        HttpURLConnection connectionClient = null;
        try {
            connectionClient = getHttpURLConnection(context, url, null, headers);
            // The method must be set before performRequest, which only writes a body when
            // getRequestMethod() is POST.
            connectionClient.setRequestMethod(HTTP_METHOD_POST);
            connectionClient.setDoOutput(true);

            // This is set after getHttpURLConnection, so it replaces any Content-Type the caller
            // passed in headers.
            connectionClient.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON);

            // A null payload is sent as "{}", so the body is always a JSON object.
            performRequest(context, requestId, connectionClient, (data != null ? data.toString() : "{}"),
                    listener);
        } catch (final Exception ex) {
            GTLog.e(TAG, String.format("[%s] Request failed!", requestId), ex);
            listener.onFailure(new Exception(ex));
        } finally {
            if(connectionClient != null)
                connectionClient.disconnect();
        }
    }

    /**
     * Sends an HTTP POST request and returns the result.
     *
     * @param context  the application's context
     * @param url      the request endpoint
     * @param data     an optional map containing data to be transmitted in the body of the request
     * @param headers  an optional collection of headers to supply with the request
     * @param listener a JsonRequestListener to receive the results of the request
     */
    public static void postFormEncoded(Context context, String url, Map<String,String> data, Header[] headers,
                                       JsonRequestListener listener) {

        final String requestId = RandomString.getString(5);
        HttpURLConnection connectionClient = null;
        try {
            connectionClient = getHttpURLConnection(context, url, null, headers);
            connectionClient.setRequestMethod(HTTP_METHOD_POST);
            connectionClient.setDoOutput(true);

            connectionClient.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, CONTENT_TYPE_FORM_ENCODED);

            // A null map still sends a POST, with an empty body.
            performRequest(context, requestId, connectionClient, (data != null ? urlencode(data) : ""), listener);
        } catch (final Exception ex) {
            GTLog.e(TAG, String.format("[%s] Request failed!", requestId), ex);
            listener.onFailure(new Exception(ex));
        } finally {
            if(connectionClient != null)
                connectionClient.disconnect();
        }
    }

    // perform request and read the response. Leaves the HttpURLConnection unclosed.
    private static void performRequest(Context context, final String requestId,
                                       HttpURLConnection connectionClient, String content,
                                       final JsonRequestListener listener)
            throws IOException, JSONException {

        GTLog.v(TAG, String.format("[%s] Executing new API request.", requestId));

        // This check runs before anything is sent. Being offline is reported through onFailure
        // with a normal return, not through the caller's catch block.
        if (!isConnected(context)) {
            GTLog.v(TAG, String.format("[%s] Request failed! No active network connection.", requestId));
            listener.onFailure(new Exception("No active network connection!"));
            return;
        }

        GTLog.v(TAG, String.format("[%s] Sending request to '%s'.", requestId, connectionClient.getURL()));

        if(connectionClient.getRequestMethod().equals(HTTP_METHOD_POST)) {
            GTLog.v(TAG, String.format("[%s] Request body: %s", requestId, content));
            // The content is sent as UTF-8, so non-ASCII JSON text arrives unchanged.
            DataOutputStream wr = new DataOutputStream(connectionClient.getOutputStream());
            wr.write(content.getBytes("UTF-8"));
            wr.flush();
            wr.close();
        }

        // result of the operation
        InputStream inputStream;
        try {
            // getInputStream throws for error statuses such as 404 or 500. The error body is then
            // read instead, so its JSON reaches onError.
            inputStream = connectionClient.getInputStream();
        } catch (final IOException e) {
            inputStream = connectionClient.getErrorStream();
        }

        // getErrorStream is null when no error body is available. Throwing here sends the case to
        // the caller's catch and onFailure.
        if (inputStream == null) {
            throw new IOException("Request timed out!");
        }

        // read the entire response body
        final String response = readStream(inputStream);

        // check if we have a body to return
        final JSONObject jsonResponse;
        // An empty body becomes an empty JSONObject, so listeners never receive null. A non-JSON
        // body throws here and ends in onFailure, whatever the status.
        if (TextUtils.isEmpty(response)) {
            jsonResponse = new JSONObject();
        } else {
            jsonResponse = new JSONObject(response);
        }

        // if the response was anything other than 200, we have an error of some kind
        int statusCode = connectionClient.getResponseCode();
        GTLog.v(TAG, String.format("[%s] Request completed with status '%d'.", requestId, statusCode));
        // Only exactly 200 counts as success, so 201 or 204 go to onError.
        if (statusCode != HttpURLConnection.HTTP_OK) {
            listener.onError(jsonResponse, statusCode);
        } else {
            GTLog.v(TAG, String.format("[%s] Response body: '%s'.", requestId, response));
            GTLog.v(TAG, String.format("[%s] Request was successful!", requestId));
            listener.onSuccess(jsonResponse);
        }
    }

    // read response from connection
    private static String readStream(final InputStream inputStream) throws IOException {
        // readLine drops line terminators and the lines are joined with nothing between them. For
        // JSON this is harmless, because newlines there are only whitespace outside strings.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
        }
        reader.close();

        return out.toString();
    }

    /**
     * Generates a url-encoded string for the supplied parameter map.
     *
     * @param params a map of parameters to be encoded
     * @return a url-encoded string of parameters
     */
    public static String urlencode(Map<String, String> params) {

        String stringParams = "";

        if (params != null && !params.isEmpty()) {

            for (Map.Entry<String, String> entry : params.entrySet()) {

                // Entries follow the map's iteration order and spaces become "+". For example
                // {a:"x y", b:"1&2"} gives "a=x+y&b=1%262".
                stringParams += String.format("&%s=%s", URLEncoder.encode(entry.getKey()),
                        URLEncoder.encode(entry.getValue()));
            }

            // chomp leading amp
            stringParams = stringParams.substring(1);
        }

        // A null or empty map yields "", never a lone "&".
        return stringParams;
    }


    /**
     * Verifies the availability of a network connection on the current device.
     *
     * @param context the application's context
     * @return 'true' if a network is available, otherwise 'false'
     */
    public static boolean isConnected(Context context) {

        // getActiveNetworkInfo requires the ACCESS_NETWORK_STATE permission.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isConnected();
            }
        }
        // A missing service or no active network both count as offline.
        return false;
    }

    /**
     * Returns a configured HttpURLConnection
     */
    private static HttpURLConnection getHttpURLConnection(Context context, String url, Map<String,String> urlArgs,
                                                          Header[] headers)
            throws IOException, NoSuchAlgorithmException, KeyManagementException,
                   InvalidKeySpecException {

        //
        // Set the URL args (if any)
        //
        if(urlArgs != null) {
            String args = urlencode(urlArgs);
            if (!TextUtils.isEmpty(args)) {
                // The arguments are appended after "?", so url must not already carry a query
                // string. An empty map adds nothing.
                url += "?" + args;
            }
        }

        //
        // Create the connection object
        //
        URL requestUrl = new URL(url);

        // openConnection does not connect yet. Every setting below must be applied before the
        // first stream is requested.
        HttpURLConnection connectionClient = (HttpURLConnection)requestUrl.openConnection();

        // Disable caching
        connectionClient.setUseCaches(false);

        //
        // Set timeouts
        //
        connectionClient.setConnectTimeout(HTTP_CLIENT_CONNECTION_TIMEOUT);
        connectionClient.setReadTimeout(HTTP_CLIENT_SOCKET_TIMEOUT);


        //
        // Enable certificate pinning
        //

        // Default certificate match ensures that the certificate is signed by a well-known certificate authority
        boolean pinSslCertificates = false;

        // If the SSL certificate pinning feature is enabled and this URL's host matches the pinned host mask
        if (connectionClient instanceof HttpsURLConnection) {  // Must be an HTTPS connection
            String host = connectionClient.getURL().getHost();
            // Pinning needs an HTTPS connection, a host containing the mask and the preference
            // enabled. Plain HTTP is never pinned.
            if (host.contains(PINNED_HOSTS_MASK) && GeotriggerSharedPreferences.isSslCertPinningEnabled(context)) {
                pinSslCertificates = true;
            }
        }

        if (pinSslCertificates) {

            // Configure the trust store
            TrustManager[] trustManagers = { new GeotriggerTrustManager() };
            SSLContext sc = SSLContext.getInstance("TLS");
            // No key managers means no client certificate is offered. The trust manager replaces
            // default validation for this connection only.
            sc.init(null, trustManagers, null);

            // Assign the trust manager
            final HttpsURLConnection httpsConnection = (HttpsURLConnection) connectionClient;
            httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
        }

        //
        // Set a UserAgent string
        //
        connectionClient.setRequestProperty(HTTP_HEADER_USER_AGENT, HTTP_CLIENT_USER_AGENT);


        if (headers != null) {
            for (Header h : headers) {
                // setRequestProperty replaces any earlier value, so a caller header can override
                // User-Agent. For duplicate names in the array, the last one wins.
                connectionClient.setRequestProperty(h.getName(),h.getValue());
            }
        }

        return connectionClient;
    }
}

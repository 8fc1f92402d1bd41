/*
 * Sends GET and POST requests over HttpURLConnection, adding SDK, OS-release and device-model
 * headers to each HTTP request and reading the response body as UTF-8 lines joined without
 * separators. The single shared instance holds the limited-connection state: once
 * setupLimitedConnectionMode enables it, an UnknownHostException or SocketTimeoutException during
 * a request sets a flag, and from then on getWithEtag and postBody throw LIMITED_CONNECTION before
 * opening any connection. Nothing in this class clears that flag. getWithEtag turns failures into
 * ApiException types, while post and postBody let IOExceptions from the connection escape.
 */
package io.selmelor.wovnapp;

import android.os.Build;
import android.util.Pair;
import io.selmelor.wovnapp.api.ApiException;
import io.selmelor.wovnapp.api.ErrorType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WovnHttpClient {
    public static WovnHttpClient instance = new WovnHttpClient();
    private WovnHttpClient() {}

    /**
     * Builds a query or form string of URL-encoded key=value pairs in the map's iteration order,
     * using UTF-8, so a value "x y" becomes "x+y"; null or empty maps give "".
     */
    private String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        String encodedParams = "";

        if (params == null || params.isEmpty()) {
            return encodedParams;
        }

        StringBuilder postData = new StringBuilder();

        for (String param : params.keySet()) {
            String key = URLEncoder.encode(param, "UTF-8");
            String value = URLEncoder.encode(params.get(param), "UTF-8");
            postData.append(key);
            postData.append("=");
            postData.append(value);
            postData.append("&");
        }

        // Removes the '&' appended after the last pair, so {"a":"1","b":"2"} ends as "a=1&b=2"
        // (pair order follows the map).
        if (postData.length() > 0) {
            postData.deleteCharAt(postData.length() - 1);
        }

        return postData.toString();
    }

    /**
     * triggered is set only by enterLimitedConnectionMode; enabled and timeout are set together by
     * setupLimitedConnectionMode.
     */
    private Boolean limitedConnectionTriggered = false;
    private Boolean limitedConnectionEnabled = false;
    private Integer timeout = 0;

    private void checkLimitedConnection(IOException ex) {
        // Matches the exact exception class, so subclasses of these two exceptions do not trigger
        // the mode, and nothing happens unless the mode was enabled.
        boolean isTimeoutException = ex.getClass() == UnknownHostException.class || ex.getClass() == SocketTimeoutException.class;
        if (limitedConnectionEnabled && isTimeoutException) {
            String errorMsg = "IOException raised:" + ex.getClass().getName() + " " + ex.getMessage();
            Logger.instance.debug(errorMsg + ". Trigger LimitedConnectionMode.");
            enterLimitedConnectionMode();
        }
    }

    private void applyHeaders(HttpURLConnection conn) {
        conn.setRequestProperty("X-WOVN-SDK-Ver", Wovn.SDK_VERSION);
        conn.setRequestProperty("X-OS-Ver", Build.VERSION.RELEASE);
        conn.setRequestProperty("X-Device-Name", Build.MODEL);

        // Only the connect timeout is changed, in milliseconds as HttpURLConnection expects; the
        // read timeout keeps its default.
        if (limitedConnectionEnabled) {
            Logger.instance.debug("LimitedConnectionMode: Set timeout request to " + conn.getURL().toString() + " to be " + this.timeout);
            conn.setConnectTimeout(this.timeout);
        }
    }

    private void enterLimitedConnectionMode(){
        this.limitedConnectionTriggered = true;

        Logger.instance.info("Triggered LimitedConnectionMode. All internet requests will be blocked.");
    }

    /**
     * Wrapper of Url.openConnection().
     * @param baseUrl API URL.
     * @param params GET parameters.
     * @param previousEtag Etag in previous request.
     * @return String response body and Etag header value.
     * @throws ApiException If an IO error occurs or an HTTP timeout occurs.
     * <li> THe error type is InvalidParam, if it requests url with invalid param.</li>
     * <li> THe error type is NetworkError, if it request fails with IOException.</li>
     */
    public Pair<String, String> getWithEtag(String baseUrl,
                                     Map<String, String> params,
                                     String previousEtag) throws ApiException {
        // Checked before the URL is built, so once triggered no request leaves the device.
        if (this.limitedConnectionTriggered) {
            Logger.instance.debug("LimitedConnectionMode has been triggered. Throw Exception for get request to " + baseUrl);
            throw new ApiException(new Exception("LIMITED_CONNECTION_MODE has been triggered"), ErrorType.LIMITED_CONNECTION);
        }

        if (params == null) {
            params = new HashMap<>();
        }

        try {
            // The "?" is always appended, so with no params a base of /v1/items becomes /v1/items?
            // followed by nothing.
            URL httpUrl = new URL(baseUrl+ "?" + encodeParams(params));
            StringBuilder response = new StringBuilder();
            URLConnection urlConn = httpUrl.openConnection();
            String etag = null;

            // A non-HTTP connection returns an empty body and a null etag without sending
            // anything.
            if (!(urlConn instanceof HttpURLConnection)) {
                return new Pair<>(response.toString(), etag);
            }

            ((HttpURLConnection) urlConn).setRequestMethod("GET");
            applyHeaders((HttpURLConnection) urlConn);

            // Makes the request conditional, so the server can answer 304 when its content still
            // matches the earlier ETag.
            if (previousEtag != null) {
                urlConn.setRequestProperty("If-None-Match", previousEtag);
            }

            //Response code will be 304 in case not modifed
            if (((HttpURLConnection) urlConn).getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                throw new ApiException(new Exception("Not Modified"), ErrorType.NOT_MODIFIED);
            }

            // Read only after the status check; it stays null when the server sends no ETag
            // header.
            etag = urlConn.getHeaderField("ETag");

            try (
                    InputStream inputStream = urlConn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            ) {
                String line = "";
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } catch (IOException ex) {
                // A 406 status seen while reading the body is reported as an invalid parameter
                // instead of a network failure, and skips the limited-connection check.
                if ( ((HttpURLConnection) urlConn).getResponseCode() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                    ErrorReporter.instance.warning(this,
                            ReportType.invalid,
                            "Invalid param for " + baseUrl,
                            params, ex.getMessage());
                    throw new ApiException(ex, ErrorType.INVALID_PARAM);
                }
                checkLimitedConnection(ex);
                ErrorReporter.instance.warning(this,
                        ReportType.network,
                        "Network connection failed for " + baseUrl,
                        params, ex.getMessage());
                throw new ApiException(ex, ErrorType.NETWORK);
            }

            return new Pair<>(response.toString(), etag);
        } catch (UnsupportedEncodingException ex) {
            throw new ApiException(ex, ErrorType.INVALID_PARAM);
        } catch (IOException ex) {
            // Failures while connecting or fetching the status land here; they only feed the
            // limited-connection check and are not sent to ErrorReporter.
            checkLimitedConnection(ex);
            throw new ApiException(ex, ErrorType.NETWORK);
        }
    }

    /**
     * Wrapper of Url.openConnection().
     * @param baseUrl API URL.
     * @param urlParams GET parameters.
     * @param extraParams POST parameters.
     * @return String reponse body.
     * @throws ApiException If an IO error occurs or an HTTP timeout occurs.
     * @throws IOException If an IO error occurs.
     */
    public String post(String baseUrl,
                Map<String, String> urlParams,
                Map<String, String> extraParams) throws ApiException, IOException {
        // extraParams become a form-encoded body, which cannot start with '{', so postBody sets no
        // JSON content type for it.
        return postBody(baseUrl, urlParams, encodeParams(extraParams));
    }

    /**
     * Set LimitedConnectionMode with input enability
     * @param enable Whether LimitedConnectionMode is enabled.
     * @param timeout Connect timeout; the default network timeout is used when null.
     */
    public void setupLimitedConnectionMode(boolean enable, Integer timeout){
        // A null timeout falls back to the provider's default network timeout.
        if (timeout == null){
            timeout = WovnInitProvider.defaultNetworkTimeout;
        }
        Logger.instance.info("Setup LimitedConnectionMode: Enable=" + enable + ", Timeout=" + timeout);
        this.limitedConnectionEnabled = enable;
        this.timeout = timeout;
    }

    /**
     * Return if LimitedConnectionMode has been triggered
     */
    public boolean isLimitedConnectionTriggered(){
        return limitedConnectionTriggered;
    }

    public String postBody(String baseUrl,
            Map<String, String> urlParams,
            String postBody) throws ApiException, IOException {
        if (this.limitedConnectionTriggered) {
            Logger.instance.debug("LimitedConnectionMode has been triggered. Throw Exception for post request to " + baseUrl);
            throw new ApiException(new Exception("LIMITED_CONNECTION_MODE has been triggered"), ErrorType.LIMITED_CONNECTION);
        }

        if (postBody == null) {
            postBody = "";
        }

        URL httpUrl;
        // Unlike getWithEtag, the "?" is added only when urlParams has entries.
        if (urlParams != null && ! urlParams.isEmpty()) {
            httpUrl = new URL(baseUrl+ "?" + encodeParams(urlParams));
        } else {
            httpUrl = new URL(baseUrl);
        }
        StringBuilder response = new StringBuilder();

        URLConnection urlConn = httpUrl.openConnection();

        if (! (urlConn instanceof HttpURLConnection)) {
            return response.toString();
        }

        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        ((HttpURLConnection) urlConn).setRequestMethod("POST");
        applyHeaders((HttpURLConnection) urlConn);
        urlConn.setRequestProperty("User-Agent",
                String.format("Wovn.app/%s", Wovn.SDK_VERSION));
        // The content type is chosen from the first character only: "{\"k\":1}" is sent as
        // application/json, while "a=1" gets no explicit Content-Type.
        if(postBody.length() > 0 && postBody.charAt(0) == '{'){
            urlConn.setRequestProperty("Content-Type", "application/json");
        }

        // The body is written and its stream closed before the response is read.
        try (
                OutputStream outputStream = urlConn.getOutputStream();
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        ) {
            outputStreamWriter.write(postBody);
            outputStreamWriter.flush();
        }

        try (
                InputStream inputStream = urlConn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        ) {
            String line = "";
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException ex) {
            // Only failures while reading the response feed the limited-connection check; errors
            // from opening the connection or writing the body propagate without it.
            checkLimitedConnection(ex);
            throw ex;
        }

        return response.toString();
    }
}

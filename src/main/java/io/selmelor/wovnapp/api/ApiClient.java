package io.selmelor.wovnapp.api;

import android.util.Pair;

import io.selmelor.wovnapp.ErrorReporter;
import io.selmelor.wovnapp.Logger;
import io.selmelor.wovnapp.ReportType;
import io.selmelor.wovnapp.WovnHttpClient;
import io.selmelor.wovnapp.util.MapBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the translation CDN and API
 *
 */
public class ApiClient implements ApiService {
    private ApiConfig config;

    /**
     * Create an API client for fetching project data over HTTP
     *
     * Creates an API with the given ApiConfig
     *
     * @param config API config to use
     *
     * @see ApiConfig
     */
    public ApiClient(ApiConfig config) {
        this.config = config;
    }

    /**
     * Get the PageData for the screen
     *
     * @param screenName The screen to get
     * @param etag ETag of the previously fetched data, used for caching
     * @return A pair of the PageData the ETag for this data
     *
     */
    @Override
    public Pair<PageData, String> fetchPageData(String screenName, String etag) {
        // The outer try rethrows whatever the inner one throws, unchecked and unchanged.
        try {
            try {
                // A slash is added only when the base URL lacks one, so the joined URL never
                // contains a double slash.
                String separator = config.cdnBaseUrl.endsWith("/") ? "" : "/";
                String url = String.format("%s%sapp/js_data/json/1/%s/", config.cdnBaseUrl, separator, config.token);

                Map<String, String> queryParams = MapBuilder.of(
                        "version", "kotlin0",
                        "app_type", "Android",
                        "screen", screenName
                );

                // The server's ETag comes back in resp.second and is returned alongside the data
                // for the next conditional request.
                Pair<String, String> resp = WovnHttpClient.instance.getWithEtag(url, queryParams, etag);
                PageData pageData = new PageDataParser().parsePageData(new RawPageData(resp.first));
                return new Pair<>(pageData, resp.second);
            } catch (JSONException e) {
                ErrorReporter.instance.error(this,
                        ReportType.parse,
                        "page_data_json_parse_fail",
                        MapBuilder.of("screen", screenName),
                        e.getMessage());

                throw new ApiException(e, ErrorType.PARSE_FAIL);
            } catch (ApiException ae) {
                // ApiException is rethrown unchanged so the catch-all below does not wrap it a
                // second time as UNKNOWN.
                throw ae;
            } catch (Exception e) {
                ErrorReporter.instance.error(this,
                        ReportType.unknown,
                        "Unknown",
                        MapBuilder.of("screen", screenName),
                        e.getMessage());
                throw new ApiException(e);
            }
        } catch (Throwable t) {
            // Rethrown unchecked, so the ApiExceptions above reach the caller as they are
            throw sneakyThrow(t);
        }
    }

    /**
     * Get the Languages file of the project
     *
     * @return The Languages file containing details of the app languages etc
     *
     * @throws ApiException if the languages can't be fetched or the JSON can't be parsed
     */
    @Override
    public Languages fetchLanguages() throws ApiException {
        try {
            String separator = config.cdnBaseUrl.endsWith("/") ? "" : "/";
            String url = String.format("%s%sapp/languages/%s/", config.cdnBaseUrl, separator, config.token);

            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("app_type", "Android");

            // No ETag is sent, so the languages are always fetched in full.
            Pair<String, String> resp = WovnHttpClient.instance.getWithEtag(url, queryParams, null);
            return new Languages(resp.first);
        } catch (JSONException e) {
            // Only JSON errors are wrapped here; other failures from the HTTP client propagate as
            // they are.
            throw new ApiException(e, ErrorType.PARSE_FAIL);
        }
    }

    /**
     * Get the translated PageData for dynamic values
     *
     * @param strings Set of strings to be translated
     * @param screenName Name of screen to get translation for
     * @param defaultLang Default language of the app
     * @return The PageData containing the translated strings
     * @throws ApiException if the values can't be sent or the response can't be parsed
     */
    @Override
    public PageData fetchDynamicValues(Set<String> strings, String screenName,
                                       String defaultLang) throws ApiException {
        try {
            String separator = config.eeBaseUrl.endsWith("/") ? "" : "/";
            String url = String.format("%s%sapp/values/translate", config.eeBaseUrl, separator);

            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("app_type", "Android");

            JSONObject body = new JSONObject();
            body.put("token", config.token);
            // The set is sent as a JSON array, so its order in the request follows the set's
            // iteration order.
            body.put("srcs", new JSONArray(strings));
            body.put("defaultLang", defaultLang);
            body.put("app_type", "Android");
            body.put("screen", screenName);

            String resp = WovnHttpClient.instance.postBody(url, queryParams, body.toString());
            return new PageDataParser().parseTranslations(new TranslationData(resp, defaultLang));
        } catch (JSONException e) {
            ErrorReporter.instance.error(this,
                    ReportType.parse,
                    "dynamic_value_parse_fail",
                    new HashMap<String, String>(),
                    e.getMessage());
            throw new ApiException(e, ErrorType.PARSE_FAIL);
        } catch (IOException e) {
            Logger.instance.errorMessage("Content for translation could not be sent to acme: " +
                    e.getMessage());
            // A failure to send is also tagged PARSE_FAIL, not NETWORK.
            throw new ApiException(e, ErrorType.PARSE_FAIL);
        }
    }

    /**
     * Post the values that have not been translated.
     *
     * @param textSources A string set of text Sources that were not translated
     * @param imgSources  A string set of image Sources that were not translated
     * @param screenName  The name of the screen the missing values were used on
     */
    @Override
    public void reportValues(Set<String> textSources, Set<String> imgSources, String screenName) {
        // This is fire-and-forget: every failure is logged and swallowed, and nothing reaches the
        // caller.
        try {
            List<Item> recordVals = new ArrayList<>();
            for (String src : textSources) {
                recordVals.add(new ReportItem(src, "/android", false, false, false, true));
            }
            for (String src : imgSources) {
                // Image sources are reported under "/android/img", while text sources above use
                // "/android".
                recordVals.add(new ReportItem(src, "/android/img", false, false, false, true));
            }

            String noRecordValStr = new ItemListFormatter(recordVals).joinItems();

            String separator = config.eeBaseUrl.endsWith("/") ? "" : "/";
            String url = String.format("%s%sapp/report_values/%s/", config.eeBaseUrl, separator, config.token);

            Map<String, String> queryParams = MapBuilder.of(
                    "app_type", "Android",
                    "screen", screenName
            );

            Map<String, String> bodyParams = MapBuilder.of(
                    "no_record_vals", noRecordValStr
            );

            WovnHttpClient.instance.post(url, queryParams, bodyParams);
        } catch (Exception e) {
            Logger.instance.errorMessage("Content for translation could not be sent to acme: " +
                    e.getMessage());
        }
    }

    /**
     * Get a list of the screens configured in the project
     *
     * @return A ScreenList of the screens available in the project
     *
     * @throws ApiException if the screens can't be fetched or the JSON can't be parsed
     */
    @Override
    public ScreenList fetchScreens() throws ApiException {
        try {
            String separator = config.cdnBaseUrl.endsWith("/") ? "" : "/";
            String url = String.format("%s%sapp/screens/%s/", config.cdnBaseUrl, separator, config.token);

            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("app_type", "Android");

            Pair<String, String> resp = WovnHttpClient.instance.getWithEtag(url, queryParams, null);
            return new ScreenList(resp.first);
        } catch (JSONException e) {
            throw new ApiException(e, ErrorType.PARSE_FAIL);
        }
    }

    /**
     * Get the domain options for the project.
     *
     * @return A PersistentSettings object representation of the project domain options
     *
     * @throws ApiException if the options can't be fetched or the JSON can't be parsed
     *
     * @see PersistentSettings
     */
    @Override
    public PersistentSettings fetchDomainOptions() throws ApiException {
        try {
            String separator = config.cdnBaseUrl.endsWith("/") ? "" : "/";
            // Unlike the other CDN paths, this one has no trailing slash after the token.
            String url = String.format("%s%sapp/domain/options/%s", config.cdnBaseUrl, separator, config.token);

            Pair<String, String> resp = WovnHttpClient.instance.getWithEtag(url,
                    MapBuilder.of("v", "kotlin0"),
                    null);

            return new PersistentSettings(resp.first);
        } catch (JSONException e) {
            ErrorReporter.instance.error(this,
                    ReportType.parse,
                    "project_data_parse_fail",
                    new HashMap<String, String>(),
                    e.getMessage());
            throw new ApiException(e, ErrorType.PARSE_FAIL);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

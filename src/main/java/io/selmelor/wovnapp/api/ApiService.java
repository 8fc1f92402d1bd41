package io.selmelor.wovnapp.api;

import android.util.Pair;

import java.util.Set;

/**
 *
 * Interface for interacting with the translation service APIs
 *
 */
public interface ApiService {
    /**
     * Get page data for the screen
     *
     * @param screenName The name of the screen to get the data for
     * @param etag An '_(etag)_' that was previously returned for the screen
     *
     * @return PageData and etag for the screen
     */
    Pair<PageData, String> fetchPageData(String screenName, String etag) throws ApiException;

    /**
     * Get the Languages from the project configuration
     *
     * @return The project supported languages
     *
     * @throws ApiException if the languages can't be fetched or parsed
     */
    Languages fetchLanguages() throws ApiException;

    /**
     * Get the dynamic values for srcs and screen name
     *
     * @param srcs Set of source strings to translate
     * @param screen Name of screen that dynamic values is needed for
     * @param defaultLang the default language of the app
     *
     * @return PageData for the requested dynamic values
     */
    PageData fetchDynamicValues(Set<String> srcs, String screen, String defaultLang) throws ApiException;

    /**
     * Send values that should be translated but are not yet in the project
     *
     * @param vals A set of the String values that need to be added to the project so that
     *             they can be translated
     * @param imgs A set of the Images that need to be added to the project so that
     *             they can be translated
     * @param screenName The screen that the items appear on
     */
    void reportValues(Set<String> vals, Set<String> imgs, String screenName);

    /**
     * Get the list of screens associated with the project
     *
     * @return List of screens of the project
     *
     * @see ScreenList
     *
     * @throws ApiException if there is an error retrieving the screen list
     */
    ScreenList fetchScreens() throws ApiException;

    /**
     * Get the domain options associated with the project
     *
     * @return Domain options for the project
     *
     * @see PersistentSettings
     *
     * @throws ApiException if there is an error fetching the domain options
     */
    PersistentSettings fetchDomainOptions() throws ApiException;
}

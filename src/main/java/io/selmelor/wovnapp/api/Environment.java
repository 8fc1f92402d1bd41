/*
 * Maps each environment code to the host used for CDN calls and the host used for the ee service.
 * ApiConfig picks the constant whose code equals the configured env and falls back to PRODUCTION
 * when none matches. It then prefixes the protocol to getApiHost for the CDN base URL and to
 * getEeHost for the ee base URL, unless a host override replaces both.
 */
package io.selmelor.wovnapp.api;

/**
 * Enum for listing environments that there are environment specific hosts for (staging, production, etc.).
 */
enum Environment {
    PRODUCTION("prod", "app-api.acme.example", "ee.acme.example"),
    STAGING1("stg1", "staging.acme.example", "staging.acme.example"),
    STAGING2("stg2", "staging2.acme.example", "staging2.acme.example"),
    STAGING3("stg3", "staging3.acme.example", "staging3.acme.example"),
    STAGING4("stg4", "staging4.acme.example", "staging4.acme.example"),
    STAGING5("stg5", "staging5.acme.example", "staging5.acme.example"),
    STAGING6("stg6", "staging6.acme.example", "staging6.acme.example"),
    /**
     * ApiConfig always uses plain http for DEVELOP, whatever its useHttp flag says.
     */
    DEVELOP("dev", "10.0.2.2:3000", "10.0.2.2:3000");

    private String code;
    private String apiHost;
    private String eeHost;

    Environment(String code, String apiHost, String eeHost) {
        this.code = code;
        this.apiHost = apiHost;
        this.eeHost = eeHost;
    }

    String getApiHost() {
        return apiHost;
    }

    String getEeHost() {
        return eeHost;
    }

    String getCode() {
        return code;
    }
}

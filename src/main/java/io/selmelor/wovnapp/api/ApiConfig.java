package io.selmelor.wovnapp.api;

import io.selmelor.wovnapp.Logger;

/**
 * Config for use with API calls
 *
 * Prepares the base URLs and token for HTTP calls.
 *
 */
public class ApiConfig {

    /**
     * The production environment code, used when no env is configured.
     */
    public static final String defaultEnv = Environment.PRODUCTION.getCode();
    final String cdnBaseUrl;
    final String eeBaseUrl;
    final String token;

    /**
     * Prepare a HTTP/HTTPS instance for API calls
     *
     * @param env Code of the environment to connect to
     * @param useHttp Use insecure, plaintext http rather than secure, TLS (https)
     * @param token The project token
     * @param auth Authentication token
     * @param host Host (and port) that replaces the environment's API and ee hosts, or null
     */
    public ApiConfig(final String env,
                     final Boolean useHttp,
                     final String token,
                     final String auth,
                     final String host) {
        Environment envEnum = Environment.PRODUCTION;

        // An unknown or null env code falls back to production; if codes repeated, the last match
        // would win.
        for (Environment e : Environment.values()) {
            if (e.getCode().equals(env)) {
                envEnum = e;
            }
        }

        // useHttp must not be null, because unboxing a null Boolean here throws a
        // NullPointerException.
        String protocol = useHttp || Environment.DEVELOP.equals(envEnum) ? "http" : "https";

        this.cdnBaseUrl = protocol + "://" + (host != null ? host : envEnum.getApiHost());
        this.eeBaseUrl = protocol + "://" + (host != null ? host : envEnum.getEeHost());
        this.token = token;

        // The project token is logged in full; only auth is hidden, and it is shown as null when
        // it was not given.
        Logger.instance.info("Setup EqualizerConfig:\n" +
                "\tEnv: " + env + "\n" +
                "\tUse HTTP: " + useHttp + "\n" +
                "\tCdn Host: " + cdnBaseUrl + "\n" +
                "\tEe Host: " + eeBaseUrl + "\n" +
                "\tToken: " + token + "\n" +
                "\tAuth: " + (auth != null ? "<hidden>" : null)
        );
    }

}

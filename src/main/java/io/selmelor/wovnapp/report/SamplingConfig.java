/*
 * Holds whether reporting is enabled and the rate that ReportManager compares against a random
 * value in [0, 1).
 */
package io.selmelor.wovnapp.report;

public class SamplingConfig {
    private final boolean enabled;
    /**
     * Null is treated like 1.0, so every instance reports.
     */
    private final Double rate;

    public SamplingConfig(boolean enabled, Double rate) {
        this.enabled = enabled;
        this.rate = rate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Double getRate() {
        return rate;
    }
}

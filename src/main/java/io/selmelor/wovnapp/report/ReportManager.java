/*
 * Gathers the texts and image URLs seen on each screen and sends them through ApiService. Whether
 * an instance reports at all is fixed once by sampling in the constructor. recordReport merges
 * values into the ReportBuffer unless the state is disable. sendReports works only in the enable
 * state and when the NetworkChecker reports a connection; it takes the buffer's copy and posts one
 * report per screen whose contents changed. Setting the state to disable empties the buffer.
 */
package io.selmelor.wovnapp.report;

import android.util.Pair;

import io.selmelor.wovnapp.Logger;
import io.selmelor.wovnapp.ReporterState;
import io.selmelor.wovnapp.api.ApiService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ReportManager {
    private final ApiService apiService;
    private final boolean enabled;
    private final NetworkChecker networkChecker;
    private final ReportBuffer buffer = new ReportBuffer();
    private ReporterState state;

    public ReportManager(ApiService apiService, SamplingConfig sampling, NetworkChecker networkChecker) {
        this.apiService = apiService;
        this.networkChecker = networkChecker;
        // Decided once per instance, so an instance that loses the draw never records or sends
        // anything.
        this.enabled = shouldSample(sampling);
        this.state = ReporterState.empty;
    }

    private boolean shouldSample(SamplingConfig sampling) {
        if (sampling.isEnabled()) {
            // With a rate of 0.25, the draw passes when nextDouble returns below 0.25, about one
            // time in four; a null rate or exactly 1.0 always passes, and a disabled config never
            // does.
            if (sampling.getRate() != null && sampling.getRate() != 1.0d) {
                return sampling.getRate() > new Random().nextDouble();
            }
            else {
                return true;
            }
        }
        else {
            return false;
        }
    }

    public ReporterState getState() {
        return state;
    }

    public void setState(ReporterState newState) {
        this.state = newState;
        // Buffered values are dropped, so nothing gathered before disabling is sent later.
        if (newState == ReporterState.disable) {
            buffer.clear();
        }
    }

    public void recordReport(Set<String> texts, Set<String> images, String screen) {
        if (this.enabled && this.state != ReporterState.disable) {
            // Empty sets are skipped; an empty add would still create a screen entry through
            // getScreen, though it would not mark the buffer changed.
            if (!texts.isEmpty()) {
                this.buffer.addTexts(texts, screen);
            }
            if (!images.isEmpty()) {
                this.buffer.addImages(images, screen);
            }
        }
    }

    public void sendReports() {
        // Only the enable state sends; in any other state, such as empty, values stay buffered
        // until enable is set.
        if (this.enabled && this.state != ReporterState.disable && this.state == ReporterState.enable) {
            if (networkChecker.isConnected()) {
                // Null means no screen gained a value since the last take, so nothing is sent.
                HashMap<String, ScreenReport> data = this.buffer.takeReports();

                if (data != null) {
                    int screens = 0, texts = 0, images = 0;

                    for(Map.Entry<String,ScreenReport> entry: data.entrySet()) {
                        // A snapshot holds every value the screen has gathered so far, not just
                        // the new ones; null means the screen is unchanged, and it is then neither
                        // sent nor counted.
                        Pair<HashSet<String>,HashSet<String>> contents = entry.getValue().takeSnapshot();
                        if (contents != null) {
                            String screenName = entry.getKey();
                            HashSet<String> textSet = contents.first;
                            HashSet<String> imageSet = contents.second;

                            if (!textSet.isEmpty()) {
                                Logger.instance.logReported(screenName, "Text", textSet);
                            }

                            if (!imageSet.isEmpty()) {
                                Logger.instance.logReported(screenName, "Image", imageSet);
                            }

                            this.apiService.reportValues(textSet, imageSet, screenName);

                            screens+=1;
                            texts += textSet.size();
                            images += imageSet.size();
                        }
                    }

                    // Counts cover only the screens actually sent; for example, two changed
                    // screens with 3 and 1 texts log 2 screens and 4 text.
                    Logger.instance.debug(String.format(Locale.getDefault(), "Report sent for %d screens, %d text, %d images", screens, texts, images));
                }
            }
        }
    }
}

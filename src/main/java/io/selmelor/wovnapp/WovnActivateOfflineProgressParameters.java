package io.selmelor.wovnapp;

/**
 * The class declares progress information of the downloading offline translation.
 */
public class WovnActivateOfflineProgressParameters {
    /**
     * All fields are nullable boxed values as passed in by the caller; none are validated.
     */
    private Float progress;
    private String screen;
    private ActivateOfflineProgressStatus status;
    private Integer screenCount;
    private Integer screenDone;

    /**
     * The argument order (screenDone before screenCount) differs from the field order, so keep
     * callers aligned.
     */
    public WovnActivateOfflineProgressParameters(
            Float progress,
            ActivateOfflineProgressStatus status,
            String screen,
            Integer screenDone,
            Integer screenCount
    ) {
        this.progress = progress;
        this.status = status;
        this.screen = screen;
        this.screenDone = screenDone;
        this.screenCount = screenCount;
    }

    /**
     * Returns the download progress.
     * @return the download progress
     */
    public Float getProgress() {
        return progress;
    }

    /**
     * Returns the screen name (path) currently being downloaded.
     * @return Screen name (path) currently being downloaded
     */
    public String getScreen() {
        return screen;
    }

    /**
     * Returns the count of screen (path) to be downloaded.
     * @return The count of screen (path) to be downloaded
     */
    public Integer getScreenCount() {
        return screenCount;
    }

    /**
     * Returns the count of screen (path) that were downloaded.
     * @return The count of screen (path) that were downloaded
     */
    public Integer getScreenDone() {
        return screenDone;
    }

    /**
     * Returns the download status.
     * @return The download status
     */
    public ActivateOfflineProgressStatus getStatus() {
        return status;
    }
}

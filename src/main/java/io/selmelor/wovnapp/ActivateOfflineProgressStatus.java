/*
 * Lists progress and failure stages of activating offline screen data.
 */
package io.selmelor.wovnapp;

public enum ActivateOfflineProgressStatus {
    GettingScreenListDone,
    FailedToGetScreenList,
    DownloadedScreenData,
    FailedToDownloadScreenData,

    Canceled
}

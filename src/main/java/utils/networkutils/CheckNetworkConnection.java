package utils.networkutils;

/**
 * Whether the device is online, kept current by the main screen from the system's network
 * callbacks, and whether the QR tab is the one selected.
 */
public class CheckNetworkConnection {
    public static volatile boolean isSelectedQrTab = false;
    /**
     * Starts false, so the device reads as offline until the first update arrives.
     */
    private static volatile boolean connected = false;

    public static boolean isConnected() {
        return connected;
    }

    public static void setConnected(boolean isConnected) {
        connected = isConnected;
    }
}

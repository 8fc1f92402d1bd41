package utils.countdown;

/** The state of the member site's page load, shared by the main screen and the page's bridges. */
public class CountdownTimerLoad {
    private static final CountdownTimerLoad instance = new CountdownTimerLoad();

    /**
     * Volatile makes a write on one thread visible on others, but a read followed by a write is
     * still not atomic.
     */
    public volatile boolean isLoadFinish = false;
    public volatile boolean isOnPageCommitVisible = false;

    public static CountdownTimerLoad getInstance() {
        return instance;
    }
}

package qualarel.core;

/**
 * Init callback whose results are ignored; handed to the init request.
 */
public class NoOpInitListener implements AdSdkInitCallback {

    /**
     * Both methods are empty, so either outcome is dropped.
     */
    @Override
    public final void onInitSuccess() {
    }

    @Override
    public final void onInitFailed(int code, String message) {
    }
}

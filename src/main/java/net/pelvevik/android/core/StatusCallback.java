package net.pelvevik.android.core;

/**
 * Tells the app how the SDK's start went, and of the errors while it runs.
 */
public interface StatusCallback {

    void onStartUpSuccess();

    void onStartUpFailure(String reason);

    /**
     * Errors after the start come here, not to the start-up methods.
     */
    void onRuntimeError(String error);
}

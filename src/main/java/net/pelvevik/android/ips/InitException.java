package net.pelvevik.android.ips;

/**
 * The positioning engine could not be set up with the values it was given.
 */
public class InitException extends Exception {

    /**
     * Checked, so whoever builds the engine must handle a refused setup.
     */
    public InitException(String message) {
        super(message);
    }
}

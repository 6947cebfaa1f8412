/*
 * Final fields read by PelveVik: start checks the three credentials and calls the status callback,
 * and the constructor keys the modules by name.
 */
package net.pelvevik.android.core;

import java.util.List;

import net.pelvevik.android.core.modules.Module;

/**
 * What the SDK starts with: the app's credentials, its status callback and its modules.
 */
public final class Configuration {

    private final String appKey;
    private final String token;
    private final String secret;
    private final StatusCallback statusCallback;
    private final List<Module> modules;

    /**
     * Package-private, so code outside the package goes through ConfigurationBuilder, which passes
     * in its own copy of the module list; the list is stored and returned without copying it
     * again.
     */
    Configuration(String appKey, String token, String secret, StatusCallback statusCallback, List<Module> modules) {
        this.appKey = appKey;
        this.token = token;
        this.secret = secret;
        this.statusCallback = statusCallback;
        this.modules = modules;
    }

    public String getAppKey() { return appKey; }

    public String getToken() { return token; }

    public String getSecret() { return secret; }

    public StatusCallback getStatusCallback() { return statusCallback; }

    public List<Module> getModules() { return modules; }
}

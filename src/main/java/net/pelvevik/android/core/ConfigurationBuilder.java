/*
 * Collects the values for a Configuration one call at a time; each with method and addModule
 * return the builder so the calls chain, and build can be called more than once.
 */
package net.pelvevik.android.core;

import java.util.ArrayList;
import java.util.List;

import net.pelvevik.android.core.modules.Module;

public final class ConfigurationBuilder {

    private String appKey;
    private String token;
    private String secret;
    private StatusCallback statusCallback;
    private final List<Module> modules = new ArrayList<>();

    public ConfigurationBuilder withAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public ConfigurationBuilder withToken(String token) {
        this.token = token;
        return this;
    }

    public ConfigurationBuilder withSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public ConfigurationBuilder withStatusCallback(StatusCallback statusCallback) {
        this.statusCallback = statusCallback;
        return this;
    }

    public ConfigurationBuilder addModule(Module module) {
        modules.add(module);
        return this;
    }

    public Configuration build() {
        // Unset values stay null and build checks nothing; PelveVik.start turns a null or empty
        // key, token or secret into a start-up failure. The module list is copied, so modules
        // added after build don't reach that configuration.
        return new Configuration(appKey, token, secret, statusCallback, new ArrayList<>(modules));
    }
}

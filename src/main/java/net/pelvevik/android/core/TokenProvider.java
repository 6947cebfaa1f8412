package net.pelvevik.android.core;

import net.pelvevik.android.signin.SignInService;

/**
 * Hands the {@link ApiClient} the token it authenticates with, signing in with the app's
 * configured key, token and secret.
 */
public final class TokenProvider {

    private final String appKey;
    private final String token;
    private final String secret;
    private String jwt;

    public TokenProvider(String appKey, String token, String secret) {
        this.appKey = appKey;
        this.token = token;
        this.secret = secret;
    }

    /** The current token, signing in the first time. */
    public synchronized String getToken() {
        // Synchronized, so callers racing at first use sign in once; while no token is held, each
        // call signs in again.
        if (jwt == null) {
            jwt = SignInService.signIn(appKey, token, secret);
        }
        return jwt;
    }

    /** Signs in again, for a token that the server refused. */
    public synchronized String refreshToken() {
        // The new token replaces the old one for every later getToken caller.
        jwt = SignInService.signIn(appKey, token, secret);
        return jwt;
    }
}

// Stand-in for the AlriRex positioning SDK, a positioning service that is not served here: a request
// for location updates.
package com.alrirex.android.sdk;

public final class IALocationRequest {

    private IALocationRequest() {
    }

    public static IALocationRequest create() {
        return new IALocationRequest();
    }
}

// Stand-in for the AlriRex SDK's internal HTTP classes, which are not served here; the work is handed on to OkHttp:
// a request's body.
package com.alrirex.android.sdk._internal;

import okhttp3.RequestBody;

public final class RequestBody2 {

    final RequestBody body;

    private RequestBody2(RequestBody body) {
        this.body = body;
    }

    /** A body of the bytes, of the content type, or of none when it is null. */
    public static RequestBody2 create(MediaType2 contentType, byte[] data) {
        return new RequestBody2(RequestBody.create(data, contentType == null ? null : contentType.mediaType));
    }
}

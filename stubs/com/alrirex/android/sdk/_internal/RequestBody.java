// Stand-in for the AlriRex SDK's internal HTTP classes, which are not served here; the work is handed on to OkHttp:
// a request's body.
package com.alrirex.android.sdk._internal;

public final class RequestBody {

    final okhttp3.RequestBody body;

    private RequestBody(okhttp3.RequestBody body) {
        this.body = body;
    }

    /** A body of the bytes, of the content type, or of none when it is null. */
    public static RequestBody create(MediaType contentType, byte[] data) {
        return new RequestBody(okhttp3.RequestBody.create(data, contentType == null ? null : contentType.mediaType));
    }
}

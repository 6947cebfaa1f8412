// Stand-in for the AlriRex SDK's internal HTTP classes, which are not served here; the work is handed on to OkHttp:
// a content type.
package com.alrirex.android.sdk._internal;

public final class MediaType {

    final okhttp3.MediaType mediaType;

    private MediaType(okhttp3.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /** Throws IllegalArgumentException on a content type that it cannot parse, or none. */
    public static MediaType get(String contentType) {
        if (contentType == null) {
            throw new IllegalArgumentException("No content type");
        }
        return new MediaType(okhttp3.MediaType.get(contentType));
    }
}

// Stand-in for the AlriRex SDK's internal HTTP classes, which are not served here; the work is handed on to OkHttp:
// a content type.
package com.alrirex.android.sdk._internal;

import okhttp3.MediaType;

public final class MediaType2 {

    final MediaType mediaType;

    private MediaType2(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /** Throws IllegalArgumentException on a content type that it cannot parse, or none. */
    public static MediaType2 get(String contentType) {
        if (contentType == null) {
            throw new IllegalArgumentException("No content type");
        }
        return new MediaType2(MediaType.get(contentType));
    }
}

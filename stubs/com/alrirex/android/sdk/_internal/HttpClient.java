// Stand-in for the AlriRex SDK's internal HTTP classes, which are not served here; the work is handed on to OkHttp:
// the client, with OkHttp's dispatcher.
package com.alrirex.android.sdk._internal;

import okhttp3.Dispatcher;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;

public final class HttpClient {

    public final Dispatcher dispatcher;
    public final EventListenerFactory eventListenerFactory;
    final OkHttpClient okHttpClient;

    public HttpClient(Builder builder) {
        okHttpClient = builder.okHttpBuilder.build();
        dispatcher = okHttpClient.dispatcher();
        eventListenerFactory = new EventListenerFactory(EventListener.NONE);
    }

    public static final class Builder {
        final OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
    }
}

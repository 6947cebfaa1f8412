// Stand-in for the AlriRex SDK's internal HTTP classes, which are not served here; the work is handed on to OkHttp:
// one call of a request.
package com.alrirex.android.sdk._internal;

import java.io.IOException;

import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public final class HttpCall {

    public EventListener eventListener;
    private final HttpClient client;
    private final HttpRequest request;

    public HttpCall(HttpClient client, HttpRequest request, boolean forWebSocket) {
        this.client = client;
        this.request = request;
    }

    public HttpResponse execute() throws IOException {
        OkHttpClient okHttpClient = eventListener == null ? client.okHttpClient
                : client.okHttpClient.newBuilder().eventListener(eventListener).build();
        Response response = okHttpClient.newCall(request.request).execute();
        return new HttpResponse(response.code(), response.body());
    }
}

// Stand-in for the AlriRex SDK's internal HTTP classes, which are not served here; the work is handed on to OkHttp:
// a request and its builder.
package com.alrirex.android.sdk._internal;

import java.util.List;

import okhttp3.Request;

public final class HttpRequest {

    final Request request;

    private HttpRequest(Request request) {
        this.request = request;
    }

    public static final class HttpRequestBuilder {

        public final Headers.Builder headers = new Headers.Builder();
        private String url;
        private String method;
        private RequestBody body;

        public HttpRequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public HttpRequestBuilder method(String method, RequestBody body) {
            this.method = method;
            this.body = body;
            return this;
        }

        public HttpRequest build() {
            okhttp3.Headers.Builder okHttpHeaders = new okhttp3.Headers.Builder();
            List<String> namesAndValues = headers.namesAndValues;
            for (int i = 0; i < namesAndValues.size(); i += 2) {
                okHttpHeaders.add(namesAndValues.get(i), namesAndValues.get(i + 1));
            }
            return new HttpRequest(new Request.Builder().url(url).method(method, body == null ? null : body.body)
                    .headers(okHttpHeaders.build()).build());
        }
    }
}

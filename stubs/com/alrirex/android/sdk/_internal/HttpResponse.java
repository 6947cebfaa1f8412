// Stand-in for the AlriRex SDK's internal HTTP classes, which are not served here; the work is handed on to OkHttp:
// a response's status and body.
package com.alrirex.android.sdk._internal;

import okhttp3.ResponseBody;

public final class HttpResponse {

    public final int code;
    public final ResponseBody body;

    HttpResponse(int code, ResponseBody body) {
        this.code = code;
        this.body = body;
    }
}

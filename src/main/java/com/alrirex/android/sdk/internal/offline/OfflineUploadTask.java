/*
 * Uploads queued files in the background, one HTTP request per file, driven by three parallel
 * string arrays in a bundle: request descriptors, file paths and encoded header lists. Each file
 * is read whole and sent with its headers. It is deleted when the server accepts it or rejects it
 * in a way a retry would not change, and kept for a later run otherwise. A shared static client is
 * rebuilt when missing or shut down, and the overall result goes to the listener once the
 * background work ends.
 */
package com.alrirex.android.sdk.internal.offline;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.BaseBundle;

import com.alrirex.android.sdk._internal.EventListenerFactory;
import com.alrirex.android.sdk._internal.Headers;
import com.alrirex.android.sdk._internal.HttpCall;
import com.alrirex.android.sdk._internal.HttpClient;
import com.alrirex.android.sdk._internal.HttpRequest;
import com.alrirex.android.sdk._internal.HttpResponse;
import com.alrirex.android.sdk._internal.Logger;
import com.alrirex.android.sdk._internal.MediaType;
import com.alrirex.android.sdk._internal.RequestBody;
import com.alrirex.android.sdk._internal.ResponseUtils;
import com.alrirex.android.sdk._internal.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OfflineUploadTask extends AsyncTask<Void, Void, Boolean> {

    // static to reuse across submissions
    public static HttpClient httpClient;

    public final UploadCallback listener;
    public final BaseBundle bundle;
    /**
     * Volatile so a flag set from another thread is seen by the loop, which checks it only before
     * starting each file; an upload already in progress still completes.
     */
    public volatile boolean cancelled;

    public interface UploadCallback {
        void onUploadFinished(boolean status, OfflineUploadTask task);
    }

    public OfflineUploadTask(UploadCallback listener, BaseBundle filesBundle) {
        this.listener = listener;
        this.bundle = filesBundle;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        // The three arrays are read by the same index, so requests and headers must be at least as
        // long as files.
        String[] requests = bundle.getStringArray("UPLOAD_REQUESTS");
        String[] files = bundle.getStringArray("UPLOAD_FILES");
        String[] headers = bundle.getStringArray("UPLOAD_HEADERS");

        int batchSize = files.length;

        for (int i = 0; i < files.length && !cancelled; ++i) {
            String fileName = files[i];
            String subRequestData = requests[i];
            String subHeaderData = headers[i];

            File file = new File(fileName);
            if (!file.exists()) {
                continue;
            }

            // The descriptor is "METHOD,url"; the limit of 2 keeps later commas in the URL, so
            // "POST,/a?x=1,2" gives POST and "/a?x=1,2".
            String[] methodAndUrl = subRequestData.split(",", 2);
            String method = methodAndUrl[0];
            String url = methodAndUrl[1];

            // Headers are comma-separated "key=value" pairs with URI-encoded values, so
            // "Content-Type=text%2Fplain" yields "text/plain".
            String[] headerKeyValues = subHeaderData.split(",");
            Map<String, String> headerMap = new HashMap<>();
            for (String keyValue : headerKeyValues) {
                String[] kVHolder = keyValue.split("=", 2);
                String key = kVHolder[0];
                String value = Uri.decode(kVHolder[1]);
                headerMap.put(key, value);
            }

            if (httpClient == null || httpClient.dispatcher.executorService().isShutdown()) {
                httpClient = new HttpClient(new HttpClient.Builder());
            }
            HttpClient client = httpClient;

            try (FileInputStream ins = new FileInputStream(file)) {
                byte[] data = StreamUtils.readBytes(ins, -1);

                // Taken out of the map so it becomes the body's media type rather than also being
                // added as an ordinary header.
                String contentType = headerMap.remove("Content-Type");
                HttpRequest.HttpRequestBuilder urlBuilder = new HttpRequest.HttpRequestBuilder()
                        .url(url);
                MediaType mediaType = null;
                try {
                    mediaType = MediaType.get(contentType);
                } catch (IllegalArgumentException e) {
                    // unparseable content type: the body is sent without one
                }
                HttpRequest.HttpRequestBuilder builder = urlBuilder
                        .method(method, RequestBody
                                .create(mediaType, data));

                // Each remaining header goes straight into the builder's name/value list after its
                // name and value pass the checks, with the value trimmed.
                for (String key : headerMap.keySet()) {
                    String value = headerMap.get(key);
                    Headers.Builder headersBuilder = builder.headers;
                    Headers.checkName(key);
                    Headers.checkValue(value, key);
                    headersBuilder.namesAndValues.add(key);
                    headersBuilder.namesAndValues.add(value.trim());
                }

                HttpRequest request = builder.build();

                HttpCall call = new HttpCall(client, request, false);
                call.eventListener = ((EventListenerFactory) client.eventListenerFactory).listener;
                HttpResponse response = call.execute();

                int status = response.code;
                // Only the status code is used, so the body is closed unread.
                ResponseUtils.closeQuietly(response.body.source());

                boolean success = status >= 200 && status < 300;
                if (success) {
                    file.delete();
                } else {
                    // Client errors are treated as permanent except 429 and 408, as is 501; for
                    // example 404 deletes the file while 503 or 429 keeps it.
                    boolean unrecoverable = (status >= 400 && status < 500 && status != 429 && status != 408)
                            || status == 501;
                    if (unrecoverable) {
                        Logger.instance.log("IACore", "Upload irrecoverably failed for file " + file + ". status: " + status, new Object[0]);
                        file.delete();
                    }
                }

            } catch (IOException e) {
                // the file is kept and retried on a later run
            }
        }

        // False only when cancelled; failed uploads alone do not make the result false.
        return !cancelled;
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        // Passes the result and the task itself to the listener.
        listener.onUploadFinished(aBoolean, this);
    }
}

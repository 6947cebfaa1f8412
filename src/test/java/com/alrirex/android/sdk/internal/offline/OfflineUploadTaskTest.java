/*
 * Tests the offline upload task against a MockWebServer. Each test writes files into a temporary
 * folder and puts three arrays, matched by index, into a Bundle: "METHOD,url" requests, file
 * paths, and comma-separated Name=value header lists. After the task has run, the tests check what
 * the server received, which files still exist, and the status values the callback recorded. Files
 * that were sent, or that can no longer be sent, are expected to be gone. Files that may still
 * succeed stay on disk.
 */
package com.alrirex.android.sdk.internal.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineUploadTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    /**
     * Holds one entry per callback call, so List.of(true) also proves that the callback ran
     * exactly once.
     */
    private final List<Boolean> callbacks = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private File file(String name, String content) throws Exception {
        File file = folder.newFile(name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    private OfflineUploadTask run(String[] requests, File[] files, String[] headers) throws Exception {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getPath();
        }
        Bundle bundle = new Bundle();
        bundle.putStringArray("UPLOAD_REQUESTS", requests);
        bundle.putStringArray("UPLOAD_FILES", paths);
        bundle.putStringArray("UPLOAD_HEADERS", headers);
        OfflineUploadTask task = new OfflineUploadTask((status, t) -> callbacks.add(status), bundle);
        // execute runs the work off the test thread, and get waits up to 30 s for it. Idling the
        // main looper then runs whatever the task queued there, so the callback has fired before
        // the assertions run.
        task.execute();
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    @Test
    public void uploadsTheFileWithItsMethodHeadersAndContentType() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201));
        File upload = file("upload.json", "{\"a\":1}");

        // The URL contains its own comma in x=1,2 and the path assertion expects it intact, so
        // only the first comma splits method from URL. The header value a%20b%2Cc is expected to
        // arrive percent-decoded as "a b,c", which lets a value hold a comma.
        run(new String[]{"PUT," + server.url("/records?x=1,2")}, new File[]{upload},
                new String[]{"Content-Type=application/json,X-Trace=a%20b%2Cc"});

        RecordedRequest request = server.takeRequest();
        assertEquals("PUT", request.getMethod());
        assertEquals("/records?x=1,2", request.getPath());
        assertEquals("{\"a\":1}", request.getBody().readUtf8());
        assertEquals("application/json", request.getHeader("Content-Type"));
        assertEquals("a b,c", request.getHeader("X-Trace"));
        assertFalse(upload.exists());
        assertEquals(List.of(true), callbacks);
    }

    @Test
    public void keepsOnlyTheFilesThatMayStillBeSent() throws Exception {
        // Paired with kept by index: 2xx responses, 400, 404 and 501 are expected to delete the
        // file, while 408, 429, 500 and 503 keep it.
        int[] statuses = {200, 299, 400, 404, 501, 408, 429, 500, 503};
        boolean[] kept = {false, false, false, false, false, true, true, true, true};
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Answers with the status written in the path, so a request to /404 gets a 404.
                return new MockResponse().setResponseCode(Integer.parseInt(request.getPath().substring(1)));
            }
        });
        File[] files = new File[statuses.length];
        String[] requests = new String[statuses.length];
        String[] headers = new String[statuses.length];
        for (int i = 0; i < statuses.length; i++) {
            files[i] = file("file" + i, "body" + i);
            requests[i] = "POST," + server.url("/" + statuses[i]);
            headers[i] = "Content-Type=text/plain";
        }

        run(requests, files, headers);

        for (int i = 0; i < statuses.length; i++) {
            assertEquals("status " + statuses[i], kept[i], files[i].exists());
        }
        // A single true callback is expected, even though four files stay behind.
        assertEquals(List.of(true), callbacks);
    }

    @Test
    public void passesOverMissingFilesAndKeepsFilesOnAnIoError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(200));
        File missing = new File(folder.getRoot(), "missing");
        File unreachable = file("unreachable", "u");
        File sent = file("sent", "s");

        run(new String[]{"POST," + server.url("/missing"), "POST,http://127.0.0.1:1/closed", "POST," + server.url("/sent")},
                new File[]{missing, unreachable, sent},
                new String[]{"Content-Type=text/plain", "Content-Type=text/plain", "Content-Type=text/plain"});

        assertEquals(1, server.getRequestCount());
        assertEquals("/sent", server.takeRequest().getPath());
        assertTrue(unreachable.exists());
        assertFalse(sent.exists());
    }

    @Test
    public void sendsTheBodyWithoutAContentTypeItCannotParse() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(200));
        server.enqueue(new MockResponse().setResponseCode(200));

        // An unparseable Content-Type and a header list with no Content-Type both lead to a
        // request with no Content-Type header, while the body is still sent.
        run(new String[]{"POST," + server.url("/bad"), "POST," + server.url("/none")},
                new File[]{file("bad", "b"), file("none", "n")},
                new String[]{"Content-Type=not a type", "X-Other=1"});

        RecordedRequest bad = server.takeRequest();
        assertNull(bad.getHeader("Content-Type"));
        assertEquals("b", bad.getBody().readUtf8());
        assertNull(server.takeRequest().getHeader("Content-Type"));
    }

    @Test
    public void reportsFalseWhenCancelled() throws Exception {
        File file = file("cancelled", "c");
        Bundle bundle = new Bundle();
        bundle.putStringArray("UPLOAD_REQUESTS", new String[]{"POST," + server.url("/")});
        bundle.putStringArray("UPLOAD_FILES", new String[]{file.getPath()});
        bundle.putStringArray("UPLOAD_HEADERS", new String[]{"Content-Type=text/plain"});
        OfflineUploadTask task = new OfflineUploadTask((status, t) -> callbacks.add(status), bundle);
        // With the flag set before doInBackground is called directly on the test thread, no
        // request is made, the file stays, and onPostExecute reports false.
        task.cancelled = true;

        task.onPostExecute(task.doInBackground());

        assertEquals(0, server.getRequestCount());
        assertTrue(file.exists());
        assertEquals(List.of(false), callbacks);
    }
}

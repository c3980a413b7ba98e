/*
 * Checks that an AsyncHttpClient whose requests run through DoParallelHttpRequestTask sends two
 * GETs at the same time, against a local JDK HttpServer. The server's handler counts down a shared
 * latch and then waits on it, so a response reads "together" only when both requests were in
 * flight within 5 seconds. Callbacks are delivered on the main looper, which Robolectric does not
 * run by itself, so the test pumps it until both answers arrive or 15 seconds pass.
 */
package com.bralabex.parallelhttpclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoParallelHttpRequestTaskTest {

    @Test
    public void twoRequestsRunAtOnceAndEachReachesItsCallback() throws Exception {
        // each answer waits until both requests are in: one at a time, neither would be
        CountDownLatch bothIn = new CountDownLatch(2);
        // Port 0 lets the system choose a free port, which is read back from getAddress when the
        // base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
        // A cached pool gives each exchange its own thread; the default executor handles exchanges
        // on the single thread started by start(), so the first handler's await would hold up the
        // second request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            bothIn.countDown();
            String body;
            try {
                // With both requests in, /a counts the latch to 1, /b counts it to 0, both awaits
                // return true and the bodies are "together /a" and "together /b"; a lone request
                // waits 5 s and answers "alone /a".
                body = (bothIn.await(5, TimeUnit.SECONDS) ? "together " : "alone ") + ex.getRequestURI().getPath();
            } catch (InterruptedException e) {
                body = "interrupted";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            // The factory lambda decides which task object carries each request, which is how the
            // class under test is plugged in.
            AsyncHttpClient client = new AsyncHttpClient((c, cb) -> new DoParallelHttpRequestTask(c, cb),
                    "http://127.0.0.1:" + server.getAddress().getPort());
            Map<String, String> answers = new ConcurrentHashMap<>();
            for (String path : new String[] {"/a", "/b"}) {
                client.get(path, null, new AsyncCallback() {
                    @Override
                    public void onComplete(HttpResponse response) {
                        answers.put(path, response.getBodyAsString());
                    }
                });
            }
            long end = System.currentTimeMillis() + 15000;
            // Idling the main looper delivers any finished callbacks, and the sleep leaves the
            // server and client threads time to work between passes.
            while (answers.size() < 2 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("together /a", answers.get("/a"));
            assertEquals("together /b", answers.get("/b"));
        } finally {
            // stop(0) closes the server at once without waiting for open exchanges, and the
            // finally runs it even when an assertion fails.
            server.stop(0);
        }
    }
}

/*
 * Stand-in SignalR client (see hubs/HubConnection for the protocol): the HTTP long-polling
 * requests, each a blocking call made off the main thread.
 */
package com.bralabex.signala.transport.longpolling;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LongPollingTransport {
    private static final int POLL_TIMEOUT_MS = 30000;

    public String negotiate(String url, String connectionData) throws IOException, JSONException {
        return request(url + "signalr/negotiate?connectionData=" + URLEncoder.encode(connectionData, "UTF-8"), null)
                .getString("ConnectionId");
    }

    public JSONObject poll(String url, String connectionId, long messageId) throws IOException, JSONException {
        return request(url + "signalr/poll?connectionId=" + connectionId + "&messageId=" + messageId, null);
    }

    public JSONObject send(String url, String connectionId, JSONObject message) throws IOException, JSONException {
        return request(url + "signalr/send?connectionId=" + connectionId, message.toString());
    }

    public void abort(String url, String connectionId) throws IOException, JSONException {
        request(url + "signalr/abort?connectionId=" + connectionId, "");
    }

    private JSONObject request(String address, String body) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(POLL_TIMEOUT_MS);
        conn.setReadTimeout(POLL_TIMEOUT_MS);
        try {
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + address);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buf.write(chunk, 0, n);
            }
            in.close();
            String text = buf.toString("UTF-8");
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            conn.disconnect();
        }
    }
}

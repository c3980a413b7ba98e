/*
 * Stand-in for the SignalR client library the app was built with, which no registry serves: a
 * real hub client over HTTP long polling to the URL it is given. Hub events, invoke results,
 * state changes and errors reach the app on the main thread, since its callbacks touch views.
 *
 * Protocol (all under <url>signalr/, bodies and answers JSON):
 *   GET  negotiate?connectionData=D        -> {"ConnectionId":"id"}
 *   GET  poll?connectionId=id&messageId=N  -> {"C":next N,"M":[{"H":hub,"M":event,"A":[args]}...]}
 *        held open by the server until a message with an index of N or more is there (or a
 *        while passes: then "M" is empty); the client polls again at once with the "C" it got.
 *   POST send?connectionId=id  {"H":hub,"M":method,"A":[args],"I":invocation id}
 *                                          -> {"I":id,"R":result} or {"I":id,"E":error}
 *   POST abort?connectionId=id             -> {} ; the server forgets the connection.
 * Sends go out one at a time, in the order Invoke was called. Stop() ends the connection quietly;
 * OnStateChanged reports Disconnected only when the connection is lost, before OnError.
 */
package com.bralabex.signala.hubs;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Handler;

import com.bralabex.signala.ConnectionState;
import com.bralabex.signala.transport.StateBase;
import com.bralabex.signala.transport.longpolling.LongPollingTransport;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HubConnection {
    private final String mUrl;
    private final String mConnectionData;
    private final LongPollingTransport mTransport;
    private final Handler mMainHandler;
    private final Map<String, HubProxy> mProxies = new HashMap<String, HubProxy>();
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    private final AtomicInteger mInvocationId = new AtomicInteger();
    private volatile ConnectionState mState = ConnectionState.Disconnected;
    private volatile String mConnectionId;

    public HubConnection(String url, Context context, LongPollingTransport transport, String connectionData) {
        mUrl = url.endsWith("/") ? url : url + "/";
        mConnectionData = connectionData;
        mTransport = transport;
        mMainHandler = new Handler(context.getMainLooper());
    }

    /** Called on the main thread when the state changes. */
    public void OnStateChanged(StateBase oldState, StateBase newState) {
    }

    /** Called on the main thread when the connection fails. */
    public void OnError(Exception exception) {
    }

    public IHubProxy CreateHubProxy(String hubName) throws OperationApplicationException {
        if (mState != ConnectionState.Disconnected) {
            throw new OperationApplicationException("A hub proxy can't be added once the connection has started");
        }
        HubProxy proxy = mProxies.get(hubName);
        if (proxy == null) {
            proxy = new HubProxy(hubName);
            mProxies.put(hubName, proxy);
        }
        return proxy;
    }

    public void Start() {
        setState(ConnectionState.Connecting);
        Thread poller = new Thread(new Runnable() {
            public void run() {
                try {
                    mConnectionId = mTransport.negotiate(mUrl, mConnectionData);
                    synchronized (HubConnection.this) {
                        if (mState != ConnectionState.Connecting) {
                            return; // stopped while connecting
                        }
                        setState(ConnectionState.Connected);
                    }
                    long messageId = 0;
                    while (mState == ConnectionState.Connected) {
                        JSONObject reply = mTransport.poll(mUrl, mConnectionId, messageId);
                        messageId = reply.optLong("C", messageId);
                        JSONArray messages = reply.optJSONArray("M");
                        for (int i = 0; messages != null && i < messages.length(); i++) {
                            dispatch(messages.getJSONObject(i));
                        }
                    }
                } catch (final Exception e) {
                    if (mState != ConnectionState.Disconnected) {
                        setState(ConnectionState.Disconnected);
                        onMain(new Runnable() {
                            public void run() {
                                OnError(e);
                            }
                        });
                    }
                }
            }
        }, "signalr-poll");
        poller.setDaemon(true);
        poller.start();
    }

    public synchronized void Stop() {
        if (mState == ConnectionState.Disconnected) {
            return;
        }
        final String connectionId = mConnectionId;
        mState = ConnectionState.Disconnected;
        mSender.execute(new Runnable() {
            public void run() {
                try {
                    if (connectionId != null) {
                        mTransport.abort(mUrl, connectionId);
                    }
                } catch (Exception e) {
                    // the server forgets idle connections by itself
                }
            }
        });
        mSender.shutdown();
    }

    private void setState(ConnectionState state) {
        final StateBase oldState = new StateBase(mState);
        final StateBase newState = new StateBase(state);
        mState = state;
        onMain(new Runnable() {
            public void run() {
                OnStateChanged(oldState, newState);
            }
        });
    }

    private void dispatch(JSONObject message) throws Exception {
        HubProxy proxy = mProxies.get(message.getString("H"));
        final HubOnDataCallback callback = proxy == null ? null : proxy.mEvents.get(message.getString("M"));
        final JSONArray args = message.optJSONArray("A");
        if (callback != null) {
            onMain(new Runnable() {
                public void run() {
                    if (mState == ConnectionState.Connected) {
                        callback.OnReceived(args == null ? new JSONArray() : args);
                    }
                }
            });
        }
    }

    private void onMain(Runnable r) {
        mMainHandler.post(r);
    }

    private class HubProxy implements IHubProxy {
        private final String mHubName;
        private final Map<String, HubOnDataCallback> mEvents = new HashMap<String, HubOnDataCallback>();

        HubProxy(String hubName) {
            mHubName = hubName;
        }

        public void On(String eventName, HubOnDataCallback callback) {
            mEvents.put(eventName, callback);
        }

        public void Invoke(final String method, Collection<?> args, final HubInvokeCallback callback) {
            final JSONObject message = new JSONObject();
            try {
                message.put("H", mHubName);
                message.put("M", method);
                message.put("A", new JSONArray(args));
                message.put("I", mInvocationId.incrementAndGet());
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            if (mState != ConnectionState.Connected) {
                final Exception notConnected = new IllegalStateException("Not connected: " + method);
                onMain(new Runnable() {
                    public void run() {
                        callback.OnError(notConnected);
                    }
                });
                return;
            }
            mSender.execute(new Runnable() {
                public void run() {
                    Exception error = null;
                    JSONObject reply = null;
                    try {
                        reply = mTransport.send(mUrl, mConnectionId, message);
                    } catch (Exception e) {
                        error = e;
                    }
                    final Exception failure = error != null ? error
                            : reply.has("E") ? new Exception(reply.optString("E")) : null;
                    final String result = reply == null ? null : reply.optString("R", null);
                    onMain(new Runnable() {
                        public void run() {
                            if (failure != null) {
                                callback.OnError(failure);
                            } else {
                                callback.OnResult(true, result);
                            }
                        }
                    });
                }
            });
        }
    }
}

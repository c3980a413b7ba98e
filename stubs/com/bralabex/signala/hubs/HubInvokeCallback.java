/* Stand-in SignalR client (see HubConnection): the outcome of invoking a hub method. */
package com.bralabex.signala.hubs;

public interface HubInvokeCallback {
    void OnResult(boolean succeeded, String response);

    void OnError(Exception ex);
}

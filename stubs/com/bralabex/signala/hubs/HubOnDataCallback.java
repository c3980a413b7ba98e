/* Stand-in SignalR client (see HubConnection): receives the arguments of a hub event. */
package com.bralabex.signala.hubs;

import org.json.JSONArray;

public interface HubOnDataCallback {
    void OnReceived(JSONArray args);
}

/* Stand-in SignalR client (see HubConnection): one hub of a connection. */
package com.bralabex.signala.hubs;

import java.util.Collection;

public interface IHubProxy {
    void On(String eventName, HubOnDataCallback callback);

    void Invoke(String method, Collection<?> args, HubInvokeCallback callback);
}

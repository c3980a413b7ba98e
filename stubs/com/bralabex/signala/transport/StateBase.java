/* Stand-in SignalR client (see hubs/HubConnection): a state a connection is in. */
package com.bralabex.signala.transport;

import com.bralabex.signala.ConnectionState;

public class StateBase {
    private final ConnectionState mState;

    public StateBase(ConnectionState state) {
        mState = state;
    }

    public ConnectionState getState() {
        return mState;
    }
}

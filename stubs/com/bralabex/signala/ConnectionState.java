/* Stand-in SignalR client (see hubs/HubConnection): the states a connection goes through. */
package com.bralabex.signala;

public enum ConnectionState {
    Disconnected,
    Connecting,
    Connected
}

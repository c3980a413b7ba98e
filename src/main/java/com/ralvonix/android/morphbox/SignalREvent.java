/*
 * Callback contract for SignalR events: connection changes with their mode, status and playback
 * data as JSON arrays, upload and delete acknowledgements, errors and dialog requests.
 */
package com.ralvonix.android.morphbox;

import org.json.JSONArray;

public interface SignalREvent
{
    void SignalRCallbackConnect(SignalRMode mode, Object o);

    void SignalRCallbackDisconnect(SignalRMode mode);

    void SignalRCallbackStatus(JSONArray jsonStatus);

    void SignalRCallbackPostUploadAck();

    void SignalRCallbackBeginUpload();
    
    void SignalRCallbackError(String error);
    
    void SignalRCallbackPostPlaybackInfo(JSONArray jsonBlob);

	void SignalRCallbackPostDelete(boolean b);

	void SignalRCallbackShowDialog(SignalRMode mode);
}

/*
 * Session kinds init can open; Recording and DeleteRecording add extra event subscriptions.
 */
package com.ralvonix.android.morphbox;

public enum SignalRMode {
    None,
    Recording,
    SaveRecording,
    DeleteRecording,
    PlayAudioInfo,
    IncrementDownloadCount,
    IncrementInstallCount,
    LaunchFromExternalURL
}

package com.google.android.gms.cast;

import android.util.Log;

/**
 * Stand-in for Google Cast's remote display service (play-services-cast is not served here). It has
 * only the members that NotificationSettingsTask and RemoteDisplayStopListener call.
 */
public class CastRemoteDisplayLocalService {

    /** The settings last handed to zzb. */
    NotificationSettings notificationSettings;

    public static class NotificationSettings {
    }

    void zzb(NotificationSettings settings) {
        notificationSettings = settings;
    }

    void zzdo(String message) {
        Log.d("CastRemoteDisplay", message);
    }
}

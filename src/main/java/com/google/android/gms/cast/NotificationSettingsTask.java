/*
 * Runnable that, when run, passes the NotificationSettings captured at construction to the
 * service's zzb method, on whichever thread runs it.
 */
package com.google.android.gms.cast;

final class NotificationSettingsTask implements Runnable {

    private CastRemoteDisplayLocalService service;
    private CastRemoteDisplayLocalService.NotificationSettings settings;

    NotificationSettingsTask(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
        this.service = service;
        this.settings = settings;
    }

    @Override
    public final void run() {
        this.service.zzb(this.settings);
    }
}

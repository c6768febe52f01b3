/*
 * Checks under Robolectric the two Cast callbacks against the service: NotificationSettingsTask
 * must store its settings on the service, and RemoteDisplayStopListener must log under the
 * CastRemoteDisplay tag whether the stop task succeeded, clearing the settings after a success.
 */
package com.google.android.gms.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CastCallbacksTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh service.
     */
    private final CastRemoteDisplayLocalService service = new CastRemoteDisplayLocalService();

    private String lastMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CastRemoteDisplay");
        // The newest entry for the tag is last; this throws if nothing was logged under it.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void notificationSettingsTaskHandsItsSettingsToTheService() {
        CastRemoteDisplayLocalService.NotificationSettings settings = new CastRemoteDisplayLocalService.NotificationSettings();
        new NotificationSettingsTask(service, settings).run();
        assertSame(settings, service.notificationSettings);
    }

    @Test
    public void stopListenerReportsTheOutcomeThenClearsTheSettings() {
        service.notificationSettings = new CastRemoteDisplayLocalService.NotificationSettings();
        new RemoteDisplayStopListener(service).onComplete(Tasks.<Void>forResult(null));
        assertEquals("remote display stopped", lastMessage());
        assertNull(service.notificationSettings);

        // Tasks.forException gives an already completed, failed task, which must produce the
        // failure message.
        new RemoteDisplayStopListener(service).onComplete(Tasks.<Void>forException(new Exception("lost")));
        assertEquals("Unable to stop the remote display, result unsuccessful", lastMessage());
    }
}

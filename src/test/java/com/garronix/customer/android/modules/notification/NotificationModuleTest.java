/*
 * Runs NotificationModule's calls in one sequence against Robolectric's shadow
 * NotificationManager. The sequence checks permission before and after notifications are disabled,
 * shows and updates a notification with id 7, closes it, refuses an empty id and opens the
 * notification settings page. Each call answers through its own Answer, whose value or message is
 * compared right after the call, so the module answers synchronously here. Results are joined into
 * one string per assertion so a failure shows all values at once.
 */
package com.garronix.customer.android.modules.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationModuleTest {

    @Test
    public void downloadNotificationIsShownUpdatedAndClosed() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationModule module = new NotificationModule(new ReactApplicationContext(app));

        Answer allowed = new Answer();
        module.checkNotificationPermission(allowed);
        // Notifications start enabled in the shadow, so the first check answers true and the
        // second false.
        shadowOf(manager).setNotificationsEnabled(false);
        Answer refused = new Answer();
        module.checkNotificationPermission(refused);
        assertEquals("true false", allowed.value() + " " + refused.value());

        Answer shown = new Answer();
        // The string id 7 becomes integer notification id 7, which is how getNotification(7) finds
        // it.
        module.showNotification("7", "下载", "bundle", shown);
        Answer updated = new Answer();
        module.updateNotificationProgress("7", 42, updated);
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("succ succ", shown.value() + " " + updated.value());
        // Progress 42 shows up twice: as the EXTRA_PROGRESS integer and as the info text 42%.
        assertEquals("下载 bundle 42 42%", notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                + notification.extras.getInt(Notification.EXTRA_PROGRESS) + " "
                + notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
        // The channel the notification uses must have low importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                manager.getNotificationChannel(notification.getChannelId()).getImportance());

        Answer closed = new Answer();
        module.closeNotification("7", closed);
        assertNull(shadowOf(manager).getNotification(7));
        Answer missingId = new Answer();
        // An empty id is refused with the message "The params cannot be null!!" even though it
        // isn't null.
        module.showNotification("", "下载", "bundle", missingId);
        assertEquals("succ The params cannot be null!!", closed.value() + " " + missingId.message);

        module.gotoNotificationSettingPage();
        // The shadow records the started intent instead of opening a screen, and the package extra
        // must name this app.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS " + app.getPackageName(),
                settings.getAction() + " " + settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }
}

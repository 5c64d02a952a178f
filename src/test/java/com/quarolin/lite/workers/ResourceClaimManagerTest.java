package com.quarolin.lite.workers;

import android.app.NotificationManager;
import android.content.Context;

import com.quarolin.lite.App;
import com.quarolin.lite.notifications.NotificationsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResourceClaimManagerTest {

    @Test
    public void aClaimIsHeldByOneOwnerUntilItReleasesItOrItExpires() {
        ResourceClaimManager claims = ResourceClaimManager.getInstance();
        assertEquals(Arrays.asList(1, 2), claims.claimPushNotifications(Arrays.asList(1, 2), "a", 60000));
        assertEquals(Collections.singletonList(3), claims.claimPushNotifications(Arrays.asList(2, 3), "b", 60000));
        assertEquals(Collections.emptyList(), claims.claimPushNotifications(Collections.singletonList(1), "a", 60000));

        claims.releasePushNotificationClaims(Collections.singletonList(2), "b");
        assertEquals(Collections.emptyList(), claims.claimPushNotifications(Collections.singletonList(2), "c", 60000));
        claims.releasePushNotificationClaims(Collections.singletonList(2), "a");
        assertEquals(Collections.singletonList(2), claims.claimPushNotifications(Collections.singletonList(2), "c", 60000));

        // each kind of resource has its own claims
        assertEquals(Collections.singletonList(1), claims.claimPicturesForUpload(Collections.singletonList(1), "u", 60000));
        assertEquals(Collections.singletonList(1), claims.claimPicturesForDelete(Collections.singletonList(1), "d", 0));
        assertEquals(Collections.singletonList(1), claims.claimPicturesForDelete(Collections.singletonList(1), "e", 60000));
        claims.expireStaleUploadClaims(System.currentTimeMillis());
        assertEquals(Collections.emptyList(), claims.claimPicturesForUpload(Collections.singletonList(1), "v", 60000));
    }

    @Test
    public void notificationsAnotherWorkerHoldsWaitForItsRelease() {
        NotificationsManager.saveNotification(Map.of("E", "A", "M", "News", "S", "albums"));
        List<Integer> ids = Collections.singletonList(App.getInstance().getDatabase().getPushNotifications().get(0).getId());
        ResourceClaimManager.getInstance().claimPushNotifications(ids, "NotificationsWorker-other", 60000);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationsManager.dispatchPushNotifications();
        assertNull(shadowOf(nm).getNotification(NotificationsManager.ANNOUNCEMENT_NOTIF_ID));
        assertEquals(1, App.getInstance().getDatabase().getPushNotifications().size());

        ResourceClaimManager.getInstance().releasePushNotificationClaims(ids, "NotificationsWorker-other");
        NotificationsManager.dispatchPushNotifications();
        assertNotNull(shadowOf(nm).getNotification(NotificationsManager.ANNOUNCEMENT_NOTIF_ID));
        assertEquals(0, App.getInstance().getDatabase().getPushNotifications().size());
    }
}

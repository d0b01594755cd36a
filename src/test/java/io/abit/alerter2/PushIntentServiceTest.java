/*
 * Checks the push path end to end: a stored user receives the client id, the next
 * SummaryListActivity load carries it to the server, and a payload becomes a notification.
 */
package io.abit.alerter2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.igexin.sdk.message.GTTransmitMessage;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushIntentServiceTest extends ServerTest {

    @Test
    public void clientIdIsSentWithSummariesAndMessagesAreNotified() throws Exception {
        logIn();
        PushIntentService service = Robolectric.buildService(PushIntentService.class).create().get();

        // The service serves as its own context, as the SDK's callbacks supply one.
        service.onReceiveClientId(service, "cid-42");
        assertEquals("cid-42", Util.getLoginUser(context).PushId);
        SummaryListActivity activity = Robolectric.buildActivity(SummaryListActivity.class).setup().get();
        waitFor(() -> !activity.mSwipeRefresh.isRefreshing());
        // Reading the server's copy of the user after the summary load shows that the id was sent
        // with that request.
        assertEquals("cid-42", server.data.Users.get(0).PushId);

        // UTF-8 JSON, as onReceiveMessageData expects; text becomes the notification text and
        // badge its number.
        byte[] payload = "{\"text\":\"新的负面舆情 2 条\",\"badge\":2}".getBytes(StandardCharsets.UTF_8);
        service.onReceiveMessageData(service, new GTTransmitMessage(payload));

        NotificationManager manager = (NotificationManager) context.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("新的负面舆情 2 条", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, notification.number);
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}

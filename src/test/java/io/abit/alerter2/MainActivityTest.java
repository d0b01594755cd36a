/*
 * Exercises MainActivity from the launcher intent against the local AlerterServer. start() builds
 * the activity through setup. logInAs types a pair, taps log in, and waits until a toast appears
 * or the activity finishes, which covers both outcomes of LoginTask. The tests check push setup
 * and routing by stored user, that a good login is stored, and the three messages for an empty
 * field, a wrong pair and an unreachable server.
 */
package io.abit.alerter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ServerTest {

    MainActivity start() {
        // Uses the intent the system would send at launch rather than a bare one.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    void logInAs(MainActivity activity, String userName, String password) throws InterruptedException {
        // Reset so that each call waits for a new toast instead of ending on the previous one.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.edit_user_name)).setText(userName);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        // An empty field shows its toast at once on the main thread, so in that case the wait ends
        // immediately.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || activity.isFinishing());
    }

    @Test
    public void startSetsUpPushAndShowsLoginOrSummaries() {
        MainActivity activity = start();

        Application application = (Application) context;
        // The services are checked in the order onCreate starts them: first the push service from
        // initialize, then PushIntentService from its registration.
        assertEquals(Alerter2PushService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
        assertEquals(PushIntentService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.btn_login).isShown());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With a user stored, a new launch skips the form, starts SummaryListActivity and
        // finishes.
        logIn();
        activity = start();
        assertEquals(SummaryListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goodPairIsStoredAndOpensSummaries() throws Exception {
        MainActivity activity = start();

        logInAs(activity, "demo", "demo123");

        // token-demo-1001 is the sample user's token, which reaches storage only through the
        // server's answer.
        assertEquals("token-demo-1001", Util.getLoginUser(context).Token);
        assertEquals(SummaryListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldWrongPairAndFailureSaySoAndStay() throws Exception {
        MainActivity activity = start();

        logInAs(activity, "demo", "");
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());

        // The server answers 403 for this pair.
        logInAs(activity, "demo", "wrong");
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());

        // With the server stopped, the connection fails before any status is read, so the general
        // message is shown.
        server.stop();
        logInAs(activity, "demo", "demo123");
        assertEquals("登录失败，请稍后再试", ShadowToast.getTextOfLatestToast());

        // None of the three attempts may store a user or leave the login screen.
        assertNull(Util.getLoginUser(context));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}

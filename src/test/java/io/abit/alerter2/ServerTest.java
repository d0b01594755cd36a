package io.abit.alerter2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.TextView;

import io.abit.alerter2.object.User;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AlerterServer;

/**
 * Base of the tests that talk to the server's stand-in: it runs with the sample data on a loopback
 * port, and the app's server setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    AlerterServer server;
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = new AlerterServer(Paths.get("stubs/server/sample-data.json"));
        System.setProperty(Util.SERVER_PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(Util.SERVER_PROPERTY);
    }

    /** Stores the sample user as a successful log-in does. */
    void logIn() {
        AlerterServer.Account account = server.data.Users.get(0);
        User user = new User();
        user.UserName = account.UserName;
        user.Uid = account.Uid;
        user.Token = account.Token;
        Util.saveLoginUser(context, user);
    }

    /** Runs the main looper until the condition holds, as background tasks finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A user's pull down on a list's refresh layout. */
    static void pullDown(SwipeRefreshLayout view) throws ReflectiveOperationException {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 900; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 900, 0));
        // The refresh starts at the end of the spinner's view animation, which runs only as a real
        // screen draws it: end it as that draw would.
        Field endOfSpinner = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        endOfSpinner.setAccessible(true);
        ((Animation.AnimationListener) endOfSpinner.get(view)).onAnimationEnd(null);
    }

    /** A user's drags upwards on a list until it shows its last row, its footer. */
    static void scrollToEnd(RecyclerView list) {
        float x = list.getWidth() / 2f;
        for (int drags = 0; drags == 0 || (drags < 20 && list.canScrollVertically(1)); drags++) {
            long time = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 300, 0));
            for (int step = 1; step <= 10; step++) {
                list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 16, MotionEvent.ACTION_MOVE, x, 300 - step * 20, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + 176, MotionEvent.ACTION_UP, x, 100, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    /** What a list's footer row shows. */
    static String footerText(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        int footer = adapter.getItemCount() - 1;
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(footer));
        adapter.bindViewHolder(holder, footer);
        return ((TextView) holder.itemView.findViewById(R.id.display_text)).getText().toString();
    }
}

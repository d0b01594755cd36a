package io.abit.alerter2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.AlerterServer;

/**
 * The start (not a test): runs the app in Robolectric, its host here, as a user would, against the
 * server's stand-in with its sample data. It opens MainActivity from the launcher intent, types the
 * sample user's name and password, taps log in, then prints what the summary screen shows and
 * saves a picture of it as target/summary-screen.png. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AlerterServer server = new AlerterServer(Paths.get("stubs/server/sample-data.json"));
        System.setProperty(Util.SERVER_PROPERTY, server.baseUrl());
        try {
            MainActivity login = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            ((EditText) login.findViewById(R.id.edit_user_name)).setText("demo");
            ((EditText) login.findViewById(R.id.edit_password)).setText("demo123");
            login.findViewById(R.id.btn_login).performClick();
            while (shadowOf(login).peekNextStartedActivity() == null) {
                idle();
            }
            SummaryListActivity summary = Robolectric.buildActivity(SummaryListActivity.class,
                    shadowOf(login).getNextStartedActivity()).setup().get();
            while (summary.mSwipeRefresh.isRefreshing()) {
                idle();
            }

            System.out.println("== " + summary.getTitle());
            print(summary.mArticleList, "");

            View screen = summary.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (OutputStream out = new FileOutputStream("target/summary-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: target/summary-screen.png");
        } finally {
            server.stop();
        }
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the texts that a row shows, a nested list's rows indented. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            RecyclerView.Adapter adapter = list.getAdapter();
            for (int position = 0; position < adapter.getItemCount(); position++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
                adapter.bindViewHolder(holder, position);
                print(holder.itemView, indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
    }
}

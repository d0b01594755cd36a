/*
 * Runs SummaryListActivity under Robolectric against the server that the base test class provides,
 * with a user logged in before each test. Each test calls open() first, which builds the activity
 * and blocks until the swipe-refresh spinner stops, so the first page of daily summaries has
 * arrived before any assertion. Tests that change server options such as page size or latest APK
 * version do so before open(), because the first load already reads them. refresh() and scrolling
 * then query the same server again, and card() reads a day card of the outer list by adapter
 * position.
 */
package io.abit.alerter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.abit.alerter2.object.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SummaryListActivityTest extends ServerTest {

    /**
     * Set by open(); every test calls open() before touching it.
     */
    SummaryListActivity activity;

    @Before
    public void logInUser() {
        // Runs before every test so the activity starts with a saved login user;
        // failuresKeepTheListAndSaySo later edits that same saved user.
        logIn();
    }

    void open() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible, but the list loads
        // asynchronously, hence the wait on the spinner.
        activity = Robolectric.buildActivity(SummaryListActivity.class).setup().get();
        waitFor(() -> !activity.mSwipeRefresh.isRefreshing());
    }

    void refresh() throws Exception {
        // Cleared so that getTextOfLatestToast afterwards can only report a toast raised by this
        // refresh.
        ShadowToast.reset();
        // SwipeRefreshLayout starts no refresh while its child can still scroll up, so the list is
        // brought back to the top and the looper idled before the pull.
        activity.mArticleList.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        pullDown(activity.mSwipeRefresh);
        waitFor(() -> !activity.mSwipeRefresh.isRefreshing());
    }

    View card(int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
        // works only for cards on screen; the tests use position 0.
        return activity.mArticleList.findViewHolderForAdapterPosition(position).itemView;
    }


    @Test
    public void firstPageShowsACardADay() throws Exception {
        open();

        // With the default page size of seven days, every day in the sample data fits on the first
        // page, so all five load at once.
        assertEquals(5, activity.dailySummaryList.size());
        View card = card(0);
        assertTrue(((TextView) card.findViewById(R.id.summary_date)).getText().toString().startsWith("12月14日"));
        assertEquals("相关舆情4条 | 负面消息3条", ((TextView) card.findViewById(R.id.html_description)).getText().toString());
        assertEquals("查看全部", ((TextView) card.findViewById(R.id.btn_list_item)).getText().toString());
        RecyclerView messages = card.findViewById(R.id.article_list);
        assertEquals(3, messages.getAdapter().getItemCount());
        View first = messages.getChildAt(0);
        assertEquals("市民热议新开通的地铁线路早高峰拥挤问题", ((TextView) first.findViewById(R.id.id_text)).getText().toString());
        assertEquals("城市生活观察", ((TextView) first.findViewById(R.id.source_name)).getText().toString());
        // Expected logo of each of the first three messages in display order, checked by the
        // drawable resource it was created from.
        int[] icons = {R.drawable.ico_wechat_small, R.drawable.ico_sina_small, R.drawable.ico_webpage_small};
        for (int i = 0; i < icons.length; i++) {
            ImageView logo = messages.getChildAt(i).findViewById(R.id.source_logo);
            assertEquals(icons[i], shadowOf(logo.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void scrollingLoadsOlderDaysUntilAnEmptyPageAndRefreshStartsAgain() throws Exception {
        // With two days a page the five days arrive as pages of two, two and one, and a further
        // request returns an empty page.
        server.summaryPageSize = 2;
        open();
        assertEquals(2, activity.dailySummaryList.size());

        scrollToEnd(activity.mArticleList);
        waitFor(() -> !activity.isLoading);
        assertEquals(4, activity.dailySummaryList.size());
        assertEquals(20261211, activity.dailySummaryList.get(3).Date);
        assertEquals("上拉加载更多数据", footerText(activity.mArticleList));

        // The first of these scrolls loads the last single day; the second gets the empty page,
        // which switches the footer text to say all data is loaded.
        scrollToEnd(activity.mArticleList);
        waitFor(() -> !activity.isLoading);
        scrollToEnd(activity.mArticleList);
        waitFor(() -> !activity.isLoading);
        assertEquals(5, activity.dailySummaryList.size());
        assertEquals("已加载显示所有数据", footerText(activity.mArticleList));

        // A notification is posted here so the test can show that refreshing clears it, as the
        // zero count below checks.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        notificationManager.notify(7, new Notification());
        refresh();
        // Refresh starts again from the newest page, dropping the older days loaded by scrolling,
        // and scrolling then loads the next page as before.
        assertEquals(2, activity.dailySummaryList.size());
        assertEquals(0, shadowOf(notificationManager).size());
        scrollToEnd(activity.mArticleList);
        waitFor(() -> !activity.isLoading);
        assertEquals(4, activity.dailySummaryList.size());
    }

    @Test
    public void tappingAMessageHighlightsItAndOpensItsUrl() throws Exception {
        open();
        RecyclerView messages = card(0).findViewById(R.id.article_list);

        messages.getChildAt(1).performClick();
        // Idling the main looper lets the work posted by the click run before the started intent
        // and backgrounds are read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://news.example/article/m02", viewer.getDataString());
        int highlight = activity.getResources().getColor(R.color.colorBackgroundHighlight);
        assertEquals(highlight, ((ColorDrawable) messages.getChildAt(1).getBackground()).getColor());
        // Only the tapped row takes the highlight colour; its neighbour keeps another.
        assertFalse(highlight == ((ColorDrawable) messages.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void viewAllOpensTheDaysArticles() throws Exception {
        open();

        card(0).findViewById(R.id.btn_list_item).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleListActivity.class.getName(), intent.getComponent().getClassName());
        // The card's day is passed to ArticleListActivity as the int extra AlertListDate.
        assertEquals(20261214, intent.getIntExtra("AlertListDate", 0));
    }

    @Test
    public void menuShowsVersionOffersUpgradeAndLogsOut() throws Exception {
        open();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Menu items by index: 0 shows the version name and code, 1 is the upgrade entry, 2 logs
        // out the named user.
        assertEquals("版本: 1.0 (1)", menu.getItem(0).getTitle().toString());
        assertTrue(menu.getItem(1).isVisible());
        assertEquals("退出登录 demo", menu.getItem(2).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.action_upgrade_app);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://alerter.example/yq/Home/Apps?ver=2&type=android", download.getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_log_out);
        // Log-out asks for confirmation first; pressing the positive button and idling the looper
        // runs the handler that clears the user and opens MainActivity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Util.getLoginUser(context));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeIsHiddenWhenTheServerHasNoNewerVersion() throws Exception {
        // A latest version of 1 equals the build's version code shown in the menu title, so no
        // upgrade is offered.
        server.data.LatestApkVersion = 1;
        open();

        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(1).isVisible());
    }

    @Test
    public void failuresKeepTheListAndSaySo() throws Exception {
        server.summaryPageSize = 2;
        open();

        User user = Util.getLoginUser(context);
        // A token the server does not know gets a refusal status back instead of a list.
        user.Token = "expired";
        Util.saveLoginUser(context, user);
        refresh();
        assertEquals("数据加载失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.dailySummaryList.size());

        // Under this base path no request matches a route on the server, so it answers with an
        // HTTP error.
        System.setProperty(Util.SERVER_PROPERTY, server.baseUrl() + "missing/");
        refresh();
        assertEquals("数据加载失败，请稍后再试", ShadowToast.getTextOfLatestToast());

        // With the server stopped, the request fails to connect at all; each of the three failures
        // shows the same toast and keeps the two loaded days.
        server.stop();
        refresh();
        assertEquals("数据加载失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.dailySummaryList.size());
        // The adapter holds one more item than there are loaded days.
        assertEquals(3, activity.mArticleList.getAdapter().getItemCount());
    }

    @Test
    public void backMovesTheAppToTheBack() throws Exception {
        open();

        // Back finishes this activity rather than leaving it in the stack.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }
}

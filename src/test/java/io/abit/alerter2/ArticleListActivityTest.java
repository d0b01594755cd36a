/*
 * Drives ArticleListActivity against the local AlerterServer and its sample data, with a user
 * stored before each test. open() starts the screen for the day 20261214 and waits until
 * refreshing and loading have both stopped. refresh and loadMore reproduce a user's pull-down and
 * scroll to the end, then wait the same way. The tests cover paging by offset, keeping the day
 * across recreation, the negative-only switch and its rollback on failure, keeping the list when a
 * refresh fails, and what a tap does on phone-sized and large screens.
 */
package io.abit.alerter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import io.abit.alerter2.object.AlertMessageItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.AlerterServer;

public class ArticleListActivityTest extends ServerTest {

    /**
     * Kept so that a test can recreate the same activity.
     */
    ActivityController<ArticleListActivity> controller;
    ArticleListActivity activity;

    @Before
    public void logInUser() {
        logIn();
    }

    void open() throws InterruptedException {
        // AlertListDate is a yyyyMMdd integer; the tests expect the title for 20261214 to begin
        // with 12月14日.
        Intent intent = new Intent(context, ArticleListActivity.class).putExtra("AlertListDate", 20261214);
        controller = Robolectric.buildActivity(ArticleListActivity.class, intent).setup();
        activity = controller.get();
        waitForLoad();
    }

    void waitForLoad() throws InterruptedException {
        // Waits for both the refresh spinner and the activity's isLoading flag to clear, which
        // covers loads started by a pull-down and by scrolling.
        waitFor(() -> !activity.mSwipeRefresh.isRefreshing() && !activity.isLoading);
    }

    void refresh() throws Exception {
        // Cleared so that any toast found afterwards must come from this refresh.
        ShadowToast.reset();
        // A pull-down refreshes only while the list can no longer scroll up, so the list is
        // scrolled back to the top and laid out first.
        activity.mArticleList.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        pullDown(activity.mSwipeRefresh);
        waitForLoad();
    }

    void loadMore() throws InterruptedException {
        scrollToEnd(activity.mArticleList);
        waitForLoad();
    }

    List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (AlertMessageItem item : activity.activityAlertList) {
            ids.add(item.Id);
        }
        return ids;
    }

    @Test
    public void pagesOfTheDayLoadByOffsetAndRefreshStartsAgain() throws Exception {
        // With a page size of 2 and four messages on the day, the first page is m04 and m03, the
        // second is m02 and m01, and a third request brings nothing, after which the footer says
        // everything is shown.
        server.alertPageSize = 2;
        open();
        assertTrue(activity.getTitle().toString().startsWith("12月14日"));
        assertEquals(List.of("m04", "m03"), ids());

        loadMore();
        assertEquals(List.of("m04", "m03", "m02", "m01"), ids());
        assertEquals("上拉加载更多数据", footerText(activity.mArticleList));

        loadMore();
        assertEquals(4, ids().size());
        assertEquals("已加载显示所有数据", footerText(activity.mArticleList));

        // A refresh must start again from the first page and replace the list rather than append
        // to it.
        refresh();
        assertEquals(List.of("m04", "m03"), ids());
        loadMore();
        assertEquals(4, ids().size());
    }

    @Test
    public void theDayStaysWhenTheScreenIsRecreated() throws Exception {
        open();

        // recreate() destroys and rebuilds the activity as a configuration change does; the new
        // instance must still show the same day and all four messages.
        activity = controller.recreate().get();
        waitForLoad();

        assertTrue(activity.getTitle().toString().startsWith("12月14日"));
        assertEquals(List.of("m04", "m03", "m02", "m01"), ids());
    }

    @Test
    public void scrollingWhileTheSwitchReloadsShowsTheEmptiedList() throws Exception {
        // Moves every sample message to the tested day so the list is long enough to scroll, and
        // counts the messages at or above the server's negative threshold.
        int negative = 0;
        for (AlerterServer.Message message : server.data.Messages) {
            message.Date = 20261214;
            negative += message.NegativeScore >= AlerterServer.NEGATIVE_SCORE ? 1 : 0;
        }
        open();
        assertTrue(activity.mArticleList.canScrollVertically(1));

        // The scroll to the end happens while the switch's reload is still running; the list must
        // end up holding exactly the negative messages, with no page of the old unfiltered list
        // appended.
        activity.switchNagetive.setChecked(true);
        scrollToEnd(activity.mArticleList);
        waitForLoad();

        assertEquals(negative, ids().size());
    }

    @Test
    public void negativeOnlySwitchReloadsAndIsKept() throws Exception {
        open();
        assertEquals(4, ids().size());

        activity.switchNagetive.setChecked(true);
        waitForLoad();
        // In the sample data, m03 is the only message of the day below the negative threshold.
        assertEquals(List.of("m04", "m02", "m01"), ids());
        assertTrue(Util.getLocalSettings(context).displayNagetiveMessageOnly);

        // A fresh instance must read the stored setting, so the switch starts checked and the list
        // is filtered.
        open();
        assertTrue(activity.switchNagetive.isChecked());
        assertEquals(3, ids().size());
    }

    @Test
    public void negativeOnlySwitchRollsBackWhenTheLoadFails() throws Exception {
        open();
        // With the server stopped, every request fails, so the switch change cannot load.
        server.stop();

        activity.switchNagetive.setChecked(true);
        waitForLoad();

        assertEquals("数据加载失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        // Both the switch and the stored setting must return to false.
        assertFalse(activity.switchNagetive.isChecked());
        assertFalse(Util.getLocalSettings(context).displayNagetiveMessageOnly);
    }

    @Test
    public void failedRefreshKeepsTheList() throws Exception {
        open();
        server.stop();

        refresh();

        assertEquals("数据加载失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        // The four rows loaded before the failed refresh must remain.
        assertEquals(4, ids().size());
    }

    @Test
    public void tappingAMessageHighlightsItAndOpensItsUrl() throws Exception {
        open();

        // The first row is m04, the newest message.
        activity.mArticleList.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // Expects a VIEW intent for m04's URL, and the tapped row's background set to the
        // highlight color.
        assertEquals("https://news.example/article/m04", viewer.getDataString());
        assertEquals(activity.getResources().getColor(R.color.colorBackgroundHighlight),
                ((ColorDrawable) activity.mArticleList.getChildAt(0).getBackground()).getColor());
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    public void onALargeScreenATapShowsTheMessageInThePane() throws Exception {
        open();

        activity.mArticleList.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TextView text = activity.findViewById(R.id.article_detail_container).findViewById(R.id.article_detail_text);
        assertEquals("市政府发布冬季供暖保障措施", text.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upClosesTheScreen() throws Exception {
        open();

        // Pressing Up (android.R.id.home) must finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertTrue(activity.isFinishing());
    }
}

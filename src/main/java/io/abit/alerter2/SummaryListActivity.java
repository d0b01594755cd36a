/*
 * Shows a paged, pull-to-refresh list of daily alert summaries for the logged-in user, with each
 * day holding a nested list of its messages. GetAlertTask posts the user's credentials and a
 * beforeDate cursor to the summary endpoint and parses the JSON reply with Gson. On the UI thread
 * it then either replaces or extends dailySummaryList, which DailySummaryListRecyclerViewAdapter
 * shares by reference. A swipe refresh starts again from the initial cursor, and scrolling to the
 * footer row appends the next page. The listeners, the task and both adapters share the fields
 * isAppend, isLoading, noMoreArticle, beforeDate and load_more_status, and the task also reads
 * them on its background thread.
 */
package io.abit.alerter2;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;

import io.abit.alerter2.data.AlertData;
import io.abit.alerter2.object.AlertDailySummaryItem;
import io.abit.alerter2.object.AlertDataPack;
import io.abit.alerter2.object.AlertMessageItem;
import io.abit.alerter2.object.User;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SummaryListActivity extends AppCompatActivity {

    RecyclerView mArticleList;
    SwipeRefreshLayout mSwipeRefresh;
    DailySummaryListRecyclerViewAdapter mArticleAdapter;
    int screenWidth;
    /**
     * Starting cursor, an integer in the yyyyMMdd form that Util.intYYYYMMddToDate reads, later
     * than any loaded day, so every received Date lowers beforeDate below it through Math.min.
     */
    final int initialBeforeDate = 20301231;
    /**
     * The adapter holds this same list object, so the task's clear and add calls show up after a
     * notify; it is changed only in onPostCreate and onPostExecute, both on the UI thread.
     */
    final List<AlertDailySummaryItem> dailySummaryList = new ArrayList<>();
    /**
     * Paging cursor sent as beforeDate; it is reset to initialBeforeDate for a non-append load and
     * lowered to the smallest Date of each received day.
     */
    int beforeDate = initialBeforeDate;
    /**
     * Latest version code from the last successful reply; onPrepareOptionsMenu shows the upgrade
     * item only when the installed code is lower.
     */
    int latestApkVersion = 0;
    /**
     * Set when a reply has an empty summary list; it blocks scroll-triggered loads and switches
     * the footer to LOADING_END until a swipe refresh clears it.
     */
    boolean noMoreArticle = false;
    boolean mTwoPane = false;
    /**
     * True while a GetAlertTask is running; it is cleared at the end of onPostExecute, and the
     * scroll listener starts no append while it is set.
     */
    boolean isLoading = false;
    /**
     * Chooses between appending the next page (true) and replacing the list from the initial
     * cursor (false); the scroll listener sets it and swipe refresh clears it.
     */
    boolean isAppend = false;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;//底部FootView

    /**
     * Footer states, stored in load_more_status and read by the footer binding of both adapters.
     */
    public static final int PULLUP_LOAD_MORE = 0;//上拉加载更多
    public static final int LOADING_MORE = 1;//正在加载中
    public static final int LOADING_END = 2;//没有更多

    /**
     * Shared footer state, written by either adapter's changeMoreStatus.
     */
    private int load_more_status = PULLUP_LOAD_MORE;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        ActionBar bar = getSupportActionBar();
        if(bar != null) {
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setDisplayShowHomeEnabled(true);
            bar.setHomeButtonEnabled(false);
        }

        mArticleList = (RecyclerView) findViewById(R.id.article_list);
        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_article);

        mArticleAdapter = new DailySummaryListRecyclerViewAdapter(this, dailySummaryList, mTwoPane);
        mArticleList.setAdapter(mArticleAdapter);

        initPullRefresh();
        initLoadMoreListener();

        // Starts the push SDK with Alerter2PushService when the screen is created; finish and
        // onResume initialize it again with MainActivity.userPushService, so that service is the
        // one in use after any resume.
        com.igexin.sdk.PushManager.getInstance().initialize(this.getApplicationContext(), Alerter2PushService.class);

        // Register the pushService to receive message
        com.igexin.sdk.PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), PushIntentService.class);

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        // setRefreshing(true) only shows the spinner and does not call the refresh listener, so
        // the first load is started by hand. isAppend is still false here, so the task resets the
        // cursor and onPostExecute replaces the list.
        super.onPostCreate(savedInstanceState);
        //手动显示加载动画
        mSwipeRefresh.setRefreshing(true);

        dailySummaryList.clear();
        (new GetAlertTask()).execute((String) null);
    }

    @Override
    public void finish() {

        // Register the pushService to receive message
        com.igexin.sdk.PushManager.getInstance().initialize(this.getApplicationContext(), MainActivity.userPushService);
        com.igexin.sdk.PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), PushIntentService.class);

        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        com.igexin.sdk.PushManager.getInstance().initialize(this.getApplicationContext(), MainActivity.userPushService);

        // Register the pushService to receive message
        com.igexin.sdk.PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), PushIntentService.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_summary, menu);

        // Menu items are looked up by position, so index 0 (version), 1 (upgrade) and 2 (log out)
        // must keep this order in R.menu.menu_summary.
        MenuItem miVersion = menu.getItem(0);
        miVersion.setTitle("版本: " + Util.getFullVersionString(getApplicationContext()));

        MenuItem miLogout = menu.getItem(2);
        miLogout.setTitle("退出登录 " + Util.getLoginUser(this).UserName);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Evaluated again after each load, because onPostExecute calls invalidateOptionsMenu once
        // latestApkVersion may have changed.
        MenuItem miUpgrade = menu.getItem(1);
        if(Util.getVersionCode(getApplicationContext()) < latestApkVersion) {
            miUpgrade.setVisible(true);
        }
        else {
            miUpgrade.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_log_out) {
            // Logout runs only from the positive button; the negative button just closes the
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(SummaryListActivity.this);
            builder.setPositiveButton("确认退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Util.logout(SummaryListActivity.this);
                }
            });
            builder.setNegativeButton("保持登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setTitle("确认");
            builder.setMessage("确认要退出登录吗？");
            builder.show();
            return true;
        }
        else if(id == R.id.action_upgrade_app) {
            // Opens the app download page in an external viewer; this branch does not return true,
            // so control falls through to the superclass handler.
            Uri uri = Uri.parse("https://alerter.example/yq/Home/Apps?ver=2&type=android");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // moveTaskToBack(false) acts only when this activity is the task root; either way super
        // then finishes the activity, which also runs the push setup in finish.
        moveTaskToBack(false);
        super.onBackPressed();
    }

    private void initPullRefresh() {
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh starts over: clearing isAppend makes the task reset beforeDate,
                // and clearing noMoreArticle allows scroll loading again. isLoading is not checked
                // on this path.
                isAppend = false;
                noMoreArticle = false;
                (new GetAlertTask()).execute((String) null);
            }
        });
    }

    private void initLoadMoreListener() {
        mArticleList.setOnScrollListener(new RecyclerView.OnScrollListener() {

            // Last fully visible adapter position; onScrolled updates it and onScrollStateChanged
            // reads it once scrolling stops.
            int lastVisibleItem;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more only when scrolling has settled, paging is not exhausted, no load is
                // running and the last fully visible row is the footer. For example, 3 days make 4
                // rows, so position 3 must be fully visible (3 + 1 == 4).
                if(newState == RecyclerView.SCROLL_STATE_IDLE && !noMoreArticle && !isLoading && lastVisibleItem + 1 == mArticleAdapter.getItemCount()) {
                    // The flags are set here on the UI thread before execute, so a later idle
                    // event cannot start a second append before this task runs.
                    isAppend = true;
                    isLoading = true;
                    mArticleAdapter.changeMoreStatus(LOADING_MORE);
                    (new GetAlertTask()).execute((String) null);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The cast requires the RecyclerView to use a LinearLayoutManager.
                lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
            }
        });
    }

    /**
     * Formats a millisecond timestamp as a two-digit month and day using the default time zone;
     * the year is dropped.
     */
    public String transDate(long timestamp) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date(timestamp));

        SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日");
        String dateString = formatter.format(calendar.getTime());
        return dateString;
    }

    /**
     * Adapter for the messages of one day, built anew for each bound summary row; it shows one row
     * per AlertMessageItem and opens an item when it is tapped.
     */
    public class ArticleListRecyclerViewAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final SummaryListActivity mParentActivity;
        private List<AlertMessageItem> articleList;
        private final boolean mTwoPane;
        /**
         * Id of the last item tapped in this adapter; the matching row gets the highlight color.
         */
        String selectedArticleId = "";

        ArticleListRecyclerViewAdapter(SummaryListActivity parent,
                                       List<AlertMessageItem> items,
                                       boolean twoPane) {
            articleList = items;
            mParentActivity = parent;
            mTwoPane = twoPane;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Picks the item layout or the footer layout from the view type that getItemViewType
            // returns.
            if(viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_list_content, parent, false);
                return new ItemViewHolder(view);
            }
            else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_list_foot, parent, false);
                return new FootViewHolder(view);
            }
        }

        @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            if(holder instanceof ItemViewHolder) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                AlertMessageItem item = articleList.get(position);
                itemHolder.mTextView.setText(item.Text);

                int iconId;
                // Domain values 10, 1 and 3 each have their own small icon; any other Domain gets
                // the web page icon.
                switch (item.Domain) {
                    case 10:
                        iconId = R.drawable.ico_wechat_small;
                        break;
                    case 1:
                        iconId = R.drawable.ico_sina_small;
                        break;
                    case 3:
                        iconId = R.drawable.ico_twitter_small;
                        break;
                    default:
                        iconId = R.drawable.ico_webpage_small;
                        break;
                }


                itemHolder.mSourceNameView.setText(item.Author);
                itemHolder.mSourceLogoView.setImageDrawable(getResources().getDrawable(iconId));

                // The item is stored as the view's tag, so the single shared mOnClickListener can
                // tell which item was tapped without a listener per row.
                View container = itemHolder.itemView.findViewById(R.id.article_item);
                container.setTag(item);
                container.setOnClickListener(mOnClickListener);

                // Highlight click item
                if(selectedArticleId.equals(item.Id)) {
                    container.setBackgroundColor(getResources().getColor(R.color.colorBackgroundHighlight));
                }
                else {
                    container.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
            }
            else if(holder instanceof FootViewHolder) {
                FootViewHolder footHolder = (FootViewHolder) holder;
                // The footer follows the activity-wide load_more_status; here LOADING_END hides
                // the whole footer panel.
                switch (load_more_status) {
                    case PULLUP_LOAD_MORE:
                        footHolder.llContainer.setVisibility(View.VISIBLE);
                        footHolder.displayText.setText("上拉加载更多...");
                        footHolder.pbLoadMore.setVisibility(View.GONE);
                        break;
                    case LOADING_MORE:
                        footHolder.llContainer.setVisibility(View.VISIBLE);
                        footHolder.displayText.setText("正在加载更多数据...");
                        footHolder.pbLoadMore.setVisibility(View.VISIBLE);
                        break;
                    case LOADING_END:
                        footHolder.llContainer.setVisibility(View.GONE);
                        footHolder.pbLoadMore.setVisibility(View.GONE);
                        break;
                }
            }
        }

        public class FootViewHolder extends RecyclerView.ViewHolder {
            public TextView displayText;//加载更多或者已经全部加载
            public LinearLayout llContainer;//整体内容
            public ProgressBar pbLoadMore;//正在加载更多的圆形progressbar
            public FootViewHolder(View itemView) {
                super(itemView);
                displayText = (TextView) itemView.findViewById(R.id.display_text);
                llContainer = (LinearLayout) itemView.findViewById(R.id.foot_view_panel);
                pbLoadMore = (ProgressBar) itemView.findViewById(R.id.pb_load_more);
            }
        }


        @Override
        public int getItemCount() {
            return articleList.size();
        }

        /**
         * Writes the activity's shared load_more_status, so this also changes what the summary
         * adapter's footer shows, then rebinds all rows.
         */
        public void changeMoreStatus(int status)
        {
            load_more_status = status;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {

            return TYPE_ITEM;
        }

        private final View.OnClickListener mOnClickListener = new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                // The tag was set in onBindViewHolder to the bound AlertMessageItem.
                AlertMessageItem item = (AlertMessageItem) view.getTag();
                // In two-pane mode the detail fragment is swapped in by Id; otherwise the tapped
                // row is highlighted and item.Url is opened with ACTION_VIEW.
                if (mTwoPane) {
                    Bundle arguments = new Bundle();
                    arguments.putString(ArticleDetailFragment.ARG_ITEM_ID, item.Id);
                    ArticleDetailFragment fragment = new ArticleDetailFragment();
                    fragment.setArguments(arguments);
                    mParentActivity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.article_detail_container, fragment)
                            .commit();
                } else {
                    selectedArticleId = item.Id;
                    // Rebinds every row so that the old highlight is cleared and the new one is
                    // drawn.
                    notifyDataSetChanged();

                    Uri uri = Uri.parse(item.Url);

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    SummaryListActivity.this.startActivity(intent);
                }
            }
        };

        class ItemViewHolder extends RecyclerView.ViewHolder {
            final TextView mTextView;
            final TextView mSourceNameView;
            final ImageView mSourceLogoView;


            ItemViewHolder(View view) {
                super(view);
                mTextView = (TextView) view.findViewById(R.id.id_text);
                mSourceNameView = (TextView) view.findViewById(R.id.source_name);
                mSourceLogoView = (ImageView) view.findViewById(R.id.source_logo);

            }
        }
    }

    /**
     * Outer adapter over dailySummaryList: one row per day plus a trailing footer row whose text
     * follows the paging state.
     */
    public class DailySummaryListRecyclerViewAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final SummaryListActivity mParentActivity;
        private List<AlertDailySummaryItem> summaryList;
        private final boolean mTwoPane;

        DailySummaryListRecyclerViewAdapter(SummaryListActivity parent,
                                            List<AlertDailySummaryItem> items,
                                            boolean twoPane) {
            summaryList = items;
            mParentActivity = parent;
            mTwoPane = twoPane;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if(viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.daily_summary_list_content, parent, false);
                return new SummaryItemViewHolder(view);
            }
            else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_list_foot, parent, false);
                return new SummaryFootViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            if(holder instanceof SummaryItemViewHolder) {
                SummaryItemViewHolder itemHolder = (SummaryItemViewHolder) holder;
                final AlertDailySummaryItem summaryItem = summaryList.get(position);

                // summaryItem.Date is an integer date that Util converts; the format then shows
                // the month, the day and the weekday name in the default locale.
                Date summaryDate = Util.intYYYYMMddToDate(summaryItem.Date);
                DateFormat formatter = new SimpleDateFormat("M月d日EEEE");

                itemHolder.mSummaryDate.setText(formatter.format(summaryDate));

                // 渲染数据被包含的摘要
                String noteTemplate = "相关舆情<font color=\"#000000\">%d</font>条 | 负面消息<font color=\"#000000\">%d</font>条";
                // The counts fill the %d slots and sit inside font tags, so Html.fromHtml renders
                // the numbers in black.
                String note = String.format(noteTemplate, summaryItem.MessageCount, summaryItem.NegativeCount);
                itemHolder.mHtmlDescription.setText(Html.fromHtml(note));

                itemHolder.mMoreButton.setText(getResources().getString(R.string.label_view_all));
                itemHolder.mMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(SummaryListActivity.this, ArticleListActivity.class);
                        // Passes the day's integer Date so that ArticleListActivity can list the
                        // messages of that day.
                        intent.putExtra(ArticleListActivity.ARG_LIST_DATE, summaryItem.Date);
                        SummaryListActivity.this.startActivity(intent);
                    }
                });

                // A new inner adapter is created on every bind, so a tap highlight held in
                // selectedArticleId does not carry over when the day row rebinds, for example
                // after changeMoreStatus.
                ArticleListRecyclerViewAdapter articleListAdapter = new ArticleListRecyclerViewAdapter(SummaryListActivity.this, summaryItem.DisplayMessages, mTwoPane);
                itemHolder.mMessageList.setAdapter(articleListAdapter);
            }
            else if(holder instanceof SummaryFootViewHolder) {
                SummaryFootViewHolder footHolder = (SummaryFootViewHolder) holder;
                switch (load_more_status) {
                    case PULLUP_LOAD_MORE:
                        footHolder.llContainer.setVisibility(View.VISIBLE);
                        footHolder.displayText.setText("上拉加载更多数据");
                        footHolder.pbLoadMore.setVisibility(View.GONE);
                        break;
                    case LOADING_MORE:
                        footHolder.llContainer.setVisibility(View.VISIBLE);
                        footHolder.displayText.setText("正在加载更多数据...");
                        footHolder.pbLoadMore.setVisibility(View.VISIBLE);
                        break;
                    // Unlike the inner adapter, the end state keeps the footer text visible;
                    // llContainer keeps the visibility an earlier bind set.
                    case LOADING_END:
                        footHolder.displayText.setText("已加载显示所有数据");
                        footHolder.pbLoadMore.setVisibility(View.GONE);
                        break;
                }
            }
        }

        public class SummaryFootViewHolder extends RecyclerView.ViewHolder {
            public TextView displayText;//加载更多或者已经全部加载
            public LinearLayout llContainer;//整体内容
            public ProgressBar pbLoadMore;//正在加载更多的圆形progressbar
            public SummaryFootViewHolder(View itemView) {
                super(itemView);
                displayText = (TextView) itemView.findViewById(R.id.display_text);
                llContainer = (LinearLayout) itemView.findViewById(R.id.foot_view_panel);
                pbLoadMore = (ProgressBar) itemView.findViewById(R.id.pb_load_more);
            }
        }


        @Override
        public int getItemCount() {
            // There is no footer while the list is empty, so an empty screen has 0 rows; otherwise
            // there is one extra row, so 3 days give 4 rows.
            if(summaryList.size() == 0) {
                return summaryList.size();
            }
            else {
                return summaryList.size() + 1;
            }
        }

        public void changeMoreStatus(int status)
        {
            load_more_status = status;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {

            // The last position is the footer: with 3 days, positions 0 to 2 are days and position
            // 3 (3 + 1 == 4) is the footer.
            if (position + 1 == getItemCount()) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }


        class SummaryItemViewHolder extends RecyclerView.ViewHolder {
            final RecyclerView mMessageList;
            final TextView mSummaryDate;
            final TextView mHtmlDescription;
            final Button mMoreButton;

            SummaryItemViewHolder(View view) {
                super(view);
                mMessageList = (RecyclerView) view.findViewById(R.id.article_list);
                mSummaryDate = (TextView) view.findViewById(R.id.summary_date);
                mHtmlDescription = (TextView) view.findViewById(R.id.html_description);
                mMoreButton = (Button) view.findViewById(R.id.btn_list_item);
            }
        }
    }

    /**
     * Loads one page of daily summaries. doInBackground posts the request and parses the reply,
     * and onPostExecute merges the result into the shared list on the UI thread. An AsyncTask runs
     * only once, so every load creates a new task.
     */
    public class GetAlertTask extends AsyncTask<String, Void, AlertDataPack> {



        @Override
        protected void onPreExecute() {
        }
        @Override
        protected AlertDataPack doInBackground(String... params) {

            Date dateStart = new Date();

            // Sets process-wide properties for the connect (10 s) and read (30 s) timeouts, in
            // milliseconds, before the connection opens.
            System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
            System.setProperty("sun.net.client.defaultReadTimeout", "30000");

            // Marks the load as running for loads started by swipe or onPostCreate too; the scroll
            // path has already set it.
            isLoading = true;

            // A non-append load starts again from the newest days.
            if(!isAppend) {
                beforeDate = initialBeforeDate;
            }

            AlertDataPack retPack = null;

            try {
                String apiUrl = "yq/appapi/GetAlertSummaryList";
                String uid = Util.getLoginUser(SummaryListActivity.this).Uid;
                URL actualUrl = Util.getFullUrl(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) actualUrl.openConnection();

                // 设置通用的请求属性
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("accept", "application/json");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");

                User loginUser = Util.getLoginUser(SummaryListActivity.this);

                // Form body sent by POST; token and uid are URL-encoded and the other values are
                // inserted as returned, with beforeDate carrying the paging cursor.
                String queryString = String.format("token=%s&uid=%s&deviceToken=%s&beforeDate=%d&pushId=%s",
                        URLEncoder.encode(loginUser.Token, "UTF-8"), URLEncoder.encode(uid, "UTF-8"),
                        Util.getAndroidId(SummaryListActivity.this),
                        beforeDate, loginUser.PushId);

                OutputStream os = conn.getOutputStream();
                PrintWriter writer = new PrintWriter(os);
                writer.print(queryString);

                writer.flush();
                // Closing the writer ends the request body; getResponseCode below then waits for
                // the reply.
                writer.close();

                // 读取URL的响应
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String responseStr = Util.streamToStr(conn.getInputStream(), "UTF-8");
                    Gson gson = new Gson();
                    AlertDataPack dataPack = gson.fromJson(responseStr, AlertDataPack.class);
                    retPack = dataPack;

                    // An empty page marks paging as exhausted; a page with days leaves
                    // noMoreArticle as it was.
                    if(dataPack.AlertSummaryList.size() == 0) {
                        noMoreArticle = true;
                    }
                    // Stored for onPrepareOptionsMenu, which runs again after onPostExecute
                    // invalidates the menu.
                    latestApkVersion = dataPack.LatestApkVersion;
                }
            }
            catch (Exception e)
            {
                // Any exception, including a failed parse, yields null; the finally block still
                // runs first, so the minimum wait applies to failures too.
                return null;
            }
            finally{
                // 保证至少等待1秒再返回
                long timeSpan = 1000 - (new Date().getTime() - dateStart.getTime());
                long minTimeSpan = Math.max(0, timeSpan);
                try {
                    Thread.sleep(minTimeSpan);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return retPack;
        }

        @Override
        protected void onPostExecute(AlertDataPack result) {
            super.onPostExecute(result);

            // Runs onPrepareOptionsMenu again so the upgrade item reflects the latestApkVersion
            // just read.
            SummaryListActivity.this.invalidateOptionsMenu();

            // A status of 0 in the reply counts as success; null or any other status goes to the
            // failure branch.
            if(result != null && result.getStatus() == 0) {

                // A refresh drops the old days and cancels all of this app's shown notifications
                // before it adds the new page.
                if(!isAppend) {
                    dailySummaryList.clear();
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                }

                for(int i = 0; i < result.AlertSummaryList.size(); i++) {
                    AlertDailySummaryItem messageItem = result.AlertSummaryList.get(i);
                    dailySummaryList.add(messageItem);
                    // Moves the cursor to the oldest day received: from the initial 20301231, the
                    // first page leaves beforeDate at its smallest Date, and the next append sends
                    // that value.
                    beforeDate = Math.min(beforeDate, messageItem.Date);

                    for(AlertMessageItem item : messageItem.DisplayMessages) {
                        // Fills the global message map by Id; an Id already present keeps its
                        // earlier item, so repeated pages do not replace entries.
                        if(!AlertData.MessageItemMap.containsKey(item.Id)) {
                            AlertData.MessageItemMap.put(item.Id, item);
                        }
                    }
                }
            }
            else {
                Toast.makeText(SummaryListActivity.this, "数据加载失败，请稍后再试", Toast.LENGTH_LONG).show();
                // A failed refresh has reset the cursor: the days still shown set it again.
                for(AlertDailySummaryItem item : dailySummaryList) {
                    beforeDate = Math.min(beforeDate, item.Date);
                }
            }

            // changeMoreStatus already calls notifyDataSetChanged, so the footer state and any new
            // days are rebound together.
            if(noMoreArticle) {
                mArticleAdapter.changeMoreStatus(LOADING_END);
            }
            else {
                mArticleAdapter.changeMoreStatus(PULLUP_LOAD_MORE);
            }

            // Stops the spinner for both a pull refresh and the first load started in
            // onPostCreate.
            mSwipeRefresh.setRefreshing(false);
            mArticleAdapter.notifyDataSetChanged();

            // Cleared only after the list and footer are updated; this allows the next
            // scroll-triggered load.
            isLoading = false;
        }
    }


}

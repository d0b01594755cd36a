/*
 * Shows one day's alert articles in a list that loads page by page from a server, with
 * pull-to-refresh, loading of further pages on scrolling to the bottom, and a switch that limits
 * the list to the displayNagetiveMessageOnly filter. onCreate reads the stored filter and the day
 * from the intent, then wires the switch, the adapter and the two listeners, and onPostCreate
 * starts the first GetAlertTask. Each task posts a form with the login token, user id, device id,
 * day, offset and filter flag, then parses the JSON reply into an AlertDataPack. onPostExecute
 * moves the offset, sets the footer status, saves or restores the filter, and hands the page to
 * setupRecyclerView. That method appends or replaces rows in activityAlertList, the one list the
 * adapter also reads. isAppend, isLoading, noMoreArticle and lastPosition are shared flags that
 * tie the listeners to the task.
 */
package io.abit.alerter2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import io.abit.alerter2.data.AlertData;
import io.abit.alerter2.object.AlertDataPack;
import io.abit.alerter2.object.AlertMessageItem;
import io.abit.alerter2.object.User;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * An activity representing the list of alert articles of a single day.
 * Touching an item opens its URL in a viewer.
 */
public class ArticleListActivity extends AppCompatActivity {

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;

    /**
     * The adapter holds this same list instance, so rows are changed here in place and then
     * announced with notifyDataSetChanged.
     */
    List<AlertMessageItem> activityAlertList = new ArrayList<>();
    SwipeRefreshLayout mSwipeRefresh;
    RecyclerView mArticleList;
    ArticleListRecyclerViewAdapter mArticleAdapter;
    /**
     * It is disabled while a GetAlertTask runs and enabled again in onPostExecute, so the filter
     * cannot change in the middle of a request.
     */
    Switch switchNagetive;
    /**
     * Set when a page comes back with no rows, and cleared only when a non-append load resets the
     * offset. While true, scrolling to the bottom requests nothing.
     */
    boolean noMoreArticle = false;
    int screenWidth;

    /**
     * Intent extra key for the day, an int that Util.intYYYYMMddToDate turns into the Date shown
     * in the title.
     */
    public static final String ARG_LIST_DATE = "AlertListDate";
    int listDate = 0;
    /**
     * Offset of the next page, sent as the offset form field and reset to 0 by any load that
     * replaces the list.
     */
    int lastPosition = 0;
    String uid = " ";
    String token = " ";
    /**
     * Blocks the scroll listener from starting a second page load while one is running. Both the
     * listener and the task set it, and onPostExecute clears it.
     */
    boolean isLoading = false;
    /**
     * True adds the next page after the current rows. False makes the task restart from offset 0
     * and makes setupRecyclerView replace the rows. Refresh and the switch set it to false, and
     * the scroll listener sets it to true.
     */
    boolean isAppend = true;
    /**
     * Read from local settings at start. The switch changes it before a request, success saves it,
     * and failure reloads the stored value.
     */
    boolean displayNagetiveMessageOnly = false;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    /**
     * One of the three PULLUP_LOAD_MORE, LOADING_MORE or LOADING_END values, read by the footer
     * branch of onBindViewHolder.
     */
    private int load_more_status = PULLUP_LOAD_MORE;
    public static final int PULLUP_LOAD_MORE = 0;
    public static final int LOADING_MORE = 1;
    public static final int LOADING_END = 2;
    /**
     * Created during activity construction, so it is bound to the main thread's looper and handles
     * its messages there.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case PULLUP_LOAD_MORE:
                    break;
                case LOADING_MORE:
                    break;
                case LOADING_END:
                    break;
                // What value 3 is the code GetAlertTask sends after a successful reply is parsed.
                case 3:
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_list);
        displayNagetiveMessageOnly = Util.getLocalSettings(ArticleListActivity.this).displayNagetiveMessageOnly;
        // The date is read from the launching intent, which a recreated screen keeps, and is 0
        // when the extra is absent.
        listDate = getIntent().getIntExtra(ARG_LIST_DATE, 0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // listDate is 0 when the extra is absent, and Util decides what that turns into.
        Date date = Util.intYYYYMMddToDate(listDate);
        // The title pattern gives month, day and weekday, written in the device's default locale.
        setTitle(new SimpleDateFormat("M月d日EEEE").format(date));
        toolbar.setTitle(getTitle());
        switchNagetive = (Switch) findViewById(R.id.switch_display_nagetive_only);
        // The checked state is set before the listener is attached, so restoring the stored value
        // here does not start a load.
        switchNagetive.setChecked(displayNagetiveMessageOnly);
        switchNagetive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // onPostExecute sets the flag before it moves the switch back, so that move finds
                // the values equal and does not start another load.
                if (displayNagetiveMessageOnly != isChecked) {
                    // Rows from the old filter are cleared and redrawn at once, and isAppend false
                    // makes the task ask again from offset 0.
                    isAppend = false;
                    displayNagetiveMessageOnly = isChecked;
                    mSwipeRefresh.setRefreshing(true);
                    activityAlertList.clear();
                    mArticleAdapter.notifyDataSetChanged();
                    new GetAlertTask().execute((String) null);
                }
            }
        });

        // Two-pane mode depends only on whether the inflated layout contains the detail container.
        mTwoPane = findViewById(R.id.article_detail_container) != null;

        //set up recycler view adapter and series swipe to refresh layout
        mArticleList = (RecyclerView) findViewById(R.id.article_list);
        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_article);
        // Passing activityAlertList itself lets setupRecyclerView's edits show up after each
        // notify.
        mArticleAdapter = new ArticleListRecyclerViewAdapter(this, activityAlertList, mTwoPane);
        mArticleList.setAdapter(mArticleAdapter);
        this.initPullRefresh();
        this.initLoadMoreListener();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first page is loaded here, after onCreate has built the adapter. A recreated
        // activity starts with fresh fields and loads again from offset 0.
        mSwipeRefresh.setRefreshing(true);
        activityAlertList.clear();
        new GetAlertTask().execute((String) null);
    }

    /**
     * A null pack, which is what failures produce, leaves the rows unchanged and only stops the
     * refresh spinner.
     */
    private void setupRecyclerView(AlertDataPack alertDataPack) {
        if (alertDataPack != null) {
            if (!isAppend) {
                // On a replacing load the list goes back to the top before the old rows are
                // dropped, so the new first page is shown from its start.
                mArticleList.scrollToPosition(0);
                activityAlertList.clear();
            }
            for (AlertMessageItem item : alertDataPack.AlertMessage2List) {
                activityAlertList.add(item);
                // The shared AlertData map keeps the first item stored for each Id, so a later
                // copy with the same Id does not replace it.
                if (!AlertData.MessageItemMap.containsKey(item.Id)) {
                    AlertData.MessageItemMap.put(item.Id, item);
                }
            }
        }
        mSwipeRefresh.setRefreshing(false);
        mArticleAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar Up arrow only closes this screen, returning to whatever launched it.
        if (id == android.R.id.home){
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //add pull to refresh functionality
    private void initPullRefresh() {
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Old rows stay visible while the refresh runs, and setupRecyclerView replaces
                // them when the reply arrives.
                isAppend = false;
                new GetAlertTask().execute((String) null);
            }
        });
    }

    //add detect scroll down to bottom to auto get pings functionality
    private void initLoadMoreListener() {
        mArticleList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updated on every scroll so that the idle check can tell whether the footer row is
            // fully in view.
            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The next page is requested only after scrolling stops with the footer row fully
                // visible.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!noMoreArticle && !isLoading) {
                        // The footer is the last adapter row. For example, 20 rows give an item
                        // count of 21 with the footer at index 20, so the test passes when
                        // lastVisibleItem is 20.
                        if (lastVisibleItem + 1 == mArticleAdapter.getItemCount()) {
                            isAppend = true;
                            isLoading = true;
                            // Redraws the footer with its progress bar while the next page loads.
                            mArticleAdapter.changeMoreStatus(LOADING_MORE);
                            new GetAlertTask().execute((String) null);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findLastCompletelyVisibleItemPosition();
            }
        });
    }

    /**
     * Runs one page request: the network call happens in doInBackground, and the list and switch
     * are updated on the main thread in onPostExecute.
     */
    public class GetAlertTask extends AsyncTask<String, Void, AlertDataPack> {

        @Override
        protected void onPreExecute() {
            // Keeps the filter fixed for the length of the request that reads it.
            switchNagetive.setEnabled(false);
        }

        @Override
        protected AlertDataPack doInBackground(String... params) {

            Date startTime = new Date();
            //Set timeout
            System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
            System.setProperty("sun.net.client.defaultReadTimeout", "30000");

            isLoading = true;

            // The offset is reset here, before the form reads lastPosition, so a refresh or a
            // filter change always asks for the first page.
            if (!isAppend) {
                lastPosition = 0;
                noMoreArticle = false;
            }

            try {
                //get login user info
                User loginUser = Util.getLoginUser(ArticleListActivity.this);
                String uid = loginUser.Uid;

                // Util.getFullUrl resolves the endpoint path against the server address.
                URL url = Util.getFullUrl("yq/appapi/GetAlertList");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url
                        .openConnection();

                // Output must be enabled before getOutputStream can send the POST body.
                httpURLConnection.setDoOutput(true);//outputable
                httpURLConnection.setDoInput(true);//inputable
                httpURLConnection.setUseCaches(false);//disable caches
                httpURLConnection.setRequestMethod("POST");//set method

                httpURLConnection.setRequestProperty("accept",
                        "application/json");
                httpURLConnection.setRequestProperty("Connection", "Keep-Alive");//长连接
                httpURLConnection.setRequestProperty("Charset", "UTF-8");
                httpURLConnection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");

                token = loginUser.Token;
                // Token and uid are URL-encoded, while the device id, day, offset and flag go in
                // as formatted. %b writes true or false, so the body might end with
                // offset=40&nagetiveOnly=false.
                String conString = String.format("token=%s&uid=%s&deviceToken=%s&date=%d&offset=%d&nagetiveOnly=%b",
                        URLEncoder.encode(token, "UTF-8"),
                        URLEncoder.encode(uid, "UTF-8"),
                        Util.getAndroidId(ArticleListActivity.this),
                        listDate,
                        lastPosition,
                        displayNagetiveMessageOnly);

                // Closing the writer also closes the request body. getResponseCode then waits for
                // the server's reply.
                OutputStream outputStream = httpURLConnection.getOutputStream();
                PrintWriter printWriter = new PrintWriter(outputStream);
                printWriter.print(conString);
                printWriter.flush();
                printWriter.close();

                int statusCode = httpURLConnection.getResponseCode();
                // Any status other than 200 gives null, which onPostExecute treats as a failure.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = httpURLConnection.getInputStream();
                    String respString = Util.streamToStr(inputStream, "UTF-8");
                    Gson gson = new Gson();
                    AlertDataPack result = gson.fromJson(respString,
                            AlertDataPack.class);
                    // An empty page marks the end of the day's list, and the footer then shows the
                    // end text.
                    if (result.AlertMessage2List.size() == 0) {
                        noMoreArticle = true;
                    }
                    handler.sendEmptyMessage(3);
                    return result;
                }
                else {
                    return null;
                }
            } catch (Exception e) {
                return null;
            } finally {
                // The finally block runs after the return value is computed, so each task lasts at
                // least 2 seconds. A reply after 500 ms waits 1500 ms more, while one after 2500
                // ms gives max(0, -500) = 0 and no wait.
                long nowTime = new Date().getTime();
                long timeLimit = 2000;
                long elapsed = nowTime - startTime.getTime();
                //end early - sleep extra time
                try {
                    Thread.sleep(Math.max(0, timeLimit - elapsed));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(AlertDataPack alertDataPack) {
            super.onPostExecute(alertDataPack);
            // A pack whose getStatus is not 0 is handled the same way as a missing reply.
            if (alertDataPack == null || alertDataPack.getStatus() != 0) {
                mArticleAdapter.changeMoreStatus(PULLUP_LOAD_MORE);
                Toast.makeText(ArticleListActivity.this, "数据加载失败，请稍后再试", Toast.LENGTH_LONG).show();
                // The rows still shown keep their offset, so the next page follows them.
                lastPosition = activityAlertList.size();
                // The filter goes back to the stored value, and the switch is moved to match
                // further down.
                displayNagetiveMessageOnly = Util.getLocalSettings(ArticleListActivity.this).displayNagetiveMessageOnly;
            }
            else {
                // The offset grows only on success, by the number of rows received. For example,
                // pages of 20 and 20 give offset 40. A failed page leaves it at the rows shown, so
                // the next attempt asks for the same rows again.
                lastPosition += alertDataPack.AlertMessage2List.size();
                // The footer shows the end text only after an empty page. Otherwise it offers
                // another pull.
                mArticleAdapter.changeMoreStatus(noMoreArticle ? LOADING_END : PULLUP_LOAD_MORE);
                // Only a successful load saves the filter, under this key in the private
                // localSettings preferences. commit writes it before returning.
                SharedPreferences settingsPref = getSharedPreferences("localSettings", MODE_PRIVATE);
                SharedPreferences.Editor editor = settingsPref.edit();
                editor.putBoolean("displayNagetiveMessageOnly", displayNagetiveMessageOnly);
                editor.commit();
            }
            // Runs on both paths so that the refresh spinner always stops and the list is redrawn.
            setupRecyclerView(alertDataPack);
            isLoading = false;
            if (switchNagetive.isChecked() != displayNagetiveMessageOnly) {
                switchNagetive.setChecked(displayNagetiveMessageOnly);
            }
            // Once the flag and the switch agree, the switch is enabled again for the next change.
            switchNagetive.setEnabled(true);
        }
    }

    /**
     * Formats epoch milliseconds as a two-digit month and day in the default time zone. The
     * calendar round trip keeps the same instant.
     */
    public String transDate(long time) {
        GregorianCalendar calendar = new GregorianCalendar();
        Date date = new Date(time);
        calendar.setTime(date);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日");
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * Shows one row per article plus a trailing footer row, and only while the list holds at least
     * one article.
     */
    public class ArticleListRecyclerViewAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final ArticleListActivity mParentActivity;
        private List<AlertMessageItem> articleList;
        private final boolean mTwoPane;
        String selectedArticleId = "";
        /**
         * Each card's tag holds its AlertMessageItem, set in onBindViewHolder. In two-pane mode
         * the detail fragment is replaced with one for the item's Id. Otherwise the item is marked
         * selected, every row is redrawn so the highlight moves, and its Url opens in a viewer.
         * Any exception while parsing or starting that viewer is printed and ignored.
         */
        private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertMessageItem selectedArticleItem = (AlertMessageItem) view.getTag();
                if (mTwoPane) {
                    Bundle arguments = new Bundle();
                    arguments.putString(ArticleDetailFragment.ARG_ITEM_ID, selectedArticleItem.Id);
                    ArticleDetailFragment fragment = new ArticleDetailFragment();
                    fragment.setArguments(arguments);
                    mParentActivity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.article_detail_container, fragment)
                            .commit();
                } else {
                    selectedArticleId = selectedArticleItem.Id;
                    notifyDataSetChanged();

                    try {
                        Uri uri = Uri.parse(selectedArticleItem.Url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        ArticleListActivity.this.startActivity(intent);
                    }
                    catch (Exception e) {
                       e.printStackTrace();
                    }
                }
            }
        };

        ArticleListRecyclerViewAdapter(ArticleListActivity parent,
                                       List<AlertMessageItem>items,
                                       boolean twoPane) {
            articleList = items;
            mParentActivity = parent;
            mTwoPane = twoPane;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Footer and article rows use different layouts, and getItemViewType chooses between
            // them.
            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_list_content, parent, false);
                return new ItemViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_list_foot, parent, false);
                return new FootViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                // The position always falls inside the list here, because the only position past
                // its end is the footer.
                AlertMessageItem item = articleList.get(position);
                itemHolder.mTextView.setText(item.Text);
                int sourceLogo = R.drawable.ico_webpage_small;
                // Domain values 1, 10 and 3 each choose their own small icon, and any other value
                // keeps the web page icon.
                switch (item.Domain) {
                    case 1:
                        sourceLogo = R.drawable.ico_sina_small;
                        break;
                    case 10:
                        sourceLogo = R.drawable.ico_wechat_small;
                        break;

                    case 3:
                        sourceLogo = R.drawable.ico_twitter_small;
                        break;

                }
                itemHolder.mSourceNameView.setText(item.Author);
                itemHolder.mSourceLogoView.setImageDrawable(getResources().getDrawable(sourceLogo));

                View cardView = itemHolder.itemView.findViewById(R.id.article_item);
                cardView.setTag(item);
                cardView.setOnClickListener(mOnClickListener);
                // Only the card whose Id was last clicked in single-pane mode gets the highlight
                // color, and every other card is reset to white so recycled views do not keep it.
                if (selectedArticleId.equals(item.Id)) {
                    cardView.setBackgroundColor(getResources().getColor(R.color.colorBackgroundHighlight));
                } else {
                    cardView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

            } else if (holder instanceof FootViewHolder) {
                FootViewHolder footHolder = (FootViewHolder) holder;
                // The footer reads the activity-wide load_more_status, which changeMoreStatus
                // sets.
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
                    case LOADING_END:
                        footHolder.displayText.setText("已加载显示所有数据");
                        footHolder.pbLoadMore.setVisibility(View.GONE);
                        break;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Add different ViewType according to different item type
            if (position + 1 == getItemCount()) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public int getItemCount() {
            // An empty list gives zero rows and no footer. For example, 5 articles give a count of
            // 6, with the footer at index 5.
            if (articleList.size() == 0) {
                return articleList.size();
            } else {
                return articleList.size() + 1;
            }

        }

        /**
         * Stores the status on the activity and redraws all rows so the footer shows it.
         */
        public void changeMoreStatus(int status) {
            load_more_status = status;
            notifyDataSetChanged();
        }

        /**
         * Looks up the text, source name and logo views once per holder so that binding does not
         * search the view tree again.
         */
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

        /**
         * Holds the footer's text, panel and progress bar, which are shown or hidden for each load
         * status.
         */
        public class FootViewHolder extends RecyclerView.ViewHolder {
            public TextView displayText;
            public LinearLayout llContainer;
            public ProgressBar pbLoadMore;

            public FootViewHolder(View itemView) {
                super(itemView);

                displayText = (TextView)itemView.findViewById(R.id.display_text);
                llContainer = (LinearLayout)itemView.findViewById(R.id.foot_view_panel);
                pbLoadMore = (ProgressBar)itemView.findViewById(R.id.pb_load_more);
            }
        }

    }
}

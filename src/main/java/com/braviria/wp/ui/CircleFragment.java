/*
 * Shows a searchable, paged list of articles. The first lazy load, each edit of the search box and
 * the pull listener's refresh all go through onRefresh, which fetches page 1 with
 * Network.create().articleQuery and rebuilds items; onLoadMore appends the next page. Both paths
 * share page, totalPages, keyword and dateDividerShown, and both keep items in the same shape:
 * article rows (type 0), at most one date divider (type 1) before the first article not dated
 * today, and one closing row (type 2) that is always last. The adapter binds only article rows,
 * sizing each image from the screen width, and tapping one opens WebViewActivity with that
 * article's uuid.
 */
package com.braviria.wp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.braviria.wp.R;
import com.braviria.wp.adapter.BaseRecyclerViewAdapter;
import com.braviria.wp.adapter.divider.RecycleViewDivider;
import com.braviria.wp.base.BaseFragment;
import com.braviria.wp.bean.AdapterTypeBean;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.BarUtils;
import com.braviria.wp.utils.DensityUtil;
import com.braviria.wp.utils.ValueUtils;
import com.braviria.wp.widget.pull_recyclerview.PullLoadMoreRecyclerView;
import com.braviria.wp.widget.pull_recyclerview.RecyclerViewOnScroll;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 生活圈列表
 */
public class CircleFragment extends BaseFragment implements PullLoadMoreRecyclerView.PullLoadMoreListener {
    /**
     * Backing list handed to the adapter and changed in place by both fetch paths. Type 0 rows
     * carry an article map, while type 1 (date divider) and type 2 (closing row) carry no data.
     */
    private List<AdapterTypeBean> items = new ArrayList<>();
    private BaseRecyclerViewAdapter adapter;
    private PullLoadMoreRecyclerView recyclerView;
    /**
     * Holds the next page to request, not the last one shown. onRefresh asks for 1 and moves it to
     * 2 on success; each non-empty load-more then moves it up by one.
     */
    private int page = 1;       // 页数
    /**
     * Re-read from the "pages" field of every successful response and compared with page to decide
     * whether load-more stays on.
     */
    private int totalPages;     // 总页数
    private int pageSize = 10;  // 单页最大数量
    private EditText searchEditText;
    private TextWatcher textWatcher;
    private String keyword;     // 搜索关键字
    private int screenWidth;
    private int statusBarHeight;
    /**
     * Set once in lazyLoad and used only by bindItem to choose between showing the time or the
     * date of an article.
     */
    private String today;       // 今日的日期
    /**
     * Makes sure at most one divider is added per list. Only onRefresh resets it, so once a page
     * has placed the divider, later pages add none.
     */
    private boolean dateDividerShown = false;

    public CircleFragment() {
    }


    @Override
    protected int setContentView() {
        return R.layout.fragment_circle;
    }

    /**
     * 懒加载
     */
    @Override
    protected void lazyLoad() {
        // Formatted as "yyyy-MM-dd" so it can be matched against the part of an article's utime
        // before the space.
        today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // The first data load happens here rather than in initView, so nothing is fetched until
        // the lazy load runs.
        onRefresh();
    }

    @Override
    protected void initView(View mRoot) {
        // 获取屏幕的宽
        screenWidth = getScreenWidth();
        // 获取状态栏的高度
        statusBarHeight = BarUtils.getStatusBarHeight(_mActivity);
        // 为标题布局设置状态栏高度的上边距
        applyStatusBarMargin(mRoot);

        searchEditText = (EditText) mRoot.findViewById(R.id.f_park_title_search_et);
        searchEditText.setHintTextColor(Color.parseColor("#D0E0F6"));
        // Every change to the text, one keystroke at a time, stores the new keyword and restarts
        // the list from page 1.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                keyword = ValueUtils.getString(s);
                onRefresh();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        searchEditText.addTextChangedListener(textWatcher);
        recyclerView = (PullLoadMoreRecyclerView) mRoot.findViewById(R.id.f_park_recyclerView);
        recyclerView.setLinearLayout();
        adapter = new BaseRecyclerViewAdapter(_mActivity, items, new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean item, int viewType) {
                // The adapter passes the row's view type: every article row (type 0) opens its
                // detail page; taps on the date divider and the bottom row are ignored.
                if (viewType == 0) {
                    Map<String, Object> mData = item.getData();
                    Intent intent = new Intent(_mActivity, WebViewActivity.class);
                    intent.putExtra("uuid", ValueUtils.getString(mData.get("uuid")));
                    // Passes the fixed urlType 2 alongside the article's uuid to WebViewActivity.
                    intent.putExtra("urlType", 2);
                    startActivity(intent);
                }
            }
        }, R.layout.item_content_circle, R.layout.item_divide_circle, R.layout.item_bottom_no_more) {
            @Override
            public void bindItem(ViewHolder holder, AdapterTypeBean bean, int position) {
                // 内容
                if (bean.getType() == 0) {
                    Map<String, Object> mData = bean.getData();
                    holder.findTextView(R.id.i_content_circle_columnName_tv).setText(ValueUtils.getString(mData.get("columnName")));
                    String utime = ValueUtils.getString(mData.get("utime"));
                    // Assumes a utime made of a date and a time separated by a space. If the date
                    // part equals today, only the time after the space is shown; otherwise only
                    // the date. A value with no space is shown as it is.
                    if (utime.contains(" ")) {
                        if (today.equals(utime.split(" ")[0])) {
                            utime = utime.split(" ")[1];
                        } else {
                            utime = utime.split(" ")[0];
                        }
                    }
                    holder.findTextView(R.id.i_content_circle_time_tv).setText(utime);
                    holder.findTextView(R.id.i_content_circle_titleName_tv).setText(ValueUtils.getString(mData.get("name")));
                    ImageView imageView = holder.findImageView(R.id.i_park_content_iv);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    // Integer division comes before the multiply. With screenWidth 1080 and 20dp
                    // equal to 60px, the width is 1020 and the height is 1020 / 8 = 127, times 3 =
                    // 381, a ratio close to 3:8.
                    params.height = (screenWidth - DensityUtil.dp2px(_mActivity, 20)) / 8 * 3;
                    params.width = screenWidth - DensityUtil.dp2px(_mActivity, 20);
                    Glide.with(CircleFragment.this)
                            .load(ValueUtils.getString(mData.get("imageUrl")))
                            .into(imageView);
                    holder.findTextView(R.id.i_content_circle_content_tv).setText(ValueUtils.getString(mData.get("sammary")));
                }
            }
        };

        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecycleViewDivider(_mActivity, LinearLayoutManager.VERTICAL, 0, getResources().getColor(R.color.transparent)));
        recyclerView.setOnPullLoadMoreListener(this);
        recyclerView.addOnScrollListener(new RecyclerViewOnScroll(recyclerView) {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * 获取设备的宽度（px）
     */
    public int getScreenWidth() {
        // Returns the full pixel width of the default display, which the image sizing in bindItem
        // depends on.
        WindowManager wm = (WindowManager) _mActivity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * 刷新, 获取最新的数据
     */
    @Override
    public void onRefresh() {
        // The running request's subscription is kept in disposable; unSubscribe runs first, before
        // that field is overwritten by the new request.
        unSubscribe();
        dateDividerShown = false;
        // Resets to the first page and clears the divider flag so the rebuilt list can get a fresh
        // divider.
        page = 1;
        // Asks for the current keyword, with pageSize 10 per page.
        disposable = Network.create().articleQuery(keyword, 3, page, pageSize).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> it) {
                        recyclerView.setPullLoadMoreCompleted();
                        // 清空之前的数据
                        items.clear();
                        // After loading page 1 this becomes 2. With pages = 3, setHasMore(2 <= 3)
                        // keeps load-more on.
                        page++;
                        Map<String, Object> result = ValueUtils.getValue(it.get("result"), new HashMap<String, Object>());
                        totalPages = ValueUtils.getInt(result.get("pages"));
                        recyclerView.setHasMore(page <= totalPages);
                        List<Map<String, Object>> articles = ValueUtils.getValue(result.get("list"), new ArrayList<Map<String, Object>>());
                        // Today's date is formatted again here for the divider check, separately
                        // from the field set in lazyLoad.
                        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                        for (Map<String, Object> data : articles) {
                            String utime = ValueUtils.getString(data.get("utime"));
                            // 在第一条不是今日的数据前添加一个分隔项
                            if (!dateDividerShown && !utime.contains(today)) {
                                dateDividerShown = true;
                                AdapterTypeBean dateBean = new AdapterTypeBean();
                                dateBean.setType(1);
                                items.add(dateBean);
                            }
                            AdapterTypeBean bean = new AdapterTypeBean();
                            bean.setType(0);
                            bean.setData(data);
                            items.add(bean);
                        }
                        // The closing row always goes last, and onLoadMore depends on it being
                        // there to remove and re-append.
                        AdapterTypeBean bottomBean = new AdapterTypeBean();
                        bottomBean.setType(2);
                        items.add(bottomBean);
                        adapter.notifyDataSetChanged();
                        // Because each refresh replaces the whole list, the view jumps back to the
                        // start, including after a search.
                        recyclerView.scrollToTop();
                    }

                    @Override
                    public void onFail(Map<String, Object> it) {
                        super.onFail(it);
                        recyclerView.setPullLoadMoreCompleted();
                        // On failure the list is emptied, including the bottom row, so load-more
                        // stays off until a refresh succeeds.
                        items.clear();
                        adapter.notifyDataSetChanged();
                        recyclerView.setHasMore(false);
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }

                    public void onError(Throwable throwable) throws Exception {
                        recyclerView.setPullLoadMoreCompleted();
                    }
                });
    }

    /**
     * 加载更多
     */
    @Override
    public void onLoadMore() {
        unSubscribe();
        // Requests the page that the last success left in page, with the same keyword as the list
        // already shown.
        disposable = Network.create().articleQuery(keyword, 3, page, pageSize).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> it) {
                        recyclerView.setPullLoadMoreCompleted();
                        Map<String, Object> result = ValueUtils.getValue(it.get("result"), new HashMap<String, Object>());
                        totalPages = ValueUtils.getInt(result.get("pages"));
                        List<Map<String, Object>> articles = ValueUtils.getValue(result.get("list"), new ArrayList<Map<String, Object>>());
                        // For an empty page, page is not advanced, so a later load-more asks for
                        // the same page again. A toast is shown instead of changing the list.
                        if (articles.size() != 0) {
                            page++;
                            // For example, with pages = 3, loading page 2 sets page to 3 and keeps
                            // load-more on; loading page 3 sets it to 4 and turns it off.
                            recyclerView.setHasMore(page <= totalPages);
                            // Assumes the last item is the bottom row added by onRefresh; a failed
                            // refresh turns load-more off.
                            AdapterTypeBean bottomBean = items.remove(items.size() - 1);
                            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                            for (Map<String, Object> data : articles) {
                                String utime = ValueUtils.getString(data.get("utime"));
                                // Uses the same flag as onRefresh, so if page 1 held only today's
                                // articles, the divider can first appear partway through a later
                                // page.
                                if (!dateDividerShown && !utime.contains(today)) {
                                    dateDividerShown = true;
                                    AdapterTypeBean dateBean = new AdapterTypeBean();
                                    dateBean.setType(1);
                                    items.add(dateBean);
                                }
                                AdapterTypeBean bean = new AdapterTypeBean();
                                bean.setType(0);
                                bean.setData(data);
                                items.add(bean);
                            }
                            // Re-adding the removed closing row keeps it after the newly appended
                            // articles.
                            items.add(bottomBean);
                            adapter.notifyDataSetChanged();
                        } else {
                            toastGo("没有更多数据了", Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onFail(Map<String, Object> it) {
                        // On failure the existing list and page are left unchanged, so a retry
                        // fetches the same page again.
                        super.onFail(it);
                        recyclerView.setPullLoadMoreCompleted();
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }

                    public void onError(Throwable throwable) throws Exception {
                        recyclerView.setPullLoadMoreCompleted();
                    }
                });
    }

    /**
     * 为标题布局设置状态栏高度的上边距
     */
    private void applyStatusBarMargin(View view) {
        View titleLayout = view.findViewById(R.id.f_park_layout);
        // The margin is applied only on Lollipop and later. The cast needs the title layout's
        // parent to be a LinearLayout, or it throws ClassCastException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            layoutParams.topMargin = statusBarHeight;
            titleLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onDestroyView() {
        // Removing the watcher stops text changes made during teardown from calling onRefresh once
        // the view is gone.
        if (textWatcher != null)
            searchEditText.removeTextChangedListener(textWatcher);
        super.onDestroyView();
    }
}

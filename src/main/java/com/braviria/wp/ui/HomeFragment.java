/*
 * Shows a home screen as one pull-to-refresh list whose rows are a banner header, a tab row,
 * article rows and a bottom row, all held in one shared item list that the adapter reads. A
 * refresh loads the first article page, then chains an advertisement query for the banner, which
 * in turn chains a parking query that decides where the first tab leads. Load-more appends later
 * pages before the bottom row. Banner auto-play follows the lifecycle and the scroll position, and
 * the chained queries are disposed when the view is destroyed.
 */
package com.braviria.wp.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.braviria.bannerlib.Banner;
import com.braviria.bannerlib.listener.OnBannerListener;
import com.braviria.bannerlib.loader.ImageLoader;
import com.braviria.wp.R;
import com.braviria.wp.adapter.HomeAdapter;
import com.braviria.wp.adapter.divider.RecycleViewDivider;
import com.braviria.wp.base.BaseFragment;
import com.braviria.wp.bean.AdapterTypeBean;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.ui.home.StationListActivity;
import com.braviria.wp.ui.park.ParkActivity;
import com.braviria.wp.ui.park.ParkingActivity;
import com.braviria.wp.ui.service.ConferenceActivity;
import com.braviria.wp.ui.service.WarrantyActivity;
import com.braviria.wp.utils.DensityUtil;
import com.braviria.wp.utils.ValueUtils;
import com.braviria.wp.widget.pull_recyclerview.PullLoadMoreRecyclerView;
import com.braviria.wp.widget.pull_recyclerview.RecyclerViewOnScroll;
import com.superluo.textbannerlibrary.TextBannerView;
import com.superluo.textbannerlibrary.a_2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends BaseFragment implements PullLoadMoreRecyclerView.PullLoadMoreListener {
    /**
     * Advertisement maps shared by the banner's image loader and its click handler; a click
     * position indexes straight into this list, so it is replaced wholesale on each advertisement
     * result.
     */
    private List<Map<String, Object>> bannerData = new ArrayList<>();

    private Banner banner;
    private PullLoadMoreRecyclerView recyclerView;
    private HomeAdapter adapter;
    private TextBannerView textBanner;

    /**
     * Only meaningful while parkDataLoaded is true; true when the parking query returned a
     * non-empty list.
     */
    private boolean hasParkCar = false;
    /**
     * Reset to false before each parking query and set true only on its success, so the first tab
     * never acts on a stale answer while a reload is running.
     */
    private boolean parkDataLoaded = false;
    /**
     * Page count from the last article response, compared against pageIndex to decide whether
     * load-more stays enabled.
     */
    private int totalPages;

    /**
     * Backing list handed to the adapter in initView; every change here is followed by
     * notifyDataSetChanged, and the row types are 0 banner, 1 tabs, 2 article, 3 bottom.
     */
    private List<AdapterTypeBean> items = new ArrayList<>();

    /**
     * Number of the next page to request; a refresh resets it to 1 and each successful non-empty
     * load advances it by one.
     */
    private int pageIndex = 1;
    private int pageSize = 10;

    /**
     * Cycled by the banner's page listener: it grows while items has more than bannerIndex+3
     * entries and drops to 0 otherwise.
     */
    private int bannerIndex = 1;
    /**
     * The advertisement and parking queries chained after a refresh, kept apart from disposable so
     * that a load-more does not cancel them.
     */
    private Disposable chainDisposable;
    @Override
    protected void lazyLoad() {
        // The first lazy load is a full refresh, which also starts the advertisement and parking
        // chain.
        onRefresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onStop() {
        // Banner auto-play is stopped once the fragment is no longer visible; the scroll listener
        // or the next banner bind restarts it.
        super.onStop();
        if (banner != null) {
            banner.stopAutoPlay();
        }
        if (textBanner != null) {
            textBanner.a();
        }
    }
    /**
     * 获取轮播消息列表
     */
    private void loadAdvertisements(){
        // The advertisement and parking queries share chainDisposable; a new chain cancels the one
        // still in flight, so the two queries run in sequence.
        if (chainDisposable != null) chainDisposable.dispose();

        // Results arrive on the main thread, so the banner and the shared fields are touched only
        // from the UI thread.
        chainDisposable = Network.create().advertisementQuery()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> result) {
                        // A missing or mistyped result falls back to an empty list, leaving the
                        // banner with no images.
                        List<Map<String, Object>> list = ValueUtils.getValue(result.get("result"), new ArrayList<Map<String, Object>>());
                        bannerData.clear();
                        bannerData.addAll(list);
                        if (banner != null) {
                            banner.update(bannerData);
                        }
                        // Every outcome of this query, success, failure or error, ends by starting
                        // the parking query, so the chain always reaches it.
                        parkDataLoaded = false;
                        loadParkCar();
                    }

                    @Override
                    public void onFail(Map<String, Object> result) {
                        super.onFail(result);
                        // On failure the banner is emptied rather than left showing the previous
                        // advertisements.
                        bannerData.clear();
                        if (banner != null) {
                            banner.update(bannerData);
                        }
                        parkDataLoaded = false;
                        loadParkCar();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A network error is handled like a failure: the banner is cleared and the
                        // parking query still runs.
                        bannerData.clear();
                        if (banner != null) {
                            banner.update(bannerData);
                        }
                        parkDataLoaded = false;
                        loadParkCar();
                    }
                });
    }

    @Override
    public void onRefresh() {
        unSubscribe();
        // A refresh always starts from page 1, even if earlier load-mores had advanced pageIndex.
        pageIndex = 1;
        disposable = Network.create().articleQuery("",1,pageIndex,pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> result) {
                        recyclerView.setPullLoadMoreCompleted();
                        items.clear();
                        // Page 1 has just arrived, so the next page to request is 2.
                        pageIndex += 1;
                        Map<String, Object> page = ValueUtils.getValue(result.get("result"), new HashMap<String, Object>());
                        // A missing or non-numeric page count reads as 0, so no more pages are
                        // offered.
                        totalPages = ValueUtils.getInt(page.get("pages"));
                        // Example: with 3 pages, pageIndex is 2 here and 2 <= 3 keeps load-more
                        // on; after two load-mores pageIndex reaches 4 and it turns off.
                        recyclerView.setHasMore(pageIndex <= totalPages);
                        List<Map<String, Object>> list = ValueUtils.getValue(page.get("list"), new ArrayList<Map<String, Object>>());
                        // 第一个是banner
                        AdapterTypeBean bannerBean = new AdapterTypeBean();
                        bannerBean.setType(0);
                        items.add(bannerBean);

                        // The tab row always sits at position 1, after the banner, so the scroll
                        // listener can tell the header rows from the articles by type.
                        AdapterTypeBean tabBean = new AdapterTypeBean();
                        tabBean.setType(1);
                        items.add(tabBean);

                        for (Map<String, Object> map : list) {
                            AdapterTypeBean adapterBean = new AdapterTypeBean();
                            adapterBean.setType(2);
                            adapterBean.setData(map);
                            items.add(adapterBean);
                        }

                        // The bottom row is always the last entry; onLoadMore depends on this when
                        // it splices new articles in.
                        AdapterTypeBean bottomBean  = new AdapterTypeBean();
                        bottomBean.setType(3);
                        items.add(bottomBean);

                        // The whole list is rebuilt, so a full data-set change is signalled rather
                        // than ranged inserts.
                        adapter.notifyDataSetChanged();
                        // Chained from here, after the article list has loaded.
                        recyclerView.scrollToTop();
                        loadAdvertisements();
                    }

                    @Override
                    public void onFail(Map<String, Object> result) {
                        super.onFail(result);
                        recyclerView.setPullLoadMoreCompleted();
                        // A rejected refresh empties the list, banner and tab rows included,
                        // leaving nothing visible until the next refresh.
                        items.clear();
                        adapter.notifyDataSetChanged();
                        // The bottom row is gone too, so load-more stays off until a refresh succeeds.
                        recyclerView.setHasMore(false);
                        loadAdvertisements();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On a network error the previous items stay on screen; only the pull
                        // indicator is stopped and the advertisement chain still runs.
                        recyclerView.setPullLoadMoreCompleted();
                        loadAdvertisements();
                    }
                });
    }

    @Override
    public void onLoadMore() {
        unSubscribe();
        // Requests the page pageIndex points at, which the last successful load has already
        // advanced.
        disposable = Network.create().articleQuery("",1,pageIndex,pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> result) {
                        recyclerView.setPullLoadMoreCompleted();

                        Map<String, Object> page = ValueUtils.getValue(result.get("result"), new HashMap<String, Object>());
                        totalPages = ValueUtils.getInt(page.get("pages"));
                        List<Map<String, Object>> list = ValueUtils.getValue(page.get("list"), new ArrayList<Map<String, Object>>());
                        // An empty page only shows a toast; pageIndex and the has-more flag stay
                        // as they were, so a later pull asks for the same page again.
                        if (list.size() == 0) {
                            toastGo("没有更多数据了", Toast.LENGTH_SHORT);
                            return;
                        }

                        pageIndex += 1;
                        // Example: totalPages 2 and a successful page 2 load make pageIndex 3, and
                        // 3 <= 2 fails, so load-more turns off.
                        recyclerView.setHasMore(pageIndex <= totalPages);

                        // Takes off the bottom row, which is always last, so new articles go
                        // before it and it is put back at the end. This assumes a refresh has
                        // filled the list; a failed refresh turns load-more off.
                        AdapterTypeBean bottomBean = items.remove(items.size() - 1);
                        for (Map<String, Object> map : list) {
                            AdapterTypeBean adapterBean = new AdapterTypeBean();
                            adapterBean.setType(2);
                            adapterBean.setData(map);
                            items.add(adapterBean);
                        }
                        items.add(bottomBean);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(Map<String, Object> result) {
                        super.onFail(result);
                        // Failure and error leave items and pageIndex untouched, so retrying
                        // load-more repeats the same page.
                        recyclerView.setPullLoadMoreCompleted();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        recyclerView.setPullLoadMoreCompleted();
                    }
                });
    }

    /**
     * 获取停车信息
     */
    private void loadParkCar(){
        // Disposing here replaces the finished advertisement subscription in chainDisposable with
        // this one, keeping a single handle for onDestroyView.
        if (chainDisposable != null) chainDisposable.dispose();

        chainDisposable = Network.create().getparkcar()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> result) {
                        List<Map<String, Object>> list = ValueUtils.getValue(result.get("result"), new ArrayList<Map<String, Object>>());
                        // Any successful response counts as loaded, even one with an empty list,
                        // which then routes the first tab to ParkActivity.
                        parkDataLoaded = true;
                        hasParkCar = list.size() > 0;
                    }
                }, new Consumer<Throwable>() {
                    // Errors are swallowed and parkDataLoaded stays false, so the first tab keeps
                    // showing the wait message until a later refresh succeeds.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    @Override
    protected void initView(View v) {
        recyclerView = v.findViewById(R.id.f_home_recyclerView);
        recyclerView.setLinearLayout();
        // The adapter wraps the same items list instance, which is why the callbacks mutate items
        // and only need to notify.
        adapter = new HomeAdapter(items){

            @Override
            public void bindTitle(final TitleHolder holder, final AdapterTypeBean item, int position) {
                // The banner is configured only on its first bind; later binds of the header row
                // just resume auto-play on the stored instance.
                if (banner == null) {
                    holder.banner
                            .setImages(bannerData)
                            .setImageLoader(new ImageLoader() {
                                @Override
                                public void displayImage(Context context, Object path, ImageView imageView) {
                                    Map<String, Object> map = ValueUtils.getValue(path, new HashMap<String, Object>());
                                    Glide.with(_mActivity)
                                            .load(ValueUtils.getString(map.get("imageUrl")))
                                            .into(imageView);
                                }
                            })
                            .setBannerStyle(1)
                            .setIndicatorGravity(6)
                            .isAutoPlay(true)
                            .setDelayTime(3000)
                            .start();
                    holder.banner.setOnBannerListener(new OnBannerListener() {
                        @Override
                        public void OnBannerClick(int position) {
                            Intent intent = new Intent(_mActivity, WebViewActivity.class);
                            // The advertisement's type picks the target: 3 opens its linkUrl, 2
                            // opens an article by uuid, and any other value starts nothing.
                            switch (ValueUtils.getInt(bannerData.get(position).get("type"))) {
                                case 3://url
                                    intent.putExtra("uuid", "");
                                    intent.putExtra("urlType", 1);
                                    intent.putExtra("linkUrl", ValueUtils.getString(bannerData.get(position).get("linkUrl")));
                                    startActivity(intent);
                                    break;
                                case 2://文章
                                    intent.putExtra("uuid", ValueUtils.getString(bannerData.get(position).get("uuid")));
                                    intent.putExtra("urlType", 1);
                                    startActivity(intent);
                                    break;
                            }
                        }
                    });
                    holder.banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageScrolled(int i, float v, int i1) {

                        }

                        @Override
                        public void onPageSelected(int i) {
                            // Example: with 5 items and bannerIndex 1, 5 > 4 raises it to 2; then
                            // 5 > 5 fails and it resets to 0.
                            if (items.size() > bannerIndex+3){
                                bannerIndex++;
                            }else{
                                bannerIndex = 0;
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {


                        }
                    });
                    // Stored so later binds, the scroll listener, onStop and the advertisement
                    // callbacks can reach the banner after it exists.
                    banner = holder.banner;
                } else {
                    banner.startAutoPlay();
                }
                // The header view's text banner is captured once and reused, like the banner.
                if (textBanner == null) {
                    textBanner = holder.contentText;
                }

                // Names and times are rebuilt from the type-2 rows on every header bind, so they
                // follow the current article list in matching order.
                final List<String> names = new ArrayList<>();
                final List<String> times = new ArrayList<>();
                for (AdapterTypeBean bean : items){
                    if (bean.getType() == 2){
                        Map<String, Object> article = bean.getData();
                        names.add(ValueUtils.getString(article.get("name")));
                        String time = ValueUtils.getString(article.get("utime"));
                        // Keeps only the text before the first space; an utime of "A B" becomes
                        // "A", and a value without a space is kept whole.
                        if (time.contains(" ")){
                            time = time.split(" ")[0];
                        }
                        times.add(time);
                    }
                }
                textBanner.setDatas(names);
                // With no articles there is no first time to show, so the previous time text is
                // left in place.
                if (!times.isEmpty()) {
                    holder.timeText.setText(times.get(0));
                }
                textBanner.setItemOnClickListener(new a_2() {
                    @Override
                    public void a(String s, int i) {

                    }

                    @Override
                    public void a(int position) {
                        // The position indexes times, which was filled in step with names, so it
                        // matches the shown name.
                        holder.timeText.setText(times.get(position));
                    }
                });
            }

            @Override
            public void bindTabImage(TabImageHolder holder, AdapterTypeBean item, int position) {
                holder.layout1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Until the parking query has succeeded, a tap shows a wait toast instead
                        // of opening either parking screen.
                        if (parkDataLoaded){
                            if (hasParkCar) {
                                Intent intent = new Intent(_mActivity, ParkingActivity.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(_mActivity, ParkActivity.class);
                                startActivity(intent);
                            }
                        }else{
                            toastGo("停车数据获取中，请稍后重试", Toast.LENGTH_SHORT);
                        }
                    }
                });

                holder.layout2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(_mActivity, WarrantyActivity.class);
                        startActivity(intent);
                    }
                });

                holder.layout3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(_mActivity, StationListActivity.class);
                        startActivity(intent);
                    }
                });

                holder.layout4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(_mActivity, ConferenceActivity.class);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void bindContent(ContentHolder holder, AdapterTypeBean item, int position) {
                Map<String, Object> map = item.getData();
                holder.nameText.setText(ValueUtils.getString(map.get("name")));
                // Images are bound to the fragment's lifecycle here, while the banner loader binds
                // them to the activity.
                Glide.with(HomeFragment.this)
                        .load(ValueUtils.getString(map.get("imageUrl")))
                        .into(holder.picImage);

                holder.deleteImage.setVisibility(View.INVISIBLE);//资讯固定不可删除
                holder.typeText.setText(ValueUtils.getString(map.get("columnName")));
            }

            @Override
            public void bindBottom(BottomHolder holder, AdapterTypeBean item, int position) {

            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecycleViewDivider(
                _mActivity, LinearLayoutManager.VERTICAL,DensityUtil.dp2px(_mActivity, 1), getResources().getColor(R.color.line_cutting)
        ));

        recyclerView.setOnPullLoadMoreListener(this);

        adapter.setOnItemClickListener(new HomeAdapter.OnHomeItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean item) {
                if (view == null) {
                    return;
                }
                Map<String, Object> map;
                // Only article rows respond to clicks; the banner, tab and bottom rows fall
                // through the switch.
                switch (item.getType()) {
                    case 2:
                        map = item.getData();
                        if (map == null) {
                            return;
                        }
                        // The check compares against the String "1", so only a string type value
                        // suppresses opening the article.
                        if (!"1".equals(map.get("type"))){//类型为1则不跳转
                            Intent intent = new Intent(_mActivity, WebViewActivity.class);
                            intent.putExtra("uuid", ValueUtils.getString(map.get("uuid")));
                            intent.putExtra("urlType", 2);
                            startActivity(intent);
                        }
                        break;
                }
            }

         });

        recyclerView.addOnScrollListener(new RecyclerViewOnScroll(recyclerView){

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());
                // The first visible row decides whether the banner should be running.
                int headPos = layoutManager.findFirstVisibleItemPosition();
                // 列表为空时没有可见项
                if (headPos < 0 || headPos >= items.size()) {
                    return;
                }
                AdapterTypeBean data = items.get(headPos);
                // Once the tab row or an article is topmost the banner has scrolled away, so
                // auto-play stops; a topmost bottom row changes nothing.
                if (data.getType() == 2 || data.getType() == 1) {
                    if (banner != null) {
                        banner.stopAutoPlay();
                    }
                    if (textBanner != null) {
                        textBanner.a();
                    }
                } else if (data.getType() == 0) {
                    if (banner != null) {
                        banner.startAutoPlay();
                    }
                    if (textBanner != null) {
                        textBanner.b();
                    }

                }
            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends any advertisement or parking query still running so its callbacks do not update
        // views that no longer exist.
        if (chainDisposable != null) chainDisposable.dispose();

    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_home;
    }

}

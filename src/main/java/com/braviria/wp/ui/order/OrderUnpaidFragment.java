/*
 * Loads the unpaid-orders list page by page from the topayStorder request into the base fragment's
 * shared items list, which its adapter displays. onRefresh goes back to page 1 and rebuilds items
 * as a type-0 row for each order and one type-1 footer at the end. onLoadMore fetches currentPage
 * and puts the new rows right before that footer. After each successful fetch currentPage is the
 * next page to request, and the totalPages in the reply decides whether more can be loaded.
 */
package com.braviria.wp.ui.order;

import android.widget.Toast;

import com.braviria.wp.bean.AdapterTypeBean;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 未支付的订单
 */
public class OrderUnpaidFragment extends OrderBaseFragment {

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        unSubscribe();
        // After a successful refresh this is 2, the page onLoadMore will fetch next.
        currentPage = 1;
        // The request is made on an io thread and answered on the main thread, since the callbacks
        // modify recyclerView and the adapter.
        disposable = Network.create().topayStorder(currentPage,pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new ConsumerNext<Map<String, Object>>(_mActivity) {
                            @Override
                            public void onSuccess(Map<String, Object> map) {
                                recyclerView.setPullLoadMoreCompleted();
                                items.clear();
                                // The increment happens before hasMore is set: with pages 3,
                                // currentPage goes from 1 to 2 and 2 <= 3 leaves loading more on;
                                // with pages 1, 2 <= 1 disables it.
                                currentPage++;
                                Map<String, Object> resultMap = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());
                                totalPages = ValueUtils.getInt(resultMap.get("pages"));
                                recyclerView.setHasMore(currentPage <= totalPages);
                                List<Map<String, Object>> list = ValueUtils.getValue(resultMap.get("list"), new ArrayList<Map<String, Object>>());
                                for (Map<String, Object> item : list) {
                                    AdapterTypeBean adapterTypeBean = new AdapterTypeBean();
                                    adapterTypeBean.setType(0);
                                    adapterTypeBean.setData(item);
                                    items.add(adapterTypeBean);
                                }
                                // The type-1 footer is appended even when the list is empty, so
                                // after a successful refresh items always ends with the footer
                                // that onLoadMore takes off and restores.
                                AdapterTypeBean adapterTypeBean = new AdapterTypeBean();
                                adapterTypeBean.setType(1);
                                items.add(adapterTypeBean);
                                adapter.notifyDataSetChanged();
                                recyclerView.scrollToTop();
                            }

                            @Override
                            public void onFail(Map<String, Object> map) {
                                // A server failure empties the list, so no footer item remains and
                                // loading more is off until a refresh succeeds.
                                super.onFail(map);
                                recyclerView.setPullLoadMoreCompleted();
                                recyclerView.setHasMore(false);
                                items.clear();
                                adapter.notifyDataSetChanged();
                            }
                        }
                        ,new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A thrown error stops the indicator; the rows already shown stay, but
                        // currentPage is back at 1, so loading more is off until a refresh succeeds.
                        recyclerView.setPullLoadMoreCompleted();
                        recyclerView.setHasMore(false);
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * 上拉加载更多
     */
    @Override
    public void onLoadMore() {
        unSubscribe();
        // No increment here, because currentPage already names the next page to fetch; it advances
        // only after a reply with rows, so a failed or empty load retries that page.
        disposable = Network.create().topayStorder(currentPage,pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new ConsumerNext<Map<String, Object>>(_mActivity) {
                            @Override
                            public void onSuccess(Map<String, Object> map) {
                                recyclerView.setPullLoadMoreCompleted();
                                Map<String, Object> resultMap = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());
                                // The page count is taken from every reply, so a changed count on
                                // the server updates the hasMore test below.
                                totalPages = ValueUtils.getInt(resultMap.get("pages"));
                                List<Map<String, Object>> list = ValueUtils.getValue(resultMap.get("list"), new ArrayList<Map<String, Object>>());
                                if (list.size() != 0){
                                    currentPage++;
                                    // For pages 3, loading page 2 leaves currentPage at 3 and 3 <=
                                    // 3 keeps loading more on; loading page 3 leaves it at 4 and
                                    // turns it off.
                                    recyclerView.setHasMore(currentPage <= totalPages);
                                    // The footer is taken from the end, the new rows are added,
                                    // and the same footer goes back on, so it stays last; items
                                    // must be non-empty here, as a successful refresh leaves it.
                                    AdapterTypeBean moreBean = items.remove(items.size() - 1);
                                    for (Map<String, Object> item : list) {
                                        AdapterTypeBean typeBean = new AdapterTypeBean();
                                        typeBean.setType(0);
                                        typeBean.setData(item);
                                        items.add(typeBean);
                                    }
                                    items.add(moreBean);
                                    adapter.notifyDataSetChanged();
                                }else{
                                    // An empty page changes neither currentPage nor hasMore; the
                                    // user only sees the no-more-data message.
                                    toastGo("没有更多数据了", Toast.LENGTH_SHORT);
                                }
                            }

                            @Override
                            public void onFail(Map<String, Object> map) {
                                super.onFail(map);
                                // A server failure leaves the rows, the page counter and hasMore
                                // unchanged, so the next pull retries the same page.
                                recyclerView.setPullLoadMoreCompleted();
                            }
                        }
                        ,new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        recyclerView.setPullLoadMoreCompleted();
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

}

package com.braviria.wp.ui.order;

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
 * 已支付的订单
 */
public class OrderPaidFragment extends OrderBaseFragment {

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // Cancels any pending list request first, so a late load-more reply cannot add rows to the
        // list this refresh is about to rebuild.
        unSubscribe();
        // A refresh always starts again from the first page.
        currentPage = 1;
        disposable = Network.create().compStorder(currentPage,pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new ConsumerNext<Map<String, Object>>(_mActivity) {
                            @Override
                            public void onSuccess(Map<String, Object> result) {
                                // The loading indicator is stopped on every outcome: success,
                                // server failure and thrown error.
                                recyclerView.setPullLoadMoreCompleted();
                                items.clear();
                                // After page 1 arrives, currentPage names the next page to
                                // request. With pages = 3 it becomes 2 here and 4 after two more
                                // loads, when 4 <= 3 fails and loading more stops.
                                currentPage++;
                                Map<String, Object> map = ValueUtils.getValue(result.get("result"), new HashMap<String, Object>());
                                totalPages = ValueUtils.getInt(map.get("pages"));
                                recyclerView.setHasMore(currentPage <= totalPages);
                                List<Map<String, Object>> data = ValueUtils.getValue(map.get("list"), new ArrayList<Map<String, Object>>());
                                // Each order row is type 0.
                                for (Map<String, Object> d : data) {
                                    AdapterTypeBean adapterTypeBean = new AdapterTypeBean();
                                    adapterTypeBean.setType(0);
                                    adapterTypeBean.setData(d);
                                    items.add(adapterTypeBean);
                                }
                                // A type 1 footer item is always appended last, even when the list
                                // is empty; onLoadMore relies on it being the final element.
                                AdapterTypeBean adapterTypeBean = new AdapterTypeBean();
                                adapterTypeBean.setType(1);
                                items.add(adapterTypeBean);
                                adapter.notifyDataSetChanged();
                                recyclerView.scrollToTop();
                            }

                            @Override
                            public void onFail(Map<String, Object> result) {
                                // A server failure empties the list, so no footer item remains and
                                // loading more is off until a refresh succeeds.
                                super.onFail(result);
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
                        toastGo("网络连接超时", 0);
                    }
                });
    }

    /**
     * 上拉加载更多
     */
    @Override
    public void onLoadMore() {
        // currentPage is not reset here; this asks for the page the last success pointed to.
        unSubscribe();
        disposable = Network.create().compStorder(currentPage,pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new ConsumerNext<Map<String, Object>>(_mActivity) {
                            @Override
                            public void onSuccess(Map<String, Object> result) {
                                recyclerView.setPullLoadMoreCompleted();
                                Map<String, Object> map = ValueUtils.getValue(result.get("result"), new HashMap<String, Object>());
                                // totalPages is updated even when the page comes back empty.
                                totalPages = ValueUtils.getInt(map.get("pages"));
                                List<Map<String, Object>> data = ValueUtils.getValue(map.get("list"), new ArrayList<Map<String, Object>>());
                                // An empty page leaves currentPage and the more flag unchanged and
                                // only shows a toast.
                                if (data.size() != 0){
                                    currentPage++;
                                    recyclerView.setHasMore(currentPage <= totalPages);
                                    // The footer is taken off the end, the new rows appended, then
                                    // the footer put back so it stays last.
                                    AdapterTypeBean adapterTypeBean = items.remove(items.size() - 1);
                                    for (Map<String, Object> d : data) {
                                        AdapterTypeBean typeBean = new AdapterTypeBean();
                                        typeBean.setType(0);
                                        typeBean.setData(d);
                                        items.add(typeBean);
                                    }
                                    items.add(adapterTypeBean);
                                    adapter.notifyDataSetChanged();
                                }else{
                                    toastGo("没有更多数据了", 0);
                                }
                            }

                            @Override
                            public void onFail(Map<String, Object> result) {
                                super.onFail(result);
                                recyclerView.setPullLoadMoreCompleted();
                            }
                        }
                        ,new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        recyclerView.setPullLoadMoreCompleted();
                        toastGo("网络连接超时", 0);
                    }
                });
    }

}

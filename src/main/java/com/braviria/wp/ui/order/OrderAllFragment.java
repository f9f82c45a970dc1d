/*
 * Loads every order from the allStorder endpoint into the shared order list, one page at a time.
 * onRefresh asks for page 1, replaces all rows, and adds one footer row of type 1 at the end.
 * onLoadMore asks for currentPage and puts the new rows just before that footer. Both keep
 * currentPage as the next page to request and turn hasMore on or off from the server's page count.
 * Each call runs unSubscribe before storing its new subscription in the one inherited disposable
 * field.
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

public class OrderAllFragment extends OrderBaseFragment {
    
    @Override
    public void onRefresh() {
        unSubscribe();
        // Page 1 is requested whatever page the list had reached, and the counter is reset before
        // the request goes out.
        currentPage = 1;
        disposable = Network.create().allStorder(currentPage, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        recyclerView.setPullLoadMoreCompleted();
                        items.clear();
    
                        // currentPage now names the next page to fetch. With pages = 3, this
                        // refresh leaves currentPage at 2 and hasMore true. Two load-mores later
                        // it is 4, and 4 <= 3 turns hasMore off.
                        currentPage ++;
                        Map<String, Object> resultMap = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());
                        totalPages = ValueUtils.getInt(resultMap.get("pages"));
                        recyclerView.setHasMore(currentPage <= totalPages);
                        List<Map<String, Object>> list = ValueUtils.getValue(resultMap.get("list"), new ArrayList<Map<String, Object>>());
                        // Each order becomes a type 0 row that carries its raw map. An empty or
                        // missing list leaves only the footer.
                        for (Map<String, Object> item : list) {
                            AdapterTypeBean typeBean = new AdapterTypeBean();
                            typeBean.setType(0);
                            typeBean.setData(item);
                            items.add(typeBean);
                        }
    
                        // On success the type 1 footer is added last, and onLoadMore expects to
                        // find it at the end.
                        AdapterTypeBean typeBean = new AdapterTypeBean();
                        typeBean.setType(1);
                        items.add(typeBean);
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToTop();
                    }
    
                    @Override
                    public void onFail(Map<String, Object> map) {
                        super.onFail(map);
                        recyclerView.setPullLoadMoreCompleted();
                        // On a failed refresh the list is emptied with no footer, so loading more
                        // is off until a refresh succeeds.
                        recyclerView.setHasMore(false);
                        items.clear();
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }
    
                    public void handleError(Throwable e) throws Exception {
                        recyclerView.setPullLoadMoreCompleted();
                        // The old rows stay but currentPage is back at 1, so loading more is off
                        // until a refresh succeeds.
                        recyclerView.setHasMore(false);
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }
    
    @Override
    public void onLoadMore() {
        unSubscribe();
        // No reset here, because currentPage already points at the page after the last one loaded.
        disposable = Network.create().allStorder(currentPage, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        recyclerView.setPullLoadMoreCompleted();
    
                        Map<String, Object> resultMap = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());
                        totalPages = ValueUtils.getInt(resultMap.get("pages"));
                        List<Map<String, Object>> list = ValueUtils.getValue(resultMap.get("list"), new ArrayList<Map<String, Object>>());
    
                        // An empty page shows a toast and changes neither currentPage nor hasMore,
                        // so the next pull asks for the same page again.
                        if (list.size() == 0) {
                            toastGo("没有更多数据了", Toast.LENGTH_SHORT);
                        } else {
                            currentPage ++;
                            recyclerView.setHasMore(currentPage <= totalPages);
    
                            // Takes the footer off the end, appends the new rows, then puts the
                            // same footer back so it stays last. This relies on the last item
                            // being the footer left by a successful refresh.
                            AdapterTypeBean moreBean = items.remove(items.size() - 1);
                            for (Map<String, Object> item : list) {
                                AdapterTypeBean typeBean = new AdapterTypeBean();
                                typeBean.setType(0);
                                typeBean.setData(item);
                                items.add(typeBean);
                            }
                            items.add(moreBean);
    
                            adapter.notifyDataSetChanged();
                        }
                    }
    
                    @Override
                    public void onFail(Map<String, Object> map) {
                        super.onFail(map);
                        // A failed page only stops the spinner. currentPage is unchanged, so the
                        // next pull retries that page.
                        recyclerView.setPullLoadMoreCompleted();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }
    
                    public void handleError(Throwable e) throws Exception {
                        // Unlike the refresh error path, this leaves hasMore as it was, so the
                        // user can pull again for the same page.
                        recyclerView.setPullLoadMoreCompleted();
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }
}

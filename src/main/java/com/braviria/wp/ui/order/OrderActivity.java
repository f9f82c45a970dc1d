/*
 * Shows the user's orders in one of three modes, picked from a drop-down under the title. One mode
 * is a tabbed pager of four fragments. The other two are a single pull-to-refresh list, backed by
 * either the parking-charge adapter or the boardroom adapter. The mode lives in currentType, which
 * onRefresh and onLoadMore check to choose the network query; in the pager mode neither of them
 * does anything. Both list adapters share one items list of type-0 rows followed by a type-1
 * footer, while pageNum, totalPages and the inherited disposable carry paging and request state
 * between calls. onCreate must build the fragments and popup entries before the views and popup
 * that read them.
 */
package com.braviria.wp.ui.order;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.braviria.wp.R;
import com.braviria.wp.adapter.BaseRecyclerViewAdapter;
import com.braviria.wp.adapter.BindingListAdapter;
import com.braviria.wp.adapter.TabFragmentPagerAdapter;
import com.braviria.wp.adapter.divider.RecycleViewDivider;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.base.BaseFragment;
import com.braviria.wp.bean.AdapterTypeBean;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.ScreenUtils;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.utils.ValueUtils;
import com.braviria.wp.widget.pull_recyclerview.PullLoadMoreRecyclerView;
import com.braviria.wp.widget.pull_recyclerview.RecyclerViewOnScroll;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the pull-load-more listener of recyclerView, so the list widget drives
 * onRefresh and onLoadMore, and it also serves as the click listener for the title.
 */
public class OrderActivity extends BaseActivity implements PullLoadMoreRecyclerView.PullLoadMoreListener {

  /**
   * Pager fragments keyed by tab position 0 to 3, filled in tab order by initFragments.
   */
  private SparseArray<BaseFragment> fragments;
  /**
   * Next key to use in fragments; it starts at 0 and is 4 once initFragments has run.
   */
  private int fragmentIndex;
  private ViewPager viewPager;
  private TabLayout tabLayout;
  private TabLayout.OnTabSelectedListener tabSelectedListener;
  /**
   * Created once in initPopupWindow and reused for every title click.
   */
  private PopupWindow popupWindow;
  /**
   * Drop-down entries. Each is a map whose "name" value is both the shown label and the string the
   * item click handler compares against.
   */
  private List<Map<String, Object>> popupItems;
  /**
   * One tab per fragment, in the same order as the keys in fragments; its length also sets the
   * pager's offscreen limit.
   */
  private String[] tabTitles = { "全部", "待支付", "已支付", "退款中" };
  private TextView titleView;
  private PullLoadMoreRecyclerView recyclerView;
  private BaseRecyclerViewAdapter chargeOrderAdapter;//收费订单
  private BaseRecyclerViewAdapter boardroomOrderAdapter;//会议室订单
  private int totalPages;
  /**
   * Rows for whichever adapter is attached. Both adapters are built on this same list, so
   * switching mode reuses it and every successful refresh clears and refills it.
   */
  private List<AdapterTypeBean> items = new ArrayList<>();
  /**
   * Page to request next. onRefresh resets it to 1, and it advances after each page that arrives,
   * so after a successful load it is one past the last page shown.
   */
  private int pageNum = 1;
  private int pageSize = 10;
  private int resultStatus;
  /**
   * Selected mode, compared by string equality in onRefresh and onLoadMore; it must match the
   * popup entry names exactly.
   */
  private String currentType = "工位订单";

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    resultStatus = intent.getIntExtra("resultStatus", 0);
    String memo = intent.getStringExtra("memo");
    setContentView(R.layout.activity_order);
    initFragments();
    initViews();
    initPopupWindow();
    // An optional memo extra from the launching intent is shown once as a short toast.
    if (!StringUtils.isEmpty(memo)) {
      toastGo(memo, Toast.LENGTH_SHORT);
    }
  }

  @Override protected void onStart() {
    super.onStart();
    // Reloads the list each time the activity becomes visible, including on return from another
    // screen. In the starting pager mode no branch matches, so nothing is requested.
    onRefresh();
  }

  private void initViews() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    currentType = "工位订单";
    initToolbarOnBack("工位订单", toolbar);
    titleView = (TextView) findViewById(R.id.title);
    // The activity handles the title click itself, opening the mode drop-down in onClick.
    titleView.setOnClickListener(this);
    viewPager = (ViewPager) findViewById(R.id.a_order_viewPager);
    TabFragmentPagerAdapter pagerAdapter =
        new TabFragmentPagerAdapter(getSupportFragmentManager(), fragments);
    viewPager.setAdapter(pagerAdapter);
    viewPager.setCurrentItem(0);
    // With four titles the limit is 3, so all other pages stay attached while the user swipes
    // between tabs.
    viewPager.setOffscreenPageLimit(tabTitles.length - 1);

    tabLayout = (TabLayout) findViewById(R.id.a_order_tablayout);
    for (String title : tabTitles) {
      tabLayout.addTab(tabLayout.newTab().setText(title));
    }
    // Selecting a tab only moves the pager; unselect and reselect are ignored.
    tabSelectedListener = new TabLayout.OnTabSelectedListener() {
      @Override public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        viewPager.setCurrentItem(position);
      }

      @Override public void onTabUnselected(TabLayout.Tab tab) {

      }

      @Override public void onTabReselected(TabLayout.Tab tab) {

      }
    };
    tabLayout.addOnTabSelectedListener(tabSelectedListener);

    recyclerView = (PullLoadMoreRecyclerView) findViewById(R.id.a_order_recyclerView);
    recyclerView.setLinearLayout();
    // Only type-0 rows get data bound here; the footer row is shown with its layout as it is.
    chargeOrderAdapter =
        new BaseRecyclerViewAdapter(this, items, new BaseRecyclerViewAdapter.OnItemClickListener() {
          @Override public void onItemClick(View view, AdapterTypeBean info, int position) {

          }
        }, R.layout.item_content_order_1, R.layout.item_bottom_no_more) {
          @Override public void bindItem(ViewHolder holder, AdapterTypeBean bean, int position) {
            if (bean.getType() == 0) {
              Map<String, Object> data = bean.getData();
              String orderNo = "订单号 " + ValueUtils.getString(data.get("orderNo"));
              holder.findTextView(R.id.i_content_orderNo_tv).setText(orderNo);
              holder.findTextView(R.id.i_content_order_carCode_tv)
                  .setText(ValueUtils.getString(data.get("carCode")));
              // duration is treated as a count of seconds and rendered as hh:mm:ss by
              // setDurationText.
              long durationValue = ValueUtils.getLong(data.get("duration"));
              TextView durationView = holder.findTextView(R.id.i_content_order_duration_tv);
              setDurationText(durationValue, durationView);
              holder.findTextView(R.id.i_content_order_data_tv)
                  .setText(ValueUtils.getString(data.get("payTime")));
              // paidMoney is divided by 100 with half-up rounding to two places, so 1999 becomes
              // 19.99. It passes through a float first, so the BigDecimal starts from the float's
              // exact binary value rather than from the text the server sent.
              BigDecimal paidMoney =
                  new BigDecimal(ValueUtils.getFloat(data.get("paidMoney")).floatValue()).divide(
                      new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
              holder.findTextView(R.id.i_content_order_price_tv)
                  .setText(ValueUtils.toDecimal(paidMoney, 2));
            }
          }
        };

    boardroomOrderAdapter =
        new BaseRecyclerViewAdapter(this, items, new BaseRecyclerViewAdapter.OnItemClickListener() {
          @Override public void onItemClick(View view, AdapterTypeBean info, int position) {

          }
        }, R.layout.item_content_order_2, R.layout.item_bottom_no_more) {
          @Override public void bindItem(ViewHolder holder, AdapterTypeBean bean, int position) {
            if (bean.getType() == 0) {
              Map<String, Object> data = bean.getData();
              TextView btn = holder.findTextView(R.id.i_content_order_btn_tv);
              String boardroomName =
                  ValueUtils.getString(data.get("boardroomName"));
              holder.findTextView(R.id.i_content_boardroomName_tv).setText(boardroomName);
              TextView stateView = holder.findTextView(R.id.i_content_order_state_tv);
              // status drives both the label and the button: 1 offers cancel, 3 offers delete and
              // 2 hides the button. Any other value sets neither, leaving the state text and
              // button as they were last set in this holder.
              final int status = ValueUtils.getInt(data.get("status"));
              switch (status) {
                case 1:
                  stateView.setText("正常");
                  btn.setVisibility(View.VISIBLE);
                  btn.setText("取消预约");
                  break;
                case 2:
                  stateView.setText("禁用");
                  btn.setVisibility(View.GONE);
                  break;
                case 3:
                  stateView.setText("已取消");
                  btn.setVisibility(View.VISIBLE);
                  btn.setText("删除预约");
                  break;
                default:
                  break;
              }
              // The click handler captures this row's status and uuid as bound. For statuses other
              // than 1 and 3 the button does nothing.
              final String uuid = ValueUtils.getString(data.get("uuid"));
              btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                  switch (status) {
                    case 1://取消预约
                      cancelOrder(uuid);
                      break;
                    case 3://删除预约
                      deleteOrder(uuid);
                      break;
                    default:
                      break;
                  }
                }
              });

              holder.findTextView(R.id.i_content_order_typeName_tv)
                  .setText(ValueUtils.getString(data.get("typeName")));
              holder.findTextView(R.id.i_content_order_timets_tv).setText(ValueUtils.getString(data.get("timets")));
            }
          }
        };

    RecycleViewDivider divider =
        new RecycleViewDivider(this, LinearLayoutManager.VERTICAL, 0, getResources().getColor(R.color.transparent));
    recyclerView.addItemDecoration(divider);
    // Routes pull-down to onRefresh and pull-up to onLoadMore.
    recyclerView.setOnPullLoadMoreListener(this);
    recyclerView.addOnScrollListener(new RecyclerViewOnScroll(recyclerView) {
      @Override public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
      }
    });
  }

  /**
   * Splits a second count into hours, minutes and seconds, and zero-pads each part that formats to
   * a single character. For 3725 this gives 1, 2 and 5, shown as 01:02:05. Hours are not capped,
   * so 360000 seconds shows as 100:00:00.
   */
  private void setDurationText(long durationValue, TextView durationView) {
    long hours = durationValue / 3600;
    long mins = (durationValue % 3600) / 60;
    long secs = (durationValue % 3600) % 60;
    StringBuilder builder = new StringBuilder();
    if (ValueUtils.toDecimal(hours, 0).length() == 1) {
      builder.append("0").append(ValueUtils.toDecimal(hours, 0));
    } else {
      builder.append(ValueUtils.toDecimal(hours, 0));
    }
    builder.append(":");
    if (ValueUtils.toDecimal(mins, 0).length() == 1) {
      builder.append("0").append(ValueUtils.toDecimal(mins, 0));
    } else {
      builder.append(ValueUtils.toDecimal(mins, 0));
    }
    builder.append(":");
    if (ValueUtils.toDecimal(secs, 0).length() == 1) {
      builder.append("0").append(ValueUtils.toDecimal(secs, 0));
    } else {
      builder.append(ValueUtils.toDecimal(secs, 0));
    }
    durationView.setText(builder.toString());
  }

  /**
   * Only the title opens the drop-down, anchored directly under it with no offset; update()
   * applies the window's current settings after it is shown.
   */
  @Override public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.title) {
      popupWindow.showAsDropDown(titleView, 0, 0);
      popupWindow.update();
    }
  }

  /**
   * Needs popupItems from initFragments, and the views and adapters from initViews, because both
   * the list adapter and the item handler read them.
   */
  private void initPopupWindow() {
    int screenWidth = ScreenUtils.getScreenWidth(this);
    LinearLayout popupLayout =
        (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_popupwindow_layout_01, null, false);
    ListView listView = (ListView) popupLayout.findViewById(R.id.root_listview);
    BindingListAdapter adapter = new BindingListAdapter(popupItems, this, R.layout.item_popupwindow_warranty_type) {
      @Override public void bindView(CachedViewHolder holder, Object data) {
        Map<String, Object> item = ValueUtils.getValue(data, new HashMap<String, Object>());
        holder.findTextView(R.id.i_popupwindow_warranty_type_tv)
            .setText(ValueUtils.getString(item.get("name")));
      }
    };
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      // Picking the pager mode swaps the tabs and pager back in without any request. Each list
      // mode instead attaches its own adapter to recyclerView and reloads page 1. In every case
      // the title shows the picked name and the popup closes.
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, Object> data = ValueUtils.getValue(popupItems.get(position), new HashMap<String, Object>());
        String name = ValueUtils.getString(data.get("name"));
        if ("工位订单".equals(name)) {
          currentType = "工位订单";
          tabLayout.setVisibility(View.VISIBLE);
          viewPager.setVisibility(View.VISIBLE);
          recyclerView.setVisibility(View.GONE);
        } else if ("停车收费订单".equals(name)) {
          currentType = "停车收费订单";
          tabLayout.setVisibility(View.GONE);
          viewPager.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          recyclerView.setAdapter(chargeOrderAdapter);
          onRefresh();
        } else if ("会议室订单".equals(name)) {
          currentType = "会议室订单";
          tabLayout.setVisibility(View.GONE);
          viewPager.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          recyclerView.setAdapter(boardroomOrderAdapter);
          onRefresh();
        }
        titleView.setText(name);
        popupWindow.dismiss();
      }
    });

    // Full screen width and content height. It is focusable, so it takes touches and key events
    // while open.
    popupWindow = new PopupWindow(popupLayout, screenWidth,
        ViewGroup.LayoutParams.WRAP_CONTENT, true);

    popupWindow.setBackgroundDrawable(new BitmapDrawable());
    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override public void onDismiss() {
      }
    });
  }

  /**
   * Fragment keys come from fragmentIndex, which is 0 on the single call from onCreate, giving
   * keys 0 to 3 that match the tab positions.
   */
  private void initFragments() {
    if (fragments == null) {
      fragments = new SparseArray<>();
    }
    fragments.clear();
    fragments.put(fragmentIndex++, new OrderAllFragment());
    fragments.put(fragmentIndex++, new OrderUnpaidFragment());
    fragments.put(fragmentIndex++, new OrderPaidFragment());
    fragments.put(fragmentIndex++, new OrderRefundFragment());

    // The order of entries here is the order shown in the drop-down.
    popupItems = new ArrayList<>();
    Map<String, Object> stationItem = new HashMap<>();
    stationItem.put("name", "工位订单");
    popupItems.add(stationItem);
    Map<String, Object> parkingItem = new HashMap<>();
    parkingItem.put("name", "停车收费订单");
    popupItems.add(parkingItem);
    Map<String, Object> boardroomItem = new HashMap<>();
    boardroomItem.put("name", "会议室订单");
    popupItems.add(boardroomItem);
  }

  @Override public void onDestroy() {
    // The tab listener is removed before the base class tears the activity down.
    tabLayout.removeOnTabSelectedListener(tabSelectedListener);
    super.onDestroy();
  }

  /**
   * Asks the server to cancel a boardroom booking, then toasts the server's msg and reloads page 1
   * so the list reflects the change. The request is stored in the inherited disposable after
   * unSubscribe() runs, replacing whatever was held there. Any error shows the same timeout toast,
   * whatever its cause.
   */
  private void cancelOrder(String orderUuid) {
    unSubscribe();
    disposable = Network.create().cancelBoardroomOrder(orderUuid)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ConsumerNext<Map<String, Object>>(this) {
          @Override
          public void onSuccess(Map<String, Object> data) {
            toastGo(ValueUtils.getString(data.get("msg")), Toast.LENGTH_SHORT);
            onRefresh();
          }
        }, new Consumer<Throwable>() {
          @Override public void accept(Throwable throwable) throws Exception {
            handleError(throwable);
          }

          private void handleError(Throwable t) {
            toastGo("网络连接超时", Toast.LENGTH_SHORT);
          }
        });
  }

  /**
   * Same flow as cancelOrder against the delete call, ending in the same toast and page-1 reload.
   */
  private void deleteOrder(String orderUuid) {
    unSubscribe();
    disposable = Network.create().delBoardroomOrder(orderUuid)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ConsumerNext<Map<String, Object>>(this) {
          @Override
          public void onSuccess(Map<String, Object> data) {
            toastGo(ValueUtils.getString(data.get("msg")), Toast.LENGTH_SHORT);
            onRefresh();
          }
        }, new Consumer<Throwable>() {
          @Override public void accept(Throwable throwable) throws Exception {
            handleError(throwable);
          }

          private void handleError(Throwable t) {
            toastGo("网络连接超时", Toast.LENGTH_SHORT);
          }
        });
  }

  // 下拉刷新
  @Override public void onRefresh() {
    // Restarts paging by requesting page 1. pageNum advances only on success, so a failed refresh
    // leaves it at 1. Nothing is requested in the pager mode.
    unSubscribe();
    pageNum = 1;
    if (currentType.equals("停车收费订单")) {
      disposable = Network.create().chargeorderQuery(pageNum, pageSize)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new ConsumerNext<Map<String, Object>>(this) {
            @Override
            public void onSuccess(Map<String, Object> data) {
              recyclerView.setPullLoadMoreCompleted();
              items.clear();
              pageNum++;
              Map<String, Object> result = ValueUtils.getValue(data.get("result"), new HashMap<String, Object>());
              totalPages = ValueUtils.getInt(result.get("pages"));
              // pageNum is now 2, so more pages exist only when the reported page count is at
              // least 2. A count of 3 allows two further loads, while a count of 1 turns loading
              // more off.
              recyclerView.setHasMore(pageNum <= totalPages);
              List<Map<String, Object>> list =
                  ValueUtils.getValue(result.get("list"), new ArrayList<Map<String, Object>>());
              for (Map<String, Object> info : list) {
                AdapterTypeBean rowBean = new AdapterTypeBean();
                rowBean.setType(0);
                rowBean.setData(info);
                items.add(rowBean);
              }
              // A footer row is appended last even when the page is empty, and onLoadMore relies
              // on it being the final element.
              AdapterTypeBean bottomNoMoreBean = new AdapterTypeBean();
              bottomNoMoreBean.setType(1);
              items.add(bottomNoMoreBean);
              chargeOrderAdapter.notifyDataSetChanged();
              // Scrolls back to the first row because the whole list was replaced.
              recyclerView.scrollToTop();
            }

            @Override public void onFail(Map<String, Object> data) {
              super.onFail(data);
              recyclerView.setPullLoadMoreCompleted();
              // On failure the footer is cleared too, leaving the list empty and loading more off
              // until the next successful refresh.
              recyclerView.setHasMore(false);
              items.clear();
              chargeOrderAdapter.notifyDataSetChanged();
            }
          }, new Consumer<Throwable>() {
            @Override public void accept(Throwable throwable) throws Exception {
              handleError(throwable);
            }

            private void handleError(Throwable t) {
              // A network error is treated like a failed response: the spinner stops, the list
              // is emptied and loading more is off.
              recyclerView.setPullLoadMoreCompleted();
              recyclerView.setHasMore(false);
              toastGo("网络连接超时", Toast.LENGTH_SHORT);
              items.clear();
              chargeOrderAdapter.notifyDataSetChanged();
            }
          });
    } else if (currentType.equals("会议室订单")) {
      // Same flow as the parking branch, against the boardroom list with a null third argument and
      // the boardroom adapter.
      disposable = Network.create().boardroomOrderList(pageNum, pageSize, null)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new ConsumerNext<Map<String, Object>>(this) {
            @Override
            public void onSuccess(Map<String, Object> data) {
              recyclerView.setPullLoadMoreCompleted();
              items.clear();
              pageNum++;
              Map<String, Object> result = ValueUtils.getValue(data.get("result"), new HashMap<String, Object>());
              totalPages = ValueUtils.getInt(result.get("pages"));
              recyclerView.setHasMore(pageNum <= totalPages);
              List<Map<String, Object>> list =
                  ValueUtils.getValue(result.get("list"), new ArrayList<Map<String, Object>>());
              for (Map<String, Object> info : list) {
                AdapterTypeBean rowBean = new AdapterTypeBean();
                rowBean.setType(0);
                rowBean.setData(info);
                items.add(rowBean);
              }
              AdapterTypeBean bottomNoMoreBean = new AdapterTypeBean();
              bottomNoMoreBean.setType(1);
              items.add(bottomNoMoreBean);
              boardroomOrderAdapter.notifyDataSetChanged();
              recyclerView.scrollToTop();
            }

            @Override public void onFail(Map<String, Object> data) {
              super.onFail(data);
              recyclerView.setPullLoadMoreCompleted();
              recyclerView.setHasMore(false);
              items.clear();
              boardroomOrderAdapter.notifyDataSetChanged();
            }
          }, new Consumer<Throwable>() {
            @Override public void accept(Throwable throwable) throws Exception {
              handleError(throwable);
            }

            private void handleError(Throwable t) {
              recyclerView.setPullLoadMoreCompleted();
              recyclerView.setHasMore(false);
              toastGo("网络连接超时", Toast.LENGTH_SHORT);
              items.clear();
              boardroomOrderAdapter.notifyDataSetChanged();
            }
          });
    }
  }

  /**
   * Requests pageNum, the page after the last one shown, without resetting anything first.
   */
  @Override public void onLoadMore() {
    unSubscribe();
    if (currentType.equals("停车收费订单")) {
      disposable = Network.create().chargeorderQuery(pageNum, pageSize)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new ConsumerNext<Map<String, Object>>(this) {
            @Override
            public void onSuccess(Map<String, Object> data) {
              recyclerView.setPullLoadMoreCompleted();
              Map<String, Object> result = ValueUtils.getValue(data.get("result"), new HashMap<String, Object>());
              totalPages = ValueUtils.getInt(result.get("pages"));
              List<Map<String, Object>> list =
                  ValueUtils.getValue(result.get("list"), new ArrayList<Map<String, Object>>());
              // An empty page leaves pageNum, hasMore and items untouched and only shows a toast.
              // Otherwise pageNum advances, the footer is lifted off, the new rows are appended
              // and the footer is put back last. With a page count of 3, loading page 2 makes
              // pageNum 3 and more is still allowed; loading page 3 makes it 4 and loading more
              // turns off.
              if (list.size() != 0) {
                pageNum++;
                recyclerView.setHasMore(pageNum <= totalPages);
                // Precondition: items is non-empty and ends with the footer row added by the last
                // successful refresh.
                AdapterTypeBean bottomNoMoreBean = items.remove(items.size() - 1);
                for (Map<String, Object> info : list) {
                  AdapterTypeBean rowBean = new AdapterTypeBean();
                  rowBean.setType(0);
                  rowBean.setData(info);
                  items.add(rowBean);
                }
                items.add(bottomNoMoreBean);
                chargeOrderAdapter.notifyDataSetChanged();
              } else {
                toastGo("没有更多数据了", Toast.LENGTH_SHORT);
              }
            }

            // A failed or errored load only stops the spinner. items, pageNum and hasMore stay as
            // they were, so the same page is requested next time.
            @Override public void onFail(Map<String, Object> data) {
              super.onFail(data);
              recyclerView.setPullLoadMoreCompleted();
            }
          }, new Consumer<Throwable>() {
            @Override public void accept(Throwable throwable) throws Exception {
              handleError(throwable);
            }

            private void handleError(Throwable t) {
              recyclerView.setPullLoadMoreCompleted();
              toastGo("网络连接超时", Toast.LENGTH_SHORT);
            }
          });
    } else if (currentType.equals("会议室订单")) {
      // Mirrors the parking branch above, using the boardroom list call and the boardroom adapter.
      disposable = Network.create().boardroomOrderList(pageNum, pageSize, null)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new ConsumerNext<Map<String, Object>>(this) {
            @Override
            public void onSuccess(Map<String, Object> data) {
              recyclerView.setPullLoadMoreCompleted();
              Map<String, Object> result = ValueUtils.getValue(data.get("result"), new HashMap<String, Object>());
              totalPages = ValueUtils.getInt(result.get("pages"));
              List<Map<String, Object>> list =
                  ValueUtils.getValue(result.get("list"), new ArrayList<Map<String, Object>>());
              if (list.size() != 0) {
                pageNum++;
                recyclerView.setHasMore(pageNum <= totalPages);
                AdapterTypeBean bottomNoMoreBean = items.remove(items.size() - 1);
                for (Map<String, Object> info : list) {
                  AdapterTypeBean rowBean = new AdapterTypeBean();
                  rowBean.setType(0);
                  rowBean.setData(info);
                  items.add(rowBean);
                }
                items.add(bottomNoMoreBean);
                boardroomOrderAdapter.notifyDataSetChanged();
              } else {
                toastGo("没有更多数据了", Toast.LENGTH_SHORT);
              }
            }

            @Override public void onFail(Map<String, Object> data) {
              super.onFail(data);
              recyclerView.setPullLoadMoreCompleted();
            }
          }, new Consumer<Throwable>() {
            @Override public void accept(Throwable throwable) throws Exception {
              handleError(throwable);
            }

            private void handleError(Throwable t) {
              recyclerView.setPullLoadMoreCompleted();
              toastGo("网络连接超时", Toast.LENGTH_SHORT);
            }
          });
    }
  }
}

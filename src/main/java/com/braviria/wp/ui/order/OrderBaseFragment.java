/*
 * Base for the order list screens: it sets up the list, binds each order row, and runs the pay,
 * refund and cancel actions, while subclasses supply onRefresh and onLoadMore. Subclasses fill
 * items with type 0 order rows and a trailing type 1 footer, and the adapter reads that same list.
 * A row's buttons store the order uuid in selectedOrderUuid and open a dialog, and the dialog's
 * confirm button sends that uuid to the server. Paying runs the Alipay PayTask on a background
 * thread and posts the result to FragmentHandler, which shows a toast and reloads page 1; refund
 * and cancel also reload page 1 on success.
 */
package com.braviria.wp.ui.order;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.braviria.wp.R;
import com.braviria.wp.adapter.BaseRecyclerViewAdapter;
import com.braviria.wp.adapter.divider.RecycleViewDivider;
import com.braviria.wp.base.BaseFragment;
import com.braviria.wp.bean.AdapterTypeBean;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.ui.invoice.InvoiceListActivity;
import com.braviria.wp.ui.me.QRCodeActivity;
import com.braviria.wp.utils.ValueUtils;
import com.braviria.wp.widget.ButtomDialogView;
import com.braviria.wp.widget.WarnDialogView;
import com.braviria.wp.widget.pull_recyclerview.PullLoadMoreRecyclerView;
import com.braviria.wp.widget.pull_recyclerview.RecyclerViewOnScroll;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class OrderBaseFragment extends BaseFragment implements PullLoadMoreRecyclerView.PullLoadMoreListener {
    /**
     * Found in initView. Subclasses use it to end the pull spinner and to switch loading more on
     * or off.
     */
    protected PullLoadMoreRecyclerView recyclerView;
    protected BaseRecyclerViewAdapter adapter;
    /**
     * The adapter is given this list by reference, so subclasses change it in place and then call
     * notifyDataSetChanged. It holds type 0 order rows and, after a successful refresh, one type 1
     * footer at the end.
     */
    protected List<AdapterTypeBean> items = new ArrayList<>();
    /**
     * Next page to request, starting at 1. Subclasses advance it after each page that loads.
     */
    protected int currentPage = 1;
    protected int pageSize = 10;
    /**
     * Page count from the last response's pages value. More can load while currentPage <=
     * totalPages.
     */
    protected int totalPages;
    
    /**
     * Each dialog is built once in initView and reused for every row.
     */
    private ButtomDialogView payDialog;
    private WarnDialogView refundDialog;
    private WarnDialogView cancelDialog;
    
    /**
     * Uuid of the order whose button was tapped last. It is set just before a dialog is shown and
     * read by that dialog's confirm button, so all three dialogs share it.
     */
    private String selectedOrderUuid;
    
    @Override
    protected void lazyLoad() {
        // Loads the first page again each time BaseFragment calls lazyLoad while visible.
        onRefresh();
    }
    
    @Override
    protected void initView(View view) {
        // The dialogs are built before the adapter because the row listeners set in bindItem show
        // them.
        initPayDialog();
        initRefundDialog();
        initCancelDialog();
        
        recyclerView  = (PullLoadMoreRecyclerView) view.findViewById(R.id.f_order_recyclerView);
        recyclerView.setLinearLayout();
        // The item click listener has empty cases for both row types, so tapping a row itself does
        // nothing; only the buttons inside it act.
        adapter = new BaseRecyclerViewAdapter(_mActivity, items, new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean bean, int position) {
                switch (bean.getType()){
                    case 0:
                        break;
                    case 1:
                        break;
                }
            }
        }, R.layout.item_content_order, R.layout.item_bottom_no_more) {
            @Override
            public void bindItem(ViewHolder holder, AdapterTypeBean bean, int position) {
                switch (bean.getType()){
                    case 0:
                        // The listeners below are set again on every bind, each capturing this
                        // row's data, so a recycled holder never keeps the previous order's
                        // listeners.
                        final Map<String, Object> data = bean.getData();
    
                        TextView orderNumberTV = holder.findTextView(R.id.i_content_order_id_tv);
                        //订单号
                        orderNumberTV.setText("订单号 " + ValueUtils.getString(data.get("number")));
                        //订单状态
                        TextView stateTextTV = holder.findTextView(R.id.i_content_order_state_tv);
                        // Read once here and used by the status switch at the end of this case.
                        final int status = ValueUtils.getInt(data.get("status"));
    
                        ImageView pictureIV = holder.findImageView(R.id.i_content_order_pic_iv);
                        //图片
                        Glide.with(_mActivity).load(ValueUtils.getString(data.get("stationUrl"))).into(pictureIV);
                        //名字
                        holder.findTextView(R.id.i_content_order_name_tv).setText(ValueUtils.getString(data.get("stationName")));
                        //地址
                        holder.findTextView(R.id.i_content_order_address_tv).setText(ValueUtils.getString(data.get("stationAddr")));
                        //日期
                        TextView dateTV = holder.findTextView(R.id.i_content_order_date_tv);
                        String date = ValueUtils.getString(data.get("useDate"));
                        // Keeps only the text before the first space, so a date-time value shows
                        // as its date.
                        if (date.contains(" ")){
                            date = date.split(" ")[0];
                        }
                        dateTV.setText(date);
                        //价格1
                        Float originPrice = ValueUtils.getFloat(data.get("stationPrice"), 2f);
                        Float discountPrice = ValueUtils.getFloat(data.get("discountPrice"), 2f);
                        int count = ValueUtils.getInt(data.get("stationCount"));
                        // Unit price after spreading the order discount over all stations. For
                        // example, stationPrice 100, discountPrice 30 and stationCount 3 give 100
                        // - 30 / 3 = 90.
                        double price = originPrice - (discountPrice / count);
    
                        holder.findTextView(R.id.i_content_order_price_tv1).setText("￥" + ValueUtils.toDecimal(price, 2));
                        //中间的原价（带横线）
                        TextView textViewPrice = holder.findTextView(R.id.i_order_content_lineation_price_tv);
                        // The undiscounted stationPrice is shown again, with a strike-through,
                        // beside the unit price.
                        textViewPrice.setText("￥" + ValueUtils.toDecimal(data.get("stationPrice"), 2));
                        textViewPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        //数量
                        holder.findTextView(R.id.i_order_content_number_tv).setText("共计" + ValueUtils.toDecimal(data.get("stationCount"), 0) + "个工位");
                        //显示最终的价格
                        holder.findTextView(R.id.i_content_order_price_tv2).setText(ValueUtils.toDecimal(data.get("realPrice"), 2));
                        
                        // The QR code button opens QRCodeActivity with this order's uuid under the
                        // extra key uuid.
                        View qrCodeLayout = holder.findView(R.id.i_order_content_QR_code_layout);
                        qrCodeLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(_mActivity, QRCodeActivity.class);
                                intent.putExtra("uuid", ValueUtils.getString(data.get("uuid")));
                                startActivity(intent);
                            }
                        });
    
                        View invoiceTV = holder.findView(R.id.i_order_content_invoice_tv);
                        invoiceTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(_mActivity, InvoiceListActivity.class);
                                startActivity(intent);
                            }
                        });
                        // The invoice button gets a listener but is hidden for every order.
                        invoiceTV.setVisibility(View.GONE);
    
                        View refundTV = holder.findView(R.id.i_order_content_refund_tv);
                        refundTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectedOrderUuid = ValueUtils.getString(data.get("uuid"));
                                refundDialog.show();
                            }
                        });
                        // The refund button is set visible on every bind, whatever the status.
                        refundTV.setVisibility(View.VISIBLE);

                        // The cancel and continue-payment buttons both record this row's uuid
                        // first, because the dialog they open has no other way to know which order
                        // to act on.
                        holder.findTextView(R.id.i_content_order_cancel_order_btn_tv).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectedOrderUuid = ValueUtils.getString(data.get("uuid"));
                                cancelDialog.show();
                            }
                        });
                        holder.findTextView(R.id.i_content_order_continue_order_btn_tv).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectedOrderUuid = ValueUtils.getString(data.get("uuid"));
                                payDialog.show();
                            }
                        });
    
                        // Orders expire 30 minutes after ctime, parsed in the default locale and
                        // measured against the device clock. This text is set for every status.
                        TextView validTimeTV = holder.findTextView(R.id.i_content_order_valid_time_tv);
                        try {
                            Date currentDate = new Date();
                            String creatTime = ValueUtils.getString(data.get("ctime"));
                            Date createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(creatTime);
    
                            long crossTime = currentDate.getTime() - createDate.getTime(); //时间差的毫秒数
                            //判断是否超时半小时
                            long rest = 30 * 60 * 1000 - crossTime;
                            if (rest <= 0){
                                validTimeTV.setText("（订单已失效）");
                            }else {
                                // Shows the whole minutes left plus one, so 61 seconds left shows
                                // as 2 and 59 seconds shows as 1.
                                String minute = ValueUtils.toDecimal(rest / 1000 / 60 + 1, 0);
                                validTimeTV.setText("（订单将于" + minute + "分钟后失效，请及时支付）");
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
    
                        View layout1 = holder.findView(R.id.i_order_content_layout1);
                        View layout2 = holder.findView(R.id.i_order_content_layout2);
    
                        // Status picks the label and which of layout1, the QR code layout and
                        // layout2 are shown. Only 0 shows layout2, only 1 shows the QR code, 1 and
                        // 2 show layout1, and 3 to 6 hide all three. A status outside 0 to 6
                        // leaves these views unchanged.
                        switch (status){
                            case 0://待支付
                                stateTextTV.setText("待支付");
                                layout1.setVisibility(View.GONE);
                                qrCodeLayout.setVisibility(View.GONE);
                                layout2.setVisibility(View.VISIBLE);
                                break;
                            case 1://已支付
                                stateTextTV.setText("已支付");
                                layout1.setVisibility(View.VISIBLE);
                                qrCodeLayout.setVisibility(View.VISIBLE);
                                layout2.setVisibility(View.GONE);
                                break;
                            case 2://已确认
                                stateTextTV.setText("已确认");
                                layout1.setVisibility(View.VISIBLE);
                                qrCodeLayout.setVisibility(View.GONE);
                                layout2.setVisibility(View.GONE);
                                break;
                            case 3://已完成
                                stateTextTV.setText("已完成");
                                layout1.setVisibility(View.GONE);
                                qrCodeLayout.setVisibility(View.GONE);
                                layout2.setVisibility(View.GONE);
                                break;
                            case 4://退款中
                                stateTextTV.setText("退款中");
                                layout1.setVisibility(View.GONE);
                                qrCodeLayout.setVisibility(View.GONE);
                                layout2.setVisibility(View.GONE);
                                break;
                            case 5://已退款
                                stateTextTV.setText("已退款");
                                layout1.setVisibility(View.GONE);
                                qrCodeLayout.setVisibility(View.GONE);
                                layout2.setVisibility(View.GONE);
                                break;
                            case 6://已取消
                                stateTextTV.setText("已取消");
                                layout1.setVisibility(View.GONE);
                                qrCodeLayout.setVisibility(View.GONE);
                                layout2.setVisibility(View.GONE);
                                break;
                        }
                        break;
                    // The footer row has nothing to bind.
                    case 1:
                        break;
                }
            }
            
        };
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecycleViewDivider(_mActivity, LinearLayoutManager.VERTICAL, 0, getResources().getColor(R.color.transparent)));
        // Pull-to-refresh and pull-up loading are routed to this fragment's onRefresh and
        // onLoadMore.
        recyclerView.setOnPullLoadMoreListener(this);
        recyclerView.addOnScrollListener(new RecyclerViewOnScroll(recyclerView){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    
        // The handler is created here during view setup. handleMessage checks getView before
        // acting and onDestroyView clears its queue.
        handler = new FragmentHandler(this);
    }
    
    /**
     * 初始化支付弹窗
     */
    private void initPayDialog() {
        View view = LayoutInflater.from(_mActivity).inflate(R.layout.dialog_buttom, null);
    
        TextView buttomDialogAlipayBtn = (TextView) view.findViewById(R.id.dialog_buttom_title_tv1);
        buttomDialogAlipayBtn.setText("选择支付宝支付");
        buttomDialogAlipayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pays for the order stored in selectedOrderUuid when its row's continue button
                // was tapped.
                payOrder(selectedOrderUuid);
                payDialog.dismiss();
            }
        });
        TextView buttomDialogWeChatBtn = (TextView) view.findViewById(R.id.dialog_buttom_title_tv2);
        buttomDialogWeChatBtn.setText("选择微信支付");
        buttomDialogWeChatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toastGo("暂不支持微信支付，请选择其他支付方式", Toast.LENGTH_SHORT);
                payDialog.dismiss();
            }
        });
        // The WeChat button and the divider view below are hidden, so the sheet offers only Alipay
        // and cancel.
        buttomDialogWeChatBtn.setVisibility(View.GONE);
    
        view.findViewById(R.id.dialog_buttom_view).setVisibility(View.GONE);
    
        TextView buttomDialogCancelTV = (TextView) view.findViewById(R.id.dialog_buttom_tv);
        buttomDialogCancelTV.setText("取消");
        buttomDialogCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payDialog.dismiss();
            }
        });
        // The listeners above read payDialog only when clicked, so the field is set by the time
        // they run.
        payDialog = new ButtomDialogView(_mActivity, view, true, true);
    }
    
    /**
     * 初始化确认退款弹窗
     */
    private void initRefundDialog() {
        // The refund and cancel dialogs each inflate their own copy of dialog_warn, so their
        // buttons keep separate listeners.
        View view = LayoutInflater.from(_mActivity).inflate(R.layout.dialog_warn, null);
    
        TextView dialogWarnTitleTV = (TextView) view.findViewById(R.id.dialog_warn_title_tv);
        TextView dialogWarnContentTV = (TextView) view.findViewById(R.id.dialog_warn_content_tv);
        TextView dialogWarnConfirmTV = (TextView) view.findViewById(R.id.dialog_warn_confirm_tv);
        TextView dialogWarnCancelTV = (TextView) view.findViewById(R.id.dialog_warn_cancel_tv);
    
        dialogWarnTitleTV.setText("提示");
        dialogWarnContentTV.setText("你确认退款吗？");
        dialogWarnConfirmTV.setText("确定");
        dialogWarnCancelTV.setText("取消");
    
        dialogWarnConfirmTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refundOrder(selectedOrderUuid);
                refundDialog.dismiss();
            }
        });
        dialogWarnCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refundDialog.dismiss();
            }
        });
    
        refundDialog = new WarnDialogView(_mActivity, view, true, true);
    }
    
    /**
     * 初始化确认取消订单弹窗
     */
    private void initCancelDialog() {
        View view = LayoutInflater.from(_mActivity).inflate(R.layout.dialog_warn, null);
    
        TextView dialogWarnTitleTV = (TextView) view.findViewById(R.id.dialog_warn_title_tv);
        TextView dialogWarnContentTV = (TextView) view.findViewById(R.id.dialog_warn_content_tv);
        TextView dialogWarnConfirmTV = (TextView) view.findViewById(R.id.dialog_warn_confirm_tv);
        TextView dialogWarnCancelTV = (TextView) view.findViewById(R.id.dialog_warn_cancel_tv);
    
        dialogWarnTitleTV.setText("提示");
        dialogWarnContentTV.setText("订单取消后，将无法恢复，确认是否取消？");
        dialogWarnConfirmTV.setText("确定");
        dialogWarnCancelTV.setText("取消");
    
        dialogWarnConfirmTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelOrder(selectedOrderUuid);
                cancelDialog.dismiss();
            }
        });
        dialogWarnCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDialog.dismiss();
            }
        });
    
        cancelDialog = new WarnDialogView(_mActivity, view, true, true);
    }
    
    /**
     * 继续支付
     * @param uuid
     */
    private void payOrder(final String uuid) {
        // Like the other requests here, this runs unSubscribe and then takes over the shared
        // disposable field.
        unSubscribe();
        disposable = Network.create().paycontinueStorder(uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        Map<String, Object> resultMap = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());
                        // The server's orderString is passed to Alipay as it is. orderNum is
                        // carried along so the handler gets it with the payment result.
                        final String orderNumber = ValueUtils.getString(resultMap.get("orderNum"));
                        final String orderString = ValueUtils.getString(resultMap.get("orderString"));
                
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // payV2 blocks until the Alipay flow returns, so it runs on a new
                                // thread instead of the main thread. Its result map goes back
                                // through handler as message 1.
                                PayTask alipay = new PayTask(_mActivity);
                                Map<String, String> result = alipay.payV2(orderString, true);
    
                                Message msg = new Message();
                                msg.what = 1;
                                result.put("orderNum", orderNumber);
                                msg.obj = result;
                                handler.sendMessage(msg);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }
    
                    public void handleError(Throwable e) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }
    
    /**
     * 退款
     * @param uuid
     */
    private void refundOrder(String uuid) {
        // Same flow as cancelOrder but with the refund endpoint. Neither overrides onFail, so a
        // failure reported by the server is left to ConsumerNext.
        unSubscribe();
        disposable = Network.create().refundStorder(uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // On success the server's msg is shown and page 1 is reloaded so the
                        // order's new status appears.
                        toastGo(ValueUtils.getString(map.get("msg")), Toast.LENGTH_SHORT);
                        onRefresh();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }
    
                    public void handleError(Throwable e) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }
    
    /**
     * 取消订单
     * @param uuid
     */
    private void cancelOrder(String uuid) {
        unSubscribe();
        disposable = Network.create().cancelStorder(uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        toastGo(ValueUtils.getString(map.get("msg")), Toast.LENGTH_SHORT);
                        onRefresh();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }
    
                    public void handleError(Throwable e) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }
    
    private FragmentHandler handler;
    
    /**
     * The handler is static and holds the fragment only through a WeakReference, so a queued
     * payment result does not keep the fragment alive.
     */
    static class FragmentHandler extends Handler{
        WeakReference<OrderBaseFragment> fragmentRef;
        
        FragmentHandler(OrderBaseFragment fragment){
            fragmentRef = new WeakReference<OrderBaseFragment>(fragment);
        }
        
        @Override
        public void handleMessage(Message msg) {
            OrderBaseFragment fragment = fragmentRef.get();
            // A result that comes after the fragment is gone or its view destroyed is dropped.
            if (fragment == null || fragment.getView() == null) {
                return;
            }
            super.handleMessage(msg);
            // Only message 1, the payment result, is acted on.
            switch (msg.what) {
                case 1: {
                    @SuppressWarnings("unchecked")
                    Map<String, String> map = ValueUtils.getValue(msg.obj, new HashMap<String, String>());
                    // resultStatus arrives as a string and is read as an int. Only 9000 counts as
                    // success; any other value shows the memo text instead.
                    int status = ValueUtils.getInt(map.get("resultStatus"));
                    
                    switch (status) {
                        case 9000:{
                            fragment.toastGo("订单支付成功", Toast.LENGTH_SHORT);
                            break;
                        }
                        default:
                            String memo = ValueUtils.getString(map.get("memo"));
                            fragment.toastGo(memo, Toast.LENGTH_SHORT);
                            break;
                    }
                    // The list is reloaded whatever the outcome, so the order's status reflects
                    // the payment.
                    fragment.onRefresh();
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every message and callback already queued. A result sent later is still
        // delivered, and the getView check in handleMessage drops it.
        handler.removeCallbacksAndMessages(null);
    }
    
    @Override
    protected int setContentView() {
        // This layout holds f_order_recyclerView, which initView looks up.
        return R.layout.fragment_order_base;
    }
    
    /**
     * Redeclared abstract so each subclass supplies its own first-page load. lazyLoad, the pay
     * handler and the refund and cancel actions all call it.
     */
    @Override
    public abstract void onRefresh();
}

/*
 * Shows the gardens fetched from the server and lets the user pick exactly one before moving on to
 * Register02Activity with its uuid. Each garden is a map whose select entry drives the row icon;
 * loadGardens and onItemClick keep those flags and gardenId in step and then refresh the adapter.
 * The list is reloaded each time the screen starts, with the first garden preselected after every
 * successful load.
 */
package com.braviria.wp.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.braviria.wp.App;
import com.braviria.wp.R;
import com.braviria.wp.adapter.BindingListAdapter;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Register01Activity extends BaseActivity {

    /**
     * Rendered by gardenAdapter; created in initGardenList before initViews builds the adapter
     * around it.
     */
    private List<Map<String, Object>> gardens;
    private BindingListAdapter gardenAdapter;

    /**
     * uuid of the selected garden, or null when none is selected; the next button checks it.
     */
    private String gardenId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_01);
        // Must run before initViews, since the adapter is constructed with this list.
        initGardenList();
        initViews();
        App.setCookie("");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading in onStart refreshes the list whenever the screen becomes visible, which also
        // moves the selection back to the first item.
        loadGardens();
    }

    private void loadGardens() {
        // 取消原有网络请求
        unSubscribe();
        disposable = Network.createCookie().getparks().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ConsumerNext<Map<String, Object>>(this) {
            @Override
            public void onSuccess(Map<String, Object> map) {
                gardens.clear();
                // ValueUtils.getValue is given an empty list as its default; if the result has no
                // items the loop below sets nothing, so gardenId keeps its previous value.
                List<Map<String, Object>> result = ValueUtils.getValue(map.get("result"), new ArrayList<>());
                gardens.addAll(result);
                // Marks index 0 as selected and makes it the current gardenId; e.g. with three
                // gardens the flags become true, false, false.
                for (int i = 0; i < gardens.size(); i++) {
                    Map<String, Object> item = gardens.get(i);
                    if (i == 0) {
                        item.put("select", true);
                        gardenId = ValueUtils.getString(item.get("uuid"));
                    } else {
                        item.put("select", false);
                    }
                }
                gardenAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(Map<String, Object> map) {
                super.onFail(map);
                // Emptying the list and clearing gardenId makes the next button show the
                // select-a-garden toast.
                gardens.clear();
                gardenId = null;
                gardenAdapter.notifyDataSetChanged();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                toastGo("网络连接超时", Toast.LENGTH_SHORT);
            }
        });
    }

    private void initGardenList() {
        gardens = new ArrayList<>();
    }

    private void initViews() {
        initToolbarOnBack("选择园区", (Toolbar) this.findViewById(R.id.toolbar));
        // 确定注册
        this.findViewById(R.id.a_register01_btn).setOnClickListener(this);
        // 园区列表
        ListView listView = this.findViewById(R.id.a_register01_lv);
        gardenAdapter = new BindingListAdapter(gardens, this, R.layout.item_register_01) {
            @Override
            public void bindView(CachedViewHolder holder, Object itemViewData) {
                Map<String, Object> garden = ValueUtils.getValue(itemViewData, new HashMap<>());
                // 分割线
                if (gardens.get(gardens.size() - 1).get("uuid") == garden.get("uuid")) {
                    holder.findView(R.id.i_register01_v).setVisibility(View.INVISIBLE);
                } else {
                    holder.findView(R.id.i_register01_v).setVisibility(View.VISIBLE);
                }
                // 园区名称
                String name = ValueUtils.getString(garden.get("name"));
                holder.findTextView(R.id.i_register01_name_tv).setText(name);
                // 选中状态
                if (ValueUtils.getBoolean(garden.get("select"))) {
                    holder.findImageView(R.id.i_register01_select_iv).setImageResource(R.mipmap.ic_circle_blue_enable);
                } else {
                    holder.findImageView(R.id.i_register01_select_iv).setImageResource(R.mipmap.ic_circle_gray_disable);
                }
            }
        };
        listView.setAdapter(gardenAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clearing every flag first keeps the selection single: tapping position 2 of three leaves
        // only that row true.
        for (Map<String, Object> garden : gardens) {
            garden.put("select", false);
        }
        Map<String, Object> garden = gardens.get(position);
        garden.put("select", true);
        gardenId = ValueUtils.getString(garden.get("uuid"));
        gardenAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 确定注册
            case R.id.a_register01_btn:
                // 检测是否选择园区
                if (StringUtils.isEmpty(gardenId)) {
                    toastGo("请选择园区", Toast.LENGTH_SHORT);
                    return;
                }
                goToRegister02();
                break;
            default:
                break;
        }
    }

    private void goToRegister02() {
        // 跳转注册页面2
        Intent intent = new Intent(this, Register02Activity.class);
        // Only the uuid is passed on, under the key garden, which Register02Activity reads in
        // onCreate.
        intent.putExtra("garden", gardenId);
        this.startActivity(intent);
        // Finishing here means going back from the next screen does not return to this list.
        this.finish();
    }
}

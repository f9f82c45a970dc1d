/*
 * Fills an AdapterView, such as a ListView, with rows inflated from a single layout, one row per
 * list element. getView reuses the recycled convertView when there is one and otherwise inflates
 * the layout. It then gets or creates a CachedViewHolder stored in the row's tag and passes it,
 * with the item, to the subclass's bindView. The holder caches child lookups by id, so rebinding a
 * recycled row skips findViewById.
 */
package com.braviria.wp.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public abstract class BindingListAdapter extends BaseAdapter {
    private List<?> items;
    private LayoutInflater inflater;
    private int layoutId;
    private int position;
    private ViewGroup inflateParent;
    private ViewGroup currentParent;

    /**
     * When true, rows are inflated with no parent, so the root's XML layout params are not
     * applied. When false, they are inflated against inflateParent without being attached.
     */
    private boolean detachedInflate = true;

    public BindingListAdapter(List<?> items, Context context, int layoutId){
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        currentParent = parent;
        // A null convertView means there is no recycled row to reuse, so a new one is inflated.
        if(convertView == null){
            if (detachedInflate) {
                convertView = inflater.inflate(layoutId, null);
            } else {
                convertView = inflater.inflate(layoutId, inflateParent, false);
            }
        }
        // The row's tag must be empty or already a CachedViewHolder; any other tag makes the cast
        // fail.
        CachedViewHolder holder = CachedViewHolder.getOrCreateHolder(convertView);
        Object item = getItem(position);
        this.position = position;
        bindView(holder, item);
        return convertView;
    }

    public abstract void bindView(CachedViewHolder holder, Object item);

    public static class CachedViewHolder{
        private SparseArray<View> views;
        private View itemView;
        /**
         * Creates a holder only on a row's first use and stores it in the tag, so later calls for
         * the same recycled row return that same holder and its cached lookups.
         */
        static CachedViewHolder getOrCreateHolder(View view){
            Object holder = view.getTag();
            if(holder == null){
                holder = new CachedViewHolder(view);
                view.setTag(holder);
            }
            return (CachedViewHolder) holder;
        }

        private CachedViewHolder(View view) {
            this.itemView = view;
            this.views = new SparseArray<>();
            itemView.setTag(this.views);
        }

        /**
         * Caches each lookup by id for this row. An id that is not found caches null and is
         * searched again on the next call.
         */
        public View findView(int id){
            View v = views.get(id);
            if(v == null){
                v = itemView.findViewById(id);
                views.put(id, v);
            }
            return v;
        }

        public TextView findTextView(int id){
            return (TextView) findView(id);
        }

        public ImageView findImageView(int id){
            return (ImageView) findView(id);
        }

    }
}

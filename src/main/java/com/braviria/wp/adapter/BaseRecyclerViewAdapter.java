/*
 * Shows a list of AdapterTypeBean items in a RecyclerView, where each item's getType() value is
 * both its view type and an index into the layout ids given to the constructor. getItemViewType
 * reports that value, and onCreateViewHolder uses it to inflate the matching layout and wire a
 * click handler on the row. onBindViewHolder then hands each holder to the subclass's bindItem.
 * Clicks go to the optional listener along with the item and its view type.
 */
package com.braviria.wp.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.braviria.wp.bean.AdapterTypeBean;

import java.util.List;

public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter {
    private List<AdapterTypeBean> items;
    private LayoutInflater inflater;
    private OnItemClickListener listener;
    /**
     * Indexed by view type, so every item type must be in 0..length-1. For example, items of types
     * 0 and 1 need exactly two layouts, passed in that order. Any other type throws in
     * onCreateViewHolder.
     */
    @LayoutRes
    private int[] layoutIds;

    protected BaseRecyclerViewAdapter(Context context, List<AdapterTypeBean> items, OnItemClickListener listener, @LayoutRes int... layoutIds) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
        this.layoutIds = layoutIds;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Inflating against the parent without attaching gives the row the parent's layout params,
        // while RecyclerView still does the attaching itself.
        final View view = inflater.inflate(layoutIds[viewType], viewGroup, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    // The adapter position indexes items as they are now; a row being removed or
                    // not yet laid out again after a data change has none, and its tap is ignored.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    // viewType is fixed when the holder is created, and a holder only shows items
                    // of that type, so it matches the tapped item's type.
                    listener.onItemClick(view, items.get(position), viewType);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder instanceof ViewHolder){
            bindItem(((ViewHolder)viewHolder), items.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so no other method is called with a position.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The same value picks the layout in onCreateViewHolder, so it must stay a valid index
        // into layoutIds.
        return items.get(position).getType();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private View rootView;
        private SparseArray<View> views;
        ViewHolder(View view) {
            super(view);
            this.rootView = view;
            views = new SparseArray<>();
        }

        /**
         * Each id is looked up in the row only once and then served from the cache. An id that is
         * not in the row caches null, so every call repeats the lookup.
         */
        public View findView(int id){
            View v = views.get(id);
            if(v == null){
                v = rootView.findViewById(id);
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

    /**
     * Called on every bind, including rebinds of recycled holders, so it must set every view it
     * uses.
     */
    public abstract void bindItem(ViewHolder holder, AdapterTypeBean bean, int position);

    public interface OnItemClickListener{
        void onItemClick(View view, AdapterTypeBean bean, int viewType);
    }
}

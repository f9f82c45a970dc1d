/*
 * Builds the home screen list from AdapterTypeBean items with four kinds of row: type 0 is a title
 * row with banners, type 1 is a row of four image tabs, type 2 is a content row, and any other
 * type is a bottom row. onCreateViewHolder and onBindViewHolder branch on these kinds. Subclasses
 * fill the rows through the four abstract bind methods. Consecutive content rows form one card:
 * onBindViewHolder looks at the neighbours to give the first row rounded top corners, the last row
 * rounded bottom corners and the "more" button, and the middle rows a plain background. Taps on
 * content rows and on the "more" button go to the listener set with setOnItemClickListener.
 */
package com.braviria.wp.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.braviria.bannerlib.Banner;
import com.braviria.wp.R;
import com.braviria.wp.bean.AdapterTypeBean;
import com.superluo.textbannerlibrary.TextBannerView;

import java.util.List;

public abstract class HomeAdapter extends RecyclerView.Adapter {
    /**
     * These values are matched against each bean's getType(); getItemViewType maps every unmatched
     * value to bottomType.
     */
    private final int titleType = 0;
    private final int tabImageType = 1;
    private final int contentType = 2;
    private final int bottomType = 3;

    private List<AdapterTypeBean> items;

    private OnHomeItemClickListener listener;

    protected HomeAdapter(List<AdapterTypeBean> items){
        this.items = items;
    }

    public void setOnItemClickListener(OnHomeItemClickListener listener){
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if(viewType == titleType){
            // View.inflate with a null root drops the layout's root params, so rows get
            // RecyclerView's default layout params.
            View view = View.inflate(viewGroup.getContext(), R.layout.item_home_title, null);
            return new TitleHolder(view);
        }else if(viewType == tabImageType){
            View view = View.inflate(viewGroup.getContext(), R.layout.item_home_tab_image, null);
            return new TabImageHolder(view);
        }else if(viewType == contentType){
            final View view = View.inflate(viewGroup.getContext(), R.layout.item_home_content, null);
            final ContentHolder holder = new ContentHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        // Uses the position as currently laid out to find the item that was
                        // tapped.
                        int position = holder.getLayoutPosition();
                        listener.onItemClick(view, items.get(position));
                    }
                }
            });
            return holder;
        }else{
            View view = View.inflate(viewGroup.getContext(), R.layout.item_home_bottom, null);
            return new BottomHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder instanceof TitleHolder){
            bindTitle(((TitleHolder)viewHolder), items.get(position), position);
        }else if(viewHolder instanceof TabImageHolder){
            bindTabImage(((TabImageHolder)viewHolder), items.get(position), position);
        }else if(viewHolder instanceof ContentHolder){
            ContentHolder holder = (ContentHolder) viewHolder;
            // A content row must have a neighbour on each side, because position - 1 and position
            // + 1 are read. For [title, tab, content, content, content, bottom], position 2
            // follows a tab row and gets the top background. Position 3 sits between content rows
            // and gets the plain background. Position 4 comes before the bottom row and gets the
            // bottom background. A run of one content row matches the first check and gets the top
            // style.
            if(items.get(position - 1).getType() != contentType) {
                holder.layout2.setVisibility(View.GONE);
                holder.layout.setVisibility(View.VISIBLE);
                holder.layout.setBackgroundResource(R.drawable.bg_white_rounded_rectangle_r6_top);
            }else  if(items.get(position + 1).getType() != contentType) {
                holder.layout.setVisibility(View.VISIBLE);
                holder.layout2.setVisibility(View.GONE);
                holder.layout.setBackgroundResource(R.drawable.bg_white_rounded_rectangle_r6_bottom);
                // The "more" button is wired only when the row is bound as the last of its run.
                holder.moreButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // Passing null for both the view and the bean tells the listener this
                            // tap was on "more" rather than on a content item.
                            listener.onItemClick(null, null);
                        }
                    }
                });
            }else{
                holder.layout2.setVisibility(View.GONE);
                holder.layout.setVisibility(View.VISIBLE);
                holder.layout.setBackgroundResource(R.drawable.bg_white_rounded_rectangle_r6_content);
            }
            // Called after the shared styling, so a subclass can still change the visibility or
            // background set above.
            bindContent(holder, items.get(position), position);
        }else{
            // Every type other than title, tab and content is created as a BottomHolder, so this
            // cast matches onCreateViewHolder.
            bindBottom(((BottomHolder)viewHolder), items.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        AdapterTypeBean bean = items.get(position);
        if(bean.getType() == titleType) return titleType;
        if(bean.getType() == tabImageType) return tabImageType;
        if(bean.getType() == contentType) return contentType;
        return bottomType;
    }

    /**
     * Looks up its child views once at creation, so binds reuse the fields.
     */
    public class TitleHolder extends RecyclerView.ViewHolder{
        public Banner banner;
        public TextBannerView contentText;
        public TextView timeText;
        TitleHolder(View view) {
            super(view);
            banner = view.findViewById(R.id.f_home_image_banner);
            contentText = view.findViewById(R.id.i_home_title_content_tv);
            timeText = view.findViewById(R.id.i_home_title_time_tv);
        }
    }

    /**
     * The four tab slots each have an image, a label and a container view, numbered 1 to 4 in the
     * same order.
     */
    public class TabImageHolder extends RecyclerView.ViewHolder{
        public ImageView image1, image2, image3, image4;
        public TextView text1, text2, text3, text4;
        public View layout1, layout2, layout3, layout4;
        TabImageHolder(View view){
            super(view);
            image1 = view.findViewById(R.id.i_home_tab_image_iv1);
            text1 = view.findViewById(R.id.i_home_tab_image_tv1);
            image2 = view.findViewById(R.id.i_home_tab_image_iv2);
            text2 = view.findViewById(R.id.i_home_tab_image_tv2);
            image3 = view.findViewById(R.id.i_home_tab_image_iv3);
            text3 = view.findViewById(R.id.i_home_tab_image_tv3);
            image4 = view.findViewById(R.id.i_home_tab_image_iv4);
            text4 = view.findViewById(R.id.i_home_tab_image_tv4);
            layout1 = view.findViewById(R.id.i_home_tab_image_layout1);
            layout2 = view.findViewById(R.id.i_home_tab_image_layout2);
            layout3 = view.findViewById(R.id.i_home_tab_image_layout3);
            layout4 = view.findViewById(R.id.i_home_tab_image_layout4);
        }
    }

    /**
     * layout carries the card background for every content row. layout2 is hidden on every bind.
     */
    public class ContentHolder extends RecyclerView.ViewHolder{
        public View layout, layout2, moreButtonLayout;
        public TextView nameText, typeText;
        public ImageView deleteImage, picImage;
        ContentHolder(View view){
            super(view);
            layout = view.findViewById(R.id.i_home_content_layout);
            layout2 = view.findViewById(R.id.i_home_content_layout2);
            nameText = view.findViewById(R.id.i_home_content_name_tv);
            typeText = view.findViewById(R.id.i_home_content_type_tv);
            deleteImage = view.findViewById(R.id.i_home_content_delete_iv);
            picImage = view.findViewById(R.id.i_home_content_pic_iv);
            moreButtonLayout = view.findViewById(R.id.i_home_content_more_btn_layout);
        }
    }

    /**
     * Holds no child views; bindBottom gets only the inflated row.
     */
    public class BottomHolder extends RecyclerView.ViewHolder{
        BottomHolder(View view){
            super(view);
        }
    }

    public abstract void bindTitle(TitleHolder holder, AdapterTypeBean bean, int position);
    public abstract void bindTabImage(TabImageHolder holder, AdapterTypeBean bean, int position);
    public abstract void bindContent(ContentHolder holder, AdapterTypeBean bean, int position);
    public abstract void bindBottom(BottomHolder holder, AdapterTypeBean bean, int position);

    /**
     * view and adapterTypeBean are both null when the tap came from the "more" button.
     */
    public interface OnHomeItemClickListener{
        void onItemClick(View view, AdapterTypeBean adapterTypeBean);
    }
}

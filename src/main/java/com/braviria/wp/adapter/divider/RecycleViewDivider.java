package com.braviria.wp.adapter.divider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item decoration that reserves a strip after each child (below it in a vertical list, to its
 * right in a horizontal one) and paints a divider into it, using the theme's listDivider drawable
 * and, when a color was given, a filled rectangle on top.
 */
public class RecycleViewDivider extends RecyclerView.ItemDecoration {

    private int orientation;//布局的方式，如LinearLayoutManager
    private Drawable divider;
    /**
     * Thickness in pixels of the painted divider; getItemOffsets reserves the same amount after
     * every child.
     */
    private int dividerHeight = 2;//分隔线高度，默认2px,可以自己设置
    private Paint dividerPaint;//绘制分割线的画笔

    /**
     * Single-entry attribute array, so the theme's listDivider is read back at index 0.
     */
    private final int[] attrs = {android.R.attr.listDivider};

    public RecycleViewDivider(Context context, int orientation) {
        // Only the two LinearLayoutManager orientations are accepted; any other value fails at
        // construction instead of drawing nothing later.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }

        this.orientation = orientation;

        // The TypedArray is recycled right after reading; the drawable is kept, and may be null if
        // the theme defines no listDivider.
        TypedArray typedArray = context.obtainStyledAttributes(attrs);
        divider = typedArray.getDrawable(0);
        typedArray.recycle();
    }

    /**
     * Adds a solid-color paint; both the theme drawable and this rectangle are drawn, with the
     * rectangle painted over the drawable.
     */
    public RecycleViewDivider(Context context, int orientation, int dividerHeight, int dividerColor) {
        this(context, orientation);
        this.dividerHeight = dividerHeight;
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(dividerColor);
        //设置填充
        dividerPaint.setStyle(Paint.Style.FILL);
    }


    /**
     * Offsets the bottom edge in a vertical list and the right edge in a horizontal one.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        //设置item四周的偏移量
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, dividerHeight);
        } else {
            outRect.set(0, 0, dividerHeight, 0);
        }
    }

    /**
     * Draws under the children; a vertical list gets the horizontal lines below its rows and a
     * horizontal list the vertical bars right of its items.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            //竖直方向的
            drawVertical(c, parent);
        } else {
            //水平方向的
            drawHorizontal(c, parent);
        }
    }

    //绘制横向 item 分割线
    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        //获取RecyclerView相对于父类边界的左边距，也就是RecyclerView左侧的padding值
        int left = parent.getPaddingLeft();
        //获取RecyclerView除去右边padding的绘制边界
        int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        //获取RecyclerView item数量
        final int childSize = parent.getChildCount();
        // Only attached children are visited, so dividers follow the visible items; for a bottom
        // of 100, bottomMargin 4 and height 2, the line spans y 104 to 106.
        for (int i = 0; i < childSize; i++) {
            //获取item View对象
            final View child = parent.getChildAt(i);
            //用于解析layout参数的对象
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            //计算绘制分割线的y轴坐标
            final int top = child.getBottom() + layoutParams.bottomMargin;
            //计算绘制分割线的底部y轴坐标
            final int bottom = top + dividerHeight;
            //绘制图片形式的分割线
            if (divider != null) {
                // Bounds are reset for every child because one shared drawable instance is reused.
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            //绘制自定义的分割线
            if (dividerPaint != null) {
                // Drawn after the drawable so the colored rectangle covers it.
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }

    //绘制纵向 item 分割线
    private void drawVertical(Canvas canvas, RecyclerView parent) {
        // Bars span the list height minus its top and bottom padding.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();

        final int childSize = parent.getChildCount();
        // Each bar sits just right of the child's right margin and is dividerHeight wide.
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            //计算绘制分割线的x轴坐标
            final int left = child.getRight() + layoutParams.rightMargin;
            //计算绘制分割线右侧x轴坐标
            final int right = left + dividerHeight;
            //绘制图片形式的分割线
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            //绘制自定义的分割线
            if (dividerPaint != null) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }
}

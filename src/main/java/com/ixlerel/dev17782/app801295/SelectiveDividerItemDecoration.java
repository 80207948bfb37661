/*
 * A RecyclerView decoration that reserves a leading gap before items and paints the theme's list
 * divider into it, but only for items that ask for one. getItemOffsets sizes each item's gap from
 * the divider's intrinsic size, a default padding and an extra edge padding on the first and last
 * items. onDraw then places the divider flush against each qualifying child's leading edge, inside
 * that gap. Both methods use shouldDrawDivider, so the space reserved and the divider drawn always
 * agree on which items get one.
 */
package com.ixlerel.dev17782.app801295;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private boolean showDividerByDefault;
    private boolean hasHeader;
    private int defaultPadding;
    private int edgePadding;

    /**
     * View holders implement this to decide per item whether a divider precedes them; holders that
     * don't implement it fall back to showDividerByDefault.
     */
    public interface Dividable {
        boolean isDividerEnabled();
    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the theme's android.R.attr.listDivider; the array holds that single attribute, so
        // the drawable sits at index 0.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        this.divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted, because every later branch
        // tests for VERTICAL and treats anything else as horizontal.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        this.defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The edge padding starts equal to the default material padding.
        this.edgePadding = this.defaultPadding;
    }

    private boolean shouldDrawDivider(View child, RecyclerView recyclerView) {
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
        if (holder instanceof Dividable) {
            return ((Dividable) holder).isDividerEnabled();
        }
        return this.showDividerByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // This is the layout position, not the adapter position, despite the variable name.
        int childAdapterPosition = parent.getChildLayoutPosition(view);
        int beginPad = 0;
        int endPad = 0;
        int itemCount = parent.getAdapter().getItemCount();

        // With a header, the first real item is position 1. Because this is an else-if, an item
        // that is both first and last (position 1 of a two-item list with a header) gets only the
        // begin padding.
        if (childAdapterPosition == (hasHeader ? 1 : 0)) {
            beginPad = edgePadding;
        } else if (childAdapterPosition == parent.getAdapter().getItemCount() - 1) {
            endPad = edgePadding;
        }

        // Position 0 never gets a divider. For example, take a vertical list with a header, item
        // 1, a 2px divider and 16px paddings. beginPad is 16 and shiftBeginPad is 32, so the top
        // offset is 2 + 32 = 34px.
        if (childAdapterPosition > 0 && shouldDrawDivider(view, parent)) {
            int shiftBeginPad = beginPad + this.defaultPadding;
            if (this.orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + shiftBeginPad, 0, endPad);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + shiftBeginPad, 0, endPad, 0);
            }
        } else {
            // Items without a divider still receive any edge padding, so the first and last items
            // keep their spacing.
            if (this.orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, beginPad, 0, endPad);
            } else {
                outRect.set(beginPad, 0, endPad, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Initialization needed to avoid compiler warning
        int left = 0, right = 0, top = 0, bottom = 0, size;

        // Only the cross-axis bounds are fixed here, spanning the parent minus its padding. The
        // main-axis bounds are recomputed for each child in the loop.
        if (this.orientation == LinearLayoutManager.VERTICAL) {
            size = this.divider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else { //horizontal
            size = this.divider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        final int childCount = parent.getChildCount();
        // Position 0 draws no divider, the same rule as in getItemOffsets; any other visible
        // child may, the first one included.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                if (this.orientation == LinearLayoutManager.VERTICAL) {
                    // Adding 0.5f before truncating rounds the translation, so the divider follows
                    // children that are being animated by translation.
                    final int translationY = (int) (child.getTranslationY() + 0.5f);
                    // The divider ends at the child's outer leading edge, inside the gap
                    // reserved by getItemOffsets.
                    bottom = child.getTop() - params.topMargin + translationY;
                    top = bottom - size;
                } else { //horizontal
                    final int translationX = (int) (child.getTranslationX() + 0.5f);
                    right = child.getLeft() - params.leftMargin + translationX;
                    left = right - size;
                }

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }

        }
    }

}

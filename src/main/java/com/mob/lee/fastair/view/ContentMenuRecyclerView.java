/*
 * Records which adapter item a long press started on and exposes it as the context menu info, so
 * menu handlers receive that item's position and id.
 */
package com.mob.lee.fastair.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ContentMenuRecyclerView extends RecyclerView {
    /**
     * Replaced on each successful long press and never cleared, so it describes the most recent
     * item.
     */
    private RecyclerviewContentMenuInfo contextMenuInfo;

    public ContentMenuRecyclerView(Context context) {
        super(context);
    }

    public ContentMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentMenuRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static class RecyclerviewContentMenuInfo implements ContextMenu.ContextMenuInfo {
        public final long id;
        public final int position;

        /**
         * The first argument is stored as id; the caller below passes the adapter's item id, not a
         * view.
         */
        public RecyclerviewContentMenuInfo(long targetView, int position) {
            this.id = targetView;
            this.position = position;
        }
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        final int longPressPosition = getChildAdapterPosition(originalView);
        // getChildAdapterPosition gives NO_POSITION (-1) when the view has no adapter position; in
        // that case no menu is shown and false is returned.
        if (longPressPosition >= 0) {
            final long longPressId = getAdapter().getItemId(longPressPosition);
            contextMenuInfo = new RecyclerviewContentMenuInfo(longPressId, longPressPosition);
            super.showContextMenuForChild(originalView);
            return true;
        }
        return false;
    }
}

/*
 * A RecyclerView that lets go of its adapter when it is detached from the window, so the adapter
 * and its view holders are not kept by this view after removal.
 */
package com.mivorio.dev794332.app951468;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView
            extends RecyclerView {

    public DetachingRecyclerView(Context context) { super(context); }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current child views; the view shows nothing
        // until an adapter is set again.
        swapAdapter(null, true);
    }

}

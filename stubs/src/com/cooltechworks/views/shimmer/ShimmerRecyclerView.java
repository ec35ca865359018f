// Stand-in for ShimmerRecyclerView (not served): a RecyclerView that can show placeholder rows while loading.
// showShimmerAdapter() keeps the adapter it had and shows a ShimmerAdapter of app:shimmer_demo_child_count rows
// of app:shimmer_demo_layout; hideShimmerAdapter() puts the kept adapter back.
package com.cooltechworks.views.shimmer;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belvodex.kktv.R;

public class ShimmerRecyclerView extends RecyclerView {
    private final ShimmerAdapter shimmerAdapter;
    @Nullable private Adapter<?> actualAdapter;

    public ShimmerRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public ShimmerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShimmerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShimmerRecyclerView, defStyle, 0);
        try {
            shimmerAdapter = new ShimmerAdapter(
                    a.getInteger(R.styleable.ShimmerRecyclerView_shimmer_demo_child_count, 10),
                    a.getResourceId(R.styleable.ShimmerRecyclerView_shimmer_demo_layout, 0));
        } finally {
            a.recycle();
        }
    }

    public void showShimmerAdapter() {
        if (!(getAdapter() instanceof ShimmerAdapter)) {
            actualAdapter = getAdapter();
        }
        setAdapter(shimmerAdapter);
    }

    public void hideShimmerAdapter() {
        if (getAdapter() instanceof ShimmerAdapter) {
            setAdapter(actualAdapter);
        }
    }
}

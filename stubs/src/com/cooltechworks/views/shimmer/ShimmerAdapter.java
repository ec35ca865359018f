// Stand-in for ShimmerRecyclerView's ShimmerAdapter (not served): the placeholder rows shown while a list loads,
// each the demo layout given in the layout XML or, without one, a plain grey block; no shimmer animation.
package com.cooltechworks.views.shimmer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ShimmerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int itemCount;
    private final int layoutResId;

    ShimmerAdapter(int itemCount, int layoutResId) {
        this.itemCount = itemCount;
        this.layoutResId = layoutResId;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (layoutResId != 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        } else {
            view = new View(parent.getContext());
            int height = Math.round(120 * parent.getResources().getDisplayMetrics().density);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            view.setBackgroundColor(0xFFE0E0E0);
        }
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {}

    @Override
    public int getItemCount() {
        return itemCount;
    }
}

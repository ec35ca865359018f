/*
 * Slides a list of related titles in from the right near the end of playback. onProgress shows the
 * panel in the last 30 seconds and hides it otherwise. show needs a bound adapter and no earlier
 * close by the user, and each show or hide pins or unpins the owning overlay and animates the
 * panel. bindTitle builds the adapter only when the title has related titles; the close button
 * logs an event and blocks further shows for this instance.
 */
package app.learning;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import adapters.RecommendAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics2.PlayRelatedEvents;
import com.belvodex.kktv.R;
import com.belvodex.kktv.sharelibrary.library.model.Title;

public class RelatedTitlesPanel implements PlaybackCallback {
    private PlayerOverlay callback;
    private View panel;
    private RecyclerView recyclerView;
    private Context context;
    private LinearLayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;
    private RecommendAdapter adapter;
    /**
     * Once true, show never reveals the panel again for this object; nothing here sets it back.
     */
    private boolean dismissedByUser = false;

    public RelatedTitlesPanel(PlayerOverlay callback, View panel, View closeButton, RecyclerView recommendsView) {
        this.callback = callback;
        this.panel = panel;
        this.recyclerView = recommendsView;
        context = recommendsView.getContext();
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The first item gets 68 dp of space above it, and every item gets 20 dp on each side and
        // 12 dp below; the values are converted to pixels on each layout pass.
        itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets (Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
                super.getItemOffsets(outRect, view, parent, state);

                if (parent.getChildAdapterPosition(view) == 0)
                    outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, context.getResources().getDisplayMetrics());

                outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
                outRect.left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
                outRect.bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
            }
        };

        panel.setVisibility(View.GONE);

        closeButton.setOnClickListener(this::onCloseClick);
    }

    private void onCloseClick(View view) {
        new PlayRelatedEvents().playRelatedTitlesClosed();
        dismissedByUser = true;
        hide();
    }

    @Override
    public void bindTitle(Title title) {
        // A title with no related titles leaves the earlier adapter, if any, in place.
        if (!title.relatedTitles.isEmpty()) {
            adapter = new RecommendAdapter(title, title.relatedTitles);
            recyclerView.addItemDecoration(itemDecoration);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public boolean isShowing() {
        return panel.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onProgress(long position, long duration) {
        // Ignores updates where position or duration is not yet positive.
        if (position > 0 && duration > 0) {
            // Values are in milliseconds: with a 1,500,000 ms duration, the panel shows from
            // position 1,470,001 on.
            if (duration - position < 30000) {
                show();
            } else
                hide();
        }
    }

    @Override
    public void reset() {
    }

    public void hide() {
        if (isShowing()) {
            // Visibility changes to GONE first, so isShowing reports false at once.
            panel.setVisibility(View.GONE);

            Animation animation =
                AnimationUtils.loadAnimation(context, R.anim.view_slide_out_right);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            panel.startAnimation(animation);

            // Releases the pin that show set on the overlay.
            callback.setPinned(false);
        }
    }

    public void show() {
        // Shows only when the user has not closed the panel, bindTitle built an adapter and the
        // panel is not already visible, so the viewed event fires once per appearance.
        if (!dismissedByUser &&
            adapter != null &&
            !isShowing()) {

            new PlayRelatedEvents().playerRelatedTitlesViewed();

            panel.setVisibility(View.VISIBLE);

            Animation animation =
                    AnimationUtils.loadAnimation(context, R.anim.view_slide_in_right);
            animation.setInterpolator(new DecelerateInterpolator(1.5f));
            panel.startAnimation(animation);

            callback.setPinned(true);
        }
    }
}

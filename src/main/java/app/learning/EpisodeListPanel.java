/*
 * Controls an episode picker panel in the player. showPanel and hidePanel toggle its visibility
 * and tell the registered PanelCallback, passing back the recorded playback state so the listener
 * can restore it. On the first call, initEpisodes builds the grid adapter, layout manager, spacing
 * decoration and season spinner; later calls only pass on the new current episode, and every call
 * scrolls to that episode. Adapter events are forwarded to the callback. release drops the adapter
 * and the decoration, so the next initEpisodes builds everything again.
 */
package app.learning;

import android.app.Activity;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import adapters.EpisodeListAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import listener.ListenerHolder;
import app.media.EpisodeLocator;
import app.ui.label.SeasonSpinnerBinder;
import app.util.AppUtils;
import com.belvodex.kktv.R;
import com.belvodex.kktv.sharelibrary.library.model.Episode;
import com.belvodex.kktv.sharelibrary.library.model.Title;
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer;

public class EpisodeListPanel extends ListenerHolder<EpisodeListPanel.PanelCallback> {
    private int outerMargin;
    private int innerMargin;
    private View panel;
    private View actionView;
    private TextView seasonDescription;
    private Spinner seasonSpinner;
    private EpisodeListAdapter episodeAdapter;
    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration spacingDecoration;
    /**
     * The state handed to onPanelHidden: showPanel sets it, and it becomes PLAYING when the
     * adapter asks to hide or playback resumes while the panel is shown.
     */
    private AbstractPlayer.PlayerState playbackState = AbstractPlayer.PlayerState.UNKNOWN;

    public EpisodeListPanel(View panel) {
        this.panel = panel;
        hidePanel();

        recyclerView = panel.findViewById(R.id.recycler_episode);
        actionView = panel.findViewById(R.id.layout_episode_action);
        seasonDescription = panel.findViewById(R.id.text_season_description);
        seasonSpinner = panel.findViewById(R.id.spinner_season);

        // 11 dp converted to pixels for the current density and truncated, e.g. 33 px at 3x
        // density.
        int itemSpacing =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                11, panel.getContext().getResources().getDisplayMetrics());

        outerMargin =
                panel.getContext().getResources().getDimensionPixelSize(R.dimen.margin_outside_episode_list);
        innerMargin =
                panel.getContext().getResources().getDimensionPixelSize(R.dimen.margin_inside_episode_list);

        spacingDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // A child in the first row has an adapter position below the span count, e.g.
                // positions 0–2 with three columns, and only those get the top gap. The cast needs
                // a GridLayoutManager, which initEpisodes sets before adding this decoration.
                boolean isFirstRow =
                        parent.getChildAdapterPosition(view) < ((GridLayoutManager)parent.getLayoutManager()).getSpanCount();

                if(isFirstRow) {
                    outRect.top = itemSpacing;
                }
                // Every item gets the inner margin below it, which forms the gap between rows.
                outRect.bottom = innerMargin;
            }
        };

        panel.findViewById(R.id.layout_close).setOnClickListener(this::onCloseClick);
    }

    private void onCloseClick(View view) {
        hidePanel();
    }

    public void release() {
        episodeAdapter = null;
        // Removes the decoration so that a later initEpisodes, which adds it again with a new
        // adapter, does not apply it twice.
        recyclerView.removeItemDecoration(spacingDecoration);
    }

    public interface PanelCallback {
        void onPanelShown();
        void onPanelHidden(AbstractPlayer.PlayerState toPlaybackState);
        void onPlayRequested();
        void onEpisodeAction();
    }

    public void showPanel(AbstractPlayer.PlayerState playbackState) {
        // Recorded so that hidePanel can hand it back to the listener.
        this.playbackState = playbackState;
        panel.setVisibility(View.VISIBLE);

        if (hasListener())
            getListener().onPanelShown();
    }

    public void onTitleChanged(Title title) {
        // pass the title on to the adapter
        if (episodeAdapter != null && title != null) {
            // Does nothing before initEpisodes has created the adapter, or when title is null.
            episodeAdapter.bindTitle(title);
        }
    }

    /**
     * Notifies the listener, if there is one, on every call, even when the panel was already
     * hidden.
     */
    public void hidePanel() {
        panel.setVisibility(View.GONE);

        if (hasListener())
            getListener().onPanelHidden(playbackState);
    }

    public boolean isShowing() {
        return panel.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true when it used the back press to close the panel.
     */
    public boolean handleBack() {
        if (isShowing()) {
            hidePanel();
            return true;
        } else
            return false;
    }

    public void initEpisodes(Activity activity, Title title, Episode currentEpisode, AbstractPlayer player) {
        EpisodeLocator locator = new EpisodeLocator(title, currentEpisode);

        int spanCount = activity.getResources().getInteger(R.integer.player_episode_list_span_count);

        EpisodeListAdapter adapter = episodeAdapter;
        if (adapter == null) {
            // Parent width minus the navigation bar, both outer margins and one inner margin per
            // column, divided by the column count; e.g. (1920 − 120 − 2×40 − 3×20) / 3 = 553 px.
            // The parent must already be laid out for its width to mean anything.
            int itemWidth =
                (((View)panel.getParent()).getWidth() -
                    AppUtils.getNavigationBarHeight(activity) -
                    outerMargin * 2 - innerMargin * spanCount) / spanCount;

            episodeAdapter = new EpisodeListAdapter(activity,
                    player,
                    title,
                    currentEpisode,
                    locator.getSerialIndex(),
                    itemWidth);

            episodeAdapter.addActionListener(new EpisodeListAdapter.EpisodeActionListener() {
                @Override
                public void onEpisodeSelected() {
                    if (hasListener())
                        getListener().onEpisodeAction();
                }

                @Override
                public void hide() {
                    // Hiding at the adapter's request reports PLAYING to onPanelHidden, whatever
                    // state was recorded when the panel was shown.
                    playbackState = AbstractPlayer.PlayerState.PLAYING;
                    hidePanel();
                }
            });

            GridLayoutManager manager = new GridLayoutManager(activity, spanCount);
            manager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(manager);
            recyclerView.addItemDecoration(spacingDecoration);

            recyclerView.setAdapter(episodeAdapter);
            // Measures the spinner with unspecified constraints before the binder uses it.
            seasonSpinner.measure(0, 0);

            new SeasonSpinnerBinder(actionView, seasonDescription, seasonSpinner, episodeAdapter)
                    .bind(activity, title, R.layout.view_player_episode_spinner, episodeAdapter.getItems());
        } else {
            // Later calls reuse the adapter, decoration and spinner binding and only pass on the
            // new current episode.
            episodeAdapter.updateCurrentEpisode(currentEpisode);
        }

        // Runs on both paths, so each call jumps to the locator's position for the current
        // episode.
        recyclerView.scrollToPosition(locator.getPosition());
    }

    /**
     * Acts only while the panel is showing and the new state is PLAYING: the state is stored so
     * the eventual hide reports PLAYING, and the listener is asked to play.
     */
    public void onPlaybackResumed(AbstractPlayer.PlayerState playState) {
        if (isShowing()) {
            if (hasListener() && playState == AbstractPlayer.PlayerState.PLAYING) {
                playbackState = playState;
                getListener().onPlayRequested();
            }
        }
    }
}

/*
 * Keeps a text panel of playback statistics and its on/off state. toggle flips the flag, applies
 * it to the view and asks the activity to rebuild its options menu. That rebuild lets
 * updateMenuItem pick the icon and title that match the new state. setStats stores the video
 * figures and rewrites the text at once.
 */
package app.learning;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import resource.StringProvider;
import com.belvodex.kktv.R;

public class DebugInfoOverlay {
    private long videoBitrate;
    private long resolution;
    private long audioBitrate;
    /**
     * Starts false, so the constructor hides the view.
     */
    private boolean visible = false;

    private TextView infoView;
    private String audioInfo;

    public DebugInfoOverlay(TextView infoView) {
        this.infoView = infoView;
        updateVisibility();
    }

    private void updateVisibility() {
        if (visible)
            infoView.setVisibility(View.VISIBLE);
        else
            infoView.setVisibility(View.GONE);
    }

    private void updateText() {
        String text =
            "Video\n" +
                "\tBitrate: " + videoBitrate / 1024 + " k\n" +
                "\tResolution: " + resolution + " p\n" +
            "Audio\n" +
                "\tBps: " + audioInfo + "\n" +
                "\tBitrate: " + audioBitrate / 1024 + " k";

        infoView.setText(text);
    }

    public void toggle(Activity activity) {
        // XOR with true flips the flag.
        visible ^= true;
        updateVisibility();
        activity.invalidateOptionsMenu();
    }

    public void updateMenuItem(Menu menu) {
        final MenuItem item = menu.findItem(R.id.profile);

        // Returns without change when the menu has no such item.
        if (item == null)
            return;

        item.setVisible(false);
        if (visible) {
            item.setIcon(StringProvider.getInstance().getDrawable(R.drawable.ic_visibility_off_white_24px));
            item.setTitle(infoView.getContext().getString(R.string.menu_disable_profile));
        } else {
            item.setIcon(StringProvider.getInstance().getDrawable(R.drawable.ic_visibility_white_24px));
            item.setTitle(infoView.getContext().getString(R.string.menu_enable_profile));
        }
    }

    public void setStats(long bitrate, long resolution) {
        this.videoBitrate = bitrate;
        this.resolution = resolution;
        updateText();
    }
}

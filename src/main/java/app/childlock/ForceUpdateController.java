/*
 * Decides whether a forced update screen must be shown and, if so, reveals and wires it inside a
 * given view. bind checks the server update record, which must exist, be marked mandatory and name
 * a version newer than the installed one. If any check fails, the callback is told the update is
 * not forced. When the update is forced, the update text starts the update flow and passes it a
 * callback that finishes the activity.
 */
package app.childlock;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.belvodex.kktv.R;
import com.belvodex.kktv.sharelibrary.library.model.server.Update;

import app.date.DateFormatter;

import java.util.regex.Pattern;

public class ForceUpdateController {

    private Activity activity;

    private Update update;

    public ForceUpdateController(Activity activity, Update update) {
        this.activity = activity;
        this.update = update;
    }

    /**
     * Compares dotted version numbers part by part, after dropping any suffix that follows '-' in
     * the installed version. E.g. server 2.10.0 against app 2.9.3-beta: 2 equals 2, then 10 beats
     * 9, so the result is true. Only as many parts as the shorter version has are compared, so 2.1
     * against 2.1.5 counts as not newer. Equal versions, a non-numeric part or a missing package
     * also give false.
     */
    private boolean isNewerVersion(String currentVersion) {
        try {
            Context context = activity;
            if (context == null) return false;
            String currentAppVersion = context.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName.split("-")[0];
            String[] currentVersionNums = currentVersion.split(Pattern.quote("."));
            String[] currentAppVersionNums = currentAppVersion.split(Pattern.quote("."));
            int len = Math.min(currentVersionNums.length, currentAppVersionNums.length);
            for (int i = 0; i < len; i++) {
                try {
                    int serverVersionNum = Integer.parseInt(currentVersionNums[i]);
                    int appVersionNum = Integer.parseInt(currentAppVersionNums[i]);
                    if (serverVersionNum != appVersionNum) return serverVersionNum > appVersionNum;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void finishActivity(){
        activity.finish();
    };

    private void onUpdateClick(View view) {
        DateFormatter.startUpdate(activity, this::finishActivity);
    }

    public void bind(UpdateCallback callback, View view) {
        // A missing, optional or not-newer update returns here without touching the view.
        if (update == null || !update.mustUpdate || !isNewerVersion(update.currentVersion)) {
            if (callback != null)
                callback.onNotForced();
            return;
        }

        View forceUpdateLayout = view.findViewById(R.id.layout_force_update);
        View descriptionText = forceUpdateLayout.findViewById(R.id.text_force_update_description);
        View updateText = forceUpdateLayout.findViewById(R.id.text_update);
        forceUpdateLayout.setVisibility(View.VISIBLE);
        if (descriptionText != null) {
            ((TextView) descriptionText).setText(R.string.force_update_description);
        }
        if (updateText != null) {
            updateText.setOnClickListener(this::onUpdateClick);
        }
    }

    public interface UpdateCallback {
        void onNotForced();
    }

}

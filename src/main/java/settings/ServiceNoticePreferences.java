/*
 * Opens the "ServiceNoticeSetting" file and adds nothing beyond the inherited clearAll.
 */
package settings;

import android.content.Context;

public class ServiceNoticePreferences extends PreferencesBase {
    public ServiceNoticePreferences(Context context) {
        super(context, "ServiceNoticeSetting");
    }
}

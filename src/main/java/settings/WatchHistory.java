/*
 * Keeps tip, account and promotion state in the "TipSetting" preferences file. Keys are TipKey
 * names, plus per-category keys made from a category id and a suffix. Getters fall back to a
 * default when a key is absent, mostly false or zero but true for OFFLINE_NEW. clearAll wipes the
 * file but carries over the two guest flags.
 */
package settings;

import android.content.Context;

public class WatchHistory extends PreferencesBase {
    private enum TipKey {
        FREE_TRIAL,
        EXPIRED,
        FEATURE,
        OFFLINE_NEW,
        FREE_TRIAL_DAYS,
        EXPIRED_TIMESTAMP,
        SUBTITLE,
        COUNTRY,
        GUEST,
        TEN_PM_PROGRAM_ADS,
        VARIETY_SHOW_ADS,
        GUEST_TERM_OF_SERVICE,
        EVENT,
        MULTI_SUBSCRIPTION,
        VENDOR_EVENT,
        ACCOUNT_BINDING,
        PAYMENT_FAILED,
        SHARE_PROMOTE,
        LOGGED_IN
    }

    public WatchHistory(Context context) {
        super(context, "TipSetting");
    }

    // Clears everything except the guest flags
    @Override
    public void clearAll() {
        // Both flags must be read before the clear; otherwise the restore would write back their
        // defaults.
        boolean guest = isGuest();
        boolean guestTerms = isGuestTermsAccepted();
        super.clearAll();
        setGuest(guest);
        setGuestTermsAccepted(guestTerms);
    }

    public void clearPaymentFailed() {
        this.preferences.edit().remove(TipKey.PAYMENT_FAILED.name()).apply();
    }

    public int getGuestHistoryCount(String categoryId) {
        // The key is the category id plus "_guest_history"; a category that was never counted
        // returns 0.
        return this.preferences.getInt(categoryId + "_guest_history", 0);
    }

    public long getSharePromoteTime() {
        return this.preferences.getLong(TipKey.SHARE_PROMOTE.name(), 0L);
    }

    public void incrementGuestHistory(String categoryId) {
        // Reads the count and writes back one more, so the first call turns 0 into 1.
        int count = this.preferences.getInt(categoryId + "_guest_history", 0);
        this.preferences.edit().putInt(categoryId + "_guest_history", count + 1).apply();
    }

    public boolean isGuestHistoryTipShown(String categoryId) {
        // A separate key for each category, set to true by markGuestHistoryTipShown.
        return this.preferences.getBoolean(categoryId + "_guest_history_tip", false);
    }

    public boolean isAccountBindingTipShown() {
        return this.preferences.getBoolean(TipKey.ACCOUNT_BINDING.name(), false);
    }

    public boolean isGuestTermsAccepted() {
        return this.preferences.getBoolean(TipKey.GUEST_TERM_OF_SERVICE.name(), false);
    }

    public boolean isGuest() {
        return this.preferences.getBoolean(TipKey.GUEST.name(), false);
    }

    public boolean isLoggedIn() {
        return this.preferences.getBoolean(TipKey.LOGGED_IN.name(), false);
    }

    public boolean isMultiSubscription() {
        return this.preferences.getBoolean(TipKey.MULTI_SUBSCRIPTION.name(), false);
    }

    public boolean isOfflineNew() {
        // Defaults to true until clearOfflineNew stores false.
        return this.preferences.getBoolean(TipKey.OFFLINE_NEW.name(), true);
    }

    public boolean isPaymentFailed(String itemId, String account) {
        // Compares against the single stored "itemId_account" string; for example, item "A1" with
        // account "x" gives "A1_x". The compared string always contains an underscore, so nothing
        // matches before setPaymentFailed runs.
        return this.preferences.getString(TipKey.PAYMENT_FAILED.name(), "").equals(itemId + "_" + account);
    }

    public void markGuestHistoryTipShown(String categoryId) {
        this.preferences.edit().putBoolean(categoryId + "_guest_history_tip", true).apply();
    }

    public void setAccountBindingTipShown(boolean shown) {
        this.preferences.edit().putBoolean(TipKey.ACCOUNT_BINDING.name(), shown).apply();
    }

    public void setExpired(boolean expired) {
        this.preferences.edit().putBoolean(TipKey.EXPIRED.name(), expired).apply();
    }

    public void setGuestTermsAccepted(boolean accepted) {
        this.preferences.edit().putBoolean(TipKey.GUEST_TERM_OF_SERVICE.name(), accepted).apply();
    }

    public void setGuest(boolean guest) {
        this.preferences.edit().putBoolean(TipKey.GUEST.name(), guest).apply();
    }

    public void setLoggedIn(boolean loggedIn) {
        this.preferences.edit().putBoolean(TipKey.LOGGED_IN.name(), loggedIn).apply();
    }

    public void setMultiSubscription(boolean multi) {
        this.preferences.edit().putBoolean(TipKey.MULTI_SUBSCRIPTION.name(), multi).apply();
    }

    public void clearOfflineNew() {
        this.preferences.edit().putBoolean(TipKey.OFFLINE_NEW.name(), false).apply();
    }

    public void setPaymentFailed(String itemId, String account) {
        // Replaces any earlier pair, so only one failure is remembered; clearPaymentFailed removes
        // it.
        this.preferences.edit().putString(TipKey.PAYMENT_FAILED.name(), itemId + "_" + account).apply();
    }

    public void markSharePromoted() {
        // Stores wall-clock milliseconds; getSharePromoteTime returns 0 when this was never
        // called.
        this.preferences.edit().putLong(TipKey.SHARE_PROMOTE.name(), System.currentTimeMillis()).apply();
    }

    public void disableSubtitle() {
        this.preferences.edit().putBoolean(TipKey.SUBTITLE.name(), false).apply();
    }
}

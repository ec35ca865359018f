/*
 * Builds analytics events for account, upgrade and payment screens and sends most of them through
 * the inherited dispatch, each with an Action2 callback that passes a property map to a tracker.
 * Each event method assembles its properties in a LinkedHashMap so that keys keep their insertion
 * order. logPurchase is the exception: it reports straight to the Facebook app events logger.
 * accountInfoSubmitted parses a JSON string and uses the helper methods to keep only non-empty
 * string fields, both as user properties and as event properties.
 */
package app.analytics2;

import android.content.Context;

import analytics.AnalyticsTracker;

import app.util.JsonUtils;

import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountEvents extends AnalyticsTracker {

    /**
     * Labels that go out as the "page" or "displayed position" property; UNKNOWN and RE_DIRECT
     * both send an empty string, so those two cannot be told apart in the data.
     */
    public enum PageSource {
        UNKNOWN(""),
        RE_DIRECT(""),
        FEATURED("featured page tip"),
        FEATURED_CONTINUE_WATCHING("featured page continue watching"),
        SETTING("setting"),
        EXPIRED("expired tip"),
        TITLE_DETAIL("title detail"),
        TITLE_EPISODE("title episode list"),
        PLAYER("player"),
        PLAYER_SVOD_TOPLEFT("player, svod, top-left"),
        PLAYER_LINEAR_TOPLEFT("player, linear, top-left"),
        PLAYER_EPISODE("player episode lis"),
        DOWNLOAD_BUTTON("download button"),
        DOWNLOAD_LIST("download list"),
        CHANNEL_PLAYER("linear channel"),
        AVOD_EPISODE_END("player, avod, free episode end"),
        AVOD_EPISODE_NEXT("player, avod, next episode"),
        AVOD_EPISODE_LIST("player, avod, episode list"),
        AVOD_CAST("player, avod, cast"),
        PLAYER_SUBSCRIBE_150("player, sub, 150"),
        PLAYER_PURCHASE_3DAYS_PASS("player, ot, 30"),
        OTHER_PAYMENT_PAGE("cc payment page"),
        AVOD_PLAYER_END("avod player end"),
        AVOD_REMOVE_AD("player, avod, remove ad"),
        MY_TAB_PLANS("my tab, plans"),
        UPGRADE_BUTTON_CLICKED("upgrade button clicked"),
        LEARNING_BUTTON("learning button");

        private String name;
        PageSource(String name) {
            this.name = name; }
        String getName() { return name; }
    }

    /**
     * Returns a map with at most one entry, present only when the string read for fieldName is
     * non-empty. For example, {"a":"x","b":""} gives {a=x} for "a" and an empty map for "b".
     */
    private LinkedHashMap<String,Object> accountField(JSONObject data, String fieldName) {
        LinkedHashMap<String,Object> map = new LinkedHashMap<>();
        String value = JsonUtils.getString(data, fieldName);
        if (!value.isEmpty()) {
            map.put(fieldName, value);
        }
        return map;
    }
    /**
     * Merges accountField for every key of the JSON object in iteration order, so every key whose
     * string value is empty is dropped.
     */
    private LinkedHashMap<String,Object> accountFields(JSONObject data) {
        LinkedHashMap<String,Object> map = new LinkedHashMap();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            map.putAll(accountField(data, keys.next()));
        }
        return map;
    }

    /**
     * Picks only these three fixed keys, and only those that are non-empty; the result is used as
     * user properties, not as event properties.
     */
    private LinkedHashMap<String,Object> accountContactFields(JSONObject data) {
        LinkedHashMap<String,Object> map = new LinkedHashMap();
        map.putAll(accountField(data, "account cc email"));
        map.putAll(accountField(data, "account receipt address"));
        map.putAll(accountField(data, "account payment phone"));
        return map;
    }

    /**
     * Creates a new logger on each call; an int price of 150 is reported as a purchase of 150 in
     * TWD.
     */
    public void logPurchase(Context context, int price) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance("TWD"));
    }

    /**
     * Returns this so that calls can be chained; the label is read from source, so a null source
     * throws before anything is dispatched.
     */
    public AccountEvents upgradePageViewed(PageSource source) {
        LinkedHashMap<String,Object> params = new LinkedHashMap<>();
        params.put("page", source.getName());
        dispatch(new Action2() {
            @Override
            public void track(app.analytics.AnalyticsTracker tracker, LinkedHashMap properties) {
                tracker.trackEvent("Account Upgrade Page Viewed", properties);
            }
        }, params);
        return this;
    }

    public AccountEvents paymentPlansViewed(PageSource source) {
        LinkedHashMap<String,Object> params = new LinkedHashMap<>();
        params.put("displayed position", source.getName());
        dispatch(new Action2() {
            @Override
            public void track(app.analytics.AnalyticsTracker tracker, LinkedHashMap properties) {
                tracker.trackEvent("Payment Plans Viewed", properties);
            }
        }, params);
        return this;
    }

    /**
     * If infoJson is not valid JSON, the stack trace is printed and no event is dispatched.
     */
    public void accountInfoSubmitted(String infoJson) {
        LinkedHashMap<String,Object> properties = new LinkedHashMap<>();
        try {
            // Declared final so that the anonymous callback can capture it; the field maps are
            // built only when the callback runs.
            final JSONObject account = new JSONObject(infoJson);
            dispatch(new Action2() {
                @Override
                public void track(app.analytics.AnalyticsTracker tracker, LinkedHashMap properties) {
                    // User properties are set before the event is tracked. The properties argument
                    // passed to dispatch, which starts empty, is ignored here.
                    tracker.setUserProperties(accountContactFields(account));
                    tracker.trackEvent("Account Info Submitted", accountFields(account));
                }
            }, properties);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

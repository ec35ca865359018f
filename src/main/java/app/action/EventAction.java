/*
 * Holds an optional AccountEvents.PageSource and, when launched, posts itself on the default
 * EventBus instead of starting an activity, so subscribers can read the page source through
 * getEventType. In a Parcel it travels as one int: the enum ordinal, or -1 for null.
 */
package app.action;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.analytics2.AccountEvents;

import eventbus.EventBus;

public class EventAction extends LaunchAction {
    private AccountEvents.PageSource eventType;

    public static final Parcelable.Creator<EventAction> CREATOR = new Parcelable.Creator<EventAction>() {
        @Override
        public EventAction createFromParcel(Parcel source) {
            return new EventAction(source);
        }

        @Override
        public EventAction[] newArray(int size) {
            return new EventAction[size];
        }
    };

    @Override
    public void launch(Context context) {
        EventBus.Companion.getDefault().post(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null is written as -1 and any other value as its ordinal, so the third constant becomes
        // 2. The Parcel constructor reverses this, which means reordering the PageSource constants
        // changes what earlier parcels decode to.
        dest.writeInt(this.eventType == null ? -1 : this.eventType.ordinal());
    }

    public AccountEvents.PageSource getEventType() {
        return eventType;
    }

    public EventAction setEventType(AccountEvents.PageSource eventType) {
        this.eventType = eventType;
        return this;
    }

    public EventAction() {
    }

    protected EventAction(Parcel in) {
        int tmpEventType = in.readInt();
        this.eventType = tmpEventType == -1 ? null : AccountEvents.PageSource.values()[tmpEventType];
    }
}

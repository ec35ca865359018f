/*
 * Bundles what the player needs to start an episode: the title, the episode, where play started
 * for analytics, the guest and VIP flags, and a start position. Callers chain the setters, and
 * launch then starts the activity named by getActivityClass with the whole target as a parcelled
 * extra. A subclass can override getActivityClass to send the same target to another activity.
 * writeToParcel and the Parcel constructor must stay in step field by field, because a parcel
 * holds no names, only order.
 */
package app.action;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.analytics2.AccountEvents;
import app.analytics2.CallToSigningEvent;
import app.analytics2.PlaySource;

import com.belvodex.kktv.sharelibrary.library.model.Episode;
import com.belvodex.kktv.sharelibrary.library.model.Title;
import com.belvodex.kktv.ui.page.activity.NewPlayerActivity;

/**
 * Plays an episode of a title: starts the player with this target as the extra under its class
 * name, where the player reads the title, the episode and the start position back.
 */
public class EpisodePlayTarget extends LaunchAction {
    private Title title;
    private Episode episode;
    /**
     * Starts as UNKNOWN rather than null, so a caller that never sets a source still parcels a
     * real ordinal.
     */
    private PlaySource location = PlaySource.UNKNOWN;
    /**
     * Stays null unless setPosition is called, and is then parcelled as -1.
     */
    private AccountEvents.PageSource position;
    private CallToSigningEvent.CallToSigningButton guestLocation;
    /**
     * Restriction is on by default. A caller has to turn it off with setVipRestricted(false).
     */
    private boolean vipRestricted = true;
    private boolean offlineAllowed = false;
    private boolean showPrompt = true;
    private boolean trialEnabled = false;
    /**
     * Start position in seconds; -1 plays from where the episode was left.
     */
    private int startSeconds = -1;

    public static final Parcelable.Creator<EpisodePlayTarget> CREATOR = new Parcelable.Creator<EpisodePlayTarget>() {
        @Override
        public EpisodePlayTarget createFromParcel(Parcel source) {
            return new EpisodePlayTarget(source);
        }

        @Override
        public EpisodePlayTarget[] newArray(int size) {
            return new EpisodePlayTarget[size];
        }
    };

    public EpisodePlayTarget() {
    }

    /**
     * launch calls this method instead of naming the class, so overriding it changes where the
     * target is sent.
     */
    public Class<?> getActivityClass() {
        return NewPlayerActivity.class;
    }

    @Override
    public void launch(Context context) {
        Intent intent = new Intent(context, getActivityClass());
        intent.putExtra(EpisodePlayTarget.class.getName(), this);
        context.startActivity(intent);
    }

    public Title getTitle() {
        return title;
    }

    public EpisodePlayTarget setTitle(Title title) {
        this.title = title;
        return this;
    }

    public Episode getEpisode() {
        return episode;
    }

    public EpisodePlayTarget setEpisode(Episode episode) {
        this.episode = episode;
        return this;
    }

    public EpisodePlayTarget setLocation(PlaySource location) {
        this.location = location;
        return this;
    }

    public EpisodePlayTarget setPosition(AccountEvents.PageSource position) {
        this.position = position;
        return this;
    }

    public EpisodePlayTarget setGuestLocation(CallToSigningEvent.CallToSigningButton guestLocation) {
        this.guestLocation = guestLocation;
        return this;
    }

    public EpisodePlayTarget setVipRestricted(boolean vipRestricted) {
        this.vipRestricted = vipRestricted;
        return this;
    }

    public boolean isOfflineAllowed() {
        return offlineAllowed;
    }

    public EpisodePlayTarget setOfflineAllowed(boolean offlineAllowed) {
        this.offlineAllowed = offlineAllowed;
        return this;
    }

    public boolean isShowPrompt() {
        return showPrompt;
    }

    public EpisodePlayTarget setShowPrompt(boolean showPrompt) {
        this.showPrompt = showPrompt;
        return this;
    }

    public boolean getTrialEnabled() {
        return trialEnabled;
    }

    public EpisodePlayTarget setTrialEnabled(boolean trialEnabled) {
        this.trialEnabled = trialEnabled;
        return this;
    }

    public int getStartSeconds() {
        return startSeconds;
    }

    public EpisodePlayTarget setStartSeconds(int startSeconds) {
        this.startSeconds = startSeconds;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums go by ordinal with -1 for null; the read order in the Parcel constructor is the same.
        dest.writeParcelable(this.title, flags);
        dest.writeParcelable(this.episode, flags);
        dest.writeInt(this.location == null ? -1 : this.location.ordinal());
        dest.writeInt(this.position == null ? -1 : this.position.ordinal());
        dest.writeInt(this.guestLocation == null ? -1 : this.guestLocation.ordinal());
        // The four booleans follow as single bytes in this order: vipRestricted, offlineAllowed,
        // showPrompt, trialEnabled. If two are swapped here but not in the constructor, their
        // values are silently exchanged.
        dest.writeByte(this.vipRestricted ? (byte) 1 : (byte) 0);
        dest.writeByte(this.offlineAllowed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showPrompt ? (byte) 1 : (byte) 0);
        dest.writeByte(this.trialEnabled ? (byte) 1 : (byte) 0);
        // The start position is written as a plain int, so -1 survives the trip and keeps its
        // meaning.
        dest.writeInt(this.startSeconds);
    }

    protected EpisodePlayTarget(Parcel in) {
        // The class loaders let the parcel find the Title and Episode types when it rebuilds them.
        this.title = in.readParcelable(Title.class.getClassLoader());
        this.episode = in.readParcelable(Episode.class.getClassLoader());
        // tmp is reused for the three enum ordinals. For example, a written PlaySource ordinal 0
        // reads back as the first constant, and -1 gives null even for location, whose field
        // default is UNKNOWN.
        int tmp = in.readInt();
        this.location = tmp == -1 ? null : PlaySource.values()[tmp];
        tmp = in.readInt();
        this.position = tmp == -1 ? null : AccountEvents.PageSource.values()[tmp];
        tmp = in.readInt();
        this.guestLocation = tmp == -1 ? null : CallToSigningEvent.CallToSigningButton.values()[tmp];
        this.vipRestricted = in.readByte() != 0;
        this.offlineAllowed = in.readByte() != 0;
        this.showPrompt = in.readByte() != 0;
        this.trialEnabled = in.readByte() != 0;
        this.startSeconds = in.readInt();
    }
}

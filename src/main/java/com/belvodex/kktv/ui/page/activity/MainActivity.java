/*
 * Main page activity that hosts a Flutter view on a cached, shared engine and forwards activity
 * results, permission results and leave hints to it. Incoming intents become DeepLinkEvents on the
 * event bus, posted after a delay on first launch, or are handled directly for URL and family-bind
 * links. An event-bus listener tracks user changes, and once an UpgradeRequestEvent brings
 * pendingInitCount to zero, the activity runs the update check, the guest terms tip and the
 * subscription tips. A RefreshEvent clears the per-session shown flags for those tips.
 */
package com.belvodex.kktv.ui.page.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import app.dialog.GeneralTipDialog;

import app.alert.AlertConfig;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.belvodex.kktv.App;
import com.belvodex.kktv.R;
import com.belvodex.kktv.sharelibrary.library.model.PaymentInfo;
import com.belvodex.kktv.sharelibrary.library.model.User;
import com.belvodex.kktv.ui.helper.FlutterViewEngine;
import com.belvodex.kktv.ui.helper.main.InAppUpdateHelper;

import app.action.NoOpTarget;
import app.action.LoginAction;
import app.action.TextAction;
import app.action.UrlAction;

import account.AccountSession;

import settings.AppSettings;
import settings.WatchHistory;

import ui.components.CustomTabsLauncher;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngineCache;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.childlock.ServiceUnavailableController;

import dialog.AlertDialogFactory;
import dialog.DialogButton;

import account.flow.FamilyBindHelper;

import app.ads.AdHelper;

import events.RefreshEvent;
import events.UpgradeRequestEvent;

import analytics.appupdate.ContentLoader;

import app.analytics2.AccountTracker;
import app.analytics2.CallToSigningEvent;

import events.BackPressedEvent;
import events.DeepLinkEvent;
import events.PageResumedEvent;

import app.dialog2.DialogLauncher;

import eventbus.EventBus;

public class MainActivity extends PageActivity {
    /**
     * Request code shared by the login launch in tryFamilyBind and the check in onActivityResult
     * that then submits the invite code.
     */
    public static int FAMILY_BIND_REQUEST_CODE = 3000;

    private CustomTabsLauncher customTabsLauncher = new CustomTabsLauncher();
    private DialogLauncher multiSubscriptionDialog;
    /**
     * These shown flags stop a tip from reappearing within one session; a RefreshEvent resets both
     * of them.
     */
    private boolean multiSubscriptionShown = false;
    private DialogLauncher paymentFailedDialog;
    private boolean paymentFailedShown = false;
    private DialogLauncher guestTipDialog;

    private FlutterView flutterView;
    private FlutterViewEngine flutterEngine;

    private boolean hasLaunched = false;
    /**
     * Counts init steps still pending; onCreate sets it to 1, so a single UpgradeRequestEvent
     * releases the post-init work.
     */
    private AtomicInteger pendingInitCount;
    private ServiceUnavailableController serviceUnavailableController;

    private InAppUpdateHelper inAppUpdateHelper;
    private FamilyBindHelper familyBindHelper;

    private EventBus.EventListener userEventListener = new EventBus.EventListener() {
        // Each posted User is compared against this one to detect a change of id or role.
        private User lastUser = new User();

        @Override
        public void onEvent(Object data) {
            if (data instanceof User) {
                User user = (User) data;
                // Clears the stored expired and guest flags as soon as the user no longer has that
                // role; this listener never sets them.
                if (user.role != User.Role.EXPIRED) {
                    AppSettings.Companion.getInstance().getThemeSettings().setExpired(false);
                }
                if (user.role != User.Role.GUEST) {
                    AppSettings.Companion.getInstance().getThemeSettings().setGuest(false);
                }

                if (!lastUser.id.equals(user.id) || lastUser.role != user.role) {
                    // Content is refreshed only while the lifecycle is exactly CREATED. In later
                    // states the new user is still stored in lastUser, but nothing is refreshed.
                    if (getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                        refreshContent();
                    }
                }

                lastUser = user;
            } else if (data instanceof UpgradeRequestEvent) {
                onInitStepDone();
            } else if (data instanceof RefreshEvent) {
                paymentFailedShown = false;
                multiSubscriptionShown = false;
            }
        }
    };

    @Override
    public void onDataLoaded() {
    }

    @Override
    public void onLoadData() {
        // App forwards these to the Dart side: the identity (sync_identity) and the settings (sync_settings).
        EventBus.Companion.getDefault().post(new AccountSession.SessionChangedEvent());
        EventBus.Companion.getDefault().post(new events.PlayReadyChangedEvent());
        invalidateOptionsMenu();
        ContentLoader.getInstance().load(this);
        AdHelper.INSTANCE.showNextAd(this);
        onLoadComplete(true);
    }

    protected boolean showsStatusBar() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result reaches the Flutter engine, the ad helper and the update helper before the
        // family-bind check runs.
        flutterEngine.onActivityResult(requestCode, resultCode, data);
        AdHelper.INSTANCE.onActivityResult(this, requestCode, resultCode, data);
        inAppUpdateHelper.onActivityResult(requestCode, resultCode, data);
        // A successful return from the login started by tryFamilyBind continues the bind with the
        // stored invite code.
        if (requestCode == FAMILY_BIND_REQUEST_CODE && resultCode == RESULT_OK) {
            familyBindHelper.submitInviteCode();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes the activity here; handling is left to
        // event-bus subscribers.
        EventBus.Companion.getDefault().post(new BackPressedEvent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The engine is fetched from FlutterEngineCache by the shared id and attached to the
        // activity before super.onCreate.
        flutterEngine = new FlutterViewEngine(FlutterEngineCache.getInstance()
                .get(getString(R.string.flutter_shared_genre_engine_id)));
        flutterEngine.attachToActivity(this);
        super.onCreate(savedInstanceState);

        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // Without Play services, a dialog offers an update, and cancelling it finishes the
        // activity. The setup below continues while the dialog is open.
        if (status != ConnectionResult.SUCCESS) {
            AlertDialogFactory.showSimpleDialog(this,
                    getString(R.string.force_update_gms_name),
                    getString(R.string.force_update_gms_description),
                    new DialogButton(getString(R.string.force_update),
                            this::onGmsUpdateClicked), null, null,
                    this::onGmsCancelClicked, true);
        }

        setContentView(R.layout.activity_main);

        flutterView = findViewById(R.id.flutter_view);
        // The view can be attached only after setContentView has inflated it.
        flutterEngine.attachFlutterView(flutterView);

        customTabsLauncher.bindService(this);

        // One pending step: the first UpgradeRequestEvent that reaches userEventListener triggers
        // the work in onInitStepDone.
        pendingInitCount = new AtomicInteger(1);
        serviceUnavailableController = new ServiceUnavailableController(this);
        EventBus.Companion.getDefault().register(userEventListener);
        EventBus.Companion.getDefault().register(serviceUnavailableController.getListener());

        inAppUpdateHelper = new InAppUpdateHelper(this, flutterView);
        familyBindHelper = new FamilyBindHelper(this);
        getLifecycle().addObserver(inAppUpdateHelper);

        // The launch intent goes through the same routing as later intents; hasLaunched is still
        // false here, so its links are posted with the 1000 ms delay.
        onNewIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flutterEngine.detachFlutterView();
        flutterEngine.detachActivity();

        // Both listeners are unregistered so the bus stops calling into this destroyed activity.
        EventBus.Companion.getDefault().unregister(userEventListener);
        refreshContent();
        EventBus.Companion.getDefault().unregister(serviceUnavailableController.getListener());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The first intent waits 1000 ms before its DeepLinkEvent is posted; later intents post at
        // once.
        long delay = hasLaunched ? 0 : 1000;

        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            String host = uri.getHost();
            List<String> segments = uri.getPathSegments();
            // Links on the deep-link host carry the real target as the first path segment, so a
            // link on that host with path /browse/x is handled as host browse with segments [x].
            if (host.equals(getString(R.string.deep_link_host)) && !segments.isEmpty()) {
                host = segments.get(0);
                segments = segments.subList(1, segments.size());
            }
            // Each matching branch posts the whole original URI as a DeepLinkEvent, leaving
            // subscribers to parse it again; hosts that match no branch are ignored.
            if (host.equals(getString(R.string.featured_host)) ||
                    host.equals(getString(R.string.freezone_host)) ||
                    host.equals(getString(R.string.search_host)) ||
                    host.equals(getString(R.string.my_host)) ||
                    host.equals(getString(R.string.setting_host)) ||
                    host.equals(getString(R.string.cold_start_host))) {
                EventBus.Companion.getDefault().postDelayed(new DeepLinkEvent(uri.toString()), delay);
            } else if (host.equals(getString(R.string.watch_history_host)) ||
                    host.equals("watch-history")) {
                EventBus.Companion.getDefault().postDelayed(new DeepLinkEvent(uri.toString()), delay);
            } else if (host.equals("my-favorite") || host.equals("my_favorite")) {
                EventBus.Companion.getDefault().postDelayed(new DeepLinkEvent(uri.toString()), delay);
            } else if (host.equals("browse") || host.equals("collection") || host.equals("titleList")) {
                EventBus.Companion.getDefault().postDelayed(new DeepLinkEvent(uri.toString()), delay);
            } else if (host.equals(getString(R.string.account_host)) && !segments.isEmpty() &&
                    segments.get(0).equals("my-favorite")) {
                EventBus.Companion.getDefault().postDelayed(new DeepLinkEvent(uri.toString()), delay);
            } else if (host.equals(getString(R.string.account_host)) && !segments.isEmpty() &&
                    segments.get(0).equals("watch-history")) {
                EventBus.Companion.getDefault().postDelayed(new DeepLinkEvent(uri.toString()), delay);
            } else if (host.equals("uri")) {
                // The path without its first slash is opened as a URL: path /a/b becomes a/b.
                String uriStr = uri.getPath().replaceFirst("/", "");
                new UrlAction().setUrl(uriStr).launch(this);
            } else if (host.equals("familyBind") && !segments.isEmpty()) {
                // The last path segment is the invite code. It is stored before tryFamilyBind,
                // which may need it again after a login round trip.
                String inviteCode = segments.get(segments.size() - 1);
                familyBindHelper.setInviteCode(inviteCode);
                tryFamilyBind();
            }
        } else if (intent.hasExtra(TextAction.class.getName())) {
            // A text extra becomes a search deep link built on the app scheme, so it reaches the
            // same handler as search URIs.
            TextAction action = util.DateFormatter.readExtra(intent, TextAction.class);
            // search tab
            String param = action.getText();
            EventBus.Companion.getDefault().postDelayed(new DeepLinkEvent(getString(R.string.scheme) + "://search/" + param), delay);
        }

        // Set after routing, so only the very first intent gets the delay.
        hasLaunched = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        flutterEngine.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with register in onResume, so the custom tabs launcher is registered only while
        // the activity is resumed.
        customTabsLauncher.unregister();
    }

    @Override
    protected void onResume() {
        super.onResume();

        customTabsLauncher.register();
        EventBus.Companion.getDefault().post(new PageResumedEvent());
    }

    @Override
    public void onUserLeaveHint() {
        flutterEngine.onUserLeaveHint();
    }

    @Override
    public void onFocusChanged(boolean focus) {
        super.onFocusChanged(focus);

        if (focus) {
            // Retried on every focus gain, so a stored invite code is acted on once the session's
            // role becomes known.
            tryFamilyBind();
        }
    }

    private void onGmsUpdateClicked(DialogInterface dialog, int which) {
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
    }

    private void onGmsCancelClicked(DialogInterface dialog) {
        finish();
    }

    private void tryFamilyBind() {
        // Needs a stored invite code and a known role; with role UNKNOWN nothing happens until a
        // later call.
        if (familyBindHelper.getInviteCode() != null &&
                AccountSession.getSharedInstance().getUser().role != User.Role.UNKNOWN) {

            // 沒登入就先登入
            if (AccountSession.getSharedInstance().getUser().role == User.Role.GUEST) {
                new LoginAction()
                        .addCallback(new CallToSigningEvent().withButtonPosition(CallToSigningEvent.CallToSigningButton.FAMILY_BIND))
                        .launchForResult(this, FAMILY_BIND_REQUEST_CODE);
            } else if (!AccountSession.getSharedInstance().getToken().equals("")) {
                familyBindHelper.submitInviteCode();
            }
        }
    }

    private void showGuestTip() {
        if (AccountSession.getSharedInstance().getUser().role == User.Role.GUEST) {
            // Built once and reused. The dialog is non-cancelable and not closable with Back, and
            // its cancel button, labelled with the agree text, runs the negative action that
            // records acceptance.
            if (guestTipDialog == null) {
                guestTipDialog = new DialogLauncher()
                        .setDelay(500)
                        .setFragmentManager(getSupportFragmentManager())
                        .setDialog(GeneralTipDialog.Companion.newInstance(new AlertConfig()
                                .setCancelable(false)
                                .setTitle(getString(R.string.guest_tip_term_of_service_title))
                                .setDescription(getString(R.string.guest_tip_term_of_service_description))
                                .setCancelText(getString(R.string.guest_tip_term_of_service_agreen))
                                .setCloseOnBack(false)
                                .setNegativeAction(new NoOpTarget() {
                                    @Override
                                    public void launch(Context context) {
                                        AppSettings.Companion.getInstance().getThemeSettings().setGuestTermsAccepted(true);
                                        new AccountTracker(MainActivity.this).trackTermsAgreed();
                                    }
                                })));
            }

            guestTipDialog.showWithListener(this, new DialogLauncher.ShowCallback() {
                @Override
                public boolean canShow() {
                    // Checked at show time, so the tip is skipped once acceptance is stored.
                    return !AppSettings.Companion.getInstance().getThemeSettings().isGuestTermsAccepted();
                }

                @Override
                public void onShow() {
                }
            });
        }
    }

    private void showMultiSubscriptionTip() {
        WatchHistory watchHistory = AppSettings.Companion.getInstance().getThemeSettings();
        if (multiSubscriptionDialog == null) {
            multiSubscriptionDialog = new DialogLauncher()
                    .setDelay(0)
                    .setFragmentManager(getSupportFragmentManager())
                    .setDialog(GeneralTipDialog.Companion.newInstance(new AlertConfig()
                            .setTitle(getString(R.string.multi_subscription_tip_title))
                            .setDescription(getString(R.string.multi_subscription_tip_description))
                            .setConfirmText(getString(R.string.support))
                            .setCancelAction(new NoOpTarget())
                            .setPositiveAction(new NoOpTarget() {
                                @Override
                                public void launch(Context context) {
                                    // Persisting this flag makes canShow reject the tip from then
                                    // on, beyond the current session.
                                    watchHistory.setMultiSubscription(true);
                                    new UrlAction().setUrl("https://help.example/hc/zh-tw").launch(context);
                                }
                            })));
        }

        multiSubscriptionDialog.show(this, new DialogLauncher.ShowCallback() {
            @Override
            public void onShow() {
                multiSubscriptionShown = true;
            }

            @Override
            public boolean canShow() {
                // Blocked by either the session flag or the persisted acknowledgment.
                return !multiSubscriptionShown && !watchHistory.isMultiSubscription();
            }
        }, true);
    }

    private void showPaymentFailedTip() {
        WatchHistory watchHistory = AppSettings.Companion.getInstance().getThemeSettings();
        PaymentInfo paymentInfo = AccountSession.getSharedInstance().getUser().paymentInfo;
        // Text and actions are captured from paymentInfo on the first call, and show runs only
        // inside this branch, so later calls do nothing.
        if (paymentFailedDialog == null) {
            AlertConfig alertConfig = new AlertConfig()
                    .setTitle(getString(R.string.payment_failed_title))
                    .setDescription(paymentInfo.getS2SText())
                    .setCancelAction(new NoOpTarget());
            // A grace period offers an update button plus ignore; other statuses get only a got-it
            // button. Each action stores the order id and status, so checkSubscriptionTips skips
            // this tip for that same pair.
            if (paymentInfo.getS2Status() == PaymentInfo.Status.GRACE_PERIOD) {
                alertConfig.setConfirmText(getString(R.string.payment_go_to_update));
                alertConfig.setIconRes(R.color.accent_01);
                alertConfig.setCancelText(getString(R.string.tip_ignore));
                alertConfig.setPositiveAction(new NoOpTarget() {
                    @Override
                    public void launch(Context context) {
                        watchHistory.setPaymentFailed(paymentInfo.getOrderID(), paymentInfo.getS2Status().getValue());
                        new UrlAction().setUrl(paymentInfo.getS2SURL()).launch(context);
                    }
                });
                alertConfig.setNegativeAction(new NoOpTarget() {
                    @Override
                    public void launch(Context context) {
                        watchHistory.setPaymentFailed(paymentInfo.getOrderID(), paymentInfo.getS2Status().getValue());
                    }
                });
            } else {
                alertConfig.setCancelText(getString(R.string.got_it));
                alertConfig.setNegativeAction(new NoOpTarget() {
                    @Override
                    public void launch(Context context) {
                        watchHistory.setPaymentFailed(paymentInfo.getOrderID(), paymentInfo.getS2Status().getValue());
                    }
                });
            }
            paymentFailedDialog = new DialogLauncher()
                    .setDelay(0)
                    .setFragmentManager(getSupportFragmentManager())
                    .setDialog(GeneralTipDialog.Companion.newInstance(alertConfig));
            paymentFailedDialog.show(this, new DialogLauncher.ShowCallback() {
                @Override
                public void onShow() {
                    paymentFailedShown = true;

                }

                @Override
                public boolean canShow() {
                    return !paymentFailedShown;
                }
            }, true);
        }
    }

    private void checkSubscriptionTips() {
        User user = AccountSession.getSharedInstance().getUser();
        WatchHistory watchHistory = AppSettings.Companion.getInstance().getThemeSettings();

        boolean isPaymentFailed = false;
        // Only GRACE_PERIOD and CANCELED count as a failed payment.
        if (user.paymentInfo.getS2Status() == PaymentInfo.Status.GRACE_PERIOD ||
                user.paymentInfo.getS2Status() == PaymentInfo.Status.CANCELED) {
            isPaymentFailed = true;
        }

        if (isPaymentFailed) {
            // The stored pair matches this order and status, so the payment tip was already
            // answered and only the multi-subscription tip may show.
            if (watchHistory.isPaymentFailed(user.paymentInfo.getOrderID(), user.paymentInfo.getS2Status().getValue())) {
                // check if multiple subscription
                if (AccountSession.getSharedInstance().isMultiplePaidUser()) {
                    showMultiSubscriptionTip();
                }
            } else {
                // A new failure drops the stored pair before the tip is shown; the tip's actions
                // then store the new pair.
                watchHistory.clearPaymentFailed();
                // PaymentInfo.Status.GRACE_PERIOD, PaymentInfo.Status.CANCELED
                showPaymentFailedTip();
            }
        } else {
            if (AccountSession.getSharedInstance().isMultiplePaidUser()) {
                showMultiSubscriptionTip();
            }
        }
    }

    private void onInitStepDone() {
        // decrementAndGet goes from 1 to 0 on the first step. Later calls go negative and still
        // pass the test, so each later UpgradeRequestEvent repeats these checks.
        if (pendingInitCount.decrementAndGet() <= 0) {
            inAppUpdateHelper.checkForUpdate();
            showGuestTip();
            checkSubscriptionTips();
        }
    }

    /**
     * Each constant carries a lowercase code string.
     */
    public enum DeepLinkHost {
        UNKNOWN("unknown"),
        FEATURED("featured"),
        SEARCH("search"),
        FREEZONE("freezone"),
        MY("my"),
        SETTING("setting");

        private String code;

        DeepLinkHost(String code) {
            this.code = code;
        }
    }
}

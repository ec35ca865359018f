/*
 * Hosts a Flutter comment screen for one title inside a full-screen dialog. onCreate reuses the
 * Flutter engine cached under the short-comments id, or starts one at the "commentsMain"
 * entrypoint and caches it. It wraps the engine in FlutterViewEngine bound to the activity and
 * opens a method channel on which Dart can ask the dialog to close. onViewCreated attaches the
 * layout's FlutterView and sends the title id to Dart. onDestroy detaches the view and activity
 * but leaves the engine in the cache for the next dialog.
 */
package app.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.ShortCommentWrapper
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.ui.helper.FlutterViewEngine
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ShortCommentDialog : BaseDialog() {

    /**
     * Read from "TAG_TITLE" in onCreate; onViewCreated sends its id to Dart.
     */
    private lateinit var title: Title
    private var engine: FlutterViewEngine? = null
    private var flutterView: FlutterView? = null
    private var channel: MethodChannel? = null

    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards activity results to the engine wrapper so that the Flutter side receives
        // results of activities it launched.
        engine?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Throws if "TAG_TITLE" is missing; create always puts it in the arguments.
        title = arguments?.getParcelable("TAG_TITLE")!!

        // Engines are cached by this string resource id, so only the first dialog starts an engine
        // and later dialogs reuse the running one with its state.
        val flutterEngine =
            if (FlutterEngineCache.getInstance().contains(getString(R.string.flutter_short_comments_id))) {
                FlutterEngineCache.getInstance().get(getString(R.string.flutter_short_comments_id))!!
            } else {
                App.flutterEngines
                    .createAndRunEngine(
                        requireContext(),
                        DartExecutor.DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), "commentsMain")
                    ).also { engine ->
                        FlutterEngineCache.getInstance()
                            .put(getString(R.string.flutter_short_comments_id), engine)
                    }
            }

        engine = FlutterViewEngine(flutterEngine).also {
            it.attachToActivity(requireActivity())
        }

        // The channel name must match the one the Dart side uses; calls arriving on it go to
        // handleFinishPage.
        channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger, "com.belvodex.kktv/data_interchange"
        ).also { channel ->
            channel.setMethodCallHandler { call, result ->
                handleFinishPage(call, result)
            }
        }

        // The engine and channel are set up before the base onCreate; requireContext and
        // requireActivity already work here because the fragment is attached before onCreate.
        super.onCreate(savedInstanceState)
        // setup FullScreenDialog (100% width, 100% height)
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_FullscreenDialog)
    }

    private fun handleFinishPage(call: MethodCall, result: MethodChannel.Result) {
        // Only "finish_page" has an effect; any other method name is ignored.
        when (call.method) {
            "finish_page" -> {
                dismissAllowingStateLoss()
            }
            else -> Unit
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Both the back key and taps outside the content cancel the dialog.
        dialog?.also { dialog ->
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
        }
        return inflater.inflate(R.layout.view_short_comment, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The engine itself stays in FlutterEngineCache, so the next dialog can reuse it.
        engine?.detachFlutterView()
        engine?.detachActivity()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title id is sent only after a FlutterView has been attached, so Dart loads comments
        // for a view that can show them.
        view.findViewById<FlutterView>(R.id.flutter_view)?.also { flutterView ->
            engine?.attachFlutterView(flutterView)
            channel?.invokeMethod(
                "refresh_comments_with_title_id",
                title.id
            )
        }
        flutterView = view.findViewById(R.id.flutter_view)
    }

    override fun onShown() {
        // no-op
    }

    override fun onHidden() {
        // no-op
    }

    companion object {
        fun create(
            title: Title,
            shortCommentWrapper: ShortCommentWrapper,
            keyboardFocused: Boolean,
        ): ShortCommentDialog {
            // Packs the arguments under the TAG_ keys; onCreate reads "TAG_TITLE" from this
            // bundle.
            return ShortCommentDialog().also { adDialog ->
                adDialog.arguments = Bundle().also {
                    it.putBoolean("TAG_KEYBOARD", keyboardFocused)
                    it.putParcelable("TAG_TITLE", title)
                    it.putParcelable("TAG_COMMENT", shortCommentWrapper)
                }
            }
        }
    }
}

/*
 * Collects a report or feedback about a SharedLink passed in the intent, using CategoryPicker,
 * ContentInput, EmailInput and PhotoHelper for the fields and ReportSender to submit them. Each
 * field listener and each login event calls invalidateOptionsMenu, so onPrepareOptionsMenu
 * recomputes whether the send item is enabled. Tapping send hands the current field values to
 * ReportSender. Its start callback shows the progress bar and issues a ReportRequest, and its
 * finish callback either closes the screen with a toast or offers a retry dialog. The helpers are
 * created in onCreate and later dereferenced with !!, so the menu and send callbacks depend on
 * onCreate having run first.
 */
package com.belvodex.kktv.ui.page.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible

import com.belvodex.kktv.R
import com.belvodex.kktv.library.api.request.ReportRequest
import eventbus.EventBus
import com.belvodex.kktv.sharelibrary.library.model.Title
import network.AccountEvents
import network.NetworkStatusHelper
import dialog.DialogButton
import dialog.AlertDialogFactory
import resource.StringProvider
import util.DateFormatter
import app.action.SharedLink
import app.feedback.FeedbackCategory
import com.belvodex.kktv.ui.widget.network.NetworkUnavailableView
import com.belvodex.kktv.ui.widget.report.CategoryPicker
import com.belvodex.kktv.ui.widget.report.ContentInput
import com.belvodex.kktv.ui.widget.report.EmailInput
import com.belvodex.kktv.ui.widget.report.PhotoHelper
import com.belvodex.kktv.ui.widget.report.ReportSender

class ReportActivity : BaseActivity() {

    /**
     * The link read from the intent; its category seeds the picker, and its info and title feed
     * both send paths.
     */
    private var transition: SharedLink? = null
    private var reportSender: ReportSender? = null
    private var networkUnavailableView: NetworkUnavailableView? = null
    private var progressBar: ProgressBar? = null

    /**
     * Field helpers, each created and init()'d once in onCreate and read with !! afterwards.
     */
    private var categoryPicker: CategoryPicker? = null
    private var contentInput: ContentInput? = null
    private var emailInput: EmailInput? = null
    private var photoHelper: PhotoHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        // The screen needs a SharedLink in the intent. It is dereferenced with !! for the
        // category, the extra and the title, so a missing one throws.
        transition = DateFormatter.readExtra(intent, SharedLink::class.java)

        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar.title = getString(R.string.report_and_feedback)
        // The close icon acts as home, which onOptionsItemSelected routes to onBackPressed.
        toolbar.navigationIcon = StringProvider.getInstance().getDrawable(R.drawable.ico_close)
        setSupportActionBar(toolbar)

        // A safe cast, so if the view is absent or not a ProgressBar the field stays null and
        // every later progressBar?.isVisible call does nothing.
        progressBar = (findViewById<View>(R.id.progress_bar) as? ProgressBar)?.apply {
            visibility = View.GONE
        }

        // The category is mapped by ordinal onto the picker's FeedbackCategory.
        categoryPicker = CategoryPicker(category = FeedbackCategory.values()[transition!!.category.ordinal],
                layout = findViewById(R.id.layout_report_category),
                text = (findViewById<View>(R.id.text_report_category) as TextView).apply {
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_unfold, 0)
                }).also {
            it.init()
            // The listener only refreshes the menu, so a category change just re-runs the enabled
            // check in onPrepareOptionsMenu.
            addListener(it, object : CategoryPicker.OnCategoryChangedListener {
                override fun onCategoryChanged() {
                    invalidateOptionsMenu()
                }
            })
        }

        contentInput = ContentInput(editText = findViewById<View>(R.id.edit_text_report_content) as EditText,
                countView = findViewById<View>(R.id.text_report_content_count) as TextView).also {
            it.init()
            // The length argument is ignored; emptiness is read again from contentInput in
            // onPrepareOptionsMenu.
            addListener(it, object : ContentInput.OnContentChangedListener {
                override fun onContentChanged(length: Int) {
                    invalidateOptionsMenu()
                }
            })
        }

        emailInput = EmailInput(editText = findViewById<View>(R.id.edit_text_report_email) as EditText,
                description = findViewById<View>(R.id.text_report_email_description) as TextView).also {
            it.init()
            addListener(it, object : EmailInput.OnEmailChangedListener {
                override fun onEmailChanged(length: Int) {
                    invalidateOptionsMenu()
                }
            })
        }

        (findViewById<View>(R.id.text_report_photo) as? TextView)?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_camera_black_24px, 0, 0, 0)

        photoHelper = PhotoHelper(activity = this,
                layout = findViewById(R.id.layout_report_photo),
                image = findViewById<View>(R.id.image_report_photo) as ImageView,
                imageCancel = findViewById<View>(R.id.image_cancel_report_photo) as ImageView,
                progressBar = findViewById<View>(R.id.progress_bar_image) as ProgressBar).also {
            it.init()
            // Both selecting and removing a photo refresh the menu, because the photo's loading
            // state gates the send item.
            addListener(it, object : PhotoHelper.OnPhotoChangedListener {

                override fun onPhotoSelected() {
                    invalidateOptionsMenu()
                }

                override fun onPhotoRemoved() {
                    invalidateOptionsMenu()
                }
            })
        }

        reportSender = ReportSender(context = this).also {
            addListener(it, object : ReportSender.OnSendListener {
                // This runs when ReportSender starts a send. It shows progress and issues a
                // ReportRequest with category, content, info and the title's id and name.
                override fun onSendStart() {
                    progressBar?.isVisible = true
                    ReportRequest().apply {
                        // When the link carries no title, an empty Title() supplies the id and
                        // name.
                        val title = if (transition!!.title == null) Title() else transition!!.title
                        send(category = categoryPicker!!.getSelectedCategory(),
                                content = contentInput!!.getContent(),
                                extra = transition!!.info,
                                titleId = title.id,
                                titleName = title.name)
                    }
                }

                override fun onSendFinish(success: Boolean) {
                    // On success the activity finishes, and the toast still shows because it is
                    // made from this activity's context.
                    if (success) {
                        finish()
                        Toast.makeText(this@ReportActivity,
                                getString(R.string.send_report_success),
                                Toast.LENGTH_SHORT).show()
                    } else {
                        // On failure, progress is hidden and a dialog's retry button resends the
                        // field values read at click time, through the same five-argument call as
                        // the menu item.
                        progressBar?.isVisible = false
                        AlertDialogFactory.showSimpleDialog(this@ReportActivity,
                                "",
                                getString(R.string.send_report_fail),
                                DialogButton(getString(R.string.retry_send_report),
                                        DialogInterface.OnClickListener { _, _ ->
                                            reportSender!!.send(category = categoryPicker!!.getSelectedCategory(),
                                                    content = contentInput!!.getContent(),
                                                    email = emailInput!!.getEmail(),
                                                    extra = transition!!.info,
                                                    photo = photoHelper!!.getPhoto())
                                        }),
                                null,
                                null,
                                null,
                                true)
                    }
                }
            })
        }

        networkUnavailableView = NetworkUnavailableView(findViewById(R.id.layout_network_unavailable))
        // The listener is registered here and unregistered in onDestroy. It is a property
        // initialised at construction, so it already exists at this point.
        EventBus.getInstance().register(networkStatusListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        networkUnavailableView?.release()
        EventBus.getInstance().unregister(networkStatusListener)
    }

    /**
     * Only LoginEvent is acted on; any other event posted on the bus is ignored.
     */
    private val networkStatusListener = object : EventBus.EventListener {
        override fun onEvent(event: Any) {
            if (event is AccountEvents.LoginEvent) {
                invalidateOptionsMenu()
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_report, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Runs after each invalidateOptionsMenu. For example, with a category chosen, text entered and
     * a valid email but a photo still loading, enabled is false. The arguments are only evaluated
     * when reportSender is non-null.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Sending is only enabled when every field is ready and the network is available
        reportSender?.updateMenu(menu = menu,
                enabled = !photoHelper!!.isLoading()
                        && categoryPicker!!.isCategorySelected()
                        && !contentInput!!.isEmpty()
                        && emailInput!!.isValid()
                        && NetworkStatusHelper.getInstance().isOnline)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }

            // The send item passes category, content, email, info and photo to ReportSender, whose
            // listener drives progress and the result.
            R.id.send_report -> {
                reportSender?.send(category = categoryPicker!!.getSelectedCategory(),
                        content = contentInput!!.getContent(),
                        email = emailInput!!.getEmail(),
                        extra = transition!!.info,
                        photo = photoHelper!!.getPhoto())
            }
        }
        // The super result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onRetry() {
        // Retrying reloads through BaseActivity's onLoadData.
        onLoadData()
    }

    override fun updateLoadingState() {
        // The progress bar mirrors ReportSender's sending state.
        progressBar?.isVisible = reportSender!!.isSending()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request and result codes are interpreted by PhotoHelper.
        photoHelper?.onActivityResult(requestCode = requestCode,
                resultCode = resultCode,
                data = data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only grantResults are forwarded; the permissions array is not passed on.
        photoHelper?.onRequestPermissionsResult(requestCode = requestCode,
                grantResults = grantResults)
    }

}

/*
 * Shows alert dialogs one at a time from a single shared queue. A showDialog call first drops the
 * request if the Activity is finishing or destroyed, then picks the Material or platform builder
 * from the app theme's resource name. Both builders wire the same button, cancel and dismiss
 * listeners, then create the dialog in a main-thread coroutine, append it to pendingDialogs and
 * call showNextDialog. That method shows the head of the queue only when no dialog is currently
 * visible, and each dismiss or cancel calls it again so the next queued dialog appears. The queue
 * and currentDialog live in this object and are shared by all callers.
 */
package dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import com.belvodex.kktv.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

object AlertDialogFactory {

    /**
     * The dialog most recently taken off the queue; it blocks showNextDialog while it is still
     * showing, and stays set after it closes.
     */
    private var currentDialog: Dialog? = null
    /**
     * First-in first-out list of created dialogs waiting for the visible one to close; entries are
     * added only inside the coroutines launched by the builders and removed from the front by
     * showNextDialog.
     */
    private val pendingDialogs = ArrayList<Dialog>()

    /**
     * Reads the application theme's resource entry name from the package info; true when that name
     * is non-empty and does not contain AppThemeLeanback, so a theme named AppTheme gives true and
     * AppThemeLeanback.Main gives false. A NameNotFoundException gives false.
     */
    private fun containsDarkTheme(context: Context): Boolean {
        try {
            val pInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val resId = pInfo.applicationInfo!!.theme
            val themeName = context.resources.getResourceEntryName(resId)
            return !themeName.contains("AppThemeLeanback") && themeName != ""
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    @JvmStatic
    fun showDialog(
        context: Context,
        title: String?,
        message: String?,
        customView: View?,
        positive: DialogButton?,
        neutral: DialogButton?,
        negative: DialogButton?,
        onCancel: DialogInterface.OnCancelListener?,
        cancelable: Boolean
    ) {
        // A finishing or destroyed Activity can no longer host a dialog window, so the request is
        // dropped and nothing is queued.
        if (context is Activity && (context.isDestroyed || context.isFinishing)) {
            return
        }

        if (containsDarkTheme(context)) {
            // Material dialog unless the app theme is the Leanback one or unknown.
            buildMaterialDialog(context, title, message, customView, positive, neutral, negative, onCancel, cancelable)
        } else {
            buildLegacyDialog(context, title, message, customView, positive, neutral, negative, onCancel, cancelable)
        }
    }

    @JvmStatic
    fun showSimpleDialog(
        context: Context,
        title: String?,
        message: String?,
        positive: DialogButton?,
        neutral: DialogButton?,
        negative: DialogButton?,
        onCancel: DialogInterface.OnCancelListener?,
        cancelable: Boolean
    ) {
        showDialog(context, title, message, null, positive, neutral, negative, onCancel, cancelable)
    }

    private fun showNextDialog() {
        // Only one dialog is visible at a time: while the current one shows, new ones stay queued
        // until its dismiss listener calls back here.
        if (currentDialog != null && currentDialog!!.isShowing) {
            return
        }

        if (pendingDialogs.isNotEmpty()) {
            // Takes the oldest pending dialog and deletes that same entry before show is
            // attempted, so a dialog whose show throws is discarded rather than retried.
            currentDialog = pendingDialogs[0]
            pendingDialogs.remove(currentDialog)
            try {
                currentDialog?.show()
            } catch (e: Exception) {
                // Prevent exception being thrown when trying to show the dialog.
            }
        }
    }

    private fun buildMaterialDialog(
        context: Context,
        title: String?,
        message: String?,
        customView: View?,
        positive: DialogButton?,
        neutral: DialogButton?,
        negative: DialogButton?,
        onCancel: DialogInterface.OnCancelListener?,
        cancelable: Boolean
    ) {
        // One scope per dialog, cancelled in the dismiss listener once the dialog closes.
        val scope = MainScope()
        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setOnCancelListener(wrapCancelListener(onCancel))
            .setCancelable(cancelable)
            .setOnDismissListener {
                scope.cancel()
                showNextDialog()
            }

        if (customView != null) {
            builder.setView(customView)
        }
        positive?.let { builder.setPositiveButton(it.text, positiveClickListener(it)) }
        neutral?.let { builder.setNeutralButton(it.text, neutralClickListener(it)) }
        negative?.let { builder.setNegativeButton(it.text, negativeClickListener(it)) }
        // Creation and queueing run in a coroutine on the main dispatcher, so showDialog returns
        // before the dialog is added to the queue.
        scope.launch {
            try {
                pendingDialogs.add(builder.create())
                showNextDialog()
            } catch (e: Exception) {
                // Prevent exception being thrown when trying to show the dialog.
            }
        }
    }

    /**
     * Mirrors buildMaterialDialog step for step with the platform AlertDialog.Builder; showDialog
     * chooses between the two on the theme alone, so listener wiring should stay the same in both.
     */
    private fun buildLegacyDialog(
        context: Context,
        title: String?,
        message: String?,
        customView: View?,
        positive: DialogButton?,
        neutral: DialogButton?,
        negative: DialogButton?,
        onCancel: DialogInterface.OnCancelListener?,
        cancelable: Boolean
    ) {
        val scope = MainScope()
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
        builder.setMessage(message)
            .setOnCancelListener(wrapCancelListener(onCancel))
            .setCancelable(cancelable)
            .setOnDismissListener {
                scope.cancel()
                showNextDialog()
            }

        if (customView != null) {
            builder.setView(customView)
        }
        positive?.let { builder.setPositiveButton(it.text, positiveClickListener(it)) }
        neutral?.let { builder.setNeutralButton(it.text, neutralClickListener(it)) }
        negative?.let { builder.setNegativeButton(it.text, negativeClickListener(it)) }
        scope.launch {
            try {
                pendingDialogs.add(builder.create())
                showNextDialog()
            } catch (e: Exception) {
                // Prevent exception being thrown when trying to show the dialog.
            }
        }
    }

    /**
     * Each button listener closes the dialog before invoking the caller's listener, so callers
     * need not dismiss it themselves and the dismiss listener advances the queue; a button without
     * a listener just closes the dialog.
     */
    private fun positiveClickListener(positive: DialogButton) = DialogInterface.OnClickListener { dialog, which ->
        dialog.dismiss()
        positive.listener?.onClick(dialog, which)
    }

    private fun negativeClickListener(negative: DialogButton) = DialogInterface.OnClickListener { dialog, which ->
        dialog.dismiss()
        negative.listener?.onClick(dialog, which)
    }

    private fun neutralClickListener(neutral: DialogButton) = DialogInterface.OnClickListener { dialog, which ->
        dialog.dismiss()
        neutral.listener?.onClick(dialog, which)
    }

    /**
     * Runs the caller's cancel callback first, then tries to advance the queue; the dismiss
     * listener also calls showNextDialog, and the isShowing check keeps the second call from
     * showing another dialog over a visible one.
     */
    private fun wrapCancelListener(onCancel: DialogInterface.OnCancelListener?) = DialogInterface.OnCancelListener { dialog ->
        onCancel?.onCancel(dialog)
        showNextDialog()
    }

    /** A message with a button and, when onNegative is given, a Cancel button. */
    fun show(
        context: Context,
        messageRes: Int,
        positiveRes: Int,
        onPositive: (() -> Unit)?,
        onNegative: (() -> Unit)?,
        cancelable: Boolean
    ) {
        // No title and no neutral button; the positive label comes from positiveRes, and the
        // Cancel button with its callback is added only when onNegative is non-null.
        showSimpleDialog(
            context, null, context.getString(messageRes),
            DialogButton(context.getString(positiveRes)) { _, _ -> onPositive?.invoke() },
            null,
            onNegative?.let { DialogButton(context.getString(R.string.cancel)) { _, _ -> it() } },
            null, cancelable
        )
    }

    /**
     * Shows a titled dialog with cancelable false, so back press and touches outside do not close
     * it and it closes through its buttons.
     */
    fun showAlert(
        context: Context,
        title: String,
        message: String,
        positiveButton: DialogButton?,
        negativeButton: DialogButton?
    ) {
        showSimpleDialog(
            context = context,
            title = title,
            message = message,
            positive = positiveButton,
            neutral = null,
            negative = negativeButton,
            onCancel = null,
            cancelable = false
        )
    }
}

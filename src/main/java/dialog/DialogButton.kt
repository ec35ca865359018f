package dialog

import android.content.DialogInterface

/** A dialog button's text and what a click on it does (the dialog is dismissed first). */
class DialogButton(val text: String, val listener: DialogInterface.OnClickListener?)

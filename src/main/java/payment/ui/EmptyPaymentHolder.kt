/*
 * Placeholder row holder for view types the payment adapter doesn't recognize.
 */
package payment.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class EmptyPaymentHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

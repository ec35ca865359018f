/*
 * Lets the user rate a Title with a RatingBar and submit the rating to the server. The Title comes
 * from the fragment arguments. Its current user rating fills the bar, and each rating the user
 * picks is raised to at least 1, written back to the Title and shown with a text hint. Submitting
 * sends a TitleRatingRequest with the bar's value. The dialog closes after the request succeeds or
 * fails, and on success it also posts a RatingValue on the EventBus.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title

import api.ApiError
import api.HttpRequest
import api2.TitleRatingRequest
import app.analytics2.RatingEvent
import eventbus.EventBus
import app.ui2.ViewIds

import kotlin.math.max

class RatingDialog2 : BaseDialog() {

    /**
     * Stays an empty Title when the arguments hold no Title or the stored value is null.
     */
    private var title: Title = Title()

    companion object {
        fun newInstance(title: Title):RatingDialog2 = RatingDialog2().apply {
            arguments = Bundle().apply {
                putParcelable(Title::class.java.simpleName, title)
            }
        }
    }

    override fun onShown() {
    }

    override fun onHidden() {
    }

    /**
     * Event posted on the EventBus and carrying the submitted rating as a Float.
     */
    class RatingValue(val value:Float)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_FullscreenDialog_Promotion)
        arguments?.run {
            if (containsKey(Title::class.java.simpleName))
                title = getParcelable(Title::class.java.simpleName) ?: Title()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_title_rating, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RatingBar>(ViewIds.ratingBar).apply {
            // The saved rating is set before the listener is attached, so filling the bar does not
            // run onRatingChanged.
            rating = title.currentUserRating.toFloat()
            setOnRatingBarChangeListener { ratingBar: RatingBar, fl: Float, b: Boolean -> onRatingChanged(ratingBar, fl, b) }
        }
        view.findViewById<TextView>(ViewIds.textSubmit).setOnClickListener { onSubmitClick(it) }
        view.findViewById<ImageView>(ViewIds.imageClose).setOnClickListener { onCloseClick(it) }

    }
    override fun dismiss() {
        dismissAllowingStateLoss()
    }


    private fun onRatingChanged(ratingBar: RatingBar, v: Float, isUser: Boolean) {
        // Setting ratingBar.rating below calls this listener again with isUser false, and this
        // check stops that second call from doing anything.
        if (isUser) {
            // A user who drags the bar to 0 stars is moved up to 1, so the hint index in
            // showRatingHint is never negative.
            val rating = max(v, 1.0f)
            ratingBar.rating = rating
            showRatingHint(rating.toInt(), title.id)
            title.currentUserRating = rating.toInt()
            val ratingEvent = RatingEvent().apply {
                setTitle(title)
                rateTitle(title.currentUserRating)
            }
            requireView().findViewById<TextView>(ViewIds.textSubmit).apply {
                // The submit text becomes fully opaque once the user has picked a rating.
                alpha = 1f
            }
        }
    }

    private fun onSubmitClick(view: View) {
        // Sends the bar's rating as it is at the moment of the click.
        val method = TitleRatingRequest(title.id, requireView().findViewById<RatingBar>(ViewIds.ratingBar).rating)
        method.setListener(object : HttpRequest.Listener {
            override fun onSuccess() {
                this@RatingDialog2.view?.findViewById<RatingBar>(ViewIds.ratingBar)?.let { bar ->
                    title.currentUserRating = bar.rating.toInt()
                    // Notify subscribers of the submitted rating
                    EventBus.getInstance().post(RatingValue(bar.rating))
                }

                this@RatingDialog2.dismiss()
            }

            override fun onError(apiError: ApiError) {
                // An error closes the dialog too, without posting a RatingValue or changing the
                // Title.
                this@RatingDialog2.dismiss()
            }
        })

        method.execute()
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun showRatingHint(value: Int, id: String?) {
        // 0 means no rating, and then the hint is left unchanged.
        if (value == 0) {
            return
        }

        val rating = requireView().findViewById<RatingBar>(ViewIds.ratingBar)
        val list:Array<String> = rating.context.resources.getStringArray(R.array.user_rating)
        val ratingHint = requireView().findViewById<TextView>(ViewIds.textHint)
        // The hint is read from the bar itself. A rating of 3 shows the third entry of the
        // user_rating array.
        ratingHint.text = list[rating.rating.toInt()-1]
        ratingHint.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        ratingHint.visibility = View.VISIBLE
    }
}

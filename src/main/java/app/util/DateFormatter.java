package app.util;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

public class DateFormatter {

    /**
     * Asks Google Play for its in-app review flow and shows it. onDone runs once the flow has
     * ended, or at once when Play can't offer it.
     */
    public static void launchReview(final Activity activity, final Runnable onDone) {
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener((Task<ReviewInfo> request) -> {
            if (request.isSuccessful()) {
                manager.launchReviewFlow(activity, request.getResult()).addOnCompleteListener(flow -> onDone.run());
            } else {
                onDone.run();
            }
        });
    }
}

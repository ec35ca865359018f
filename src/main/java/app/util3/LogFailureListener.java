/*
 * Logs a task failure at warning level, using the tag and message given at construction.
 */
package app.util3;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Normally just print a warning message
 * */
public class LogFailureListener implements OnFailureListener {

    /**
     * Both are set once in the constructor and marked NonNull.
     */
    private String tag;
    private String message;

    public LogFailureListener(@NonNull String tag, @NonNull String message) {
        this.tag = tag;
        this.message = message;
    }

	@Override
	public void onFailure(@NonNull Exception e) {
		Log.w(tag, message, e);
	}
}

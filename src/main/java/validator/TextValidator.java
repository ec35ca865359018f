/*
 * Base for field validators that write their result to a TextInputLayout. validate shows
 * emptyMessage for null or empty input when one is set. Otherwise it calls isValid, clears the
 * error on success and shows invalidMessage on failure.
 */
package validator;

import androidx.annotation.RestrictTo;

import com.google.android.material.textfield.TextInputLayout;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class TextValidator {

    protected TextInputLayout layout;
    protected String invalidMessage = "";
    protected String emptyMessage;

    public TextValidator(TextInputLayout layout) {
        this.layout = layout;
    }

    public boolean validate(CharSequence sequence) {
        boolean empty = (sequence == null || sequence.length() == 0);
        // When emptyMessage is null, null or empty input falls through to isValid, which must then
        // handle null itself.
        if (emptyMessage != null && empty) {
            layout.setError(emptyMessage);
        } else if (isValid(sequence)) {
            layout.setError("");
            return true;
        } else {
            layout.setError(invalidMessage);
        }
        return false;
    }

    // Subclasses supply the actual check.
    protected boolean isValid(CharSequence sequence){
        // throw null raises a NullPointerException, so every subclass must override this method.
        throw null;
    }
}

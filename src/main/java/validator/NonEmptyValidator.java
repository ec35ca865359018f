/*
 * Fails null or empty text with the message the caller supplies.
 */
package validator;

import androidx.annotation.RestrictTo;

import com.google.android.material.textfield.TextInputLayout;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class NonEmptyValidator extends TextValidator {

    public NonEmptyValidator(TextInputLayout layout, String invalidMessage) {
        super(layout);
        this.invalidMessage = invalidMessage;
    }

    @Override
    protected boolean isValid(CharSequence sequence) {
        // emptyMessage stays null, so blank input reaches this check and shows invalidMessage.
        return sequence != null && sequence.length() > 0;
    }
}

/*
 * Accepts every input. With no emptyMessage, even null or empty text reaches isValid, and the
 * layout error is cleared.
 */
package validator;

import androidx.annotation.RestrictTo;

import com.google.android.material.textfield.TextInputLayout;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class NoOpValidator extends TextValidator {

    public NoOpValidator(TextInputLayout layout) {
        super(layout);
    }

    @Override
    protected boolean isValid(CharSequence sequence) {
        return true;
    }
}

/*
 * Validates an email field with Android's Patterns.EMAIL_ADDRESS. Blank and malformed input each
 * get their own string resource shown on the layout.
 */
package validator;

import android.util.Patterns;

import androidx.annotation.RestrictTo;

import com.google.android.material.textfield.TextInputLayout;

import com.belvodex.kktv.R;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class EmailValidator extends TextValidator {

    public EmailValidator(TextInputLayout layout) {
        super(layout);
        // Because emptyMessage is set, blank input gets the missing-address text before isValid
        // runs.
        invalidMessage = layout.getResources().getString(R.string.invalid_email_address);
        emptyMessage = layout.getResources().getString(R.string.missing_email_address);
    }

    @Override
    protected boolean isValid(CharSequence sequence) {
        // matches requires the whole text to fit the pattern, not just a part of it.
        return Patterns.EMAIL_ADDRESS.matcher(sequence).matches();
    }
}

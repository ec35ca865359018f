package validator;

import android.util.Patterns;

import androidx.annotation.RestrictTo;

import com.google.android.material.textfield.TextInputLayout;

import n1.m_2;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class EmailValidator extends TextValidator {

    public EmailValidator(TextInputLayout layout) {
        super(layout);
        invalidMessage = layout.getResources().getString(m_2.B);
        // Because emptyMessage is set, null input never reaches the matcher below. Empty input
        // gets its own message.
        emptyMessage = layout.getResources().getString(m_2.D);
    }

    @Override
    protected boolean isValid(CharSequence sequence) {
        return Patterns.EMAIL_ADDRESS.matcher(sequence).matches();
    }
}

/*
 * Rejects text shorter than a given character count, with a plural-aware error message.
 */
package validator;

import android.content.res.Resources;

import androidx.annotation.RestrictTo;

import com.google.android.material.textfield.TextInputLayout;

import com.belvodex.kktv.R;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MinLengthValidator extends TextValidator {

    private int minLength;

    public MinLengthValidator(TextInputLayout layout, int minLength) {
        super(layout);
        this.minLength = minLength;
        Resources res = layout.getResources();
        // minLength chooses the plural form and also fills the format argument.
        invalidMessage = res.getQuantityString(R.plurals.error_min_length, this.minLength, this.minLength);
    }

    @Override
    protected boolean isValid(CharSequence sequence) {
        // No emptyMessage is set, so empty text reaches this check: it fails for a minLength of 6
        // and passes for 0.
        return sequence.length() >= minLength;
    }
}

/*
 * Decides whether a view holds input that should be treated as sensitive. The public
 * isSensitiveInput accepts only a TextView and runs six private checks in turn, stopping at the
 * first that returns true. Each check asks ErrorGuard first and returns false when it reports the
 * checker disabled, and each turns any thrown error into a logged false, so callers get false
 * rather than an exception. Most checks look only at the field's inputType or transformation
 * method, while the card and email checks read the current text through TextFieldReader.
 */
package inputcheck

import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.View
import android.widget.TextView
import guard.ErrorGuard
import textutil.CharDigits
import textutil.PatternReplacer

object InputFieldChecker {

    private fun isCreditCardNumber(textView: TextView): Boolean {
        if (ErrorGuard.isDisabled(this@InputFieldChecker)) {
            return false
        }
        return try {
            val input = TextFieldReader.readText(textView)
            // Whitespace is stripped before the length check, so "1234 5678 9012" counts as 12
            // digits, while any other separator such as '-' survives and fails the digit test
            // below.
            val digits = PatternReplacer("\\s").replace(input, "")
            if (digits.length !in 12..19) {
                return false
            }

            // Luhn checksum, walking the digits from right to left
            var sum = 0
            // Starts false because the rightmost digit is never doubled; the flag then flips for
            // every digit.
            var doubleDigit = false
            for (index in digits.length - 1 downTo 0) {
                val ch = digits[index]
                if (!ch.isDigit()) {
                    return false
                }
                var value = CharDigits.digitValue(ch)
                if (doubleDigit) {
                    value *= 2
                    if (value > 9) {
                        // Reduces a doubled value to the sum of its digits, e.g. 8 doubled is 16,
                        // and 16 % 10 + 1 = 7.
                        value = value % 10 + 1
                    }
                }
                sum += value
                doubleDigit = !doubleDigit
            }
            sum % 10 == 0
        } catch (throwable: Throwable) {
            ErrorGuard.logError(throwable, this@InputFieldChecker)
            false
        }
    }

    private fun isEmailInput(textView: TextView): Boolean {
        if (ErrorGuard.isDisabled(this@InputFieldChecker)) {
            return false
        }
        return try {
            // Only an inputType exactly equal to 32 matches; a value with any other bit set falls
            // through to the text check.
            if (textView.inputType == 32) {
                return true
            }
            val input = TextFieldReader.readText(textView)
            // An empty or null text is rejected before the pattern runs, so a blank field is never
            // treated as email by its content.
            !input.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(input).matches()
        } catch (throwable: Throwable) {
            ErrorGuard.logError(throwable, this@InputFieldChecker)
            false
        }
    }

    private fun isPasswordInput(textView: TextView): Boolean {
        if (ErrorGuard.isDisabled(this@InputFieldChecker)) {
            return false
        }
        return try {
            if (textView.inputType == 128) {
                return true
            }
            // Catches fields hidden by a password transformation even when their inputType is not
            // 128; subclasses of PasswordTransformationMethod also match.
            textView.transformationMethod is PasswordTransformationMethod
        } catch (throwable: Throwable) {
            ErrorGuard.logError(throwable, this@InputFieldChecker)
            false
        }
    }

    private fun isNumberInput(textView: TextView): Boolean {
        if (ErrorGuard.isDisabled(this@InputFieldChecker)) {
            return false
        }
        return try {
            textView.inputType == 96
        } catch (throwable: Throwable) {
            ErrorGuard.logError(throwable, this@InputFieldChecker)
            false
        }
    }

    private fun isPhoneInput(textView: TextView): Boolean {
        if (ErrorGuard.isDisabled(this@InputFieldChecker)) {
            return false
        }
        return try {
            textView.inputType == 3
        } catch (throwable: Throwable) {
            ErrorGuard.logError(throwable, this@InputFieldChecker)
            false
        }
    }

    private fun isDateInput(textView: TextView): Boolean {
        if (ErrorGuard.isDisabled(this@InputFieldChecker)) {
            return false
        }
        return try {
            textView.inputType == 112
        } catch (throwable: Throwable) {
            ErrorGuard.logError(throwable, this@InputFieldChecker)
            false
        }
    }

    @JvmStatic
    fun isSensitiveInput(view: View?): Boolean {
        if (ErrorGuard.isDisabled(InputFieldChecker::class.java)) {
            return false
        }
        return try {
            // A null or non-TextView view yields false. Because || short-circuits, the
            // text-reading card and email checks only run when the cheaper checks before them have
            // failed.
            view is TextView && (
                    isPasswordInput(view) ||
                            isCreditCardNumber(view) ||
                            isNumberInput(view) ||
                            isDateInput(view) ||
                            isPhoneInput(view) ||
                            isEmailInput(view)
                    )
        } catch (throwable: Throwable) {
            ErrorGuard.logError(throwable, InputFieldChecker::class.java)
            false
        }
    }
}

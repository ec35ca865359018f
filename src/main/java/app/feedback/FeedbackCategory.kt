/*
 * Lists feedback categories, each holding a private integer code; UNKNOWN uses -1.
 */
package app.feedback

enum class FeedbackCategory(private val code: Int) {
    UNKNOWN(-1),
    ADVICE(0),
    CONTENT(1),
    LOG_IN(2),
    TECHNIQUE(3),
    PAYMENT(4),
    OPERATION(5),
    OTHER(6);

    companion object {
    }
}

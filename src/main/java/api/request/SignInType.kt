/*
 * Enumerates the sign-in states: UNKNOWN, SIGN_IN, SIGN_UP and NeedBRIVALORBind.
 */
package api.request

enum class SignInType {
    UNKNOWN, SIGN_IN, SIGN_UP, NeedBRIVALORBind
}

// Stand-in for Sign in with Apple's SignInWithAppleCallback (com.willowtreeapps:signinwithapplebutton).
package com.willowtreeapps.signinwithapplebutton;

public interface SignInWithAppleCallback {
    void onSignInWithAppleSuccess(String authorizationCode);

    void onSignInWithAppleFailure(Throwable error);

    void onSignInWithAppleCancel();
}

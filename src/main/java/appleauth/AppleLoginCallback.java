package appleauth;

import androidx.annotation.NonNull;

import com.willowtreeapps.signinwithapplebutton.SignInWithAppleCallback;

/**
 * The login screen's Sign in with Apple callback, in short names; the library's callback methods hand on to them.
 */
public interface AppleLoginCallback extends SignInWithAppleCallback {

    void onSuccess(@NonNull String authorizationCode);

    void onFailure(@NonNull Throwable error);

    void onCancel();

    @Override
    default void onSignInWithAppleSuccess(String authorizationCode) {
        onSuccess(authorizationCode);
    }

    @Override
    default void onSignInWithAppleFailure(Throwable error) {
        onFailure(error);
    }

    @Override
    default void onSignInWithAppleCancel() {
        onCancel();
    }
}

// Stand-in for Sign in with Apple's SignInWithAppleButton (com.willowtreeapps:signinwithapplebutton), a sign-in service
// that is not rebuilt: a plain button whose click ends the attempt, on the main looper, in onSignInWithAppleFailure, as
// Apple's sign-in page cannot be reached.
package com.willowtreeapps.signinwithapplebutton.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;

import com.willowtreeapps.signinwithapplebutton.SignInWithAppleCallback;
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleConfiguration;

public class SignInWithAppleButton extends Button {
    public SignInWithAppleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Sign in with Apple");
        }
    }

    public void setUpSignInWithAppleOnClick(FragmentManager fragmentManager, SignInWithAppleConfiguration configuration,
                                            SignInWithAppleCallback callback) {
        setOnClickListener(v -> new Handler(Looper.getMainLooper()).post(() -> callback.onSignInWithAppleFailure(
                new IllegalStateException("Sign in with Apple is not available"))));
    }
}

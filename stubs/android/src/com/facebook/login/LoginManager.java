// Stand-in for the Facebook SDK's LoginManager (facebook-login), a sign-in service that is not rebuilt: there is never a
// session to log out of.
package com.facebook.login;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}

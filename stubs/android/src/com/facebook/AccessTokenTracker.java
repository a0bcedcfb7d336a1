// Stand-in for the Facebook SDK's AccessTokenTracker (facebook-core), a sign-in service that is not rebuilt: the current
// token never changes here, so onCurrentAccessTokenChanged is never called and there is nothing to stop.
package com.facebook;

public abstract class AccessTokenTracker {
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
    }
}

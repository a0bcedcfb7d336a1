// Stand-in for the Facebook SDK's AccessToken (facebook-core), a sign-in service that is not rebuilt: no Facebook session
// is ever made here, so there is no current token.
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private final String token;
    private final String applicationId;
    private final Date expires;

    public AccessToken(String token, String applicationId, Date expires) {
        this.token = token;
        this.applicationId = applicationId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}

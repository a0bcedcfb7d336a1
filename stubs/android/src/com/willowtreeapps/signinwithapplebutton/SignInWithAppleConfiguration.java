// Stand-in for Sign in with Apple's SignInWithAppleConfiguration (com.willowtreeapps:signinwithapplebutton).
package com.willowtreeapps.signinwithapplebutton;

public final class SignInWithAppleConfiguration {
    private final String clientId;
    private final String redirectUri;
    private final String scope;

    private SignInWithAppleConfiguration(String clientId, String redirectUri, String scope) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.scope = scope;
    }

    public static final class Builder {
        private String clientId;
        private String redirectUri;
        private String scope;

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder redirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public Builder scope(String scope) {
            this.scope = scope;
            return this;
        }

        /**
         * Builds with unset fields left null, unlike the library, whose build throws when one was
         * never set.
         */
        public SignInWithAppleConfiguration build() {
            return new SignInWithAppleConfiguration(clientId, redirectUri, scope);
        }
    }
}

// Stand-in for the Facebook SDK's CallbackManager (facebook-core), a sign-in service that is not rebuilt: no Facebook
// activity is started, so no result is for it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}

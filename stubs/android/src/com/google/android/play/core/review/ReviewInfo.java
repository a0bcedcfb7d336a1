// Stand-in for Play In-App Review's ReviewInfo (com.google.android.play:review), which needs the Play Store app.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}

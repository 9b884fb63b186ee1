/*
 * Counts each launch as one session in RateManager, then shows the rating prompt at start when the
 * session qualifies, or in place of leaving when Back is pressed.
 */
package com.eweapons.gunsweaponsimulator;

import android.app.Activity;
import android.os.Bundle;

import review.RateManager;

public class MainActivity extends Activity {
    private RateManager rateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds black_rate, which RateManager looks up when it is created.
        setContentView(R.layout.activity_main);
        rateManager = new RateManager(this);
        rateManager.setSessionCount();
        if (rateManager.canShowReview()) {
            rateManager.showReviewDialog("start");
        }
    }

    @Override
    public void onBackPressed() {
        // When the prompt may still be shown on Back, the first press opens it and the activity
        // stays open; otherwise Back finishes as usual.
        if (rateManager.canShowReviewOnBack()) {
            rateManager.showReviewDialog("back");
        } else {
            super.onBackPressed();
        }
    }
}

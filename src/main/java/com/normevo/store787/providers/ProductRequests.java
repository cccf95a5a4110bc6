package com.normevo.store787.providers;

import android.os.Bundle;
import android.os.Messenger;

/**
 * The requests of the product screens, for AppDetailsProvider.
 */
class ProductRequests {

    private final AppDetailsProvider provider;

    ProductRequests(AppDetailsProvider provider) {
        this.provider = provider;
    }

    boolean handle(int what, Bundle data, Messenger replyTo) {
        switch (what) {
            default:
                return false;
        }
    }
}

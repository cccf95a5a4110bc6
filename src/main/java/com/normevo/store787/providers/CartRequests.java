package com.normevo.store787.providers;

import android.os.Bundle;
import android.os.Messenger;

/**
 * The requests of the cart screens, for AppDetailsProvider.
 */
class CartRequests {

    private final AppDetailsProvider provider;

    CartRequests(AppDetailsProvider provider) {
        this.provider = provider;
    }

    boolean handle(int what, Bundle data, Messenger replyTo) {
        switch (what) {
            default:
                return false;
        }
    }
}

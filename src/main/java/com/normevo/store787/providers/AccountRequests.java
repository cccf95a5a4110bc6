package com.normevo.store787.providers;

import android.os.Bundle;
import android.os.Messenger;

/**
 * The requests of the account screens, for AppDetailsProvider.
 */
class AccountRequests {

    private final AppDetailsProvider provider;

    AccountRequests(AppDetailsProvider provider) {
        this.provider = provider;
    }

    boolean handle(int what, Bundle data, Messenger replyTo) {
        switch (what) {
            default:
                return false;
        }
    }
}

package com.normevo.store787.providers;

import android.os.Bundle;
import android.os.Messenger;

/**
 * The requests of the catalog screens, for AppDetailsProvider.
 */
class CatalogRequests {

    private final AppDetailsProvider provider;

    CatalogRequests(AppDetailsProvider provider) {
        this.provider = provider;
    }

    boolean handle(int what, Bundle data, Messenger replyTo) {
        switch (what) {
            default:
                return false;
        }
    }
}

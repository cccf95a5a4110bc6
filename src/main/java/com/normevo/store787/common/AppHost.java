/*
 * Declares the calls that fragments make on their hosting activity: running a feature action,
 * refreshing the cart count and refreshing the login state.
 */
package com.normevo.store787.common;

/**
 * Implemented by the activities that host the tab and container fragments.
 */
public interface AppHost {

    void performAction(String featureConfig, String action);

    void updateCartCount();

    void refreshLoginState();
}

/*
 * Listener handed to startOTA, receiving start, unconfigured-network, text progress, success and
 * failure events.
 */
package com.brinovia.feasywifi.library.ble;

public interface FscOtaCentralCallbacks {

    void startConfig();
    void networkIsNotConfigured();
    void progress(String  progress);
    void success();
    void failure();
}

package com.brinovia.feasywifi.library.simple;

import com.brinovia.feasywifi.library.bean.StateResult;

/**
 * Gives a module the Wi-Fi network to join; the outcome goes to the callback.
 */
public interface ConfigNetworkApi {
    void setCallback(ConfigNetworkCallback callback);

    void startConfig(int type, StateResult stateResult, String password);

    void stopConfig();
}

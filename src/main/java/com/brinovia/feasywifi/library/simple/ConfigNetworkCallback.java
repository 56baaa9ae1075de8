package com.brinovia.feasywifi.library.simple;

/**
 * Outcome of a network configuration: the module's IP address, or a failure code.
 */
public interface ConfigNetworkCallback {
    void success(String ip);

    void failure(int code);
}

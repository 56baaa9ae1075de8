package com.brinovia.feasywifi.library.bean;

/**
 * The Wi-Fi network a module is to join: its name and its access point's MAC address.
 */
public class StateResult {
    public String ssid;
    public String bssid;
}

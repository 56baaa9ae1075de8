/*
 * Declares what a BLE central client offers: adapter and connection checks, scans given a time in
 * milliseconds, connecting by address or by name and address, sending raw bytes, registering
 * callbacks, and device settings such as broker, topic, certificate, Wi-Fi, DHCP, IP, reboot,
 * reset and OTA. Every get method returns void, so none can hand a value back directly.
 */
package com.brinovia.feasywifi.library.ble;

public interface FscBleCentralApi {
    boolean isBtEnabled();

    boolean isConnect();

    void initialize();

    void startScan(Long timeMs);

    void stopScan();

    boolean connect(String address);

    boolean connect(String name, String address);

    void disconnect();

    boolean send(byte[] data);

    void setCallbacks(FscBleCentralCallbacks callbacks);

    void setBroker(String host);

    void setTopic(String topic);

    void setPort(String port);

    void setCert(String cert);

    void setKey(String key);

    void setNetwork(String ssid, String pwd);

    void setReboot();

    void reset();

    void getMac();

    void setDhcp(boolean enable);

    void getDhcp();

    void setIp(String ip);

    void getIp();

   void getVer();

    void startOTA(String path, FscOtaCentralCallbacks callbacks);

    void getVersion();
}

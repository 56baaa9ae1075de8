/*
 * Holds the four text fields a scan fills in for a sensor beacon. Each setter only stores its
 * value, so a field stays null until its setter runs, and nothing checks or converts what is
 * stored.
 */
package com.brinovia.feasywifi.library.bean;

/**
 * A sensor's details, parsed from its advertising frame.
 */
public class Sensor {
    /**
     * All four are plain strings. The scan test expects the type byte 0x21 to come back as "21".
     */
    private String type;
    private String name;
    private String hardwareVersion;
    private String firmwareVersion;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}

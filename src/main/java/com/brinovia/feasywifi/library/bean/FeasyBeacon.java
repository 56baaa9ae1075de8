package com.brinovia.feasywifi.library.bean;

/**
 * A beacon frame from a module's advertising: a gateway, or a sensor with its details, and the
 * battery byte.
 */
public class FeasyBeacon {
    private final Sensor sensor;
    private final boolean gateway;
    private final byte battery;

    public FeasyBeacon(Sensor sensor, boolean gateway, byte battery) {
        this.sensor = sensor;
        this.gateway = gateway;
        this.battery = battery;
    }

    public Sensor getSensor() {
        return sensor;
    }

    public boolean isGateway() {
        return gateway;
    }

    public byte getBattery() {
        return battery;
    }
}

/*
 * Common listener for the TCP client and server callbacks, covering open, close, and sent or
 * received data as broker, topic, raw bytes and text.
 */
package com.brinovia.feasywifi.library.kotlin.tcp;

public interface FscCallback {

    void onOpen();
    void onSent(String broker, String topic, byte[] data, String message);
    void onClose();
    void onMessage(String broker, String topic,byte[] data, String message);

    /**
     * Static empty bodies, one per method, each taking the callback as its first argument.
     */
    final class DefaultImpls {
        public static void onOpen(FscCallback callback) {
        }

        public static void onMessage(FscCallback callback, String broker, String topic, byte[] data, String message) {
        }

        public static void onClose(FscCallback callback) {
        }

        public static void onSent(FscCallback callback, String broker, String topic, byte[] data, String message) {
        }
    }
}

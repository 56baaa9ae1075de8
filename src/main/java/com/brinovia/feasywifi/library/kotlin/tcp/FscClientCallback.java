/*
 * Client listener that extends FscCallback without adding methods; FscClientApiImp stores one, and
 * ClientInboundHandler calls its onMessage for each read.
 */
package com.brinovia.feasywifi.library.kotlin.tcp;

public interface FscClientCallback extends FscCallback {


    /**
     * Each static helper forwards to the FscCallback.DefaultImpls method of the same name, which
     * is empty, so calling any of them has no effect.
     */
    final class DefaultImpls {
        public static void onOpen(FscClientCallback callback) {
            FscCallback.DefaultImpls.onOpen(callback);
        }

        public static void onMessage(FscClientCallback callback, String broker, String topic, byte[] data, String message) {
            FscCallback.DefaultImpls.onMessage(callback, broker, topic, data, message);
        }

        public static void onClose(FscClientCallback callback) {
            FscCallback.DefaultImpls.onClose(callback);
        }

        public static void onSent(FscClientCallback callback, String broker, String topic, byte[] data, String message) {
            FscCallback.DefaultImpls.onSent(callback, broker, topic, data, message);
        }
    }
}

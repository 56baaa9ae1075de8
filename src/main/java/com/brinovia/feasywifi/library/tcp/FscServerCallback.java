/*
 * Server counterpart of FscClientCallback: it extends FscCallback without adding methods. Its
 * DefaultImpls mirrors the parent's, with each static helper delegating to the
 * FscCallback.DefaultImpls method of the same name. Those are all empty, so calling any helper has
 * no effect.
 */
package com.brinovia.feasywifi.library.tcp;

import com.brinovia.feasywifi.library.kotlin.tcp.FscCallback;

public interface FscServerCallback extends FscCallback {


    final class DefaultImpls {
        public static void onOpen(FscServerCallback callback) {
            FscCallback.DefaultImpls.onOpen(callback);
        }

        public static void onMessage(FscServerCallback callback, String broker, String topic, byte[] data, String message) {
            FscCallback.DefaultImpls.onMessage(callback, broker, topic, data, message);
        }

        public static void onClose(FscServerCallback callback) {
            FscCallback.DefaultImpls.onClose(callback);
        }

        public static void onSent(FscServerCallback callback, String broker, String topic, byte[] data, String message) {
            FscCallback.DefaultImpls.onSent(callback, broker, topic, data, message);
        }
    }
}

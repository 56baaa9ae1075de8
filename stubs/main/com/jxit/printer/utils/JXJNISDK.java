/*
 * Stand-in for the printer SDK's native-library loader (com.jxit.printer.utils.JXJNISDK). The
 * native library is not here and nothing in the app calls into it, so there is nothing to load.
 */
package com.jxit.printer.utils;

public final class JXJNISDK {
    private JXJNISDK() {
    }

    public static void a() {
    }
}

/*
 * Listener contract: onReceive takes four strings and an int; onScanEnd takes no arguments.
 */
package app.printer;

public interface ScanListener {

    void onReceive(String index, String codeId, String codeLen, String codeTyp, int codeData);

    void onScanEnd();
}

/*
 * Lists the two resolution settings, DPI200 and DPI300.
 */
package app.printer;

public enum Dpi {
    DPI200,
    DPI300
}

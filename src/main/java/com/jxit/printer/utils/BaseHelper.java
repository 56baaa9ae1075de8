package com.jxit.printer.utils;

/**
 * Base of the command objects' helpers; it holds no state of its own.
 */
public class BaseHelper {
}

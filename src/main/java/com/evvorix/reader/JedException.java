/*
 * Checked exception with a message, thrown when parsing reads past the buffer end.
 */
package com.evvorix.reader;

class JedException extends Exception {
    JedException(String message) { super(message); }
}

/*
 * Checked exception carrying only a message, raised for record store failures.
 */
package com.bribetec.android.CrazyHippoPro.game;

/** A record store could not be read or written, or a record id is not in it. */
final class StoreException extends Exception {
    StoreException(String message) {
        super(message);
    }
}

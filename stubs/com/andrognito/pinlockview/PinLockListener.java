/*
 * Replacement for the PIN pad library com.andrognito.pinlockview, which no registry here serves,
 * written from this app's calls: what PinLockView tells of the entry.
 */
package com.andrognito.pinlockview;

public interface PinLockListener {
    void onComplete(String pin);

    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}

/*
 * Stand-in for the SMS payment SDK, which can't be had here: only the member the game calls.
 */
package com.downjoy.j2me.smspack.views;

public interface PayedCallback {
    void callback(boolean paySuccess);
}

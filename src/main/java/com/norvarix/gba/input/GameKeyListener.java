/*
 * Declares a single no-argument callback, onGameKeyChanged, for listeners to implement.
 */
package com.norvarix.gba.input;

public interface GameKeyListener {
    void onGameKeyChanged();
}

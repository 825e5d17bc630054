package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which MicroEmulator lacks: only the member
 * that the game calls.
 */
public interface DirectGraphics {
    void setARGBColor(int argb);
}

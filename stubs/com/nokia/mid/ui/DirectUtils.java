package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which MicroEmulator lacks. The colour set here
 * keeps its alpha byte: MicroEmulator's MIDP Graphics (J2SEDisplayGraphics) draws through the
 * AWT Graphics2D that its getGraphics() gives, which takes the translucent colour until the
 * next setColor. The method is found by reflection, as the emulator may load its graphics
 * class through the MIDlet's class loader.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                try {
                    Graphics2D awt = (Graphics2D) g.getClass().getMethod("getGraphics").invoke(g);
                    awt.setColor(new Color(argb, true));
                } catch (Exception e) {
                    // Falls back opaque, dropping alpha that Nokia's honours.
                    g.setColor(argb & 0xffffff);
                }
            }
        };
    }
}

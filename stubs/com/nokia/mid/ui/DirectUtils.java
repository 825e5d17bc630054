package com.nokia.mid.ui;

import java.awt.Color;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which MicroEmulator lacks. The colour set here
 * keeps its alpha byte: MicroEmulator's MIDP Graphics draws through an AWT Graphics2D, which
 * takes the translucent colour until the next setColor.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                if (g instanceof J2SEDisplayGraphics) {
                    ((J2SEDisplayGraphics) g).getGraphics().setColor(new Color(argb, true));
                } else {
                    g.setColor(argb & 0xffffff);
                }
            }
        };
    }
}

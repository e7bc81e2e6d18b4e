/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, which no registry serves.
 * A Canvas that takes the whole screen: MIDP 2.0's full-screen mode, so the soft keys reach
 * keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game
 * calls. A FullCanvas is a Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are allowed; Nokia's throws.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

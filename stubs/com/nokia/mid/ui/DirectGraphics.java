/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game
 * calls. Draws an image with a manipulation; FLIP_HORIZONTAL mirrors it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * Nokia's DirectGraphics gives this 8192; the stub uses 1.
     */
    int FLIP_HORIZONTAL = 1;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}

/*
 * Ties the MIDlet lifecycle to one shared GameCanvas. Construction registers the app with
 * CharCodec and GameCanvas. startApp shows the canvas full screen, and pause and destroy are
 * passed on to the canvas.
 */
package com.ea.wolverine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.CharCodec;
import unnamed.GameCanvas;

public final class WolverineApp extends MIDlet {
    private GameCanvas canvas;
    private boolean started = false;
    private Display display;

    public WolverineApp() {
        this.started = false;
        this.display = Display.getDisplay(this);
        CharCodec.setApp(this);
        GameCanvas.init(this);
    }

    public final void startApp() {
        this.canvas = GameCanvas.getInstance();
        this.canvas.setFullScreenMode(true);
        if (this.display.getCurrent() != this.canvas) {
            this.display.setCurrent(this.canvas);
        }
        this.canvas.setFullScreenMode(true);
        // Menu setup runs before startThread, and both run only on the first startApp. Later
        // calls, such as after a pause, only resume the canvas.
        if (!this.started) {
            this.canvas.startMenu();
            this.started = true;
            this.canvas.startThread();
        }
        if (this.canvas.isPaused()) {
            this.canvas.resume();
        }
    }

    public final void pauseApp() {
        if (this.canvas != null) {
            this.canvas.pause();
        }
    }

    public final void destroyApp(boolean unconditional) {
        // canvas is still null if startApp never ran.
        if (this.canvas != null) {
            this.canvas.shutdown();
        }
        this.notifyDestroyed();
    }
}

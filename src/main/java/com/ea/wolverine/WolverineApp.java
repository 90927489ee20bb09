package com.ea.wolverine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.CharCodec;
import unnamed.Engine;

public final class WolverineApp extends MIDlet {
    private Engine canvas;
    private boolean started = false;
    private Display display;

    public WolverineApp() {
        this.started = false;
        this.display = Display.getDisplay(this);
        CharCodec.setApp(this);
        Engine.init(this);
    }

    public final void startApp() {
        this.canvas = Engine.getInstance();
        this.canvas.setFullScreenMode(true);
        this.display.setCurrent(this.canvas);
        this.canvas.setFullScreenMode(true);
        if (!this.started) {
            this.canvas.startGame();
            this.started = true;
            this.canvas.startLoop();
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

    public final void destroyApp(boolean flag) {
        if (this.canvas != null) {
            this.canvas.stopGame();
        }
        this.notifyDestroyed();
    }
}

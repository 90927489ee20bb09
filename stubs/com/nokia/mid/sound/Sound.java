/*
 * Stand-in for the Nokia UI sound API (com.nokia.mid.sound.Sound), which no
 * package registry serves. It is the phone's tone player, a device: this
 * plain stand-in keeps the tone sequence and its playing state, and makes no
 * sound. Only the members the game calls are here.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        if (data == null || type != FORMAT_TONE) {
            throw new IllegalArgumentException();
        }
        this.data = data;
    }

    /** Plays the tone sequence; loop 0 repeats until stop(). */
    public void play(int loop) {
        playing = data.length > 0;
    }

    public void stop() {
        playing = false;
    }
}

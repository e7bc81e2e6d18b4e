/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, which no registry serves.
 * The phone's tone player is a device: the tone bytes are kept, not decoded, and a start
 * prints one line with the loop count.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        playing = true;
        System.out.println("Sound " + data.length + " bytes, loop " + loop);
    }

    public void stop() {
        playing = false;
    }
}

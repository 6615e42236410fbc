// Stand-in for the phone's Nokia sound API, written for this build: told when a Sound changes state.
package com.nokia.mid.sound;

public interface SoundListener {

    void soundStateChanged(Sound sound, int event);
}

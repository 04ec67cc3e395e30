/*
 * Forwards play, pause and resume to the SoundManager singleton, passing the host activity and
 * scaling volume and pan by one hundredth.
 */
package app.audio;

import app2.AppHost;
import sound.SoundManager;

public final class SoundPlayer extends AppHost {
    public static String lastMusicName;

    public static int playSoundWithVolume(MString soundName, int volume, int pan) {
        return SoundManager.getInstance().play(getActivity(), soundName.value, ((float) volume) / 100.0f, ((float) pan) / 100.0f);
    }

    public static void pause() {
        SoundManager.getInstance().pause();
    }

    public static void playMusic(MString filename) {
        // Remembers the name of the last music file.
        SoundManager.getInstance().playMusic(getActivity(), filename.value);
        lastMusicName = filename.value;
    }

    public static void resume() {
        SoundManager.getInstance().resume();
    }

    public static void playSound(MString soundName) {
        // This plays at volume 1, which becomes 0.01, with pan 0.
        playSoundWithVolume(soundName, 1, 0);
    }
}

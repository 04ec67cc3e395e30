/*
 * Holds one shared sound player, made on the first getInstance. Effects play through a SoundPool
 * built on the first play, with each asset's sample id cached by name so it loads once. Music is
 * one looping MediaPlayer that each playMusic replaces. Every instance method locks the instance,
 * and pause and resume act on the pool and the music together.
 */
package sound;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.Hashtable;

/**
 * Plays the sound assets: effects through a SoundPool, each loaded once by name, and one looping
 * music file through a MediaPlayer.
 */
public final class SoundManager {
    private static SoundManager instance;
    /**
     * Maps an asset name to its SoundPool sample id; a failed load is not stored, so the next play
     * of that asset tries again.
     */
    private Hashtable ids = new Hashtable();
    public String lastPlayed;
    public int plays;
    public MediaPlayer music;
    private SoundPool pool;

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /** Plays an effect at volume 0..1 and pan -1 (left) .. 1 (right); the stream id, 0 when it fails. */
    public synchronized int play(Activity activity, String asset, float volume, float pan) {
        if (this.pool == null) {
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build();
            this.pool = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(attributes).build();
        }
        Integer id = (Integer) this.ids.get(asset);
        if (id == null) {
            try {
                AssetFileDescriptor fd = activity.getAssets().openFd(asset);
                // SoundPool loads in the background, so the first play of a new asset can come
                // before the sample is ready.
                id = Integer.valueOf(this.pool.load(fd, 1));
                fd.close();
            } catch (Exception e) {
                return 0;
            }
            this.ids.put(asset, id);
        }
        this.lastPlayed = asset;
        this.plays++;
        // Pan lowers only the far side: pan 0.5 at volume 1 gives left 0.5 and right min(1, 1.5) =
        // 1, while pan 0 leaves both at full volume.
        float left = volume * Math.min(1.0F, 1.0F - pan);
        float right = volume * Math.min(1.0F, 1.0F + pan);
        // Priority 1, no repeat, normal rate.
        return this.pool.play(id.intValue(), left, right, 1, 0, 1.0F);
    }

    /** Replaces the music with the asset, looping. */
    public synchronized void playMusic(Activity activity, String asset) {
        if (this.music != null) {
            // The old track is released before loading, so a failed load below leaves no music at
            // all.
            this.music.release();
            this.music = null;
        }
        try {
            AssetFileDescriptor fd = activity.getAssets().openFd(asset);
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            player.setLooping(true);
            player.prepare();
            player.start();
            this.music = player;
        } catch (Exception e) {
        }
    }

    public synchronized void pause() {
        if (this.pool != null) {
            // autoPause pauses every active stream, and autoResume resumes only those it paused.
            this.pool.autoPause();
        }
        if (this.music != null && this.music.isPlaying()) {
            this.music.pause();
        }
    }

    public synchronized void resume() {
        if (this.pool != null) {
            this.pool.autoResume();
        }
        if (this.music != null && !this.music.isPlaying()) {
            this.music.start();
        }
    }
}

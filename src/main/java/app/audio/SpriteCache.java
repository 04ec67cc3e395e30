package app.audio;

import java.util.Hashtable;

import app.render.PakLoader;
import app.render.SpriteFrame;
import app.render.TextureCache;
import app2.AppHost;

/**
 * Frames of the image paks as sprites: frame i of pak N is a region of the image
 * pak&lt;N&gt;_&lt;texture&gt;.png that pak&lt;N&gt;_inf.dat places it in. Each image is loaded
 * once and counted per frame taken; release gives a frame back. A bundle's own frames, when set
 * in sprites, are handed out by position instead.
 */
public final class SpriteCache extends AppHost {
    public ObjectList sprites;
    public ShortList useCounts;
    private Hashtable paks = new Hashtable();
    private TextureCache textures = new TextureCache();
    /**
     * Static, so images queued by every cache share one upload queue.
     */
    private static ObjectList pending = new ObjectList();

    public final Sprite getEntry(int pakId, int index, boolean upload) {
        // Bundle mode: pakId and upload are ignored, index picks the sprite directly, and
        // useCounts must be at least as long as sprites.
        if (this.sprites != null) {
            this.useCounts.set(index, this.useCounts.values[index] + 1);
            return (Sprite) this.sprites.getItem(index);
        }
        // Each pak's info is loaded once per id and kept for the cache's lifetime.
        PakLoader pak = (PakLoader) this.paks.get(Integer.valueOf(pakId));
        if (pak == null) {
            pak = new PakLoader();
            pak.load(pakId);
            this.paks.put(Integer.valueOf(pakId), pak);
        }
        SpriteFrame frame = (SpriteFrame) pak.entries.getItem(index);
        Sprite image = this.textures.getImage(pakId, index);
        if (image == null) {
            // The file name uses frame.index, the frame's texture number, which can differ from
            // index.
            image = Sprite.fromFrame(new MString("pak" + pakId + "_" + frame.index + ".png"));
        }
        // Counted on every take, also when the image was already loaded.
        this.textures.acquire(pakId, index, image);
        frame.image = image;
        frame.computeTexCoords();
        if (upload) {
            pending.addItem(image);
        }
        Sprite sprite = new Sprite();
        sprite.linkType = 1;
        sprite.parent = frame;
        sprite.flipped = frame.dirty;
        sprite.density = image.density;
        sprite.frameIndex = frame.layer;
        sprite.loaded = true;
        return sprite;
    }

    public final Sprite getSprite(int pakId, int index, boolean upload) {
        return getEntry(pakId, index, upload);
    }

    public final void release(int frameIndex) {
        if (this.sprites != null) {
            this.useCounts.set(frameIndex, this.useCounts.values[frameIndex] - 1);
        } else {
            this.textures.release(frameIndex);
        }
    }

    /** Sends the images taken for upload since the last call to the GL. */
    public static void flush() {
        // Without a GL the queue is still emptied, so those images are not uploaded by a later
        // flush.
        if (AppHost.gl != null) {
            for (int i = 0; i < pending.size(); i++) {
                ((Sprite) pending.getItem(i)).ensureUploaded(AppHost.gl);
            }
        }
        pending.clearItems();
    }
}

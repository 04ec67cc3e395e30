/*
 * Keeps one lazily created SpriteSet per sprite index, in a slot list sized from a SpriteHeader.
 * The default constructor reads the header and a comma-separated name list from local resources,
 * while the other constructor takes a header already parsed from a downloaded pack. loadFull and
 * loadPartial fill an empty slot once, and clearItems releases the sets and empties the slots
 * again.
 */
package app.sprite;

import app.audio.IntHolder;
import app.audio.MString;
import app.audio.ObjectList;
import app.audio.ObjectMap;
import app.resource.ResourceEntry;

import java.util.Vector;

public final class SpriteCache extends ObjectList {
    /** Shared sprite table. */
    public app.audio.SpriteCache sharedTable;
    /** Header with global sprite count. */
    SpriteHeader header;
    /** Name-to-index mapping. */
    ObjectMap spriteNames;

    public SpriteCache() {
        this.header = new SpriteHeader();
        this.header.readHeader("spriteload.cfg");
        this.spriteNames = new ObjectMap();
        ResourceEntry payloadReader = new ResourceEntry("spritenames.txt");
        if (payloadReader.data != null) {
            // Each name maps to its position in the list, so "a,b,c" maps "b" to 1.
            ObjectList list = MString.fromUtf8Bytes(payloadReader.data).split(',');
            for (int i = 0; i < list.size(); i++) {
                IntHolder intHelper = new IntHolder();
                intHelper.value = i;
                this.spriteNames.put((MString)list.getItem(i), intHelper);
            }
        }
        this.items = new Vector(this.header.spriteCount);
        // setSize fills every slot with null, and loadFull and loadPartial test for null to decide
        // whether a slot still needs loading.
        this.items.setSize(this.header.spriteCount);
    }

    public SpriteCache(SpriteHeader specHeader) {
        this.header = specHeader;
        this.items = new Vector(specHeader.spriteCount);
        this.items.setSize(specHeader.spriteCount);
    }

    @Override
    public final void clearItems() {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.elementAt(i) != null) {
                ((SpriteSet)this.items.elementAt(i)).release();
                this.items.setElementAt(null, i);
            }
        }
    }

    public final void loadFull(int n) {
        if (this.items.elementAt(n) == null) {
            SpriteSet spriteSet = new SpriteSet(this);
            // true makes readData flush the shared image table after each image run. loadPartial
            // passes false.
            spriteSet.load(n, true);
            this.items.setElementAt(spriteSet, n);
        }
    }

    public final void loadPartial(int n) {
        if (this.items.elementAt(n) == null) {
            SpriteSet spriteSet = new SpriteSet(this);
            spriteSet.load(n, false);
            this.items.setElementAt(spriteSet, n);
        }
    }

    public final Sprite getSprite(int n) {
        // Does not load anything, so the slot is null until loadFull or loadPartial has filled it.
        return Sprite.create((SpriteSet)this.items.elementAt(n));
    }
}

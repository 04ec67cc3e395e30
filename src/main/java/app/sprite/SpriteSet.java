/*
 * Holds one sprite's decoded data: per-direction collision boxes, images taken from a shared
 * table, animations whose entries exist per direction, and sequences that map frame numbers to
 * animations. It is filled either through SpriteCache via load, which reads a local resource, or
 * through readFrom, which reads a downloaded pack and builds its own cache and shared table first.
 * Both paths end in readData, which needs the header and shared table in place. draw and
 * drawRotated render one sequence frame and draw only the fallback while loading; readFrom sets
 * done under the same lock once the data is ready. release returns the images to the shared table.
 */
package app.sprite;

import app.audio.ByteBuffer;
import app.audio.FixedPitchMath;
import app.audio.GlCanvas;
import app.audio.IntList;
import app.audio.IntRange;
import app.audio.MathUtil;
import app.audio.ObjectList;
import app.audio.Rect2;
import app.audio.ShortList;
import app.download.DownloadRequest;
import app.render.PakLoader;
import app.render.SpriteFrame;
import app.render.SpriteGroup;
import app.resource.ResourceEntry;
import app.resource.ResourcePack;

import java.io.InputStream;

public final class SpriteSet extends DownloadRequest {

    /** Sprite index within the archive. */
    public short spriteIndex;
    /**
     * Copied into each queued instance when readFrom finishes.
     */
    public byte groupIndex;
    public byte subGroup;
    /**
     * After readData, this is a bitmask of directions: bit d set means direction d has its own
     * rotated boxes and animation entries.
     */
    public byte flags;

    SpriteCache cache;

    // Instances to initialise once loading has finished
    ObjectList instances;

    // Loaded data
    Sprite fallback;
    /**
     * One Shape per collision layer, whose frames hold a box list for each direction from 0 to 7.
     */
    public ObjectList layers;
    public ObjectList images;
    /**
     * Animations, each with one entry list per direction in its layers.
     */
    public ObjectList frames;
    public ObjectList sequences;
    /**
     * partCount, indexCount and animCount size the per-instance buffers that readFrom allocates.
     */
    public short partCount;
    public short indexCount;
    public short animCount;
    short layerCount;
    short pointCount;
    short frameCount;
    short overlayCount;

    /**
     * Both constructors mark the request done, and readFrom sets done again once its data is in
     * place.
     */
    public SpriteSet() { this.done = true; }

    public SpriteSet(SpriteCache cache) {
        this.done = true;
        this.cache = cache;
    }

    /**
     * Decodes one record in a fixed order: counts, collision layers, image runs, animations, then
     * sequences. Each read continues where the previous one stopped, so reordering or skipping any
     * read shifts every later field. It needs cache.header and cache.sharedTable set beforehand,
     * and it reads SpriteHeader.version, so the matching header must have been parsed first.
     */
    private void readData(ResourceEntry payloadReader, boolean loadSprites) {
        int[] values = new int[10];
        // Ten packed counts and ids come first, decoded with section two.
        TileLayer.unpackValues(values, this.cache.header.sectionTwo, payloadReader);
        this.flags = (byte) values[0];
        this.groupIndex = (byte) values[1];
        this.subGroup = (byte) values[2];
        this.partCount = (short) values[3];
        this.indexCount = (short) values[4];
        this.animCount = (short) values[5];
        this.layerCount = (short) values[6];
        this.pointCount = (short) values[7];
        this.frameCount = (short) values[8];
        this.overlayCount = (short) values[9];
        // Moves each set bit j of the raw flags to bit TileLayer.mapCode(j). The result selects
        // which of directions 1 to 7 get their own copies below.
        int newFlags = 0;
        for (int j = 0; j < 8; j++) {
            if ((this.flags >> j & 0x1) != 0) {
                newFlags |= 1 << TileLayer.mapCode(j);
            }
        }
        this.flags = (byte) newFlags;
        // Bit 1 is always set, so direction 1 always gets its own animation entries. Its boxes
        // also depend on the first-box check below.
        this.flags |= 0x2;

        // Layers (collision boxes)
        if (this.layerCount > 0) {
            this.layers = new ObjectList(this.layerCount);
            for (int j = 0; j < this.layerCount; j++) {
                this.layers.setItemAt(j, new Shape());
                Shape shape = (Shape)this.layers.getItem(j);
                SpriteHeader header = this.cache.header;
                // Each layer starts with its box count, read with mapValue12; a count of 0 gives
                // an empty list.
                int numBoxes = payloadReader.readValue(header.mapValue12);
                ObjectList boxList = new ObjectList(numBoxes);
                if (numBoxes > 0) {
                    for (int k = 0; k < numBoxes; k++) {
                        CollisionBox box = new CollisionBox();
                        boxList.setItemAt(k, box);
                        int[] buf = new int[7];
                        TileLayer.unpackValues(buf, header.sectionThree, payloadReader);
                        // The first four box fields are signed and widened with codes 13 to 16.
                        // Width, height and clipY are taken as unpacked.
                        box.flags = TileLayer.signExtend(buf[0], header.mapCode13);
                        box.x = (short) TileLayer.signExtend(buf[1], header.mapCode14);
                        box.y = (short) TileLayer.signExtend(buf[2], header.mapCode15);
                        box.clipX = (short) TileLayer.signExtend(buf[3], header.mapCode16);
                        box.width = (short) buf[4];
                        box.height = (short) buf[5];
                        box.clipY = (short) buf[6];
                    }
                }
                // Direction 0 always holds the boxes as read.
                shape.frames.setItemAt(0, boxList);
                // Pre-rotate collision boxes for each direction
                Shape collisionData = (Shape)this.layers.getItem(j);
                byte directions = this.flags;
                ObjectList baseBoxes = (ObjectList)collisionData.frames.getItem(0);
                for (int dir = 1; dir < 8; dir++) {
                    // A direction is rotated only when its bit is set, the layer has boxes, and
                    // the first box's flags are not -1. That check on box 0 decides for the whole
                    // layer. Otherwise the direction shares the same list object as direction 0.
                    if ((1 << dir & directions) != 0 && baseBoxes.size() > 0 && ((CollisionBox) baseBoxes.getItem(0)).flags != -1) {
                        ObjectList rotatedFrame = collisionData.frames;
                        ObjectList rotatedBoxes = new ObjectList(baseBoxes.size());
                        for (int k = 0; k < baseBoxes.size(); k++) {
                            CollisionBox srcBox = (CollisionBox) baseBoxes.getItem(k);
                            rotatedBoxes.setItemAt(k, srcBox);
                            // orientedBounds maps the box for direction dir, and the flags and
                            // both clip values are copied unchanged.
                            Rect2 rotated = MathUtil.orientedBounds(srcBox.x, srcBox.y, srcBox.width, srcBox.height, dir);
                            CollisionBox rotatedBox = new CollisionBox();
                            rotatedBox.flags = srcBox.flags;
                            rotatedBox.x = (short) rotated.left;
                            rotatedBox.y = (short) rotated.top;
                            rotatedBox.width = (short) rotated.width;
                            rotatedBox.height = (short) rotated.height;
                            rotatedBox.clipX = srcBox.clipX;
                            rotatedBox.clipY = srcBox.clipY;
                            rotatedBoxes.setItemAt(k, rotatedBox);
                        }
                        rotatedFrame.setItemAt(dir, rotatedBoxes);
                    } else {
                        collisionData.frames.setItemAt(dir, baseBoxes);
                    }
                }
            }
        }

        // Images
        if (this.pointCount > 0) {
            this.images = new ObjectList(this.pointCount);
            // Images are stored as runs of (base, start, count), and each run fills count
            // consecutive slots. For example, (3, 10, 4) fills the next four slots with entries
            // (3, 10) through (3, 13). i advances only inside the run loop.
            for (int i = 0; i < this.pointCount; ) {
                int[] buf = new int[3];
                TileLayer.unpackValues(buf, this.cache.header.sectionOne, payloadReader);
                int baseSeqId = buf[0];
                int rangeStart = buf[1];
                int rangeCount = buf[2];
                for (int j = 0; j < rangeCount; j++) {
                    this.images.setItemAt(i++, this.cache.sharedTable.getEntry(baseSeqId, rangeStart + j, true));
                }
                if (loadSprites) {
                    app.audio.SpriteCache.flush();
                }
            }
        }

        // Animations (frames)
        if (this.frameCount > 0) {
            this.frames = new ObjectList(this.frameCount);
            for (int j = 0; j < this.frameCount; j++) {
                this.frames.setItemAt(j, new Animation());
                Animation animation = (Animation)this.frames.getItem(j);
                SpriteHeader header = this.cache.header;
                int[] buf = new int[2];
                TileLayer.unpackValues(buf, header.sectionFour, payloadReader);
                animation.shapeIndex = (short) buf[0];
                animation.count = (short) buf[1];
                if (animation.count > 0) {
                    ObjectList speeds = new ObjectList(animation.count);
                    for (int k = 0; k < animation.count; k++) {
                        speeds.setItemAt(k, new SpriteSpeed());
                        SpriteSpeed speed = (SpriteSpeed)speeds.getItem(k);
                        int[] speedBuf = new int[4];
                        TileLayer.unpackValues(speedBuf, header.sectionFive, payloadReader);
                        speed.frameIndex = (short) speedBuf[0];
                        // The raw value is scaled by 64/100, and offsetX/Y are that result divided
                        // by 64. For example, 250 gives boxWidth 160 and offsetX 2, and -250 gives
                        // -160 and -2, because integer division truncates toward zero.
                        speed.boxWidth = TileLayer.signExtend(speedBuf[1], header.mapCode22) * 64 / 100;
                        speed.boxHeight = TileLayer.signExtend(speedBuf[2], header.mapCode23) * 64 / 100;
                        speed.offsetX = speed.boxWidth / 64;
                        speed.offsetY = speed.boxHeight / 64;
                        if (SpriteHeader.version >= 10) {
                            // From version 10, a presence mask follows: bit 0 is rotation, bit 1
                            // reverse, bits 2 and 3 the scales, and bits 4 to 7 one colour byte
                            // each. Absent values default to 0, false, 10000 and 10000. In this
                            // path the fourth unpacked value is ignored.
                            byte bm = payloadReader.getPayload();
                            if ((bm & 1) != 0) speed.rotation = payloadReader.readInt(); else speed.rotation = 0;
                            if ((bm & 2) != 0) speed.reverse = true; else speed.reverse = false;
                            if ((bm & 4) != 0) speed.scaleX = payloadReader.readInt(); else speed.scaleX = 10000;
                            if ((bm & 8) != 0) speed.scaleY = payloadReader.readInt(); else speed.scaleY = 10000;
                            byte cb16 = ((bm & 0x10) != 0) ? payloadReader.getPayload() : -1;
                            byte cb8 = ((bm & 32) != 0) ? payloadReader.getPayload() : -1;
                            byte cb0 = ((bm & 64) != 0) ? payloadReader.getPayload() : -1;
                            byte cbr = ((bm & 128) != 0) ? payloadReader.getPayload() : -1;
                            // The bit 4 byte goes to bits 24 to 31, bit 5 to bits 16 to 23, bit 6
                            // to bits 8 to 15, and bit 7 to bits 0 to 7. A missing byte is -1,
                            // which fills its slot with 0xFF, so no colour bytes gives 0xFFFFFFFF.
                            speed.tint = cbr & 0xFF | cb16 << 24 & 0xFF000000 | cb0 << 8 & 0xFF00 | cb8 << 0x10 & 0xFF0000;
                            // A second mask follows: bit 0 means a short for flags, bit 1 a byte
                            // for phase, and bit 2 a byte for state. Each is 0 when absent.
                            byte b2 = payloadReader.getPayload();
                            if ((b2 & 1) != 0) speed.flags = payloadReader.readShort(); else speed.flags = 0;
                            if ((b2 & 2) != 0) speed.phase = payloadReader.getPayload(); else speed.phase = 0;
                            if ((b2 & 4) != 0) speed.state = payloadReader.getPayload(); else speed.state = 0;
                            speed.updateOrientation();
                        } else {
                            // Older formats map the fourth value through TileLayer.mapCode. The
                            // result is used below as a rotationTable row, so it must be 0 to 7.
                            speed.orientation = (byte) TileLayer.mapCode(speedBuf[3]);
                        }
                    }
                    animation.layers.setItemAt(0, speeds);
                }
                // Generate directional animations
                Animation baseAnimation = (Animation)this.frames.getItem(j);
                byte directions = this.flags;
                if (baseAnimation.count > 0) {
                    ObjectList baseSpeeds = (ObjectList)baseAnimation.layers.getItem(0);
                    // Directions whose bit is set get new entries, and the others reuse direction
                    // 0's list object. An animation with no entries gets no direction lists at
                    // all.
                    for (int dir = 1; dir < 8; dir++) {
                        if ((1 << dir & directions) != 0) {
                            ObjectList rotatedLayer = baseAnimation.layers;
                            ObjectList rotatedSpeeds = null;
                            if (baseAnimation.count > 0) {
                                baseSpeeds = (ObjectList)baseAnimation.layers.getItem(0);
                                rotatedSpeeds = new ObjectList(baseAnimation.count);
                                for (int k = 0; k < baseAnimation.count; k++) {
                                    SpriteSpeed src = (SpriteSpeed)baseSpeeds.getItem(k);
                                    rotatedSpeeds.setItemAt(k, new SpriteSpeed());
                                    SpriteSpeed dst = (SpriteSpeed)rotatedSpeeds.getItem(k);
                                    dst.frameIndex = src.frameIndex;
                                    if (SpriteHeader.version >= 10) {
                                        // Rotation counts 3600000 per full turn; drawRotated
                                        // divides by 10000 to pass degrees. So 1800000 is a half
                                        // turn and 900000 a quarter turn. Cases 1, 2, 4 and 7
                                        // negate one axis or swap the axes, which mirrors, so they
                                        // toggle reverse. Cases 3, 5 and 6 are pure turns and keep
                                        // it.
                                        switch (dir) {
                                            case 0: {
                                                dst.offsetX = src.offsetX;
                                                dst.offsetY = src.offsetY;
                                                dst.boxWidth = src.boxWidth;
                                                dst.boxHeight = src.boxHeight;
                                                dst.rotation = src.rotation;
                                                dst.reverse = src.reverse;
                                                break;
                                            }
                                            case 1: {
                                                dst.offsetX = src.offsetX;
                                                dst.offsetY = -src.offsetY;
                                                dst.boxWidth = src.boxWidth;
                                                dst.boxHeight = -src.boxHeight;
                                                dst.rotation = 1800000 - src.rotation;
                                                dst.reverse = !src.reverse;
                                                break;
                                            }
                                            case 2: {
                                                dst.offsetX = -src.offsetX;
                                                dst.offsetY = src.offsetY;
                                                dst.boxWidth = -src.boxWidth;
                                                dst.boxHeight = src.boxHeight;
                                                dst.rotation = -src.rotation;
                                                dst.reverse = !src.reverse;
                                                break;
                                            }
                                            case 3: {
                                                dst.offsetX = -src.offsetX;
                                                dst.offsetY = -src.offsetY;
                                                dst.boxWidth = -src.boxWidth;
                                                dst.boxHeight = -src.boxHeight;
                                                dst.rotation = src.rotation - 1800000;
                                                dst.reverse = src.reverse;
                                                break;
                                            }
                                            case 7: {
                                                dst.offsetX = -src.offsetY;
                                                dst.offsetY = -src.offsetX;
                                                dst.boxWidth = -src.boxHeight;
                                                dst.boxHeight = -src.boxWidth;
                                                dst.rotation = 900000 - src.rotation;
                                                dst.reverse = !src.reverse;
                                                break;
                                            }
                                            case 5: {
                                                dst.offsetX = -src.offsetY;
                                                dst.offsetY = src.offsetX;
                                                dst.boxWidth = -src.boxHeight;
                                                dst.boxHeight = src.boxWidth;
                                                dst.rotation = src.rotation + 900000;
                                                dst.reverse = src.reverse;
                                                break;
                                            }
                                            case 6: {
                                                dst.offsetX = src.offsetY;
                                                dst.offsetY = -src.offsetX;
                                                dst.boxWidth = src.boxHeight;
                                                dst.boxHeight = -src.boxWidth;
                                                dst.rotation = src.rotation - 900000;
                                                dst.reverse = src.reverse;
                                                break;
                                            }
                                            case 4: {
                                                dst.offsetX = src.offsetY;
                                                dst.offsetY = src.offsetX;
                                                dst.boxWidth = src.boxHeight;
                                                dst.boxHeight = src.boxWidth;
                                                dst.rotation = 2700000 - src.rotation;
                                                dst.reverse = !src.reverse;
                                                break;
                                            }
                                        }
                                        while (dst.rotation < 0) dst.rotation += 3600000;
                                        dst.rotation %= 3600000;
                                        dst.scaleX = src.scaleX;
                                        dst.scaleY = src.scaleY;
                                        dst.tint = src.tint;
                                        dst.flags = src.flags;
                                        dst.phase = src.phase;
                                        dst.state = src.state;
                                        dst.updateOrientation();
                                    } else {
                                        // Older formats compose the stored orientation with dir
                                        // through rotationTable. The anchor is recomputed with
                                        // orientedBounds from the image size, with width and
                                        // height swapped for orientations 4 to 7.
                                        dst.orientation = SpriteHeader.rotationTable[src.orientation][dir];
                                        int height;
                                        int width;
                                        if (src.orientation < 4) {
                                            width = ((app.audio.Sprite)this.images.getItem(src.frameIndex)).getWidth();
                                            height = ((app.audio.Sprite)this.images.getItem(src.frameIndex)).getHeight();
                                        } else {
                                            height = ((app.audio.Sprite)this.images.getItem(src.frameIndex)).getWidth();
                                            width = ((app.audio.Sprite)this.images.getItem(src.frameIndex)).getHeight();
                                        }
                                        Rect2 rotated = MathUtil.orientedBounds(src.boxWidth, src.boxHeight, FixedPitchMath.fromInt(width), FixedPitchMath.fromInt(height), dir);
                                        dst.boxWidth = rotated.left;
                                        dst.boxHeight = rotated.top;
                                        dst.offsetX = FixedPitchMath.toInt(dst.boxWidth);
                                        dst.offsetY = FixedPitchMath.toInt(dst.boxHeight);
                                    }
                                }
                            }
                            rotatedLayer.setItemAt(dir, rotatedSpeeds);
                        } else {
                            baseAnimation.layers.setItemAt(dir, baseSpeeds);
                        }
                    }
                }
            }
        }

        // Sequences (animation indices)
        if (this.overlayCount > 0) {
            this.sequences = new ObjectList(this.overlayCount);
            for (int i = 0; i < this.overlayCount; i++) {
                // Reuses the frameCount field for each sequence's length, so after readData it
                // holds the last sequence's length rather than the animation count.
                this.frameCount = (short) payloadReader.readValue(this.cache.header.mapValue26);
                if (this.frameCount > 0) {
                    // A sequence of length 0 leaves its slot unset. Each byte is an animation
                    // index, and readers mask it with 0xFF so indices up to 255 work.
                    this.sequences.setItemAt(i, new ByteBuffer(this.frameCount));
                    for (int j = 0; j < this.frameCount; j++) {
                        ((ByteBuffer)this.sequences.getItem(i)).data[j] = (byte) payloadReader.readValue(this.cache.header.mapValue25);
                    }
                }
            }
        }
    }

    final void load(int n, boolean loadSprites) {
        ResourceEntry payloadReader = new ResourceEntry();
        // For example, n = 7 reads "spt7.spt".
        payloadReader.load("spt" + n + ".spt");
        this.spriteIndex = (short) n;
        this.readData(payloadReader, loadSprites);
    }

    /**
     * setIndex picks a sequence, frameIndex picks the byte in it that names the animation, and
     * layer picks the direction list from 0 to 7. Entries are drawn from last to first, so entry 0
     * is drawn last. While loading, or whenever a fallback is set, only the fallback is drawn.
     */
    public final void draw(GlCanvas g, int x, int y, int setIndex, int frameIndex, int layer) {
        synchronized (this) {
            if (!this.done || this.fallback != null) {
                if (this.fallback != null) this.fallback.draw(g, x, y);
                return;
            }
        }
        // The mask keeps bytes 128 to 255 from turning into negative indices.
        Animation animation = (Animation) this.frames.getItem((((ByteBuffer) this.sequences.getItem(setIndex)).data[frameIndex]) & 0xFF);
        ObjectList speeds = (ObjectList)animation.layers.getItem(layer);
        for (int i = animation.count - 1; i >= 0; i--) {
            SpriteSpeed speed = (SpriteSpeed)speeds.getItem(i);
            g.drawRotated((app.audio.Sprite)this.images.getItem(speed.frameIndex), speed.offsetX + x, speed.offsetY + y, speed.orientation);
        }
    }

    /**
     * Does the same lookup as draw but places sprites with floats. Unlike draw, it ignores a set
     * fallback once done is true.
     */
    public final void drawRotated(GlCanvas g, int x, int y, int setIndex, int frameIndex, int layer, int angle, int scaleX, int scaleY, int tint) {
        synchronized (this) {
            if (!this.done) {
                if (this.fallback != null) this.fallback.draw(g, x, y);
                return;
            }
        }
        // Any exception stops drawing silently, and entries already drawn stay drawn.
        try {
            Animation animation = (Animation) this.frames.getItem(((ByteBuffer)this.sequences.getItem(setIndex)).data[frameIndex] & 0xFF);
            ObjectList speeds = (ObjectList)animation.layers.getItem(layer);
            for (int i = animation.count - 1; i >= 0; i--) {
                SpriteSpeed speed = (SpriteSpeed)speeds.getItem(i);
                app.audio.Sprite sprite = (app.audio.Sprite)this.images.getItem(speed.frameIndex);
                // Offsets are boxWidth·scaleX/10000/64. For example, boxWidth 160 at scaleX 10000
                // gives 2.5.
                double offsetX = speed.boxWidth * scaleX / 10000. / 64;
                double offsetY = speed.boxHeight * scaleY / 10000. / 64;
                if (angle != 0) {
                    // angle uses the rotation units, with 1800000 per π radians. Each entry's
                    // offset is turned by the standard 2D rotation, and angle is added to the
                    // entry's own rotation before conversion to degrees.
                    double radians = angle * Math.PI / 1800000.;
                    double cos = Math.cos(radians), sin = Math.sin(radians);
                    double rotatedX = offsetX * cos - offsetY * sin;
                    double rotatedY = offsetX * sin + offsetY * cos;
                    // Each scale multiplies two factors where 10000 means 1, so 10000 × 10000 /
                    // 100000000 gives 1.0.
                    g.drawSprite(sprite, (float)(x + rotatedX), (float)(y + rotatedY), (float)((speed.rotation + angle) / 10000.), speed.reverse, (float)(speed.scaleX / 100000000. * scaleX), (float)(speed.scaleY / 100000000. * scaleY), GlCanvas.blendColor(speed.tint, tint));
                } else {
                    g.drawSprite(sprite, (float)(x + offsetX), (float)(y + offsetY), (float)(speed.rotation / 10000.), speed.reverse, (float)(speed.scaleX / 100000000. * scaleX), (float)(speed.scaleY / 100000000. * scaleY), GlCanvas.blendColor(speed.tint, tint));
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds everything from a downloaded pack. Entry 0 is the header, entry 1 the sprite record,
     * entry 2 the frame table, and entries 3 onward the images. A new SpriteCache and shared table
     * are created for this set.
     */
    @Override
    public final void readFrom(InputStream inputStream) {
        ResourcePack pack = new ResourcePack();
        if (this.cacheFile != null) pack.cacheName = this.cacheFile.value;
        else pack.cacheName = this.url;
        pack.loadPack(inputStream, this.cacheEnabled);
        SpriteHeader specHeader = new SpriteHeader();
        // Parsing the header also sets the static SpriteHeader.version that readData checks below.
        specHeader.readHeader(new ResourceEntry(pack.getEntry(0).data));
        this.cache = new SpriteCache(specHeader);
        this.cache.sharedTable = new app.audio.SpriteCache();
        SpriteGroup packSpecMeta = new SpriteGroup();
        ResourceEntry payloadReader = new ResourceEntry(pack.getEntry(2).data);
        packSpecMeta.buffer = new PakLoader();
        PakLoader buffer = packSpecMeta.buffer;
        ObjectList names = new ObjectList();
        // Frame table layout: an image count with two shorts (width and height) per image, then a
        // frame count. Each frame has an image index, a one-byte flag where 1 means set, and a
        // rectangle of four shorts.
        buffer.count = payloadReader.readShort();
        for (int j = 0; j < buffer.count; ++j) {
            IntRange packNameEntry = new IntRange();
            packNameEntry.width = payloadReader.readShort();
            packNameEntry.height = payloadReader.readShort();
            names.addItem(packNameEntry);
        }
        short frameCount = payloadReader.readShort();
        buffer.entries = new ObjectList(frameCount);
        for (int j = 0; j < frameCount; ++j) {
            SpriteFrame frame = new SpriteFrame();
            frame.index = payloadReader.readShort();
            // frame.index must be below the image count read above.
            frame.size = (IntRange)names.getItem(frame.index);
            Rect2 rect = new Rect2();
            frame.dirty = payloadReader.getPayload() == 1;
            rect.left = payloadReader.readShort();
            rect.top = payloadReader.readShort();
            rect.width = payloadReader.readShort();
            rect.height = payloadReader.readShort();
            frame.rect = rect;
            buffer.entries.setItemAt(j, frame);
        }
        for (int i = 0; i < packSpecMeta.buffer.entries.size(); i++) {
            ((SpriteFrame)packSpecMeta.buffer.entries.getItem(i)).computeTexCoords();
        }
        // There is one shared-table slot and one use count per frame, and every use count starts
        // at 0.
        this.cache.sharedTable.sprites = new ObjectList(packSpecMeta.buffer.entries.size());
        this.cache.sharedTable.useCounts = new ShortList(packSpecMeta.buffer.entries.size());
        ObjectList images = new ObjectList();
        for (int j = 0; j < buffer.count; ++j) {
            // Image j comes from pack entry j + 3 and is decoded with the pack's version.
            images.addItem(app.audio.Sprite.fromBytes(pack.getEntry(j + 3).data, pack.version));
        }
        for (int j = 0; j < packSpecMeta.buffer.entries.size(); j++) {
            SpriteFrame frame = (SpriteFrame)packSpecMeta.buffer.entries.getItem(j);
            app.audio.Sprite sprite = new app.audio.Sprite();
            sprite.linkType = 1;
            sprite.parent = frame;
            // The image is set on the frame object that becomes the Sprite's parent. frameIndex is
            // the slot number that release later passes back to the shared table.
            sprite.parent.image = (app.audio.Sprite)images.getItem(frame.index);
            sprite.flipped = frame.dirty;
            sprite.density = pack.version;
            sprite.frameIndex = j | 0;
            this.cache.sharedTable.sprites.setItemAt(j, sprite);
            this.cache.sharedTable.useCounts.set(j, 0);
        }
        // Must come after the shared table is filled, because readData's image runs look entries
        // up in it. false skips the flush after each run.
        this.readData(new ResourceEntry(pack.getEntry(1).data), false);
        // Uses the same lock that draw and drawRotated check, so a draw sees either the loading
        // state or complete data. Each queued instance gets buffers sized from its world's counts
        // and is reset to frame (0, 0, 0), and then the queue is dropped.
        synchronized (this) {
            if (this.instances != null) {
                for (int k = this.instances.size() - 1; k >= 0; k--) {
                    Sprite sprite = (Sprite)this.instances.getItem(k);
                    if (sprite.world.partCount > 0) {
                        sprite.bitmaps = new ByteBuffer(sprite.world.partCount);
                    }
                    if (sprite.world.indexCount > 0) {
                        sprite.grid = new ShortList(sprite.world.indexCount);
                    }
                    if (sprite.world.animCount > 0) {
                        sprite.keys = new IntList(sprite.world.animCount);
                    }
                    sprite.groupIndex = sprite.world.groupIndex;
                    sprite.subGroup = sprite.world.subGroup;
                    sprite.setFrame(0, 0, 0);
                }
                this.instances = null;
            }
            this.fallback = null;
            this.done = true;
        }
    }

    final void release() {
        for (int n = 0; n < this.pointCount; n++) {
            // Expects images to hold pointCount entries, and gives back each image's shared-table
            // slot by its frameIndex.
            this.cache.sharedTable.release(((app.audio.Sprite)this.images.getItem(n)).frameIndex);
        }
        this.images = null;
    }
}

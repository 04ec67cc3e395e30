/*
 * Parses a sprite-format header: an optional version marker, the sprite count, 27 codes each
 * paired with a value derived from it, and then five TileLayer sections that SpriteSet uses to
 * unpack its packed records. readHeader reads the fields in stream order, so the order of its
 * calls is the layout. version is static, so every SpriteSet decoded afterwards follows the most
 * recent header that carried a marker.
 */
package app.sprite;

import app.resource.ResourceEntry;

public final class SpriteHeader {
    /**
     * The 27 codes, read in stream order 1 to 27. SpriteSet passes codes 13 to 16, 22 and 23 to
     * TileLayer.signExtend.
     */
    byte mapCode27;
    byte mapCode26;
    byte mapCode25;
    byte mapCode24;
    byte mapCode23;
    byte mapCode22;
    byte mapCode21;
    byte mapCode20;
    byte mapCode19;
    byte mapCode18;
    byte mapCode17;
    byte mapCode16;
    byte mapCode15;
    byte mapCode14;
    byte mapCode13;
    byte mapCode12;
    byte mapCode11;
    byte mapCode10;
    byte mapCode9;
    byte mapCode8;
    byte mapCode7;
    byte mapCode6;
    byte mapCode5;
    byte mapCode4;
    byte mapCode3;
    byte mapCode2;
    byte mapCode1;
    /**
     * Each mapValueN is MathUtil.sizeClass(mapCodeN), computed once at read time. SpriteSet passes
     * values 12, 25 and 26 to readValue.
     */
    byte mapValue27;
    byte mapValue26;
    byte mapValue25;
    byte mapValue24;
    byte mapValue23;
    byte mapValue22;
    byte mapValue21;
    byte mapValue20;
    byte mapValue19;
    byte mapValue18;
    byte mapValue17;
    byte mapValue16;
    byte mapValue15;
    byte mapValue14;
    byte mapValue13;
    byte mapValue12;
    byte mapValue11;
    byte mapValue10;
    byte mapValue9;
    byte mapValue8;
    byte mapValue7;
    byte mapValue6;
    byte mapValue5;
    byte mapValue4;
    byte mapValue3;
    byte mapValue2;
    byte mapValue1;
    /** Number of sprite set slots in the cache. */
    short spriteCount;

    /**
     * Record layouts used by SpriteSet: one for image runs, two for the ten counts, three for
     * boxes, four for animations and five for animation entries.
     */
    TileLayer sectionOne;
    TileLayer sectionTwo;
    TileLayer sectionThree;
    TileLayer sectionFour;
    TileLayer sectionFive;

    /**
     * Composes an orientation with a direction: SpriteSet reads entry [o][d] as the new
     * orientation. Row 0 and column 0 are identities, and each row is a permutation of 0 to 7. For
     * example, [4][1] is 6.
     */
    static final byte[][] rotationTable;

    /** Format version; 10 and above use the extended transform fields. */
    static int version;

    /**
     * The sections start empty, and the header is only usable after readHeader has run.
     */
    public SpriteHeader() {
        sectionOne = new TileLayer();
        sectionTwo = new TileLayer();
        sectionThree = new TileLayer();
        sectionFour = new TileLayer();
        sectionFive = new TileLayer();
    }

    public final void readHeader(ResourceEntry payloadReader) {
        this.spriteCount = payloadReader.getPayload();
        // A negative first value is a version marker: -12 sets version 12, and the real count
        // follows as an unsigned short. Values above 32767 wrap negative in the short cast. A
        // header without a marker keeps the version of the last header that had one.
        if (this.spriteCount < 0) {
            version = -this.spriteCount;
            this.spriteCount = (short) payloadReader.readUShort();
        }
        this.mapCode1 = payloadReader.getPayload(); this.mapValue1 = app.audio.MathUtil.sizeClass(this.mapCode1);
        this.mapCode2 = payloadReader.getPayload(); this.mapValue2 = app.audio.MathUtil.sizeClass(this.mapCode2);
        this.mapCode3 = payloadReader.getPayload(); this.mapValue3 = app.audio.MathUtil.sizeClass(this.mapCode3);
        this.mapCode4 = payloadReader.getPayload(); this.mapValue4 = app.audio.MathUtil.sizeClass(this.mapCode4);
        this.mapCode5 = payloadReader.getPayload(); this.mapValue5 = app.audio.MathUtil.sizeClass(this.mapCode5);
        this.mapCode6 = payloadReader.getPayload(); this.mapValue6 = app.audio.MathUtil.sizeClass(this.mapCode6);
        this.mapCode7 = payloadReader.getPayload(); this.mapValue7 = app.audio.MathUtil.sizeClass(this.mapCode7);
        this.mapCode8 = payloadReader.getPayload(); this.mapValue8 = app.audio.MathUtil.sizeClass(this.mapCode8);
        this.mapCode9 = payloadReader.getPayload(); this.mapValue9 = app.audio.MathUtil.sizeClass(this.mapCode9);
        this.mapCode10 = payloadReader.getPayload(); this.mapValue10 = app.audio.MathUtil.sizeClass(this.mapCode10);
        this.mapCode11 = payloadReader.getPayload(); this.mapValue11 = app.audio.MathUtil.sizeClass(this.mapCode11);
        this.mapCode12 = payloadReader.getPayload(); this.mapValue12 = app.audio.MathUtil.sizeClass(this.mapCode12);
        this.mapCode13 = payloadReader.getPayload(); this.mapValue13 = app.audio.MathUtil.sizeClass(this.mapCode13);
        this.mapCode14 = payloadReader.getPayload(); this.mapValue14 = app.audio.MathUtil.sizeClass(this.mapCode14);
        this.mapCode15 = payloadReader.getPayload(); this.mapValue15 = app.audio.MathUtil.sizeClass(this.mapCode15);
        this.mapCode16 = payloadReader.getPayload(); this.mapValue16 = app.audio.MathUtil.sizeClass(this.mapCode16);
        this.mapCode17 = payloadReader.getPayload(); this.mapValue17 = app.audio.MathUtil.sizeClass(this.mapCode17);
        this.mapCode18 = payloadReader.getPayload(); this.mapValue18 = app.audio.MathUtil.sizeClass(this.mapCode18);
        this.mapCode19 = payloadReader.getPayload(); this.mapValue19 = app.audio.MathUtil.sizeClass(this.mapCode19);
        this.mapCode20 = payloadReader.getPayload(); this.mapValue20 = app.audio.MathUtil.sizeClass(this.mapCode20);
        this.mapCode21 = payloadReader.getPayload(); this.mapValue21 = app.audio.MathUtil.sizeClass(this.mapCode21);
        this.mapCode22 = payloadReader.getPayload(); this.mapValue22 = app.audio.MathUtil.sizeClass(this.mapCode22);
        this.mapCode23 = payloadReader.getPayload(); this.mapValue23 = app.audio.MathUtil.sizeClass(this.mapCode23);
        this.mapCode24 = payloadReader.getPayload(); this.mapValue24 = app.audio.MathUtil.sizeClass(this.mapCode24);
        this.mapCode25 = payloadReader.getPayload(); this.mapValue25 = app.audio.MathUtil.sizeClass(this.mapCode25);
        this.mapCode26 = payloadReader.getPayload(); this.mapValue26 = app.audio.MathUtil.sizeClass(this.mapCode26);
        this.mapCode27 = payloadReader.getPayload(); this.mapValue27 = app.audio.MathUtil.sizeClass(this.mapCode27);
        // The sections read their own data from the same reader, so they must stay after the codes
        // and in this order.
        this.sectionOne.readBlocks(payloadReader);
        this.sectionTwo.readBlocks(payloadReader);
        this.sectionThree.readBlocks(payloadReader);
        this.sectionFour.readBlocks(payloadReader);
        this.sectionFive.readBlocks(payloadReader);
    }

    /**
     * SpriteCache's default constructor uses this overload with its config resource.
     */
    public final void readHeader(String resourceName) {
        ResourceEntry payloadReader = new ResourceEntry();
        payloadReader.load(resourceName);
        this.readHeader(payloadReader);
    }

    static {
        rotationTable = new byte[][] {
                {0,1,2,3,4,5,6,7}, {1,0,3,2,5,4,7,6},
                {2,3,0,1,6,7,4,5}, {3,2,1,0,7,6,5,4},
                {4,6,5,7,0,2,1,3}, {5,7,4,6,1,3,0,2},
                {6,4,7,5,2,0,3,1}, {7,5,6,4,3,1,2,0}
        };
        // Starts at 0, below the threshold of 10 that SpriteSet checks, until a header with a
        // marker is read.
        version = 0;
    }
}

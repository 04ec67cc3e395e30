/*
 * Holds the player's counters and writes them to a save file. Progress values live in saveStore,
 * read and written by integer key through getStoreValue and setStoreValue. saveProgress copies
 * selected keys and fields into intData and bundles it with the home lists and the device id in a
 * StringMap. It then serialises the map into a ResourceEntry and passes every byte through
 * MathUtil.xorKey before saving. liveCounts tracks counts per type, adjusted by decrementSlot and
 * addCount.
 */
package app.game2;

import app2.Base;
import app.audio.ByteBuffer;
import app.audio.Clock;
import app.audio.FixedPitchMath;
import app.audio.IntList;
import app.audio.MathUtil;
import app.audio.MString;
import app.audio.StringMap;
import app.audio.XorIntArray;
import app.device.DeviceInfo;
import app.resource.ResourceEntry;
import tracking.EventReporter;

public final class GameSave extends Base {
    public int upgradeCost;
    public int waveTimer;
    public IntList intData;
    public IntList homeIdList;
    public IntList homeTypeList;
    public IntList homeTimeList;
    public IntList homeHungerList;
    public int firstRunTime;
    public int hp;
    public int bonusTimer;
    public int bestWave;
    public int bestLevel;
    public int muted;
    public int shotTicks;
    public int fireDelay;
    public int highScore;
    public MString macAddress;
    public MString saveFileName;
    /**
     * Accessed here only through setStoreValue and getStoreValue, which encode and decode by key.
     */
    public XorIntArray saveStore;
    public int maxEnemies;
    public IntList fireDelays;
    public int spawnCount;
    /**
     * Twelve caps, one per type, indexed like liveCounts.
     */
    public IntList maxCounts;
    public IntList liveCounts;
    public SaveBundle saveData;

    public GameSave() {
        // Device id, written into the save under the key mac.
        this.macAddress = DeviceInfo.getInstance().deviceId;
        this.saveFileName = new MString();
        this.saveFileName.setValue("ZombieHunter_91.sav");
        this.saveStore = new XorIntArray();
        this.saveStore.init();
        this.maxEnemies = 30;
        this.fireDelays = new IntList();
        this.fireDelays.add(5);
        this.fireDelays.add(18);
        this.fireDelays.add(35);
        this.fireDelays.add(15);
        this.spawnCount = 5;
        this.maxCounts = new IntList();
        this.maxCounts.add(12);
        this.maxCounts.add(4);
        this.maxCounts.add(20);
        this.maxCounts.add(20);
        this.maxCounts.add(20);
        this.maxCounts.add(20);
        this.maxCounts.add(20);
        this.maxCounts.add(4);
        this.maxCounts.add(5);
        this.maxCounts.add(3);
        this.maxCounts.add(1);
        this.maxCounts.add(1);
        // Twelve live counts, one per type, all starting at zero; indexes at or past 12 are
        // ignored by the slot methods.
        this.liveCounts = new IntList();
        this.liveCounts.add(0);
        this.liveCounts.add(0);
        this.liveCounts.add(0);
        this.liveCounts.add(0);
        this.liveCounts.add(0);
        this.liveCounts.add(0);
        this.liveCounts.add(0);
        this.liveCounts.add(0);
        this.liveCounts.add(0);
        this.liveCounts.add(0);
        this.liveCounts.add(0);
        this.liveCounts.add(0);
        this.saveData = new SaveBundle();
    }

    public static int computeUpgradeCost(int level) {
        // The fixed-point level is raised to the power fromDecimal(2, 200), multiplied by 15,
        // increased by 35, truncated, then multiplied by 8; for level 1, whose power is 1, this
        // gives (15 + 35) * 8 = 400.
        return FixedPitchMath.toInt(FixedPitchMath.multiply(
            FixedPitchMath.pow(FixedPitchMath.fromInt(level), FixedPitchMath.fromDecimal(2, 200)),
            FixedPitchMath.fromInt(15)) + FixedPitchMath.fromInt(35)) * 8;
    }

    /**
     * intData must already hold at least nineteen entries, because indexes 0 to 8 and 18 are
     * written in place.
     */
    public final void saveProgress() {
        StringMap map = new StringMap();
        // Store keys 0, 1, 3, 4 and 5 fill the same intData indexes, while indexes 2, 6 and 7 come
        // from fields.
        int tmp = this.getStoreValue(0);
        this.intData.setAt(0, tmp);
        MString key = new MString("Coins");
        EventReporter.report();
        tmp = this.getStoreValue(1);
        this.intData.setAt(1, tmp);
        this.intData.setAt(2, this.firstRunTime);
        tmp = this.getStoreValue(3);
        this.intData.setAt(3, tmp);
        tmp = this.getStoreValue(4);
        this.intData.setAt(4, tmp);
        tmp = this.getStoreValue(5);
        this.intData.setAt(5, tmp);
        this.intData.setAt(6, this.bestWave);
        this.intData.setAt(7, this.bestLevel);
        tmp = Clock.now();
        // highScore is raised to the current clock value only when that value is larger, and index
        // 8 changes only then.
        if (tmp > this.highScore) {
            this.highScore = tmp;
            this.intData.setAt(8, this.highScore);
        }
        // Index 18 stamps the save for the coin refill while the game is closed.
        this.intData.setAt(18, tmp);
        key.setValue("dataIntList");
        map.putArray(key, this.intData);
        key.setValue("homeIdList");
        map.putArray(key, this.homeIdList);
        key.setValue("homeTypeList");
        map.putArray(key, this.homeTypeList);
        key.setValue("homeTimeList");
        map.putArray(key, this.homeTimeList);
        key.setValue("homeHungerList");
        map.putArray(key, this.homeHungerList);
        key.setValue("mac");
        map.put(key, this.macAddress);

        ResourceEntry res = new ResourceEntry();
        res.mode = 2;
        map.writeTo(res);

        // encode every byte before the save file is written
        ByteBuffer buf = res.toBuffer();
        int len = buf.size();
        // Bytes are rewritten in place, so the saved file holds only the transformed bytes, not
        // the plain serialised map.
        for (int i = 0; i < len; i++) {
            int b = buf.byteAt(i);
            buf.setByte(i, MathUtil.xorKey(b));
        }
        res.saveFile(this.saveFileName);
    }

    public final void decrementSlot(int slot) {
        // There is no clamp, so a count can go below zero; addCount with a negative delta lowers
        // it too.
        if (slot < this.liveCounts.size()) {
            int v = this.liveCounts.get(slot) - 1;
            this.liveCounts.setAt(slot, v);
        }
    }

    public final void addCount(int slot, int delta) {
        // The sum is not checked against maxCounts.
        if (slot < this.liveCounts.size()) {
            int v = this.liveCounts.get(slot) + delta;
            this.liveCounts.setAt(slot, v);
        }
    }

    public final void setStoreValue(int key, int value) {
        this.saveStore.encode(key, value);
    }

    public final int getStoreValue(int key) {
        return this.saveStore.decode(key);
    }

    /**
     * Room in the home: perLevel places for each home level, the level being store slot 4 (1 at
     * the start, raised by the home upgrades).
     */
    public final int capacity(int perLevel) {
        // For example, perLevel 5 at home level 3 gives 15.
        return perLevel * this.getStoreValue(4);
    }
}

/*
 * Decides when special monster waves start and builds their spawn lists. updateWave consumes the
 * types reported through queueSpawn while in phase 0. Depending on how many distinct types
 * arrived, it may start a storm wave (phase 1), or a boss wave (phase 4) when a lane's pattern is
 * completed. Once timer exceeds 12000, it starts phase 2 or 3 whatever the phase. Every builder
 * resets subPhase and fills four parallel lists: entry k uses spawnTypes[k], spawnTimes[k],
 * spawnOffsets[k] and spawnParams[4k] to [4k+3], which hold start x and y in pixels, then target x
 * and y in fixed point.
 */
package app.game2;

import app2.Base;
import app.audio.FixedPitchMath;
import app.audio.IntList;
import app.audio.LcgRandom;
import app.audio.MathUtil;
import app.audio.ObjectList;

public final class WaveSpawner extends Base {
    /**
     * 0 while tracking patterns; 1 is the storm wave, 2 and 3 the timed waves, 4 the boss wave.
     */
    public int phase;
    public int subPhase;
    public int timer;
    public int originX;
    public int originY;
    public int centerX;
    public int groundY;
    public LcgRandom random;
    public ObjectList monsterLanes;
    public IntList laneProgress;
    public IntList laneThresholds;
    public IntList pendingSpawns;
    public IntList spawnTypes;
    public IntList spawnTimes;
    public IntList spawnOffsets;
    public IntList spawnParams;

    /**
     * Linear scan for the first entry that MathUtil.intsEqual matches; returns -1 when the value
     * is absent or the list is empty.
     */
    public static int indexOfValue(IntList list, int value) {
        int total = list.size();
        for (int i = 0; i < total; i++) {
            if (MathUtil.intsEqual(list.get(i), value)) {
                return i;
            }
        }
        return -1;
    }

    private void startStormWave() {
        this.subPhase = 0;
        this.phase = 1;
        this.spawnTypes = new IntList();
        this.spawnTimes = new IntList();
        this.spawnOffsets = new IntList();
        this.spawnParams = new IntList();
        this.spawnTypes.add(14);
        this.spawnOffsets.add(0);
        this.spawnTimes.add(0);
        // A coin flip picks the direction: either from -50 toward originX + 50, or from originX +
        // 50 toward -50.
        int startX = this.originX + 50;
        int endX;
        if (this.random.nextInt(0, 2) == 0) {
            endX = this.originX + 50;
            startX = -50;
        } else {
            endX = -50;
        }
        // The row is groundY shifted by a random amount from the -50 to 50 range.
        int y = this.groundY + this.random.nextInt(-50, 50);
        this.spawnParams.add(startX);
        this.spawnParams.add(y);
        int fixedEndX = FixedPitchMath.fromInt(endX);
        int fixedY = FixedPitchMath.fromInt(y);
        this.spawnParams.add(fixedEndX);
        this.spawnParams.add(fixedY);
    }

    public final void updateWave() {
        // Once timer passes 12000 it is reset, and the current wave lists are replaced whatever
        // the phase.
        if (this.timer > 12000) {
            this.timer = 0;
            switch (this.random.nextInt(0, 2)) {
                case 0 -> {
                    this.subPhase = 0;
                    this.phase = 2;
                    this.spawnTypes = new IntList();
                    this.spawnTimes = new IntList();
                    this.spawnOffsets = new IntList();
                    this.spawnParams = new IntList();
                    // Eleven pairs: pair k = i / 2 gets offset k * 30, and its two entries
                    // alternate spawnTimes 1 and 2 and rows originY - 110 and originY - 82; for
                    // example i = 5 gives time 2, offset 60 and row originY - 82.
                    for (int i = 0; i < 22; i++) {
                        this.spawnTypes.add(3);
                        int timeval = i % 2 + 1;
                        this.spawnTimes.add(timeval);
                        int rowOffset = i / 2 * 30;
                        this.spawnOffsets.add(rowOffset);
                        int row = this.originY - 110 + i % 2 * 28;
                        int lx = this.originX + 50;
                        int tx = -50;
                        int ty = this.originY - 110 + i % 2 * 28;
                        int px = FixedPitchMath.fromInt(lx);
                        int py = FixedPitchMath.fromInt(ty);
                        // Each entry starts at x = -50 and heads for originX + 50 on its own row.
                        this.spawnParams.add(tx);
                        this.spawnParams.add(row);
                        this.spawnParams.add(px);
                        this.spawnParams.add(py);
                    }
                    // A single type 11 entry closes the wave at offset 200, on a row 40 pixels
                    // above groundY.
                    this.spawnTypes.add(11);
                    this.spawnTimes.add(0);
                    this.spawnOffsets.add(200);
                    int lx = this.originX + 50;
                    int tx = -50;
                    int ty = this.groundY - 40;
                    int px = FixedPitchMath.fromInt(lx);
                    int py = FixedPitchMath.fromInt(ty);
                    this.spawnParams.add(tx);
                    this.spawnParams.add(ty);
                    this.spawnParams.add(px);
                    this.spawnParams.add(py);
                    return;
                }
                case 1 -> {
                    this.subPhase = 0;
                    this.phase = 3;
                    this.spawnTypes = new IntList();
                    this.spawnTimes = new IntList();
                    this.spawnOffsets = new IntList();
                    this.spawnParams = new IntList();
                    // Each pair is a type 0 entry (time 3) and a type 4 entry (time 4) sharing
                    // offset i * 20 and row originY.
                    for (int i = 0; i < 4; i++) {
                        this.spawnTypes.add(0);
                        this.spawnTimes.add(3);
                        int rowOffset = i * 20;
                        this.spawnOffsets.add(rowOffset);
                        int row = this.originY;
                        int lx = this.originX + 50;
                        int tx = -50;
                        int ty = this.originY;
                        int px = FixedPitchMath.fromInt(lx);
                        int py = FixedPitchMath.fromInt(ty);
                        this.spawnParams.add(tx);
                        this.spawnParams.add(row);
                        this.spawnParams.add(px);
                        this.spawnParams.add(py);
                        this.spawnTypes.add(4);
                        this.spawnTimes.add(4);
                        this.spawnOffsets.add(rowOffset);
                        this.spawnParams.add(-50);
                        this.spawnParams.add(row);
                        this.spawnParams.add(px);
                        this.spawnParams.add(py);
                    }

                    // The type 14 entry sits after the first four pairs, so the offsets stay in
                    // order: ..., 60, 60, 80, 80, 80.
                    this.spawnTypes.add(14);
                    this.spawnTimes.add(0);
                    this.spawnOffsets.add(80);
                    int lx = this.originX + 50;
                    int tx = -50;
                    int ty = this.groundY - 40;
                    int px = FixedPitchMath.fromInt(lx);
                    int py = FixedPitchMath.fromInt(ty);
                    this.spawnParams.add(tx);
                    this.spawnParams.add(ty);
                    this.spawnParams.add(px);
                    this.spawnParams.add(py);

                    for (int i = 4; i < 22; i++) {
                        this.spawnTypes.add(0);
                        this.spawnTimes.add(3);
                        int rowOffset = i * 20;
                        this.spawnOffsets.add(rowOffset);
                        int row = this.originY;
                        int lx2 = this.originX + 50;
                        int tx2 = -50;
                        int ty2 = this.originY;
                        int px2 = FixedPitchMath.fromInt(lx2);
                        int py2 = FixedPitchMath.fromInt(ty2);
                        this.spawnParams.add(tx2);
                        this.spawnParams.add(row);
                        this.spawnParams.add(px2);
                        this.spawnParams.add(py2);
                        this.spawnTypes.add(4);
                        this.spawnTimes.add(4);
                        this.spawnOffsets.add(rowOffset);
                        this.spawnParams.add(-50);
                        this.spawnParams.add(row);
                        this.spawnParams.add(px2);
                        this.spawnParams.add(py2);
                    }
                    return;
                }
            }
        }

        if (this.phase == 0) {
            // Types queued during other phases wait here until phase 0 returns.
            int total = this.pendingSpawns.size();
            if (total == 0) {
                return;
            }
            IntList recent = new IntList();
            for (int i = 0; i < total; i++) {
                recent.add(this.pendingSpawns.get(i));
            }
            // Each call consumes the whole batch queued since the previous one.
            this.pendingSpawns.clear();
            // count how many distinct types 0..11 were queued
            int matches = 0;
            for (int type = 0; type < 12; type++) {
                if (WaveSpawner.indexOfValue(recent, type) != -1) {
                    matches++;
                }
            }
            // For example, the batch [2, 2, 5, 7] has three distinct types and a 30% storm chance,
            // while four distinct types give 90%. Other counts, and failed rolls, fall through to
            // lane matching with the same batch.
            switch (matches) {
                case 3 -> {
                    if (this.random.nextInt(0, 1000) < 300) {
                        this.startStormWave();
                        return;
                    }
                }
                case 4 -> {
                    if (this.random.nextInt(0, 1000) < 900) {
                        this.startStormWave();
                        return;
                    }
                }
            }

            int laneCount = this.laneProgress.size();
            for (int lane = 0; lane < laneCount; lane++) {
                // laneProgress holds how far each lane's pattern has been matched, one step per
                // batch; monsterLanes, laneProgress and laneThresholds must have the same length.
                int index = this.laneProgress.get(lane);
                IntList pattern = (IntList) this.monsterLanes.getItem(lane);
                // A batch missing the expected type resets the lane to 0 without rechecking the
                // first element. With pattern [1, 3], a batch containing 1 moves the lane to 1,
                // and a later batch containing 3 completes it.
                if (WaveSpawner.indexOfValue(recent, pattern.get(index)) == -1) {
                    this.laneProgress.setAt(lane, 0);
                } else {
                    index++;
                    this.laneProgress.setAt(lane, index);
                    if (index == pattern.size()) {
                        this.laneProgress.setAt(lane, 0);
                        // laneThresholds are chances out of 1000; a failed roll moves on to the
                        // next lane.
                        if (this.random.nextInt(0, 1000) < this.laneThresholds.get(lane)) {
                            // Lanes 0 to 8 start the boss wave, while any later lane just ends
                            // this update; either way the remaining lanes are left unchanged.
                            switch (lane) {
                                case 0, 1, 2, 3, 4, 5, 6, 7, 8 -> {
                                    this.startBossWave();
                                    return;
                                }
                                default -> {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public final void queueSpawn(int type) {
        this.pendingSpawns.add(type);
    }

    public final void startBossWave() {
        this.subPhase = 0;
        this.phase = 4;
        this.spawnTypes = new IntList();
        this.spawnTimes = new IntList();
        this.spawnOffsets = new IntList();
        this.spawnParams = new IntList();
        this.spawnTypes.add(15);
        this.spawnOffsets.add(0);
        this.spawnTimes.add(0);
        int startX = this.originX + 50;
        // The boss row lies 10 to 50 pixels above groundY, and the boss heads from originX + 50 to
        // x = -50.
        int y = this.groundY - this.random.nextInt(10, 50);
        int fixedStartX = FixedPitchMath.fromInt(-50);
        int fixedY = FixedPitchMath.fromInt(y);
        this.spawnParams.add(startX);
        this.spawnParams.add(y);
        this.spawnParams.add(fixedStartX);
        this.spawnParams.add(fixedY);
    }
}

/*
 * Loads five int tables from bundled binary files into patternTable and derives game values from
 * them. Items 0 to 3 come from bullet0.bin to bullet3.bin, with seven ints per row. Item 4 comes
 * from monstertime.bin, with two ints per row, and each file starts with a short row count.
 * chanceOf reads items 0 to 3 scaled by powerScale, which initScale rolls once per instance, while
 * statOf reads item 4.
 */
package app.game2;

import app2.Base;
import app.audio.FixedPitchMath;
import app.audio.IntList;
import app.audio.LcgRandom;
import app.audio.MString;
import app.audio.ObjectList;
import app.resource.ResourceEntry;

public final class BulletTable extends Base {
    public ObjectList patternTable;
    public int powerScale;

    public BulletTable() {
        this.patternTable = new ObjectList();

        for (int n = 0; n < 4; n++) {
            ObjectList list = new ObjectList();

            ResourceEntry res = new ResourceEntry();
            MString path = new MString();
            path.setValue("bullet");
            path = path.concat(MString.fromInt(n));
            MString ext = new MString();
            ext.setValue(".bin");
            path = path.concat(ext);
            res.loadFile(path);

            // The short count must be followed by exactly that many rows of seven ints, or every
            // later read drifts out of step.
            int total = res.readShort();
            for (int i = 0; i < total; i++) {
                IntList values = new IntList();
                for (int j = 0; j < 7; j++) {
                    values.add(res.readInt());
                }
                list.addItem(values);
            }
            this.patternTable.addItem(list);
        }

        ObjectList timeTable = new ObjectList();
        ResourceEntry res = new ResourceEntry();
        MString path = new MString();
        path.setValue("monstertime.bin");
        res.loadFile(path);
        int total = res.readShort();
        for (int i = 0; i < total; i++) {
            IntList values = new IntList();
            for (int j = 0; j < 2; j++) {
                values.add(res.readInt());
            }
            timeTable.addItem(values);
        }
        // Added last so that it sits at index 4, which statOf depends on.
        this.patternTable.addItem(timeTable);

        this.initScale();
    }

    /**
     * Takes the second int of the time row for this type and scales it by the fixed-point factor
     * built from fromDecimal(1, 500), then truncates back to an int.
     */
    public final int statOf(int type) {
        return FixedPitchMath.toInt(FixedPitchMath.multiply(
            FixedPitchMath.fromInt(((IntList) ((ObjectList) this.patternTable.getItem(4)).getItem(type)).get(1)),
            FixedPitchMath.fromDecimal(1, 500)));
    }

    public final int chanceOf(int type, int column, int level) {
        int value;
        // Columns 13 to 15 are special: 15 gives 0 and 14 a flat 2000, both unscaled, while 13
        // reads column 7's row.
        if (column == 15) {
            value = 0;
        } else if (column == 14) {
            value = 2000;
        } else {
            if (column == 13) {
                column = 7;
            }
            // column picks a row of the type's table (type 0 to 3), and level, counted from 1,
            // picks one of its seven ints; for example raw 500 with powerScale 9200 gives 500 *
            // 9200 / 10000 = 460.
            int raw = ((IntList) ((ObjectList) this.patternTable.getItem(type)).getItem(column)).get(level - 1);
            value = raw * this.powerScale / 10000;
        }
        return value;
    }

    public final void initScale() {
        IntList values = new IntList();
        values.add(9200);
        values.add(9500);
        values.add(9800);
        values.add(10000);
        values.add(10300);
        values.add(10600);

        LcgRandom random = new LcgRandom();
        // Picks one of the six per-ten-thousand factors, 92% to 106%, as the multiplier that
        // chanceOf applies.
        this.powerScale = values.get(random.nextInt(0, values.size()));
    }
}

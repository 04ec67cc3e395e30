/*
 * Holds a shape index, a part count and eight per-layer part lists, each created empty.
 */
package app.sprite;

import app.audio.ObjectList;
import app2.AppHost;

public final class Animation extends AppHost {
    public short shapeIndex;

    public short count;

    public ObjectList layers = new ObjectList(8);

    public Animation() {
        for (int i = 0; i < 8; i++) {
            layers.setItemAt(i, new ObjectList());
        }
    }
}

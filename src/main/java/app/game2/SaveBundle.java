/*
 * Groups an item list and a flag map, both created empty.
 */
package app.game2;

import app.audio.ObjectList;
import app.audio.ObjectMap;

public final class SaveBundle {
    public ObjectList items;
    public ObjectMap flags;

    public SaveBundle() {
        this.items = new ObjectList();
        this.flags = new ObjectMap();
    }
}

package app.audio;

import java.util.Vector;

import app2.AppHost;

/**
 * A growable list of objects over a Vector; ObjectList(n) starts with n empty slots.
 */
public class ObjectList extends AppHost {
    public Vector items;

    public ObjectList() {
        items = new Vector();
    }

    public ObjectList(int size) {
        items = new Vector(size);
        // setSize fills with nulls, so size() is size at once and getItem returns null for unset
        // slots.
        items.setSize(size);
    }

    public final int size() {
        return items.size();
    }

    public Object getItem(int index) {
        return items.elementAt(index);
    }

    public final void addItem(Object item) {
        items.addElement(item);
    }

    /** Writing at or past the end grows the list with empty slots first. */
    public final void setItemAt(int index, Object item) {
        if (index >= items.size()) {
            // A gap past the end is filled with nulls.
            items.setSize(index + 1);
        }
        items.setElementAt(item, index);
    }

    public final void setSize(int size) {
        items.setSize(size);
    }

    public final void insertItem(int index, Object item) {
        // index may be 0..size; past that the Vector throws.
        items.insertElementAt(item, index);
    }

    public final void removeItemAt(int index) {
        items.removeElementAt(index);
    }

    public final void removeItem(Object item) {
        // Removes only the first element equal to item; nothing happens when there is none.
        items.removeElement(item);
    }

    public void clearItems() {
        items.removeAllElements();
    }

    /**
     * Goes through clearItems so that a subclass override also applies here.
     */
    public final void clear() {
        clearItems();
    }
}

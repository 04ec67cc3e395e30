package app.ui;

import app.audio.Sprite;
import app.audio.LoadingProgress;
import app.audio.ObjectList;
import app.audio.SpriteCache;
import app.resource.ResourceEntry;
import app2.AppHost;

/**
 * Paged UI resource ({@code ui<pageIndex>.ui}): image-layer indirection plus
 * a tree of widget groups.
 */
public final class UiPage extends AppHost {
    /** Page index this object was loaded from. */
    public int pageId;
    /** Image-layer table. */
    public ObjectList imageLayers;
    /** Top-level widget group table. */
    public ObjectList groups;
    /** Owning manager. */
    UiManager manager;

    /**
     * Reads the image-layer table, advancing the loading progress up to
     * {@code progressEnd}.
     */
    private void loadLayers(ResourceEntry r, int progressEnd) {
        // Progress from the current value to progressEnd is split evenly across the image sets;
        // with 3 sets from 10 to 40, set 0 targets 20 and set 2 targets 40.
        int base = LoadingProgress.getPercent();
        int span = (progressEnd - base);
        byte setCount = r.getPayload();
        if (setCount > 0) {
            imageLayers = new ObjectList();
            for (int set = 0; set < setCount; ++set) {
                int setEnd = (span * (set + 1) / setCount) + base;
                int setBase = LoadingProgress.getPercent();
                int setSpan = (setEnd - setBase);
                byte type = r.getPayload();
                byte entryCount = r.getPayload();
                int slot = imageLayers.size();
                // Each set with entries first occupies a slot with an empty list, then its entries
                // are written from that same slot onward, replacing it.
                if (entryCount > 0) {
                    imageLayers.setItemAt(slot, new ObjectList(entryCount));
                }
                int entry = 0;
                while (entry < entryCount) {
                    short first = r.readShort();
                    byte runLength = r.getPayload();
                    int offset = 0;
                    while (offset < runLength) {
                        // Progress is updated only every 8th entry to limit calls.
                        if (entry % 8 == 0) {
                            LoadingProgress.setProgress((setSpan * entry / entryCount) + setBase);
                        }
                        // Entries come in runs: a first id and a count, giving ids first, first+1,
                        // and so on.
                        imageLayers.setItemAt(slot, manager.loader.getEntry(type, first + offset, true));
                        ++entry;
                        ++offset;
                        ++slot;
                    }
                }
                // Called after each set is read.
                SpriteCache.flush();
            }
        }
        LoadingProgress.setProgress(progressEnd);
    }

    public final ObjectList getGroups(int id) {
        return ((WidgetGroup) groups.getItem(id)).children;
    }

    final void unload() {
        if (imageLayers != null) {
            for (int i = 0; i < imageLayers.size(); ++i)
                manager.loader.release(((Sprite) imageLayers.getItem(i)).frameIndex);
            imageLayers = null;
        }
    }

    /**
     * @param id      page index, loaded from {@code ui<id>.ui}
     * @param budget  loading progress value reached when done
     */
    final void loadPage(int id, int budget) {
        pageId = id;
        int base = LoadingProgress.getPercent();
        int chunk = budget - base;
        // The first 5 percent of the budget covers opening the file, and layers run up to 95
        // percent; with base 0 and budget 100, layers end at 95.
        LoadingProgress.setProgress(base + chunk * 5 / 100);
        ResourceEntry r = new ResourceEntry();
        r.load("ui" + id + ".ui");
        this.loadLayers(r, base + chunk * 95 / 100);
        short n = r.readShort();
        groups = new ObjectList(n);
        for (int i0 = 0; i0 < n; ++i0) {
            int gt = r.getPayload();
            // Group types other than 0 and 1 leave their slot empty.
            switch (gt) {
                case 0: {
                    WidgetPanel grp = new WidgetPanel();
                    grp.load(r, this);
                    groups.setItemAt(i0, grp);
                    break;
                }
                case 1: {
                    WidgetGroup grp = new WidgetGroup();
                    grp.load(r, this);
                    groups.setItemAt(i0, grp);
                    break;
                }
            }
        }
        LoadingProgress.setProgress(budget);
    }

    public UiPage() {
    }

    UiPage(UiManager rm) {
        this.manager = rm;
    }
}

package app.ui;

import app.audio.LoadingProgress;
import app.audio.MString;
import app.audio.ObjectList;
import app.audio.ObjectMap;
import app.audio.SpriteCache;
import app2.Base;

/**
 * Cache of {@link UiPage} objects, indexed by page number.
 */
public final class UiManager extends ObjectList {
    /** Shared image-resource manager. */
    public SpriteCache loader;
    /** Sprite sets used by sprite controls. */
    public app.sprite.SpriteCache spriteSets;
    /** Table used to resolve localized strings. */
    public ObjectMap palette;

    /** Resolves {@code s} against the palette table. */
    public final MString localize(MString s) {
        // Returns the resolved string; the argument is left as is.
        return MString.resolveLocalized(palette, s);
    }

    /** Release every loaded page. */
    @Override
    public final void clearItems() {
        for (int i = 0; i < items.size(); ++i)
            unloadPage(i);
    }

    /**
     * @param id           page index, loaded from {@code ui<id>.ui}
     * @param progressEnd  loading progress value reached when done
     */
    public final void ensurePage(int id, int progressEnd) {
        // The list grows with null slots so any page index can be stored.
        while (id >= items.size())
            addItem((Object) null);
        // A page already loaded is reused and only the progress is advanced to progressEnd.
        if (items.elementAt(id) == null) {
            UiPage pg = new UiPage(this);
            pg.loadPage(id, progressEnd);
            items.setElementAt(pg, id);
        } else {
            LoadingProgress.setProgress(progressEnd);
        }
    }

    @Override
    public final Base getItem(int id) {
        return (Base) items.elementAt(id);
    }

    public final void preparePage(int id) {
        while (id >= items.size())
            addItem((Object) null);
        if (items.elementAt(id) == null) {
            UiPage pg = new UiPage(this);
            // Loads with -1 as the progress target.
            pg.loadPage(id, -1);
            items.setElementAt(pg, id);
        } else {
            LoadingProgress.setProgress(-1);
        }
    }

    /**
     * Releases page {@code id} if it is loaded.
     */
    public final void unloadPage(int id) {
        // Releasing an empty slot does nothing; the slot stays so indices remain stable.
        if (items.elementAt(id) != null) {
            ((UiPage) items.elementAt(id)).unload();
            items.setElementAt(null, id);
        }
    }

    public final Widget createView(int id) {
        // The page must already be loaded; an empty slot gives a widget with a null page.
        return new Widget((UiPage) items.elementAt(id));
    }
}

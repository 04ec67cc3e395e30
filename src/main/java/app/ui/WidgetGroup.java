package app.ui;

import app.audio.ObjectList;
import app.resource.ResourceEntry;
import app2.AppHost;

/**
 * Group that holds an {@link ObjectList} of entries loaded through the
 * page's manager.
 */
public class WidgetGroup extends AppHost {
    /** Child objects. */
    ObjectList children;

    void load(ResourceEntry r, UiPage page) {
        short n = r.readShort();
        children = new ObjectList(n);
        for (int i = 0; i < n; ++i) {
            // The first byte of each entry is read and not used.
            r.getPayload();
            byte t = r.getPayload();
            short id = r.readShort();
            // Entries are resolved through the manager's loader by type and id rather than built
            // here.
            children.setItemAt(i, page.manager.loader.getEntry(t, id, false));
        }
    }
}

package app.core;

import java.util.ArrayList;

/** Settings model that adds a list of items. */
public final class ListSettings extends BaseSettings {
    /**
     * This is a raw list with no element type, so callers cast what they take out of it.
     */
    public final ArrayList items = new ArrayList();
}

package app.core;

import java.util.ArrayList;

/** Settings model that adds a list of items. */
public final class ListSettings extends BaseSettings {
    /**
     * The moderation queue items.
     */
    public final ArrayList<UserRecord> items = new ArrayList<>();
}

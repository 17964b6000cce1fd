/*
 * Keeps a stack of `XmlNamespace` lists, one slot per nesting level, and finds entries by prefix
 * from the innermost level outward, so inner entries hide outer ones with the same prefix.
 * `beginLevel` only counts a pending level, and a list is created when `add` first stores into it,
 * so levels that never get an entry cost nothing until a later level does. `endLevel` either
 * uncounts a pending level or pops the newest slot.
 */
package QuabeTix;

import java.util.ArrayList;
import java.util.List;

class NestedItemList {
    private List<XmlNamespace> items;
    /**
     * A slot may be null for a level that was opened but never given entries.
     */
    private List<List<XmlNamespace>> levels = new ArrayList();
    /**
     * Counts levels opened since the newest list was made current that have no list yet.
     */
    private int depth = 0;

    NestedItemList() {
    }

    public List<XmlNamespace> getItems() {
        return this.items;
    }

    public void clear() {
        this.levels.clear();
        this.items = null;
        this.depth = 0;
    }

    /**
     * Appends to the current level, creating its list on first use. For example, with three
     * pending levels, two null slots and then the new list are appended, so the list lands three
     * levels deeper.
     */
    public void add(XmlNamespace attribute) {
        if (this.items == null) {
            if (this.depth > 0) {
                // levels opened without items of their own get empty slots
                int i = 0;
                while (true) {
                    int i2 = this.depth;
                    if (i >= i2 - 1) {
                        this.depth = 0;
                        break;
                    } else {
                        this.levels.add(null);
                        i++;
                    }
                }
            }
            this.items = new ArrayList();
            this.levels.add(this.items);
        }
        this.items.add(attribute);
    }

    public void beginLevel() {
        this.items = null;
        this.depth++;
    }

    /**
     * If levels are pending, one is uncounted; when that was the last pending one, the newest
     * stored slot becomes current again without being removed. With nothing pending, the newest
     * slot is popped and the one below it, possibly null, becomes current.
     */
    public void endLevel() {
        int i = this.depth;
        boolean replace_items = false;
        if (i > 0) {
            this.depth = i - 1;
            if (this.depth == 0) {
                replace_items = true;
            } else {
                return;
            }
        }
        int level_count = this.levels.size();
        if (!replace_items && level_count > 0) {
            List<List<XmlNamespace>> list = this.levels;
            list.remove(level_count - 1);
            level_count--;
        }
        this.items = level_count > 0 ? this.levels.get(level_count - 1) : null;
    }

    /**
     * A null key is searched as the empty prefix. Null slots are skipped, and the first match in
     * the newest level wins; null is returned when nothing matches.
     */
    public XmlNamespace findByName(String key) {
        if (key == null) {
            key = "";
        }
        List<XmlNamespace> levelItems = null;
        for (int level = this.levels.size() - 1; level >= 0; level--) {
            levelItems = this.levels.get(level);
            if (levelItems != null) {
                for (int item = 0; item < levelItems.size(); item++) {
                    XmlNamespace attrib = levelItems.get(item);
                    if (key.equals(attrib.getPrefix())) {
                        return attrib;
                    }
                }
            }
        }
        return null;
    }
}

/*
 * Holds the components of a text context menu as a list, with a shared EMPTY instance built on
 * ListConstants.EMPTY.
 */
package unnamed;

import java.util.List;

public final class TextContextMenuData {
    public static final TextContextMenuData EMPTY = new TextContextMenuData(ListConstants.EMPTY);
    public final List components;
    public TextContextMenuData(List list) {
        this.components = list;
    }

    @Override
    public final String toString() {
        List list = this.components;
        // Every component after the first starts on a new line indented by a tab.
        String separator = "\n\t";
        String postfix = null;
        int cmpPerItemTransform = 56;
        return "TextContextMenuData(components=" + ListFormatter.joinToString(list, separator, postfix, cmpPerItemTransform) + ")";
    }
}

/*
 * Keeps a chain of entries with the newest in current, each holding a TextSnapshot and a link to
 * the previous entry. push ignores a snapshot identical to the head's, and replaces the head's
 * snapshot when only non-text data differs. Otherwise it prepends a new entry, clears pending,
 * adds the text length to totalLength, and drops the single oldest entry once that total passes
 * 100000.
 */
package unnamed;

public final class UndoHistory {
    public PreparedGame current;
    public PreparedGame pending;
    public int totalLength;
    public Long lastChanged;
    public boolean changed;

    public final void push(TextSnapshot textSnapshot) {
        // changed is reset on every push, including pushes that return early.
        this.changed = false;
        PreparedGame head = this.current;
        if (Intrinsics.areEqual(textSnapshot, head != null ? (TextSnapshot) head.snapshot : null)) {
            return;
        }
        String text = textSnapshot.data.text;
        PreparedGame head2 = this.current;
        TextSnapshot headSnapshot;
        // Same text: only the newest entry's snapshot is replaced.
        if (Intrinsics.areEqual(text, (head2 == null || (headSnapshot = (TextSnapshot) head2.snapshot) == null) ? null : headSnapshot.data.text)) {
            PreparedGame head3 = this.current;
            if (head3 != null) {
                head3.snapshot = textSnapshot;
                return;
            }
            return;
        }
        this.current = new PreparedGame(24, this.current, textSnapshot);
        this.pending = null;
        int total = this.totalLength + textSnapshot.data.text.length();
        this.totalLength = total;
        // Over the limit, the oldest entry is cut off.
        if (total > 100000) {
            PreparedGame newest = this.current;
            // Trimming needs at least two entries, so a lone entry is never removed.
            if ((newest != null ? (PreparedGame) newest.previous : null) != null) {
                PreparedGame node = this.current;
                // Walks to the second-oldest entry. For the chain C→B→A with C newest, node moves
                // from C to B, the walk stops because A has no previous entry, and B's link to A
                // is cut.
                while (true) {
                    PreparedGame next;
                    PreparedGame afterNext = (node == null || (next = (PreparedGame) node.previous) == null) ? null : (PreparedGame) next.previous;
                    if (afterNext == null) {
                        break;
                    } else {
                        node = (PreparedGame) node.previous;
                    }
                }
                if (node != null) {
                    node.previous = null;
                }
            }
        }
    }
}

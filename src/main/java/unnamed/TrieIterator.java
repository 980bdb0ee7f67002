/*
 * Iterates over the data slots of a trie depth-first. It keeps one NodeCursor per level in nodes
 * and stores in depth the level whose cursor holds the next element. Each cursor's buffer begins
 * with dataSize data slots, and the slots after those hold child TrieNode references. advance
 * moves on to the next cursor with data left, descending into children and climbing back up as
 * they run out. next returns an element from the current cursor and then advances.
 */
package unnamed;

import java.util.Iterator;

public abstract class TrieIterator implements Iterator, IteratorMarker {
    public final NodeCursor[] nodes;
    public boolean hasNextValue;
    public int depth;
    public TrieIterator(TrieNode node, NodeCursor[] p) {
        this.nodes = p;
        this.hasNextValue = true;
        // The root's data region is two slots per bit set in dataMap. advance() then finds the
        // first cursor with data, or clears hasNextValue for a trie holding none.
        p[0].reset(node.buffer, Integer.bitCount(node.dataMap) * 2, 0);
        this.depth = 0;
        advance();
    }

    public final void advance() {
        int d = this.depth;
        NodeCursor[] p = this.nodes;
        // While the current cursor still has data, nothing changes. Otherwise each level from the
        // current depth up to the root gets a chance to reach data below it. A level that cannot
        // is reset to the empty node, and its parent's index steps past it.
        if (p[d].index >= p[d].dataSize) {
            for (int descended = d; -1 < descended; descended--) {
                int r = descend(descended);
                if (r == -1) {
                    NodeCursor nc = p[descended];
                    // A deeper level returned -1 while this cursor still points into its buffer,
                    // so step to the next child and try once more.
                    if (nc.index < nc.buffer.length) {
                        nc.index++;
                        r = descend(descended);
                    }
                }
                if ((r != -1)) {
                    this.depth = r;
                    return;
                }
                if (descended > 0) {
                    NodeCursor nodeCursor = p[descended - 1];
                    nodeCursor.index++;
                }
                p[descended].reset(TrieNode.EMPTY.buffer, 0, 0);
            }
            hasNextValue = false;
        }
    }

    public final int descend(int index) {
        NodeCursor[] p = this.nodes;
        int i = p[index].index;
        NodeCursor nodeCursor = p[index];
        if (i < nodeCursor.dataSize) {
            return index;
        }
        if (i >= nodeCursor.buffer.length) {
            return -1;
        }
        int j = p[index].index;
        NodeCursor nodeCursor2 = p[index];
        Object obj = nodeCursor2.buffer[j];
        TrieNode ctr = (TrieNode) obj;
        // Below depth 6 the child's whole buffer counts as data, rather than two slots per dataMap
        // bit. Descent therefore stops at depth 7, and nodes needs eight cursors to reach it.
        if ((index == 6)) {
            NodeCursor nodeCursor3 = nodes[index + 1];
            nodeCursor3.reset(ctr.buffer, (ctr.buffer).length, 0);
        } else {
            NodeCursor nodeCursor4 = nodes[index + 1];
            nodeCursor4.reset(ctr.buffer, Integer.bitCount(ctr.dataMap) * 2, 0);
        }
        return descend(index + 1);
    }

    @Override
    public final boolean hasNext() {
        return this.hasNextValue;
    }

    @Override
    public Object next() {
        if (hasNextValue) {
            NodeCursor nodeCursor = this.nodes[this.depth];
            Object result = nodeCursor.next();
            advance();
            return result;
        }
        Unreachable.noSuchElement();
        return null;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}

/*
 * Node linked to others through prev and next, carrying a timestamp and a fixed key. updateChild
 * resolves the node for a key: the current prev when it matches, otherwise the result of a tree
 * traversal when attached. It then compares that node with the old prev, recurses into whichever
 * chain stays or replaces it, and detaches the dropped one. The result is stored in prev.
 * isLeftmost, updateRight, resetRight and detachAll walk the links recursively.
 */
package unnamed;

public final class LinkedModifierNode extends ViewPosition implements TraversableNode, LayoutAwareNode {
    public long timestamp;
    public LinkedModifierNode prev;
    public LinkedModifierNode next;

    @Override
    public final void clearLinks() {
        this.next = null;
        this.prev = null;
    }

    /**
     * Delegates to prev, or to next when prev is null; a node with neither link answers false.
     */
    public final boolean isLeftmost() {
        LinkedModifierNode linkedModifierNode = this.prev;
        if (linkedModifierNode == null) {
            LinkedModifierNode linkedModifierNode2 = this.next;
            if (linkedModifierNode2 != null) {
                return linkedModifierNode2.isLeftmost();
            }
            return false;
        }
        return linkedModifierNode.isLeftmost();
    }

    /**
     * Walks toward next while it exists, otherwise toward prev; a node with neither link ends the
     * walk without doing anything.
     */
    public final void updateRight() {
        LinkedModifierNode linkedModifierNode = this.next;
        if (linkedModifierNode != null) {
            linkedModifierNode.updateRight();
            return;
        }
        LinkedModifierNode linkedModifierNode2 = this.prev;
        if (linkedModifierNode2 != null) {
            linkedModifierNode2.updateRight();
        }
    }

    /**
     * Recurses into next and prev first, then clears only prev, leaving next set.
     */
    public final void detachAll() {
        LinkedModifierNode linkedModifierNode2 = this.next;
        if (linkedModifierNode2 != null) {
            linkedModifierNode2.detachAll();
        }
        LinkedModifierNode linkedModifierNode3 = this.prev;
        if (linkedModifierNode3 != null) {
            linkedModifierNode3.detachAll();
        }
        this.prev = null;
    }

    public final void updateChild(NodeKey nodeKey) {
        LinkedModifierNode linkedModifierNode = this.prev;
        LinkedModifierNode linkedModifierNode2;
        // Reuses the existing prev when it matches the key, which avoids a traversal.
        if (linkedModifierNode != null && BuildersKt.matches(linkedModifierNode, ArrayUtils.keyOf(nodeKey))) {
            linkedModifierNode2 = linkedModifierNode;
        } else {
            TraversableNode traversableNode;
            // A detached node skips the traversal and resolves to null.
            if (!this.element.isAttached) {
                traversableNode = null;
            } else {
                ByteArrayRef byteArrayRef = new ByteArrayRef();
                // ChildVisitor receives the holder, and the match is read back from
                // byteArrayRef.value after the traversal.
                TreeTraversal.traverse(this, new ChildVisitor(byteArrayRef, this, nodeKey, 0));
                traversableNode = (TraversableNode) byteArrayRef.value;
            }
            linkedModifierNode2 = (LinkedModifierNode) traversableNode;
        }
        // The branches cover a new node where there was none, the node gone, the node replaced,
        // and the node unchanged. For example, a null old prev with a match found refreshes and
        // recurses into the match, then detaches next's chain.
        if (linkedModifierNode2 != null && linkedModifierNode == null) {
            linkedModifierNode2.updateRight();
            linkedModifierNode2.updateChild(nodeKey);
            LinkedModifierNode linkedModifierNode3 = this.next;
            if (linkedModifierNode3 != null) {
                linkedModifierNode3.detachAll();
            }
        } else if (linkedModifierNode2 == null && linkedModifierNode != null) {
            LinkedModifierNode linkedModifierNode4 = this.next;
            if (linkedModifierNode4 != null) {
                linkedModifierNode4.updateRight();
                linkedModifierNode4.updateChild(nodeKey);
            }
            linkedModifierNode.detachAll();
        } else if (!DelayKt.areEqual(linkedModifierNode2, linkedModifierNode)) {
            if (linkedModifierNode2 != null) {
                linkedModifierNode2.updateRight();
                linkedModifierNode2.updateChild(nodeKey);
            }
            if (linkedModifierNode != null) {
                linkedModifierNode.detachAll();
            }
        } else if (linkedModifierNode2 != null) {
            linkedModifierNode2.updateChild(nodeKey);
        } else {
            LinkedModifierNode linkedModifierNode5 = this.next;
            if (linkedModifierNode5 != null) {
                linkedModifierNode5.updateChild(nodeKey);
            }
        }
        // Assigned after the branches, so a null result clears the link.
        this.prev = linkedModifierNode2;
    }

    public final void resetRight() {
        LinkedModifierNode linkedModifierNode = this.next;
        if (linkedModifierNode != null) {
            linkedModifierNode.resetRight();
            return;
        }
        LinkedModifierNode linkedModifierNode2 = this.prev;
        if (linkedModifierNode2 != null) {
            linkedModifierNode2.resetRight();
        }
    }

    @Override
    public final void setTimestamp(long j) {
        this.timestamp = j;
    }

    @Override
    public final Object getKey() {
        // Every node reports the same key, JobKey.KEY.
        return JobKey.KEY;
    }
}

/*
 * Collects slots into a SlotMap by running the given builder block on itself during construction;
 * addSlot stores a Timeline under an int key.
 */
package unnamed;

public final class NodeSlotBuilder implements SlotScope {
    public final SlotMap slots = new SlotMap();

    public NodeSlotBuilder(Transform function1) {
        function1.invoke(this);
    }

    public final void addSlot(int i, Transform function2, Transform function22, ComposeHandle composer) {
        this.slots.put(i, new Timeline(function2, function22, composer));
    }
}

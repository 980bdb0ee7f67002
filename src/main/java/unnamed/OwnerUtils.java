/*
 * Returns a layout node's owner, throwing the error built by createPlaceholder when the node has
 * none; it also exposes a shared default modifier.
 */
package unnamed;

public abstract class OwnerUtils {
    public static final ModifierBase defaultModifier = Comparators.create();

    public static final Owner requireOwner(LayoutNode layoutNode) {
        Owner owner = layoutNode.owner;
        if (owner != null) {
            return owner;
        }
        throw CommonUtils.createPlaceholder("LayoutNode should be attached to an owner");
    }
}

/*
 * Extends Owner with access to its layout direction and a readiness flag.
 */
package unnamed;

public interface LayoutDirectionOwner extends Owner {
    LayoutDirection getLayoutDirection();

    boolean isReady();
}

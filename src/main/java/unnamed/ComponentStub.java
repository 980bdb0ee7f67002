/*
 * Declares a final ComponentBase subclass that adds no members of its own.
 */
package unnamed;

public final class ComponentStub extends ComponentBase {}

/*
 * Concrete LocaleBase with no behavior of its own; one constructor forwards base.
 */
package unnamed;

public final class LocaleBaseImpl extends LocaleBase {
    public LocaleBaseImpl() {
    }

    public LocaleBaseImpl(LocaleBase base) {
        super(base);
    }
}

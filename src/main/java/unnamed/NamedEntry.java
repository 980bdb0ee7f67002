package unnamed;

/** The entry CommonUtils.createNamedEntry builds once the name is validated. */
public final class NamedEntry {
}

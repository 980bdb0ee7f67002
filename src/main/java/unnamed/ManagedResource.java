package unnamed;

/** A resource CommonUtils.closeResource releases by its runtime type. */
public interface ManagedResource extends AutoCloseable {
}

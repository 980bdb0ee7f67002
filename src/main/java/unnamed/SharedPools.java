/*
 * Holds two static object pools, each created with the argument 24.
 */
package unnamed;

public abstract class SharedPools {

    public final static ObjectPool firstPool = new ObjectPool(24);
    public final static ObjectPool secondPool = new ObjectPool(24);
}

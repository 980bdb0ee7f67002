/*
 * Picks, once at class initialization, the DelaySource used for delays:
 * DefaultDelayHolder.instance unless the kotlinx.coroutines.main.delay property is true and
 * MainLoader supplies a dispatcher.
 */
package unnamed;

public abstract class MainDispatcherHolder {
    public static final DelaySource mainDispatcher;

    static {
        int version = SystemProps.version;
        String propertyOrNull = null;
        try {
            // A SecurityException leaves the value null, which takes the default branch below.
            propertyOrNull = System.getProperty("kotlinx.coroutines.main.delay");
        } catch (SecurityException unused) {
        }
        DelaySource defaultDelay;
        // The main dispatcher is only used for delays when the property is set to true.
        if (propertyOrNull != null ? !Boolean.parseBoolean(propertyOrNull) : true) {
            defaultDelay = DefaultDelayHolder.instance;
        } else {
            AsyncDispatcherHolder asyncHandler = DispatcherDefaults.defaultDispatcher;
            AsyncDispatcherWrapper coroutineDispatcher = MainLoader.dispatcher;
            defaultDelay = coroutineDispatcher;
            AsyncDispatcherWrapper immediate = coroutineDispatcher != null ? coroutineDispatcher.immediate : null;
            // A missing main dispatcher also falls back to the default delay source.
            if (defaultDelay == null) {
                defaultDelay = DefaultDelayHolder.instance;
            }
        }
        mainDispatcher = defaultDelay;
    }
}

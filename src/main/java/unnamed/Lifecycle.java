/*
 * Declares a two-method contract: shut down, and report whether running.
 */
package unnamed;

public interface Lifecycle
{
    public void shutdown();
    
    public boolean isRunning();
}

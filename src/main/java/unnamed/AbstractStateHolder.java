/*
 * Abstract holder whose subclasses store and return one ViewPosition state.
 */
package unnamed;

public abstract class AbstractStateHolder implements StateSource {

  public abstract void setState(ViewPosition viewPosition);

  public abstract ViewPosition getState();

}

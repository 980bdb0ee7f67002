/*
 * Extends BaseHandler with one dispatch call taking an engine, scope and continuation.
 */
package unnamed;

public interface ExecutionHandler extends BaseHandler {
    Object dispatch(LayoutEngine layoutEngine, Scope scope, BaseContinuation2 continuation);
}

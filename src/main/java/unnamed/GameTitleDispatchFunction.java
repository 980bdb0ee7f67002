/*
 * Packs many single-argument behaviours into one function object, picked by the kind given at
 * construction, with the bound receiver cast to whatever that kind needs. Kinds 0 to 13 test a
 * title string against game-title patterns and return false for null. Kinds 7 to 9 first ask a
 * core module by reflection and fall back to a local pattern. The remaining kinds snapshot
 * registered listeners, forward an error, start a directory scan, map a pad, filter save folder
 * names, launch a press job or add a callback. The default turns a key event into a text commit or
 * a mapped editing action and reports whether it was handled.
 */
package unnamed;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.core.shipwright.ShipwrightCore;
import com.sytanex.nebulos.core.twoship.TwoshipCore;
import com.sytanex.nebulos.core.wwhd.WwhdCore;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class GameTitleDispatchFunction extends FunctionReferenceBase implements Transform {
    /**
     * Selects the branch of invoke; any value outside 0 to 20 takes the key-event branch.
     */
    public final int kind;

    public GameTitleDispatchFunction(final int arity, final Object receiver, final Class owner, final String name, final String signature, final int flags, final int kind) {
        super(arity, flags, owner, receiver, name, signature);
        this.kind = kind;
    }

    @Override
    public final Object invoke(final Object o) {
        switch (this.kind) {
            case 0: {
                final String s = (String)o;
                ((TitleMatchers)this.receiver).getClass();
                // \W* allows zero or more non-word characters between the words, so "phantom
                // hourglass", "phantom-hourglass" and "phantomhourglass" all fit the pattern.
                return s != null && RegexUtils.containsMatch(66, "phantom\\W*hourglass", s);
            }
            case 1: {
                final String s = (String)o;
                ((TitleMatchers)this.receiver).getClass();
                return s != null && RegexUtils.containsMatch(66, "spirit\\W*tracks", s);
            }
            case 2: {
                final String s = (String)o;
                ((TitleMatchers)this.receiver).getClass();
                return s != null && RegexUtils.containsMatch(66, "ocarina\\W*of\\W*time", s);
            }
            case 3: {
                final String s = (String)o;
                ((TitleMatchers)this.receiver).getClass();
                // \W+ needs at least one non-word character between words, so "oracle of ages"
                // fits but "oracleofages" does not.
                return s != null && RegexUtils.containsMatch(66, "oracle\\W+of\\W+(ages|seasons)", s);
            }
            case 4: {
                final String s = (String)o;
                ((TitleMatchers)this.receiver).getClass();
                return s != null && RegexUtils.containsMatch(66, "minish\\W*cap", s);
            }
            case 5: {
                final String s = (String)o;
                ((TitleMatchers)this.receiver).getClass();
                // Fits either "zelda" then "ii" or "2" ending at a word boundary, or "zelda"
                // followed later by "adventure of link". So "zelda 2" fits, while "zelda 20" and
                // "zelda iii" fail the boundary.
                return s != null && RegexUtils.containsMatch(66, "zelda\\W*(ii|2)\\b|zelda\\b.*\\badventure\\W+of\\W+link", s);
            }
            case 6: {
                final String s = (String)o;
                ((TitleMatchers)this.receiver).getClass();
                // After "prime" comes either "remaster", or only optional whitespace and an
                // optional bracketed tail up to the end. So "metroid prime (usa)" fits and
                // "metroid prime 2" does not.
                return s != null && RegexUtils.containsMatch(66, "metroid\\W*prime(\\W*remaster|\\s*([(\\[].*)?$)", s);
            }
            case 7: {
                final String s = (String)o;
                ((TitleMatchers)this.receiver).getClass();
                boolean matched = false;
                if (s != null) {
                    // ask the core module first, fall back to the local pattern
                    Object result;
                    try {
                        final WwhdCore core = WwhdCore.INSTANCE;
                        final Class[] types = {String.class};
                        // Looks up the method and the INSTANCE field by name and invokes the
                        // method on that object. Any throwable raised along the way becomes a
                        // FailureResult instead of escaping.
                        final Object value = WwhdCore.class.getMethod("isWindWakerHdTitle", types)
                                .invoke(WwhdCore.class.getField("INSTANCE").get(null), s);
                        if (value instanceof Boolean) {
                            result = (Boolean)value;
                        }
                        else {
                            result = null;
                        }
                    }
                    catch (Throwable t) {
                        result = new FailureResult(t);
                    }
                    // Failures and non-Boolean returns both end as null here, and only then does
                    // the local pattern decide. A Boolean from the core, even false, is final.
                    final Boolean fromCore = (Boolean)(!(result instanceof FailureResult) ? result : null);
                    matched = fromCore != null ? fromCore.booleanValue() : TitleMatchers.windWakerPattern.matches(s);
                }
                return matched;
            }
            case 8: {
                final String s = (String)o;
                ((TitleMatchers)this.receiver).getClass();
                boolean matched = false;
                if (s != null) {
                    // ask the core module first, fall back to the local pattern
                    Object result;
                    try {
                        final ShipwrightCore core = ShipwrightCore.INSTANCE;
                        final Class[] types = {String.class};
                        // Same reflective lookup and fallback as the kind above, against a
                        // different core module.
                        final Object value = ShipwrightCore.class.getMethod("isOcarinaOfTimeTitle", types)
                                .invoke(ShipwrightCore.class.getField("INSTANCE").get(null), s);
                        if (value instanceof Boolean) {
                            result = (Boolean)value;
                        }
                        else {
                            result = null;
                        }
                    }
                    catch (Throwable t) {
                        result = new FailureResult(t);
                    }
                    final Boolean fromCore = (Boolean)(!(result instanceof FailureResult) ? result : null);
                    matched = fromCore != null ? fromCore.booleanValue() : TitleMatchers.ocarinaPattern.matches(s);
                }
                return matched;
            }
            case 9: {
                final String s = (String)o;
                ((TitleMatchers)this.receiver).getClass();
                boolean matched = false;
                if (s != null) {
                    // ask the core module first, fall back to the local pattern
                    Object result;
                    try {
                        final TwoshipCore core = TwoshipCore.INSTANCE;
                        final Class[] types = {String.class};
                        // Same reflective lookup and fallback again, with its own core module and
                        // local pattern.
                        final Object value = TwoshipCore.class.getMethod("isMajorasMaskTitle", types)
                                .invoke(TwoshipCore.class.getField("INSTANCE").get(null), s);
                        if (value instanceof Boolean) {
                            result = (Boolean)value;
                        }
                        else {
                            result = null;
                        }
                    }
                    catch (Throwable t) {
                        result = new FailureResult(t);
                    }
                    final Boolean fromCore = (Boolean)(!(result instanceof FailureResult) ? result : null);
                    matched = fromCore != null ? fromCore.booleanValue() : TitleMatchers.majorasMaskPattern.matches(s);
                }
                return matched;
            }
            case 10: {
                final String s = (String)o;
                ((TitleMatchers)this.receiver).getClass();
                // \s* admits only whitespace between words, so "breath of the wild" fits but
                // "breath-of-the-wild" does not, unlike the \W* patterns.
                return s != null && RegexUtils.containsMatch(66, "breath\\s*of\\s*the\\s*wild", s);
            }
            case 11: {
                final String s = (String)o;
                ((TitleMatchers)this.receiver).getClass();
                return s != null && RegexUtils.containsMatch(66, "tears\\s*of\\s*the\\s*kingdom", s);
            }
            case 12: {
                final String s = (String)o;
                ((TitleMatchers)this.receiver).getClass();
                return s != null && RegexUtils.containsMatch(66, "super\\s*mario\\s*odyssey", s);
            }
            case 13: {
                final String s = (String)o;
                ((TitleMatchers)this.receiver).getClass();
                return s != null && RegexUtils.containsMatch(66, "metroid\\W*dread", s);
            }
            case 14: {
                ((Set)o).getClass();
                final ListenerRegistry registry = (ListenerRegistry)this.receiver;
                // The lock is held only while the listener values are copied into a list, so the
                // iteration below works on a snapshot.
                final ReentrantLock lock = registry.lock;
                lock.lock();
                Iterable snapshot;
                try {
                    snapshot = CollectionUtils.toList((Iterable)registry.listeners.values());
                }
                finally {
                    lock.unlock();
                }
                final Iterator iterator = snapshot.iterator();
                if (iterator.hasNext()) {
                    ((RegisteredListener)iterator.next()).getClass();
                    throw null;
                }
                return UnitResult.INSTANCE;
            }
            case 15: {
                ((ErrorReceiver)this.receiver).onError((Throwable)o);
                return UnitResult.INSTANCE;
            }
            case 16: {
                final String s = (String)o;
                // getClass on a null path throws NullPointerException before the view model is
                // asked to scan.
                s.getClass();
                ((LibraryViewModel)this.receiver).scanBiosDir(s);
                return UnitResult.INSTANCE;
            }
            case 17: {
                final Pad pad = (Pad)o;
                pad.getClass();
                ((PadMapper)this.receiver).getClass();
                return PadMapper.fromPad(pad);
            }
            case 18: {
                final String s = (String)o;
                s.getClass();
                ((SaveFolderFilter)this.receiver).getClass();
                // True only for the two fixed folder names, ignoring case: "_NEBULOS" matches,
                // "_Nebulos2" does not.
                return s.equalsIgnoreCase("_Nebulos") || s.equalsIgnoreCase("_nebulos-save-data");
            }
            case 19: {
                final long duration = ((DurationValue)o).value;
                final PressNode node = (PressNode)this.receiver;
                node.getClass();
                final PressHandler handler = (PressHandler)NodeLocals.currentValueOf(node, PressLocals.HANDLER);
                // Without a handler in the node's locals, nothing is launched and the duration is
                // dropped.
                if (handler != null) {
                    final PressCallback callback = new PressCallback(node, duration);
                    Coroutines.launch(node.getCoroutineScope(), null, new PressJob(node, duration, handler, callback, null), 3);
                }
                return UnitResult.INSTANCE;
            }
            case 20: {
                ((CallbackHolder)this.receiver).callbacks.add((Transform)o);
                return UnitResult.INSTANCE;
            }
            default: {
                final KeyEvent event = ((KeyEventWrapper)o).event;
                final KeyInputHandler handler = (KeyInputHandler)this.receiver;
                final SelectionState selectionState = handler.selectionState;
                final boolean editable = handler.editable;
                TextCommit commit;
                // Only key-down events (action 0) whose character is not an ISO control character
                // can become typed text.
                if (event.getAction() == 0 && !Character.isISOControl(event.getUnicodeChar())) {
                    final DeadKeyMerger deadKeys = handler.deadKeys;
                    deadKeys.getClass();
                    final int unicodeChar = event.getUnicodeChar();
                    Integer codePoint;
                    // Tests the top bit, which KeyCharacterMap sets on dead keys; clearing it
                    // leaves the accent itself.
                    if ((0x80000000 & unicodeChar) != 0) {
                        // dead key: remember it and combine it with the next character
                        deadKeys.pendingChar = unicodeChar & 0x7fffffff;
                        codePoint = null;
                    }
                    else {
                        final Integer pending = deadKeys.pendingChar;
                        if (pending != null) {
                            // The pending accent is used once: it is cleared whether or not the
                            // next character combines with it.
                            deadKeys.pendingChar = null;
                            final int deadChar = KeyCharacterMap.getDeadChar(pending, unicodeChar);
                            Integer combined = deadChar;
                            // getDeadChar returns 0 when the pair has no combined form, and then
                            // the plain character is typed. A dead acute accent followed by e
                            // gives é.
                            if (deadChar == 0) {
                                combined = null;
                            }
                            codePoint = combined != null ? combined.intValue() : unicodeChar;
                        }
                        else {
                            codePoint = unicodeChar;
                        }
                    }
                    if (codePoint != null) {
                        final int intValue = codePoint;
                        // Builds the string from a code point, so a character outside the Basic
                        // Multilingual Plane becomes a surrogate pair.
                        final String text = new StringBuilder().appendCodePoint(intValue).toString();
                        commit = new TextCommit(text, 1);
                    }
                    else {
                        commit = null;
                    }
                }
                else {
                    commit = null;
                }
                boolean handled = true;
                if (commit != null) {
                    // Text for a read-only field is not applied, and the event is reported as
                    // unhandled.
                    if (editable) {
                        handler.apply(ListUtils.singleton(commit));
                        selectionState.cachedX = null;
                    }
                    else {
                        handled = false;
                    }
                }
                else if (CommonFunctions.eventType(event) == 2) {
                    final KeyAction action = handler.keyMapping.map(event);
                    // Actions that edit text run only on an editable field; actions that do not
                    // edit text run either way.
                    if (action != null && (!action.editsText || editable)) {
                        final MutableFlag consumed = new MutableFlag();
                        // The flag starts true and the action may clear it; its final value
                        // becomes the return value.
                        consumed.value = true;
                        final LambdaAction runner = new LambdaAction(action, handler, consumed, 16);
                        final FieldValue value = handler.value;
                        final SelectionEditor editor = new SelectionEditor(value, handler.offsetMapping, handler.layoutProxy.getLayoutResult(), selectionState);
                        runner.invoke(editor);
                        final boolean sameSelection = TextRanges.equal(editor.selection, value.selection);
                        final AnnotatedText text = editor.text;
                        // The new value is sent only when the selection or the text changed, so an
                        // action that changes neither triggers no callback.
                        if (!sameSelection || !Equality.areEqual(text, value.text)) {
                            handler.onValueChange.invoke(FieldValue.copy(value, text, editor.selection, 4));
                        }
                        final UndoTracker undoTracker = handler.undoTracker;
                        if (undoTracker != null) {
                            // Set after any mapped action that ran, whether or not it changed the
                            // value.
                            undoTracker.forceSnapshot = true;
                        }
                        handled = consumed.value;
                    }
                    else {
                        handled = false;
                    }
                }
                else {
                    handled = false;
                }
                return handled;
            }
        }
    }
}

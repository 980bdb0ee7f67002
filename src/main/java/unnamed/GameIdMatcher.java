/*
 * Implements one callable object whose invoke method runs one of thirty branches, picked by an
 * index fixed at construction. Branch 0 handles an enabled flag for an InteractionNode receiver
 * and, when disabled, launches release coroutines for its tracked presses before clearing them.
 * Branches 1 to 10 and 17 ask a core class, by reflection, whether a string is a known ID, serial
 * or title, and fall back to a fixed comparison when that call throws or yields no Boolean. The
 * remaining branches test a title against a regular expression, and every string branch returns
 * false for null input.
 */
package unnamed;

import com.sytanex.nebulos.core.corruption.CorruptionCore;
import com.sytanex.nebulos.core.darkchronicle.DarkChronicleCore;
import com.sytanex.nebulos.core.darkcloud.DarkCloudCore;
import com.sytanex.nebulos.core.echoes.EchoesCore;
import com.sytanex.nebulos.core.galaxy.GalaxyCore;
import com.sytanex.nebulos.core.ico.IcoCore;
import com.sytanex.nebulos.core.jak.JakCore;
import com.sytanex.nebulos.core.sm64.Sm64Core;
import com.sytanex.nebulos.core.smg2.Smg2Core;
import com.sytanex.nebulos.core.sotc.SotcCore;
import com.sytanex.nebulos.core.sunshine.SunshineCore;

import java.util.Locale;

/**
 * Each instance is bound to a single branch by $arity; only branch 0 reads the receiver given to
 * the constructor, through this.receiver.
 */
public final class GameIdMatcher extends FunctionReferenceBase implements Transform {
    /**
     * Holds the constructor's index argument and selects the switch branch in invoke; it is final,
     * so an instance never changes branch.
     */
    public final int $arity;

    /**
     * Passes n, flags, owner, receiver, name and signature to the base constructor in a different
     * order from its own parameters, so a caller must follow this signature, not the base one.
     */
    public GameIdMatcher(int n, Object receiver, Class owner, String name, String signature, int flags, int index) {
        super(n, flags, owner, receiver, name, signature);
        this.$arity = index;
    }

    @Override
    public final Object invoke(Object o) {
        Object result;
        // Any selector outside 0 to 28, negative values included, reaches the default branch.
        int selector = this.$arity;
        // Stays false when a string branch gets null, so null input yields false without any core
        // call.
        boolean matches = false;
        switch (selector) {
            case 0: {
                // Unboxing cast: a null or non-Boolean argument throws here before the node is
                // touched.
                boolean enabled = (Boolean) o;
                InteractionNode node = (InteractionNode) this.receiver;
                HashSlotSet presses = node.activePresses;
                if (enabled) {
                    node.onEnabled();
                } else {
                    // Release coroutines are launched only while interactionSource is set, but the
                    // set is cleared and the current press dropped below in either case.
                    if (node.interactionSource != null) {
                        // Walk every occupied slot of the set and release the press stored there.
                        Object[] elements = presses.elements;
                        long[] metadata = presses.metadata;
                        // The metadata array holds one more word than the groups scanned here;
                        // with fewer than two words lastGroup is negative and the scan is skipped.
                        int lastGroup = metadata.length - 2;
                        if (lastGroup >= 0) {
                            int group = 0;
                            while (true) {
                                long slots = metadata[group];
                                // Each metadata word packs eight one-byte slot tags. The group is
                                // skipped only when every byte has its high bit set and its lowest
                                // bit clear, since ~slots << 7 moves each byte's inverted bit 0
                                // onto that byte's bit 7.
                                if ((~slots << 7 & slots & 0x8080808080808080L) != -9187201950435737472L) {
                                    // For any group before lastGroup, group - lastGroup is
                                    // negative, its complement is non-negative and the shift gives
                                    // 0, so 8 slots are scanned. For group equal to lastGroup, ~0
                                    // is -1, the shift gives 1, and only 7 slots are scanned.
                                    int slotCount = 8 - (~(group - lastGroup) >>> 31);
                                    for (int slot = 0; slot < slotCount; slot++) {
                                        // A tag byte below 128, with its high bit clear, marks the
                                        // slot as holding an element.
                                        if ((0xffL & slots) < 128L) {
                                            // Slot index is group times eight plus the slot's
                                            // position in the word; for example, group 2, slot 3
                                            // reads elements[19].
                                            TrackedPress press = (TrackedPress) elements[(group << 3) + slot];
                                            // The press is handed to the block here, before
                                            // presses.clear() runs below, so clearing the set does
                                            // not stop this release.
                                            Coroutines.launch(node.coroutineScope(), null, new PressReleaseBlock(node, press, null, 0), 3);
                                        }
                                        // Shifting by one byte brings the next slot's tag into the
                                        // low eight bits that the check above reads.
                                        slots >>= 8;
                                    }
                                    // Only the last group scans fewer than 8 slots, so this ends
                                    // the loop once it has been handled.
                                    if (slotCount != 8) {
                                        break;
                                    }
                                }
                                if (group == lastGroup) {
                                    break;
                                }
                                group++;
                            }
                        }
                        // The current press gets its own release block, built with 1 where the
                        // loop passes 0.
                        TrackedPress current = node.currentPress;
                        if (current != null) {
                            Coroutines.launch(node.coroutineScope(), null, new PressReleaseBlock(node, current, null, 1), 3);
                        }
                    }
                    // Clearing has to come after the loop, which reads elements and metadata
                    // straight from this set.
                    presses.clear();
                    node.currentPress = null;
                    node.onDisabled();
                }
                // Branch 0 has no value to give, so it returns the shared NoResult instance.
                return NoResult.INSTANCE;
            }
            case 1: {
                String id = (String) o;
                if (id != null) {
                    try {
                        // Looks up the public method on the core class and calls it on the object
                        // held in the static INSTANCE field.
                        Object invoked = CorruptionCore.class.getMethod("isCorruptionGameId", String.class).invoke(CorruptionCore.class.getField("INSTANCE").get(null), id);
                        // A return value that is not a Boolean, null included, becomes null and
                        // leads to the fallback below.
                        result = (Boolean) (invoked instanceof Boolean ? invoked : null);
                    } catch (Throwable t) {
                        // Any throwable, such as a missing method or field or an error raised by
                        // the core, is wrapped so the fallback is used and nothing propagates.
                        result = new Failure(t);
                    }
                    // Either a Failure or a null result gives null here, so the core's answer is
                    // used only when it is a real Boolean.
                    Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
                    // Fallback uppercases with Locale.ROOT before comparing, so a lower-case or
                    // mixed-case ID still matches the fixed upper-case ID.
                    matches = fromCore != null ? fromCore.booleanValue() : id.toUpperCase(Locale.ROOT).equals("RM3E01");
                }
                return matches;
            }
            case 2: {
                String id = (String) o;
                if (id != null) {
                    try {
                        Object invoked = Smg2Core.class.getMethod("isSmg2GameId", String.class).invoke(Smg2Core.class.getField("INSTANCE").get(null), id);
                        result = (Boolean) (invoked instanceof Boolean ? invoked : null);
                    } catch (Throwable t) {
                        result = new Failure(t);
                    }
                    Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
                    // Same fallback pattern as branch 1: a case-insensitive comparison against one
                    // fixed ID.
                    matches = fromCore != null ? fromCore.booleanValue() : id.toUpperCase(Locale.ROOT).equals("SB4E01");
                }
                return matches;
            }
            case 3: {
                String serial = (String) o;
                if (serial != null) {
                    try {
                        Object invoked = JakCore.class.getMethod("isJakSerial", String.class).invoke(JakCore.class.getField("INSTANCE").get(null), serial);
                        result = (Boolean) (invoked instanceof Boolean ? invoked : null);
                    } catch (Throwable t) {
                        result = new Failure(t);
                    }
                    Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
                    // Fallback checks the raw serial against GameDetector.JAK_SERIALS without
                    // changing its case.
                    matches = fromCore != null ? fromCore.booleanValue() : GameDetector.JAK_SERIALS.contains(serial);
                }
                return matches;
            }
            case 4: {
                String serial = (String) o;
                if (serial != null) {
                    try {
                        Object invoked = SotcCore.class.getMethod("isSotcSerial", String.class).invoke(SotcCore.class.getField("INSTANCE").get(null), serial);
                        result = (Boolean) (invoked instanceof Boolean ? invoked : null);
                    } catch (Throwable t) {
                        result = new Failure(t);
                    }
                    Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
                    // Unlike the ID branches, serial fallbacks compare exactly, so case and
                    // punctuation must match.
                    matches = fromCore != null ? fromCore.booleanValue() : serial.equals("SCUS-97472");
                }
                return matches;
            }
            case 5: {
                String serial = (String) o;
                if (serial != null) {
                    try {
                        Object invoked = DarkCloudCore.class.getMethod("isDarkCloudSerial", String.class).invoke(DarkCloudCore.class.getField("INSTANCE").get(null), serial);
                        result = (Boolean) (invoked instanceof Boolean ? invoked : null);
                    } catch (Throwable t) {
                        result = new Failure(t);
                    }
                    Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
                    // Same exact, case-sensitive serial fallback as branch 4.
                    matches = fromCore != null ? fromCore.booleanValue() : serial.equals("SCUS-97111");
                }
                return matches;
            }
            case 6: {
                String serial = (String) o;
                if (serial != null) {
                    try {
                        Object invoked = DarkChronicleCore.class.getMethod("isDarkChronicleSerial", String.class).invoke(DarkChronicleCore.class.getField("INSTANCE").get(null), serial);
                        result = (Boolean) (invoked instanceof Boolean ? invoked : null);
                    } catch (Throwable t) {
                        result = new Failure(t);
                    }
                    Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
                    // Same exact, case-sensitive serial fallback as branch 4.
                    matches = fromCore != null ? fromCore.booleanValue() : serial.equals("SCES-51190");
                }
                return matches;
            }
            case 7: {
                String serial = (String) o;
                if (serial != null) {
                    try {
                        Object invoked = IcoCore.class.getMethod("isIcoSerial", String.class).invoke(IcoCore.class.getField("INSTANCE").get(null), serial);
                        result = (Boolean) (invoked instanceof Boolean ? invoked : null);
                    } catch (Throwable t) {
                        result = new Failure(t);
                    }
                    Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
                    // Same exact, case-sensitive serial fallback as branch 4.
                    matches = fromCore != null ? fromCore.booleanValue() : serial.equals("SCUS-97113");
                }
                return matches;
            }
            case 8: {
                String id = (String) o;
                if (id != null) {
                    try {
                        Object invoked = GalaxyCore.class.getMethod("isGalaxyGameId", String.class).invoke(GalaxyCore.class.getField("INSTANCE").get(null), id);
                        result = (Boolean) (invoked instanceof Boolean ? invoked : null);
                    } catch (Throwable t) {
                        result = new Failure(t);
                    }
                    Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
                    // Fallback builds a new set of accepted IDs on every call and tests the
                    // uppercased ID against it.
                    matches = fromCore != null ? fromCore.booleanValue() : SetUtils.setOf(new String[]{"RMGE01", "RMGP01", "RMGJ01"}).contains(id.toUpperCase(Locale.ROOT));
                }
                return matches;
            }
            case 9: {
                String id = (String) o;
                if (id != null) {
                    try {
                        Object invoked = SunshineCore.class.getMethod("isSunshineGameId", String.class).invoke(SunshineCore.class.getField("INSTANCE").get(null), id);
                        result = (Boolean) (invoked instanceof Boolean ? invoked : null);
                    } catch (Throwable t) {
                        result = new Failure(t);
                    }
                    Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
                    // Case-insensitive fallback against a single ID, as in branch 1.
                    matches = fromCore != null ? fromCore.booleanValue() : id.toUpperCase(Locale.ROOT).equals("GMSE01");
                }
                return matches;
            }
            case 10: {
                String id = (String) o;
                if (id != null) {
                    try {
                        Object invoked = EchoesCore.class.getMethod("isEchoesGameId", String.class).invoke(EchoesCore.class.getField("INSTANCE").get(null), id);
                        result = (Boolean) (invoked instanceof Boolean ? invoked : null);
                    } catch (Throwable t) {
                        result = new Failure(t);
                    }
                    Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
                    // Case-insensitive fallback against a two-ID set, built again on each call.
                    matches = fromCore != null ? fromCore.booleanValue() : SetUtils.setOf(new String[]{"G2ME01", "G2MP01"}).contains(id.toUpperCase(Locale.ROOT));
                }
                return matches;
            }
            case 11: {
                String title = (String) o;
                // Title branches with no core call pass the same flag value 66 and a pattern; \W*
                // lets words be joined directly or split by any run of non-word characters.
                return title != null && AndroidUtils.matchesPattern(66, "metroid\\W*prime\\W*4", title);
            }
            case 12: {
                String title = (String) o;
                // The alternation accepts a title that contains either phrase.
                return title != null && AndroidUtils.matchesPattern(66, "3d\\W*world|bowser", title);
            }
            case 13: {
                String title = (String) o;
                // The .? allows exactly zero or one character between the two word parts, such as
                // an apostrophe.
                return title != null && AndroidUtils.matchesPattern(66, "link.?s\\W*awakening", title);
            }
            case 14: {
                String title = (String) o;
                return title != null && AndroidUtils.matchesPattern(66, "skyward\\W*sword", title);
            }
            case 15: {
                String title = (String) o;
                return title != null && AndroidUtils.matchesPattern(66, "mario\\W*bros\\W*wonder", title);
            }
            case 16: {
                String title = (String) o;
                return title != null && AndroidUtils.matchesPattern(66, "echoes\\W*of\\W*wisdom", title);
            }
            case 17: {
                String title = (String) o;
                if (title != null) {
                    try {
                        Object invoked = Sm64Core.class.getMethod("isSuperMario64Title", String.class).invoke(Sm64Core.class.getField("INSTANCE").get(null), title);
                        result = (Boolean) (invoked instanceof Boolean ? invoked : null);
                    } catch (Throwable t) {
                        result = new Failure(t);
                    }
                    Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
                    // The fallback's negative lookahead rejects the title when the number is
                    // followed by optional whitespace and the two letters in the lookahead.
                    matches = fromCore != null ? fromCore.booleanValue() : AndroidUtils.matchesPattern(66, "super\\s*mario\\s*64(?!\\s*ds)", title);
                }
                return matches;
            }
            case 18: {
                String title = (String) o;
                return title != null && AndroidUtils.matchesPattern(66, "link\\W+to\\W+the\\W+past", title);
            }
            case 19: {
                String title = (String) o;
                return title != null && AndroidUtils.matchesPattern(66, "super\\W*metroid", title);
            }
            case 20: {
                String title = (String) o;
                // The lookahead rejects a title in which the final word is followed, after any
                // non-word characters, by the digit 2.
                return title != null && AndroidUtils.matchesPattern(66, "super\\W*mario\\W*world(?!\\W*2)", title);
            }
            case 21: {
                String title = (String) o;
                return title != null && AndroidUtils.matchesPattern(66, "twilight\\W*princess", title);
            }
            case 22: {
                String title = (String) o;
                // Anchored at both ends, so extra words fail; it allows an optional leading
                // article, an optional trailing comma and article, and a suffix that starts with
                // an opening bracket or parenthesis.
                return title != null && AndroidUtils.matchesPattern(66, "^\\s*(the\\s+)?legend\\s+of\\s+zelda(,\\s*the)?\\s*([(\\[].*)?$", title);
            }
            case 23: {
                String title = (String) o;
                // Anchored like branch 22: the phrase with an optional period, then optionally a
                // suffix that starts with a bracket or parenthesis.
                return title != null && AndroidUtils.matchesPattern(66, "^\\s*super\\s+mario\\s+bros\\.?\\s*([(\\[].*)?$", title);
            }
            case 24: {
                String title = (String) o;
                // \W+ requires at least one non-word character between the words, unlike the \W*
                // used in several other branches.
                return title != null && AndroidUtils.matchesPattern(66, "link\\W+between\\W+worlds", title);
            }
            case 25: {
                String title = (String) o;
                return title != null && AndroidUtils.matchesPattern(66, "samus\\W+returns", title);
            }
            case 26: {
                String title = (String) o;
                // The second alternative by itself accepts any title containing the last two
                // words.
                return title != null && AndroidUtils.matchesPattern(66, "metroid\\W+zero\\W+mission|zero\\W+mission", title);
            }
            case 27: {
                String title = (String) o;
                return title != null && AndroidUtils.matchesPattern(66, "metroid\\W+fusion", title);
            }
            case 28: {
                String title = (String) o;
                return title != null && AndroidUtils.matchesPattern(66, "mario\\W*bros\\W*u\\W*deluxe", title);
            }
            default: {
                String title = (String) o;
                // The \b after the final letter requires that letter to end a word.
                return title != null && AndroidUtils.matchesPattern(66, "metroid\\W+other\\W*m\\b", title);
            }
        }
    }
}

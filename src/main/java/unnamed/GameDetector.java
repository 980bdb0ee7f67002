/*
 * Decides whether a product code or title text fits the game named by a string key. checkGame
 * looks the key up in primaryCheckers, whose checkers receive the product code, then in
 * secondaryCheckers, whose checkers receive the title text, and returns true for a key in neither
 * map. All checkers are instance methods of one detector built in the static initializer, and each
 * returns false for a null string. Some first ask a core class, loaded by name through reflection,
 * for a verdict and use their own serial, ID or pattern check only when that call fails or returns
 * a non-Boolean; the rest pass a pattern with case-insensitive flags to
 * AndroidUtils.matchesPattern.
 */
package unnamed;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;

public final class GameDetector {
    /**
     * Each value is invoked as a Function1 and must yield a Boolean, because checkGame casts and
     * unboxes the result.
     */
    public final static Map primaryCheckers;
    /**
     * Consulted only for keys absent from primaryCheckers. Each value is the method of the name
     * beside it, below.
     */
    public final static Map secondaryCheckers;
    /**
     * Serials accepted by the jak checker when its core class gives no verdict; no other checker
     * reads this set.
     */
    public final static Set productCodes;
    /**
     * Built without IGNORE_CASE, and Kotlin's Regex.matches requires the whole input to match, so
     * the twoship fallback accepts only this exact lower-case text with nothing before or after
     * it.
     */
    public final static kotlin.text.Regex majoraPattern;
    /**
     * Used by the shipwright fallback; \s* allows any amount of whitespace, including none,
     * between the words, but the whole title must match in lower case.
     */
    public final static kotlin.text.Regex ocarinaPattern;
    /**
     * Used by the wwhd fallback with the same whole-string, case-sensitive rule as the other two
     * patterns.
     */
    public final static kotlin.text.Regex windWakerPattern;

    static {
        // This single instance backs every method reference in both maps; the checkers read no
        // instance fields, so sharing it carries no state from one call to the next.
        GameDetector detector = new GameDetector();
        majoraPattern = new kotlin.text.Regex("majora");
        ocarinaPattern = new kotlin.text.Regex("ocarina\\s*of\\s*time");
        windWakerPattern = new kotlin.text.Regex("wind\\s*waker");
        // Twelve serials, compared with exact case because Set.contains does no case folding.
        productCodes = ArraysKt.toSet(new String[]{"SCUS-97124", "SCES-50361", "SCPS-15021", "SCPS-56003", "SCUS-97265", "SCES-51608",
                "SCPS-15057", "SCKA-20010", "SCUS-97330", "SCUS-97516", "SCKA-20040", "SCES-52460"});
        // Checkers applied to the product code
        primaryCheckers = MapsKt.mapOf(new Pair[]{
                new Pair("smg2", (Function1<String, Boolean>) detector::isSuperMarioGalaxy2),
                new Pair("jak", (Function1<String, Boolean>) detector::isJakAndDaxter),
                new Pair("sotc", (Function1<String, Boolean>) detector::isShadowOfTheColossus),
                new Pair("darkcloud", (Function1<String, Boolean>) detector::isDarkCloud),
                new Pair("darkchronicle", (Function1<String, Boolean>) detector::isDarkChronicle),
                new Pair("ico", (Function1<String, Boolean>) detector::isIco),
                new Pair("galaxy", (Function1<String, Boolean>) detector::isSuperMarioGalaxy),
                new Pair("sunshine", (Function1<String, Boolean>) detector::isSuperMarioSunshine),
                new Pair("echoes", (Function1<String, Boolean>) detector::isMetroidPrime2Echoes),
                new Pair("corruption", (Function1<String, Boolean>) detector::isMetroidPrime3)});
        // Checkers applied to the title text
        secondaryCheckers = MapsKt.mapOf(new Pair[]{
                new Pair("tphd", (Function1<String, Boolean>) detector::isTwilightPrincessHd),
                new Pair("longshot", (Function1<String, Boolean>) detector::isOcarinaSwitch2),
                new Pair("wwhd", (Function1<String, Boolean>) detector::isWindWakerHd),
                new Pair("shipwright", (Function1<String, Boolean>) detector::isOcarinaOfTime),
                new Pair("twoship", (Function1<String, Boolean>) detector::isMajorasMask),
                new Pair("botw", (Function1<String, Boolean>) detector::isBotw),
                new Pair("totk", (Function1<String, Boolean>) detector::isTotk),
                new Pair("smo", (Function1<String, Boolean>) detector::isSmo),
                new Pair("dread", (Function1<String, Boolean>) detector::isMetroidDread),
                new Pair("mp4", (Function1<String, Boolean>) detector::isMetroidPrime4),
                new Pair("sm3dw", (Function1<String, Boolean>) detector::isSuperMario3dWorld),
                new Pair("las", (Function1<String, Boolean>) detector::isLinksAwakening),
                new Pair("sshd", (Function1<String, Boolean>) detector::isSkywardSwordHd),
                new Pair("wonder", (Function1<String, Boolean>) detector::isSuperMarioWonder),
                new Pair("eow", (Function1<String, Boolean>) detector::isEchoesOfWisdom),
                new Pair("sm64", (Function1<String, Boolean>) detector::isSuperMario64),
                new Pair("zelda3", (Function1<String, Boolean>) detector::isLinkToThePast),
                new Pair("supermetroid", (Function1<String, Boolean>) detector::isSuperMetroid),
                new Pair("smw", (Function1<String, Boolean>) detector::isSuperMarioWorld),
                new Pair("zelda1", (Function1<String, Boolean>) detector::isOriginalZelda),
                new Pair("smb1", (Function1<String, Boolean>) detector::isOriginalMarioBros),
                new Pair("albw", (Function1<String, Boolean>) detector::isLinkBetweenWorlds),
                new Pair("msr", (Function1<String, Boolean>) detector::isSamusReturns),
                new Pair("mzm", (Function1<String, Boolean>) detector::isZeroMission),
                new Pair("mfusion", (Function1<String, Boolean>) detector::isMetroidFusion),
                new Pair("nsmbu", (Function1<String, Boolean>) detector::isNsmbuDeluxe),
                new Pair("otherm", (Function1<String, Boolean>) detector::isMetroidOtherM),
                new Pair("ph", (Function1<String, Boolean>) detector::isPhantomHourglass),
                new Pair("st", (Function1<String, Boolean>) detector::isSpiritTracks),
                new Pair("oracles", (Function1<String, Boolean>) detector::isOracleGame),
                new Pair("tmc", (Function1<String, Boolean>) detector::isMinishCap),
                new Pair("zelda2", (Function1<String, Boolean>) detector::isZelda2),
                new Pair("mpr", (Function1<String, Boolean>) detector::isPrimeRemastered)});
        // The set of all game keys is built but not kept
        ArraysKt.toSet(new String[]{"smg2", "darkcloud", "darkchronicle", "ico", "smo", "jak", "sotc", "botw", "totk", "wwhd",
                "shipwright", "twoship", "galaxy", "sunshine", "echoes", "corruption", "tphd", "longshot", "dread",
                "mp4", "sshd", "sm64", "wonder", "sm3dw", "las", "eow", "zelda3", "supermetroid", "smw", "zelda1",
                "smb1", "albw", "msr", "mzm", "mfusion", "nsmbu", "otherm", "ph", "mpr", "st", "oracles", "tmc",
                "zelda2"});
    }

    // Games without a registered checker always pass.
    public final static boolean checkGame(String gameId, String productCode, String titleTextId) {
        // Lookup order matters: a key registered in both maps would only ever use its product-code
        // checker. The maps are raw, so the cast relies on only Function1 values being registered.
        Function1 checker = (Function1) primaryCheckers.get(gameId);
        Object checkResult;
        if(checker != null) {
            // The product code is passed even when null; every primary checker then answers false.
            checkResult = checker.invoke(productCode);
        } else {
            Function1 secondaryChecker = (Function1) secondaryCheckers.get(gameId);
            if(secondaryChecker == null) {
                return true;
            }
            // Example: checkGame("botw", code, null) reaches here and returns false, while a key
            // found in neither map has already returned true above.
            checkResult = secondaryChecker.invoke(titleTextId);
        }
        // Every registered checker returns a primitive boolean that the method reference boxes, so
        // this cast and unboxing never see null.
        return (Boolean) checkResult;
    }

    // smg2
    public final boolean isSuperMarioGalaxy2(Object o) {
        Object result;
        boolean matches = false;
        String id = (String) o;
        // A null game ID skips both the core lookup and the fallback, leaving false.
        if (id != null) {
            try {
                // Loads the core class by name, reads its static INSTANCE field and invokes the
                // one-String method on it; a missing class, field or method throws and is caught
                // below.
                Object invoked = Class.forName("com.sytanex.nebulos.core.smg2.Smg2Core").getMethod("isSmg2GameId", String.class).invoke(Class.forName("com.sytanex.nebulos.core.smg2.Smg2Core").getField("INSTANCE").get(null), id);
                // A core method that returns anything other than a Boolean yields null here, which
                // is later treated the same as a failure.
                result = (Boolean) (invoked instanceof Boolean ? invoked : null);
            } catch (Throwable t) {
                // Catching Throwable also covers exceptions thrown inside the core method, which
                // reflection wraps in InvocationTargetException.
                result = new Failure(t);
            }
            // Failure and null both collapse to null, meaning the core gave no verdict.
            Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
            // The fallback upper-cases with Locale.ROOT before comparing, so a lower-case spelling
            // of the listed ID also passes; a core verdict, true or false, always wins over this
            // check.
            matches = fromCore != null ? fromCore.booleanValue() : id.toUpperCase(Locale.ROOT).equals("SB4E01");
        }
        return matches;
    }

    // jak
    public final boolean isJakAndDaxter(Object o) {
        Object result;
        boolean matches = false;
        String serial = (String) o;
        if (serial != null) {
            try {
                Object invoked = Class.forName("com.sytanex.nebulos.core.jak.JakCore").getMethod("isJakSerial", String.class).invoke(Class.forName("com.sytanex.nebulos.core.jak.JakCore").getField("INSTANCE").get(null), serial);
                result = (Boolean) (invoked instanceof Boolean ? invoked : null);
            } catch (Throwable t) {
                result = new Failure(t);
            }
            Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
            // The fallback tests membership in productCodes without case folding, unlike the
            // ID-based checkers that upper-case first.
            matches = fromCore != null ? fromCore.booleanValue() : productCodes.contains(serial);
        }
        return matches;
    }

    // sotc
    public final boolean isShadowOfTheColossus(Object o) {
        Object result;
        boolean matches = false;
        String serial = (String) o;
        if (serial != null) {
            try {
                Object invoked = Class.forName("com.sytanex.nebulos.core.sotc.SotcCore").getMethod("isSotcSerial", String.class).invoke(Class.forName("com.sytanex.nebulos.core.sotc.SotcCore").getField("INSTANCE").get(null), serial);
                result = (Boolean) (invoked instanceof Boolean ? invoked : null);
            } catch (Throwable t) {
                result = new Failure(t);
            }
            Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
            // Exact, case-sensitive comparison against one serial, so a lower-case serial fails
            // the fallback.
            matches = fromCore != null ? fromCore.booleanValue() : serial.equals("SCUS-97472");
        }
        return matches;
    }

    // darkcloud
    public final boolean isDarkCloud(Object o) {
        Object result;
        boolean matches = false;
        String serial = (String) o;
        if (serial != null) {
            try {
                Object invoked = Class.forName("com.sytanex.nebulos.core.darkcloud.DarkCloudCore").getMethod("isDarkCloudSerial", String.class).invoke(Class.forName("com.sytanex.nebulos.core.darkcloud.DarkCloudCore").getField("INSTANCE").get(null), serial);
                result = (Boolean) (invoked instanceof Boolean ? invoked : null);
            } catch (Throwable t) {
                result = new Failure(t);
            }
            Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
            // Same core-then-serial scheme as sotc, with its own single serial.
            matches = fromCore != null ? fromCore.booleanValue() : serial.equals("SCUS-97111");
        }
        return matches;
    }

    // darkchronicle
    public final boolean isDarkChronicle(Object o) {
        Object result;
        boolean matches = false;
        String serial = (String) o;
        if (serial != null) {
            try {
                Object invoked = Class.forName("com.sytanex.nebulos.core.darkchronicle.DarkChronicleCore").getMethod("isDarkChronicleSerial", String.class).invoke(Class.forName("com.sytanex.nebulos.core.darkchronicle.DarkChronicleCore").getField("INSTANCE").get(null), serial);
                result = (Boolean) (invoked instanceof Boolean ? invoked : null);
            } catch (Throwable t) {
                result = new Failure(t);
            }
            Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
            matches = fromCore != null ? fromCore.booleanValue() : serial.equals("SCES-51190");
        }
        return matches;
    }

    // ico
    public final boolean isIco(Object o) {
        Object result;
        boolean matches = false;
        String serial = (String) o;
        if (serial != null) {
            try {
                Object invoked = Class.forName("com.sytanex.nebulos.core.ico.IcoCore").getMethod("isIcoSerial", String.class).invoke(Class.forName("com.sytanex.nebulos.core.ico.IcoCore").getField("INSTANCE").get(null), serial);
                result = (Boolean) (invoked instanceof Boolean ? invoked : null);
            } catch (Throwable t) {
                result = new Failure(t);
            }
            Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
            // A false from the core is final; the serial comparison runs only when the core gave
            // no verdict.
            matches = fromCore != null ? fromCore.booleanValue() : serial.equals("SCUS-97113");
        }
        return matches;
    }

    // galaxy
    public final boolean isSuperMarioGalaxy(Object o) {
        Object result;
        boolean matches = false;
        String id = (String) o;
        if (id != null) {
            try {
                Object invoked = Class.forName("com.sytanex.nebulos.core.galaxy.GalaxyCore").getMethod("isGalaxyGameId", String.class).invoke(Class.forName("com.sytanex.nebulos.core.galaxy.GalaxyCore").getField("INSTANCE").get(null), id);
                result = (Boolean) (invoked instanceof Boolean ? invoked : null);
            } catch (Throwable t) {
                result = new Failure(t);
            }
            Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
            // The fallback builds a three-ID set on every call and looks up the upper-cased ID, so
            // "rmgp01" becomes "RMGP01" and passes.
            matches = fromCore != null ? fromCore.booleanValue() : SetsKt.setOf(new String[]{"RMGE01", "RMGP01", "RMGJ01"}).contains(id.toUpperCase(Locale.ROOT));
        }
        return matches;
    }

    // sunshine
    public final boolean isSuperMarioSunshine(Object o) {
        Object result;
        boolean matches = false;
        String id = (String) o;
        if (id != null) {
            try {
                Object invoked = Class.forName("com.sytanex.nebulos.core.sunshine.SunshineCore").getMethod("isSunshineGameId", String.class).invoke(Class.forName("com.sytanex.nebulos.core.sunshine.SunshineCore").getField("INSTANCE").get(null), id);
                result = (Boolean) (invoked instanceof Boolean ? invoked : null);
            } catch (Throwable t) {
                result = new Failure(t);
            }
            Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
            // Upper-cased comparison against a single ID, as in the smg2 checker.
            matches = fromCore != null ? fromCore.booleanValue() : id.toUpperCase(Locale.ROOT).equals("GMSE01");
        }
        return matches;
    }

    // echoes
    public final boolean isMetroidPrime2Echoes(Object o) {
        Object result;
        boolean matches = false;
        String id = (String) o;
        if (id != null) {
            try {
                Object invoked = Class.forName("com.sytanex.nebulos.core.echoes.EchoesCore").getMethod("isEchoesGameId", String.class).invoke(Class.forName("com.sytanex.nebulos.core.echoes.EchoesCore").getField("INSTANCE").get(null), id);
                result = (Boolean) (invoked instanceof Boolean ? invoked : null);
            } catch (Throwable t) {
                result = new Failure(t);
            }
            Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
            // Two-ID set, checked after upper-casing like the galaxy fallback.
            matches = fromCore != null ? fromCore.booleanValue() : SetsKt.setOf(new String[]{"G2ME01", "G2MP01"}).contains(id.toUpperCase(Locale.ROOT));
        }
        return matches;
    }

    // corruption
    public final boolean isMetroidPrime3(Object o) {
        Object result;
        boolean matches = false;
        String id = (String) o;
        if (id != null) {
            try {
                Object invoked = Class.forName("com.sytanex.nebulos.core.corruption.CorruptionCore").getMethod("isCorruptionGameId", String.class).invoke(Class.forName("com.sytanex.nebulos.core.corruption.CorruptionCore").getField("INSTANCE").get(null), id);
                result = (Boolean) (invoked instanceof Boolean ? invoked : null);
            } catch (Throwable t) {
                result = new Failure(t);
            }
            Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
            // Single upper-cased ID comparison, used only when the core gives no verdict.
            matches = fromCore != null ? fromCore.booleanValue() : id.toUpperCase(Locale.ROOT).equals("RM3E01");
        }
        return matches;
    }

    // tphd
    public final boolean isTwilightPrincessHd(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        // \W* allows any run of non-word characters, including none, between the two words, so
        // punctuation and spacing variants both pass; UNICODE_CASE extends case folding beyond
        // ASCII letters.
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "twilight\\W*princess", title);
    }

    // longshot
    public final boolean isOcarinaSwitch2(Object o) {
        final String s = (String)o;
        // Same words as ocarinaPattern but with \W* separators and case-insensitive flags, and
        // with no core lookup first.
        return s != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "ocarina\\W*of\\W*time", s);
    }

    // wwhd
    public final boolean isWindWakerHd(Object o) {
        final String s = (String)o;
        boolean matched = false;
        if (s != null) {
            // ask the core module first, fall back to the local pattern
            Object result;
            // Any throwable from the reflective call becomes a Failure, and a
            // non-Boolean return becomes null. Both fall back to the local pattern.
            try {
                final Class[] types = {String.class};
                // Looks up the core's title method through a one-element parameter-type array and
                // invokes it on the INSTANCE singleton.
                final Object value = Class.forName("com.sytanex.nebulos.core.wwhd.WwhdCore").getMethod("isWindWakerHdTitle", types)
                        .invoke(Class.forName("com.sytanex.nebulos.core.wwhd.WwhdCore").getField("INSTANCE").get(null), s);
                if (value instanceof Boolean) {
                    result = (Boolean)value;
                }
                else {
                    result = null;
                }
            }
            catch (Throwable t) {
                result = new Failure(t);
            }
            final Boolean fromCore = (Boolean)(!(result instanceof Failure) ? result : null);
            // A non-null core answer is final; only when the core gave no verdict does the title
            // go through windWakerPattern.
            matched = fromCore != null ? fromCore.booleanValue() : windWakerPattern.matches(s);
        }
        return matched;
    }

    // shipwright
    public final boolean isOcarinaOfTime(Object o) {
        final String s = (String)o;
        boolean matched = false;
        if (s != null) {
            // ask the core module first, fall back to the local pattern
            Object result;
            try {
                final Class[] types = {String.class};
                final Object value = Class.forName("com.sytanex.nebulos.core.shipwright.ShipwrightCore").getMethod("isOcarinaOfTimeTitle", types)
                        .invoke(Class.forName("com.sytanex.nebulos.core.shipwright.ShipwrightCore").getField("INSTANCE").get(null), s);
                if (value instanceof Boolean) {
                    result = (Boolean)value;
                }
                else {
                    result = null;
                }
            }
            catch (Throwable t) {
                result = new Failure(t);
            }
            final Boolean fromCore = (Boolean)(!(result instanceof Failure) ? result : null);
            // If the core answers false, the pattern is not consulted even when it would match the
            // title.
            matched = fromCore != null ? fromCore.booleanValue() : ocarinaPattern.matches(s);
        }
        return matched;
    }

    // twoship
    public final boolean isMajorasMask(Object o) {
        final String s = (String)o;
        boolean matched = false;
        if (s != null) {
            // ask the core module first, fall back to the local pattern
            Object result;
            try {
                final Class[] types = {String.class};
                final Object value = Class.forName("com.sytanex.nebulos.core.twoship.TwoshipCore").getMethod("isMajorasMaskTitle", types)
                        .invoke(Class.forName("com.sytanex.nebulos.core.twoship.TwoshipCore").getField("INSTANCE").get(null), s);
                if (value instanceof Boolean) {
                    result = (Boolean)value;
                }
                else {
                    result = null;
                }
            }
            catch (Throwable t) {
                result = new Failure(t);
            }
            final Boolean fromCore = (Boolean)(!(result instanceof Failure) ? result : null);
            // Fallback through majoraPattern, reached only when the core lookup failed or returned
            // a non-Boolean.
            matched = fromCore != null ? fromCore.booleanValue() : majoraPattern.matches(s);
        }
        return matched;
    }

    // botw
    public final boolean isBotw(Object o) {
        final String s = (String)o;
        // \s* permits only whitespace between the words, so a hyphen or colon between them stops
        // the match, unlike the \W* patterns.
        return s != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "breath\\s*of\\s*the\\s*wild", s);
    }

    // totk
    public final boolean isTotk(Object o) {
        final String s = (String)o;
        // Same whitespace-only separator rule as the botw pattern.
        return s != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "tears\\s*of\\s*the\\s*kingdom", s);
    }

    // smo
    public final boolean isSmo(Object o) {
        final String s = (String)o;
        return s != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "super\\s*mario\\s*odyssey", s);
    }

    // dread
    public final boolean isMetroidDread(Object o) {
        final String s = (String)o;
        // \W* lets any punctuation or spacing, or none, separate the two words.
        return s != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "metroid\\W*dread", s);
    }

    // mp4
    public final boolean isMetroidPrime4(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        // The trailing 4 must follow the two words, separated from them only by non-word
        // characters.
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "metroid\\W*prime\\W*4", title);
    }

    // sm3dw
    public final boolean isSuperMario3dWorld(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        // Either alternative suffices, so a title containing only the second word passes as well.
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "3d\\W*world|bowser", title);
    }

    // las
    public final boolean isLinksAwakening(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        // .? allows one optional character of any kind between link and s, such as an apostrophe.
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "link.?s\\W*awakening", title);
    }

    // sshd
    public final boolean isSkywardSwordHd(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "skyward\\W*sword", title);
    }

    // wonder
    public final boolean isSuperMarioWonder(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "mario\\W*bros\\W*wonder", title);
    }

    // eow
    public final boolean isEchoesOfWisdom(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "echoes\\W*of\\W*wisdom", title);
    }

    // sm64
    public final boolean isSuperMario64(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        // Same core-then-fallback scheme as the ID checkers, but the core method receives the
        // title text.
        if (title != null) {
            try {
                Object invoked = Class.forName("com.sytanex.nebulos.core.sm64.Sm64Core").getMethod("isSuperMario64Title", String.class).invoke(Class.forName("com.sytanex.nebulos.core.sm64.Sm64Core").getField("INSTANCE").get(null), title);
                result = (Boolean) (invoked instanceof Boolean ? invoked : null);
            } catch (Throwable t) {
                result = new Failure(t);
            }
            Boolean fromCore = (Boolean) (result instanceof Failure ? null : result);
            // The negative lookahead rejects the match when ds follows the number after optional
            // whitespace, so the bare number passes the fallback but a ds suffix does not.
            matches = fromCore != null ? fromCore.booleanValue() : AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "super\\s*mario\\s*64(?!\\s*ds)", title);
        }
        return matches;
    }

    // zelda3
    public final boolean isLinkToThePast(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        // \W+ requires at least one non-word character between each pair of words, so run-together
        // words do not match.
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "link\\W+to\\W+the\\W+past", title);
    }

    // supermetroid
    public final boolean isSuperMetroid(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "super\\W*metroid", title);
    }

    // smw
    public final boolean isSuperMarioWorld(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        // The lookahead rejects the name when a 2 follows it after optional non-word characters.
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "super\\W*mario\\W*world(?!\\W*2)", title);
    }

    // zelda1
    public final boolean isOriginalZelda(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        // Anchored at both ends: only leading whitespace, an optional leading "the", the name, an
        // optional trailing ", the" and an optional suffix starting with ( or [ are allowed, so
        // any other subtitle fails.
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "^\\s*(the\\s+)?legend\\s+of\\s+zelda(,\\s*the)?\\s*([(\\[].*)?$", title);
    }

    // smb1
    public final boolean isOriginalMarioBros(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        // Same anchoring scheme: the name with an optional period, then only whitespace or a
        // suffix that starts with ( or [.
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "^\\s*super\\s+mario\\s+bros\\.?\\s*([(\\[].*)?$", title);
    }

    // albw
    public final boolean isLinkBetweenWorlds(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "link\\W+between\\W+worlds", title);
    }

    // msr
    public final boolean isSamusReturns(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        // \W+ needs at least one separator character between the two words.
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "samus\\W+returns", title);
    }

    // mzm
    public final boolean isZeroMission(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        // Either alternative suffices.
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "metroid\\W+zero\\W+mission|zero\\W+mission", title);
    }

    // mfusion
    public final boolean isMetroidFusion(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "metroid\\W+fusion", title);
    }

    // nsmbu
    public final boolean isNsmbuDeluxe(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "mario\\W*bros\\W*u\\W*deluxe", title);
    }

    // otherm
    public final boolean isMetroidOtherM(Object o) {
        Object result;
        boolean matches = false;
        String title = (String) o;
        // \b after m stops a match where m merely begins a longer word.
        return title != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "metroid\\W+other\\W*m\\b", title);
    }

    // ph
    public final boolean isPhantomHourglass(Object o) {
        final String s = (String)o;
        return s != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "phantom\\W*hourglass", s);
    }

    // st
    public final boolean isSpiritTracks(Object o) {
        final String s = (String)o;
        return s != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "spirit\\W*tracks", s);
    }

    // oracles
    public final boolean isOracleGame(Object o) {
        final String s = (String)o;
        // Either of the two suffix words after "of" passes.
        return s != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "oracle\\W+of\\W+(ages|seasons)", s);
    }

    // tmc
    public final boolean isMinishCap(Object o) {
        final String s = (String)o;
        return s != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "minish\\W*cap", s);
    }

    // zelda2
    public final boolean isZelda2(Object o) {
        final String s = (String)o;
        // The first branch needs ii or 2 right after the name, ending at a word boundary; the
        // second needs the name and, later in the title, the words adventure of link in that
        // order.
        return s != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "zelda\\W*(ii|2)\\b|zelda\\b.*\\badventure\\W+of\\W+link", s);
    }

    // mpr
    public final boolean isPrimeRemastered(Object o) {
        final String s = (String)o;
        // After the two words the title must either continue into remaster, which also covers
        // longer forms of that word, or end with only whitespace and an optional suffix starting
        // with ( or [, so a number or subtitle after them fails.
        return s != null && AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, "metroid\\W*prime(\\W*remaster|\\s*([(\\[].*)?$)", s);
    }
}

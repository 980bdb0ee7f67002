package unnamed;

import java.util.Map;
import java.util.Set;

import kotlin.Pair;

/**
 * Maps game keys to predicates and decides whether a game passes the check for a given product
 * code or title text id.
 */
public final class GameDetector {
    /**
     * Each value is invoked as a Transform and must yield a Boolean, because checkGame casts and
     * unboxes the result.
     */
    public final static Map primaryCheckers;
    /**
     * Consulted only for keys absent from primaryCheckers. Across both maps, GameIdMatcher entries
     * use trailing numbers 1 to 29 and GameTitleDispatchFunction entries 0 to 13, each number once
     * per class. Each number stays paired with the method name beside it.
     */
    public final static Map secondaryCheckers;
    /**
     * Twelve fixed codes, held as a set for membership tests.
     */
    public final static Set productCodes;
    public final static GamePattern majoraPattern;
    public final static GamePattern ocarinaPattern;
    public final static GamePattern windWakerPattern;

    static {
        // One shared instance is the receiver for every matcher built below, so it must exist
        // before either map is filled.
        GameDetector detector = new GameDetector();
        majoraPattern = new GamePattern("majora", 0);
        // The \s* between words accepts zero or more whitespace, so "ocarinaoftime" and "ocarina
        // of time" match as well as "ocarina of time".
        ocarinaPattern = new GamePattern("ocarina\\s*of\\s*time", 0);
        windWakerPattern = new GamePattern("wind\\s*waker", 0);
        productCodes = ArrayExtensions.toSet(new String[]{"SCUS-97124", "SCES-50361", "SCPS-15021", "SCPS-56003", "SCUS-97265", "SCES-51608",
                "SCPS-15057", "SCKA-20010", "SCUS-97330", "SCUS-97516", "SCKA-20040", "SCES-52460"});
        // Checkers applied to the product code
        primaryCheckers = SharedHelpers.pairsToMap(new Pair[]{
                new Pair("smg2", new GameIdMatcher(1, detector, GameDetector.class, "isSuperMarioGalaxy2", "isSuperMarioGalaxy2(Ljava/lang/String;)Z", 0, 2)),
                new Pair("jak", new GameIdMatcher(1, detector, GameDetector.class, "isJakAndDaxter", "isJakAndDaxter(Ljava/lang/String;)Z", 0, 3)),
                new Pair("sotc", new GameIdMatcher(1, detector, GameDetector.class, "isShadowOfTheColossus", "isShadowOfTheColossus(Ljava/lang/String;)Z", 0, 4)),
                new Pair("darkcloud", new GameIdMatcher(1, detector, GameDetector.class, "isDarkCloud", "isDarkCloud(Ljava/lang/String;)Z", 0, 5)),
                new Pair("darkchronicle", new GameIdMatcher(1, detector, GameDetector.class, "isDarkChronicle", "isDarkChronicle(Ljava/lang/String;)Z", 0, 6)),
                new Pair("ico", new GameIdMatcher(1, detector, GameDetector.class, "isIco", "isIco(Ljava/lang/String;)Z", 0, 7)),
                new Pair("galaxy", new GameIdMatcher(1, detector, GameDetector.class, "isSuperMarioGalaxy", "isSuperMarioGalaxy(Ljava/lang/String;)Z", 0, 8)),
                new Pair("sunshine", new GameIdMatcher(1, detector, GameDetector.class, "isSuperMarioSunshine", "isSuperMarioSunshine(Ljava/lang/String;)Z", 0, 9)),
                new Pair("echoes", new GameIdMatcher(1, detector, GameDetector.class, "isMetroidPrime2Echoes", "isMetroidPrime2Echoes(Ljava/lang/String;)Z", 0, 10)),
                new Pair("corruption", new GameIdMatcher(1, detector, GameDetector.class, "isMetroidPrime3", "isMetroidPrime3(Ljava/lang/String;)Z", 0, 1))});
        // Checkers applied to the title text
        secondaryCheckers = SharedHelpers.pairsToMap(new Pair[]{
                new Pair("tphd", new GameIdMatcher(1, detector, GameDetector.class, "isTwilightPrincessHd", "isTwilightPrincessHd(Ljava/lang/String;)Z", 0, 21)),
                new Pair("longshot", new GameTitleDispatchFunction(1, detector, GameDetector.class, "isOcarinaSwitch2", "isOcarinaSwitch2(Ljava/lang/String;)Z", 0, 2)),
                new Pair("wwhd", new GameTitleDispatchFunction(1, detector, GameDetector.class, "isWindWakerHd", "isWindWakerHd(Ljava/lang/String;)Z", 0, 7)),
                new Pair("shipwright", new GameTitleDispatchFunction(1, detector, GameDetector.class, "isOcarinaOfTime", "isOcarinaOfTime(Ljava/lang/String;)Z", 0, 8)),
                new Pair("twoship", new GameTitleDispatchFunction(1, detector, GameDetector.class, "isMajorasMask", "isMajorasMask(Ljava/lang/String;)Z", 0, 9)),
                new Pair("botw", new GameTitleDispatchFunction(1, detector, GameDetector.class, "isBotw", "isBotw(Ljava/lang/String;)Z", 0, 10)),
                new Pair("totk", new GameTitleDispatchFunction(1, detector, GameDetector.class, "isTotk", "isTotk(Ljava/lang/String;)Z", 0, 11)),
                new Pair("smo", new GameTitleDispatchFunction(1, detector, GameDetector.class, "isSmo", "isSmo(Ljava/lang/String;)Z", 0, 12)),
                new Pair("dread", new GameTitleDispatchFunction(1, detector, GameDetector.class, "isMetroidDread", "isMetroidDread(Ljava/lang/String;)Z", 0, 13)),
                new Pair("mp4", new GameIdMatcher(1, detector, GameDetector.class, "isMetroidPrime4", "isMetroidPrime4(Ljava/lang/String;)Z", 0, 11)),
                new Pair("sm3dw", new GameIdMatcher(1, detector, GameDetector.class, "isSuperMario3dWorld", "isSuperMario3dWorld(Ljava/lang/String;)Z", 0, 12)),
                new Pair("las", new GameIdMatcher(1, detector, GameDetector.class, "isLinksAwakening", "isLinksAwakening(Ljava/lang/String;)Z", 0, 13)),
                new Pair("sshd", new GameIdMatcher(1, detector, GameDetector.class, "isSkywardSwordHd", "isSkywardSwordHd(Ljava/lang/String;)Z", 0, 14)),
                new Pair("wonder", new GameIdMatcher(1, detector, GameDetector.class, "isSuperMarioWonder", "isSuperMarioWonder(Ljava/lang/String;)Z", 0, 15)),
                new Pair("eow", new GameIdMatcher(1, detector, GameDetector.class, "isEchoesOfWisdom", "isEchoesOfWisdom(Ljava/lang/String;)Z", 0, 16)),
                new Pair("sm64", new GameIdMatcher(1, detector, GameDetector.class, "isSuperMario64", "isSuperMario64(Ljava/lang/String;)Z", 0, 17)),
                new Pair("zelda3", new GameIdMatcher(1, detector, GameDetector.class, "isLinkToThePast", "isLinkToThePast(Ljava/lang/String;)Z", 0, 18)),
                new Pair("supermetroid", new GameIdMatcher(1, detector, GameDetector.class, "isSuperMetroid", "isSuperMetroid(Ljava/lang/String;)Z", 0, 19)),
                new Pair("smw", new GameIdMatcher(1, detector, GameDetector.class, "isSuperMarioWorld", "isSuperMarioWorld(Ljava/lang/String;)Z", 0, 20)),
                new Pair("zelda1", new GameIdMatcher(1, detector, GameDetector.class, "isOriginalZelda", "isOriginalZelda(Ljava/lang/String;)Z", 0, 22)),
                new Pair("smb1", new GameIdMatcher(1, detector, GameDetector.class, "isOriginalMarioBros", "isOriginalMarioBros(Ljava/lang/String;)Z", 0, 23)),
                new Pair("albw", new GameIdMatcher(1, detector, GameDetector.class, "isLinkBetweenWorlds", "isLinkBetweenWorlds(Ljava/lang/String;)Z", 0, 24)),
                new Pair("msr", new GameIdMatcher(1, detector, GameDetector.class, "isSamusReturns", "isSamusReturns(Ljava/lang/String;)Z", 0, 25)),
                new Pair("mzm", new GameIdMatcher(1, detector, GameDetector.class, "isZeroMission", "isZeroMission(Ljava/lang/String;)Z", 0, 26)),
                new Pair("mfusion", new GameIdMatcher(1, detector, GameDetector.class, "isMetroidFusion", "isMetroidFusion(Ljava/lang/String;)Z", 0, 27)),
                new Pair("nsmbu", new GameIdMatcher(1, detector, GameDetector.class, "isNsmbuDeluxe", "isNsmbuDeluxe(Ljava/lang/String;)Z", 0, 28)),
                new Pair("otherm", new GameIdMatcher(1, detector, GameDetector.class, "isMetroidOtherM", "isMetroidOtherM(Ljava/lang/String;)Z", 0, 29)),
                new Pair("ph", new GameTitleDispatchFunction(1, detector, GameDetector.class, "isPhantomHourglass", "isPhantomHourglass(Ljava/lang/String;)Z", 0, 0)),
                new Pair("st", new GameTitleDispatchFunction(1, detector, GameDetector.class, "isSpiritTracks", "isSpiritTracks(Ljava/lang/String;)Z", 0, 1)),
                new Pair("oracles", new GameTitleDispatchFunction(1, detector, GameDetector.class, "isOracleGame", "isOracleGame(Ljava/lang/String;)Z", 0, 3)),
                new Pair("tmc", new GameTitleDispatchFunction(1, detector, GameDetector.class, "isMinishCap", "isMinishCap(Ljava/lang/String;)Z", 0, 4)),
                new Pair("zelda2", new GameTitleDispatchFunction(1, detector, GameDetector.class, "isZelda2", "isZelda2(Ljava/lang/String;)Z", 0, 5)),
                new Pair("mpr", new GameTitleDispatchFunction(1, detector, GameDetector.class, "isPrimeRemastered", "isPrimeRemastered(Ljava/lang/String;)Z", 0, 6))});
        // The set of all game keys is built but not kept
        ArrayExtensions.toSet(new String[]{"smg2", "darkcloud", "darkchronicle", "ico", "smo", "jak", "sotc", "botw", "totk", "wwhd",
                "shipwright", "twoship", "galaxy", "sunshine", "echoes", "corruption", "tphd", "longshot", "dread",
                "mp4", "sshd", "sm64", "wonder", "sm3dw", "las", "eow", "zelda3", "supermetroid", "smw", "zelda1",
                "smb1", "albw", "msr", "mzm", "mfusion", "nsmbu", "otherm", "ph", "mpr", "st", "oracles", "tmc",
                "zelda2"});
    }

    // Games without a registered checker always pass.
    public final static boolean checkGame(String gameId, String productCode, String titleTextId) {
        // Lookup order matters: a key registered in both maps would only ever use its product-code
        // checker. The maps are raw, so the cast relies on only Transform values being registered.
        Transform checker = (Transform) primaryCheckers.get(gameId);
        Object checkResult;
        if(checker != null) {
            checkResult = checker.invoke(productCode);
        } else {
            // Only this path reads titleTextId; productCode is ignored here.
            Transform secondaryChecker = (Transform) secondaryCheckers.get(gameId);
            if(secondaryChecker == null) {
                return true;
            }
            checkResult = secondaryChecker.invoke(titleTextId);
        }
        // A null result makes unboxing throw NullPointerException, and a non-Boolean result makes
        // the cast throw ClassCastException.
        return (Boolean) checkResult;
    }
}

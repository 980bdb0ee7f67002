/*
 * Resolves a core id to a class loaded by reflection and registers that core with CoreRegistry.
 * Static initialization fills the id list, the alias map and two empty lists; registerCore then
 * reads aliasesById to build the class-name stems for one id. For each stem it tries the name
 * ending in CoreKt and then the one ending in Core. It calls a public no-argument register() when
 * the class has one, or else registers a CoreDescriptor read from the public static INSTANCE
 * field. The first success ends the search, and every miss or failure moves on to the next
 * candidate name.
 */
package unnamed;

import android.util.Log;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class CoreBootstrap {
    public static final CoreBootstrap INSTANCE;
    
    /**
     * Core ids in lowercase, the same form registerCore takes as canonicalId and appends as the
     * last package segment.
     */
    public static final List<String> coreNames;
    
    // Extra class-name stems probed for a core id, besides the capitalized id itself.
    public static final Map<String, List<String>> aliasesById;
    
    public static final ArrayList<String> registeredCores;
    
    public static final ArrayList<String> failedCores;
    
    static {
        INSTANCE = new CoreBootstrap();
        coreNames = CollectionsKt.listOf(new String[]{"primehack", "shipwright", "twoship", "wwhd", "jak", "sotc", "botw", "totk", "darkcloud", "darkchronicle", "ico", "smo", "galaxy", "sunshine", "echoes", "corruption", "tphd", "longshot", "dread", "mp4", "sshd", "sm64", "wonder", "sm3dw", "las", "eow", "zelda3", "supermetroid", "smw", "smg2", "zelda1", "smb1", "albw", "msr", "mzm", "mfusion", "nsmbu", "otherm", "ph", "mpr", "st", "oracles", "tmc", "zelda2"});
        
        // Each id maps to the stems tried before its capitalized form. Only primehack lists two,
        // and they are probed in the order given here.
        Pair[] pairArray = new Pair[23];
        List list = CollectionsKt.listOf(new String[]{"PrimeHack", "Primehack"});
        List variants = list;
        Pair entry = new Pair("primehack", variants);
        pairArray[0] = entry;
        list = CollectionsKt.listOf("Wwhd");
        variants = list;
        entry = new Pair("wwhd", variants);
        pairArray[1] = entry;
        list = CollectionsKt.listOf("Botw");
        variants = list;
        entry = new Pair("botw", variants);
        pairArray[2] = entry;
        list = CollectionsKt.listOf("Totk");
        variants = list;
        entry = new Pair("totk", variants);
        pairArray[3] = entry;
        list = CollectionsKt.listOf("DarkCloud");
        variants = list;
        entry = new Pair("darkcloud", variants);
        pairArray[4] = entry;
        list = CollectionsKt.listOf("DarkChronicle");
        variants = list;
        entry = new Pair("darkchronicle", variants);
        pairArray[5] = entry;
        list = CollectionsKt.listOf("Ico");
        variants = list;
        entry = new Pair("ico", variants);
        pairArray[6] = entry;
        list = CollectionsKt.listOf("Smo");
        variants = list;
        entry = new Pair("smo", variants);
        pairArray[7] = entry;
        list = CollectionsKt.listOf("Galaxy");
        variants = list;
        entry = new Pair("galaxy", variants);
        pairArray[8] = entry;
        list = CollectionsKt.listOf("Sunshine");
        variants = list;
        entry = new Pair("sunshine", variants);
        pairArray[9] = entry;
        list = CollectionsKt.listOf("Echoes");
        variants = list;
        entry = new Pair("echoes", variants);
        pairArray[10] = entry;
        list = CollectionsKt.listOf("Corruption");
        variants = list;
        entry = new Pair("corruption", variants);
        pairArray[11] = entry;
        list = CollectionsKt.listOf("Tphd");
        variants = list;
        entry = new Pair("tphd", variants);
        pairArray[12] = entry;
        list = CollectionsKt.listOf("Longshot");
        variants = list;
        entry = new Pair("longshot", variants);
        pairArray[13] = entry;
        list = CollectionsKt.listOf("Dread");
        variants = list;
        entry = new Pair("dread", variants);
        pairArray[14] = entry;
        list = CollectionsKt.listOf("Mp4");
        variants = list;
        entry = new Pair("mp4", variants);
        pairArray[15] = entry;
        list = CollectionsKt.listOf("Sshd");
        variants = list;
        entry = new Pair("sshd", variants);
        pairArray[16] = entry;
        list = CollectionsKt.listOf("Sm64");
        variants = list;
        entry = new Pair("sm64", variants);
        pairArray[17] = entry;
        list = CollectionsKt.listOf("Wonder");
        variants = list;
        entry = new Pair("wonder", variants);
        pairArray[18] = entry;
        list = CollectionsKt.listOf("Smg2");
        variants = list;
        entry = new Pair("smg2", variants);
        pairArray[19] = entry;
        // Capitalizing mfusion would only give Mfusion, so this entry adds the MFusion spelling.
        // Both are probed, MFusion first.
        list = CollectionsKt.listOf("MFusion");
        variants = list;
        entry = new Pair("mfusion", variants);
        pairArray[20] = entry;
        list = CollectionsKt.listOf("Nsmbu");
        variants = list;
        entry = new Pair("nsmbu", variants);
        pairArray[21] = entry;
        list = CollectionsKt.listOf("Otherm");
        variants = list;
        entry = new Pair("otherm", variants);
        pairArray[22] = entry;
        
        // Ids that are not keys here, such as shipwright or zelda3, fall back in registerCore to
        // their capitalized id as the only stem.
        aliasesById = Indices.mapOf(pairArray);
        registeredCores = new ArrayList();
        failedCores = new ArrayList();
        
        // Pairs ids with descriptive label strings. Its key set is not the same as aliasesById and
        // includes ids absent there, such as sm3dw and las.
        Pair[] overrideEntries = new Pair[39];
        Pair entryOverride = new Pair("primehack", "PrimeHack 1.0.9-22 (nebulos patches)");
        overrideEntries[0] = entryOverride;
        entryOverride = new Pair("wwhd", "WindWakerHD-Android-Plus 1.11.1 (nebulos)");
        overrideEntries[1] = entryOverride;
        entryOverride = new Pair("botw", "VelroLor (nebulos patches)");
        overrideEntries[2] = entryOverride;
        entryOverride = new Pair("totk", "TOTKDroid (nebulos patches)");
        overrideEntries[3] = entryOverride;
        entryOverride = new Pair("darkcloud", "Chronicle (Dark Cloud, nebulos patches)");
        overrideEntries[4] = entryOverride;
        entryOverride = new Pair("darkchronicle", "ChronicleTwo (Dark Chronicle PAL, nebulos patches)");
        overrideEntries[5] = entryOverride;
        entryOverride = new Pair("ico", "ico-pc (ICO, nebulos patches)");
        overrideEntries[6] = entryOverride;
        entryOverride = new Pair("smo", "Odyssey Recomp (nebulos patches)");
        overrideEntries[7] = entryOverride;
        entryOverride = new Pair("galaxy", "Nebula 2.0.0 (Super Mario Galaxy, nebulos patches)");
        overrideEntries[8] = entryOverride;
        entryOverride = new Pair("sunshine", "SMS PC port (Super Mario Sunshine, nebulos patches)");
        overrideEntries[9] = entryOverride;
        entryOverride = new Pair("echoes", "Metroid Prime 2 Echoes port 0.12.0 (nebulos patches)");
        overrideEntries[10] = entryOverride;
        entryOverride = new Pair("corruption", "metroidprime3staticrecomp 0.1.8 (nebulos patches)");
        overrideEntries[11] = entryOverride;
        entryOverride = new Pair("tphd", "twilight-princess-hd-recomp 1f208ec (nebulos patches)");
        overrideEntries[12] = entryOverride;
        entryOverride = new Pair("longshot", "Longshot 67efc4d (mac port, nebulos Android)");
        overrideEntries[13] = entryOverride;
        entryOverride = new Pair("dread", "Dread 2.1.0 on the Odyssey runtime (nebulos patches)");
        overrideEntries[14] = entryOverride;
        entryOverride = new Pair("mp4", "Prime 4 1.1.0 on the Odyssey runtime (nebulos patches)");
        overrideEntries[15] = entryOverride;
        entryOverride = new Pair("sm3dw", "3D World v65536 on the Odyssey runtime (nebulos patches)");
        overrideEntries[16] = entryOverride;
        entryOverride = new Pair("las", "Link's Awakening 1.0.0/1.0.1 on the Odyssey runtime (nebulos patches)");
        overrideEntries[17] = entryOverride;
        entryOverride = new Pair("eow", "Echoes of Wisdom 1.0.0 on the Odyssey runtime (nebulos patches)");
        overrideEntries[18] = entryOverride;
        entryOverride = new Pair("sshd", "Skyward Sword HD 1.0.1 on the Odyssey runtime (nebulos patches)");
        overrideEntries[19] = entryOverride;
        entryOverride = new Pair("sm64", "Ghostship 3.0.0 (Super Mario 64, nebulos patches)");
        overrideEntries[20] = entryOverride;
        entryOverride = new Pair("wonder", "Wonder 1.0.0 on the Odyssey runtime (nebulos patches)");
        overrideEntries[21] = entryOverride;
        entryOverride = new Pair("smg2", "Astral Italian 5.4.2 (Super Mario Galaxy 2, nebulos patches)");
        overrideEntries[22] = entryOverride;
        entryOverride = new Pair("zelda3", "zelda3 45a149d (nebulos patches)");
        overrideEntries[23] = entryOverride;
        entryOverride = new Pair("supermetroid", "sm c4b8c21 (nebulos patches)");
        overrideEntries[24] = entryOverride;
        entryOverride = new Pair("smw", "smw eae20c6 (nebulos patches)");
        overrideEntries[25] = entryOverride;
        entryOverride = new Pair("zelda1", "LegendOfZeldaNESRecomp e74111f (nebulos patches)");
        overrideEntries[26] = entryOverride;
        entryOverride = new Pair("smb1", "SuperMarioBrosNESRecomp de4218f (nebulos patches)");
        overrideEntries[27] = entryOverride;
        entryOverride = new Pair("albw", "albw-native-android 5598aa9 (US build)");
        overrideEntries[28] = entryOverride;
        entryOverride = new Pair("msr", "msr2ds 2.3.0 (nebulos patches)");
        overrideEntries[29] = entryOverride;
        entryOverride = new Pair("mzm", "metroid-zm-recomp b33c9df (nebulos patches)");
        overrideEntries[30] = entryOverride;
        entryOverride = new Pair("mfusion", "metroid-fs-recomp 62c52f4 (nebulos patches)");
        overrideEntries[31] = entryOverride;
        entryOverride = new Pair("nsmbu", "NSMBU Deluxe 32-bit port (nebulos)");
        overrideEntries[32] = entryOverride;
        entryOverride = new Pair("mpr", "PrimeRecomp 0.1.4 (nebulos patches)");
        overrideEntries[33] = entryOverride;
        entryOverride = new Pair("st", "spirit-tracks-recomp (nebulos patches)");
        overrideEntries[34] = entryOverride;
        entryOverride = new Pair("oracles", "oracles-decomp 1.0.13 (nebulos patches)");
        overrideEntries[35] = entryOverride;
        entryOverride = new Pair("tmc", "MinishCapRecomp 47e8dd5 (nebulos patches)");
        overrideEntries[36] = entryOverride;
        entryOverride = new Pair("zelda2", "NESRecomp 1eb733f (nebulos patches)");
        overrideEntries[37] = entryOverride;
        entryOverride = new Pair("ph", "phantom-hourglass-recomp (nebulos patches)");
        overrideEntries[38] = entryOverride;
        
        Indices.mapOf(overrideEntries);
    }

    /**
     * Returns true as soon as one candidate class registers the core, and false when none did;
     * both outcomes are logged under the CoreBootstrap tag. canonicalId must be non-null, because
     * concat throws on null. It is used verbatim as the package segment, so its case must match
     * the package.
     */
    public static boolean registerCore(String canonicalId) {
        String id = canonicalId;
        String modulePrefix = "com.sytanex.nebulos.core.".concat(canonicalId);
        // An id without aliases gets an empty list, so only its capitalized form is tried below.
        Object obj = aliasesById.get(id);
        if (obj == null) {
            obj = CollectionsKt.emptyList();
        }
        List aliasList = (List) obj;
        String capitalizedName = id;
        // Only the first character is upper-cased, using Locale.ROOT so the result does not vary
        // with the device locale. An empty id skips this step and stays empty.
        if (id.length() > 0) {
            String upper = String.valueOf(id.charAt(0)).toUpperCase(Locale.ROOT);
            capitalizedName = upper + id.substring(1);
        }
        // The capitalized id goes last, and distinct() drops it when an alias already spells it.
        // For example, primehack yields [PrimeHack, Primehack] and wwhd yields [Wwhd], so no class
        // name is probed twice.
        List aliasesWithCapitalized = CollectionsKt.plus(aliasList, capitalizedName);
        List<String> candidates = CollectionsKt.distinct(aliasesWithCapitalized);
        for (String alias : candidates) {
            // For wwhd this tries modulePrefix + ".WwhdCoreKt" and then modulePrefix +
            // ".WwhdCore". Both names for one stem are tried before the next stem.
            String[] classCandidates = new String[]{modulePrefix + "." + alias + "CoreKt", modulePrefix + "." + alias + "Core"};
            List<String> classNames = CollectionsKt.listOf(classCandidates);
            for (String className : classNames) {
                try {
                    // Class.forName also initializes the class, so a failing static initializer
                    // surfaces here as an Error. The Throwable branch below catches it, logs it
                    // and tries the next name.
                    Class<?> clazz = Class.forName(className);
                    // getMethods returns only public methods, inherited ones included, so a
                    // non-public register() is never found here.
                    Method[] methods = clazz.getMethods();
                    Method resolved = null;
                    int i = 0;
                    int n = methods.length;
                    // Prefer a no-argument register(); otherwise fall back to an INSTANCE descriptor.
                    while (i < n) {
                        Method method = methods[i];
                        String name = method.getName();
                        // Only the first public register() with zero parameters counts; overloads
                        // that take arguments are passed over.
                        if (Intrinsics.areEqual(name, "register") && method.getParameterCount() == 0) {
                            resolved = method;
                            break;
                        }
                        ++i;
                    }

                    if (resolved != null) {
                        // A static register() is invoked without a receiver. An instance method
                        // needs the object in the public static INSTANCE field, and if that field
                        // is absent, getField throws and the Throwable branch logs a warning.
                        Object instance = Modifier.isStatic(resolved.getModifiers())
                                ? null
                                : clazz.getField("INSTANCE").get(null);
                        // register() runs for its side effect and its return value is ignored. An
                        // exception it throws arrives wrapped in InvocationTargetException and is
                        // logged by the Throwable branch.
                        resolved.invoke(instance);
                        Log.i("CoreBootstrap", "registered " + id + " via " + className + ".register()");
                        return true;
                    }

                    // Without register(), the class must expose a CoreDescriptor through INSTANCE.
                    // A failed lookup is wrapped in Failure and then turned into null, so here a
                    // missing field is not logged and the next name is tried.
                    Object candidate;
                    try {
                        candidate = clazz.getField("INSTANCE").get(null);
                    } catch (Throwable failure) {
                        candidate = new Failure(failure);
                    }
                    if (candidate instanceof Failure) {
                        candidate = null;
                    }
                    // This also skips, without logging, a class whose INSTANCE exists but is not a
                    // CoreDescriptor.
                    if (!(candidate instanceof CoreDescriptor)) {
                        continue;
                    }
                    CoreDescriptor descriptor = (CoreDescriptor) candidate;
                    CoreRegistry.INSTANCE.register(descriptor);
                    Log.i("CoreBootstrap", "registered " + id + " via " + className + ".INSTANCE");
                    return true;
                } catch (ClassNotFoundException missing) {
                    continue;
                } catch (Throwable throwable) {
                    Log.w("CoreBootstrap", "core " + id + " failed to register via " + className, throwable);
                }
            }
        }
        // Reached once every candidate has missed or failed. The message says not present even
        // when warnings were logged above for classes that did exist.
        Log.i("CoreBootstrap", "core " + id + " not present");
        return false;
    }
}

/*
 * Walks storage folders to find ones that look like ROM collections or BIOS/firmware folders, and
 * counts the relevant files in each. findEmulatorFiles removes duplicate seed folders by canonical
 * path and collects candidate folders by name through collectCandidateDirs. It then counts ROM
 * files by extension under a shared entry budget, or counts key and firmware files.
 * pickBestCandidate drops repeated paths, prefers candidates that hold files, sorts them and
 * reports none, one or several matches. Static name sets decide which folder names match and which
 * folders are never entered.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

public final class EmulatorFileScanner {

    public static final kotlin.text.Regex bracketPattern = new kotlin.text.Regex("");

    /**
     * Words accepted as the first of two title parts of a ROM folder name in collectCandidateDirs.
     */
    public static final Set<String> romDirNames = ArraysKt.toSet(new String[]{"game", "games", "retro", "", "", "emulator", "emulation", "all", "console", "consoles", "gaming"});

    /**
     * A leading title part in this set is dropped before a BIOS folder name is matched, provided
     * more than one part remains.
     */
    public static final Set<String> platformNames = ArraysKt.toSet(new String[]{"", "", "", "playstation", "switch", "nintendo", "retro", "game", "", "emulator", "", "console", "all"});

    /**
     * A trailing title part in this set is dropped the same way for BIOS names.
     */
    public static final Set<String> fileDirNames = ArraysKt.toSet(new String[]{"files", "file", "folder", "dumps"});

    /**
     * Lowercased child names that collectCandidateDirs and collectMatchingFiles do not descend
     * into.
     */
    public static final LinkedHashSet<String> skippedDirNames;

    // Excluded folder names without the kept ones below, plus common media and trash folders.
    static {
        Set excludedNames = ExcludedDirs.names;
        Iterable keptNames = ArraysKt.toSet(new String[]{"bios", "firmware", "keys", "system", "", "user", "users"});
        Collection keptCollection;
        // keptNames comes from toSet, so it is used as is and the Set branch filters the excluded
        // names one by one; the other branches handle empty or non-set inputs.
        if (keptNames instanceof Collection) {
            keptCollection = (Collection) keptNames;
        } else {
            keptCollection = CollectionsKt.toList(keptNames);
        }
        Set remaining;
        if (keptCollection.isEmpty()) {
            remaining = CollectionsKt.toSet(excludedNames);
        } else if (keptCollection instanceof Set) {
            LinkedHashSet filtered = new LinkedHashSet<>();
            for (Object name : excludedNames) {
                if (!keptCollection.contains(name)) {
                    filtered.add(name);
                }
            }
            remaining = filtered;
        } else {
            LinkedHashSet filtered = new LinkedHashSet<>(excludedNames);
            filtered.removeAll(keptCollection);
            remaining = filtered;
        }
        // The cast relies on SetsKt.plus building a LinkedHashSet. Lookups compare against
        // lowercased names.
        skippedDirNames = (LinkedHashSet<String>) SetsKt.plus(remaining, ArraysKt.toSet(new String[]{"dcim", "pictures", "music", "movies", "podcasts", "alarms", "ringtones", "notifications", "audiobooks", "recordings", "thumbnails", "lost.dir", "", "data", "node_modules", "$rmtrash", "trash", ".trash"}));
    }

    /**
     * Counts prod.keys and title.keys files and firmware zips in dir and up to two folder levels
     * below it; depth 3 returns 0. Dot-named folders are skipped.
     */
    public static int countKeyFiles(File dir, int depth) {
        if (depth > 2) return 0;
        int count = 0;
        File[] files = dir.listFiles();
        // listFiles gives null for an unreadable or non-directory path, so that case counts as
        // empty.
        if (files == null) files = new File[0];
        for (File file : files) {
            if (file.isDirectory()) {
                if (!StringsKt.startsWith(file.getName(), ".", false)) {
                    count += countKeyFiles(file, depth + 1);
                }
            } else if (isKeysFile(file) || isFirmwareZip(file)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Depth-first search that records folders whose names fit the category, keyed by canonical
     * path. It stops at depth 5 or when isStale returns true. Children come through
     * ScanFileFilter(6) and are visited in ScanComparator(13) order.
     */
    public static void collectCandidateDirs(File dir, int depth, FolderKind category, LinkedHashMap<String, File> results, kotlin.jvm.functions.Function0 isStale) {
        if (depth >= 5 || (Boolean) isStale.invoke()) return;
        File[] children = dir.listFiles(new ScanFileFilter(6));
        if (children == null) return;
        if (children.length > 1) {
            ArraysKt.sortWith(children, new ScanComparator(13));
        }
        for (File child : children) {
            String childNameLower = child.getName().toLowerCase(Locale.ROOT);
            if (StringsKt.startsWith(childNameLower, ".", false)) continue;
            // Skipped names are still visited when looking for BIOS and the name is exactly bios.
            if (skippedDirNames.contains(childNameLower) && (category != FolderKind.BIOS || !childNameLower.equals("bios"))) continue;

            boolean match = false;
            // The case is chosen by the category's ordinal: 0 for ROMS and 1 for BIOS. Any other
            // kind calls ErrorLog.unreachable and abandons this folder.
            switch (category.ordinal()) {
                case 0: { // ROMS
                    String title = extractTitle(normalizeName(child.getName()));
                    if (title.length() != 0) {
                        List<String> parts = StringsKt.split(title, new char[]{}, false, 0);
                        Set<String> names = ArraysKt.toSet(new String[]{"", "roms", "romset", "romsets"});
                        // A one-part title must be in names or in the joined set. A two-part title
                        // needs a romDirNames word followed by a names word, so parts [games,
                        // roms] match.
                        match = parts.size() == 1
                                ? names.contains(title) || ArraysKt.toSet(new String[]{"gameroms", "retroroms", "myroms", "emuroms"}).contains(title)
                                : parts.size() == 2 && romDirNames.contains(parts.get(0)) && names.contains(parts.get(1));
                    }
                    break;
                }
                case 1: { // BIOS
                    String title = extractTitle(normalizeName(child.getName()));
                    boolean nameMatch = false;
                    if (title.length() != 0) {
                        ArrayList<String> parts = new ArrayList<>(StringsKt.split(title, new char[]{}, false, 0));
                        Set<String> names = ArraysKt.toSet(new String[]{"bios", "bioses", "firmware", "firmwares"});
                        // Drops one leading platform word and one trailing file-folder word, each
                        // only while more than one part remains, then needs a single bios or
                        // firmware word. For example, [nintendo, bios, files] becomes [bios] and
                        // matches.
                        if (parts.size() > 1 && platformNames.contains(CollectionsKt.first(parts))) {
                            parts.remove(0);
                        }
                        if (parts.size() > 1 && fileDirNames.contains(CollectionsKt.last(parts))) {
                            parts.remove(parts.size() - 1);
                        }
                        nameMatch = parts.size() == 1 && names.contains(parts.get(0));
                    }
                    // A folder also matches when its normalized name is one of the two listed
                    // names and countKeyFiles finds at least one file in it.
                    match = nameMatch
                            || (CommonUtils.areEqual(normalizeName(child.getName()), "system") || CommonUtils.areEqual(normalizeName(child.getName()), "")) && countKeyFiles(child, 0) > 0;
                    break;
                }
                default:
                    ErrorLog.unreachable();
                    return;
            }
            if (match) {
                // putIfAbsent keeps the first File found for a canonical path. A ROM match is not
                // searched further, while a BIOS match is still descended into.
                results.putIfAbsent(getCanonicalOrPath(child), child);
                if (category == FolderKind.ROMS) continue;
            }
            collectCandidateDirs(child, depth + 1, category, results, isStale);
        }
    }

    // budget[0] caps the entries visited over the whole walk; the flag tells that it ran out.
    public static Pair<Integer, Boolean> countMatchingFiles(File dir, int depth, Set<String> extensions, int[] budget) {
        File[] children = dir.listFiles();
        if (children == null) return new Pair<>(0, false);
        int count = 0;
        boolean truncated = false;
        for (File child : children) {
            // Every entry, file or folder, uses one unit of the budget before it is examined. Once
            // the budget goes negative, the count so far returns as truncated. Because the array
            // is shared, each caller up the stack also stops at its next entry.
            if (--budget[0] < 0) return new Pair<>(count, true);
            if (child.isDirectory()) {
                // Only folders below depth 4 that ExcludedDirs does not exclude are entered.
                // Extensions are compared lowercased and without the dot, so the set must hold
                // them that way.
                if (depth + 1 < 4 && !ExcludedDirs.isExcluded(child.getName())) {
                    Pair<Integer, Boolean> r = countMatchingFiles(child, depth + 1, extensions, budget);
                    count += r.getFirst();
                    truncated = truncated || r.getSecond().booleanValue();
                }
            } else if (extensions.contains(FilesKt.getExtension(child).toLowerCase(Locale.ROOT))) {
                count++;
            }
        }
        return new Pair<>(count, truncated);
    }

    /**
     * Returns the trimmed first group when bracketPattern matches the whole name; otherwise
     * returns the name unchanged.
     */
    public static String extractTitle(String name) {
        kotlin.text.MatchResult outerPattern = bracketPattern.matchEntire(name);
        String inner = null;
        if (outerPattern != null) {
            String r = outerPattern.getGroupValues().get(1);
            if (r != null) inner = StringsKt.trim(r).toString();
        }
        return inner != null ? inner : name;
    }

    /**
     * Lowercases with Locale.ROOT, replaces the matches of two patterns with a space, and trims
     * the ends.
     */
    public static String normalizeName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        String replaced = Pattern.compile("").matcher(lower).replaceAll(" ");
        return StringsKt.trim(Pattern.compile("").matcher(replaced).replaceAll(" ")).toString();
    }

    /**
     * True only for regular files named prod.keys or title.keys, ignoring case.
     */
    public static boolean isKeysFile(File file) {
        if (file.isFile()) {
            String lower = file.getName().toLowerCase(Locale.ROOT);
            return lower.equals("prod.keys") || lower.equals("title.keys");
        }
        return false;
    }

    /**
     * True for regular files with a zip extension in any case whose names contain firmware,
     * ignoring case.
     */
    public static boolean isFirmwareZip(File file) {
        return file.isFile() && FilesKt.getExtension(file).equalsIgnoreCase("zip") && StringsKt.contains(file.getName(), "firmware", true);
    }

    /**
     * Seed folders are deduplicated by canonical path in first-seen order, and any that are not
     * directories are skipped. Each candidate found becomes a FolderCandidate holding its path and
     * file count.
     */
    public static ArrayList<FolderCandidate> findEmulatorFiles(ArrayList<File> dirs, FolderKind category, Set<String> romExtensions) {
        // The walk polls StopCondition(12) to end the search early.
        kotlin.jvm.functions.Function0 stopSearching = new StopCondition(12);
        LinkedHashMap<String, File> candidateDirs = new LinkedHashMap<>();
        ArrayList<File> seedDirs = new ArrayList<>();
        HashSet<String> seenPaths = new HashSet<>();
        for (File item : dirs) {
            String path = getCanonicalOrPath(item);
            if (seenPaths.add(path)) seedDirs.add(item);
        }
        for (File seed : seedDirs) {
            if (seed.isDirectory()) {
                collectCandidateDirs(seed, 0, category, candidateDirs, stopSearching);
            }
        }
        ArrayList<FolderCandidate> results = new ArrayList<>();
        for (File dir : candidateDirs.values()) {
            if (category == FolderKind.ROMS) {
                // Each ROM folder gets a fresh budget of 4000 entries; the flag shows that the
                // count was cut short.
                Pair<Integer, Boolean> counts = countMatchingFiles(dir, 0, romExtensions, new int[]{4000});
                int count = counts.getFirst();
                boolean truncated = counts.getSecond().booleanValue();
                results.add(new FolderCandidate(Objects.requireNonNull(dir.getPath()), count, truncated));
            } else {
                // BIOS candidates count key and firmware files and are never marked truncated.
                int count = countKeyFiles(dir, 0);
                results.add(new FolderCandidate(Objects.requireNonNull(dir.getPath()), count, false));
            }
        }
        return results;
    }

    /**
     * Walks like collectCandidateDirs but tests the raw child name with nameMatcher. A match is
     * recorded and not entered. Any other child is searched unless it is dot-named or skipped,
     * with no bios exception, down to depth 5 or until shouldStop returns true.
     */
    public static final void collectMatchingFiles(kotlin.jvm.functions.Function0 shouldStop, kotlin.jvm.functions.Function1 nameMatcher, LinkedHashMap<String, File> results, File dir, int depth) {
        if (depth >= 5 || (Boolean)shouldStop.invoke()) return;
        File[] children = dir.listFiles(new ScanFileFilter(7));
        if (children == null) return;
        if (children.length > 1) {
            ArraysKt.sortWith(children, new ScanComparator(12));
        }
        for (File child : children) {
            String childNameLower = child.getName().toLowerCase(Locale.ROOT);
            if ((Boolean) nameMatcher.invoke(child.getName())) {
                results.putIfAbsent(getCanonicalOrPath(child), child);
            } else if (!StringsKt.startsWith(childNameLower, ".", false) && !skippedDirNames.contains(childNameLower)) {
                collectMatchingFiles(shouldStop, nameMatcher, results, child, depth + 1);
            }
        }
    }

    /**
     * Returns the canonical path, or getPath() if getCanonicalPath throws. Callers use this value
     * as the key that merges different paths to one folder.
     */
    public static String getCanonicalOrPath(File file) {
        Object result;
        try {
            result = file.getCanonicalPath();
        } catch (Throwable t) {
            result = new Failure(t);
        }
        String path = file.getPath();
        return (String) (result instanceof Failure ? path : result);
    }

    /**
     * Keeps the first candidate for each path, then narrows to those with fileCount above 0 unless
     * none have any. It sorts with ChainedComparator layers around ScanComparator(11).
     */
    public static FolderMatch pickBestCandidate(ArrayList<FolderCandidate> details) {
        HashSet<String> seen = new HashSet();
        ArrayList<FolderCandidate> unique = new ArrayList();
        Iterator it = details.iterator();
        while (it.hasNext()) {
            FolderCandidate d = (FolderCandidate) it.next();
            if (seen.add(d.path)) unique.add(d);
        }
        ArrayList<FolderCandidate> withFiles = new ArrayList();
        Iterator it2 = unique.iterator();
        while (it2.hasNext()) {
            FolderCandidate d = (FolderCandidate) it2.next();
            if (d.fileCount > 0) withFiles.add(d);
        }
        ArrayList<FolderCandidate> pool = withFiles.isEmpty()? unique: withFiles;
        ScanComparator baseComparator = new ScanComparator(11);
        ChainedComparator innerComparator = new ChainedComparator(0, baseComparator);
        List<FolderCandidate> sorted = CollectionsKt.sortedWith(pool, new ChainedComparator(1, innerComparator));
        // Zero candidates give NoFolderMatch, one gives SingleFolderMatch, and more give
        // MultipleFolderMatches holding the sorted list.
        switch(sorted.size()) {
            case 0: return NoFolderMatch.INSTANCE;
            case 1: return new SingleFolderMatch(sorted.get(0));
            default: return new MultipleFolderMatches(sorted);
        }
    }
}

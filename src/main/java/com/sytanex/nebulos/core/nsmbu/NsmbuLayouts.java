package com.sytanex.nebulos.core.nsmbu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import unnamed.ArrayUtils;
import unnamed.Encodings;
import unnamed.Messages;
import unnamed.SetUtils;
import unnamed.StringUtils;

/**
 * Patches the NSMBU layout archive: listed panes are moved up or down, wide panes are scaled, and the rebuilt
 * {@code Layout.pack} is cached next to a version stamp.
 */
public final class NsmbuLayouts {

    /** First part of the version stamp written next to the patched archive. */
    private static final String VERSION = "1";

    /** How far a pane listed in {@link #UP} or {@link #DOWN} is moved. */
    private static final double EDGE = 120.0;

    /** Scale factor for panes that are widened or scaled. */
    private static final double GROW = 4.0 / 3.0;

    /**
     * The constructor sets no state, and every member below works only on its arguments and the
     * static tables.
     */
    public static final NsmbuLayouts INSTANCE = new NsmbuLayouts();

    /** The panes moved up, per layout, keyed by the layout's {@code .szs} name. */
    private static final Map<String, List<String>> UP = MapsKt.mapOf(
            new Pair<String, List<String>>("GameScene", CollectionsKt.listOf(new String[]{
                    "N_Scroll_00",
                    "N_ZankiAll_00",
                    "N_Coin_00",
                    "N_TimerScore_00",
                    "N_VSPlayer_00",
                    "N_FreeZanki_00",
                    "N_Light_00",
                    "Pa_ModelPlayIndex_00"
            })),
            new Pair<String, List<String>>("CourseSelectScene", CollectionsKt.listOf(new String[]{
                    "N_WorldCourse_00",
                    "N_CourseName_00",
                    "N_StarCoinNum_00",
                    "N_MiddleFlag_00",
                    "N_Zanki_00",
                    "N_Menu_00",
                    "N_Zoom_00"
            }))
    );

    /** The panes moved down, per layout. */
    private static final Map<String, List<String>> DOWN = MapsKt.mapOf(
            new Pair<String, List<String>>("GameScene", CollectionsKt.listOf("Pa_Cancel_00")),
            new Pair<String, List<String>>("CourseSelectScene", CollectionsKt.listOf(new String[]{
                    "N_Camera_00",
                    "N_Item_00",
                    "N_Return_00"
            })),
            new Pair<String, List<String>>("SaveDataSelect", CollectionsKt.listOf("N_Return_00")),
            new Pair<String, List<String>>("PlayerNumSelect", CollectionsKt.listOf("Pa_ReturnBtn_00")),
            new Pair<String, List<String>>("CharacterSelect", CollectionsKt.listOf("Pa_Return_00")),
            new Pair<String, List<String>>("TitleMarioPlusLuigi", CollectionsKt.listOf(new String[]{
                    "T_Nintendo_00",
                    "T_Ver_00"
            }))
    );

    /** Panes that are moved only at the given nesting depth, keyed by {@code layout/pane}. */
    private static final Map<String, Integer> ONLY_DEPTH = MapsKt.mapOf(
            new Pair<String, Integer>("CourseSelectScene/N_StarCoinNum_00", 2),
            new Pair<String, Integer>("CourseSelectScene/N_Zanki_00", 2)
    );

    /** Panes to scale instead of move, per layout. */
    private static final Map<String, List<String>> SCALE = MapsKt.mapOf(
            new Pair<String, List<String>>("SelectBG", CollectionsKt.listOf(new String[]{
                    "N_Sky_00",
                    "N_Sky_01"
            }))
    );

    /** Layouts whose {@code P_Capture_00} pane gets a taller size. */
    private static final Set<String> CAPTURES = ArraysKt.toSet(new String[]{
            "PauseGame",
            "CmnWindow",
            "ChallengeSelectWindow",
            "RecordList"
    });

    /** The real pane records in a layout (not the {@code pas1}/{@code pae1} markers). */
    private static final Set<String> PANES = ArraysKt.toSet(new String[]{
            "pan1", "txt1", "pic1", "wnd1", "bnd1", "prt1", "ali1", "scr1", "cpt1"
    });

    /**
     * Private, so INSTANCE is the only instance.
     */
    private NsmbuLayouts() {}

    /**
     * Builds the patched {@code Layout.pack} into {@code outDir} unless one built from a ROM of the same length
     * is already there.
     */
    public final void ensure(File romDir, File outDir, Function0<kotlin.Unit> status) throws IOException {
        // The output mirrors the path the data is read from inside the image.
        File out = new File(outDir, "romfs/Pack/Layout.pack");
        File versionFile = new File(outDir, "version");
        // The stamp pairs the patch version with the ROM's length.
        String expected = VERSION + " " + romDir.length();
        // Skip the rebuild when the output exists and carries the same stamp.
        if (out.isFile() && versionFile.isFile() && FilesKt.readText(versionFile, Charsets.UTF_8).equals(expected)) return;

        // status runs only when a rebuild is about to happen, never on the early return.
        status.invoke();
        // With the stamp gone before the rebuild, a build that fails or stops halfway leaves no
        // matching stamp, so the next call rebuilds instead of keeping a partial file.
        versionFile.delete();
        byte[] rebuilt = build(readRomFile(romDir, "Pack/Layout.pack"));
        File parent = out.getParentFile();
        if (parent != null) parent.mkdirs();
        FilesKt.writeBytes(out, rebuilt);
        // The stamp is written last, only after the archive bytes are on disk.
        FilesKt.writeText(versionFile, expected, Charsets.UTF_8);
    }

    /**
     * raw is the whole pack. Patched copies go into a map by entry index, and every other entry is
     * copied verbatim during the repack.
     */
    private byte[] build(byte[] raw) throws IOException {
        ByteBuffer packHdr = littleEndian(raw);
        // Pack entry offsets are absolute in raw, since sarc is called at offset 0.
        List<Entry> packEntries = sarc(packHdr, 0);

        Map<Integer, byte[]> patched = new HashMap<>(); // pack entry index -> rebuilt (compressed) .szs
        Set<String> touched = new HashSet<>();
        for (Entry e : packEntries) {
            if (!StringsKt.startsWith(e.getName(), "Layout/", false) || !StringsKt.endsWith(e.getName(), ".szs", false)) continue;
            // The layout key is the second path segment passed through StringUtils.prefixBefore
            // with '.'; it is matched against the keys of UP, DOWN, SCALE and CAPTURES.
            String layout = StringUtils.prefixBefore(StringsKt.split(e.getName(), new char[]{'/'}, false, 0).get(1), '.');
            // b wraps szs, so the patch methods edit szs in place and it already holds every
            // change when it is recompressed.
            byte[] szs = unyaz0(ArrayUtils.copyRange(e.getAt(), raw, e.getAt() + e.getSize()));
            ByteBuffer b = littleEndian(szs);
            // Entries of nested .arc archives are listed in place of the archive itself.
            List<Entry> layoutEntries = new ArrayList<>();
            // sarc adds the nested archive's own offset, so inner offsets are absolute within szs
            // and the patch methods can address b directly.
            for (Entry inner : sarc(b, 0)) {
                layoutEntries.addAll(StringsKt.endsWith(inner.getName(), ".arc", false) ? sarc(b, inner.getAt()) : CollectionsKt.listOf(inner));
            }
            // A fresh map per .szs, so enlargement factors never carry over from one layout to
            // another.
            Map<String, double[]> captures = new HashMap<>(); // widened pane name -> {x, y} factors, for its animations
            int edits = 0;
            // Layouts must run before animations: patchAnimation applies the factors patchLayout
            // stores in captures, so swapping the two loops would leave the size tracks of
            // enlarged panes unscaled.
            for (Entry inner : layoutEntries) {
                if (Intrinsics.areEqual(inner.getName(), "blyt/" + layout + ".bflyt")) {
                    edits += patchLayout(layout, b, inner.getAt(), captures);
                }
            }
            for (Entry inner : layoutEntries) {
                if (StringsKt.endsWith(inner.getName(), ".bflan", false)) {
                    edits += patchAnimation(layout, b, inner.getAt(), captures);
                }
            }
            if (edits > 0) {
                // Big-endian read (the ByteBuffer default) of the original Yaz0 header's word at
                // +8; yaz0 writes it unchanged into the new header.
                int yaz0Size = ByteBuffer.wrap(raw).getInt(e.getAt() + 8);
                // Only layouts with at least one edit are recompressed; the others keep their
                // original compressed bytes.
                patched.put(e.getIndex(), yaz0(szs, yaz0Size));
                touched.add(layout);
            }
        }
        // Every layout named in UP, DOWN or SCALE must have been edited. Otherwise the archive is
        // not the expected one, and report throws with that message instead of building a pack.
        LinkedHashSet<String> expected = SetUtils.union(SetUtils.union(UP.keySet(), (Iterable) DOWN.keySet()), (Iterable) SCALE.keySet());
        if (!expected.isEmpty()) {
            Iterator<String> it = expected.iterator();
            while (it.hasNext()) {
                if (!touched.contains(it.next())) {
                    Messages.report("the game's layouts are not the expected ones");
                    return null;
                }
            }
        }

        // Repack: keep everything before the data, write every entry aligned like its original offset (at most
        // 0x2000), then point the entry table at the new spans.
        int entriesBase = readU16(packHdr, 4) + 12;
        // Everything before the data start (header, entry table, names) is copied as is; only the
        // offset fields are rewritten afterwards.
        int dataStart = packHdr.getInt(12);
        ByteArrayOutputStream body = new ByteArrayOutputStream(raw.length + 1_000_000);
        body.write(raw, 0, dataStart);

        // Two slots per entry index, start and end, both relative to dataStart as the table stores
        // them.
        int[] offsets = new int[packEntries.size() * 2];
        for (Entry e : CollectionsKt.sortedWith(packEntries, new Comparator<Entry>() { // by offset, so the repack preserves physical order
                    @Override public final int compare(Entry a, Entry b) {
                        return Integer.valueOf(a.getAt()).compareTo(b.getAt());
                    }
                })) {
            // The lowest set bit of the original absolute offset gives its alignment, capped at
            // 0x2000; e.g. an entry at 0x3400 gets 0x400, and one at 0x10000 gets 0x2000.
            int align = Math.min(e.getAt() & -e.getAt(), 0x2000);
            while (body.size() % align != 0) body.write(0);
            byte[] replacement = patched.get(e.getIndex());
            // Slots are picked by entry index, not by sorted position, so the table keeps its
            // original order.
            offsets[e.getIndex() * 2] = body.size() - dataStart;
            if (replacement != null) body.write(replacement);
            else body.write(raw, e.getAt(), e.getSize());
            offsets[e.getIndex() * 2 + 1] = body.size() - dataStart;
        }

        byte[] out = body.toByteArray();
        ByteBuffer bb = littleEndian(out);
        for (int i = 0; i < packEntries.size(); i++) {
            // Only the start and end fields at +8 and +12 change; the name field at +4 still
            // points into the copied name table.
            int rec = entriesBase + i * 16;
            bb.putInt(rec + 8, offsets[i * 2]);
            bb.putInt(rec + 12, offsets[i * 2 + 1]);
        }
        // The header's word at +8 holds the total file size.
        bb.putInt(8, out.length);
        return out;
    }

    /**
     * Walks the sections of the layout file at lytOffset, edits pane records in place and returns
     * the edit count. captures receives {x, y} factors for each enlarged pane, keyed by pane name.
     */
    private int patchLayout(String layout, ByteBuffer b, int lytOffset, Map<String, double[]> captures) {
        // Section data begins after the file header, whose size is the 16-bit field at +6.
        int layoutData = lytOffset + readU16(b, lytOffset + 6);
        int sections = readU16(b, lytOffset + 16);
        int edits = 0;
        // Nesting depth, tracked by the pas1/pae1 markers.
        int depth = 0;

        int p = layoutData;
        for (int i = 0; i < sections; i++) {
            String tag = tag(b, p);
            int sectionSize = b.getInt(p + 4);

            if (PANES.contains(tag)) {
                // Pane record fields used here: the name (up to 24 bytes) at +12, the translation
                // float shifted at +48, scale at +68/+72 and size at +76/+80.
                String pane = cstring(b, p + 12, 24);
                float w = b.getFloat(p + 68);
                float h = b.getFloat(p + 72);
                float paneW = b.getFloat(p + 76);
                float paneH = b.getFloat(p + 80);

                int xyOff = p + 48;
                // Panes listed in ONLY_DEPTH move only at that depth; all others move at any depth.
                Integer onlyAt = ONLY_DEPTH.get(layout + "/" + pane);
                // Without an ONLY_DEPTH entry the right side is depth itself, so the test always
                // passes. E.g. CourseSelectScene/N_Zanki_00 moves only while exactly two pas1
                // blocks are open.
                if (depth == (onlyAt != null ? onlyAt.intValue() : depth)) {
                    List<String> ups = UP.get(layout);
                    if (ups != null && ups.contains(pane)) {
                        add(b, xyOff, EDGE); // UP = positive Y
                        edits++;
                    }
                    List<String> downs = DOWN.get(layout);
                    if (downs != null && downs.contains(pane)) {
                        add(b, xyOff, -EDGE);
                        edits++;
                    }
                }

                // The three branches are exclusive and tried in this order, so a SCALE pane is
                // never also widened, and the third test leaves every SCALE layout out of
                // widening.
                List<String> scales = SCALE.get(layout);
                if (scales != null && scales.contains(pane)) {
                    b.putFloat(p + 68, (float) (w * GROW)); // scale_x
                    b.putFloat(p + 72, (float) (h * GROW)); // scale_y
                    edits++;
                } else if (CAPTURES.contains(layout) && Intrinsics.areEqual(pane, "P_Capture_00")) {
                    // Only the height of P_Capture_00 grows; nothing goes into captures, so its
                    // animations stay as they are.
                    b.putFloat(p + 80, (float) (paneH * GROW));
                    edits++;
                } else if (!SCALE.containsKey(layout) && (Intrinsics.areEqual(tag, "pic1") || Intrinsics.areEqual(tag, "wnd1")) && !StringsKt.contains(pane, "Capture", false)
                        && paneW >= 1270.0f && paneH >= 640.0f && paneH <= 760.0f && Math.abs(w - 1.0) < 0.01 && Math.abs(h - 1.0) < 0.01) {
                    // An unscaled screen-sized picture or window: make it taller (pictures also wider) and keep the
                    // factors for its animations.
                    boolean indirect = Intrinsics.areEqual(tag, "wnd1");
                    b.putFloat(p + 76, (float) (paneW * (indirect ? 1 : GROW))); // width
                    b.putFloat(p + 80, (float) (paneH * GROW)); // height
                    // The {x, y} order matters: patchAnimation indexes the array with target - 8.
                    // E.g. a 1280 x 720 picture with scale 1 becomes 1706.67 x 960 and stores
                    // {4/3, 4/3}; a window becomes 1280 x 960 and stores {1, 4/3}.
                    captures.put(pane, new double[]{indirect ? 1.0 : GROW, GROW});
                    edits++;
                }
            } else if (Intrinsics.areEqual(tag, "pas1")) {
                // pas1 opens a child list and pae1 closes it; depth counts the lists currently
                // open.
                depth++;
            } else if (Intrinsics.areEqual(tag, "pae1")) {
                depth--;
            }
            // The section size includes its header, so p lands on the next tag; marker sections
            // are stepped over the same way.
            p += sectionSize;
        }
        return edits;
    }

    /**
     * Shifts the translate-Y keys (target 1) of moved panes and scales the size keys (targets 8 and 9) of
     * widened panes.
     */
    private int patchAnimation(String layout, ByteBuffer b, int oldOffset, Map<String, double[]> captures) {
        // Same header layout as a layout file: section data follows the 16-bit header size at +6,
        // and the section count is at +16.
        int animationData = oldOffset + readU16(b, oldOffset + 6);
        int groups = readU16(b, oldOffset + 16);
        int edits = 0;
        int g = animationData;
        for (int i = 0; i < groups; i++) {
            int groupSize = b.getInt(g + 4);
            // Only pai1 sections hold per-pane animation; every other section is stepped over by
            // its size.
            if (Intrinsics.areEqual(tag(b, g), "pai1")) {
                int infoCount = readU16(b, g + 14);
                // Offsets in pai1 are relative to the section start g, both for the entry offset
                // table found at +16 and for each entry it lists.
                int base = g + b.getInt(g + 16);
                for (int u = 0; u < infoCount; u++) {
                    int entry = g + b.getInt(base + u * 4);
                    // Entry layout: pane name up to 28 bytes, group-count byte at +28, group
                    // offsets from +32 relative to the entry.
                    String pane = cstring(b, entry, 28);
                    List<String> ups = UP.get(layout);
                    int upDir = ups != null && ups.contains(pane) ? 1 : 0;
                    List<String> downs = DOWN.get(layout);
                    int downDir = downs != null && downs.contains(pane) ? -1 : 0;
                    // UP wins for a pane listed in both maps, so dir is +1, -1 or 0.
                    int dir = upDir != 0 ? upDir : downDir;
                    double[] scaleF = captures.get(pane);
                    // Panes that are neither moved nor enlarged are skipped before any track is
                    // read.
                    if (dir == 0 && scaleF == null) continue;
                    int trackCount = readU8(b, entry + 28);
                    for (int t = 0; t < trackCount; t++) {
                        int trackGroup = entry + b.getInt(entry + 32 + t * 4);
                        // Only FLPA groups are edited; groups with any other tag are left alone.
                        if (!Intrinsics.areEqual(tag(b, trackGroup), "FLPA")) continue;
                        int tracks = readU8(b, trackGroup + 4);
                        for (int k = 0; k < tracks; k++) {
                            int track = trackGroup + b.getInt(trackGroup + 8 + k * 4);
                            // Track header: target byte at +1, curve type at +2, key count at +4,
                            // key data offset at +8 relative to the track.
                            int target = readU8(b, track + 1);
                            int animFrames = readU16(b, track + 4);
                            int dataRel = b.getInt(track + 8);
                            boolean flatXy = dir != 0 && target == 1;
                            boolean captureScl = target == 8 || target == 9;
                            // A track is edited only if it is target 1 of a moved pane or target
                            // 8/9 of a pane in captures; size tracks of panes that were only moved
                            // are skipped.
                            if (!flatXy && (!captureScl || scaleF == null)) continue;
                            // Curve type 2 keys are 12 bytes, all others 8, and the float at +4 of
                            // each key is the one changed.
                            int frameSize = readU8(b, track + 2) == 2 ? 12 : 8;
                            for (int f = 0; f < animFrames; f++) {
                                int pos = track + dataRel + f * frameSize + 4;
                                if (flatXy) {
                                    add(b, pos, dir * EDGE);
                                } else {
                                    // scaleF[0] applies to target 8 and scaleF[1] to target 9;
                                    // e.g. a widened window's target-9 key of 720 becomes 960,
                                    // while its target-8 keys are multiplied by 1.
                                    b.putFloat(pos, (float) (b.getFloat(pos) * scaleF[target - 8]));
                                }
                            }
                            // Counted per edited track, so a track with zero keys still counts as
                            // an edit.
                            edits++;
                        }
                    }
                }
            }
            g += groupSize;
        }
        return edits;
    }

    /**
     * Adds in double, then rounds back to a 32-bit float in the same slot, using b's byte order
     * (little-endian for every buffer this class builds).
     */
    private void add(ByteBuffer b, int offset, double delta) {
        b.putFloat(offset, (float) (b.getFloat(offset) + delta));
    }

    /**
     * Decodes Yaz0: the big-endian size at +4 fixes the output length, and data starts at 0x10.
     * Each flag byte covers eight items, high bit first; a set bit means one literal byte and a
     * clear bit means a back-reference.
     */
    private byte[] unyaz0(byte[] src) {
        int destLen = ByteBuffer.wrap(src).getInt(4);
        byte[] dst = new byte[destLen];
        int in = 0x10;
        int out = 0;
        int mask = 0;
        int flags = 0;
        // Stops exactly at destLen, so unused flag bits in the last group are ignored.
        while (out < destLen) {
            if (mask == 0) {
                flags = src[in] & 0xFF;
                in++;
                mask = 0x80;
            }
            if ((flags & mask) != 0) {
                dst[out++] = src[in++];
            } else {
                int b1 = src[in++] & 0xFF;
                int b2 = src[in++] & 0xFF;
                // 12-bit distance plus one, so 1 to 4096 back. E.g. bytes 0x32 0x05 give distance
                // 0x205 + 1 = 518 and length 3 + 2 = 5.
                int distance = ((b1 & 0x0F) << 8 | b2) + 1;
                int length = b1 >> 4;
                if (length == 0) {
                    // A zero high nibble means a third byte carries the length minus 0x12, giving
                    // 18 to 273.
                    length = (src[in++] & 0xFF) + 0x12;
                } else {
                    length += 2;
                }
                for (int i = 0; i < length; i++) {
                    // Copies byte by byte, so a run whose distance is shorter than its length
                    // repeats freshly written output.
                    dst[out] = dst[out - distance];
                    out++;
                }
            }
            mask >>= 1;
        }
        return dst;
    }

    /** Compresses to Yaz0 with a hash-chain matcher that tries up to 48 earlier positions per match. */
    private byte[] yaz0(byte[] src, int alignment) {
        int n = src.length;
        // The worst case is all literals: n bytes plus one flag byte per eight, plus the 0x10
        // header; the second 0x10 covers rounding up the last flag byte.
        byte[] dst = new byte[n + n / 8 + 0x10 + 0x10];
        System.arraycopy("Yaz0".getBytes(Encodings.TEXT), 0, dst, 0, 4);
        // Header fields are big-endian: the decompressed size at +4 and the caller's word at +8.
        ByteBuffer.wrap(dst).putInt(4, n).putInt(8, alignment);
        int out = 0x10;
        int src2 = 0;
        // head maps each 3-byte key to its latest position; prev links a position to the previous
        // one with the same key, in a 4096-slot ring indexed by pos & 0xFFF.
        Map<Integer, Integer> head = new HashMap<>(65536);
        int[] prev = new int[4096];

        while (src2 < n) {
            int flagPos = out;
            out++;
            int flags = 0;
            for (int bit = 0; bit < 8 && src2 < n; bit++) {
                int bestLen = 0;
                int bestDist = 0;
                if (src2 + 3 <= n) {
                    int candidate = head.getOrDefault(key(src, src2), -1);
                    // The longest encodable match is 0xFF + 0x12 = 273 bytes, cut to the input
                    // that remains.
                    int maxLen = Math.min(0xFF + 0x12, n - src2);
                    int chain = 0x30;
                    // Distances over 0x1000 cannot be stored in the 12-bit field, and the chain
                    // walk stops after 48 candidates.
                    while (candidate >= 0 && src2 - candidate <= 0x1000 && chain-- > 0) {
                        // Checking the byte at bestLen first skips candidates that cannot beat the
                        // current best.
                        if (bestLen < maxLen && src[candidate + bestLen] == src[src2 + bestLen]) {
                            int len = 0;
                            while (len < maxLen && src[candidate + len] == src[src2 + len]) len++;
                            if (len > bestLen) {
                                bestLen = len;
                                bestDist = src2 - candidate;
                                // A match of maxLen cannot be beaten, so the search ends.
                                if (bestLen == maxLen) break;
                            }
                        }
                        // Only follow the chain backwards; a stale slot may point forward.
                        int next = prev[candidate & 0xFFF];
                        if (next >= candidate) break;
                        candidate = next;
                    }
                }
                // Lengths under 3 have no encoding, so such positions go out as literals with
                // their flag bit set.
                if (bestLen >= 3) {
                    int d = bestDist - 1;
                    // Lengths of 18 and up use the three-byte form with a zero nibble; e.g. length
                    // 40 at distance 100 writes 0x00, 0x63, 0x16.
                    if (bestLen >= 0x12) {
                        dst[out++] = (byte) (d >> 8);
                        dst[out++] = (byte) d;
                        dst[out++] = (byte) (bestLen - 0x12);
                    } else {
                        // Short form: the high nibble is length - 2 and the low 12 bits are
                        // distance - 1; e.g. length 5 at distance 518 writes 0x32, 0x05, which
                        // unyaz0 reads back as the same pair.
                        dst[out++] = (byte) (((bestLen - 2) << 4) | (d >> 8));
                        dst[out++] = (byte) d;
                    }
                    // Every position a match covers is indexed, so later matches can start inside
                    // it.
                    int end = src2 + bestLen;
                    while (src2 < end) insert(n, prev, head, src, src2++);
                } else {
                    flags |= 0x80 >> bit;
                    dst[out++] = src[src2];
                    insert(n, prev, head, src, src2++);
                }
            }
            // The flag slot is reserved before its group and filled after it; a short final group
            // leaves its low bits clear.
            dst[flagPos] = (byte) flags;
        }
        return Arrays.copyOf(dst, out);
    }

    private void insert(int n, int[] prev, Map<Integer, Integer> head, byte[] src, int pos) {
        // Positions with fewer than 3 bytes left have no key and are not indexed.
        if (pos + 3 > n) return;
        int k = key(src, pos);
        Integer old = head.get(k);
        // This overwrites the slot used by pos - 4096, which is why the matcher stops on a link
        // that does not point backwards.
        prev[pos & 0xFFF] = old != null ? old : -1;
        head.put(k, pos);
    }

    private static int key(byte[] b, int i) {
        // Packs three bytes into one 24-bit int; e.g. bytes 1, 2, 3 give 0x010203.
        return ((b[i] & 0xFF) << 16) | ((b[i + 1] & 0xFF) << 8) | (b[i + 2] & 0xFF);
    }

    /**
     * Reads the SARC entry table of the archive at offset inside b. The returned offsets are
     * absolute in b, so nested archives are read the same way as the outer one.
     */
    private List<Entry> sarc(ByteBuffer b, int offset) {
        int headerSize = readU16(b, offset + 4);
        int dataStart = b.getInt(offset + 12);
        int fatBase = offset + headerSize;
        int count = readU16(b, fatBase + 6);
        int entriesBase = fatBase + 0xC;
        // The name table follows the 16-byte records plus an 8-byte section header.
        int namesBase = entriesBase + 16 * count + 8;
        List<Entry> entries = new ArrayList<>();
        for (int i : RangesKt.until(0, count)) {
            int rec = entriesBase + i * 16;
            int nameField = b.getInt(rec + 4);
            long start = b.getInt(rec + 8);
            long end = b.getInt(rec + 12);
            // The low 16 bits of the name field count 4-byte units into the name table; e.g.
            // 0x0003 means byte 12.
            int nameOffset = (nameField & 0xFFFF) * 4;
            // Start and end are relative to the archive's data start, and the size is their
            // difference.
            entries.add(new Entry(cstring(b, namesBase + nameOffset, 0x100), offset + dataStart + (int) start, (int) (end - start), i));
        }
        return entries;
    }

    /**
     * Finds a slash-separated path in an image whose 80-byte header holds 8-byte little-endian
     * fields. Fields 3 and 4 give the directory table offset and size, 7 and 8 the file table, and
     * 9 the base for file data offsets. Throws IllegalArgumentException when any segment is
     * missing.
     */
    private byte[] readRomFile(File romDir, String rom) throws IOException {
        try (RandomAccessFile ra = new RandomAccessFile(romDir, "r")) {
            ByteBuffer header = littleEndian(readRomBytes(ra, 0, 80));
            ByteBuffer dirTable = littleEndian(readRomBytes(ra, readRomField(header, 3), (int) readRomField(header, 4)));
            ByteBuffer fileTable = littleEndian(readRomBytes(ra, readRomField(header, 7), (int) readRomField(header, 8)));
            long dataBase = readRomField(header, 9);
            List<String> parts = StringsKt.split(rom, new char[]{'/'}, false, 0);
            // Node 0 is the root directory. For Pack/Layout.pack, one directory step finds Pack,
            // and then its files are searched for Layout.pack.
            int node = 0;
            for (String s : CollectionsKt.dropLast(parts, 1)) {
                // First child directory, then its siblings.
                node = dirTable.getInt(node + 8);
                // Directory record: sibling at +4, first child at +8, first file at +12, name
                // length at +20 and name at +0x18; -1 ends a chain.
                while (node != -1 && !Intrinsics.areEqual(readRomName(dirTable, node + 0x18, dirTable.getInt(node + 20)), s)) {
                    node = dirTable.getInt(node + 4);
                }
                if (node == -1) throw new IllegalArgumentException("no " + rom + " in the game data");
            }
            // First file of the directory, then its siblings.
            int curr = dirTable.getInt(node + 12);
            // File record: sibling at +4, data offset at +8, size at +16, name length at +28 and
            // name at +0x20.
            while (curr != -1 && !Intrinsics.areEqual(readRomName(fileTable, curr + 0x20, fileTable.getInt(curr + 28)), CollectionsKt.last(parts))) {
                curr = fileTable.getInt(curr + 4);
            }
            if (curr == -1) throw new IllegalArgumentException("no " + rom + " in the game data");
            long addr = dataBase + fileTable.getLong(curr + 8);
            // The size is cut to int, so the file must fit in one array.
            int size = (int) fileTable.getLong(curr + 16);
            return readRomBytes(ra, addr, size);
        }
    }

    private static long readRomField(ByteBuffer t, int i) {
        return t.getLong(i * 8);
    }

    /**
     * Uses absolute offsets into the backing array, which line up because each table is wrapped
     * from its own array.
     */
    private static String readRomName(ByteBuffer t, int offset, int length) {
        return new String(t.array(), offset, length, Encodings.TEXT);
    }

    /**
     * readFully throws EOFException if the image ends before size bytes.
     */
    private static byte[] readRomBytes(RandomAccessFile f, long offset, int size) throws IOException {
        byte[] b = new byte[size];
        f.seek(offset);
        f.readFully(b);
        return b;
    }

    /**
     * Every archive and layout field is read through this; only the Yaz0 headers use separate
     * big-endian wraps.
     */
    private ByteBuffer littleEndian(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    private int readU16(ByteBuffer b, int offset) {
        return b.getShort(offset) & 0xFFFF;
    }

    private int readU8(ByteBuffer b, int offset) {
        return b.get(offset) & 0xFF;
    }

    private String tag(ByteBuffer b, int offset) {
        // The four-byte section tag, compared as text against names such as pan1 or FLPA.
        return new String(b.array(), offset, 4, Encodings.TAG);
    }

    private String cstring(ByteBuffer b, int offset, int maxLength) {
        // Stops at the first NUL, at maxLength bytes or at the buffer end, whichever comes first.
        int e = offset;
        while (e < offset + maxLength && e < b.capacity() && b.get(e) != 0) e++;
        return new String(b.array(), offset, e - offset, Encodings.TEXT);
    }

    /** One SARC entry: its name, absolute data offset, size and index in the entry table. */
    public static final class Entry {
        private final String name;
        /**
         * Absolute offset inside the buffer that was handed to sarc.
         */
        private final int at;
        private final int size;
        private final int index;

        public Entry(String name, int at, int size, int index) {
            this.name = name;
            this.at = at;
            this.size = size;
            this.index = index;
        }

        public final String getName() { return this.name; }
        public final int getAt() { return this.at; }
        public final int getSize() { return this.size; }
        public final int getIndex() { return this.index; }
    }
}

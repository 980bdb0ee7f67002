/*
 * Abstract drag callback: subclasses decide capture, clamping, release and position handling, with
 * the optional hooks defaulting to no-ops or zero ranges. Alongside sit independent static helpers
 * for parsing and loading the JSON game library, moving and walking slot-table groups, multi-value
 * map edits, rounded outlines, packed text ranges and rects, StaticLayout building, theme
 * attribute resolution and small predicates. The helpers share no state except the
 * outlineProviders cache used by setRoundedOutline.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ViewDragCallback {

    /**
     * Outline providers keyed by corner radius. The cache is created lazily by setRoundedOutline
     * and holds at most 32 entries.
     */
    public static SparseArray outlineProviders;

    public abstract int clampViewPositionVertical(int top, View child);

    public abstract int clampViewPositionHorizontal(int left, View child);

    public abstract boolean tryCaptureView(int pointerId, View child);

    public abstract void onViewReleased(View releasedChild, float xvel, float yvel);

    public abstract void onViewPositionChanged(View changedView, int newX, int newY);

    public abstract void onViewDragStateChanged(int state);

    public void onViewCaptured(View capturedChild, int activePointerId) {
    }

    public void onEdgeTouched(int edgeFlags) {
    }

    public int getViewVerticalDragRange() {
        return 0;
    }

    public int getViewHorizontalDragRange(View child) {
        return 0;
    }

    public void onEdgeLocked(int edgeFlags) {
    }

    /**
     * Parses version-1 library JSON: each entry of "games" becomes a DataDirInfo. title, file,
     * system, size and path are required, because getString and getLong throw JSONException when a
     * key is missing. "saves" is required in the same way. Any other version is reported through
     * ErrorLog.o and the method returns null.
     */
    public static LibraryIndex parseLibrary(String str) throws JSONException {
        JSONObject jSONObject = new JSONObject(str);
        if (jSONObject.getInt("version") == 1) {
            JSONArray jSONArray2 = jSONObject.getJSONArray("games");
            i51 intRangeUntil = Ranges.S(0, jSONArray2.length());
            ArrayList arrayList = new ArrayList(CollectionUtils.W(intRangeUntil, 10));
            j51 it = (j51) intRangeUntil.iterator();
            while (it.g) {
                JSONObject jSONObject2 = jSONArray2.getJSONObject(it.nextInt());
                String strRequire = jSONObject2.getString("title");
                String strRequire2 = jSONObject2.getString("file");
                String strRequire3 = jSONObject2.getString("system");
                long j = jSONObject2.getLong("size");
                String strRequire4 = jSONObject2.getString("path");
                boolean zOptBoolean = jSONObject2.optBoolean("prepared");
                String strOptString = jSONObject2.optString("dataDir");
                // optString yields an empty string for a missing key, so an absent key and an
                // empty value both become null here. The same holds for gameId and core below.
                if (strOptString.length() == 0) {
                    strOptString = null;
                }
                String strOptString2 = jSONObject2.optString("gameId");
                if (strOptString2.length() == 0) {
                    strOptString2 = null;
                }
                String strOptString3 = jSONObject2.optString("core");
                if (strOptString3.length() == 0) {
                    strOptString3 = null;
                }
                arrayList.add(new DataDirInfo(strRequire, strRequire2, strRequire3, j, strRequire4, zOptBoolean, strOptString, strOptString2, strOptString3));
            }
            return new LibraryIndex(arrayList, (String) Objects.requireNonNull(jSONObject.getString("saves")));
        }
        ErrorLog.o("unknown library version");
        return null;
    }

    /**
     * Repeatedly calls M and then j on the writer until i lies strictly between writer.v and
     * writer.u, or both v and i are 0. Between those two calls, child.k runs whenever writer.y
     * holds for the current v.
     */
    public static final void advanceUntil(SlotTable writer, Listener child, int i) {
        while (true) {
            int iV = writer.v;
            if ((i > iV && i < writer.u) || (iV == 0 && i == 0)) {
                return;
            }
            writer.M();
            if (writer.y(writer.v)) {
                child.k();
            }
            writer.j();
        }
    }

    /**
     * Removes value obj2 under key obj. For a MultiValue entry, the result is whatever l reports,
     * and the key is dropped only when l succeeded and g then holds. A plain entry is removed only
     * when it equals obj2. A missing key returns false.
     */
    public static final boolean removeElement(MetadataTable map, Object obj, Object obj2) {
        Object objG = map.g(obj);
        if (objG == null) {
            return false;
        }
        if (objG instanceof MultiValue) {
            MultiValue multiValue = (MultiValue) objG;
            boolean zL = multiValue.l(obj2);
            if (zL && multiValue.g()) {
                map.k(obj);
            }
            return zL;
        }
        if (!objG.equals(obj2)) {
            return false;
        }
        map.k(obj);
        return true;
    }

    /**
     * Visits every occupied slot of the table and removes obj from its value. A MultiValue drops
     * obj through l, and its slot is removed when g then holds. A plain value is removed only when
     * it is the same reference as obj, unlike the equals test in removeElement.
     */
    public static final void removeAllMatching(MetadataTable map, Object obj) {
        long[] jArr = map.a;
        int length = jArr.length - 2;
        if (length < 0) {
            return;
        }
        int i = 0;
        while (true) {
            long j2 = jArr[i];
            // Skip control groups that hold no occupied slot
            if ((((~j2) << 7) & j2 & (-9187201950435737472L)) != -9187201950435737472L) {
                // Each long holds 8 one-byte slot controls. For i < length, ~(i - length) is
                // non-negative, so 8 slots are scanned. At i == length, ~0 is -1, whose top bit
                // gives 1, so only 7 slots are scanned.
                int i2 = 8 - ((~(i - length)) >>> 31);
                for (int i3 = 0; i3 < i2; i3++) {
                    // A control byte below 128 (high bit clear) marks a filled slot. Its index is
                    // group * 8 + byte position, so group 2, byte 3 is slot 19.
                    if (((255 & j2) < 128 ? 1 : 0) != 0) {
                        int i4 = (i << 3) + i3;
                        Object obj2 = map.b[i4];
                        Object obj3 = map.c[i4];
                        boolean z;
                        if (obj3 instanceof MultiValue) {
                            MultiValue multiValue = (MultiValue) obj3;
                            multiValue.l(obj);
                            z = multiValue.g();
                        } else {
                            z = obj3 == obj;
                        }
                        if (z) {
                            map.l(i4);
                        }
                    }
                    j2 >>= 8;
                }
                // Only the final group scans fewer than 8 slots, so reaching it ends the walk.
                if (i2 != 8) {
                    return;
                }
            }
            if (i == length) {
                return;
            } else {
                i++;
            }
        }
    }

    /**
     * Looks for the first entry in the owner's node-to-holder map whose node id equals i. Only
     * when that entry has a non-null holder is Unreachable.q called. If no node matches, nothing
     * happens.
     */
    public static final void refreshHolder(OwnerView owner, int i) {
        Object next;
        Iterator it = owner.getLayoutNodeToHolder().entrySet().iterator();
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            } else {
                next = it.next();
                if (((LayoutNode) ((Map.Entry) next).getKey()).id == i) {
                    break;
                }
            }
        }
        Map.Entry entry = (Map.Entry) next;
        if (entry != null) {
            if (entry.getValue() != null) {
                Unreachable.q();
            }
        }
    }

    /**
     * Reuses one provider per radius. Once 32 radii are cached, a new radius still gets a fresh
     * provider, but that provider is not stored. Clipping to the outline is switched on so the
     * view's content is cut to the rounded shape.
     */
    public static void setRoundedOutline(int radius, View view) {
        if (outlineProviders == null) {
            outlineProviders = new SparseArray<>();
        }
        ViewOutlineProvider provider = (ViewOutlineProvider) outlineProviders.get(radius);
        if (provider == null) {
            RoundedOutlineProvider roundedProvider = new RoundedOutlineProvider();
            provider = roundedProvider;
            roundedProvider.radius = radius;
            if (outlineProviders.size() < 32) {
                outlineProviders.put(radius, provider);
            }
        }
        view.setOutlineProvider(provider);
        view.setClipToOutline(true);
    }

    // Treats the value as unsigned 64-bit
    public static final double toDouble(long j) {
        // Shifting off the low 11 bits leaves at most 53 bits, which a double holds exactly. For
        // example, -1 (all ones) gives (2^53 - 1) * 2048 + 2047, which is 2^64 - 1, about 1.8e19.
        return (j >>> 11) * 2048.0 + (j & 0x7ffL);
    }

    /**
     * Each long packs two floats, high 32 bits first and low 32 bits second. The first two values
     * come from j, and the last two are j plus j2 per component. For example, j = (10, 20) and j2
     * = (30, 40) give 10, 20, 40, 60.
     */
    public static final FloatRect toRect(long j, long j2) {
        float fIntBitsToFloat = Float.intBitsToFloat((int) (j >> 32));
        float fIntBitsToFloat2 = Float.intBitsToFloat((int) (j & 4294967295L));
        float fIntBitsToFloat3 = Float.intBitsToFloat((int) (j >> 32)) + Float.intBitsToFloat((int) (j2 >> 32));
        float fIntBitsToFloat4 = Float.intBitsToFloat((int) (j & 4294967295L)) + Float.intBitsToFloat((int) (j2 & 4294967295L));
        return new FloatRect(fIntBitsToFloat, fIntBitsToFloat2, fIntBitsToFloat3, fIntBitsToFloat4);
    }

    /**
     * Negative input goes to Preconditions.require first. Start goes in the high 32 bits and end,
     * masked to 32 bits, in the low half. For example, (3, 7) packs to 0x0000000300000007.
     */
    public static final long toTextRange(int i, int i2) {
        if (i < 0 || i2 < 0) {
            Preconditions.require("start and end cannot be negative. [start: " + i + ", end: " + i2 + ']');
        }
        return (((long) i2) & 4294967295L) | (((long) i) << 32);
    }

    /**
     * Adds obj2 under key obj. A second, different reference turns the entry into a MultiValue
     * holding both. Adding the same reference again keeps the single value. A negative result from
     * map.f marks a new key, and its complement ~iF is the slot written.
     */
    public static final void putValue(MetadataTable map, Object obj, Object obj2) {
        int iF = map.f(obj);
        boolean z = iF < 0;
        Object objG = z ? null : map.c[iF];
        if (objG != null) {
            if (objG instanceof MultiValue) {
                ((MultiValue) objG).a(obj2);
                obj2 = objG;
            } else if (objG != obj2) {
                MultiValue multiValue = new MultiValue();
                multiValue.a(objG);
                multiValue.a(obj2);
                obj2 = multiValue;
            } else {
                obj2 = objG;
            }
        }
        if (z) {
            int i = ~iF;
            map.b[i] = obj;
            map.c[i] = obj2;
        } else {
            map.c[iF] = obj2;
        }
    }

    /**
     * Clamps both packed ends into 0..i and returns j unchanged when neither moved; otherwise it
     * repacks with toTextRange. For example, start 5 and end 12 with i = 10 gives (5, 10).
     */
    public static final long coerceTextRange(long j, int i) {
        int iShr = (int) (j >> 32);
        if (iShr < 0) {
            iShr = 0;
        }
        if (iShr > i) {
            iShr = i;
        }
        int i2 = (int) (4294967295L & j);
        int i3 = i2 >= 0 ? i2 : 0;
        if (i3 > i) {
            i3 = i;
        }
        return (iShr == ((int) (j >> 32)) && i3 == i2) ? j : toTextRange(iShr, i3);
    }

    public static MetadataTable createSet() {
        return new MetadataTable();
    }

    /**
     * Each bad argument goes to Preconditions.require, then a layout is built over text[0, end).
     * Line spacing is fixed (no extra, multiplier 1), there are no indents, and fallback line
     * spacing is on. Line-break style and word style apply only from API 33, and LineBreakApi35.d
     * is applied from API 35.
     */
    public static StaticLayout buildStaticLayout(CharSequence text, TextPaint paint, int width, int end, TextDirectionHeuristic textDir, Layout.Alignment align, int maxLines, TextUtils.TruncateAt ellipsize, int ellipsizedWidth, int justificationMode, boolean includePadding, int breakStrategy, int lineBreakStyle, int lineBreakWordStyle, int hyphenationFrequency) {
        if (end < 0) {
            Preconditions.require("invalid start value");
        }
        int length = text.length();
        if (end < 0 || end > length) {
            Preconditions.require("invalid end value");
        }
        if (maxLines < 0) {
            Preconditions.require("invalid maxLines value");
        }
        if (width < 0) {
            Preconditions.require("invalid width value");
        }
        if (ellipsizedWidth < 0) {
            Preconditions.require("invalid ellipsizedWidth value");
        }
        StaticLayout.Builder builderObtain = StaticLayout.Builder.obtain(text, 0, end, paint, width);
        builderObtain.setTextDirection(textDir);
        builderObtain.setAlignment(align);
        builderObtain.setMaxLines(maxLines);
        builderObtain.setEllipsize(ellipsize);
        builderObtain.setEllipsizedWidth(ellipsizedWidth);
        builderObtain.setLineSpacing(0.0f, 1.0f);
        builderObtain.setIncludePad(includePadding);
        builderObtain.setBreakStrategy(breakStrategy);
        builderObtain.setHyphenationFrequency(hyphenationFrequency);
        builderObtain.setIndents(null, null);
        builderObtain.setJustificationMode(justificationMode);
        builderObtain.setUseLineSpacingFromFallbacks(true);
        if (Build.VERSION.SDK_INT >= 33) {
            LineBreakApi33.j(builderObtain, LineBreakApi33.b().setLineBreakStyle(lineBreakStyle).setLineBreakWordStyle(lineBreakWordStyle).build());
        }
        if (Build.VERSION.SDK_INT >= 35) {
            LineBreakApi35.d(builderObtain);
        }
        return builderObtain.build();
    }

    /**
     * Only the instant is copied. The result uses the given locale and the default time zone, not
     * the source's zone or settings. A null input yields a calendar at the current time.
     */
    public static Calendar copyCalendar(Calendar calendar, Locale locale) {
        if (calendar == null) {
            return Calendar.getInstance(locale);
        }
        long timeInMillis = calendar.getTimeInMillis();
        Calendar calendar2 = Calendar.getInstance(locale);
        calendar2.setTimeInMillis(timeInMillis);
        return calendar2;
    }

    /**
     * Loads a non-zero resource id through CloseableHelper.t first. A missing attribute, an id of
     * 0 or a null result falls back to tintArray.u(i).
     */
    public static ColorStateList getColorStateList(Context context, Timeline tintArray, int i) {
        if (((TypedArray) tintArray.e).hasValue(i)) {
            int resourceId = ((TypedArray) tintArray.e).getResourceId(i, 0);
            if (resourceId != 0) {
                ColorStateList colorStateListT = CloseableHelper.t(context, resourceId);
                if (colorStateListT != null) {
                    return colorStateListT;
                }
            }
        }
        return tintArray.u(i);
    }

    /**
     * Same lookup as getColorStateList, but on a plain TypedArray, with its own getColorStateList
     * as the fallback.
     */
    public static ColorStateList resolveColorStateList(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList colorStateListT = CloseableHelper.t(context, resourceId);
                if (colorStateListT != null) {
                    return colorStateListT;
                }
            }
        }
        return a.getColorStateList(index);
    }

    /**
     * A value of type 2 (TypedValue.TYPE_ATTRIBUTE) is a theme attribute reference, so it is
     * resolved through the current theme and the temporary array is recycled. Otherwise the
     * dimension is read directly. i2 is the default on both paths.
     */
    public static int resolveDimensionPixelSize(Context context, TypedArray a, int index, int i2) {
        TypedValue typedValue = new TypedValue();
        if (a.getValue(index, typedValue) && typedValue.type == 2) {
            TypedArray typedArrayObtainStyledAttributes = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
            int dimensionPixelSize = typedArrayObtainStyledAttributes.getDimensionPixelSize(0, i2);
            typedArrayObtainStyledAttributes.recycle();
            return dimensionPixelSize;
        }
        return a.getDimensionPixelSize(index, i2);
    }

    /**
     * Drawable version of the same lookup: resource ids go through DrawableCompat.r, with
     * TypedArray.getDrawable as the fallback.
     */
    public static Drawable resolveDrawable(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                Drawable drawableR = DrawableCompat.r(context, resourceId);
                if (drawableR != null) {
                    return drawableR;
                }
            }
        }
        return a.getDrawable(index);
    }

    /**
     * Looks up the action stored under SemanticsProperties.a in the node's e. It runs that
     * action's transform on an empty list for the transform to fill. The first element is returned
     * only when the transform returns true; otherwise the result is null.
     */
    public static final Event findFirstMatch(SemanticsNode ap) {
        ArrayList list = new ArrayList();
        SemanticsKey key = SemanticsProperties.a;
        Object objG = ap.e.g(key);
        SemanticsAction semanticsAction = (SemanticsAction) (objG == null ? null : objG);
        if (semanticsAction != null) {
            Transform transform = (Transform) semanticsAction.b;
            if (transform != null && ((Boolean) transform.invoke(list)).booleanValue()) {
                return (Event) list.get(0);
            }
        }
        return null;
    }

    /**
     * True when any annotation range holds a LinkAnnotation and SpanUtils.b accepts its bounds
     * against the whole text, 0 to length. A null annotation list gives false.
     */
    public static final boolean hasLinkSpan(MapEntryData text) {
        int length = text.f.length();
        List list = text.e;
        if (list != null) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                ListItem range = (ListItem) list.get(i);
                if (range.a instanceof LinkAnnotation && SpanUtils.b(0, length, range.b, range.c)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isLargeFontScale(Context context) {
        // For example, a scale of 1.15 is not large, while 1.3 is.
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static boolean hasSource(MotionEvent event, int source) {
        // Every bit of source must be set in the event's source, not just one of them.
        return (event.getSource() & source) == source;
    }

    /**
     * Accepts the Character.getType punctuation categories: dash (20), start (21), end (22),
     * connector (23), other (24), initial quote (29) and final quote (30).
     */
    public static boolean isPunctuation(int codePoint) {
        int gc = Character.getType(codePoint);
        return gc == 23 || gc == 20 || gc == 22 || gc == 30 || gc == 29 || gc == 24 || gc == 21;
    }

    /**
     * Reads nebulos-library.json from the app's external files directory. Returns null when that
     * directory is unavailable, the file is absent, the version is unknown, or reading or parsing
     * throws. Such a failure is captured as a Failure and logged under the PreparedLibrary tag.
     */
    public static LibraryIndex loadPreparedLibrary(Context context) {
        LibraryIndex libraryIndex = null;
        File file;
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            file = new File(externalFilesDir, "nebulos-library.json");
        } else {
            file = null;
        }
        if (file != null && file.isFile()) {
            Object result;
            try {
                result = parseLibrary(FileTextKt.p0(file));
            } catch (Throwable th) {
                result = new Failure(th);
            }
            Throwable error = Nullability.a(result);
            if (error != null) {
                CommonUtils.u("unreadable ", file.getPath(), ": ", error, "PreparedLibrary");
            }
            if (!(result instanceof Failure)) {
                libraryIndex = (LibraryIndex) result;
            }
        }
        return libraryIndex;
    }

    /**
     * Moves group i, with its iU descendants and their slots, from source into target at target's
     * position t. Parent links, slot indices and anchors are rebased to target numbering. The
     * group is optionally deleted from source and target's cursor advanced. Returns the anchors
     * that moved.
     */
    public static List moveGroup(SlotTable source, int i, SlotTable target, boolean updateSourceCursor, boolean updateTargetCursor, boolean removeSourceGroup) {
        int iU = source.u(i);
        int i2 = i + iU;
        int iF = source.f(i);
        int iF2 = source.f(i2);
        int i3 = iF2 - iF;
        // Notes whether the group's info word has either 0xc000000 bit set, so target.T runs on
        // the new parent at the end.
        boolean z4 = i >= 0 && (source.b[(source.r(i) * 5) + 1] & 0xc000000) != 0;
        // Makes room for iU group records and i3 slots at target's position before anything is
        // copied.
        target.w(iU);
        target.x(i3, target.t);
        if (source.g < i2) {
            source.B(i2);
        }
        if (source.k < iF2) {
            source.C(iF2, i2);
        }
        int[] iArr = target.b;
        int i6 = target.t;
        int[] iArr2 = source.b;
        int i7 = i6 * 5;
        // Each group record is 5 ints, so records i through i2 - 1 are copied as ints i*5 to i2*5.
        ArrayUtils2.S(iArr2, iArr, i7, i * 5, i2 * 5);
        Object[] objArr = target.c;
        int i10 = target.i;
        System.arraycopy(source.c, iF, objArr, i10, i3);
        int i12 = target.v;
        // The moved root's parent field (offset 2) is set to target.v, the group target is
        // currently inside.
        iArr[i7 + 2] = i12;
        // i14 rebases descendant parent fields. For example, moving group 4 to target position 10
        // adds 6 to each one.
        int i14 = i6 - i;
        int i16 = i6 + iU;
        int iG = i10 - target.g(iArr, i6);
        int i17 = target.m;
        int i15 = target.l;
        int length = objArr.length;
        for (int i18 = i6; i18 < i16; i18++) {
            if (i18 != i6) {
                iArr[(i18 * 5) + 2] = iArr[(i18 * 5) + 2] + i14;
            }
            // iG is the shift from the source slot start to the target slot position. Each
            // record's slot field (offset 4) is recomputed with it and re-encoded by SlotTable.i
            // using target.k, l and the slot array length.
            int i19 = target.g(iArr, i18) + iG;
            iArr[(i18 * 5) + 4] = SlotTable.i(i19, i17 < i18 ? 0 : target.k, i15, length);
            if (i18 == i17) {
                i17++;
            }
        }
        target.m = i17;
        // Anchors in source.d from index iA up to iA2 are shifted by the same delta. They are
        // inserted into target.d at the index TuUtils.a gives for t, then cleared from source.
        int iA = TuUtils.a(source.d, i, source.p());
        int iA2 = TuUtils.a(source.d, i2, source.p());
        List list;
        if (iA < iA2) {
            ArrayList arrayList = source.d;
            ArrayList arrayList2 = new ArrayList(iA2 - iA);
            list = arrayList2;
            for (int i21 = iA; i21 < iA2; i21++) {
                Anchor sv = (Anchor) arrayList.get(i21);
                sv.a += i14;
                arrayList2.add(sv);
            }
            int iA3 = TuUtils.a(target.d, target.t, target.p());
            target.d.addAll(iA3, list);
            arrayList.subList(iA, iA2).clear();
        } else {
            list = EmptyList.e;
        }
        // Each moved anchor's record in source.e is carried into target.e, but only when both maps
        // exist.
        if (!list.isEmpty()) {
            HashMap sourceMap = source.e;
            HashMap targetMap = target.e;
            if (sourceMap != null && targetMap != null) {
                int size2 = list.size();
                for (int i22 = 0; i22 < size2; i22++) {
                    Anchor anchor = (Anchor) list.get(i22);
                    CollectionRecord zv = (CollectionRecord) sourceMap.remove(anchor);
                    if (zv != null) {
                        targetMap.put(anchor, zv);
                    }
                }
            }
        }
        int i23 = target.v;
        target.O(i12);
        int iE = source.E(source.b, i);
        boolean zI;
        if (!removeSourceGroup) {
            zI = false;
        } else if (updateSourceCursor) {
            boolean z5 = iE >= 0;
            if (z5) {
                source.P();
                source.a(iE - source.t);
                source.P();
            }
            source.a(i - source.t);
            zI = source.H();
            if (z5) {
                source.M();
                source.j();
                source.M();
                source.j();
            }
        } else {
            zI = source.I(i, iU);
            source.J(iF, i3, i - 1);
        }
        if (zI) {
            ErrorLogs.a("Unexpectedly removed anchors");
        }
        int groupInfo = iArr[i7 + 1];
        // Adds 1 to target.o when bit 0x40000000 of the root's info word is set, and otherwise its
        // low 26 bits (mask 0x3ffffff).
        target.o += (0x40000000 & groupInfo) != 0 ? 1 : groupInfo & 0x3ffffff;
        if (updateTargetCursor) {
            // The target cursor steps past the inserted groups and slots. For example, t = 10 with
            // iU = 3 becomes 13.
            target.t = i16;
            target.i = i10 + i3;
        }
        if (z4) {
            target.T(i12);
        }
        return list;
    }
}

/*
 * Static helpers that build Android intents, bundles and display metrics, read input axes and
 * window state, and build text in StringBuilders that are often passed straight to Log. Each
 * method is independent and keeps no state. Several take a caller's StringBuilder, append to it
 * and leave it changed, so the caller must expect those appended characters to stay in it
 * afterwards.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

public abstract class AndroidUtils {

    /**
     * Appends the four values in argument order with no separators, so 3, "x", true, "y" adds
     * "3xtruey".
     */
    public static void appendMixed(StringBuilder sb, int v, String s, boolean b, String s2) {
        sb.append(v);
        sb.append(s);
        sb.append(b);
        sb.append(s2);
    }

    /**
     * Compiles the regex on every call, so a hot caller pays for compiling each time. find() means
     * a match anywhere in s counts, not only a full match.
     */
    public static boolean matchesPattern(int flags, String regex, String s) {
        Pattern pattern = Pattern.compile(regex, flags);
        // Throws NullPointerException here if compile ever returned null, before the matcher is
        // used.
        pattern.getClass();
        return pattern.matcher(s).find();
    }

    /**
     * Tests only the last path segment, so a suffix found in a parent directory name never counts.
     */
    public static boolean fileNameMatches(File file, String suffix, boolean ignoreCase) {
        String name = file.getName();
        name.getClass();
        return StringsKt.endsWith(name, suffix, ignoreCase);
    }

    /**
     * Divides by the device range, multiplies by center and subtracts size; for a range of 2,
     * value 1, center 100 and size 50 the result is 1/2*100-50 = 0.
     */
    public static float normalizeAxis(InputDevice.MotionRange range, float value, float center, float size) {
        return (value / range.getRange()) * center - size;
    }

    public static int getDisplayRotation(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Reads the axis named by the range for one pointer and rounds half up, so 2.5 gives 3 and
     * -2.5 gives -2.
     */
    public static int getRoundedAxisValue(InputDevice.MotionRange range, MotionEvent event, int pointerIndex) {
        int axis = range.getAxis();
        return Math.round(event.getAxisValue(axis, pointerIndex));
    }

    public static Intent createFlaggedIntent(int flags, String action, String category) {
        Intent intent = new Intent(action);
        intent.addCategory(category);
        // setFlags replaces any flags already on the intent rather than adding to them.
        intent.setFlags(flags);
        return intent;
    }

    /**
     * The int goes under key1 and the string under key2; if both keys are equal, the later
     * putString replaces the int.
     */
    public static Bundle createExtrasBundle(int id, String key1, String key2, String value) {
        Bundle bundle = new Bundle();
        bundle.putInt(key1, id);
        bundle.putString(key2, value);
        return bundle;
    }

    public static DisplayMetrics getRealMetrics(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics fills the metrics in place and includes areas such as system bars that
        // getMetrics leaves out.
        display.getRealMetrics(metrics);
        return metrics;
    }

    public static String substringFrom(int start, String str) {
        // Keeps the characters from start to the end; start equal to the length gives "", and a
        // start past the length throws.
        return str.subSequence(start, str.length()).toString();
    }

    public static String concatWithInt(int value, String prefix, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }

    public static String appendIntAndGet(int value, StringBuilder sb) {
        sb.append(String.valueOf(value));
        return sb.toString();
    }

    /**
     * Property values are read when the method runs; a missing property appends the text "null".
     */
    public static String appendSystemProperties(String key1, String key2, String prefix, String suffix, StringBuilder sb) {
        sb.append(System.getProperty(key1));
        sb.append(System.getProperty(key2));
        sb.append(prefix);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendStringChar(StringBuilder sb, String str, char c2) {
        sb.append(str);
        sb.append(c2);
        return sb.toString();
    }

    public static StringBuilder newBuilderFrom(String str) {
        return new StringBuilder().append(str);
    }

    public static StringBuilder newBuilderConcat(String s1, String s2) {
        return new StringBuilder().append(s1).append(s2);
    }

    /**
     * Logs the builder with value appended, then hands back a fresh builder seeded with initial,
     * so the caller starts the next message from it.
     */
    public static StringBuilder appendLogAndNewBuilder(StringBuilder sb, String value, String tag, String initial) {
        sb.append(value);
        android.util.Log.v(tag, sb.toString());
        return new StringBuilder(initial);
    }

    public static void logVerboseIntText(int value, String prefix, String suffix, String tag) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value).append(suffix);
        android.util.Log.v(tag, sb.toString());
    }

    public static void logVerboseIntPair(int value, String prefix, String suffix, String tag, int value2) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value).append(suffix).append(value2);
        android.util.Log.v(tag, sb.toString());
    }

    public static void appendIntsAndStrings(int a, StringBuilder sb, String s1, int b, String s2) {
        sb.append(String.valueOf(a));
        sb.append(s1);
        sb.append(String.valueOf(b));
        sb.append(s2);
    }

    public static void appendLong(long time, StringBuilder sb, String suffix) {
        // The long is turned into text by TimeValue.format before the suffix is added.
        sb.append(TimeValue.format(time));
        sb.append(suffix);
    }

    public static void getMetrics2(Activity activity, DisplayMetrics metrics) {
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * Sets the decor view's system UI visibility first, then adds flags, then clears them; a bit
     * present in both addFlags and clearFlags ends up cleared.
     */
    public static void applySystemUiFlags(Window window, int systemUiVisibility, int addFlags, int clearFlags) {
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(systemUiVisibility);
        window.addFlags(addFlags);
        window.clearFlags(clearFlags);
    }

    public static void logException(Exception e, StringBuilder sb, String tag) {
        sb.append(e.toString());
        android.util.Log.v(tag, sb.toString());
    }

    public static void logConcat4(String s1, String s2, String s3, String s4, String tag) {
        StringBuilder sb = new StringBuilder(s1);
        sb.append(s2).append(s3).append(s4);
        android.util.Log.v(tag, sb.toString());
    }

    public static void appendAndLogTwice(String s1, String tag1, String tag2, String message, StringBuilder sb) {
        sb.append(s1);
        android.util.Log.v(tag1, sb.toString());
        android.util.Log.v(tag2, message);
    }

    public static void logBoolean(String prefix, String tag, boolean value) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);
        android.util.Log.v(tag, sb.toString());
    }

    /**
     * The only logger here that uses the error level instead of verbose.
     */
    public static void appendIntAndError(StringBuilder sb, int value, String tag) {
        sb.append(value);
        android.util.Log.e(tag, sb.toString());
    }

    public static void appendIntAndLog(StringBuilder sb, int value, String s2, String tag) {
        sb.append(value);
        sb.append(s2);
        android.util.Log.v(tag, sb.toString());
    }
}

/*
 * Small, unrelated helpers: a USB device iterator, string appending, and float arithmetic for
 * stick axes and progress bars. The five-argument axis methods all compute the same value, and
 * lerp and mapProgress compute the same as each other.
 */
package unnamed;

import kotlin.ranges.RangesKt;
import android.hardware.usb.UsbManager;

import java.util.Iterator;
import kotlin.ranges.RangesKt;

/** Small shared outlines. */
public final class HashUtil {
    private HashUtil() {}

    /**
     * Iterates the values of UsbManager's attached-device map, so the device-name keys are
     * skipped.
     */
    public static Iterator<?> deviceIterator(UsbManager usb) { return usb.getDeviceList().values().iterator(); }

    public static String addSuffix(String text, String suffix) { return text.concat(suffix); }
    /** A stick axis from its two halves: (positive half - negative half clamped to lo..hi) times scale. */
    public static float scale(float negative, float lo, float hi, float positive, float scale) { return (positive - RangesKt.coerceIn(negative, lo, hi)) * scale; }
    /**
     * E.g. negative 1.4, lo 0, hi 1, positive 0.5 and scale 2 give (0.5 − 1) × 2 = −1. Only
     * negative is clamped, and Kotlin's coerceIn throws when lo is greater than hi.
     */
    public static float blendAxis(float negative, float lo, float hi, float positive, float scale) { return (positive - RangesKt.coerceIn(negative, lo, hi)) * scale; }
    public static float combineAxis(float negative, float lo, float hi, float positive, float scale) { return (positive - RangesKt.coerceIn(negative, lo, hi)) * scale; }
    public static float scaleDifference(float negative, float lo, float hi, float positive, float scale) { return (positive - RangesKt.coerceIn(negative, lo, hi)) * scale; }
    /** Kotlin's value * factor + offset outline: progress placed in its share of the bar. */
    public static float scaleProgress(float value, float factor, float offset) { return value * factor + offset; }
    public static float remap(float negative, float lo, float hi, float positive, float scale) { return (positive - RangesKt.coerceIn(negative, lo, hi)) * scale; }
    public static float mapRange(float negative, float lo, float hi, float positive, float scale) { return (positive - RangesKt.coerceIn(negative, lo, hi)) * scale; }
    public static String concat(String text, String suffix) { return text.concat(suffix); }
    /**
     * E.g. fraction 0.25, span 0.88 and start 0.1 give 0.32; scaleProgress computes the same thing
     * with its arguments in a different order.
     */
    public static float lerp(float fraction, float span, float start) { return start + fraction * span; }
    public static float mapProgress(float fraction, float span, float start) { return start + fraction * span; }
}

/*
 * Static helpers for anchor names and ordinal mapping, small arithmetic, intent and filter
 * building, resource release, and string building and logging. Each call is independent. The
 * shared VALUES table backs firstValues, and the alias methods at the end forward to the helpers
 * above them with their arguments unchanged.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.util.Log;

import com.sytanex.nebulos.api.LaunchRequest;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public abstract class CommonUtils {
    /**
     * The source table for firstValues; its 14 entries cap how many values that method can copy.
     */
    public static final int[] VALUES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

    /**
     * Codes 1 to 9 map to names; 0, 10 and above, and negatives run throw null, which raises
     * NullPointerException.
     */
    public static String anchorName(int type) {
        switch (type) {
            case 1:
                return "NONE";
            case 2:
                return "LEFT";
            case 3:
                return "TOP";
            case 4:
                return "RIGHT";
            case 5:
                return "BOTTOM";
            case 6:
                return "BASELINE";
            case 7:
                return "CENTER";
            case 8:
                return "CENTER_X";
            case 9:
                return "CENTER_Y";
            default:
                throw null;
        }
    }

    /**
     * Turns a 1-based code into a 0-based index, so 1 gives 0 and 9 gives 8; 0 raises
     * NullPointerException.
     */
    public static int toOrdinal(int value) {
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }

    /**
     * count 3 gives {1, 2, 3}; a count above 14 makes arraycopy throw, and a negative count fails
     * when the array is created.
     */
    public static int[] firstValues(int count) {
        int[] result = new int[count];
        System.arraycopy(VALUES, 0, result, 0, count);
        return result;
    }

    /**
     * For value 10, origin 4, scale 2 and offset 1 the result is (10-4)*2+1 = 13.
     */
    public static float scaleAndOffset(float value, float origin, float scale, float offset) {
        return (value - origin) * scale + offset;
    }

    /**
     * Folds one long into a running hash: adds Long.hashCode(value) to hash and multiplies by the
     * multiplier, so chained calls with multiplier 31 build a hash like List.hashCode.
     */
    public static int hashStep(int hash, int multiplier, long value) {
        return (Long.hashCode(value) + hash) * multiplier;
    }

    public static NamedEntry createNamedEntry(String name) {
        // Rejects a null name with the Kotlin null-parameter error, but the new entry is created
        // without the name.
        Intrinsics.checkNotNullParameter(name, "name");
        return new NamedEntry();
    }

    /**
     * context and request are only checked for null; the intent itself targets activityClass
     * through target.
     */
    public static Intent createLaunchIntent(Context context, LaunchRequest request, Context target, Class activityClass) {
        context.getClass();
        request.getClass();
        return new Intent(target, activityClass);
    }

    public static Intent createTypedIntent(String action, String category, String type) {
        Intent intent = new Intent(action);
        intent.addCategory(category);
        intent.setType(type);
        return intent;
    }

    public static IntentFilter createIntentFilter(String action1, String action2, String action3) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(action1);
        filter.addAction(action2);
        filter.addAction(action3);
        return filter;
    }

    /**
     * offset 1 returns the last element; offset 0 or one larger than the size throws
     * IndexOutOfBoundsException.
     */
    public static Object getFromEnd(ArrayList list, int offset) {
        return list.get(list.size() - offset);
    }

    public static String concat2(String s1, String s2) {
        return new StringBuilder(s1).append(s2).toString();
    }

    public static String concat3(String s1, String s2, String s3) {
        return s1 + s2 + s3;
    }

    public static String concat5(String s1, String s2, String s3, String s4, String s5) {
        return new StringBuilder(s1).append(s2).append(s3).append(s4).append(s5).toString();
    }

    public static String appendFloatChar(StringBuilder sb, float value, char c) {
        sb.append(value);
        sb.append(c);
        return sb.toString();
    }

    public static String appendIntChar(StringBuilder sb, int value, char c) {
        sb.append(value);
        sb.append(c);
        return sb.toString();
    }

    public static String appendTwo(StringBuilder sb, String s1, String s2) {
        sb.append(s1);
        sb.append(s2);
        return sb.toString();
    }

    public static String appendThree(StringBuilder sb, String s1, String s2, String s3) {
        sb.append(s1);
        sb.append(s2);
        sb.append(s3);
        return sb.toString();
    }

    public static StringBuilder newBuilder3(String s1, String s2, String s3) {
        return new StringBuilder(s1).append(s2).append(s3);
    }

    public static StringBuilder newBuilder5(String s1, String s2, String s3, String s4, String s5) {
        return new StringBuilder(s1).append(s2).append(s3).append(s4).append(s5);
    }

    public static void logVerboseInt(int value, String prefix, String tag) {
        Log.v(tag, new StringBuilder(prefix).append(value).toString());
    }

    /**
     * Resets the target's clock before storing the new time.
     */
    public static void resetAndSetTime(TimedTarget target, long time) {
        target.getClock().reset();
        target.setTime(time);
    }

    // Releases the resource in the way that fits its runtime type.
    public static void closeResource(ManagedResource resource) throws Exception {
        // AutoCloseable is tested first, so an object that is both closeable and an
        // ExecutorService is closed, not shut down.
        if (resource instanceof AutoCloseable) {
            resource.close();
            return;
        }
        if (resource instanceof ExecutorService) {
            ExecutorService service = (ExecutorService) resource;
            // The shared common pool is left running, since it serves the whole process.
            if (service != ForkJoinPool.commonPool()) {
                boolean terminated = service.isTerminated();
                if (!terminated) {
                    service.shutdown();
                    int interrupted = 0;
                    // Waits in one-day steps until the executor reports termination, however many
                    // interruptions arrive.
                    while (!terminated) {
                        try {
                            terminated = service.awaitTermination(1L, TimeUnit.DAYS);
                        } catch (InterruptedException e) {
                            // Only the first interruption triggers shutdownNow; later ones just
                            // resume waiting.
                            if (interrupted == 0) {
                                service.shutdownNow();
                                interrupted = 1;
                            }
                        }
                    }
                    // Restores the thread's interrupt status after waiting, so the caller can
                    // still see the interruption.
                    if (interrupted != 0) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            return;
        }
        if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
            return;
        }
        // Any other runtime type ends in a NoWhenBranchMatchedException.
        throw new NoWhenBranchMatchedException();
    }

    public static void putRomExtras(LaunchRequest request, Intent intent, String romKey, String key, String value) {
        // Stores the request's ROM path under romKey, then adds a second string extra.
        intent.putExtra(romKey, request.getRomPath());
        intent.putExtra(key, value);
    }

    public static void logError4(String s1, String s2, String s3, Throwable e, String tag) {
        // The three prefixes and the throwable's toString are joined without separators.
        Log.e(tag, new StringBuilder(s1).append(s2).append(s3).append(e).toString());
    }

    public static void logError(String prefix, Throwable e, String tag) {
        Log.e(tag, new StringBuilder(prefix).append(e).toString());
    }

    public static void appendIntAndLog(StringBuilder sb, int value, String tag) {
        sb.append(value);
        Log.v(tag, sb.toString());
    }

    public static void appendAndLog(StringBuilder sb, String value, String tag) {
        sb.append(value);
        Log.v(tag, sb.toString());
    }

    public static String concatViaBuilder(String s1, String s2, String s3) {
        return new StringBuilder(s1).append(s2).append(s3).toString();
    }

    public static void appendAndWarn(StringBuilder sb, String value, String tag) {
        sb.append(value);
        Log.w(tag, sb.toString());
    }

    // The same helpers under the names their callers use.
    public static void putLaunchExtras(LaunchRequest request, Intent intent, String romKey, String key, String value) { putRomExtras(request, intent, romKey, key, value); }
    public static Intent newLaunchIntent(Context context, LaunchRequest request, Context target, Class activityClass) { return createLaunchIntent(context, request, target, activityClass); }
    public static Intent newIntent(Context context, LaunchRequest request, Context target, Class activityClass) { return createLaunchIntent(context, request, target, activityClass); }
    public static Intent launchIntent(Context context, LaunchRequest request, Context target, Class activityClass) { return createLaunchIntent(context, request, target, activityClass); }
    public static Intent createIntent(Context context, LaunchRequest request, Context target, Class activityClass) { return createLaunchIntent(context, request, target, activityClass); }
    public static String concat(String s1, String s2) { return concat2(s1, s2); }
    public static String concat3ToString(String s1, String s2, String s3) { return concatViaBuilder(s1, s2, s3); }
    public static String wrap(String s1, String s2, String s3) { return concat3(s1, s2, s3); }
    public static void logErrorThrowable(String prefix, Throwable e, String tag) { logError(prefix, e, tag); }
    public static void logFailure(String prefix, Throwable e, String tag) { logError(prefix, e, tag); }
    public static void logThrowable(String prefix, Throwable e, String tag) { logError(prefix, e, tag); }
    public static void logPrefixedError(String prefix, Throwable e, String tag) { logError(prefix, e, tag); }
    public static void logErrorWithCause(String s1, String s2, String s3, Throwable e, String tag) { logError4(s1, s2, s3, e, tag); }
    public static boolean areEqual(Object a, Object b) { return kotlin.jvm.internal.Intrinsics.areEqual(a, b); }
    /**
     * Returns the number of bytes copied, and uses a buffer of bufferSize bytes for each read.
     */
    public static long copyTo(java.io.InputStream in, java.io.OutputStream out, int bufferSize) { return kotlin.io.ByteStreamsKt.copyTo(in, out, bufferSize); }
}

/*
 * Core session that turns pad input into native calls. Buttons go through a mapper to a native
 * code, each trigger becomes one axis value, and each stick axis is built from two stored 0..1
 * inputs in axisValues. injectAxis, injectButton, pause and close swallow UnsatisfiedLinkError.
 * saveState and loadState pass the fixed unavailable reason to stateHandler and return false.
 * close releases all inputs, finishes the task after 250 ms and kills the process after 500 ms.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sytanex.nebulos.api.CoreSession;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.SlotInfo;
import com.sytanex.nebulos.api.menu.StateSlotProvider;
import com.sytanex.nebulos.api.menu.StateSupport;
import com.sytanex.recompsdl.RecompPad;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

public final class PadInputSession implements CoreSession, StateSlotProvider, StateSupport {
    public final Activity activity;
    public final String unavailableReason;
    public final Function1<Pad, Integer> buttonMapper;
    public final Handler mainHandler;
    /**
     * Receives the unavailable reason from saveState and loadState; the default handler ignores
     * it.
     */
    public Function1<String, Unit> stateHandler;
    /**
     * Eight 0..1 inputs, two per stick axis: indexes 0–1 feed left Y, 2–3 left X, 4–5 right Y and
     * 6–7 right X.
     */
    public final float[] axisValues;

    public PadInputSession(Activity activity, String str, Function1<Pad, Integer> function1) {
        // Calling getClass() throws NullPointerException for a null activity before any field is
        // set.
        activity.getClass();
        this.activity = activity;
        this.unavailableReason = str;
        this.buttonMapper = function1;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.stateHandler = text -> Unit.INSTANCE;
        this.axisValues = new float[8];
    }

    public final void updateLeftX() {
        float[] fArr = this.axisValues;
        // Combines the two stored inputs through HashUtil.scale with bounds 0, 1 and 32767,
        // truncates the result, and clamps it to the signed 16-bit range before sending axis 0.
        RecompPad.nativeAxis(0, RangesKt.coerceIn((int) HashUtil.scale(fArr[2], 0.0f, 1.0f, RangesKt.coerceIn(fArr[3], 0.0f, 1.0f), 32767.0f), -32768, 32767));
    }

    public final void updateLeftY() {
        float[] fArr = this.axisValues;
        RecompPad.nativeAxis(1, RangesKt.coerceIn((int) HashUtil.scale(fArr[0], 0.0f, 1.0f, RangesKt.coerceIn(fArr[1], 0.0f, 1.0f), 32767.0f), -32768, 32767));
    }

    public final void updateRightX() {
        float[] fArr = this.axisValues;
        RecompPad.nativeAxis(2, RangesKt.coerceIn((int) HashUtil.scale(fArr[6], 0.0f, 1.0f, RangesKt.coerceIn(fArr[7], 0.0f, 1.0f), 32767.0f), -32768, 32767));
    }

    @Override
    public final void close() {
        // Releases everything held natively first; a missing native library is tolerated.
        try {
            RecompPad.nativeReleaseAll();
        } catch (UnsatisfiedLinkError unused) {
        }
        Handler handler = this.mainHandler;
        // The finish at 250 ms is skipped if the activity is already finishing, and it is ordered
        // before the process kill at 500 ms.
        handler.postDelayed(() -> { if (!activity.isFinishing()) activity.finishAndRemoveTask(); }, 250L);
        handler.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 500L);
    }

    public final void updateRightY() {
        float[] fArr = this.axisValues;
        RecompPad.nativeAxis(3, RangesKt.coerceIn((int) HashUtil.scale(fArr[4], 0.0f, 1.0f, RangesKt.coerceIn(fArr[5], 0.0f, 1.0f), 32767.0f), -32768, 32767));
    }

    @Override
    public final String getStateUnavailableReason() {
        return this.unavailableReason;
    }

    @Override
    public final void injectAxis(Pad pad, float f) {
        pad.getClass();
        // Clamped once here; the trigger cases clamp again, which changes nothing.
        float fClampFloat = RangesKt.coerceIn(f, 0.0f, 1.0f);
        try {
            // Ordinals 6 and 7 are triggers sent straight to axes 4 and 5. Ordinals 16–23 each
            // update one stored input and resend the stick axis that uses it, and any other
            // ordinal does nothing.
            switch (pad.ordinal()) {
                case 6:
                    try {
                        // Maps 0..1 onto −32768..32767: 0 gives −32768, 0.5 gives −0.5 truncated
                        // to 0, and 1 gives 32767.
                        RecompPad.nativeAxis(4, (int) ((RangesKt.coerceIn(fClampFloat, 0.0f, 1.0f) * 65535.0f) + (-32768.0f)));
                        break;
                    } catch (UnsatisfiedLinkError e) {
                        break;
                    }
                case 7:
                    try {
                        RecompPad.nativeAxis(5, (int) ((RangesKt.coerceIn(fClampFloat, 0.0f, 1.0f) * 65535.0f) + (-32768.0f)));
                        break;
                    } catch (UnsatisfiedLinkError e2) {
                        break;
                    }
                case 16:
                    this.axisValues[0] = fClampFloat;
                    updateLeftY();
                    break;
                case 17:
                    this.axisValues[1] = fClampFloat;
                    updateLeftY();
                    break;
                case 18:
                    this.axisValues[2] = fClampFloat;
                    updateLeftX();
                    break;
                case 19:
                    this.axisValues[3] = fClampFloat;
                    updateLeftX();
                    break;
                case 20:
                    this.axisValues[4] = fClampFloat;
                    updateRightY();
                    break;
                case 21:
                    this.axisValues[5] = fClampFloat;
                    updateRightY();
                    break;
                case 22:
                    this.axisValues[6] = fClampFloat;
                    updateRightX();
                    break;
                case 23:
                    this.axisValues[7] = fClampFloat;
                    updateRightX();
                    break;
            }
        } catch (UnsatisfiedLinkError e3) {
        }
    }

    @Override
    public final void injectButton(Pad pad, boolean z) {
        pad.getClass();
        // A null mapping means the pad has no native button, so the event is dropped.
        Integer numInvoke = this.buttonMapper.invoke(pad);
        if (numInvoke != null) {
            int iIntValue = numInvoke.intValue();
            try {
                RecompPad.nativeButton(iIntValue, z);
            } catch (UnsatisfiedLinkError unused) {
            }
        }
    }

    @Override
    public final boolean loadState(int i) {
        // State loading is not supported; the caller gets the reason through stateHandler along
        // with false.
        this.stateHandler.invoke(this.unavailableReason);
        return false;
    }

    @Override
    public final void pause() {
        try {
            // Releases native input so nothing stays held while paused.
            RecompPad.nativeReleaseAll();
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    @Override
    public final void resume() {
    }

    @Override
    public final boolean saveState(int i) {
        this.stateHandler.invoke(this.unavailableReason);
        return false;
    }

    @Override
    public final SlotInfo slotInfo(int i) {
        // Every slot index is reported with false, 0 and null.
        return new SlotInfo(i, false, 0L, null, 12, null);
    }

    public PadInputSession(Activity activity, String str) {
        // Uses PadCodeMapper::map as the button mapper.
        this(activity, str, PadCodeMapper::map);
    }
}

// Stand-in for the Java side of SDL's Android activity (the base every per-package SDLActivity copy
// of the engines extends). It loads the engine libraries, lays the surface out, runs the engine's
// main on its own thread and hands keys and motion on, as the real one does for a run that goes well;
// libraries that cannot be loaded get SDL's error dialog, whose Exit ends the activity.
package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SdlActivity extends Activity {
    private static final String TAG = "SDL";

    public static boolean mBrokenLibraries;
    public static boolean mIsResumedCalled;
    public static boolean mHasFocus;
    public static String mCurrentNativeState = "INIT";
    public static ViewGroup mLayout;
    public static View mTextEdit;
    public static final List<AudioDeviceInfo> mAudioDevices = new ArrayList<>();
    protected static SdlActivity mSingleton;
    protected SdlSurface mSurface;
    private Thread mSdlThread;

    public String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    /** The library whose SDL_main runs: lib<last library>.so in the app's native folder. */
    public String getMainSharedObject() {
        String[] libs = getLibraries();
        return getApplicationInfo().nativeLibraryDir + "/lib" + libs[libs.length - 1] + ".so";
    }

    public String[] getArguments() {
        return new String[0];
    }

    public void loadLibraries() {
        for (String lib : getLibraries()) System.loadLibrary(lib);
    }

    public SdlSurface createSDLSurface(Context context) {
        return new SdlSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        try {
            loadLibraries();
            mBrokenLibraries = false;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "could not load the engine libraries", e);
            mBrokenLibraries = true;
            mLayout = new RelativeLayout(this);
            setContentView(mLayout);
            new AlertDialog.Builder(this).setTitle("SDL Error")
                    .setMessage("An error occurred while trying to start the application. Please try again and/or reinstall.\n\nError: " + e.getMessage())
                    .setPositiveButton("Exit", (dialog, which) -> finish()).setCancelable(false).show();
            return;
        }
        mSurface = createSDLSurface(getApplication());
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    /** Runs the engine: loads the main library and calls its SDL_main with getArguments(). */
    public void main() {
        String library = getMainSharedObject();
        String[] arguments = getArguments();
        if (library.startsWith("/")) System.load(library);
        Log.i(TAG, "SDL_main of " + library + " ended with " + nativeRunMain(library, "SDL_main", arguments));
    }

    /** dlopens library, calls its function with the arguments, then reports the run to the activity. */
    private native int nativeRunMain(String library, String function, Object[] arguments);

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumedCalled = true;
        mCurrentNativeState = "RESUMED";
        if (mBrokenLibraries || mSdlThread != null) return;
        mSdlThread = new Thread(() -> {
            try {
                main();
            } catch (Throwable t) {
                Log.e(TAG, "SDL thread ended", t);
            }
        }, "SDLThread");
        mSdlThread.setDaemon(true);
        mSdlThread.start();
    }

    @Override
    protected void onPause() {
        mIsResumedCalled = false;
        mCurrentNativeState = "PAUSED";
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
    }

    @Override
    protected void onDestroy() {
        if (mSingleton == this) {
            mSingleton = null;
            mLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (mBrokenLibraries || code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN
                || code == KeyEvent.KEYCODE_VOLUME_MUTE || code == KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        return handleKeyEvent(mSurface, code, event, null) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (!mBrokenLibraries && (event.getSource() & (InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD)) != 0) {
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /** Pad and keyboard keys go to the engine; typed text goes to the open input connection. */
    public static boolean handleKeyEvent(View v, int keyCode, KeyEvent event, InputConnection ic) {
        int source = event.getSource();
        if ((source & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD | InputDevice.SOURCE_JOYSTICK)) != 0) {
            return true;
        }
        if ((source & InputDevice.SOURCE_KEYBOARD) == 0) return false;
        int ch = event.getUnicodeChar();
        if (ic != null && event.getAction() == KeyEvent.ACTION_DOWN && ch != 0) {
            ic.commitText(String.valueOf((char) ch), 1);
        }
        return true;
    }

    public static void onNativeKeyboardFocusLost() {
        View edit = mTextEdit;
        if (edit == null) return;
        edit.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    public static void setWindowStyle(boolean fullscreen) {
        Activity activity = mSingleton;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (fullscreen) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        });
    }

    /** Called by the engine when it sizes its window: a hint naming Landscape or Portrait wins. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        if (hint.contains("Landscape")) setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else if (hint.contains("Portrait")) setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else if (!resizable) setRequestedOrientation(w > h
                ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
}

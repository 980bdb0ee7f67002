// Stand-in for the SDL activity of the engines of the twoship and shipwright cores when
// embedded in a host: the pad and pause entry points (natives in stubs/native/engine.c) and the
// onNebulosEvent up-call the engine makes (0 ready, 1 notice, 2 fatal, 3 progress).
package standin;

public class EngineActivity extends SdlActivity {
    public boolean isNebulosEmbedded() {
        return false;
    }

    public void onNebulosEvent(int kind, String a, String b) {}

    public native void setAxis(int axis, short value);

    public native void setButton(int button, boolean down);

    public native void nativeNebulosReleaseAll();

    public native void nativeNebulosSetPaused(boolean paused);
}

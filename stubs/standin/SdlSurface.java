// Stand-in for SDL's Android surface view: it tracks whether the surface is ready for the engine.
package standin;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SdlSurface extends SurfaceView implements SurfaceHolder.Callback {
    protected boolean mIsSurfaceReady;

    public SdlSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mIsSurfaceReady = width > 0 && height > 0;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mIsSurfaceReady = false;
    }
}

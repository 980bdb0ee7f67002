// Stand-in for the Dolphin-based engine's activity tracker: the last resumed activity.
package com.sytanex.nebulos.core.primehack.jni.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private Activity mCurrent;

    public Activity getCurrentActivity() {
        return mCurrent;
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) { mCurrent = activity; }
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) { if (mCurrent == activity) mCurrent = null; }
}

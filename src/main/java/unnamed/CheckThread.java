package unnamed;

import android.net.Uri;

/**
 * The steps the three DriverPickActivity copies run on the "driver" thread and back on the UI
 * thread, picked by number: 7/10 com.valmelin, 8/11 com.priritia, 9/12 com.velrolor (install
 * the picked Uri / restart with the installed name).
 */
public final class CheckThread implements Runnable {
    private final int step;
    private final Object activity;
    private final Object arg;

    public CheckThread(int step, Object activity, Object arg) {
        this.step = step;
        this.activity = activity;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (step) {
            case 7: com.valmelin.DriverPickActivity.installDriverFromUri((com.valmelin.DriverPickActivity) activity, (Uri) arg); break;
            case 8: com.priritia.DriverPickActivity.installDriverFromUri((com.priritia.DriverPickActivity) activity, (Uri) arg); break;
            case 9: com.velrolor.DriverPickActivity.installAndReportFrom((com.velrolor.DriverPickActivity) activity, (Uri) arg); break;
            case 10: com.valmelin.DriverPickActivity.restartWithDriver((com.valmelin.DriverPickActivity) activity, (String) arg); break;
            case 11: com.priritia.DriverPickActivity.restartWithDriver((com.priritia.DriverPickActivity) activity, (String) arg); break;
            case 12: com.velrolor.DriverPickActivity.launchShortcutFrom((com.velrolor.DriverPickActivity) activity, (String) arg); break;
        }
    }
}

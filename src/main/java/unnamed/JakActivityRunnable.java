/*
 * Captures an activity, a message and a mode so that running it later forwards the message to a
 * static JakActivity method.
 */
package unnamed;

import com.sytanex.nebulos.core.jak.JakActivity;

public final class JakActivityRunnable implements Runnable {

    public final int mode;
    public final JakActivity activity;
    public final String message;

    public JakActivityRunnable(JakActivity activity, String s, int i) {
        this.mode = i;
        this.activity = activity;
        this.message = s;
    }

    @Override
    public final void run() {
        int i = this.mode;
        String message = this.message;
        JakActivity activity = this.activity;
        // Mode 0 posts the message as a notice; any other mode shows it as the starting title.
        switch (i) {
            case 0:
                JakActivity.postNotice(activity, message);
                break;
            default:
                JakActivity.showStartingTitle(activity, message);
                break;
        }
    }

}

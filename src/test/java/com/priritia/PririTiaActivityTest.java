/*
 * Robolectric test, in native graphics mode, of two things. The activity must start from a launch
 * intent carrying a game path and a title. driverErrorDialog, called from another thread, must
 * show its dialog on the main thread and return only after the dialog is closed. The test polls
 * for the dialog, checks its message and button, and saves a screenshot under target/screens.
 * Finally it presses Close and joins the calling thread.
 */
package com.priritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PririTiaActivityTest {
    @Test
    public void startsAsItsCoreStartsItAndShowsTheDriverErrorDialog() throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), PririTiaActivity.class)
                .putExtra("nebulos.totk.path", "/games/made-up.nsp").putExtra("nebulos.title", "Made-up game");
        PririTiaActivity activity = Robolectric.buildActivity(PririTiaActivity.class, launch).setup().get();
        assertTrue(!activity.isFinishing());

        // The native side asks for the dialog from its own thread and waits until it is closed.
        AtomicBoolean shown = new AtomicBoolean();
        Thread nativeThread = new Thread(() -> shown.set(PririTiaActivity.driverErrorDialog("vkCreateInstance failed")));
        nativeThread.start();
        AlertDialog dialog = null;
        // Up to 200 rounds of 10 ms, about two seconds, each idling the main looper so the dialog
        // requested from the other thread can appear.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        }
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.driver_error_intro) + "\nvkCreateInstance failed", message.getText().toString());
        assertEquals(activity.getString(R.string.driver_close), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // NATIVE graphics mode makes this draw real pixels into a bitmap the size of the dialog's
        // decor view.
        View root = dialog.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/priritia-driver-error.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Closing the dialog frees the waiting thread. The join waits at most two seconds, after
        // which the returned flag must be true.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        nativeThread.join(2000);
        assertTrue(shown.get());
    }
}

/*
 * Robolectric tests for choosing a driver package in the document picker. A zip that holds
 * metadata and the library it names is copied into the app's drivers folder. A file that is not a
 * driver shows an error toast and finishes the activity. A bad pick leaves an already installed
 * driver as it was. The pickFile helper drives the picker round trip and waits for the background
 * install before any check runs.
 */
package com.priritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriverPickActivityTest {
    /**
     * Checks that setup opens a document picker for any type, answers it with the file's uri, and
     * then joins every live thread named driver, so the install work has ended before the activity
     * is returned.
     */
    private static DriverPickActivity pickFile(File picked) throws Exception {
        DriverPickActivity activity = Robolectric.buildActivity(DriverPickActivity.class).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The thread is found by its name; if no such thread is alive, the loop does nothing.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("driver")) t.join();
        return activity;
    }

    /**
     * Each call makes a fresh folder under the temp dir, named with nanoTime, so the tests never
     * share files.
     */
    private static File madeUp(String name) {
        File dir = new File(System.getProperty("java.io.tmpdir"), "ports-driver-" + System.nanoTime());
        dir.mkdirs();
        return new File(dir, name);
    }

    @Test
    public void installsAPickedDriverPackage() throws Exception {
        // The package holds meta.json naming the library and the library itself, which here is
        // just the four ELF magic bytes.
        File pkg = madeUp("turnip.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            zip.putNextEntry(new ZipEntry("meta.json"));
            zip.write("{\"libraryName\":\"vulkan.turnip.so\"}".getBytes());
            zip.putNextEntry(new ZipEntry("vulkan.turnip.so"));
            zip.write(new byte[] {127, 'E', 'L', 'F'});
        }
        DriverPickActivity activity = pickFile(pkg);
        File drivers = new File(activity.getExternalFilesDir(null), "drivers");
        // The relaunch after a good install ends the process, so the UI step is not run here.
        assertEquals(pkg.length(), new File(drivers, "driver.zip").length());
    }

    @Test
    public void showsItsErrorForAFileThatIsNoDriver() throws Exception {
        File notes = madeUp("notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("not a driver".getBytes());
        }
        DriverPickActivity activity = pickFile(notes);
        // Runs the queued main-thread work so the toast and the finish have happened before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.driver_not_a_package), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(new File(activity.getExternalFilesDir(null), "drivers").exists());
    }

    @Test
    public void aPickWithADriversNameThatIsNoDriverKeepsTheInstalledOne() throws Exception {
        // The installed driver is four zip header bytes, so its length shows whether a later pick
        // overwrote it.
        File installed = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "drivers/driver.zip");
        installed.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(installed)) {
            out.write(new byte[] {'P', 'K', 3, 4});
        }
        // The name ends in .zip but the content is plain text, so only the content can show it is
        // no driver.
        File broken = madeUp("broken.zip");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a driver".getBytes());
        }
        pickFile(broken);
        assertEquals(4, installed.length());
    }
}

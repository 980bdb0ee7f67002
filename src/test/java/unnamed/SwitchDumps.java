package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sytanex.nebulos.NativeDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/** Made-up Switch dumps for the dump cores' tests: the user's keys and an XCI (a zip the extractor stand-in opens). */
public final class SwitchDumps {
    private SwitchDumps() {}

    /** The keys file, the extractor in nativeLibraryDir, and an XCI (a zip) of 20 MiB-plus NCAs (zips): the base's exefs/main has the build id at 0x40 and romfs/ (data.arc, a made-up Pack/Layout.pack); an update, if given, its own main. */
    public static File xci(Context context, String name, byte[] baseId, byte[] updateId) throws IOException {
        return xci(context, name, baseId, updateId, null);
    }

    /** As above; with a display version, also a small control NCA whose romfs/control.nacp holds it at 0x3060. */
    public static File xci(Context context, String name, byte[] baseId, byte[] updateId, String version) throws IOException {
        NativeDir.install();
        ShadowStatFs.registerStats("/", 1 << 24, 1 << 24, 1 << 24); // 64 GiB free: a first launch needs up to 60
        File keys = new File(context.getExternalFilesDir(null), "keys/prod.keys");
        keys.getParentFile().mkdirs();
        Files.write(keys.toPath(), "header_key = 00\n".getBytes());
        byte[] base = nca(context, baseId, 22 << 20, "exefs/sdk", new byte[8], "romfs/data.arc", new byte[64], "romfs/Pack/Layout.pack", emptySarc());
        java.util.List<Object> parts = new java.util.ArrayList<>(java.util.Arrays.asList("base.nca", base));
        if (updateId != null) parts.addAll(java.util.Arrays.asList("update.nca", nca(context, updateId, 21 << 20)));
        if (version != null) {
            byte[] nacp = new byte[0x3070];
            System.arraycopy(version.getBytes(), 0, nacp, 0x3060, version.length());
            File control = zip(new File(context.getCacheDir(), "control.nca"), "romfs/control.nacp", nacp);
            parts.addAll(java.util.Arrays.asList("control.nca", Files.readAllBytes(control.toPath())));
        }
        return zip(new File(context.getCacheDir(), name), parts.toArray());
    }

    /** A made-up SARC archive with no entries (header, empty file table, empty name table). */
    private static byte[] emptySarc() {
        ByteBuffer b = ByteBuffer.allocate(0x28).order(ByteOrder.LITTLE_ENDIAN);
        b.put("SARC".getBytes()).putShort((short) 0x14).putShort((short) 0xFEFF).putInt(0x28).putInt(0x28).putInt(0x100);
        b.put("SFAT".getBytes()).putShort((short) 0xC).putShort((short) 0).putInt(0x65);
        b.put("SFNT".getBytes()).putShort((short) 8).putShort((short) 0);
        return b.array();
    }

    private static byte[] nca(Context context, byte[] buildId, int size, Object... more) throws IOException {
        byte[] main = new byte[0x48];
        System.arraycopy(buildId, 0, main, 0x40, buildId.length);
        File nca = new File(context.getCacheDir(), "part.nca");
        Object[] entries = new Object[more.length + 4];
        entries[0] = "exefs/main";
        entries[1] = main;
        System.arraycopy(more, 0, entries, 2, more.length);
        entries[more.length + 2] = "pad";
        entries[more.length + 3] = new byte[size];
        zip(nca, entries);
        return Files.readAllBytes(nca.toPath());
    }

    public static File zip(File out, Object... namesAndBytes) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out))) {
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                ZipEntry e = new ZipEntry((String) namesAndBytes[i]);
                byte[] data = (byte[]) namesAndBytes[i + 1];
                if (e.getName().equals("pad")) { // stored, so the NCA keeps its size
                    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                    crc.update(data);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(data.length);
                    e.setCrc(crc.getValue());
                }
                z.putNextEntry(e);
                z.write((byte[]) namesAndBytes[i + 1]);
            }
        }
        return out;
    }

    /** Starts the activity and waits for its SDL thread (main()) to end. */
    public static <A extends Activity> A run(Class<A> type, Intent intent) throws InterruptedException {
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("SDLThread") && !before.contains(t)) t.join(20_000);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The build id a dump step pins (its private constant), so the made-up main passes the check. */
    public static byte[] buildId(Class<?> dump, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field f = dump.getDeclaredField(field);
        f.setAccessible(true);
        return (byte[]) f.get(null);
    }

    /** The dump is kept under native-dumps/, its exefs copied to files/core/version/extracted with romfs.link, and the engine ran. */
    public static void assertPrepared(Context context, String core, String titleId, String version) throws IOException {
        File dump = new File(context.getExternalFilesDir(null), "native-dumps/" + titleId);
        assertTrue(new File(dump, "romfs/data.arc").isFile());
        File extracted = new File(context.getFilesDir(), core + "/" + version + "/extracted");
        assertTrue(new File(extracted, "exefs/main").isFile());
        assertEquals(new File(dump, "romfs").getAbsolutePath(), new String(Files.readAllBytes(new File(extracted, "romfs.link").toPath())));
        assertTrue(ShadowLog.getLogsForTag("SDL").stream().anyMatch(l -> l.msg.endsWith(".so ended with 0")));
    }
}

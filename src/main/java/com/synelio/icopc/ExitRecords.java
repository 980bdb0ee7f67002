package com.synelio.icopc;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * La crónica de las últimas salidas de la app, sacada de ApplicationExitInfo: motivo, estado, importancia, memoria y descripción de
 * cada registro; las trazas que haya se copian a una carpeta y se guardan las TRACES_KEPT más nuevas.
 */
final class ExitRecords {

    private static final String TRACE_HEAD = "exit-trace-";

    /**
     * caps both the copies made in one read and the files left after prune.
     */
    private static final int TRACES_KEPT = 2;

    private ExitRecords() {
    }

    // un renglón sin tabuladores ni saltos, cortado a max caracteres.
    private static String clean(String s, int max) {
        if (s == null) return "";
        String c = s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
        // cut by chars; max must not be negative.
        return c.length() > max ? c.substring(0, max) : c;
    }

    // vuelca a un archivo de la carpeta la traza de un registro, hasta maxBytes, y devuelve su nombre; "-" si no hay traza que
    // recoger y "!" con el error si falla.
    private static String copyTrace(ApplicationExitInfo e, String dir, int maxBytes) {
        final InputStream in;
        try {
            in = e.getTraceInputStream();
        } catch (IOException ex) {
            return "!" + clean(ex.toString(), 80);
        }
        if (in == null) return "-";
        // the timestamp in the name is what stamp parses back, e.g. "exit-trace-12345.txt" gives
        // 12345; native crashes get .pb, the rest .txt, and a record with the same timestamp
        // overwrites the file.
        String name = TRACE_HEAD + e.getTimestamp() + (e.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE ? ".pb" : ".txt");
        // binding in here makes the block close the trace stream as well as the file.
        try (InputStream ignored = in;
             FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            byte[] b = new byte[65536];
            int n, left = maxBytes;
            // stops at maxBytes: with 100000 it reads 65536, then 34464; with zero or less the
            // file is left empty.
            while (left > 0 && (n = in.read(b, 0, Math.min(b.length, left))) > 0) {
                out.write(b, 0, n);
                left -= n;
            }
        } catch (IOException ex) {
            return "!" + clean(ex.toString(), 80);
        }
        return name;
    }

    private static long stamp(String name) {
        // the dot is searched after the prefix; "exit-trace-.txt" has no stamp and gives -1.
        int dot = name.indexOf('.', TRACE_HEAD.length());
        if (dot <= TRACE_HEAD.length()) return -1;
        try {
            return Long.parseLong(name.substring(TRACE_HEAD.length(), dot));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    // deja los TRACES_KEPT volcados más nuevos de la carpeta entera (también lo que trajeran de otras pasadas).
    private static void prune(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) return;
        List<File> tombs = new ArrayList<>();
        for (File f : files) {
            // files without a parsable stamp are never deleted.
            if (f.getName().startsWith(TRACE_HEAD) && stamp(f.getName()) >= 0) tombs.add(f);
        }
        Collections.sort(tombs, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(stamp(b.getName()), stamp(a.getName()));
            }
        });
        // newest first, so everything past the first TRACES_KEPT goes; a failed delete is ignored.
        for (int i = TRACES_KEPT; i < tombs.size(); i++) tombs.get(i).delete();
    }

    // el listado de las salidas posteriores a since y, a lo sumo, max registros, del más nuevo al más viejo; copia a dir hasta
    // TRACES_KEPT volcados de a traceLimit bytes; descripción cortada a maxDesc.
    public static String read(Context ctx, String dir, long since, int max, int traceLimit, int maxDesc) {
        StringBuilder sb = new StringBuilder();
        // one key per line, fields split by tabs; clean and summary keep tabs and newlines out of
        // values.
        sb.append("sdk\t").append(Build.VERSION.SDK_INT).append('\n');
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return sb.append("why\tno ActivityManager\n").toString();
            sb.append("lmk\t").append(ActivityManager.isLowMemoryKillReportSupported() ? 1 : 0).append('\n');
            // null package, pid 0 and max 0 ask for every record of this app.
            List<ApplicationExitInfo> all = am.getHistoricalProcessExitReasons(null, 0, 0);
            sb.append("total\t").append(all.size()).append('\n');
            List<ApplicationExitInfo> fresh = new ArrayList<>();
            // strictly after since, so passing the last timestamp already reported skips it.
            for (ApplicationExitInfo e : all) if (e.getTimestamp() > since) fresh.add(e);
            Collections.sort(fresh, new Comparator<ApplicationExitInfo>() {
                @Override
                public int compare(ApplicationExitInfo a, ApplicationExitInfo b) {
                    return Long.compare(b.getTimestamp(), a.getTimestamp());
                }
            });
            int traces = 0;
            for (int i = 0; i < fresh.size() && i < max; i++) {
                ApplicationExitInfo e = fresh.get(i);
                String trace = "-";
                if (traces < TRACES_KEPT) {
                    trace = copyTrace(e, dir, traceLimit);
                    // a failed copy ("!") also uses up one of the TRACES_KEPT slots.
                    if (!trace.equals("-")) traces++;
                }
                sb.append("record\t").append(e.getPid()).append('\t')
                        .append(e.getReason()).append('\t')
                        .append(e.getStatus()).append('\t')
                        .append(e.getImportance()).append('\t')
                        .append(e.getPss()).append('\t')
                        .append(e.getRss()).append('\t')
                        .append(e.getTimestamp()).append('\t')
                        .append(trace).append('\t')
                        .append(clean(e.getDescription(), maxDesc)).append('\t')
                        .append(summary(e.getProcessStateSummary())).append('\n');
            }
            if (traces > 0) prune(dir);
        } catch (RuntimeException ex) {
            // records appended before the failure stay in the output.
            sb.append("why\t").append(clean("getHistoricalProcessExitReasons: " + ex, 150)).append('\n');
        }
        return sb.toString();
    }

    // la marca de tiempo del nombre de un volcado; -1 si el nombre no la lleva.
    public static long stampOf(String name) {
        return stamp(name);
    }

    // la nota corta que el SO deja en un registro, saneada; vacía si no dejó ninguna.
    private static String summary(byte[] state) {
        if (state == null) return "";
        StringBuilder s = new StringBuilder();
        // at most 128 bytes; anything outside printable ASCII becomes '?'.
        for (int i = 0; i < state.length && i < 128; i++) {
            int c = state[i] & 0xff;
            s.append(c < 32 || c >= 127 ? '?' : (char) c);
        }
        return s.toString();
    }
}

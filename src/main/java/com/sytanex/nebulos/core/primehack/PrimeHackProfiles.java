/*
 * Builds controller profiles as ordered key/value maps that bind PrimeHack inputs to the Nebulos
 * pad, and merges such a map into one section of an .ini file. gcProfile and wiiProfile produce
 * the maps, cam supplies the camera bindings with optional gyro, and quote wraps every control
 * name. mergeSection rewrites matching keys in place and appends the rest, and setValue is its
 * single-key form.
 */
package com.sytanex.nebulos.core.primehack;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import unnamed.CommonUtils;

/**
 * Builds PrimeHack controller profiles for the Nebulos pad and merges them
 * into `.ini` files, keeping the rest of the file intact.
 */
public final class PrimeHackProfiles {
    public static final String DEVICE = "Nebulos/0/Nebulos Pad";
    public static final PrimeHackProfiles INSTANCE = new PrimeHackProfiles();

    private PrimeHackProfiles() {}

    /** Wraps a control name in backticks. */
    private String quote(String name) {
        return CommonUtils.wrap("`", name, "`");
    }

    /** Camera binding for a direction: right stick, or right stick or gyro. */
    private String cam(String direction, boolean withGyro) {
        if (withGyro) {
            // With gyro, Up gives `RS Up` | `Gyro Up`; without it, just `RS Up`.
            return CommonUtils.concat3(quote(CommonUtils.concat("RS ", direction)), " | ", quote(CommonUtils.concat("Gyro ", direction)));
        }
        return quote(CommonUtils.concat("RS ", direction));
    }

    /** GameCube profile. */
    public final LinkedHashMap<String, String> gcProfile(boolean withMotion, boolean withGyro) {
        // LinkedHashMap keeps insertion order, which mergeSection keeps when it appends keys the
        // file lacks.
        LinkedHashMap<String, String> p = new LinkedHashMap<>();
        p.put("Device", DEVICE);
        p.put("Buttons/A", quote("A"));
        p.put("Buttons/B", quote("B"));
        p.put("Buttons/X", quote("X"));
        p.put("Buttons/Y", quote("Y"));
        p.put("Buttons/Z", quote("R1"));
        p.put("Buttons/Start", quote("Start"));
        p.put("Triggers/L", quote("L2"));
        p.put("Triggers/R", quote("R2"));
        p.put("Triggers/L-Analog", quote("L Trigger"));
        p.put("Triggers/R-Analog", quote("R Trigger"));
        for (String d : CollectionsKt.listOf(new String[] { "Up", "Down", "Left", "Right" })) {
            p.put(CommonUtils.concat("Main Stick/", d), quote(CommonUtils.concat("LS ", d)));
        }
        // withGyro is used only in this branch. Without motion no camera bindings are written, and
        // the right stick drives the C-Stick.
        if (withMotion) {
            for (String d : CollectionsKt.listOf(new String[] { "Up", "Down", "Left", "Right" })) {
                // Without L1 the directions drive the D-Pad, with L1 held the C-Stick.
                p.put(CommonUtils.concat("D-Pad/", d), quote(d) + " & !" + quote("L1"));
                p.put(CommonUtils.concat("C-Stick/", d), quote(d) + " & " + quote("L1"));
                p.put(CommonUtils.concat("Camera Control/", d), cam(d, withGyro));
            }
            // Values are written verbatim, so the trailing dot in 10. stays in the file.
            p.put("Camera Control/Dead Zone", "10.");
            p.put("Camera Control/Reset Camera Pitch", quote("R3"));
            p.put("PrimeHack/Spring Ball", quote("L3"));
            p.put("PrimeHack/Mode", "1");
            return p;
        }
        for (String d : CollectionsKt.listOf(new String[] { "Up", "Down", "Left", "Right" })) {
            p.put(CommonUtils.concat("D-Pad/", d), quote(d));
            p.put("C-Stick/" + d, quote(CommonUtils.concat("RS ", d)));
        }
        p.put("PrimeHack/Mode", "1");
        return p;
    }

    /**
     * Merge [values] into [section] of the `.ini` at [file] (creating it if
     * absent). Additive: only the listed keys are written; every other line in
     * the section is preserved.
     */
    public final void mergeSection(File file, String section, Map<String, String> values) {
        // A missing file is treated as empty text, so the new section header becomes the first
        // line.
        ArrayList<String> lines = new ArrayList<>(StringsKt.lines(file.exists() ? FilesKt.readText(file, Charsets.UTF_8) : ""));
        String header = CommonUtils.wrap("[", section, "]");
        int start = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (Intrinsics.areEqual(StringsKt.trim(lines.get(i)).toString(), header)) {
                start = i;
                break;
            }
        }
        // When the section is absent, a blank line separates it from non-blank earlier content and
        // the header is appended. Its body is then empty, since end will be lines.size().
        if (start == -1) {
            if (!lines.isEmpty() && !StringsKt.isBlank(CollectionsKt.last(lines))) {
                lines.add("");
            }
            lines.add(header);
            start = lines.size() - 1;
        }
        // [start + 1, end) is this section's body.
        int end = lines.size();
        // The body ends at the next line starting with '[' or at the end of the file.
        for (int i = start + 1; i < lines.size(); i++) {
            if (StringsKt.startsWith(StringsKt.trim(lines.get(i)).toString(), "[", false)) {
                end = i;
                break;
            }
        }
        // Works on a copy, so the caller's map is untouched. Each key is removed once written,
        // which leaves only the keys still to append.
        LinkedHashMap<String, String> remaining = new LinkedHashMap<>(values);
        for (int i = start + 1; i < end; i++) {
            String t = StringsKt.trim(lines.get(i)).toString();
            int eq = StringsKt.indexOf(t, '=', 0, false);
            // eq > 0 skips lines with no '=' or a leading one, so those lines stay as they are. If
            // a key appears twice, only its first line is rewritten, because the key is gone from
            // remaining by the second, which keeps its old value.
            if (eq > 0) {
                String key = StringsKt.trim(t.substring(0, eq)).toString();
                String value = remaining.remove(key);
                if (value != null) {
                    lines.set(i, key + " = " + value);
                }
            }
        }
        int insertAt = end;
        // Steps back over trailing blank lines. Example: with body 'a = 1', '' and then '[Next]',
        // insertAt moves from the header to the blank line, so new keys land between 'a = 1' and
        // that blank.
        while (insertAt > start + 1 && StringsKt.isBlank(lines.get(insertAt - 1))) {
            insertAt--;
        }
        for (Map.Entry<String, String> entry : remaining.entrySet()) {
            lines.add(insertAt, entry.getKey() + " = " + entry.getValue());
            insertAt++;
        }
        // Parent directories are created first so a profile in a new folder can be written.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Lines are joined with \n, and one trailing newline is added.
        FilesKt.writeText(file, StringsKt.trimEnd(CollectionsKt.joinToString(lines, "\n", "", "", -1, "...", null)).toString() + "\n", Charsets.UTF_8);
    }

    /** Write one key in [section] of [file]. See [mergeSection]. */
    public final void setValue(File file, String section, String key, String value) {
        // A one-entry map, so the same rewrite-or-append rules apply.
        mergeSection(file, section, MapsKt.mapOf(new Pair<>(key, value)));
    }

    /** Wii Remote + Nunchuk profile. */
    public final LinkedHashMap<String, String> wiiProfile(boolean withGyro) {
        LinkedHashMap<String, String> p = new LinkedHashMap<>();
        p.put("Device", DEVICE);
        p.put("Buttons/A", quote("A") + " ^ " + quote("R Trigger"));
        p.put("Buttons/B", quote("B") + " ^ " + quote("L1"));
        p.put("Buttons/1", quote("Start"));
        p.put("Buttons/2", quote("Select"));
        p.put("Buttons/-", quote("Left"));
        p.put("Buttons/+", quote("Right"));
        p.put("D-Pad/Down", quote("R1"));
        p.put("Extension", "Nunchuk");
        p.put("Extension/Attach MotionPlus", "False");
        p.put("Nunchuk/Buttons/C", quote("Y"));
        p.put("Nunchuk/Buttons/Z", quote("L Trigger"));
        for (String d : CollectionsKt.listOf(new String[] { "Up", "Down", "Left", "Right" })) {
            p.put(CommonUtils.concat("Nunchuk/Stick/", d), quote(CommonUtils.concat("LS ", d)));
        }
        // Directions pick a beam with X held, a visor without it.
        String xButton = quote("X");
        p.put("PrimeHack/Beam 1", quote("Up") + "&" + xButton);
        p.put("PrimeHack/Beam 2", quote("Right") + "&" + xButton);
        p.put("PrimeHack/Beam 3", quote("Down") + "&" + xButton);
        p.put("PrimeHack/Beam 4", quote("Left") + "&" + xButton);
        p.put("PrimeHack/Visor 1", quote("Up") + "&!" + xButton);
        p.put("PrimeHack/Visor 2", quote("Right") + "&!" + xButton);
        p.put("PrimeHack/Visor 3", quote("Down") + "&!" + xButton);
        p.put("PrimeHack/Visor 4", quote("Left") + "&!" + xButton);
        p.put("PrimeHack/AltProfile", "Disabled");
        p.put("PrimeHack/Camera Sensitivity", "12.");
        p.put("PrimeHack/Cursor Sensitivity", "23.");
        for (String d : CollectionsKt.listOf(new String[] { "Up", "Down", "Left", "Right" })) {
            p.put(CommonUtils.concat("Camera Control/", d), cam(d, withGyro));
        }
        p.put("Camera Control/Dead Zone", "10.");
        p.put("Camera Control/Modifier/Range", "50.");
        p.put("PrimeHack/Mode", "1");
        // X is also the beam modifier above, so it is bound to three actions in this profile.
        p.put("PrimeHack/Spring Ball", xButton);
        p.put("PrimeHack/Grapple Lasso", xButton);
        p.put("IR/Vertical Offset", "0.");
        p.put("IR/Total Yaw", "20.5");
        p.put("IR/Total Pitch", "22.");
        p.put("Shake/Intensity", "34.");
        p.put("Tilt/Modifier/Range", "50.");
        p.put("Swing/Distance", "4.");
        p.put("Swing/Speed", "10.5");
        p.put("Swing/Return Speed", "40.");
        p.put("Swing/Angle", "2.5");
        p.put("IMUIR/Enabled", "True");
        p.put("IMUIR/Accelerometer Influence", "0.");
        p.put("IMUGyroscope/Dead Zone", "19.5");
        p.put("Nunchuk/Stick/Modifier/Range", "50.");
        p.put("Nunchuk/Tilt/Modifier/Range", "50.");
        // Rumble names a motor on a device other than DEVICE and is written already quoted, not
        // through quote().
        p.put("Rumble/Motor", "`Android/0/Device Sensors:Motor 0`");
        return p;
    }
}

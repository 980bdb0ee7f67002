/*
 * Bundles single-argument helpers, selected by kind, into one function object. Many kinds cast the
 * argument and forward it to a core module, save-data helper or hotkey backend. Others test files,
 * build animation or semantics settings, draw a callback under a clip, list text-processing
 * activities, build a view model from extras, or run an optional action. Kinds without a case of
 * their own fall through to the default, which builds a router hotkey backend from a key set.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.sytanex.nebulos.api.input.RebindSession;
import com.sytanex.nebulos.api.input.RebindState;
import com.sytanex.nebulos.api.menu.PrefsHotkeyBackend;
import com.sytanex.nebulos.api.menu.RouterHotkeyBackend;
import com.sytanex.nebulos.core.nsmbu.NsmbuFiles;
import com.sytanex.nebulos.core.nsmbu.NsmbuSession;
import com.sytanex.nebulos.core.otherm.OthermBuild;
import com.sytanex.nebulos.core.otherm.OthermFiles;
import com.sytanex.nebulos.core.otherm.OthermSession;
import com.sytanex.nebulos.core.otherm.OthermSetupActivity;
import com.sytanex.nebulos.core.primehack.PrimeHackSaveData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class ServiceDispatchFunction implements Transform {
    /**
     * Values 0 to 28 each have a case; any other value reaches the default branch.
     */
    public final int kind;

    public ServiceDispatchFunction(final int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(final Object o) {
        switch (this.kind) {
            default: {
                return RouterHotkeyBackend.fromKeys((Set)o);
            }
            case 28: {
                ((Trigger)o).getClass();
                throw new HaltException(0);
            }
            case 27: {
                ((String)o).getClass();
                return UnitResult.INSTANCE;
            }
            case 26: {
                final File file = (File)o;
                file.getClass();
                // Accepts only regular files with the extension "ini" that are shorter than 65536
                // bytes, so a 70000-byte ini file is rejected.
                return file.isFile() && FileUtils.extension(file).equals("ini") && file.length() < 65536L;
            }
            case 25: {
                final File file2 = (File)o;
                file2.getClass();
                return file2.isFile();
            }
            case 24: {
                final File file4 = (File)o;
                file4.getClass();
                return file4.isFile();
            }
            case 23: {
                return RebindSession.fromState((RebindState)o);
            }
            case 22: {
                final Float target = (Float)o;
                target.getClass();
                // Wraps the target float in an animated value that uses the shared default spec.
                return new AnimatedValue(new TargetSpec(target, SharedHelpers.DEFAULT_SPEC, null, 12));
            }
            case 21: {
                final DrawCallback callback = (DrawCallback)o;
                final CanvasState canvasState = callback.scope.canvasState;
                final long size = canvasState.getSize();
                canvasState.getCanvas().save();
                try {
                    ((CanvasState)((DrawTransform)canvasState.transform).owner).getCanvas().clipRect(-3.4028235E38f, 0.0f, Float.MAX_VALUE, Float.MAX_VALUE, 1);
                    callback.draw();
                }
                finally {
                    // Runs in finally, so it happens even when the draw callback throws.
                    SharedUtils.restoreCanvas(canvasState, size);
                }
                return UnitResult.INSTANCE;
            }
            case 20: {
                final SemanticsReceiver semantics = (SemanticsReceiver)o;
                final RoleValue role = RoleValue.DEFAULT;
                final PropertyRef[] properties = SemanticsProps.properties;
                final SemanticsKey key = SemanticsKeys.ROLE;
                final PropertyRef property = SemanticsProps.properties[1];
                semantics.set(key, role);
                return UnitResult.INSTANCE;
            }
            case 19: {
                final KeyframeSpec spec = (KeyframeSpec)o;
                // Over 6000 ms the value turns a quarter at a time. It reaches 90 at 300 ms and
                // holds until 1500, reaches 180 at 1800 and holds until 3000, and so on to 360 at
                // 4800, held until 6000. Only the first keyframe gets the standard easing.
                spec.durationMillis = 6000;
                final Float quarter = 90.0f;
                spec.at(quarter, 300).easing = StandardEasing.INSTANCE;
                spec.at(quarter, 1500);
                final Float half = 180.0f;
                spec.at(half, 1800);
                spec.at(half, 3000);
                final Float threeQuarters = 270.0f;
                spec.at(threeQuarters, 3300);
                spec.at(threeQuarters, 4500);
                final Float full = 360.0f;
                spec.at(full, 4800);
                spec.at(full, 6000);
                return UnitResult.INSTANCE;
            }
            case 18: {
                final Context context = (Context)o;
                // Asks the package manager for every activity that handles the text-processing
                // action for plain text.
                final List<ResolveInfo> queryIntentActivities = context.getPackageManager().queryIntentActivities(new Intent().setAction("android.intent.action.PROCESS_TEXT").setType("text/plain"), 0);
                final ArrayList list = new ArrayList<Object>(queryIntentActivities.size());
                for (int size = queryIntentActivities.size(), i = 0; i < size; ++i) {
                    final ResolveInfo resolveInfo = queryIntentActivities.get(i);
                    // other apps' activities must be exported and allowed for us
                    if (!context.getPackageName().equals(resolveInfo.activityInfo.packageName)) {
                        final ActivityInfo activityInfo = resolveInfo.activityInfo;
                        if (!activityInfo.exported) {
                            continue;
                        }
                        final String permission = activityInfo.permission;
                        // A declared permission keeps the entry only if checkSelfPermission
                        // returns 0, meaning granted. Activities from this app's own package skip
                        // both checks.
                        if (permission != null && context.checkSelfPermission(permission) != 0) {
                            continue;
                        }
                    }
                    list.add(resolveInfo);
                }
                // The list keeps the package manager's order, minus the skipped entries.
                return list;
            }
            case 17: {
                return PrimeHackSaveData.readSaves((Context)o);
            }
            case 16: {
                return PrimeHackSaveData.listSaves((Context)o);
            }
            case 15: {
                return PrimeHackSaveData.locateSaves((Context)o);
            }
            case 14: {
                return PrimeHackSaveData.findSaveRoot((Context)o);
            }
            case 13: {
                return PrimeHackSaveData.inspectFile((File)o);
            }
            case 12: {
                return PrimeHackSaveData.loadFile((File)o);
            }
            case 11: {
                return PrefsHotkeyBackend.forKey((String)o);
            }
            case 10: {
                o.getClass();
                throw new ClassCastException();
            }
            case 9: {
                final Extras extras = (Extras)o;
                final int flag = Flags.value;
                final ExtrasKey applicationKey = AppKeys.APPLICATION;
                extras.getClass();
                // Reads the application context, service config and config pair from the extras.
                // Only the pair is checked, and without it no view model is made.
                final Context context = (Context)SharedHelpers.get(extras, applicationKey);
                final ServiceConfig config = (ServiceConfig)SharedHelpers.get(extras, ServiceKeys.CONFIG);
                final ConfigPair pair = (ConfigPair)SharedHelpers.get(extras, ConfigKeys.PAIR);
                if (pair != null) {
                    return new AppViewModel(context, config, pair.first, pair.second);
                }
                return null;
            }
            case 8: {
                return OthermSetupActivity.Companion.onSetup((OthermSetupActivity)o);
            }
            case 7: {
                return OthermSession.forTitle((String)o);
            }
            case 6: {
                return OthermFiles.scan((File)o);
            }
            case 5: {
                return OthermBuild.fromDirectory((File)o);
            }
            case 4: {
                return NsmbuSession.forTitle((String)o);
            }
            case 3: {
                return NsmbuFiles.inspectFile((File)o);
            }
            case 2: {
                return NsmbuFiles.fromPath((String)o);
            }
            case 1: {
                final SimpleAction action = ((ActionHolder)o).action;
                // A holder with no action is accepted and does nothing.
                if (action != null) {
                    action.invoke();
                }
                return UnitResult.INSTANCE;
            }
            case 0: {
                final DurationValue duration = (DurationValue)o;
                return UnitResult.INSTANCE;
            }
        }
    }

    public ServiceDispatchFunction(final int kind, final Object unused) {
        this.kind = kind;
    }
}

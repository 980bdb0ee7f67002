package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lays a user's game file out as exefs/ and romfs/ under dumpDir and describes the result
 * ({ok, displayVersion, version, source}). GameDumpLoader calls it when no reusable dump exists.
 */
public interface GameDumper {
    JSONObject dump(Context context, String gamePath, File dumpDir, String gameName, Function2<Float, String, Unit> progress)
            throws IOException, JSONException, PrepareException;
}

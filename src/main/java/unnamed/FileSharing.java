/*
 * Returns the content Uri that androidx FileProvider builds for a file under the given authority;
 * FileProvider throws if the file lies outside its configured paths.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** Hands on to androidx.core's FileProvider. */
public final class FileSharing {
    private FileSharing() {}

    public static Uri getUriForFile(Context context, String authority, File file) { return FileProvider.getUriForFile(context, authority, file); }
}

// Stand-in for the Echoes port's copy of SDL's activity (package dev.echoes.sdl); the shared
// behaviour is in standin.SdlActivity. It adds SDL's file dialog: the engine asks for a document,
// the activity opens the picker and remembers the request until its result arrives.
package dev.echoes.sdl;

import android.content.Context;
import android.content.Intent;

public class SDLActivity extends standin.SdlActivity {
    private static int sPendingRequest = -1;

    @Override
    public SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    /** Called by the engine: opens the system picker for the given MIME filters. */
    public boolean showFileDialog(String[] filters, boolean allowMultiple, boolean forWrite, int requestCode) {
        Intent intent = new Intent(forWrite ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        if (filters != null && filters.length > 0) intent.putExtra(Intent.EXTRA_MIME_TYPES, filters);
        sPendingRequest = requestCode;
        onFileDialogShown(filters, forWrite, requestCode);
        startActivityForResult(intent, requestCode);
        return true;
    }

    public void onFileDialogShown(String[] filenames, boolean saveFile, int requestCode) {}

    public static boolean isFileDialogPending(int requestCode) {
        return sPendingRequest == requestCode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == sPendingRequest) sPendingRequest = -1;
        super.onActivityResult(requestCode, resultCode, data);
    }
}

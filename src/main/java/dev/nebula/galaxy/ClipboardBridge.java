package dev.nebula.galaxy;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import unnamed.FileSharing;

// Reads images off the system clipboard and puts them back.
//
// Clipboard images arrive as a content:// URI, so the bytes are read here and
// handed over as bytes.
final class ClipboardBridge
{
    private static ClipboardManager clipboard(Activity activity)
    {
        return (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    // The content URI of the first image on the clipboard, or null.
    private static Uri pictureOf(Activity activity)
    {
        ClipboardManager clipboard = clipboard(activity);
        // getSystemService can return null, and getPrimaryClip returns null when the clipboard is
        // empty; both count as no image.
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip == null)
            return null;

        ContentResolver resolver = activity.getContentResolver();
        for (int i = 0; i < clip.getItemCount(); ++i)
        {
            Uri uri = clip.getItemAt(i).getUri();
            if (uri == null)
                continue;

            // Text-only items have no URI; an item whose provider reports no type is skipped too.
            String type = resolver.getType(uri);
            if (type != null && ClipDescription.compareMimeTypes(type, "image/*"))
                return uri;
        }
        return null;
    }

    // Whether the clipboard holds an image.
    public static boolean hasImage(Activity activity)
    {
        try
        {
            // Querying another app's provider can throw, for instance when read permission has
            // been withdrawn; that counts as no image.
            return pictureOf(activity) != null;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    // The image encoded, an empty array when it is larger than maxBytes, or
    // null when there is none to read.
    public static byte[] readImage(Activity activity, int maxBytes)
    {
        try
        {
            Uri uri = pictureOf(activity);
            if (uri == null)
                return null;

            try (InputStream in = activity.getContentResolver().openInputStream(uri))
            {
                if (in == null)
                    return null;

                // The stream is read up to the limit rather than sized up
                // front from whatever the provider declares.
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] chunk = new byte[65536];
                long total = 0;
                for (int n; (n = in.read(chunk)) > 0;)
                {
                    // Counted in a long so the sum cannot overflow. With maxBytes 100000 and full
                    // 65536-byte chunks, the second read brings total to 131072 and the empty
                    // array is returned.
                    total += n;
                    if (total > maxBytes)
                        return new byte[0];
                    out.write(chunk, 0, n);
                }
                return out.toByteArray();
            }
        }
        catch (Exception | OutOfMemoryError e)
        {
            // Any failure, including running out of memory on a large image, reads as no image
            // rather than too large.
            return null;
        }
    }

    // Writes the image to a private cache file and puts its shared URI on the
    // clipboard.
    public static boolean writeImage(Activity activity, byte[] bytes)
    {
        try
        {
            File dir = new File(activity.getCacheDir(), "clipboard");
            if (!dir.isDirectory() && !dir.mkdirs())
                return false;

            // Always the same name, so each write replaces the image behind any URI handed out
            // before.
            File file = new File(dir, "image.png");
            try (FileOutputStream out = new FileOutputStream(file))
            {
                out.write(bytes);
            }

            Uri uri = FileSharing.getUriForFile(activity,
                    activity.getPackageName() + ".files", file);

            ClipboardManager clipboard = clipboard(activity);
            if (clipboard == null)
                return false;

            // newUri asks the resolver for the URI's type to fill in the clip's MIME type.
            ClipData clip = ClipData.newUri(activity.getContentResolver(),
                    "image", uri);
            clipboard.setPrimaryClip(clip);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private ClipboardBridge()
    {
    }
}

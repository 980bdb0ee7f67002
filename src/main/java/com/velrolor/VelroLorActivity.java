/*
 * Runs the native game on top of SDLActivity and gives it access to Android features: pickers,
 * imports, drivers, logs, device stats and process setup. Public static methods reach the running
 * instance through the static self field, usually start a system document picker on the UI thread,
 * and report back through native callbacks. onActivityResult sends each picked document or tree to
 * its own background thread, where import code walks the tree through children() as Doc entries.
 * The game and DLC imports keep their findings in instance fields shared by find, importGame,
 * importImage and openRomfsFile. onCreate copies files and sets environment variables before
 * super.onCreate, and onResume/onPause start and stop a device stats report once a second.
 */
package com.velrolor;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import com.sytanex.recompsdl.SDLActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class VelroLorActivity extends SDLActivity
{
	private static final String TAG = "VelroLor";

	/**
	 * The running activity, assigned in onCreate after setup. Every static entry point
	 * dereferences it, and only vibrateDevice and driverErrorDialog check it for null first.
	 */
	private static VelroLorActivity self;

	/**
	 * Builds the picker intent on the UI thread and starts it under reqCode, so onActivityResult
	 * can route the result. If starting the picker throws, native code gets SAVE_FAILED, because
	 * no result will ever arrive; only the three save pickers use this.
	 */
	private static void pick(int reqCode,
			java.util.function.Supplier<android.content.Intent> intent) {
		self.runOnUiThread(() -> {
			try {
				self.startActivityForResult(intent.get(), reqCode);
			} catch (Exception e) {
				Log.e(TAG, "save picker", e);
				nativeSaveDone(SAVE_FAILED, e.toString());
			}
		});
	}

	/**
	 * Opens one file of any type; its result arrives under REQ_SAVE_IN and importSaveZip reads it
	 * as a zip.
	 */
	public static void pickSaveImport() {
		pick(REQ_SAVE_IN, () -> {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			return intent;
		});
	}

	/**
	 * Creates a new zip document with a suggested title; exportSaveZip then writes into it.
	 */
	public static void pickSaveExport() {
		pick(REQ_SAVE_OUT, () -> {
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/zip");
			intent.putExtra(Intent.EXTRA_TITLE, saveZipName());
			return intent;
		});
	}

	/**
	 * Picks a folder; importSave searches it for a save profile.
	 */
	public static void pickSaveImportFolder() {
		pick(REQ_SAVE_IN_TREE,
				() -> new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
	}

	// "BOTW <version> save <date>.zip", the version read from the save path.
	private static String saveZipName() {
		// Each of the three digits after "/v" becomes one part, so a save path containing
		// "/v150/save/" gives "1.5.0", and no match gives "1.0.0". Locale.ROOT keeps the date
		// digits independent of the device language.
		Matcher m = Pattern.compile("/v(\\d)(\\d)(\\d)/save/").matcher(nativeSaveDir());
		String version = m.find()
				? m.group(1) + "." + m.group(2) + "." + m.group(3) : "1.0.0";
		return "BOTW " + version + " save "
				+ new SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.ROOT).format(new Date())
				+ ".zip";
	}

	private static native String nativeSaveDir();

	private static final String LOG_NAME = "botwrecomp-log.txt";

	// The folder for the log file, chosen once and kept by a persisted grant.
	public static void pickLogFolder() {
		// A picker that can't start is reported with an empty folder name, the same value
		// logFolderName returns when no folder is set.
		self.runOnUiThread(() -> {
			try {
				self.startActivityForResult(
						new android.content.Intent(
								android.content.Intent.ACTION_OPEN_DOCUMENT_TREE),
						REQ_LOG);
			} catch (Exception e) {
				Log.e(TAG, "log folder picker", e);
				nativeLogFolderPicked("");
			}
		});
	}

	private static native void nativeLogFolderPicked(String folderName);

	private static final String LOG_PREVIOUS = "botwrecomp-log-previous.txt";

	// null when the grant was lost - the permission is checked, not trusted.
	private static android.net.Uri logTree() {
		// The stored tree is returned only after three checks pass: a URI was stored under
		// "logTree", a persisted grant with write access for exactly that URI is still held, and a
		// query of the tree's root document returns a row.
		android.content.SharedPreferences prefs =
				self.getSharedPreferences("botwrecomp", MODE_PRIVATE);
		String saved = prefs.getString("logTree", null);
		if (saved == null)
			return null;
		android.net.Uri tree = android.net.Uri.parse(saved);
		boolean kept = false;
		// Any one matching grant is enough, but a read-only grant doesn't count because openLog
		// writes.
		for (android.content.UriPermission p :
				self.getContentResolver().getPersistedUriPermissions())
			kept |= p.getUri().equals(tree) && p.isWritePermission();
		if (!kept)
			return null;
		android.net.Uri root = DocumentsContract.buildDocumentUriUsingTree(
				tree, DocumentsContract.getTreeDocumentId(tree));
		// Querying the root shows whether the provider still serves the folder. A provider that no
		// longer does either throws, which is caught below, or returns no row.
		try (android.database.Cursor c = self.getContentResolver().query(root,
				new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID },
				null, null, null)) {
			if (c != null && c.moveToFirst())
				return tree;
		} catch (Exception e) {
			// The grant exists but is broken: treat it as none.
			return null;
		}
		return null;
	}

	// The picked folder's path without its volume, "/" for the volume's root.
	public static String logFolderName() {
		android.net.Uri tree = logTree();
		if (tree == null)
			return "";
		// For an id such as "primary:Documents/logs" the part after the colon, "Documents/logs",
		// is shown. "primary:" leaves an empty rest, reported as "/", and an id without a colon is
		// shown whole.
		String id = DocumentsContract.getTreeDocumentId(tree);
		int colon = id.indexOf(':');
		String name = colon >= 0 ? id.substring(colon + 1) : id;
		return name.isEmpty() ? "/" : name;
	}

	// Appends to or truncates botwrecomp-log.txt in the picked folder. On
	// truncate the log before is kept as botwrecomp-log-previous.txt. -1 when
	// there is no folder, no permission left or the provider fails.
	public static int openLog(boolean truncate) {
		android.net.Uri tree = logTree();
		if (tree == null)
			return -1;
		try {
			ContentResolver r = self.getContentResolver();
			String root = DocumentsContract.getTreeDocumentId(tree);
			// One listing of the folder serves both names; named() finds the current and the
			// previous log in it.
			java.util.List<Doc> kids = self.children(tree, root);
			Doc current = named(kids, LOG_NAME);
			Doc previous = named(kids, LOG_PREVIOUS);
			// Rotation happens only on truncate with a current log present. The older previous log
			// is deleted, the current one is renamed to LOG_PREVIOUS, and current becomes null so
			// a fresh document is created below.
			if (truncate && current != null) {
				// The one before goes, this one takes its place, the new
				// session starts empty.
				if (previous != null)
					android.provider.DocumentsContract.deleteDocument(
							r, DocumentsContract.buildDocumentUriUsingTree(
									tree, previous.id));
				android.provider.DocumentsContract.renameDocument(
						r, DocumentsContract.buildDocumentUriUsingTree(
								tree, current.id), LOG_PREVIOUS);
				current = null;
			}
			android.net.Uri file = current != null
					? DocumentsContract.buildDocumentUriUsingTree(tree,
							current.id)
					: DocumentsContract.createDocument(r,
							DocumentsContract.buildDocumentUriUsingTree(
									tree, root),
							"text/plain", LOG_NAME);
			if (file == null)
				return -1;
			// Mode "wt" empties the file and "wa" appends. detachFd hands the raw descriptor to
			// the caller, who owns it from then on and must close it.
			android.os.ParcelFileDescriptor pfd =
					r.openFileDescriptor(file, truncate ? "wt" : "wa");
			return pfd != null ? pfd.detachFd() : -1;
		} catch (Exception e) {
			Log.w(TAG, "log file in the picked folder", e);
			return -1;
		}
	}

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the pickers apart by them,
	 * so every REQ_ value in this class differs from the others.
	 */
	private static final int REQ_SAVE_IN = 19529;
	private static final int REQ_SAVE_OUT = 19530;
	private static final int REQ_SAVE_IN_TREE = 19532;

	/**
	 * Result kinds for nativeSaveDone. Depending on the kind, the string sent with them is the
	 * aside folder's name, the exported document's name or an error text.
	 */
	private static final int SAVE_IMPORTED = 0;
	private static final int SAVE_EXPORTED = 1;
	private static final int SAVE_CANCELLED = 2;
	private static final int SAVE_NONE = 3;
	private static final int SAVE_FAILED = 4;

	// A folder holding a save profile comes in; the current save is kept aside.
	private void importSave(android.net.Uri tree) {
		try {
			// findSave returns the profile folder that holds the slot folders. It is copied whole
			// into a staging folder beside the live save and swapped in only afterwards, so a
			// failed copy leaves the live save untouched.
			Doc profile = findSave(tree, treeRoot(tree), 0);
			if (profile == null) {
				nativeSaveDone(SAVE_NONE, "");
				return;
			}
			File staged = importTmp();
			copySaveTree(tree, profile, staged);
			installSave(staged);
		} catch (Exception e) {
			Log.e(TAG, "save import", e);
			nativeSaveDone(SAVE_FAILED,
					e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	// A zip comes in; the folder that holds the save is found inside,
	// whatever folder it was packed in.
	private void importSaveZip(android.net.Uri uri) {
		try {
			// A save entry is any path ending in a slot digit 0 to 7, a slash and game_data.sav,
			// either at the zip's top level or below any folder.
			java.util.regex.Pattern one = java.util.regex.Pattern.compile(
					"(?:^|.*/)[0-7]/game_data\\.sav$");
			String root = null;
			// A ZipInputStream only reads forward, so this first pass just finds the profile
			// prefix; a second pass reopens the document to extract.
			try (java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(
					getContentResolver().openInputStream(uri))) {
				java.util.zip.ZipEntry e;
				while ((e = zin.getNextEntry()) != null) {
					// Backslashes become slashes, so zips packed with either separator match the
					// same pattern.
					String name = e.getName().replace('\\', '/');
					if (!one.matcher(name).matches())
						continue;
					// The profile is the folder above the slot folders: the
					// shortest match wins.
					String slot = name.substring(0, name.length() - 15);
					if (root == null || slot.length() < root.length())
						root = slot;
				}
			}
			if (root == null) {
				nativeSaveDone(SAVE_NONE, "");
				return;
			}
			File staged = importTmp();
			// Every extracted file's canonical path must start with this prefix. The trailing
			// separator stops a sibling like "<save>.importingX" from passing the check.
			String base = staged.getCanonicalPath() + File.separator;
			int files = 0;
			try (java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(
					getContentResolver().openInputStream(uri))) {
				java.util.zip.ZipEntry e;
				while ((e = zin.getNextEntry()) != null) {
					String name = e.getName().replace('\\', '/');
					// Entries outside the prefix are skipped, as is the entry naming the prefix
					// folder itself. The rest keep their path below it, so
					// "backup/save/0/game_data.sav" lands in "<staging>/0/game_data.sav".
					if (!name.startsWith(root) || name.length() == root.length())
						continue;
					File out = new File(staged, name.substring(root.length()));
					// An entry must not climb out of the target folder.
					if (!out.getCanonicalPath().startsWith(base))
						throw new java.io.IOException("a bad path in the zip: " + name);
					if (e.isDirectory()) {
						out.mkdirs();
					} else {
						out.getParentFile().mkdirs();
						try (OutputStream os = new FileOutputStream(out)) {
							byte[] b = new byte[65536];
							int n;
							// Reading a ZipInputStream ends at the end of the current entry, so
							// this loop copies exactly one file.
							while ((n = zin.read(b)) > 0)
								os.write(b, 0, n);
						}
						// Only regular files are counted, for the log line.
						files++;
					}
				}
			}
			Log.i(TAG, "save zip: " + files + " files from \"" + root + "\"");
			installSave(staged);
		} catch (Exception e) {
			Log.e(TAG, "save import (zip)", e);
			nativeSaveDone(SAVE_FAILED,
					e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private void exportSaveZip(Uri uri) {
		try {
			// nativeSaveDir gives the live save folder. With no folder there is nothing to export,
			// and SAVE_NONE is reported.
			File save = new File(nativeSaveDir());
			if (!save.isDirectory()) {
				nativeSaveDone(SAVE_NONE, "");
				return;
			}
			// Mode "wt" empties a document the picker may have pointed at an existing file. finish
			// writes the zip's closing directory, and closing os ends the write.
			try (OutputStream os = getContentResolver().openOutputStream(uri, "wt")) {
				if (os == null)
					throw new IOException("can't write there");
				ZipOutputStream zip = new ZipOutputStream(os);
				zipTree(zip, save, "");
				zip.finish();
			}
			// The provider's display name is preferred for the report. The URI's last segment is
			// kept when the query fails or has no row.
			String name = uri.getLastPathSegment();
			try (Cursor c = getContentResolver().query(uri,
					new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME },
					null, null, null)) {
				if (c != null && c.moveToFirst())
					name = c.getString(0);
			} catch (Exception e) {
				// the last path segment stands
			}
			Log.i(TAG, "save exported from " + save + " as " + name);
			nativeSaveDone(SAVE_EXPORTED, name);
		} catch (Exception e) {
			Log.e(TAG, "save export", e);
			nativeSaveDone(SAVE_FAILED,
					e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private void zipTree(ZipOutputStream zip, File dir, String prefix) throws IOException {
		// listFiles gives null for a missing or unlistable folder, which then adds nothing.
		File[] files = dir.listFiles();
		if (files == null)
			return;
		// Sorting gives the entries the same order on every export.
		java.util.Arrays.sort(files);
		for (File f : files) {
			String name = prefix + f.getName();
			// One unreadable file aborts the whole export with a message pointing to import, and
			// exportSaveZip reports it as SAVE_FAILED.
			if (!f.canRead())
				throw new IOException(name + " can't be read: another app put it there, and it keeps that app's owner. Bring a save in with Import saves instead (the folder there now is kept beside it).");
			if (f.isDirectory()) {
				// A folder gets its own entry ending in "/", so empty folders survive, and its
				// contents follow under that prefix: "0/" and then "0/game_data.sav".
				zip.putNextEntry(new ZipEntry(name + "/"));
				zip.closeEntry();
				zipTree(zip, f, name + "/");
			} else {
				zip.putNextEntry(new ZipEntry(name));
				try (InputStream in = new FileInputStream(f)) {
					byte[] b = new byte[65536];
					int n;
					while ((n = in.read(b)) > 0)
						zip.write(b, 0, n);
				}
				zip.closeEntry();
			}
		}
	}

	// Next to the live save, swept clean so one failed import does not pile
	// up on the next.
	private File importTmp() {
		// For a save at ".../save" the staging folder is ".../save.importing". As a sibling on the
		// same file system, installSave can move it with renameTo instead of copying.
		File save = new File(nativeSaveDir());
		File tmp = new File(save.getParentFile(), save.getName() + ".importing");
		deleteTree(tmp);
		return tmp;
	}

	// The current save moves to ".before-import" (or the first free
	// ".before-import-N"), the staged one takes its place.
	private void installSave(File staged) throws IOException {
		File save = new File(nativeSaveDir());
		File parent = save.getParentFile();
		// The first free name wins: ".before-import", then ".before-import-2" and onward, with the
		// loop trying no number past 99.
		File aside = new File(parent, save.getName() + ".before-import");
		for (int i = 2; aside.exists() && i < 100; i++)
			aside = new File(parent, save.getName() + ".before-import-" + i);
		// had is false on a first install: there is no live save to move, and the report carries
		// an empty name.
		boolean had = save.exists();
		if (had && !save.renameTo(aside))
			throw new IOException("can't move the current save aside");
		// If the staged folder can't take the live name, the old save is renamed back so the game
		// keeps one. The thrown error becomes the caller's SAVE_FAILED report.
		if (!staged.renameTo(save)) {
			if (had)
				aside.renameTo(save);
			throw new IOException("can't put the imported save in place");
		}
		Log.i(TAG, "save imported into " + save
				+ (had ? ", the one before kept as " + aside.getName() : ""));
		nativeSaveDone(SAVE_IMPORTED, had ? aside.getName() : "");
	}

	// The folder holding slot folders 0-7 with a game_data.sav in one of them.
	private Doc findSave(android.net.Uri tree, Doc dir, int depth) {
		// A folder counts when one of its children is a folder named by a single digit 0 to 7 that
		// holds game_data.sav. The folder itself is returned, not the slot.
		java.util.List<Doc> kids = children(tree, dir.id);
		for (Doc k : kids) {
			if (k.dir && k.name != null && k.name.matches("[0-7]")
					&& named(children(tree, k.id), "game_data.sav") != null)
				return dir;
		}
		// Descent stops at depth 4, so the deepest folder examined is four levels below the picked
		// one. The first match in listing order wins.
		if (depth >= 4)
			return null;
		for (Doc k : kids)
			if (k.dir) {
				Doc found = findSave(tree, k, depth + 1);
				if (found != null)
					return found;
			}
		return null;
	}

	private void copySaveTree(Uri tree, Doc dir, File dst) throws IOException {
		// mkdirs returns false for a folder that already exists, so only a missing, unmakeable
		// folder fails here.
		if (!dst.mkdirs() && !dst.isDirectory())
			throw new IOException("can't make " + dst);
		ContentResolver resolver = getContentResolver();
		for (Doc k : children(tree, dir.id)) {
			// Names containing "/" or a null name are skipped, so a provider's display name can't
			// place a file outside dst.
			if (k.name == null || k.name.contains("/"))
				continue;
			File out = new File(dst, k.name);
			if (k.dir) {
				copySaveTree(tree, k, out);
				continue;
			}
			try (InputStream in = resolver.openInputStream(
					DocumentsContract.buildDocumentUriUsingTree(tree, k.id));
					OutputStream os = new FileOutputStream(out)) {
				byte[] b = new byte[65536];
				int n;
				while ((n = in.read(b)) > 0)
					os.write(b, 0, n);
			}
		}
	}

	// Copies without closing the source: zip entries are read this way.
	private static File copyNoClose(InputStream in, File dst) throws IOException {
		try (OutputStream os = new FileOutputStream(dst)) {
			byte[] b = new byte[65536];
			int n;
			while ((n = in.read(b)) > 0)
				os.write(b, 0, n);
		}
		return dst;
	}

	/**
	 * Same copy as copyNoClose. In every use here the caller's try-with-resources closes the
	 * source.
	 */
	private static File copy(InputStream in, File dst) throws IOException {
		return copyNoClose(in, dst);
	}

	private static void copyIfChanged(File src, File dst) throws IOException {
		// The copy is skipped when src is missing, or when dst has the same length and a
		// modification time no older than src's. Since && binds tighter than ||, a missing src
		// alone is enough to skip.
		if (!src.exists() || dst.exists() && dst.length() == src.length()
				&& dst.lastModified() >= src.lastModified())
			return;
		try (InputStream in = new FileInputStream(src)) {
			copy(in, dst);
		}
		Log.i(TAG, "copied " + src + " -> " + dst);
	}

	public static boolean copyDocument(String uri, String path) {
		// Copies the document behind a content URI string to a file path. It returns false when
		// the provider gives no stream or any step throws, and logs the error.
		try (InputStream in = self.getContentResolver().openInputStream(Uri.parse(uri))) {
			if (in == null)
				return false;
			copy(in, new File(path));
			return true;
		} catch (Exception e) {
			Log.e(TAG, "copy " + uri + " to " + path, e);
			return false;
		}
	}

	public static String documentName(String uri) {
		// Returns "" when the query throws, has no row or the name column is null.
		try (Cursor c = self.getContentResolver().query(Uri.parse(uri),
				new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME },
				null, null, null)) {
			if (c != null && c.moveToFirst() && !c.isNull(0))
				return c.getString(0);
		} catch (Exception e) {
			// no name
		}
		return "";
	}

	// A file path for a document id ("raw:<path>" or "<volume>:<path>"), or
	// null when it is not a readable folder.
	private static String documentPath(String id) {
		if (id == null)
			return null;
		String path;
		// A "raw:" id carries its path directly, so "raw:/storage/emulated/0/Download/x" gives
		// "/storage/emulated/0/Download/x".
		if (id.startsWith("raw:")) {
			path = id.substring(4);
		} else {
			int colon = id.indexOf(':');
			if (colon < 0)
				return null;
			String volume = id.substring(0, colon);
			String rest = id.substring(colon + 1);
			// "primary" maps to the primary external storage folder, and any other volume maps to
			// a folder under /storage. So "1234-ABCD:Games/mod" gives
			// "/storage/1234-ABCD/Games/mod", and an empty rest means the volume's root.
			File base = "primary".equalsIgnoreCase(volume)
					? Environment.getExternalStorageDirectory()
					: new File("/storage/" + volume);
			path = rest.isEmpty() ? base.getPath() : new File(base, rest).getPath();
		}
		// Only a path this process sees as an existing folder passes. Callers read null as "can't
		// be used in place".
		return new File(path).isDirectory() ? path : null;
	}

	private static final int REQ_DLC = 19533;
	private static final int REQ_LOG = 19527;
	private static final int REQ_LSFG = 19534;

	/**
	 * Result kinds for nativeDlcDone. DLC_BALLAD_ONLY is chosen when the search found
	 * System/AocVersion.txt but no folder that also had Pack.
	 */
	private static final int DLC_INSTALLED = 0;
	private static final int DLC_CANCELLED = 2;
	private static final int DLC_NONE = 3;
	private static final int DLC_FAILED = 4;
	private static final int DLC_BALLAD_ONLY = 5;

	public static void pickDlcFolder() {
		self.runOnUiThread(() -> {
			try {
				self.startActivityForResult(
						new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_DLC);
			} catch (Exception e) {
				Log.e(TAG, "DLC folder picker", e);
				nativeDlcDone(DLC_FAILED, e.toString());
			}
		});
	}

	// The folder with System/AocVersion.txt and a Pack folder beside it. One
	// without Pack is noted as holding the ballad only.
	private Doc findDlc(Uri tree, Doc dir, int depth) {
		List<Doc> kids = children(tree, dir.id);
		Doc system = named(kids, "System");
		Doc pack = named(kids, "Pack");
		// A folder with System/AocVersion.txt matches only if a Pack folder sits beside it.
		// Otherwise the flag is set and the search goes on, so a complete DLC folder found later
		// still wins.
		if (system != null && system.dir
				&& named(children(tree, system.id), "AocVersion.txt") != null) {
			if (pack != null && pack.dir)
				return dir;
			dlcBalladOnly = true;
		}
		// Subfolders are searched only down to depth 4, and only when this folder has no child
		// named Pack at all, file or folder.
		if (depth < 4 && pack == null) {
			for (Doc k : kids) {
				if (!k.dir)
					continue;
				Doc found = findDlc(tree, k, depth + 1);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private void importDlc(Uri tree) {
		try {
			// Reset first because findDlc only ever sets the flag.
			dlcBalladOnly = false;
			Doc dlc = findDlc(tree, treeRoot(tree), 0);
			if (dlc == null) {
				nativeDlcDone(dlcBalladOnly ? DLC_BALLAD_ONLY : DLC_NONE, "");
				return;
			}
			// romfsTree and the two lists are the shared state openRomfsFile reads during
			// nativeBuildDlc, so they are filled before the call. listFiles adds to both lists in
			// step, so index i in each names the same file.
			romfsTree = tree;
			romfsFiles.clear();
			romfsPaths.clear();
			listFiles(tree, dlc, "");
			Log.i(TAG, "DLC: " + romfsFiles.size() + " files");
			int count = romfsFiles.size();
			long[] sizes = new long[count];
			for (int i = 0; i < count; i++)
				sizes[i] = romfsFiles.get(i).size;
			String error;
			try {
				error = nativeBuildDlc(romfsPaths.toArray(new String[0]), sizes);
			} finally {
				closeRomfsClient();
				romfsFiles.clear();
				romfsPaths.clear();
			}
			if (error != null) {
				nativeDlcDone(DLC_FAILED, error);
				return;
			}
			// On success the file count is sent as the detail text.
			nativeDlcDone(DLC_INSTALLED, Integer.toString(count));
		} catch (Exception e) {
			Log.e(TAG, "DLC import", e);
			nativeDlcDone(DLC_FAILED,
					e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	public static void pickLsfgDll() {
		self.runOnUiThread(() -> {
			try {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				self.startActivityForResult(intent, REQ_LSFG);
			} catch (Exception e) {
				Log.e(TAG, "Lossless.dll picker", e);
				nativeLsfgImported(2, e.toString());
			}
		});
	}

	// Copied beside the final name first, then checked for the "MZ" header.
	private void importLsfgDll(Uri uri) {
		// The header check runs before the old copy is touched, so a wrong pick keeps the previous
		// file. On any failure the temporary copy is deleted. nativeLsfgImported gets 0 with the
		// path on success and 2 with a message on failure; 1 comes from a cancelled picker.
		File dir = getExternalFilesDir(null);
		File tmp = new File(dir, "Lossless.dll.tmp");
		File dll = new File(dir, "Lossless.dll");
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			if (in == null)
				throw new IOException("can't open the file");
			copy(in, tmp);
			byte[] head = new byte[2];
			try (InputStream check = new FileInputStream(tmp)) {
				// A file shorter than two bytes fails the check.
				if (check.read(head) != 2 || head[0] != 'M' || head[1] != 'Z')
					throw new IOException("not a Windows DLL - pick Lossless.dll");
			}
			if (dll.exists() && !dll.delete())
				throw new IOException("can't replace the copy before");
			if (!tmp.renameTo(dll))
				throw new IOException("can't put the copy in place");
			Log.i(TAG, "Lossless.dll imported into " + dll + " (" + dll.length() + " bytes)");
			nativeLsfgImported(0, dll.getAbsolutePath());
		} catch (Exception e) {
			tmp.delete();
			Log.w(TAG, "Lossless.dll import", e);
			nativeLsfgImported(2, e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	public static String installDriver(Context context, Uri uri) {
		// Returns the installed file's name, or "" in three cases: the name lacks a .so, .zip or
		// .adpkg ending, the content is neither a zip nor an ELF library, or a step fails. The
		// display name is cut to its last path part, with "driver.zip" used when the provider
		// gives none.
		String name = "driver.zip";
		try (Cursor c = context.getContentResolver().query(uri,
				new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME },
				null, null, null)) {
			if (c != null && c.moveToFirst() && !c.isNull(0))
				name = new File(c.getString(0)).getName();
		} catch (Exception e) {
			// the default name stands
		}
		if (!DRIVER_FILE.matcher(name).find())
			return "";
		try {
			File dir = new File(context.getExternalFilesDir(null), "drivers");
			// The download lands in "driver.part" beside the drivers folder, not inside it, so
			// wiping that folder below leaves it alone.
			File tmp = new File(context.getExternalFilesDir(null), "driver.part");
			try (InputStream in = context.getContentResolver().openInputStream(uri)) {
				copy(in, tmp);
			}
			if (driverKind(tmp) == 0) {
				tmp.delete();
				return "";
			}
			// Only one custom driver is kept: the folder is emptied before the new file moves in,
			// and customDriver later picks the first file there.
			deleteTree(dir);
			dir.mkdirs();
			File file = new File(dir, name);
			if (!tmp.renameTo(file)) {
				tmp.delete();
				return "";
			}
			return name;
		} catch (Exception e) {
			Log.e(TAG, "driver: " + e);
			return "";
		}
	}

	private void importDriver(android.net.Uri uri) {
		// Native code gets the installed name, or "" when nothing was installed.
		nativeDriverPicked(installDriver(this, uri));
	}

	private static void launchDriverPicker() {
		android.content.Intent intent = new android.content.Intent(
			android.content.Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		try {
			self.startActivityForResult(intent, REQ_DRIVER);
		} catch (Exception e) {
			Log.e(TAG, "file picker: " + e);
		}
	}

	/**
	 * A picker failure here is only logged; nothing is reported to native code.
	 */
	public static void pickDriver() {
		self.runOnUiThread(VelroLorActivity::launchDriverPicker);
	}

	/**
	 * A case-insensitive ending check. customDriver also uses it to strip the ending for the
	 * unpack folder's name, so "mydriver.ZIP" unpacks into "drivers/mydriver".
	 */
	private static final java.util.regex.Pattern DRIVER_FILE =
		java.util.regex.Pattern.compile("\\.(so|zip|adpkg)$",
			java.util.regex.Pattern.CASE_INSENSITIVE);

	// The first installed driver file by name, unpacked into the app's files
	// folder; null when there is none.
	private File customDriver() throws IOException {
		File root = new File(getExternalFilesDir(null), "drivers");
		root.mkdirs();
		// Files are filtered by ending only. Sorting makes the choice stable when several files
		// are present.
		File[] files = root.listFiles((d, n) -> driverFileMatches(d, n));
		if (files == null || files.length == 0)
			return null;
		java.util.Arrays.sort(files);
		File src = files[0];
		// The package sits in external app storage; it is unpacked into internal storage under
		// getFilesDir.
		File dir = new File(getFilesDir(), "drivers/" +
			DRIVER_FILE.matcher(src.getName()).replaceAll(""));
		// .source holds the package's "length:modified" and the library's
		// name: while they match, the unpacked copy is reused.
		File tag = new File(dir, ".source");
		// A 1048576-byte package last modified at 1700000000000 gives "1048576:1700000000000". The
		// tag holds that line and the library name, and a match returns the cached library if the
		// file still exists.
		String want = src.length() + ":" + src.lastModified();
		String[] have = tag.exists() ? readSmall(tag).split("\n") : new String[0];
		File cached = have.length == 2 ? new File(dir, have[1]) : null;
		if (cached != null && want.equals(have[0]) && cached.exists())
			return cached;
		// Any mismatch rebuilds from scratch, so no library from an earlier package stays beside
		// the new one.
		deleteTree(dir);
		dir.mkdirs();
		File lib = null;
		int kind = driverKind(src);
		if (kind == 2) {
			// A plain library: without a .so ending it gets a fixed name.
			try (InputStream in = new FileInputStream(src)) {
				lib = copy(in,
					new File(dir, src.getName().toLowerCase().endsWith(".so")
						? src.getName() : "libvulkan_custom.so"));
			}
		} else if (kind == 1) {
			// Driver package zip: meta.json names the actual .so; else a
			// library named "vulkan", else the last library.
			String libName = null;
			File vulkanLib = null;
			File lastLib = null;
			try (java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(
					new FileInputStream(src))) {
				java.util.zip.ZipEntry e;
				while ((e = zin.getNextEntry()) != null) {
					String name = new File(e.getName()).getName();
					if (e.isDirectory())
						continue;
					if (name.equals("meta.json")) {
						try {
							// readAll reads only the current entry. optString gives null for a
							// missing key, which leaves the fallbacks below.
							libName = new org.json.JSONObject(new String(readAll(zin)))
								.optString("libraryName", null);
						} catch (org.json.JSONException ex) {
							Log.w(TAG, "driver meta.json: " + ex);
						}
					} else if (name.endsWith(".so")) {
						// Every .so is extracted flat under its base name, wherever it sits in the
						// zip. A later entry with the same base name overwrites an earlier one.
						lastLib = copyNoClose(zin, new File(dir, name));
						if (name.contains("vulkan"))
							vulkanLib = lastLib;
					}
				}
			}
			// The meta.json name is cut to its base name to match the flattened extraction. If no
			// such file was extracted, the fallbacks apply.
			if (libName != null)
				lib = new File(dir, new File(libName).getName());
			if (lib == null || !lib.exists())
				lib = vulkanLib != null ? vulkanLib : lastLib;
		} else {
			Log.w(TAG, "Vulkan driver: " + src.getName() + " is neither a zip nor a library");
		}
		// The tag is written only when a library was found. A package without one is unpacked
		// again at every start, and the method returns null.
		if (lib != null)
			try (OutputStream os = new FileOutputStream(tag)) {
				os.write((want + "\n" + lib.getName()).getBytes());
			}
		Log.i(TAG, "Vulkan driver: " + src.getName() + " -> " + lib);
		return lib;
	}

	// 1 for a zip, 2 for an ELF library, 0 for anything else.
	private static int driverKind(File f) throws IOException {
		// Two headers are recognised: "PK" 3 4, the local file header that starts a zip, and 0x7f
		// "ELF", the start of an ELF file. A file under four bytes is kind 0.
		byte[] head = new byte[4];
		try (InputStream in = new FileInputStream(f)) {
			if (in.read(head) != 4)
				return 0;
		}
		if (head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4)
			return 1;
		if (head[0] == 0x7f && head[1] == 'E' && head[2] == 'L' && head[3] == 'F')
			return 2;
		return 0;
	}

	private void dropCustomDriver() {
		// Removes both the package and its unpacked copy, so the next customDriver call returns
		// null and LARECOMP_VK_DRIVER is set empty.
		deleteTree(new File(getExternalFilesDir(null), "drivers"));
		deleteTree(new File(getFilesDir(), "drivers"));
	}

	public static void useSystemDriver() {
		// The deletion runs off the calling thread. "-" tells native code the driver is gone,
		// which differs from the "" that installDriver returns on failure.
		new Thread(() -> {
			self.dropCustomDriver();
			nativeDriverPicked("-");
		}, "driver").start();
	}

	private void showDriverError(String reason) {
		// The message is the intro string, the dlgText set by driverErrorDialog, and an optional
		// reason. The dialog can't be cancelled: install starts the recovery picker, close
		// releases the waiting thread, and the neutral button appears only while a driver file is
		// installed.
		String msg = getString(R.string.driver_error_intro) +
			"\n" + dlgText +
			(reason != null ? "\n\n" + reason : "");
		android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this,
				android.R.style.Theme_DeviceDefault_Dialog_Alert)
			.setTitle(R.string.driver_error_title)
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton(R.string.driver_install,
				(d, w) -> pickRecoveryDriver())
			.setNegativeButton(R.string.driver_close,
				(d, w) -> signalDriverDialogDone(d, w));
		// With a custom driver installed, offer the way back to the system one.
		File[] kept = new File(getExternalFilesDir(null), "drivers")
			.listFiles((dd, nn) -> driverFileMatchesDialog(dd, nn));
		if (kept != null && kept.length > 0)
			b.setNeutralButton(R.string.driver_system,
				(dd, ww) -> resetDriverAndRestartApp(dd, ww));
		b.show();
	}

	private void pickRecoveryDriver() {
		// The result returns under REQ_DRIVER_RECOVER. If the picker can't start, the dialog comes
		// back with a reason, so the waiting thread still has a way out.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		try {
			startActivityForResult(intent, REQ_DRIVER_RECOVER);
		} catch (Exception e) {
			Log.e(TAG, "file picker: " + e);
			showDriverError(getString(R.string.driver_not_a_package));
		}
	}

	private static void signalDriverDialogDone(DialogInterface d, int w) {
		// The flag is set under the lock before waking the waiter. The loop in driverErrorDialog
		// checks it, so spurious wake-ups don't end the wait.
		synchronized (dlgLock) {
			dlgDone = true;
			dlgLock.notifyAll();
		}
	}

	private static boolean driverFileMatchesDialog(java.io.File dir, String n) {
		return DRIVER_FILE.matcher(n).find();
	}

	private void resetDriverAndRestartApp(android.content.DialogInterface d, int w) {
		dropCustomDriver();
		restartApp();
	}

	private static void launchAllFilesAccessSettings() {
		// Opens this app's all-files access page in system settings; its one caller runs it on the
		// UI thread.
		self.startActivity(new android.content.Intent(
				"android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
				android.net.Uri.parse("package:" + self.getPackageName())));
	}

	private static boolean driverFileMatches(java.io.File dir, String n) {
		return DRIVER_FILE.matcher(n).find();
	}

	/**
	 * Set by pickGameFolderInPlace and read on the import thread by importGame and importImage.
	 * volatile makes the write visible across those threads.
	 */
	private static volatile boolean importInPlace;

	private static final int REQ_GAME = 19521;

	private static final int REQ_MOD = 19526;

	public static void importMod(String sourceDir) {
		// sourceDir, when non-null, replaces the default mods folder, "mods" under the app's
		// external files folder. Plain imports always start with copy mode.
		modInPlace = false;
		modsDir = sourceDir;
		self.runOnUiThread(() -> {
			try {
				self.startActivityForResult(
						new android.content.Intent(
								android.content.Intent.ACTION_OPEN_DOCUMENT_TREE),
						REQ_MOD);
			} catch (Exception e) {
				nativeModImportDone("0|" + e.getMessage());
			}
		});
	}

	private static volatile boolean modInPlace;

	private static String modsDir;

	// In place, the mod stays where it is and only a .link file points to it;
	// that needs access to all files.
	public static void importModInPlace(String sourceDir) {
		// Without all-files access, the settings page opens and native code gets a failure
		// message; no picker is started.
		if (!Environment.isExternalStorageManager()) {
			self.runOnUiThread(() ->
				launchAllFilesAccessSettings());
			nativeModImportDone("0|" +
				"Allow VelroLor to access all files " +
				"(the page Android just opened), then import " +
				"the mod again.");
			return;
		}
		// importMod resets modInPlace to false, so it is set after that call. The picker result
		// only arrives later on the UI thread.
		importMod(sourceDir);
		modInPlace = true;
	}

	private void importMod(android.net.Uri tree) {
		File tmp = null;
		try {
			// The picked folder's own name is fetched so a mod whose romfs sits directly in it is
			// named after that folder.
			Doc root = new Doc();
			root.id = DocumentsContract.getTreeDocumentId(tree);
			root.dir = true;
			try (android.database.Cursor m = getContentResolver().query(
					DocumentsContract.buildDocumentUriUsingTree(tree, root.id),
					new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
					null, null, null)) {
				if (m != null && m.moveToFirst())
					root.name = m.getString(0);
			}
			Doc mod = modFolder(tree, root, 0);
			if (mod == null) {
				// Native code gets "1|<name>" on success and "0|<message>" on failure; a cancelled
				// picker sends "2|".
				nativeModImportDone("0|No romfs folder in the selected folder.");
				return;
			}
			// Every character other than letters, digits, space, ".", "_", "(", ")" and "-"
			// becomes "_", so "My Mod: v2!" gives "My Mod_ v2_". An empty result or one starting
			// with "." becomes "mod", and a longer name is cut to 80 characters.
			String raw = mod.name == null ? "mod"
				: mod.name.replaceAll("[^A-Za-z0-9 ._()\\-]", "_").trim();
			if (raw.isEmpty() || raw.startsWith("."))
				raw = "mod";
			if (raw.length() > 80)
				raw = raw.substring(0, 80);
			String various = (modsDir != null ? modsDir :
				new File(getExternalFilesDir(null), "mods").getPath());
			File root2 = new File(various);
			if (!root2.isDirectory() && !root2.mkdirs())
				throw new IOException("Could not create the mods folder.");
			// In place, the mod's folder must resolve to a real path with a romfs folder. A copied
			// folder of the same name is removed so the .link file alone names the mod.
			if (modInPlace) {
				// Only a "<name>.link" file holding the mod's path is written.
				String path = documentPath(mod.id);
				if (path == null || !new File(path, "romfs").isDirectory())
					throw new IOException("This folder can't be " +
						"used in place; choose Game files: Copy them, " +
						"or a folder on the phone's storage.");
				deleteTree(new File(root2, raw));
				try (OutputStream os = new FileOutputStream(
						new File(root2, raw + ".link"))) {
					os.write((path + "\n").getBytes("UTF-8"));
				}
				nativeModImportDone("1|" + raw);
				return;
			}
			// Copying first removes a .link of the same name, then fills a hidden ".import-<name>"
			// folder and renames it over the final one. tmp stays set until that rename succeeds,
			// and finally deletes the folder otherwise.
			new File(root2, raw + ".link").delete();
			tmp = new File(root2, ".import-" + raw);
			deleteTree(tmp);
			// Only romfs and the .txt files directly beside it are taken; other folders there stay
			// behind.
			copyDocs(tree, named(children(tree, mod.id), "romfs"),
					new File(tmp, "romfs"));
			// Text files beside romfs come along.
			for (Doc k : children(tree, mod.id))
				if (!k.dir && k.name != null && !k.name.contains("/")
						&& k.name.toLowerCase().endsWith(".txt"))
					copyDoc(tree, k, new File(tmp, k.name));
			File fin = new File(root2, raw);
			deleteTree(fin);
			if (!tmp.renameTo(fin))
				throw new IOException("Could not move the mod into place.");
			tmp = null;
			nativeModImportDone("1|" + raw);
		} catch (Exception e) {
			Log.e(TAG, "mod import", e);
			nativeModImportDone("0|" + e.getMessage());
		} finally {
			if (tmp != null)
				deleteTree(tmp);
		}
	}

	private void copyDocs(android.net.Uri tree, Doc src, File dst)
			throws IOException {
		// Unlike copyTree, a folder that can't be made throws, ending the import instead of
		// failing later on each file.
		if (!dst.isDirectory() && !dst.mkdirs())
			throw new IOException("Could not create " + dst.getName());
		for (Doc k : children(tree, src.id)) {
			if (k.name == null || k.name.contains("/"))
				continue;
			if (k.dir) {
				copyDocs(tree, k, new File(dst, k.name));
				continue;
			}
			copyDoc(tree, k, new File(dst, k.name));
		}
	}

	private void copyDoc(android.net.Uri tree, Doc k, File dst) throws IOException {
		// A null stream is reported with the document's name.
		try (InputStream in = getContentResolver().openInputStream(
				DocumentsContract.buildDocumentUriUsingTree(tree, k.id))) {
			if (in == null)
				throw new IOException("Could not open " + k.name);
			copy(in, dst);
		}
	}

	private Doc modFolder(android.net.Uri tree, Doc dir, int depth) {
		// Depth-first search: the current folder's own romfs check comes before its children, and
		// the first hit in listing order ends the search. Folders at depth 3 are checked but not
		// descended into.
		java.util.List<Doc> kids = children(tree, dir.id);
		Doc romfs = named(kids, "romfs");
		if (romfs != null && romfs.dir)
			return dir;
		if (depth >= 3)
			return null;
		for (Doc k : kids)
			if (k.dir) {
				Doc found = modFolder(tree, k, depth + 1);
				if (found != null)
					return found;
			}
		return null;
	}

	private static native void nativeModImportDone(String modState);

	public static void pickGameFolder() {
		// Resets in-place mode for a copy import. Result 1 means the picker failed, the same code
		// a cancelled pick gets in onActivityResult.
		importInPlace = false;
		self.runOnUiThread(() -> {
			try {
				self.startActivityForResult(new android.content.Intent(
					android.content.Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_GAME);
			} catch (Exception e) {
				Log.e(TAG, "folder picker: " + e);
				nativeImportDone(1);
			}
		});
	}

	public static void pickGameFolderInPlace() {
		// Without all-files access, the app's own settings page is tried first and the general
		// all-files page if that throws. Native code then gets the detail text and result 5, with
		// no picker shown.
		if (!Environment.isExternalStorageManager()) {
			self.runOnUiThread(() -> {
				try {
					self.startActivity(new Intent(
						"android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
						Uri.parse("package:" + self.getPackageName())));
				} catch (Exception e) {
					self.startActivity(new Intent(
						"android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
				}
			});
			nativeImportDetail("Allow VelroLor to access all files " +
				"(the page Android just opened), then choose the folder again");
			nativeImportDone(5);
			return;
		}
		// pickGameFolder clears importInPlace, so it is set again afterwards; the import thread
		// reads it only once the picker returns.
		pickGameFolder();
		importInPlace = true;
	}

	// Looks for the exefs folder (main, main.npdm), the romfs folder (Pack and
	// System/Version.txt) or a romfs.bin, and a prebuilt botwgame.so.
	private void find(Uri tree, Doc dir, int depth) {
		// Stops past depth 4, or once exefs and either a romfs folder or romfs.bin are known, so
		// no more folders need listing.
		if (depth > 4 || exefs != null && (romfs != null || romfsImage != null))
			return;
		List<Doc> kids = children(tree, dir.id);
		searched++;
		// Every tenth folder listed, native code gets the running count as progress for long
		// searches.
		if (searched % 10 == 0)
			nativeImportSearched(searched);
		// A prebuilt library counts only when its .id and .game companions sit in the same folder.
		// The first such folder wins.
		if (preLib == null && named(kids, "botwgame.so") != null
				&& named(kids, "botwgame.so.id") != null
				&& named(kids, "botwgame.so.game") != null) {
			preLib = named(kids, "botwgame.so");
			preId = named(kids, "botwgame.so.id");
			preGame = named(kids, "botwgame.so.game");
		}
		if (exefs == null && named(kids, "main") != null && named(kids, "main.npdm") != null)
			exefs = dir;
		Doc pack = named(kids, "Pack");
		boolean hasPack = pack != null && pack.dir;
		// A romfs folder needs a Pack folder plus a System folder containing Version.txt.
		if (romfs == null && hasPack) {
			Doc system = named(kids, "System");
			if (system != null && system.dir
					&& named(children(tree, system.id), "Version.txt") != null)
				romfs = dir;
		}
		Doc image = named(kids, "romfs.bin");
		if (romfsImage == null && image != null && !image.dir) {
			romfsImage = image;
			romfsImageDir = dir;
		}
		// Folders holding Pack, and the exefs folder, are not searched further, and a child named
		// Pack is skipped as well. Package files seen on the way set a flag, so a failed search
		// can report 3 instead of 2.
		if (!hasPack && dir != exefs) {
			for (Doc k : kids) {
				String lower = k.name == null ? "" : k.name.toLowerCase();
				if (lower.endsWith(".nsp") || lower.endsWith(".xci") || lower.endsWith(".nca")
						|| lower.endsWith(".nsz") || lower.endsWith(".xcz"))
					packages = true;
				if (k.dir && !"Pack".equals(k.name))
					find(tree, k, depth + 1);
			}
		}
	}

	private void importGame(Uri tree) {
		nativeImportLooking();
		// The result stays 5 unless the folder import reaches its end. Early exits send their own
		// code: 2 nothing found, 3 only package files seen, 4 unknown version, 6 data failing the
		// native check.
		int result = 5;
		try {
			// Everything from a previous import is cleared, since find fills only fields that are
			// still null.
			romfsImageDir = null;
			romfsImage = null;
			romfs = null;
			exefs = null;
			preGame = null;
			preId = null;
			preLib = null;
			listedTwice = 0;
			searched = 0;
			packages = false;
			find(tree, treeRoot(tree), 0);
			// Game code (exefs) is required, plus either a romfs folder or a romfs.bin; && binds
			// tighter than ||.
			if (exefs == null || romfs == null && romfsImage == null) {
				nativeImportDone(packages ? 3 : 2);
				return;
			}
			// The version is read from the header of exefs/main.
			Doc main = named(children(tree, exefs.id), "main");
			// main's first 72 bytes are read in a loop, since one read can return fewer. A shorter
			// file leaves the rest zero, and nativeGameVersion returns 0 for a header it doesn't
			// know.
			byte[] head = new byte[72];
			try (InputStream in = getContentResolver().openInputStream(
					DocumentsContract.buildDocumentUriUsingTree(tree, main.id))) {
				for (int off = 0; off < 72; ) {
					int n = in.read(head, off, 72 - off);
					if (n <= 0)
						break;
					off += n;
				}
			}
			int version = nativeGameVersion(head);
			if (version == 0) {
				nativeImportDone(4);
				return;
			}
			// When both are present, a romfs.bin is used over a romfs folder.
			if (romfsImage != null) {
				importImage(tree, version);
				return;
			}
			romfsTree = tree;
			romfsFiles.clear();
			romfsPaths.clear();
			listFiles(tree, romfs, "");
			if (listedTwice > 0)
				Log.w(TAG, "the file provider listed " + listedTwice + " entries twice: once each kept");
			// The first 64 bytes of System/Version.txt go to the native check, or "" when the
			// listing lacks that file.
			int versionIndex = romfsPaths.indexOf("System/Version.txt");
			boolean valid = nativeCheckRomfs(version, romfsPaths.toArray(new String[0]),
					versionIndex >= 0 ? readText(tree, romfsFiles.get(versionIndex)) : "");
			if (!valid) {
				romfsFiles.clear();
				romfsPaths.clear();
				nativeImportDone(6);
				return;
			}
			// Math.addExact throws ArithmeticException on overflow, which the catch below reports
			// as a failure.
			long romfsBytes = 0L;
			for (Doc d : romfsFiles)
				romfsBytes = Math.addExact(romfsBytes, d.size);
			String treeId = DocumentsContract.getTreeDocumentId(tree);
			// The import is named after the tree id's text after its last colon, so
			// "primary:Games/dump" gives "Games/dump". nativeImportBegin returns the destination
			// folder's path.
			File dest = new File(nativeImportBegin(treeId.substring(treeId.lastIndexOf(':') + 1), version));
			reported = 0L;
			copied = 0L;
			total = Math.addExact(romfsBytes, treeBytes(tree, exefs));
			copyTree(tree, exefs, new File(dest, "exefs"));
			// The prebuilt library and its id are copied only when botwgame.so.game, trimmed,
			// equals the detected version written as a decimal number.
			if (preLib != null
					&& Integer.toString(version).equals(readText(tree, preGame).trim())) {
				copyDoc(tree, preId, new File(dest, "botwgame.so.id"));
				copyDoc(tree, preLib, new File(dest, "botwgame.so"));
				Log.i(TAG, "game code from the picked folder: " + preLib.size + " bytes");
			}
			nativeImportProgress(copied, total);
			if (importInPlace) {
				// Only a romfs.link holding the folder's path is written.
				String path = documentPath(romfs.id);
				romfsFiles.clear();
				romfsPaths.clear();
				// In place works only when the folder's path resolves and System/Version.txt can
				// be read there directly; otherwise the import ends as 5 with a detail.
				if (path != null && new File(path, "System/Version.txt").canRead()) {
					try (OutputStream os = new FileOutputStream(new File(dest, "romfs.link"))) {
						os.write((path + "\n").getBytes(StandardCharsets.UTF_8));
					}
					Log.i(TAG, "game data used in place: " + path);
					nativeImportDone(0);
					return;
				}
				nativeImportDetail("this folder can't be used in place ("
						+ (path == null ? romfs.id : path)
						+ "): choose Copy them, or a folder on the phone's storage");
				nativeImportDone(5);
				return;
			}
			int count = romfsFiles.size();
			long[] sizes = new long[count];
			for (int i = 0; i < count; i++)
				sizes[i] = romfsFiles.get(i).size;
			// Cleared so an error from this build's openRomfsFile calls can be added to the
			// message.
			romfsOpenError = null;
			String error;
			try {
				// A non-null return is an error text. During the build, native code opens each
				// file by its index into romfsPaths through openRomfsFile.
				error = nativeBuildRomfs(romfsPaths.toArray(new String[0]), sizes);
			} finally {
				closeRomfsClient();
			}
			romfsFiles.clear();
			romfsPaths.clear();
			if (error != null) {
				if (romfsOpenError != null)
					nativeImportDetail(error + " - " + romfsOpenError);
				Log.e(TAG, "game data image: " + error);
				nativeImportDone(5);
				return;
			}
			result = 0;
		} catch (Exception e) {
			Log.e(TAG, "game files: " + e);
			nativeImportDetail(e.getClass().getSimpleName()
					+ (e.getMessage() != null ? ": " + e.getMessage() : ""));
		}
		nativeImportDone(result);
	}

	// The game data as a single romfs.bin: linked in place or copied.
	private void importImage(Uri tree, int version) throws IOException {
		// docFd detaches the descriptor, so closing it is left to the native code receiving it.
		if (!nativeCheckRomfsImage(version, docFd(tree, romfsImage))) {
			nativeImportDone(6);
			return;
		}
		String linked = null;
		// In place, the image's folder must resolve to a real path and the image must be readable
		// there, or the import ends as 5.
		if (importInPlace) {
			String dir = documentPath(romfsImageDir.id);
			if (dir != null)
				linked = new File(dir, romfsImage.name).getPath();
			if (linked == null || !new File(linked).canRead()) {
				nativeImportDetail("this romfs.bin can't be used in place ("
						+ (linked == null ? romfsImage.id : linked)
						+ "): choose Copy them, or a folder on the phone's storage");
				nativeImportDone(5);
				return;
			}
		}
		String treeId = DocumentsContract.getTreeDocumentId(tree);
		File dest = new File(nativeImportBegin(treeId.substring(treeId.lastIndexOf(':') + 1), version));
		reported = 0L;
		copied = 0L;
		// In place the image isn't copied, so only exefs bytes count toward total. An unknown
		// image size (-1) counts as 0.
		total = Math.addExact(linked == null ? Math.max(romfsImage.size, 0L) : 0L,
				treeBytes(tree, exefs));
		copyTree(tree, exefs, new File(dest, "exefs"));
		if (preLib != null && Integer.toString(version).equals(readText(tree, preGame).trim())) {
			copyDoc(tree, preId, new File(dest, "botwgame.so.id"));
			copyDoc(tree, preLib, new File(dest, "botwgame.so"));
			Log.i(TAG, "game code from the picked folder: " + preLib.size + " bytes");
		}
		nativeImportProgress(copied, total);
		int fd;
		if (linked != null) {
			try (OutputStream os = new FileOutputStream(new File(dest, "romfs.link"))) {
				os.write((linked + "\n").getBytes(StandardCharsets.UTF_8));
			}
			Log.i(TAG, "game data used in place: " + linked);
			// Even in place, the descriptor comes from the provider rather than from the linked
			// path.
			fd = docFd(tree, romfsImage);
		} else {
			File image = new File(dest, "romfs.bin");
			try (InputStream in = getContentResolver().openInputStream(
					DocumentsContract.buildDocumentUriUsingTree(tree, romfsImage.id));
					OutputStream os = new FileOutputStream(image)) {
				if (in == null)
					throw new IOException("Could not open " + romfsImage.name);
				byte[] b = new byte[1048576];
				int n;
				while ((n = in.read(b)) > 0) {
					os.write(b, 0, n);
					copied += n;
					if (copied - reported > 16777216L) {
						reported = copied;
						nativeImportProgress(copied, total);
					}
				}
			}
			// A short copy can only be detected when the provider reported a size.
			if (romfsImage.size >= 0L && image.length() != romfsImage.size)
				throw new IOException("romfs.bin copy stopped at " + image.length()
						+ " of " + romfsImage.size + " bytes");
			Log.i(TAG, "game data copied: " + image.length() + " bytes");
			fd = ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY).detachFd();
		}
		nativeImportProgress(total, total);
		// A non-null return from nativeImageLoose is an error, and the import ends as 5.
		if (nativeImageLoose(fd) != null) {
			nativeImportDone(5);
			return;
		}
		nativeImportDone(0);
	}

	// Copies a document tree, reporting progress every 16 MB.
	private void copyTree(Uri tree, Doc dir, File dst) throws IOException {
		dst.mkdirs();
		ContentResolver resolver = getContentResolver();
		for (Doc k : children(tree, dir.id)) {
			if (k.name == null || k.name.contains("/"))
				continue;
			File out = new File(dst, k.name);
			if (k.dir) {
				copyTree(tree, k, out);
				continue;
			}
			try (InputStream in = resolver.openInputStream(
					DocumentsContract.buildDocumentUriUsingTree(tree, k.id));
					OutputStream os = new FileOutputStream(out)) {
				byte[] b = new byte[1048576];
				int n;
				while ((n = in.read(b)) > 0) {
					os.write(b, 0, n);
					// copied, reported and total are shared with the caller. With full 1 MiB reads
					// a report goes out every 17 MiB, because 16 MiB exactly (16777216) is not
					// greater than the threshold.
					copied += n;
					if (copied - reported > 16777216L) {
						reported = copied;
						nativeImportProgress(copied, total);
					}
				}
			}
		}
	}

	private long treeBytes(Uri tree, Doc dir) {
		long sum = 0L;
		for (Doc k : children(tree, dir.id))
			sum += k.dir ? treeBytes(tree, k) : Math.max(k.size, 0L);
		return sum;
	}

	private void listFiles(Uri tree, Doc dir, String prefix) throws IOException {
		// Paths are relative to the starting folder with "/" separators, for example
		// "Pack/x.pack". A file without a size ends the import, since the native build gets every
		// size up front.
		for (Doc k : children(tree, dir.id)) {
			String path = prefix + k.name;
			if (k.dir) {
				listFiles(tree, k, path + "/");
				continue;
			}
			if (k.size < 0L)
				throw new IOException("The file provider did not report a size for " + k.name
						+ ". Copy the extracted game files to a local folder and select it again.");
			romfsFiles.add(k);
			romfsPaths.add(path);
		}
	}

	// Called from native code while the romfs is built: three tries, the
	// provider client dropped after a RemoteException.
	private int openRomfsFile(int index) {
		Uri uri = DocumentsContract.buildDocumentUriUsingTree(romfsTree, romfsFiles.get(index).id);
		for (int attempt = 1; ; attempt++) {
			try {
				// The unstable client is acquired once and reused across calls. If the provider's
				// process dies, the client throws instead of taking this process down with it.
				if (romfsClient == null)
					romfsClient = getContentResolver().acquireUnstableContentProviderClient(uri);
				ContentProviderClient client = romfsClient;
				if (client == null)
					throw new IOException("no file provider for " + uri.getAuthority());
				ParcelFileDescriptor pfd = client.openFile(uri, "r");
				if (pfd == null)
					throw new IOException("the file provider gave no file");
				// The detached descriptor belongs to the native caller from here on.
				return pfd.detachFd();
			} catch (Exception e) {
				String why = e.getClass().getSimpleName()
						+ (e.getMessage() != null ? ": " + e.getMessage() : "");
				Log.w(TAG, "opening " + romfsPaths.get(index) + ", try " + attempt + ": " + why);
				// A RemoteException drops the client, so the next try acquires a fresh one.
				if (e instanceof RemoteException)
					closeRomfsClient();
				// There are three tries, with waits of 1 s and then 2 s. After the third failure
				// the reason is kept in romfsOpenError for importGame's message, and -1 tells
				// native code the file can't be opened; an interrupt gives up at once.
				if (attempt == 3) {
					romfsOpenError = why;
					return -1;
				}
				try {
					Thread.sleep(attempt * 1000L);
				} catch (InterruptedException ie) {
					return -1;
				}
			}
		}
	}

	private void closeRomfsClient() {
		// Can be called when no client is held; importDlc and importGame call it after every
		// build.
		if (romfsClient != null)
			romfsClient.close();
		romfsClient = null;
	}

	private int docFd(Uri tree, Doc doc) throws IOException {
		// The caller owns the returned descriptor, since detachFd leaves the wrapper without it.
		ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(
				DocumentsContract.buildDocumentUriUsingTree(tree, doc.id), "r");
		if (pfd == null)
			throw new IOException("Could not open " + doc.name);
		return pfd.detachFd();
	}

	// The first 64 bytes of a document as text, "" on any failure.
	private String readText(Uri tree, Doc doc) {
		try (InputStream in = getContentResolver().openInputStream(
				DocumentsContract.buildDocumentUriUsingTree(tree, doc.id))) {
			byte[] b = new byte[64];
			// A single read, so at most 64 bytes; the version texts compared here are short.
			int n = in.read(b);
			return n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8) : "";
		} catch (Exception e) {
			return "";
		}
	}

	// Entries the provider lists twice under one name are kept once and counted.
	private List<Doc> children(Uri tree, String parentId) {
		List<Doc> list = new ArrayList<>();
		HashSet<String> seen = new HashSet<>();
		Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
		String[] columns = {
				DocumentsContract.Document.COLUMN_DOCUMENT_ID,
				DocumentsContract.Document.COLUMN_DISPLAY_NAME,
				DocumentsContract.Document.COLUMN_MIME_TYPE,
				DocumentsContract.Document.COLUMN_SIZE };
		try (Cursor c = getContentResolver().query(uri, columns, null, null, null)) {
			// A null cursor gives an empty list.
			while (c != null && c.moveToNext()) {
				Doc doc = new Doc();
				doc.id = c.getString(0);
				doc.name = c.getString(1);
				doc.dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
				// A null size column gives -1, which listFiles rejects and treeBytes counts as 0.
				doc.size = c.isNull(3) ? -1L : c.getLong(3);
				// Duplicates are matched by display name and the first is kept. listedTwice counts
				// the rest across the whole import for importGame's log line, and null names are
				// never deduplicated.
				if (doc.name != null && !seen.add(doc.name)) {
					listedTwice++;
					continue;
				}
				list.add(doc);
			}
		}
		return list;
	}

	private static Doc named(List<Doc> list, String name) {
		// Returns the first entry with exactly this name, case-sensitive, or null.
		for (Doc doc : list)
			if (doc.name != null && doc.name.equals(name))
				return doc;
		return null;
	}

	private Doc treeRoot(Uri tree) {
		// The picked folder itself as a Doc: only id and dir are set, and name stays null.
		Doc doc = new Doc();
		doc.id = DocumentsContract.getTreeDocumentId(tree);
		doc.dir = true;
		return doc;
	}

	private static void deleteTree(File file) {
		// Children go first because File.delete fails on a non-empty folder. A missing file does
		// nothing, and failures are ignored.
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				deleteTree(f);
		file.delete();
	}

	/**
	 * Names for ApplicationExitInfo reason codes, indexed by value from 0 upward; lastExit prints
	 * "?" for a value past the end.
	 */
	private static final String[] EXIT_REASONS = {
		"unknown", "exit self", "signaled", "low memory", "crash",
		"native crash", "not responding", "initialization failure",
		"permission change", "excessive resource usage", "user requested",
		"user stopped", "dependency died", "other", "freezer",
		"package state change", "package updated",
	};

	// How the last process of this app ended, as Android recorded it.
	private String lastExit() {
		try {
			// Asks for only the most recent record: pid 0 matches any process, and at most 1 entry
			// is returned.
			List<ApplicationExitInfo> exits = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
					.getHistoricalProcessExitReasons(getPackageName(), 0, 1);
			if (exits.isEmpty())
				return "";
			ApplicationExitInfo info = exits.get(0);
			int reason = info.getReason();
			String name = reason >= 0 && reason < EXIT_REASONS.length ? EXIT_REASONS[reason] : "?";
			// The line looks like "crash (reason 4, status 0) at <date> <time>, pss 512 MB, rss
			// 600 MB: <description>". PSS and RSS arrive in kB and are divided by 1024.
			return String.format(Locale.ROOT,
					"%s (reason %d, status %d) at %tF %<tT, pss %d MB, rss %d MB: %s",
					name, reason, info.getStatus(), info.getTimestamp(),
					info.getPss() / 1024L, info.getRss() / 1024L, info.getDescription());
		} catch (Exception e) {
			return "";
		}
	}

	// Compares the system boot counter with the one stored by the session
	// before; computed once per process.
	private static String bootState;
	/**
	 * If the counter reads 41 and 40 was stored, the text says "system rebooted between sessions";
	 * equal values mean the same boot. commit writes synchronously, so the new count is stored
	 * before setup goes on.
	 */
	private synchronized String bootState() {
		if (bootState != null)
			return bootState;
		// -1 when the counter can't be read.
		int now = -1;
		try {
			now = android.provider.Settings.Global.getInt(getContentResolver(),
					android.provider.Settings.Global.BOOT_COUNT, -1);
		} catch (Exception e) { }
		android.content.SharedPreferences prefs =
				getSharedPreferences("crash_diagnostics", MODE_PRIVATE);
		int last = prefs.getInt("boot_count", -1);
		bootState = "boot count " + now + ", previous session " + last +
				", uptime " + android.os.SystemClock.elapsedRealtime() / 1000 +
				" s; " + (now < 0 || last < 0 ? "reboot status unknown" :
						now > last ? "system rebooted between sessions" :
						now == last ? "same system boot" :
						"boot counter reset");
		if (!prefs.edit().putInt("boot_count", now).commit())
			Log.w(TAG, "could not persist boot counter for crash diagnostics");
		return bootState;
	}

	private String appLine() {
		// Gives the version name and code plus device maker, model and Android release, for
		// LARECOMP_APP. The version part stays "?" if the lookup fails.
		String version = "?";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = info.versionName + " (versionCode " + info.getLongVersionCode() + ")";
		} catch (Exception e) { }
		return version + ", " + Build.MANUFACTURER + " " + Build.MODEL + ", Android "
				+ Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}

	private static final int REQ_DRIVER = 19522;

	private static final int REQ_DRIVER_RECOVER = 19528;

	/**
	 * Guards dlgText and dlgDone, which the thread blocked in driverErrorDialog shares with the UI
	 * thread running the dialog.
	 */
	private static final Object dlgLock = new Object();

	private static String dlgText;

	private static boolean dlgDone;

	public static String appVersion() {
		// Used in download's User-Agent. An empty string comes back when the lookup fails.
		try {
			return self
					.getPackageManager()
					.getPackageInfo(self.getPackageName(), 0)
					.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	// Downloads into "<dest>.part", renamed to dest when complete; more than
	// maxBytes fails.
	public static boolean download(String url, String dest, int maxBytes) {
		// Connect and read each time out after 8 seconds, and any HTTP status other than 200
		// returns false before a file is made. On every caught failure the .part file is deleted,
		// so dest is replaced only by a complete body of at most maxBytes.
		File tmp = new File(dest + ".part");
		try {
			java.net.URLConnection cx = new java.net.URL(url)
				.openConnection();
			cx.setConnectTimeout(8000);
			cx.setReadTimeout(8000);
			cx.setUseCaches(false);
			cx.setRequestProperty("User-Agent",
				"VelroLor/" + appVersion());
			if (cx instanceof java.net.HttpURLConnection
					&& ((java.net.HttpURLConnection)cx)
						.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) {
				((java.net.HttpURLConnection)cx).disconnect();
				return false;
			}
			try (InputStream in = cx.getInputStream();
					OutputStream os = new FileOutputStream(tmp)) {
				byte[] b = new byte[65536];
				int n;
				long sum = 0;
				while ((n = in.read(b)) > 0) {
					// The running sum is checked before each write, so the chunk that crosses the
					// limit is never written; sum is a long.
					if ((sum += n) > maxBytes)
						throw new IOException("over " + maxBytes + " bytes");
					os.write(b, 0, n);
				}
			}
			if (!tmp.renameTo(new File(dest)))
				throw new IOException("rename");
			return true;
		} catch (Exception e) {
			Log.i(TAG, "banner: " + url + ": " + e);
			tmp.delete();
			return false;
		}
	}

	// Shows the driver error card and blocks the calling thread until it is
	// closed.
	public static boolean driverErrorDialog(String msg) {
		// Must not be called on the UI thread, because the dialog runs there and a wait on it
		// would block the button handling. Only the close button sets dlgDone; install and
		// system-driver end in a restart or a new dialog. An interrupt ends the wait early and
		// still returns true.
		if (self == null)
			return false;
		synchronized (dlgLock) {
			dlgDone = false;
			dlgText = msg;
		}
		self.runOnUiThread(() ->
			self.showDriverError(null));
		synchronized (dlgLock) {
			while (!dlgDone) {
				try {
					dlgLock.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
			return true;
		}
	}

	static native void nativeDeviceStats(float batteryTempC, float batteryPct,
			float chargeW, int thermal, float headroom, int plugged);

	private void reportDeviceStats() {
		try {
			// registerReceiver with a null receiver returns the last sticky battery broadcast
			// without registering anything.
			Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			float tempC;
			float pct;
			float watts;
			int plugged;
			if (battery != null) {
				// Temperature comes in tenths of a degree, so 352 gives 35.2 °C; the default of
				// -10 gives -1.0 when it is missing.
				tempC = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -10) / 10.0F;
				plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// A level of 45 on a scale of 100 gives 45.0, and -1 means unknown.
				pct = level >= 0 && scale > 0 ? level * 100.0F / scale : -1.0F;
				int millivolts = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
				BatteryManager manager = getSystemService(BatteryManager.class);
				// Only the magnitude is kept, because the sign differs between charging and
				// discharging. A reading of 1500 is under 20000 and becomes 1500000 µA, so at 4000
				// mV that is 1500000 × 4000 / 1e9 = 6 W.
				long current = manager != null
						? Math.abs(manager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW))
						: 0L;
				// Small readings are taken as milliamperes and scaled to microamperes.
				watts = (float) (current > 0L && current < 20000L ? current * 1000L : current)
						* millivolts / 1E9F;
			} else {
				watts = 0.0F;
				tempC = -1.0F;
				pct = -1.0F;
				plugged = -1;
			}
			PowerManager power = getSystemService(PowerManager.class);
			int thermal = power != null ? power.getCurrentThermalStatus() : -1;
			// The headroom is forecast 10 seconds ahead. NaN, meaning no forecast is available, is
			// sent as -1.
			float headroom = power != null ? power.getThermalHeadroom(10) : -1.0F;
			nativeDeviceStats(tempC, pct, watts, thermal,
					Float.isNaN(headroom) ? -1.0F : headroom, plugged);
		} catch (Throwable e) {
			Log.w(TAG, "device stats: " + e);
		}
	}

	/**
	 * Runs report on the main looper. onResume posts it and onPause removes it, so reports stop
	 * while the activity is in the background.
	 */
	private final Handler stats = new Handler(Looper.getMainLooper());

	// Device stats once a second while the activity is in the foreground.
	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			reportDeviceStats();
			// Reposting keeps the chain going. removeCallbacks in onPause breaks it by removing
			// the pending post.
			stats.postDelayed(this, 1000L);
		}
	};

	public static void restartApp() {
		// The launch intent starts in a new, cleared task before System.exit ends this process, so
		// the app comes back fresh. Without a launch intent the process just exits.
		self.runOnUiThread(() -> {
			Intent i = self.getPackageManager().getLaunchIntentForPackage(
				self.getPackageName());
			if (i != null) {
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
				self.startActivity(i);
			}
			System.exit(0);
		});
	}

	public static void vibrateDevice(int strength, int millis) {
		Context context = self;
		if (context == null)
			return;
		try {
			Vibrator vibrator;
			if (Build.VERSION.SDK_INT >= 31) {
				VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
				vibrator = manager != null ? manager.getDefaultVibrator() : null;
			} else {
				vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			}
			if (vibrator == null || !vibrator.hasVibrator())
				return;
			// A strength of 0 or less cancels any vibration. Otherwise it is clamped to 1 to 255
			// as the amplitude where the device supports amplitude control (300 gives 255), and
			// the default amplitude is used elsewhere.
			if (strength <= 0) {
				vibrator.cancel();
				return;
			}
			int amplitude = vibrator.hasAmplitudeControl()
					? Math.max(1, Math.min(255, strength)) : VibrationEffect.DEFAULT_AMPLITUDE;
			AudioAttributes attributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME).build();
			vibrator.vibrate(VibrationEffect.createOneShot(millis, amplitude), attributes);
		} catch (Throwable e) {
			Log.w(TAG, "vibrateDevice: " + e);
		}
	}

	public static void buildServiceProgress(int percent) {
		BuildService.progress(self, percent);
	}

	public static void buildServiceStart() {
		// On API 33 and later a missing notification permission is requested, but the service
		// starts at once without waiting for the answer.
		if (Build.VERSION.SDK_INT >= 33
				&& self.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
			self.runOnUiThread(() -> self.requestPermissions(
					new String[] { "android.permission.POST_NOTIFICATIONS" }, 19531));
		BuildService.start(self);
	}

	public static void buildServiceStop() {
		BuildService.stop(self);
	}

	private static native boolean nativeCheckRomfs(int title, String[] paths, String vers);

	private static native boolean nativeCheckRomfsImage(int title, int fd);

	/**
	 * Set by find when package files are seen; a failed search then reports 3 instead of 2.
	 */
	private boolean packages;

	/**
	 * Parallel lists: romfsFiles entry i is the Doc whose relative path is romfsPaths entry i, and
	 * openRomfsFile resolves native indexes through them.
	 */
	private final java.util.List<Doc> romfsFiles = new java.util.ArrayList<>();
	private final java.util.List<String> romfsPaths = new java.util.ArrayList<>();
	/**
	 * Held across openRomfsFile calls during one build and released by closeRomfsClient.
	 */
	private android.content.ContentProviderClient romfsClient;
	/**
	 * The last open failure's reason, added to importGame's error detail.
	 */
	private String romfsOpenError;
	private Uri romfsTree;
	private Doc exefs;
	private Doc romfs;
	/**
	 * Counts duplicate names that children() dropped during the current import.
	 */
	private int listedTwice;
	/**
	 * Folders listed by find, for the search progress.
	 */
	private int searched;
	/**
	 * Bytes copied so far and at the last progress report; total is set before copying starts.
	 */
	private long copied;
	private long reported;
	private static native void nativeImportLooking();
	/**
	 * The prebuilt library and its two companions found by find; all three are set together or
	 * stay null.
	 */
	private Doc preGame;
	private Doc preId;
	private Doc preLib;
	private static native void nativeImportDetail(String detail);

	/**
	 * Set by findDlc when it meets System/AocVersion.txt without Pack.
	 */
	private boolean dlcBalladOnly;

	private static native void nativeDriverPicked(String name);

	private static native void nativeSaveDone(int kind, String name);

	// Environment entries passed by a launch from the recents list that are
	// still applied.
	static final java.util.List<String> KEEP_FROM_RECENTS = java.util.Arrays.asList(
		"LARECOMP_DATA_ROOT", "LARECOMP_GAME_LIB",
		"LARECOMP_SAVE_SEED", "LARECOMP_NO_LAUNCHER");

	private static native void nativeImportDone(int result);

	private static native void nativeImportSearched(int folders);

	private static native void nativeImportProgress(long copied, long total);

	/**
	 * Progress denominator for nativeImportProgress.
	 */
	private long total;

	private static native void nativeDlcDone(int kind, String detail);

	private static native int nativeGameVersion(byte[] exefs);

	private static native String nativeImageLoose(int fd);

	private static native String nativeImportBegin(String name, int version);

	private static native void nativeLsfgImported(int result, String detail);

	private static native void nativeMemoryPressure(int level, long availMem, long totalMem,
			long threshold, boolean lowMemory, int totalPss);

	private native String nativeBuildDlc(String[] paths, long[] sizes);

	private native String nativeBuildRomfs(String[] paths, long[] sizes);

	/**
	 * Intent action that drops the custom driver, in onCreate before a driver is chosen and in
	 * onNewIntent followed by a restart.
	 */
	static final String SYSTEM_DRIVER =
		"com.velrolor.action.SYSTEM_DRIVER";

	// Unpacks the bundled "gen" assets when their id differs from the stamp.
	private void unpackGen(File dir) throws IOException {
		// Without a "gen" asset folder nothing is unpacked, and dir keeps whatever it held.
		String[] kids = getAssets().list("gen");
		if (kids == null || kids.length == 0)
			return; // a build without the game builder: nothing to install
		String hash;
		// The id is "sha256:" plus gen.id's trimmed text, or "install:" plus the package's last
		// update time when gen.id is missing. A new build changes either one, so the stamp no
		// longer matches.
		try (InputStream in = getAssets().open("gen.id")) {
			hash = "sha256:" + new String(readAll(in),
				java.nio.charset.StandardCharsets.US_ASCII).trim();
		} catch (IOException e) {
			// No id file: the install time stands in.
			try {
				android.content.pm.PackageInfo pi =
					getPackageManager().getPackageInfo(getPackageName(), 0);
				hash = "install:" + pi.lastUpdateTime;
			} catch (Exception ex) {
				throw new IOException("Could not identify the bundled " +
					"game builder", ex);
			}
		}
		File stamp = new File(dir, ".stamp");
		// The stamp is written last, so an unpack cut short has no matching stamp and is redone at
		// the next start.
		if (stamp.exists() && hash.equals(readSmall(stamp)))
			return;
		deleteTree(dir);
		copyAssetTree("gen", dir);
		try (OutputStream os = new FileOutputStream(stamp)) {
			os.write(hash.getBytes());
		}
		Log.i(TAG, "unpacked the game code builder to " + dir);
	}

	private void copyAssetTree(String path, File dst) throws IOException {
		AssetManager assets = getAssets();
		// AssetManager.list gives an empty array both for a file and for an empty folder. A name
		// is therefore first opened as a file and made a folder only when that fails.
		String[] kids = assets.list(path);
		if (kids != null && kids.length != 0) {
			dst.mkdirs();
			for (String k : kids)
				copyAssetTree(path + "/" + k, new File(dst, k));
		} else {
			// No listing: a file, or an empty folder that can't be opened.
			InputStream opened;
			try {
				opened = assets.open(path);
			} catch (IOException e) {
				dst.mkdirs();
				return;
			}
			try (InputStream in = opened) {
				dst.getParentFile().mkdirs();
				copy(in, dst);
			}
		}
	}

	private void copyAssets(String path, File dst) throws IOException {
		AssetManager assets = getAssets();
		// Copies only the files directly under path, since opening a subfolder throws
		// FileNotFoundException and is skipped. Nothing is compared first, so each start rewrites
		// them.
		String[] kids = assets.list(path);
		if (kids == null)
			return;
		dst.mkdirs();
		for (String k : kids) {
			try (InputStream in = assets.open(path + "/" + k)) {
				copy(in, new File(dst, k));
			} catch (FileNotFoundException e) {
				// a folder, not a file: skipped
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		// Reads until read returns 0 or -1; on a ZipInputStream that is the end of the current
		// entry.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	private static String readSmall(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			// Decodes with the platform default charset, which is UTF-8 on Android.
			return new String(readAll(in));
		}
	}

	private static void setenv(String name, String value) throws ErrnoException {
		// Overwrites any existing value in this process's environment.
		Os.setenv(name, value, true);
	}

	/**
	 * The romfs.bin document found by find and the folder holding it. importImage needs the folder
	 * to build the in-place path.
	 */
	private Doc romfsImage, romfsImageDir;

	@Override
	public String[] getLibraries() {
		return new String[] { "shaderc_shared", "botw_main" };
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick gives a null uri, and each branch reports it with its own
		// cancel code.
		Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
		if (requestCode == REQ_GAME) {
			if (uri == null) {
				nativeImportDone(1);
				return;
			}
			// Imports run on named background threads, keeping long copies off the UI thread that
			// delivers this result.
			new Thread(() -> importGame(uri), "import").start();
			return;
		}
		if (requestCode == REQ_MOD) {
			if (uri == null) {
				nativeModImportDone("2|");
				return;
			}
			new Thread(() -> importMod(uri), "mod-import").start();
			return;
		}
		if (requestCode == REQ_DRIVER) {
			// A cancelled driver pick reports nothing.
			if (uri != null)
				new Thread(() -> importDriver(uri), "driver").start();
			return;
		}
		if (requestCode == REQ_DRIVER_RECOVER) {
			// A cancelled recovery pick brings the dialog back, because the thread in
			// driverErrorDialog still waits for it to close.
			if (uri == null) {
				showDriverError(null);
				return;
			}
			new Thread(() -> {
				// A successful install restarts the app. A failure shows the dialog again with a
				// reason, posted back to the UI thread.
				if (!installDriver(this, uri).isEmpty()) {
					restartApp();
					return;
				}
				runOnUiThread(() -> showDriverError(getString(R.string.driver_not_a_package)));
			}, "driver").start();
			return;
		}
		if (requestCode == REQ_DLC) {
			if (uri == null) {
				nativeDlcDone(DLC_CANCELLED, "");
				return;
			}
			new Thread(() -> importDlc(uri), "dlc").start();
			return;
		}
		if (requestCode == REQ_SAVE_IN || requestCode == REQ_SAVE_OUT
				|| requestCode == REQ_SAVE_IN_TREE) {
			if (uri == null) {
				nativeSaveDone(SAVE_CANCELLED, "");
				return;
			}
			// One thread serves all three save requests, told apart again by requestCode.
			new Thread(() -> {
				if (requestCode == REQ_SAVE_IN) {
					importSaveZip(uri);
				} else if (requestCode == REQ_SAVE_IN_TREE) {
					importSave(uri);
				} else {
					exportSaveZip(uri);
				}
			}, "saves").start();
			return;
		}
		if (requestCode == REQ_LSFG) {
			if (uri == null) {
				nativeLsfgImported(1, "");
				return;
			}
			new Thread(() -> importLsfgDll(uri), "lsfg-dll").start();
			return;
		}
		if (requestCode == REQ_LOG) {
			// The read and write grant is persisted so logTree still finds it after restarts, and
			// the tree is stored under "logTree". Native code then gets the resulting folder name,
			// or "" if anything failed.
			if (uri != null) {
				try {
					getContentResolver().takePersistableUriPermission(uri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					getSharedPreferences("botwrecomp", MODE_PRIVATE).edit()
							.putString("logTree", uri.toString()).apply();
				} catch (Exception e) {
					Log.e(TAG, "log folder permission", e);
				}
			}
			nativeLogFolderPicked(logFolderName());
			return;
		}
		// Requests this class doesn't handle go to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle bundle) {
		// Setup runs before self is set and before super.onCreate. The first failing step skips
		// the rest of the setup and is logged, and startup goes on.
		try {
			File res = new File(getFilesDir(), "res");
			// res assets are copied into internal storage on every start. A botwgame.so and its id
			// in the external "extracted" folder replace the copies there only when changed.
			copyAssets("res", res);
			File extracted = new File(getExternalFilesDir(null), "extracted");
			copyIfChanged(new File(extracted, "botwgame.so"), new File(res, "botwgame.so"));
			copyIfChanged(new File(extracted, "botwgame.so.id"), new File(res, "botwgame.so.id"));
			setenv("LARECOMP_NATIVE_LIB_DIR", getApplicationInfo().nativeLibraryDir);
			setenv("LARECOMP_APP", appLine());
			setenv("LARECOMP_LAST_EXIT", lastExit());
			setenv("LARECOMP_BOOT_STATE", bootState());
			File gen = new File(getFilesDir(), "gen");
			unpackGen(gen);
			setenv("LARECOMP_GEN_DIR", gen.getAbsolutePath());
			// The system-driver action drops the custom driver before customDriver runs, so this
			// start uses none.
			if (getIntent() != null && SYSTEM_DRIVER.equals(getIntent().getAction()))
				dropCustomDriver();
			File driver = customDriver();
			setenv("LARECOMP_VK_DRIVER", driver != null ? driver.getAbsolutePath() : "");
			String env = getIntent() != null ? getIntent().getStringExtra("env") : null;
			// A launch from the recents list delivers the earlier intent again, so then only keys
			// in KEEP_FROM_RECENTS are applied.
			boolean fromRecents = getIntent() != null
					&& (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
			if (env != null) {
				// "KEY=value" entries; a part without "=" continues the value
				// before it, joined by a comma.
				String[] parts = env.trim().split("[,\\s]+");
				String key = null;
				String value = null;
				for (String part : parts) {
					int eq = part.indexOf('=');
					if (eq > 0) {
						if (key != null && (!fromRecents || KEEP_FROM_RECENTS.contains(key)))
							setenv(key, value);
						key = part.substring(0, eq);
						value = part.substring(eq + 1);
					} else if (key != null) {
						value = value + "," + part;
					}
				}
				if (key != null && (!fromRecents || KEEP_FROM_RECENTS.contains(key)))
					setenv(key, value);
				// LARECOMP_EXPORT_GAMELIB anywhere in the text, as a key or a value, copies
				// res/botwgame.so to botwgame-export.so in external app storage.
				if (env.contains("LARECOMP_EXPORT_GAMELIB")) {
					File lib = new File(res, "botwgame.so");
					if (lib.exists()) {
						try (InputStream in = new FileInputStream(lib)) {
							copy(in, new File(getExternalFilesDir(null), "botwgame-export.so"));
						}
					}
				}
			}
		} catch (IOException | ErrnoException e) {
			Log.e(TAG, "setup: " + e);
		}
		self = this;
		// Lets the activity show over the lock screen and turn the screen on.
		setShowWhenLocked(true);
		setTurnScreenOn(true);
		super.onCreate(bundle);
		SDLActivity.setWindowStyle(true);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The driver was already chosen in onCreate, so a running activity that gets this action
		// deletes the driver and restarts.
		if (intent != null && SYSTEM_DRIVER.equals(intent.getAction())) {
			Log.i(TAG, "shortcut: back to the system driver");
			dropCustomDriver();
			restartApp();
		}
	}

	@Override
	public void onPause() {
		stats.removeCallbacks(report);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		stats.post(report);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Sends native code the trim level with system and process memory figures (total PSS in
		// kB). UnsatisfiedLinkError is caught as well, so a missing native method only logs.
		try {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo system = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(system);
			Debug.MemoryInfo process = new Debug.MemoryInfo();
			Debug.getMemoryInfo(process);
			nativeMemoryPressure(level, system.availMem, system.totalMem, system.threshold,
					system.lowMemory, process.getTotalPss());
		} catch (Exception | UnsatisfiedLinkError e) {
			Log.w(TAG, "memory pressure level " + level + " (details unavailable)");
		}
	}

	// One entry of a document tree listing; size is -1 when unknown.
	public static final class Doc {
		/**
		 * True when the provider reports the document-folder MIME type.
		 */
		boolean dir;
		/**
		 * Document id within the picked tree, turned into a URI with buildDocumentUriUsingTree.
		 */
		String id;
		/**
		 * Display name from the provider; may be null, which the copy and lookup code skips.
		 */
		String name;
		/**
		 * Size in bytes, or -1 when the provider left the column null.
		 */
		long size;
	}
}

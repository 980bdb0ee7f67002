/*
 * Copies Android asset trees and filesystem directory trees into target directories.
 * copyAssetsToExternal walks the asset listing recursively and treats an entry whose own listing
 * is non-empty as a directory. It writes each missing file to a ".tmp" sibling and then renames it
 * into place, leaving existing target files untouched. The directory walkers recurse over File
 * listings, either overwriting through copyFile or skipping existing targets through
 * copyFileNoOverwrite. When a directory cannot be created or listed, the walkers log it and return
 * instead of throwing, so the rest of a larger copy still proceeds.
 */
package com.prilevex.mm;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.AndroidUtils;
import unnamed.CommonUtils;
import unnamed.ErrorLog;

public class AssetCopyUtil {

    public static void copyAssetsToExternal(Context context, String assetsPath, String targetDir) throws IOException {
        AssetManager assetManager = context.getAssets();
        String[] files = assetManager.list(assetsPath);

        for (String file : files) {
            String assetFilePath = CommonUtils.appendTwo(AndroidUtils.newBuilderFrom(assetsPath), File.separator, file);
            final String targetFilePath = CommonUtils.concat3(targetDir, File.separator, file);
            // Listing a plain asset file yields an empty array, so a non-empty result marks a
            // directory to recurse into.
            final String[] subDirContents = assetManager.list(assetFilePath);
            if (subDirContents.length > 0) { // 如果结果大于0 说明是目录
                File targetFile = new File(targetFilePath); // 先创建目录
                // An existing directory is reused as is, and files already inside it stay because
                // the file branch skips existing targets.
                if (!targetFile.exists() && !targetFile.mkdirs()) {
                    ErrorLog.logError(targetFile.getAbsolutePath(), "Failed to create asset directory: ");
                    // The failure is reported to the caller as an IOException.
                    throw new IOException("Failed to create asset directory: " + targetFile.getAbsolutePath());
                }
                // The recursion passes the joined asset and target paths, so each level copies
                // into the matching subdirectory.
                copyAssetsToExternal(context, assetFilePath, targetFilePath); // 再递归拷贝
            } else {
                File targetFile = new File(targetFilePath);
                // A file copied once is never replaced here, even if the asset's contents change
                // later.
                if (!targetFile.exists()) {
                    // Writing to the ".tmp" name first means the target name appears only after a
                    // full copy. An interrupted run leaves the target absent, so the next call
                    // retries it.
                    File tmpFile = new File(targetFilePath + ".tmp");
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = assetManager.open(assetFilePath);
                        File parentFile = targetFile.getParentFile();
                        // A null parent means the path has no directory part. Otherwise the copy
                        // needs the parent to exist already or to be created now.
                        if (parentFile == null || parentFile.exists() || parentFile.mkdirs()) {
                            os = new FileOutputStream(tmpFile);
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = is.read(buffer)) != -1) {
                                os.write(buffer, 0, len);
                            }
                        } else {
                            throw new IOException("Failed to create asset parent directory: " + parentFile.getAbsolutePath());
                        }
                    } finally {
                        // Both streams are closed even when a read or write throws. Because the
                        // rename comes after this block, an exception also skips the rename.
                        if (is != null) {
                            is.close();
                        }
                        if (os != null) {
                            os.close();
                        }
                    }
                    // A failed rename leaves the ".tmp" file behind and is reported as an
                    // IOException.
                    if (!tmpFile.renameTo(targetFile)) {
                        throw new IOException("Failed to move asset into place: " + targetFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Recreates sourceDir's tree under targetDir, and copyFile overwrites any file that already
     * exists there. A listFiles result of null, as for a non-directory source, is logged and
     * copies nothing.
     */
    public static void copyDirectory(File sourceDir, File targetDir) throws IOException {
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                ErrorLog.logError(targetDir.getAbsolutePath(), "Failed to create target directory: ");
                return;
            }
        }

        final File[] files = sourceDir.listFiles();
        if (files != null) {
            for (File file : files) {
                File newFile = new File(targetDir, file.getName());
                if (file.isDirectory()) {
                    copyDirectory(file, newFile);
                } else {
                    copyFile(file, newFile);
                }
            }
        } else {
            ErrorLog.logError(sourceDir.getAbsolutePath(), "Failed to list source directory: ");
        }
    }

    /**
     * Runs the same steps as copyDirectory: subdirectories go through copyDirectory and files
     * through copyFile, so existing files are overwritten.
     */
    public static void copyDirectoryContents(File sourceDir, File targetDir) throws IOException {
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                ErrorLog.logError(targetDir.getAbsolutePath(), "Failed to create target directory: ");
                return;
            }
        }

        final File[] files = sourceDir.listFiles();
        if (files != null) {
            for (File file : files) {
                File newFile = new File(targetDir, file.getName());
                if (file.isDirectory()) {
                    copyDirectory(file, newFile);
                } else {
                    copyFile(file, newFile);
                }
            }
        } else {
            ErrorLog.logError(sourceDir.getAbsolutePath(), "Failed to list source directory: ");
        }
    }

    /**
     * Runs the same walk as copyDirectoryContents, but every file goes through
     * copyFileNoOverwrite, so only files missing from targetDir are added.
     */
    public static void copyDirectoryContentsNoOverwrite(File sourceDir, File targetDir) throws IOException {
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                ErrorLog.logError(targetDir.getAbsolutePath(), "Failed to create target directory: ");
                return;
            }
        }
        File[] files = sourceDir.listFiles();
        if (files != null) {
            for (File file : files) {
                File newFile = new File(targetDir, file.getName());
                if (file.isDirectory()) {
                    copyDirectoryNoOverwrite(file, newFile);
                } else {
                    copyFileNoOverwrite(file, newFile);
                }
            }
        } else {
            ErrorLog.logError(sourceDir.getAbsolutePath(), "Failed to list source directory: ");
        }
    }

    /**
     * Recursion stays in the no-overwrite variants at every depth, so nothing under targetDir is
     * replaced.
     */
    public static void copyDirectoryNoOverwrite(File sourceDir, File targetDir) throws IOException {
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                ErrorLog.logError(targetDir.getAbsolutePath(), "Failed to create target directory: ");
                return;
            }
        }
        File[] files = sourceDir.listFiles();
        if (files != null) {
            for (File file : files) {
                File newFile = new File(targetDir, file.getName());
                if (file.isDirectory()) {
                    copyDirectoryNoOverwrite(file, newFile);
                } else {
                    copyFileNoOverwrite(file, newFile);
                }
            }
        } else {
            ErrorLog.logError(sourceDir.getAbsolutePath(), "Failed to list source directory: ");
        }
    }

    /**
     * FileOutputStream truncates an existing target, so this overwrites. If the parent directory
     * cannot be created, the failure is logged and the method returns without throwing.
     */
    public static void copyFile(File sourceFile, File targetFile) throws IOException {
        File parentFile = targetFile.getParentFile();
        if (parentFile == null || parentFile.exists() || parentFile.mkdirs()) {
            try (InputStream in = new FileInputStream(sourceFile);
                 OutputStream out = new FileOutputStream(targetFile)) {
                // The copy reads in 64 KiB chunks, so a 150 KiB file takes three reads of 64, 64
                // and 22 KiB.
                byte[] buffer = new byte[1024 * 64];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
        } else {
            ErrorLog.logError(parentFile.getAbsolutePath(), "Failed to create target parent directory: ");
        }
    }

    public static void copyFileNoOverwrite(File sourceFile, File targetFile) throws IOException {
        // Any existing entry with that name counts, including a directory, and causes the copy to
        // be skipped.
        if (targetFile.exists()) {
            return;
        }

        copyFile(sourceFile, targetFile);
    }
}

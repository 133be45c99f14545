package com.evvofen.android.internal.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the app's storage: dictionaries, themes and the personal vocabulary.
 */
public class DiskUtils {

	/**
	 * A dictionary download needs this much free space.
	 */
	private static final long MIN_FREE_SPACE_BYTES = 10L * 1024 * 1024;

	/**
	 * The app's files folder: the internal one, or the external one when it is preferred and
	 * mounted.
	 */
	public static File getFilesDir(Context aContext, boolean aPreferInternal) {
		if (!aPreferInternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File external = aContext.getExternalFilesDir(null);
			if (external != null) {
				return external;
			}
		}
		return aContext.getFilesDir();
	}

	public static boolean haveEnoughDiskSpace(Context aContext) {
		StatFs stat = new StatFs(aContext.getFilesDir().getPath());
		return stat.getAvailableBytes() >= MIN_FREE_SPACE_BYTES;
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void recursiveDelete(File aFile) {
		if (aFile == null || !aFile.exists()) {
			return;
		}
		File[] children = aFile.listFiles();
		if (children != null) {
			for (File child : children) {
				recursiveDelete(child);
			}
		}
		aFile.delete();
	}

	/**
	 * The file aName in aDir's sub folder aSubDir, or null when it is not there.
	 */
	public static File findFile(File aDir, String aSubDir, String aName) {
		File file = new File(new File(aDir, aSubDir), aName);
		return file.isFile() ? file : null;
	}

	public static void copy(File aSource, File aTarget) throws IOException {
		InputStream in = new FileInputStream(aSource);
		try {
			copy(in, aTarget);
		} finally {
			in.close();
		}
	}

	/**
	 * Copies a folder tree; files already in the target are replaced only with aOverwrite.
	 */
	public static void copyDir(String aSourcePath, String aTargetPath, boolean aOverwrite) throws IOException {
		File source = new File(aSourcePath);
		File target = new File(aTargetPath);
		if (source.isDirectory()) {
			target.mkdirs();
			String[] names = source.list();
			if (names != null) {
				for (String name : names) {
					copyDir(new File(source, name).getPath(), new File(target, name).getPath(), aOverwrite);
				}
			}
		} else if (aOverwrite || !target.exists()) {
			copy(source, target);
		}
	}

	/**
	 * Copies an assets folder tree to a folder on disk.
	 */
	public static void copyDirFromAssets(String aAssetPath, String aTargetPath, AssetManager aAssets) throws IOException {
		String[] names = aAssets.list(aAssetPath);
		if (names == null || names.length == 0) {
			InputStream in = aAssets.open(aAssetPath);
			try {
				copy(in, new File(aTargetPath));
			} finally {
				in.close();
			}
			return;
		}
		new File(aTargetPath).mkdirs();
		for (String name : names) {
			copyDirFromAssets(aAssetPath + File.separator + name, aTargetPath + File.separator + name, aAssets);
		}
	}

	private static void copy(InputStream aIn, File aTarget) throws IOException {
		File parent = aTarget.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(aTarget);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = aIn.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
		}
	}
}

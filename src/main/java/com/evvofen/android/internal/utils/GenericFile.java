/*
 * Extends java.io.File so the same calls work on both the device file system and the app's bundled
 * assets. A null AssetManager gives plain File behaviour. With an AssetManager, directory queries
 * go to the AssetsIndex singleton, size and reading go through the AssetManager with any leading
 * '/' removed, and calls that would change files throw a RuntimeException or report the file as
 * unwritable. Children from listFiles keep their parent's mode, so a whole tree can be walked in
 * either mode.
 */
package com.evvofen.android.internal.utils;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GenericFile extends File {

    /**
     * Null means an ordinary file; non-null means getPath() names an asset.
     */
    private AssetManager iAssetsManager;

    public GenericFile(String aPath) {
        this(aPath, null);
    }

    public GenericFile(String aPath, AssetManager aAssetsManager) {
        super(aPath);

        if (aAssetsManager != null) {
            iAssetsManager = aAssetsManager;
        }
    }

    @Override
    public boolean isDirectory() {
        if (iAssetsManager == null) {
            return super.isDirectory();
        }

        // Passes the path to AssetsIndex as given, with any leading slash; only openFd and open
        // strip it.
        return AssetsIndex.getInstance().isDirectory(getPath());
    }

    @Override
    public boolean exists() {
        if (iAssetsManager == null) {
            return super.exists();
        }

        return AssetsIndex.getInstance().exists(getPath());
    }

    @Override
    public String[] list() {
        if (iAssetsManager == null) {
            return super.list();
        }

        return AssetsIndex.getInstance().list(getPath(), false);
    }

    @Override
    public File[] listFiles() {
        String[] names;

        if (iAssetsManager == null) {
            // Turns the real directory's children into full path strings, so both branches give a
            // String[] for the loop below.
            names = getStringNamesFromFileList(super.listFiles());
        } else {
            names = list();
        }

        // no entries (empty or unreadable directory)
        if (names == null) {
            // Null comes from an unreadable directory, from getStringNamesFromFileList on an empty
            // one, or from AssetsIndex; every such case becomes an empty array rather than null.
            return new GenericFile[0];
        }

        GenericFile[] retVal = new GenericFile[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each name becomes the child's whole path, and the child shares this file's asset
            // manager.
            retVal[i] = new GenericFile(names[i], iAssetsManager);
        }

        return retVal;
    }


    /**
     * Returns null, not an empty array, for a null or empty input; otherwise each name is the
     * child's full path from getPath().
     */
    public String[] getStringNamesFromFileList(File[] files) {
        if (files == null || files.length == 0) {
            return null;
        } else {
            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                names[i] = files[i].getPath();
            }
            return names;
        }
    }


    @Override
    public File[] listFiles(FileFilter filter) {
        // A null filter returns every entry; otherwise only the accepted entries are returned.
        File[] all = listFiles();
        if (filter == null) {
            return all;
        }

        List<File> accepted = new ArrayList<File>();
        // listFiles never returns null here, so the loop needs no null check.
        for (File f : all) {
            if (filter.accept(f)) {
                accepted.add(f);
            }
        }
        // Returned as a GenericFile array, matching the unfiltered result.
        return accepted.toArray(new GenericFile[accepted.size()]);
    }

    @Override
    public boolean mkdir() {
        if (iAssetsManager != null) {
            throw new RuntimeException("mkdir() is not supported on assets file!");
        }

        return super.mkdir();
    }

    @Override
    public boolean mkdirs() {
        if (iAssetsManager != null) {
            throw new RuntimeException("mkdirs() is not supported on assets file!");
        }

        return super.mkdirs();
    }

    /**
     * Assets are read-only, so this is always false for them.
     */
    @Override
    public boolean canWrite() {
        if (iAssetsManager == null) {
            return super.canWrite();
        }

        return false;
    }

    /**
     * For an asset, opens a descriptor only to read its length and closes it in finally. Any
     * failure, such as an asset stored compressed that openFd cannot open, is rethrown as a
     * RuntimeException instead of returning 0.
     */
    @Override
    public long length() {
        if (iAssetsManager == null) {
            return super.length();
        } else {
            AssetFileDescriptor afd = null;
            try {
                afd = iAssetsManager.openFd(getPathForManager());
                return afd.getLength();
            } catch (Throwable e) {
                throw new RuntimeException("Unable to get file len from AssetFileDescriptor", e);
            } finally {
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                        // ignore close failure
                    }
                }
            }
        }
    }

    @Override
    public boolean setLastModified(long time) {
        if (iAssetsManager != null) {
            throw new RuntimeException("setLastModified() is not supported on assets file!");
        }

        return super.setLastModified(time);
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public InputStream open() throws IOException {
        if (iAssetsManager == null) {
            return new FileInputStream(this);
        } else {
            return iAssetsManager.open(getPathForManager());
        }
    }

    public boolean isFileAsset() {
        return iAssetsManager != null;
    }

    /**
     * Filters a leading '/' from the path to which is determined by getPath(),
     * if it exists. This is needed since the Assets manager does not work with
     * the leading '/' (apparently), however java.io.File does.
     * @return getPath() result with the leading '/', if determined to exist, removed.
     */
    private String getPathForManager() {
        String path = getPath();

        // Example: "/fonts/a.ttf" becomes "fonts/a.ttf"; an empty path is returned unchanged.
        if (path.length() > 0 && getPath().charAt(0) == '/') {
            return path.substring(1);
        }

        return path;
    }
}

/*
 * Stores a per-language personal vocabulary as a JSON file in an internal data folder. setNewLang,
 * which the constructor calls, sets the file path for a language, first moving any copy found in
 * the app's external files folder, and creates an empty file if none exists. getWPPData reads the
 * whole file back, and saveToDisk overwrites it with the suggestion generator's JSON. Static
 * helpers build the same path to check for, delete one language's file or remove the whole folder.
 */
package com.evvofen.android.internal.view.wp;

import android.content.Context;
import android.util.Log;

import com.evvofen.android.internal.utils.DiskUtils;
import com.evvofen.android.internal.utils.Utils;

import ginger.wordPrediction.interfaces.ISuggestionGeneratorFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class WPPersonalVocabilary {
    public static final String TAG = WPPersonalVocabilary.class.getName();
    private static boolean DBG = false;
    /**
     * Folder name used both internally and on external storage.
     */
    public static final String MAIN_DIR = "wp_personalization";
    private String jsonFilePath;
    public ISuggestionGeneratorFacade mSuggestionsGenerator = null;

    public WPPersonalVocabilary(String lang, Context context, ISuggestionGeneratorFacade suggestionsGenerator) {
        setNewLang(lang, context, suggestionsGenerator);
    }



    private void log(String log) {
        if (DBG)
            Log.d(TAG, log);
    }

    public void setNewLang(String lang, Context context, ISuggestionGeneratorFacade suggestionsGenerator) {
        this.mSuggestionsGenerator = suggestionsGenerator;
        // Move a file left on external storage into the internal data folder
        checkForWPPVExternal(lang, context);
        String dirPath = getDataFolder(context);
        // Example: lang "en" gives <data folder>/wp_personalization/en.json.
        jsonFilePath = getDataFilePath(lang, context);

        File wpPerFile = new File(jsonFilePath);
        // Creates the folders and an empty file; a failure is only logged and the path is kept, so
        // later reads return "".
        if (!wpPerFile.exists()) {
            if (DBG) Log.d(TAG, "jsonFilePath does not exists, creating new file at path: " + jsonFilePath);
            try {
                File dir = new File(dirPath);
                dir.mkdirs();
                wpPerFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "could not create json file", e);
            }
        }
    }

    private void checkForWPPVExternal(String lang, Context context) {
        // Runs only with WRITE_EXTERNAL_STORAGE; any exception is logged and the external file
        // stays where it is.
        if (Utils.checkForPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                String externalDirPath = context.getExternalFilesDir(null) + "/" + MAIN_DIR + "/";
                String externalFilePath = externalDirPath + lang + ".json";
                log("checking if file exists in external: " + externalFilePath);
                File wpPerFile = new File(externalFilePath);
                if (wpPerFile.exists()) {
                    log("file exists, trying to move to new location");
                    String internalDirPath = getDataFolder(context);
                    File internalDir = new File(internalDirPath);
                    if (!internalDir.exists()) {
                        internalDir.mkdir();
                    }
                    String internalFilePath = internalDirPath + lang + ".json";
                    File internalFile = new File(internalFilePath);
                    log("trying to rename to: " + internalFile);
                    DiskUtils.copy(wpPerFile, internalFile);
                    log("trying to delete old file");
                    // Deleted only after the copy returns, so a failed copy leaves the external
                    // file in place.
                    wpPerFile.delete();
                } else {
                    log("file does not exists");
                }
            } catch (Exception e) {
                log("ERROR: " + e.getMessage());
            }
        }
    }

    public String getWPPData() {
        log("getWPPData");
        return loadJSON(jsonFilePath);
    }

    /**
     * Reads as many bytes as available() reports and decodes them as UTF-8; an IOException gives
     * "", and a new empty file also gives "".
     */
    private String loadJSON(String jsonFilePath) {
        String ret = null;
        try (InputStream is = new FileInputStream(jsonFilePath)) {
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            ret = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            Log.d(TAG, "could not loadJSON WP Personal JSON", ex);
            return "";
        }
        log("loadJSON: " + ret);
        return ret;
    }

    public void saveToDisk() {
        log("saveToDisk");

        if (mSuggestionsGenerator == null) {
            log("mSuggestionsGenerator==null");
        } else {
            String jsonAsString = mSuggestionsGenerator.getPersonalVocabJson();

            // Null or empty output leaves the file untouched, so existing data is not wiped.
            if (jsonAsString != null && !jsonAsString.isEmpty()) {
                log("writing to file: " + jsonAsString);
                // FileWriter without append replaces the whole file and writes in the default
                // charset.
                try (FileWriter jsonFileWriter = new FileWriter(jsonFilePath)) {
                    jsonFileWriter.write(jsonAsString);
                    jsonFileWriter.flush();
                } catch (IOException e) {
                    Log.e(TAG, "could not write entry to WP Personal JSON", e);
                }
            } else {
                log("Got empty jsonAsString");
            }
        }
    }

    public static void deleteDataFile(String lang, Context context) {
        String filePath = getDataFilePath(lang, context);
        File dataFile = new File(filePath);
        // The result is ignored, so a missing file is not an error.
        dataFile.delete();
    }

    private static String getDataFilePath(String lang, Context context) {
        String dirPath = getDataFolder(context);
        String path = dirPath + lang + ".json";
        return path;
    }

    public static boolean isDataFileExists(String lang, Context context) {
        String filePath = getDataFilePath(lang, context);
        File dataFile = new File(filePath);
        return dataFile.exists();
    }

    private static String getDataFolder(Context context) {
        return DiskUtils.getFilesDir(context, true) + "/" + MAIN_DIR + "/";
    }

    public static void removeEntireDataFolder(Context context) {
        String dirPath = getDataFolder(context);
        File dir = new File(dirPath);
        // Removes the files of every language at once.
        DiskUtils.recursiveDelete(dir);
    }

}

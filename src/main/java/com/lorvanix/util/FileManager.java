/*
 * Keeps string settings in one external-storage file as "key:value;" entries, read and set one key
 * at a time. A read loads the whole file and scans entries for the key followed by a colon. A save
 * loads it, replaces or appends that entry and writes the whole text back. Since ";" splits
 * entries and ":" splits key from value, a value holding either character is cut short or breaks
 * entries on later reads.
 */
package com.lorvanix.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * This class manages data from local file
 *
 */

public class FileManager {
    /**
     * Shared key constants; the key name is the text stored before the colon of its entry.
     */
    public static final FileKey LAST_SCHOOL_UPDATE_KEY = new FileKey("last_school_update");
    public static final FileKey SCHOOL_ZONE = new FileKey("school_zone_enabled");
    public static final FileKey SCHOOL_DATA = new FileKey("");
    public static final FileKey USER_ID = new FileKey("user_id_key");
    private static final String FILE_NAME = "settings";
    private static final String SEPARATOR_VALUES = ";";
    private static final String SEPARATOR_KEY_VALUE = ":";

    /**
     * Returns null when the file is unreadable, empty or has no entry for the key. Example:
     * content "user_id_key:42;school_zone_enabled:1;" splits into two entries, and USER_ID yields
     * "42".
     */
    public static String getValueFromFile(FileKey fileKey) {
        String result = null;
        String dataFromFile = readFromFile();
        if (dataFromFile == null || dataFromFile.isEmpty())
            return result;
        String[] dataSplit = dataFromFile.split(SEPARATOR_VALUES);
        for (int i = 0; i < dataSplit.length; i++) {
            // Matching on the name plus the colon keeps this key from matching a longer key that
            // merely starts with it.
            if (dataSplit[i].startsWith(fileKey.getKeyName() + SEPARATOR_KEY_VALUE)) {
                // The -1 limit keeps the empty value in "key:", so index 1 exists and "" is
                // returned.
                String[] keyAndValue = dataSplit[i].split(SEPARATOR_KEY_VALUE, -1);
                return keyAndValue[1];
            }
        }
        return result;
    }

    public static void saveValueToFile(String data, FileKey fileKey) {
        String dataFromFile = readFromFile();
        // An unreadable file is left as it is rather than overwritten with this entry alone.
        if (dataFromFile == null)
            return;
        if (dataFromFile.isEmpty())
            dataFromFile = fileKey.getKeyName() + SEPARATOR_KEY_VALUE + data
                    + SEPARATOR_VALUES;
        else {
            String[] dataSplit = dataFromFile.split(SEPARATOR_VALUES);
            boolean keyMissing = true;
            for (int i = 0; i < dataSplit.length; i++) {
                if (dataSplit[i].startsWith(fileKey.getKeyName() + SEPARATOR_KEY_VALUE)) {
                    keyMissing = false;
                    // Every entry with this key is rewritten, so duplicates all take the new
                    // value.
                    dataSplit[i] = fileKey.getKeyName() + SEPARATOR_KEY_VALUE + data;
                }
            }
            if (keyMissing) {
                // Appending relies on the text ending with ";", as each write from this method
                // leaves it.
                dataFromFile = dataFromFile + fileKey.getKeyName() + SEPARATOR_KEY_VALUE + data
                        + SEPARATOR_VALUES;
            } else {
                // split drops the empty piece after the last ";", so it is added back: "a:1;b:2;"
                // splits to two entries, joins to "a:1;b:2", then ends with ";" again.
                dataFromFile = TextUtils.join(SEPARATOR_VALUES, dataSplit) + SEPARATOR_VALUES;
            }
        }
        writeToFile(dataFromFile);
    }

    private FileManager() {
    }

    /**
     * Returns the file text with line breaks removed, "" for an empty or newly created file, and
     * null when opening or reading fails.
     */
    public static String readFromFile() {

        // Stays null when the file can't be read.
        String ret = null;

        try {
            FileInputStream inputStream = new FileInputStream(createFileIfNotExists());
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(
                        inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine strips line terminators, so lines are joined with nothing between them.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
                return ret;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static void writeToFile(final String data) {

        // run() is called directly, so the write happens on the calling thread
        new Thread() {
            @Override
            public void run() {

                try {
                    // Opened without append, so the file is truncated and fully replaced by data;
                    // failures are only printed, never reported to the caller.
                    FileOutputStream outputStream = new FileOutputStream(createFileIfNotExists());
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                    outputStreamWriter.write(data);
                    outputStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }.run();
    }

    /**
     * Builds <external storage>/Android/settings/com.lorvanix/settings, creating missing
     * directories and an empty file; the File is returned even if creation failed.
     */
    public static File createFileIfNotExists() {
        String packageName = "com.lorvanix";
        File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "Android" + File.separator + "settings" +
                File.separator + packageName);
        myFilesDir.mkdirs();
        File resultFile = new File(myFilesDir, FILE_NAME);
        if (!resultFile.exists()) {
            try {
                resultFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resultFile;
    }

    /**
     * A missing file is created first and then removed; the next access recreates it empty.
     */
    public static void deleteSettingsData() {
        boolean deleted = createFileIfNotExists().delete();
        Log.info("----------", "deleted : " + deleted);
    }

    /**
     * The key constants above are shared mutable instances, so setKeyName on one changes the key
     * for every caller using it.
     */
    public static class FileKey {
        protected String keyName;

        public FileKey(String value) {
            this.keyName = value;

        }

        public String getKeyName() {
            return keyName;
        }

        public void setKeyName(String keyName) {
            this.keyName = keyName;
        }
    }
}

/*
 * Stores and reads cache files in one directory, each kept gzip-compressed under the given name
 * plus a .gz suffix. Callers never open streams themselves: load and save open the file, wrap it
 * in gzip and object streams, hand the outermost stream to a callback, and close everything once
 * it returns. Writes go to a randomly suffixed temporary file that is renamed onto the final name
 * only after the callback and the closing of the streams succeed, so an exception leaves any
 * earlier file in place. Failures are caught, reported through ErrorReporter with the file name,
 * and logged instead of thrown.
 */
package io.selmelor.wovnapp;

import io.selmelor.wovnapp.callback.ThrowingResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileCache {
    /**
     * Every name passed to the methods is resolved inside this directory.
     */
    private final File directory;
    /**
     * Supplies the suffix of temporary file names, so two saves of one name normally write
     * different temporary files.
     */
    private final Random random = new Random();

    public FileCache(File directory) {
        this.directory = directory;
    }

    /**
     * Maps a cache name to its compressed file name, e.g. "pages" becomes "pages.gz"; remove, load
     * and save use it, savePlain does not.
     */
    private String gzName(String name) {
        return name + ".gz";
    }

    /**
     * A missing file makes delete return false, so nothing is logged and nothing is thrown.
     */
    public void remove(String fileName) {
        File file = new File(this.directory, this.gzName(fileName));
        if (file.delete()) {
            Logger.instance.logCache("Cache file " + fileName + " has been deleted");
        }
    }

    /**
     * The callback runs only when the file exists, and its stream is closed as soon as it returns,
     * so everything must be read inside setValue. A missing file is not an error: the method
     * returns after a cache log line.
     */
    public void load(String fileName, ThrowingResultCallback<ObjectInputStream> resultCallback) {
        String gzName = this.gzName(fileName);
        File objFile = new File(this.directory, gzName);
        try {
            if (!objFile.exists()) {
                Logger.instance.logCache("Skip loading cache because file does not exists " + fileName);
                return;
            }
            // A corrupt or non-gzip file throws while these streams are being constructed, before
            // the callback runs, and ends in the catch below; the streams close in reverse order.
            try (FileInputStream fis = new FileInputStream(objFile);
                 GZIPInputStream gis = new GZIPInputStream(fis);
                 ObjectInputStream ois = new ObjectInputStream(gis)
            ) {
                resultCallback.setValue(ois);
            }
            Logger.instance.logCache("Loaded cache from file " + fileName);
        } catch (Exception e) {
            // Exceptions from opening, decompressing or the callback itself all end here and are
            // swallowed, so a caller sees no value rather than an exception.
            HashMap<String, String> params = new HashMap<>();
            params.put("key", fileName);
            ErrorReporter.instance.error(
                    this,
                    ReportType.file,
                    "Failed to load",
                    params,
                    e.getMessage()
            );
            Logger.instance.error(e, "Filed to load cache from file " + fileName);
        }
    }

    /**
     * Deletes every file whose name ends with the given text, or every file when extension is
     * null. Matching uses raw names, so ".gz" removes compressed caches but not temporary files,
     * whose names end in a random number.
     */
    public void deleteMatching(String extension) {
        String[] files = directory.list();
        for (String fileName: files) {
            if (extension == null || fileName.endsWith(extension)) {
                File file = new File(directory + File.separator + fileName);
                if (file.delete()) {
                    Logger.instance.verbose("Cache file " + file.toString() + " has been deleted");
                }
            }
        }
    }

    /**
     * Save an object created by resultCallback to a file
     * It uses temporary file to make sure the file is not corrupted
     *
     * @param fileName the name of the file to be created
     * @param resultCallback a result callback which the outputStream will be set
     */
    public void save(String fileName, ThrowingResultCallback<ObjectOutputStream> resultCallback) {
        String gzName = this.gzName(fileName);
        // A temporary name such as "pages.gz_tmp_-12345"; nextInt may be negative.
        File tmpFile = new File(this.directory, gzName + "_tmp_" + random.nextInt());
        try {
            // The streams must be closed before the rename, because closing the gzip stream writes
            // its trailer; an earlier rename would expose a truncated file.
            try (FileOutputStream fos = new FileOutputStream(tmpFile);
                 GZIPOutputStream gzos = new GZIPOutputStream(fos);
                 ObjectOutputStream out = new ObjectOutputStream(gzos)
            ) {
                resultCallback.setValue(out);
            }
            // Reached only after a complete write, so the file under the final name is replaced
            // only by finished content.
            File file = new File(directory, gzName);
            tmpFile.renameTo(file);
            Logger.instance.logCache("Saved cache to file " + fileName);
        } catch (Exception e) {
            // Errors are reported under the key "key" and logged, not rethrown.
            HashMap<String, String> params = new HashMap<>();
            params.put("key", fileName);
            ErrorReporter.instance.error(
                    this, ReportType.file, "Failed to save", params, e.getMessage()
            );
            Logger.instance.error(e, "Failed to save cache file " + fileName);
        }
    }

    /**
     * Save data written by resultCallback to a file
     * It uses temporary file to make sure the file is not corrupted
     *
     * @param fileName the name of the file to be created
     * @param resultCallback a result callback to write to
     */
    public void savePlain(String fileName, ThrowingResultCallback<FileOutputStream> resultCallback) {
        // Same temporary-file-then-rename scheme as save, but the callback writes raw bytes
        // straight to the file stream, with no compression and no .gz suffix, so load and remove,
        // which add .gz, do not reach these files.
        try {
            File tmpFile = new File(this.directory, fileName + "_tmp_" + random.nextInt());
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                resultCallback.setValue(fos);
            }
            File file = new File(directory, fileName);
            tmpFile.renameTo(file);

            Logger.instance.logCache("Saved cache to file " + fileName);
        } catch (Exception e) {
            HashMap<String, String> params = new HashMap<>();
            // Unlike load and save, the report uses the parameter key "fileName".
            params.put("fileName", fileName);
            ErrorReporter.instance.error(
                    this,
                    ReportType.file,
                    "Failed to save",
                    params,
                    e.getMessage()
            );
            Logger.instance.error(e, "Failed to save cache file " + fileName);
        }
    }
}

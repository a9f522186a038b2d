/*
 * Manages files under the app's private files folder. A helper resolves and creates a named
 * subfolder on each call, and the other methods build temporary JPEG files, Base64 text,
 * single-entry zips and folder clearing on it, streaming through one 8 KB copy loop.
 */
package dalsazo.mobile.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Files the app keeps under its private files folder: camera pictures (DIRECTORY_PICTURES, shared
 * with the camera through the FileProvider) and diagnostic dumps (DIRECTORY_DUMPS). Text encodings
 * are Base64. Folders are resolved on use, since MasterActivity builds this before super.onCreate.
 */
public class MediaManager {

    public static final String DIRECTORY_PICTURES = "pictures";
    public static final String DIRECTORY_DUMPS = "dumps";

    private final Context context;

    public MediaManager(Context context) {
        this.context = context;
    }

    private File folder(String directory) {
        File folder = new File(context.getFilesDir(), directory);
        // mkdirs returns false when the folder already exists; the result is ignored, so repeated
        // calls are harmless.
        folder.mkdirs();
        return folder;
    }

    public File createEmptyImageFile(String prefix) throws IOException {
        // createTempFile adds a generated part between prefix_ and .jpg, so each call makes a new
        // empty file.
        return File.createTempFile(prefix + "_", ".jpg", folder(DIRECTORY_PICTURES));
    }

    public static void deleteFile(String absolutePath) {
        new File(absolutePath).delete();
    }

    public static String encodeImageToString(String absolutePath) {
        return encodeFileToString(new File(absolutePath));
    }

    public static String encodeFileToString(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // NO_WRAP yields a single line with no newline characters.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            // Read failures, such as a missing file, surface as unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public File getDatabaseFile(String dbName) {
        return context.getDatabasePath(dbName);
    }

    /**
     * Zips src into directory/zipName and returns the zip's absolute path.
     */
    public String zipFile(File src, String directory, String zipName) throws IOException {
        // An existing zip of the same name is overwritten.
        File zip = new File(folder(directory), zipName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             InputStream in = new FileInputStream(src)) {
            // The single entry takes the source file's name, without folders.
            out.putNextEntry(new ZipEntry(src.getName()));
            copy(in, out);
            out.closeEntry();
        }
        // Returned after the try block has closed both streams, so the zip is complete on disk.
        return zip.getAbsolutePath();
    }

    public void clearFilesFromFolder(String directory) {
        for (File file : folder(directory).listFiles()) {
            file.delete();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // Only the count actually read is written; -1 marks the end.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}

package app.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import io.util.Streams;

/**
 * The app's file helpers. Settings are kept in two forms: a Java-serialized String under a
 * directory path (saveFileToSdCard / readSerializedString) and plain UTF-8 text under the app's
 * external files folder (saveStringToExternalFile / readExternalFile). Both readers give null when
 * nothing is saved.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** Writes content as a serialized String to dir/fileName, creating dir when needed. */
    public static void saveFileToSdCard(String dir, String fileName, String content) throws IOException {
        File folder = new File(dir);
        folder.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, fileName)))) {
            out.writeObject(content);
        }
    }

    /** Reads the String written by saveFileToSdCard; null when the file does not exist. */
    public static String readSerializedString(String path) throws IOException, ClassNotFoundException {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (String) in.readObject();
        }
    }

    /** Writes text to {@code <external files dir><dir>/<fileName>}, creating the folder when needed. */
    public static void saveStringToExternalFile(Context context, String dir, String fileName, String text) throws IOException {
        File folder = new File(context.getExternalFilesDir(null) + dir);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads the text written by saveStringToExternalFile; null when it is absent or unreadable. */
    public static String readExternalFile(Context context, String dir, String fileName) {
        File file = new File(context.getExternalFilesDir(null) + dir, fileName);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return new String(Streams.readBytes(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The text of assets/name (UTF-8); null when the asset cannot be read. */
    public static String readAssetFile(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return new String(Streams.readBytes(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Moves everything under src into dst (folders are merged, files of the same name replaced).
     * A src that does not exist moves nothing.
     */
    public static void moveFile(File src, File dst) {
        if (!src.exists()) {
            return;
        }
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    moveFile(child, new File(dst, child.getName()));
                }
            }
            src.delete();
            return;
        }
        dst.getParentFile().mkdirs();
        if (dst.exists()) {
            dst.delete();
        }
        if (!src.renameTo(dst)) {
            try (InputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
                Streams.copyStream(in, out);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            src.delete();
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        dir.delete();
    }

    /** Null-safe text: null becomes "". */
    public static String blankString(String s) {
        return s == null ? "" : s;
    }
}

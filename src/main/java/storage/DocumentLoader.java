package storage;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an image the user named into the app's own storage, where the tiles can always read it.
 */
public class DocumentLoader {

    private static final String[] ROOT_KEYS = {"defroot", "defsdcard"};

    /**
     * Copies the document into the app's files dir and returns the file:// Uri of the copy. The
     * Uri is read directly first; when that fails, the path is looked up in the storage roots the
     * user granted. The same source always lands in the same file, replacing an earlier copy.
     */
    public static FileResult load(Context context, Uri uri, String path) {
        File dir = new File(context.getFilesDir(), "images");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return new FileResult(null);
        }

        String name = "img_" + Integer.toHexString(uri.toString().hashCode());
        File target = new File(dir, name);
        File temp = new File(dir, name + ".tmp");

        try (InputStream in = open(context, uri, path)) {
            if (in == null) {
                return new FileResult(null);
            }
            try (OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            temp.delete();
            return new FileResult(null);
        }

        // The copy is written aside first, so a tile never reads a half-written image.
        if (!temp.renameTo(target)) {
            temp.delete();
            return new FileResult(null);
        }
        return new FileResult(Uri.fromFile(target));
    }

    private static InputStream open(Context context, Uri uri, String path) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in != null) {
                return in;
            }
        } catch (Exception e) {
            // No direct access: try the path below.
        }

        if (path == null) {
            return null;
        }

        try {
            return new FileInputStream(path);
        } catch (Exception e) {
            // Not readable as a file either: try the granted roots.
        }

        StorageAccess access = new StorageAccess(context);
        for (String key : ROOT_KEYS) {
            StorageRoot root = access.getRoot(key);
            if (root == null || !root.isAccessible(context)) {
                continue;
            }
            Uri document = root.getDocumentUri(path);
            if (document == null) {
                continue;
            }
            try {
                InputStream in = context.getContentResolver().openInputStream(document);
                if (in != null) {
                    return in;
                }
            } catch (Exception e) {
                // Try the next root.
            }
        }
        return null;
    }
}

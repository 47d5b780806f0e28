package storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

/**
 * Keeps the storage roots the user granted (the primary volume under "defroot", the SD card under
 * "defsdcard") and builds the picker intents that ask for them.
 */
public class StorageAccess {

    static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    private final Context context;

    public StorageAccess(Context context) {
        this.context = context;
    }

    /**
     * The directory of a storage volume from its id in a document id: "primary" is the primary
     * shared storage, any other id a volume mounted under /storage.
     */
    static String getVolumePath(String volume) {
        if ("primary".equalsIgnoreCase(volume)) {
            return Environment.getExternalStorageDirectory().getPath();
        }
        return "/storage/" + volume;
    }

    /**
     * The root saved under the key, or null when none was granted.
     */
    public StorageRoot getRoot(String key) {
        String uri = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (uri == null) {
            return null;
        }
        return new StorageRoot(Uri.parse(uri));
    }

    /**
     * Takes the persistable grant of the tree the picker returned and saves it under the key.
     */
    public void saveRoot(Context context, String key, Intent data) {
        if (data == null || data.getData() == null) {
            return;
        }
        Uri treeUri = data.getData();
        try {
            context.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            // The picker gave no persistable grant, so there is nothing worth keeping.
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(key, treeUri.toString())
                .apply();
    }

    /**
     * The picker intent that asks for the whole primary volume.
     */
    public Intent getPrimaryStorageIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            return sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
        }
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    }

    /**
     * The picker intent that asks for the mounted removable volume, or null when there is none.
     */
    public Intent getSdCardIntent(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) {
            return null;
        }
        for (StorageVolume volume : sm.getStorageVolumes()) {
            if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return volume.createOpenDocumentTreeIntent();
                }
                return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            }
        }
        return null;
    }

    /**
     * The file path a file URI or an external storage document URI stands for, or null for any
     * other URI.
     */
    public String resolvePath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority())
                && DocumentsContract.isDocumentUri(context, uri)) {
            // A document id reads "<volume>:<path inside the volume>".
            String documentId = DocumentsContract.getDocumentId(uri);
            int colon = documentId.indexOf(':');
            if (colon < 0) {
                return null;
            }
            String path = getVolumePath(documentId.substring(0, colon));
            String rest = documentId.substring(colon + 1);
            return rest.isEmpty() ? path : path + "/" + rest;
        }
        return null;
    }
}

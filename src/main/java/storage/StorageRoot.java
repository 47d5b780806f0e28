package storage;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * A document tree the user granted through the system picker, such as the primary volume or the
 * SD card.
 */
public class StorageRoot {

    private final Uri treeUri;

    public StorageRoot(Uri treeUri) {
        this.treeUri = treeUri;
    }

    /**
     * True while the app still holds the persisted read grant on this tree.
     */
    public boolean isAccessible(Context context) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isReadPermission() && treeUri.equals(permission.getUri())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The document of this tree that stands for the given file path, or null when the path lies
     * outside the tree or the tree does not belong to the external storage provider.
     */
    public Uri getDocumentUri(String path) {
        if (path == null || !StorageAccess.EXTERNAL_STORAGE_AUTHORITY.equals(treeUri.getAuthority())) {
            return null;
        }

        // A tree id reads "<volume>:<folder>", e.g. "primary:" or "1234-ABCD:Pictures".
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        int colon = treeId.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String volume = treeId.substring(0, colon);
        String folder = treeId.substring(colon + 1);

        String base = StorageAccess.getVolumePath(volume);
        if (!folder.isEmpty()) {
            base += "/" + folder;
        }

        String documentId;
        if (path.equals(base)) {
            documentId = treeId;
        } else if (path.startsWith(base + "/")) {
            String rest = path.substring(base.length() + 1);
            documentId = volume + ":" + (folder.isEmpty() ? rest : folder + "/" + rest);
        } else {
            return null;
        }

        return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
    }
}

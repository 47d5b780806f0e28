package storage;

import android.net.Uri;

/**
 * What {@link DocumentLoader#load} returns: whether the copy worked and, if so, the Uri of the
 * copy.
 */
public class FileResult {

    private final Uri uri;

    public FileResult(Uri uri) {
        this.uri = uri;
    }

    public boolean isSuccess() {
        return uri != null;
    }

    public Uri getUri() {
        return uri;
    }
}

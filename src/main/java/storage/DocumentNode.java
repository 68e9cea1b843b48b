package storage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.FileNotFoundException;

/** A folder the user picked through the system picker (a document tree), and files made in it. */
public class DocumentNode {
    private final Context context;
    private final Uri uri;

    private DocumentNode(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public static DocumentNode fromTreeUri(Context context, Uri treeUri) {
        return new DocumentNode(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
    }

    public boolean canRead() {
        return granted(Intent.FLAG_GRANT_READ_URI_PERMISSION) && query(Document.COLUMN_MIME_TYPE) != null;
    }

    public boolean canWrite() {
        String flags = query(Document.COLUMN_FLAGS);
        return granted(Intent.FLAG_GRANT_WRITE_URI_PERMISSION) && flags != null && (Integer.parseInt(flags) & Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
    }

    public boolean exists() {
        return query(Document.COLUMN_DOCUMENT_ID) != null;
    }

    /** A new empty file in this folder, to be written through the content resolver. */
    public Uri createFile(String mimeType, String name) throws FileNotFoundException {
        return DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, name);
    }

    private boolean granted(int flag) {
        return context.checkCallingOrSelfUriPermission(uri, flag) == PackageManager.PERMISSION_GRANTED;
    }

    private String query(String column) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}

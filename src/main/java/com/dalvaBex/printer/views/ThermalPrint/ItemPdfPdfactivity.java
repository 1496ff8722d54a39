package com.dalvaBex.printer.views.ThermalPrint;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File picker for PdfPrintActivity and FilePrint. Extra "fileType" is "pdf", "txt" or "bin"; the
 * system document picker chooses the file. For pdf the picked content Uri comes back as the
 * result's data, with the persistable read/write grant that PdfPrintActivity takes. For txt and
 * bin the document is copied into the external cache under its own name, and that file's path
 * comes back in the extra "data_return". A cancelled pick returns RESULT_CANCELED.
 */
public class ItemPdfPdfactivity extends Activity {
    private String fileType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileType = getIntent().getStringExtra("fileType");
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("pdf".equals(fileType) ? "application/pdf" : "txt".equals(fileType) ? "text/plain" : "*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            if ("pdf".equals(fileType)) {
                setResult(RESULT_OK, data);
            } else {
                String path = copyToCache(data.getData());
                if (path != null) {
                    setResult(RESULT_OK, new Intent().putExtra("data_return", path));
                }
            }
        }
        finish();
    }

    /** Copies the document to the external cache directory under its display name; null on failure. */
    private String copyToCache(Uri uri) {
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // no name from the provider: the Uri's last segment stays
        }
        if (name == null) {
            return null;
        }
        File file = new File(getExternalCacheDir(), new File(name).getName());
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8 * 1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            return null;
        }
        return file.getPath();
    }
}

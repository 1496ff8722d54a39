/*
 * A screen for picking a text or binary file and sending it to a connected printer. A path arrives
 * from a picker activity, from a share or view intent, or through setFilePath; loadFileContent
 * then reads it into textContent or fileBytes, depending on the spinner position (0 for txt, 1 for
 * bin). The print button hands text to a separate text-printing activity, or passes bytes to the
 * application binder's sendData, whose data provider is queried for a list of byte arrays. The
 * spinner position must match the file's kind before loading, because that position alone decides
 * which field gets filled.
 */
package com.dalvaBex.printer.views.ThermalPrint;

import callback.PrintCallback;
import callback.PrintDataProvider;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import application.MyApplication;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FilePrint extends BaseAndPermission implements View.OnClickListener {
    private ButtonBgUi btnPrint;
    private ButtonBgUi btnOpenFile;
    private Spinner spinnerFileType;
    private ButtonBgUi btnSendTest;
    private TextView tvFilePath;
    private TopBar topBar;
    /**
     * Stays null until a path is chosen; the print button refuses to act while it is null.
     */
    private String filePath = null;
    /**
     * Null until a text file with at least one line has been read, so an empty .txt file is
     * forwarded as null.
     */
    private String textContent = null;
    /**
     * Starts as an empty array rather than null, so the data provider can read its length before
     * any binary file is loaded.
     */
    private byte[] fileBytes = new byte[0];

    /**
     * Writes the stream into the external cache directory and returns that file, or returns null
     * when the stream is null. Only the last path segment of fileName is used, so "a/b/c.bin"
     * becomes "c.bin" in the cache directory. Empty names, "." and ".." are rejected with an
     * IOException.
     */
    private static File copyStreamToFile(Context context, InputStream inputStream, String fileName) throws IOException {
        if (inputStream == null) {
            return null;
        }
        // Reads and writes in 8 KiB blocks, so large files are never held in memory at once.
        byte[] buffer = new byte[8 * 1024];
        int length;
        String name = new File(fileName).getName();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        File file = new File(context.getExternalCacheDir(), name);
        // Deletes any earlier copy with the same name before the new content is written.
        if (file.exists()) {
            file.delete();
        }
        OutputStream out = new FileOutputStream(file);
        while ((length = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        out.flush();
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Returns a filesystem path for a content URI, or null when the URI is null, the query gives
     * no cursor or no row. The DATA column is preferred; if the provider lacks it, the content is
     * copied into the cache under its DISPLAY_NAME and that copy's path is returned.
     */
    private static String getPathFromUri(final Context context, final Uri uri) {
        if (uri == null) return null;
        String path = null;
        String[] projection = new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(uri, projection,
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                if (columnIndex > -1) {
                    path = cursor.getString(columnIndex);
                } else {
                    // No direct path available: copy the content into the cache directory
                    path = copyUriToCacheFile(context, uri, cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)));
                }
            }
            // The cursor is closed only after the copy, because the display name is read from it
            // during the copy.
            cursor.close();
        }
        return path;
    }

    /**
     * Copies only URIs that have an authority; any failure while opening or copying leaves the
     * result null. The input stream is closed in finally whether or not the copy succeeded.
     */
    private static String copyUriToCacheFile(Context context, Uri uri, String fileName) {
        String filePath = null;
        if (uri.getAuthority() != null) {
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                File file = copyStreamToFile(context, inputStream, fileName);
                filePath = file.getPath();
            } catch (Exception e) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return filePath;
    }

    /**
     * Used for files received at launch. The spinner is set from the extension before loading, so
     * a ".txt" path is read as text and anything else as bytes.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
        if (this.filePath != null) {
            tvFilePath.setText(this.filePath);
            spinnerFileType.setSelection(this.filePath.endsWith(".txt") ? 0 : 1);
            loadFileContent(this.filePath);
        }
    }

    /**
     * Fills textContent for spinner position 0 or fileBytes for position 1 and leaves the other
     * field unchanged. A missing file or read error is only logged, so earlier content stays in
     * place.
     */
    public void loadFileContent(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                Log.d("TestFile", "File does not exist: " + filePath);
            } else {
                switch (spinnerFileType.getSelectedItemPosition()) {
                    case 0:
                        InputStream instream = new FileInputStream(filePath);
                        // Reset before reading so that lines from an earlier file are not kept.
                        textContent = null;
                        InputStreamReader inputreader = new InputStreamReader(instream, "UTF-8");
                        BufferedReader buffreader = new BufferedReader(inputreader);
                        String line = "";
                        while ((line = buffreader.readLine()) != null) {
                            // Each line gets a "\n", so "a\r\nb" becomes "a\nb\n", with a trailing
                            // newline even if the file had none.
                            textContent = (textContent == null ? "" : textContent) + line + "\n";
                        }
                        instream.close();
                        break;
                    case 1:
                        FileInputStream fis = new FileInputStream(file);
                        // The array size comes from available(), and a single read call fills it.
                        fileBytes = new byte[fis.available()];
                        fis.read(fileBytes);
                        fis.close();
                        break;
                }
            }
        } catch (FileNotFoundException e) {
            Log.d("TestFile", "The File doesn't not exist.");
        } catch (IOException e) {
            Log.d("TestFile", e.getMessage());
        }
    }

    /**
     * The picker returns the chosen path in the "data_return" extra. The spinner is not changed
     * here, so the file is loaded as whatever type was selected when the picker was opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            filePath = data.getStringExtra("data_return");    //Show filepath in TextView
            System.out.println(filePath);
            if (filePath != null) {
                tvFilePath.setText(filePath);
                loadFileContent(filePath);
            }
            // The superclass handler runs only for RESULT_OK results.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The picker is told which type to list through the "fileType" extra; both types use
            // request code 1, which onActivityResult does not check.
            case R.id.btn_open:
                Intent intent = new Intent(this, ItemPdfPdfactivity.class);
                switch (spinnerFileType.getSelectedItemPosition()) {
                    case 0:
                        intent.putExtra("fileType", "txt");
                        startActivityForResult(intent, 1);
                        break;
                    case 1:
                        intent.putExtra("fileType", "bin");
                        startActivityForResult(intent, 1);
                        break;
                }
                break;
            case R.id.btn_print:
                if (filePath == null) {
                    Toast.makeText(FilePrint.this, "No files are selected", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Both the spinner position and the path's extension must agree before anything is
                // printed; a mismatch only shows a toast.
                switch (spinnerFileType.getSelectedItemPosition()) {
                    case 0:
                        if (filePath.endsWith(".txt")) {
                            Intent intent1 = new Intent(this, TextPrintAcitvity.class);
                            // The text content itself, not the path, is passed under the
                            // "fileType" key.
                            intent1.putExtra("fileType", textContent);
                            startActivity(intent1);
                        } else {
                            Toast.makeText(FilePrint.this, "This file is not a txt type", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        if (filePath.endsWith(".bin")) {
                            loadFileContent(filePath); // its bytes, also when it was loaded as text
                            // Sending is attempted only while the port selection screen reports a
                            // connection; otherwise a hint toast is shown.
                            if (PortSelectFra.connected) {
                                MyApplication.binder.sendData(new PrintCallback() {
                                    @Override
                                    public void onSuccess() {
                                        Toast.makeText(FilePrint.this, getString(R.string.printSuccess), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailure() {
                                        Toast.makeText(FilePrint.this, getString(R.string.printFailed), Toast.LENGTH_SHORT).show();
                                    }
                                }, new PrintDataProvider() {
                                    @Override
                                    public List getData() {
                                        List byteList = new ArrayList();
                                        // Files with this header are sent in chunks of 10000 bytes
                                        if (fileBytes.length >= 4 && fileBytes[0] == 0x1F && fileBytes[1] == 0x1b && fileBytes[2] == 0x1C && (fileBytes[3] == 0x07 || fileBytes[3] == 0x08)) {
                                            // For 25000 bytes, cnt is 2, so chunks 0 and 1 hold
                                            // 10000 bytes each and chunk 2 holds the remaining
                                            // 5000. For an exact multiple such as 20000, the last
                                            // chunk is a zero-length array.
                                            int cnt = fileBytes.length / 10000;
                                            for (int i = 0; i <= cnt; i++) {
                                                if (i < cnt) {
                                                    byte[] bs = new byte[10000];
                                                    System.arraycopy(fileBytes, i * 10000, bs, 0, 10000);
                                                    byteList.add(bs);
                                                } else {
                                                    byte[] bs = new byte[fileBytes.length % 10000];
                                                    System.arraycopy(fileBytes, i * 10000, bs, 0, fileBytes.length % 10000);
                                                    byteList.add(bs);
                                                }
                                            }
                                        } else {
                                            // Any other file goes as one array.
                                            byteList.add(fileBytes);
                                        }
                                        return byteList;
                                    }
                                });
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.Hint39, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(FilePrint.this, "This file is not a bin type", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                break;
            // Sends a fixed byte sequence when connected, with no success or failure feedback;
            // when offline, only the error toast appears.
            case R.id.btn_send:
                if (PortSelectFra.connected) {
                    MyApplication.binder.sendData(new PrintCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {

                        }
                    }, new PrintDataProvider() {
                        @Override
                        public List getData() {
                            List byteList = new ArrayList();
                            byte[] bs = new byte[]{0x1f, (byte) 0x1b, (byte) 0x1c, 0x06, (byte) 0xFF, 'b', 'o', 'o', 't', 0x08, 00, 0x0D, 0x0A};
                            byteList.add(bs);
                            return byteList;
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), R.string.error_offline, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filepath_print);
        btnPrint = (ButtonBgUi) findViewById(R.id.btn_print);
        btnOpenFile = (ButtonBgUi) findViewById(R.id.btn_open);
        btnSendTest = (ButtonBgUi) findViewById(R.id.btn_send);
        btnOpenFile.setOnClickListener(this);
        btnPrint.setOnClickListener(this);
        btnSendTest.setOnClickListener(this);
        tvFilePath = (TextView) findViewById(R.id.tv_path);
        spinnerFileType = (Spinner) findViewById(R.id.spinner_filetype);
        // Starts on position 1; a file received at launch selects the type by its extension
        // (setFilePath).
        spinnerFileType.setSelection(1);
        topBar = findViewById(R.id.top_bar_image_filePrint);
        // Storage permissions are requested on creation; the ready callback does nothing, so the
        // screen does not wait for the result.
        checkPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, getString(R.string.permission), new PermissionCallback() {
            @Override
            public void onPermissionsReady() {
            }
        });
        // The left button closes the screen; the right button has no action.
        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {

            }
        });
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // A shared file arrives as EXTRA_STREAM under ACTION_SEND, and an opened file as the
        // intent data under ACTION_VIEW. Both are resolved to a path and loaded through
        // setFilePath, which skips a null path.
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_SEND.equals(action)) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    setFilePath(getPathFromUri(FilePrint.this, uri));
                }
            } else if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    setFilePath(getPathFromUri(FilePrint.this, uri));
                }
            }
        }

    }
}

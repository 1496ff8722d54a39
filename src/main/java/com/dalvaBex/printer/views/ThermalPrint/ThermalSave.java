/*
 * Lists the images saved under five folders of the app's external files directory as the groups of
 * an expandable list, and opens the matching print screen for a tapped file. After the storage
 * permission check, loadFiles scans the folders on a background thread into parallel per-group
 * arrays. refreshAdapter then runs on the UI thread, binds the views, builds the adapter from
 * those arrays and expands every group. DIR_PATHS and activityForType share the group order, so
 * the folder at index i always opens the activity at index i, with the file's absolute path in the
 * "hh" extra.
 */
package com.dalvaBex.printer.views.ThermalPrint;

import adapter.ExpandableImageAdapter;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.TopBar;

import java.io.File;

public class ThermalSave extends BaseAndPermission implements ExpandableImageAdapter.OnItemDeleteListener {
    private TopBar topBar;
    private ExpandableListView expandableList;
    private ExpandableImageAdapter adapter;

    //  After user select items in list, send to print activity.  user选中某组的某项需要跳转到显示的Activity，或者打印activity
    private Intent intent = new Intent();

    /**
     * One row per folder, in DIR_PATHS order; a row is filled with empty arrays first and replaced
     * only when its folder has files.
     */
    private String[][] childFilenames = new String[5][];
    private String[][] childFilepaths = new String[5][];
    private String[][] ChildDisplayNames = new String[5][];

    private void bindListeners() {
        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightClick() {

            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });

        // 跳转到传递的页面，并且携带User 选中的文件路径
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view,
                                        int groupPosition,
                                        int childPosition,
                                        long id) {
                // Returning false for a group or child with no recorded path leaves the click
                // unhandled.
                if (childFilepaths == null || groupPosition >= childFilepaths.length ||
                        childFilepaths[groupPosition] == null || childPosition >= childFilepaths[groupPosition].length)
                    return false;

                // Groups outside 0 to 4 map to null, and the click is then consumed without
                // opening anything.
                Class clazz = activityForType(groupPosition);
                //  needs check the clazz
                if (clazz == null) return true;

                intent = new Intent(ThermalSave.this, clazz);
                System.out.println("" + childFilepaths[groupPosition][childPosition]);
                // The receiving activity reads the file path from the "hh" key, as
                // QrcodePrintActivity.onCreate does.
                intent.putExtra("hh", childFilepaths[groupPosition][childPosition]);

                // jump to next Picture interface
                startActivity(intent);
                return true;
            }
        });
    }


    private void expandAllGroups() {
        if (adapter == null || expandableList == null) return;
        // Expands every group the adapter reports, so all saved files show without a tap.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expandableList.expandGroup(i);
        }
    }

    /**
     * Map the position to the corresponding activity
     */
    private Class activityForType(int groupPosition) {
        // The case order must match DIR_PATHS: group 1 is the Qrcode folder and opens
        // QrcodePrintActivity.
        switch (groupPosition) {
            case 0:
                return BarcodeAcitivity.class;
            case 1:
                return QrcodePrintActivity.class;
            case 2:
                return PosNvActivity.class;
            case 3:
                return PosRsaterImageActivity.class;
            case 4:
                return webPrint.class;
            default:
                return null;
        }
    }

    private void refreshAdapter() {
        // Views, adapter and listeners are bound only here, after loading, so the list stays empty
        // until permission is granted and the scan is done.
        initViews();
        expandAllGroups(); // Expand as soon as the data is loaded
    }

    //  The path with five image categories
    private final String[] DIR_PATHS = {
        "image/thermal/barCode",
        "image/thermal/Qrcode",
        "image/thermal/nvlogo",
        "image/thermal/rasterBmp",
        "image/thermal/webimage"
    };

    private void initArrays() {
        // Empty arrays instead of nulls let the adapter build groups with no children for folders
        // that are empty or cannot be read.
        for (int i = 0; i < 5; i++) {
            ChildDisplayNames[i] = new String[0];
            childFilepaths[i] = new String[0];
            childFilenames[i] = new String[0];
        }
    }

    private void loadFiles() {
        // A folder that cannot be created, holds no files, or throws keeps its empty arrays and
        // the scan moves on; the UI refresh runs after all five folders.
        for (int dirIdx = 0; dirIdx < 5; dirIdx++) {
            try {
                File dir = new File(getExternalFilesDir(null), DIR_PATHS[dirIdx]);
                if (!dir.exists()) {
                    boolean created = dir.mkdirs();
                    if (!created) {
                        Log.w("ThermalSave", "Failed to create dir: " + dir);
                        continue; // 跳过此目录，继续下一个
                    }
                }

                // listFiles returns no particular order, so children appear in the order the file
                // system gives.
                File[] files = dir.listFiles();
                if (files != null && files.length > 0) {
                    childFilenames[dirIdx] = new String[files.length];
                    childFilepaths[dirIdx] = new String[files.length];
                    ChildDisplayNames[dirIdx] = new String[files.length];

                    for (int i = 0; i < files.length; i++) {
                        childFilenames[dirIdx][i] = files[i].getName();
                        childFilepaths[dirIdx][i] = files[i].getAbsolutePath();
                        ChildDisplayNames[dirIdx][i] = files[i].getName();
                    }
                }
            } catch (Exception e) {
                Log.e("ThermalSave", "Error loading images: " + e.getMessage());
            }
        }

        //  update UI thread
        runOnUiThread(this::refreshAdapter);
    }

    private void startLoading() {
        // Scans on a new thread so file I/O stays off the UI thread; the thread hands back to the
        // UI through runOnUiThread.
        new Thread(this::loadFiles).start();
    }

    private void requestPermissionAndLoad() {
        // Loading starts only in onPermissionsReady, so without both storage permissions nothing
        // is scanned or shown.
        checkPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                getString(R.string.need_permission),
                new PermissionCallback() {
                    @Override
                    public void onPermissionsReady() {
                        startLoading();
                    }
                });
    }

    private void initViews() {
        topBar = findViewById(R.id.stored_act_top_bar);
        expandableList = findViewById(R.id.lanEpr_act_child_listview);

        // The adapter gets the display names and paths by reference, so an array row replaced
        // later is not seen until initViews builds a new adapter.
        adapter = new ExpandableImageAdapter(this, ChildDisplayNames, childFilepaths);
        adapter.setListener(this);
        expandableList.setAdapter(adapter);

        bindListeners();
    }

    @Override
    public void onDelete(int childPosition) {
        // Any delete, whatever its position, asks the adapter to refresh.
        if (adapter != null) adapter.refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thermal_rastered_activity);

        initArrays();
        // initArrays must run first so the arrays are filled before the background scan or the
        // adapter reads them.
        requestPermissionAndLoad();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) adapter.refresh();
    }
}

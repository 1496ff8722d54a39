/*
 * Lists three Wi-Fi setup options and starts the matching activity when one is tapped. onCreate
 * sets the layout, initViews builds the list from the wifiset string array, and initListeners
 * wires the top bar's back action and the item taps.
 */
package com.dalvaBex.printer.views.PrinterSetting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import adapter.BaseListAdapter;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.PrinterSetting.UdpSet.UdpSetActivity;

import ui.dialog.LabelHolder;

import java.util.ArrayList;
import java.util.List;

public class WifiSet extends BaseAndPermission {
    private TopBar topBar;
    private ListView listView;
    private BaseListAdapter adapter = null;
    private List items = null;

    private void initListeners(){

        // A left top-bar tap closes this screen; a right tap does nothing.
        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightClick() {

            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row position picks the screen: 0 starts SmartLinkActivity, 1
                // drawerLayoutActivity and 2 UdpSetActivity. Other positions start nothing, so the
                // title order in wifiset must match these cases.
                switch (position){
                    case 0:
                        WifiSet.this.startActivity(new Intent(WifiSet.this,SmartLinkActivity.class));
                        break;
                    case 1:
                        WifiSet.this.startActivity(new Intent(WifiSet.this,drawerLayoutActivity.class));
                        break;
                    case 2:
                        WifiSet.this.startActivity(new Intent(WifiSet.this,UdpSetActivity.class));
                        break;
                }
            }
        });
    }

    public void initViews() {
        topBar = (TopBar) findViewById(R.id.topbar_wifi_set);
        listView = (ListView) findViewById(R.id.lv_wifi_set);
        // wifiset needs at least three entries, because indexes 0 to 2 are read directly; more are
        // ignored, and fewer throw ArrayIndexOutOfBoundsException.
        String[] titles = getResources().getStringArray(R.array.wifiset);
        items=new ArrayList();
        items.add(new LabelHolder(titles[0]));
        items.add(new LabelHolder(titles[1]));
        items.add(new LabelHolder(titles[2]));

        // Rows use the same item_normal layout and tv_print_setname view as the PrintSetSelect
        // list.
        adapter = new BaseListAdapter<LabelHolder>((ArrayList) items, R.layout.item_normal) {
            @Override
            public void convert(AdapterViewHolder viewHolder, LabelHolder item) {
                viewHolder.setText(R.id.tv_print_setname,item.getLabel());
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifiset);
        // initViews must come before initListeners, since the listeners are attached to the views
        // that initViews looks up.
        initViews();
        initListeners();
    }
}

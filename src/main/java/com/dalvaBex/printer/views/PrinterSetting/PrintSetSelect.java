/*
 * Shows a list of five printer-setting entries and opens a matching screen when one is tapped.
 * onCreate sets the layout, initViews fills the list from a string array, and initListeners wires
 * the top bar and the item taps. The order of titles in the string array has to match the position
 * switch, because a row's position alone picks the screen to start.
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

import ui.dialog.LabelHolder;

import java.util.ArrayList;
import java.util.List;

public class PrintSetSelect extends BaseAndPermission {
    private BaseListAdapter adapter = null;
    private List items = null;
    private ListView listView;
    private TopBar topBar;

    private void initListeners(){

        // A left top-bar tap closes this screen and returns to the one below it; a right tap does
        // nothing.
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
                // position is the row index in the adapter: 0 opens basicSet, 1 DIPset, 2
                // BlackLabel, 3 PaperSizeSetActivity and 4 zm02_SetActivity. Any other position
                // starts nothing.
                switch (position) {
                    case 0:
                        PrintSetSelect.this.startActivity(new Intent(PrintSetSelect.this, basicSet.class));
                        break;
                    case 1:
                        PrintSetSelect.this.startActivity(new Intent(PrintSetSelect.this, DIPset.class));
                        break;
                    case 2:
                        PrintSetSelect.this.startActivity(new Intent(PrintSetSelect.this, BlackLabel.class));
                        break;
                    case 3 :
                        PrintSetSelect.this.startActivity(new Intent(PrintSetSelect.this,PaperSizeSetActivity.class));
                        break;
                    case 4 :
                        PrintSetSelect.this.startActivity(new Intent(PrintSetSelect.this, zm02_SetActivity.class));
                }
            }
        });
    }

    public void initViews() {
        topBar = (TopBar) findViewById(R.id.topbar_print_set);
        listView=(ListView) findViewById(R.id.lv_print_set);

        // The array must hold at least five titles, since indexes 0 to 4 are read directly; a
        // shorter array throws ArrayIndexOutOfBoundsException here, and extra titles are ignored.
        String[] titles = getResources().getStringArray(R.array.printset_Array);
        items=new ArrayList();
        items.add(new LabelHolder(titles[0]));
        items.add(new LabelHolder(titles[1]));
        items.add(new LabelHolder(titles[2]));
        items.add(new LabelHolder(titles[3]));
        items.add(new LabelHolder(titles[4]));

        // Each row uses the item_normal layout, and convert writes the holder's label into its
        // tv_print_setname text view.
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
        setContentView(R.layout.activity_printerset);
        // initViews runs first because initListeners dereferences topBar and listView, which are
        // still null before initViews looks them up.
        initViews();
        initListeners();
    }
}

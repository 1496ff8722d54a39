/*
 * Builds the printer settings menu: one row per entry of SCREENS, each titled from the string
 * array at the same index, and a tap on a row starts that row's activity. The top bar shows no
 * left button, and both of its click handlers do nothing.
 */
package app.printer.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import adapter.BaseListAdapter;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.PrinterSetting.PrintSetSelect;
import com.dalvaBex.printer.views.PrinterSetting.WifiSet;
import com.dalvaBex.printer.views.PrinterSetting.alarmset;
import com.dalvaBex.printer.views.PrinterSetting.queueEditSet;
import com.dalvaBex.printer.views.PrinterSetting.queueFunction;
import com.dalvaBex.printer.views.PrinterSetting.webConfigure;

import ui.dialog.LabelHolder;

import java.util.ArrayList;

/**
 * Page 2 of the main screen: the printer settings menu. Row i opens SCREENS[i]; the titles come from
 * R.array.printer_settings_menu in the same order.
 */
public class PrinterSettingsFragment extends Fragment {
    /**
     * The order here must match R.array.printer_settings_menu, since row i takes title i and opens
     * screen i; e.g. row 1 is titled from entry 1 and opens WifiSet.
     */
    private static final Class<?>[] SCREENS = {PrintSetSelect.class, WifiSet.class, alarmset.class,
            queueEditSet.class, queueFunction.class, webConfigure.class};

    private TopBar topBar;
    private ListView listView;
    private BaseListAdapter<LabelHolder> adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topBar = view.findViewById(R.id.topBar_printer_settings);
        topBar.setLeftButtonVisible(false);
        listView = view.findViewById(R.id.lv_printer_settings);

        String[] titles = getResources().getStringArray(R.array.printer_settings_menu);
        ArrayList<LabelHolder> items = new ArrayList<>();
        // The loop counts SCREENS, not titles, so the array needs at least six entries; any extra
        // titles are never shown.
        for (int i = 0; i < SCREENS.length; i++) {
            items.add(new LabelHolder(titles[i]));
        }
        // Each row binds its LabelHolder's text to tv_print_setname of item_normal.
        adapter = new BaseListAdapter<LabelHolder>(items, R.layout.item_normal) {
            @Override
            public void convert(AdapterViewHolder holder, LabelHolder item) {
                holder.setText(R.id.tv_print_setname, item.getLabel());
            }
        };
        listView.setAdapter(adapter);

        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onRightClick() {
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes SCREENS directly, which holds because the adapter has
                // exactly SCREENS.length rows built in the same order.
                startActivity(new Intent(getActivity(), SCREENS[position]));
            }
        });
    }
}

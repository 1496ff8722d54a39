/*
 * Shows a list of nine print types and opens the matching activity when a row is tapped.
 * onCreateView inflates the layout, calls onViewCreated itself so the views and list exist, and
 * only then wires listeners. The row order in onViewCreated, the title array and the switch cases
 * must stay aligned: row n takes titles[n] and opens the activity of case n. The fragment
 * framework also calls onViewCreated after onCreateView returns, so the items and adapter are
 * built a second time on the same ListView, whose listener stays in place.
 */
package app.printing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import adapter.BaseListAdapter;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.ThermalPrint.BarcodeAcitivity;
import com.dalvaBex.printer.views.ThermalPrint.FilePrint;
import com.dalvaBex.printer.views.ThermalPrint.PdfPrintActivity;
import com.dalvaBex.printer.views.ThermalPrint.PosNvActivity;
import com.dalvaBex.printer.views.ThermalPrint.PosRsaterImageActivity;
import com.dalvaBex.printer.views.ThermalPrint.QrcodePrintActivity;
import com.dalvaBex.printer.views.ThermalPrint.TextPrintAcitvity;
import com.dalvaBex.printer.views.ThermalPrint.ThermalSave;
import com.dalvaBex.printer.views.ThermalPrint.webPrint;

import ui.dialog.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class PrintMenuFragment extends androidx.fragment.app.Fragment {
    private TopBar topBar;
    private ListView listView;
    /**
     * Created in onViewCreated from the items list.
     */
    private BaseListAdapter<MenuItem> adapter = null;
    private List<MenuItem> items = null;

    private void initListeners() {
        // Both handlers do nothing; the left button is hidden in onViewCreated.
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
                // The index follows the item order, e.g. the third row (position 2) opens
                // QrcodePrintActivity; any position outside 0–8 does nothing.
                switch (position) {
                    case 0:
                        startActivity(new Intent(getActivity(), TextPrintAcitvity.class));
                        break;
                    case 1:
                        startActivity(new Intent(getActivity(), BarcodeAcitivity.class));
                        break;
                    case 2:
                        startActivity(new Intent(getActivity(), QrcodePrintActivity.class));
                        break;
                    case 3:
                        startActivity(new Intent(getActivity(), PosNvActivity.class));
                        break;
                    case 4:
                        startActivity(new Intent(getActivity(), PosRsaterImageActivity.class));
                        break;
                    case 5:
                        startActivity(new Intent(getActivity(), webPrint.class));
                        break;
                    case 6:
                        startActivity(new Intent(getActivity(), PdfPrintActivity.class));
                        break;
                    case 7:
                        startActivity(new Intent(getActivity(), FilePrint.class));
                        break;
                    case 8:
                        startActivity(new Intent(getActivity(), ThermalSave.class));
                        break;

                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_print_menu, container, false);
        // Called directly so topBar and listView are set before initListeners, which would
        // otherwise dereference null fields.
        onViewCreated(view, savedInstanceState);
        initListeners();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topBar = view.findViewById(R.id.topBar);
        topBar.setLeftButtonVisible(false);
        listView = view.findViewById(R.id.list_view);

        // The array needs at least nine entries or titles[8] throws
        // ArrayIndexOutOfBoundsException.
        String[] titles = getResources().getStringArray(R.array.thermalprint_typed);
        items = new ArrayList<>();
        items.add(new MenuItem(R.drawable.ic_text, titles[0]));
        items.add(new MenuItem(R.drawable.ic_barcode, titles[1]));
        items.add(new MenuItem(R.drawable.ic_qrcode, titles[2]));
        items.add(new MenuItem(R.drawable.ic_image_upload, titles[3]));
        items.add(new MenuItem(R.drawable.ic_lunati, titles[4]));
        items.add(new MenuItem(R.drawable.ic_baseline_insert_chart_outlined_24, titles[5]));
        items.add(new MenuItem(R.drawable.ic_pdficon, titles[6]));
        // Rows 7 and 8 share an icon but open different activities.
        items.add(new MenuItem(R.drawable.loacal_file_icon, titles[7]));
        items.add(new MenuItem(R.drawable.loacal_file_icon, titles[8]));

        // The cast holds because items was created as an ArrayList just above.
        adapter = new BaseListAdapter<MenuItem>((ArrayList<MenuItem>) items, R.layout.item_list_thermal_print_view) {
            @Override
            public void convert(AdapterViewHolder holder, MenuItem item) {
                bindItem(holder, item);
            }

            // Only reachable through convert, since the anonymous type is not visible elsewhere.
            public void bindItem(AdapterViewHolder holder, MenuItem item) {
                // The icon resource and path text both come from the MenuItem.
                holder.setImageResource(R.id.text_1, item.getIconRes());
                holder.setText(R.id.tv_path, item.getText());
            }
        };
        listView.setAdapter(adapter);
    }
}

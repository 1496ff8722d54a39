package ui.menu;

import app.util.PackageInfo;

import adapter.BaseListAdapter;

import ui.dialog.MenuItem;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.AdvancedFunc.CompanyInfoActivity;
import com.dalvaBex.printer.views.AdvancedFunc.ScanActivity;
import com.dalvaBex.printer.views.AdvancedFunc.cloudPrint;
import com.dalvaBex.printer.views.AdvancedFunc.monitor;
import com.dalvaBex.printer.views.AdvancedFunc.queueMonitor;
import com.dalvaBex.printer.views.AdvancedFunc.queueMonitorSingle;
import com.dalvaBex.printer.views.CustomController.TopBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Fragment that displays a list of menu items.
 *
 * <p>This fragment presents a scrollable list of menu options using a {@link BaseListAdapter}.
 * Each item in the list represents a feature that the user can select, such as
 * "Queue Monitor", "Scan", or "Company" information.</p>
 *
 * <p>When a menu item is clicked, the corresponding activity is launched using an {@link Intent}.</p>
 *
 * <h3>Dependencies:</h3>
 * <ul>
 *     <li>{@link BaseListAdapter} - Custom list adapter for displaying items.</li>
 *     <li>{@link MenuItem} - Data model for storing menu item details.</li>
 *     <li>{@link TopBar} - Custom top navigation bar component.</li>
 * </ul>
 */
public class MenuFragment extends Fragment {
	private TopBar topBar;
	private ListView listView;
	private BaseListAdapter adapter = null;
	private List menuItems = null;

	private void setListeners() {
		topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {

			@Override
			public void onRightClick() {

			}

			@Override
			public void onLeftClick() {

			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * Callback for when an item has been selected.
			 *
			 * @param parent   The AdapterView where the selection happened
			 * @param view     The view within the AdapterView that was clicked
			 * @param position The position of the view in the adapter
			 * @param id       The row id of the item that is selected
			 */

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Positions must match the order items are added in onViewCreated; position 5
				// exists only when the extra item was added.
				switch (position) {
					case 0:
						startActivity(new Intent(getActivity(), monitor.class));
						break;
					case 1:
						startActivity(new Intent(getActivity(), ScanActivity.class));
						break;
					case 2:
						startActivity(new Intent(getActivity(), queueMonitorSingle.class));
						break;
					case 3:
						startActivity(new Intent(getActivity(), queueMonitor.class));
						break;
					case 4:
						startActivity(new Intent(getActivity(), cloudPrint.class));
						break;
					case 5:
						startActivity(new Intent(getActivity(), CompanyInfoActivity.class));
						break;
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		// onViewCreated is called by hand here, so views and adapter are ready before setListeners
		// runs.
		this.onViewCreated(view, savedInstanceState);
		setListeners();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		topBar = (TopBar) view.findViewById(R.id.topBar_menu);
		listView = (ListView) view.findViewById(R.id.menu_list);
		// The string array needs at least five entries, or six for the package below, or indexing
		// throws.
		String[] menuTexts = this.getResources().getStringArray(R.array.menu_items);
		menuItems = new ArrayList();

		menuItems.add(new MenuItem(R.mipmap.menu_monitor, menuTexts[0]));
		menuItems.add(new MenuItem(R.mipmap.menu_scan, menuTexts[1]));
		menuItems.add(new MenuItem(R.mipmap.menu_queue_single, menuTexts[2]));
		menuItems.add(new MenuItem(R.mipmap.menu_queue, menuTexts[3]));
		menuItems.add(new MenuItem(R.mipmap.menu_cloud_print, menuTexts[4]));
		// The sixth item is added only for this package name, so the list has five or six rows.
		if (Objects.equals(PackageInfo.getPackageName(getContext()), "com.zywell.printer")) {
			menuItems.add(new MenuItem(R.mipmap.menu_company_info, menuTexts[5]));
		}

		adapter = new BaseListAdapter((ArrayList) menuItems, R.layout.item_menu) {
			/**
			 * 每个子类都需要实现并实现数据绑定至ViewHolder的逻辑。
			 */
			@Override
			public void convert(AdapterViewHolder holder, Object item) {
				// Items are assumed to be MenuItem; other types throw ClassCastException.
				bind(holder, (MenuItem) item);
			}

			public void bind(AdapterViewHolder holder, MenuItem item) {
				// The icon resource goes to the image view and the text to the text view.
				holder.setImageResource(R.id.menu_item_icon, item.getIconRes());
				holder.setText(R.id.menu_item_text, item.getText());
			}
		};
		listView.setAdapter(adapter);
	}
}

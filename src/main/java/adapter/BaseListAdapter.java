/*
 * Backs list views whose rows all come from one layout: a subclass fills each row in convert, and
 * getView then applies the shared selection styling and checkbox handling. AdapterViewHolder is
 * stored as the tag of each inflated row, so a recycled row reuses its holder and its cached child
 * views instead of inflating again. findView caches lookups in a SparseArray keyed by view id, and
 * the getText, setText and setImageResource helpers all go through it. Selection colours and the
 * checkbox column are driven by private flags that start off, with selectedPosition at 0.
 */
package adapter;

import ui.dialog.MenuItem;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.SmoothCheckBox;

import java.util.ArrayList;

public abstract class BaseListAdapter<T> extends BaseAdapter  {
    private ArrayList<T> items;
    private Context context;

    private int layoutId;
    private int selectedPosition = 0;
    private boolean showSelection = false;
    private boolean showCheckbox = false;

    public BaseListAdapter(ArrayList<T> items, int layoutId) {
        super();
        this.context = null;
        this.items = items;
        this.layoutId = layoutId;
    }


    @Override
    public int getCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public T getItem(int position) {
        // A position at or past the end yields null instead of throwing, so convert may receive a
        // null item; with 3 items, position 3 returns null.
        return items.size() > position ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes when earlier items are inserted or
        // removed.
        return position;
    }

    /**
     * Subclasses bind item into the holder's views here; item can be null when getItem finds no
     * element.
     */
    public abstract void convert(AdapterViewHolder holder, T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation uses the parent's context, and recycled rows come back with their existing
        // holder.
        AdapterViewHolder viewHolder = AdapterViewHolder.get(parent.getContext(), convertView, parent, layoutId, position);
        View itemView;
        // Any exception from convert is printed and swallowed, so the row is still returned,
        // possibly still showing a recycled row's old content.
        try {
            convert(viewHolder, getItem(position));
        }catch (Exception e){
            e.printStackTrace();
        }
        itemView = viewHolder.getRootView();
        // Both branches set the background and text colour because rows are recycled; setting only
        // the selected case would leave highlighted rows elsewhere in the list.
        if (showSelection) {
            if (selectedPosition == position) {
                itemView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.list_selected_bg));
                TextView textView = itemView.findViewById(R.id.list_item_text);
                if(textView != null) {
                    textView.setTextColor(parent.getContext().getResources().getColor(R.color.app_accent));
                }
            } else {
                itemView.setBackgroundColor(Color.parseColor("#EBECF0"));
                TextView textView = itemView.findViewById(R.id.list_item_text);
                if(textView != null) {
                    textView.setTextColor(Color.parseColor("#202020"));
                }
            }
        }
        // This layout requires every item to be a MenuItem, or the cast throws ClassCastException.
        // The row's text, as convert just set it, is copied back into the item before the checkbox
        // is bound.
        if(layoutId == R.layout.item_menu_checkable){
            MenuItem menuItem = (MenuItem) items.get(position);
            menuItem.setText(viewHolder.getText(R.id.menu_item_text));
            // Visibility is set in both branches so a recycled row never keeps the checkbox state
            // of a row it previously showed.
            if (showCheckbox) {
                LinearLayout linearLayout = itemView.findViewById(R.id.menu_item_check_layout);
                linearLayout.setVisibility(View.VISIBLE);
                SmoothCheckBox smoothCheckBox = itemView.findViewById(R.id.menu_item_checkbox);
                smoothCheckBox.setChecked(menuItem.selected);
            }else{
                LinearLayout linearLayout = itemView.findViewById(R.id.menu_item_check_layout);
                linearLayout.setVisibility(View.GONE);
            }
        }
        return itemView;
    }

    /**
     * Holds one inflated row, its last bound position and a per-id cache of child views.
     */
    public static class AdapterViewHolder {
        private SparseArray views;
        private View convertView;
        private Context context;
        private int position;

        private AdapterViewHolder(Context context, ViewGroup parent, int layoutId) {
            this.views = new SparseArray();
            this.context = context;
            // attachToRoot is false because the list view attaches the row itself; the tag lets
            // get recover this holder later.
            View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
            view.setTag(this);
            this.convertView = view;
        }

        /**
         * A non-null convertView is expected to carry a holder tag created by this class;
         * otherwise the cast fails.
         */
        public static AdapterViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
            AdapterViewHolder holder = null;
            if (convertView == null) {
                holder = new AdapterViewHolder(context, parent, layoutId);
            } else {
                holder = (AdapterViewHolder) convertView.getTag();
                holder.convertView = convertView;
            }
            // Position is overwritten on every bind, so it always reflects the row currently
            // shown.
            holder.position = position;
            return holder;
        }

        public View getRootView() {
            return this.convertView;
        }

        public String getText(int viewId) {
            View view = this.findView(viewId);
            // Returns an empty string when the id is missing or is not a TextView.
            return view instanceof TextView ? ((TextView) view).getText().toString() : "";
        }

        /**
         * A lookup that finds nothing stores null, so that id is searched again on the next call.
         */
        public View findView(int viewId) {
            View view = (View) this.views.get(viewId);
            if (view == null) {
                view = this.convertView.findViewById(viewId);
                this.views.put(viewId, view);
            }

            return view;
        }

        /**
         * Views other than ImageView get the resource as their background; returns this so calls
         * can be chained.
         */
        public AdapterViewHolder setImageResource(int viewId, int imageResId) {
            View view = this.findView(viewId);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(imageResId);
            } else {
                view.setBackgroundResource(imageResId);
            }

            return this;
        }

        public AdapterViewHolder setText(int viewId, CharSequence text) {
            View view = this.findView(viewId);
            // Non-TextView views are left unchanged without any error.
            if (view instanceof TextView) {
                ((TextView) view).setText(text);
            }

            return this;
        }
    }
}

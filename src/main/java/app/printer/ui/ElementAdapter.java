/*
 * Lists an array of strings in a RecyclerView, each string serving as both label and device
 * address. Each row has three buttons. Run starts a new thread that connects through the shared
 * MyApplication.binder, waits one second, fetches with an empty data provider and disconnects.
 * Edit opens an input dialog whose text goes to the hosting UdpSetActivity's saveIpSettings, and
 * delete calls its restoreDefaults. The activity given to the constructor must be a
 * UdpSetActivity, or the casts in those two handlers throw ClassCastException.
 */
package app.printer.ui;

import printer.PrinterManager;
import callback.PrintCallback;
import callback.PrintDataProvider;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import application.MyApplication;

import com.kongzue.dialog.interfaces.OnInputDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.v3.InputDialog;
import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.PrinterSetting.UdpSet.UdpSetActivity;

import java.util.ArrayList;
import java.util.List;

public class ElementAdapter extends RecyclerView.Adapter<ElementAdapter.ElementHolder> {
    /**
     * May be null; getItemCount swaps a null for an empty array.
     */
    private String[] items;

    /**
     * Used only to load the dialog strings; the activity field hosts the dialog and is cast for
     * the edit and delete actions.
     */
    private Context context;

    private AppCompatActivity activity;

    public class ElementHolder extends RecyclerView.ViewHolder {

        private final TextView title;

        private Button runButton;

        private Button editButton;

        private Button deleteButton;

        private int position = 0;

        public ElementHolder(View view) {
            super(view);

            // A row click only logs its adapter position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("CustomAdapter", "Element " + getAdapterPosition() + " clicked.");
                }
            });

            // All three buttons read this text at click time, so they act on whatever item is
            // bound to the holder at that moment.
            title = view.findViewById(R.id.titleTextView);
             runButton = view.findViewById(R.id.runButton);
             runButton.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     // 在后台线程中依次连接、读取数据并断开
                     new Thread(new Runnable() {
                         @Override
                         public void run() {
                             // The title text serves as both name and address, with an id from
                             // resolveId and the Ethernet port type.
                             PrinterManager.PrinterInfo info = new PrinterManager.PrinterInfo(title.getText().toString(), PrinterManager.PortType.Ethernet, title.getText().toString(), MyApplication.binder.resolveId(title.getText().toString()));
                             MyApplication.binder.resolveId(title.getText().toString());
                             // Both callbacks are empty, so connection results are ignored.
                             MyApplication.binder.connect(info, new PrintCallback() {
                                 @Override
                                 public void onSuccess() {
                                 }

                                 @Override
                                 public void onFailure() {
                                 }
                             });
                             // A fixed 1000 ms pause between the connect request and the fetch;
                             // the fetch runs whatever the connect outcome.
                             try {
                                 Thread.sleep(1000);
                             } catch (InterruptedException e) {
                                 e.printStackTrace();
                             }
                             // The data provider always returns a new empty list.
                             MyApplication.binder.fetchData(title.getText().toString(), new PrintCallback() {
                                 @Override
                                 public void onSuccess() {

                                 }

                                 @Override
                                 public void onFailure() {

                                 }
                             }, new PrintDataProvider() {
                                 @Override
                                 public List getData() {
                                     return new ArrayList<>();
                                 }
                             });
                             MyApplication.binder.disconnect(title.getText().toString(), new PrintCallback() {
                                 @Override
                                 public void onSuccess() {


                                 }

                                 @Override
                                 public void onFailure() {

                                 }
                             });
                         }
                     }).start();


                 }
             });

            editButton = view.findViewById(R.id.editButton);
             editButton.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {

                     // Title, message and both button labels are loaded from the stored context's
                     // string resources.
                     InputDialog.show(activity,
                                     context.getString(R.string.resetIpTitle),
                                     context.getString(R.string.current_ip_label),
                                     context.getString(R.string.reset),
                                     context.getString(R.string.cancel))
                             .setOnOkButtonClickListener(new OnInputDialogButtonClickListener() {
                                 @Override
                                 public boolean onClick(BaseDialog baseDialog, View v, String inputStr) {

                                     ((UdpSetActivity) activity).saveIpSettings(title.getText().toString(), inputStr);

                                     return false;
                                 }
                             });
                 }
             });

              deleteButton = view.findViewById(R.id.deleteButton);
              deleteButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {

                      ((UdpSetActivity) activity).restoreDefaults(title.getText().toString());
                  }
              });
        }

        public TextView getTitle() {
            return title;
        }
    }

    public ElementAdapter(String[] items, Context context, AppCompatActivity activity) {
        this.items = items;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // Replacing null here means bindView only runs on a non-null array once a count has been
        // taken.
        if (items == null) {
            items = new String[0];
        }
        return items.length;
    }

    @Override
    public void onBindViewHolder(ElementHolder holder, int position) {
        bindView(holder, position);
    }

    @Override
    public ElementHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.element_view, parent, false);

        return new ElementHolder(view);
    }

    public void bindView(ElementHolder holder, int position) {
        // No bounds check; relies on position staying below the length reported by getItemCount.
        holder.getTitle().setText(items[position]);
    }

    public void setItems(String[] items) {
        this.items = items;
        // Rebinds every row; a null array shows zero rows on the next count.
        notifyDataSetChanged();
    }
}

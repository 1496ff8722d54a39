package adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Observers live in a DataSetObservable, and only refresh() notifies them.
 */
public class ExpandableImageAdapter implements ExpandableListAdapter {
    private final DataSetObservable observable = new DataSetObservable();
    private OnItemDeleteListener listener = null;
    public void refresh() {
        // Nothing in this class calls this, so the owner must call it after data changes for the
        // list to redraw.
        observable.notifyChanged();
    }

    public void setListener(OnItemDeleteListener listener) {
        this.listener = listener;
    }

    public interface OnItemDeleteListener{
        public void onDelete(int dpId);
    }
    public class ChildViewHolder
    {
        ImageView image;
        TextView name;
        ImageView deleteButton;
    }
    public class GroupViewHolder
    {
        TextView title;
    }

    private String[] groupNames;
    private String[][] childNames;
    private String[][] imagePaths;

    private Context context;

    private Bitmap bitmap;
    public ExpandableImageAdapter(Context c, String[][] childNamesArray, String[][] imagePathsArray)
    {
        context=c;
        // The group count is the length of this string array resource. childNames and imagePaths
        // need at least that many rows, indexed in parallel.
        groupNames=context.getResources().getStringArray(2130903093);
        childNames = new String[groupNames.length][];
        String[][] child_list = new String[groupNames.length][];

        // Both arrays are kept by reference. Deletions replace rows inside the caller's outer
        // arrays too.
        childNames=childNamesArray;
        imagePaths=imagePathsArray;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public Object getChild(int arg0, int arg1) {
        return (childNames[arg0][arg1]);
    }

    @Override
    public long getChildId(int arg0, int arg1) {
        // The id is the child position, which shifts after a delete; hasStableIds reports false
        // accordingly.
        return arg1;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean arg2, View arg3, ViewGroup arg4) {        
        ChildViewHolder holder=null;
        if(arg3==null)//判断holder是否为空,为空时就设置tag值为holder
        {
            arg3=View.inflate(context, 2131558480, null);
            holder=new ChildViewHolder();
            holder.image=(ImageView)arg3.findViewById(2131362238);
            holder.name=(TextView)arg3.findViewById(2131362672);
            holder.deleteButton = (ImageView)arg3.findViewById(2131362105);
            arg3.setTag(holder);
        }
        else {
            holder=(ChildViewHolder) arg3.getTag();//不为空时，就把tag值赋给holder
        }
        //给视图添加值
        bitmap=BitmapFactory.decodeFile(imagePaths[groupPosition][childPosition]);
        // Oversized images are scaled to a fixed 1440x1840
        if (bitmap != null && bitmap.getHeight() > 1840){
            bitmap = Bitmap.createScaledBitmap(bitmap,1440,1840,true);
        }
        holder.image.setImageBitmap(bitmap);
        holder.name.setText(childNames[groupPosition][childPosition]);
        // The handler captures the group and child positions from this bind. It keeps them until
        // the row is bound again.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(imagePaths[groupPosition][childPosition]);
                // Entries are removed only when the file exists. A missing file leaves both arrays
                // unchanged.
                if (file.isFile() && file.exists()) {
                    file.delete();
                    // This copies the row without childPosition. Removing index 1 from [a, b, c]
                    // copies a for k=0 and c (k+1) for k=1, giving [a, c].
                    String[] new_imagePaths = new String[imagePaths[groupPosition].length - 1];
                    for(int k = 0; k < new_imagePaths.length; k++){
                        if(k < childPosition){
                            new_imagePaths[k] = imagePaths[groupPosition][k];
                        }else{
                            new_imagePaths[k] = imagePaths[groupPosition][k+1];
                        }
                    }
                    imagePaths[groupPosition] = new_imagePaths;

                    // The names row shrinks the same way, so names and paths stay equal in length.
                    String[] new_childNames = new String[childNames[groupPosition].length - 1];
                    for(int k = 0; k < new_childNames.length; k++){
                        if(k < childPosition){
                            new_childNames[k] = childNames[groupPosition][k];
                        }else{
                            new_childNames[k] = childNames[groupPosition][k+1];
                        }
                    }
                    childNames[groupPosition] = new_childNames;
                    // setListener must be called before any delete is clicked. Only the child
                    // index is passed, not the group.
                    listener.onDelete(childPosition);
                }
            }
        });
        return arg3;
    }

    @Override
    public void onGroupCollapsed(int arg0) {

    }

    @Override
    public void onGroupExpanded(int arg0) {

    }

    @Override
    public void registerDataSetObserver(DataSetObserver arg0) {
        observable.registerObserver(arg0);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver arg0) {
        observable.unregisterObserver(arg0);
    }

    @Override
    public int getChildrenCount(int arg0) {
        return (childNames[arg0].length);
    }

    @Override
    public long getCombinedChildId(long arg0, long arg1) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long arg0) {
        return 0;
    }

    @Override
    public Object getGroup(int arg0) {
        return (groupNames[arg0]);
    }

    @Override
    public int getGroupCount() {
        return groupNames.length;
    }

    @Override
    public long getGroupId(int arg0) {
        return arg0;
    }

    @Override
    public View getGroupView(int arg0, boolean arg1, View arg2, ViewGroup arg3) {
        GroupViewHolder holder=null;
        if(arg2==null)//判断holder是否为空,为空时就设置tag值为holder
        {
            arg2=View.inflate(context, 2131558515, null);
            holder=new GroupViewHolder();
            holder.title=(TextView)arg2.findViewById(2131362675);
            arg2.setTag(holder);
        }
        else {  
            holder=(GroupViewHolder) arg2.getTag();//不为空时，就把tag值赋给holder  
        }
        //给视图添加值 
        holder.title.setText(groupNames[arg0]);
        return arg2;
    }

    @Override
    public boolean hasStableIds() {

        // Ids are positions, which a delete shifts, so they are not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
}

/*
 * Shows a fixed set of group titles, read from a string-array resource, with child rows built from
 * caller-supplied per-group name and image-path arrays. childNames and imagePaths are parallel:
 * entry [g][c] of each describes the same image. Child rows decode the image file, show it with
 * its name and wire a delete button. The button deletes the file, rebuilds both arrays for that
 * group without the entry, then calls the listener. Observers registered by the list view are
 * notified only through refresh, so callers redraw after a delete by calling it.
 */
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

import com.dalvaBex.printer.R;

import java.io.File;

public class ExpandableImageAdapter implements ExpandableListAdapter {
    /**
     * Holds the observers the list view registers; refresh notifies them all, prompting the list
     * to re-query counts and views.
     */
    private final DataSetObservable observable = new DataSetObservable();
    /**
     * onDelete is called without a null check, so setListener must run before any delete button is
     * tapped.
     */
    private OnItemDeleteListener listener = null;
    public void refresh() {
        observable.notifyChanged();
    }

    public void setListener(OnItemDeleteListener listener) {
        this.listener = listener;
    }

    /**
     * Receives only the removed index within its group; the group index is not passed.
     */
    public interface OnItemDeleteListener{
        public void onDelete(int childPosition);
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

    /**
     * The number of titles sets the group count, so both child arrays need at least that many
     * groups.
     */
    private String[] groupNames;
    private String[][] childNames;
    private String[][] imagePaths;

    private Context context;

    /**
     * Shared field that holds whichever bitmap was decoded most recently, across all child rows.
     */
    private Bitmap bitmap;
    public ExpandableImageAdapter(Context c, String[][] childNamesArray, String[][] imagePathsArray)
    {
        context=c;
        // Group titles always come from this resource, independent of the arrays passed in.
        groupNames=context.getResources().getStringArray(R.array.saved_image_groups);
        childNames = new String[groupNames.length][];

        // The outer arrays are kept by reference, so replacing a group's inner array on delete is
        // also visible in the caller's arrays.
        childNames=childNamesArray;
        imagePaths=imagePathsArray;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isChildSelectable for each row, which always returns
        // true.
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return (childNames[groupPosition][childPosition]);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions and hasStableIds is false, so ids shift after a delete.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {        
        ChildViewHolder holder=null;
        // The row is inflated only once; later binds reuse the holder kept in its tag.
        if(convertView==null)//判断holder是否为空,为空时就设置tag值为holder
        {
            convertView=View.inflate(context, R.layout.item_image_child, null);
            holder=new ChildViewHolder();
            holder.image=(ImageView)convertView.findViewById(R.id.image_thumbnail);
            holder.name=(TextView)convertView.findViewById(R.id.image_name);
            holder.deleteButton = (ImageView)convertView.findViewById(R.id.image_delete);
            convertView.setTag(holder);
        }
        else {
            holder=(ChildViewHolder) convertView.getTag();//不为空时，就把tag值赋给holder
        }
        //给视图添加值
        bitmap=BitmapFactory.decodeFile(imagePaths[groupPosition][childPosition]);
        // Oversized images are scaled to a fixed 1440x1840
        if (bitmap != null && bitmap.getHeight() > 1840){
            // Only height triggers scaling: an image 3000 wide and 1000 high is kept at full size,
            // while one 2000 wide and 3000 high becomes 1440 by 1840, changing its proportions.
            bitmap = Bitmap.createScaledBitmap(bitmap,1440,1840,true);
        }
        // decodeFile returns null for a missing or undecodable file, and that null bitmap clears
        // the image view.
        holder.image.setImageBitmap(bitmap);
        holder.name.setText(childNames[groupPosition][childPosition]);
        // A new listener is attached on each bind, so it captures the group and child positions of
        // this bind, not those of an earlier row.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(imagePaths[groupPosition][childPosition]);
                // The arrays change only when the path is an existing file; the result of delete
                // is not checked, so the entry is dropped from the arrays even if deletion fails.
                if (file.isFile() && file.exists()) {
                    file.delete();
                    // Copies every entry except childPosition; for [a,b,c,d] with childPosition 1,
                    // k=0 takes a, then k=1 and k=2 take c and d, giving [a,c,d].
                    String[] new_imagePaths = new String[imagePaths[groupPosition].length - 1];
                    for(int k = 0; k < new_imagePaths.length; k++){
                        if(k < childPosition){
                            new_imagePaths[k] = imagePaths[groupPosition][k];
                        }else{
                            new_imagePaths[k] = imagePaths[groupPosition][k+1];
                        }
                    }
                    imagePaths[groupPosition] = new_imagePaths;

                    // Names are shortened the same way so they stay aligned with imagePaths.
                    String[] new_childNames = new String[childNames[groupPosition].length - 1];
                    for(int k = 0; k < new_childNames.length; k++){
                        if(k < childPosition){
                            new_childNames[k] = childNames[groupPosition][k];
                        }else{
                            new_childNames[k] = childNames[groupPosition][k+1];
                        }
                    }
                    childNames[groupPosition] = new_childNames;
                    // Observers are not notified here; the list keeps showing old rows until
                    // refresh is called.
                    listener.onDelete(childPosition);
                }
            }
        });
        return convertView;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return (childNames[groupPosition].length);
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // Every row reports a combined id of 0.
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return (groupNames[groupPosition]);
    }

    @Override
    public int getGroupCount() {
        return groupNames.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder=null;
        // Group rows use the same tag-based reuse as child rows.
        if(convertView==null)//判断holder是否为空,为空时就设置tag值为holder
        {
            convertView=View.inflate(context, R.layout.item_image_group, null);
            holder=new GroupViewHolder();
            holder.title=(TextView)convertView.findViewById(R.id.image_group_title);
            convertView.setTag(holder);
        }
        else {  
            holder=(GroupViewHolder) convertView.getTag();//不为空时，就把tag值赋给holder  
        }
        //给视图添加值 
        holder.title.setText(groupNames[groupPosition]);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {

        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, even when every group has no children.
        return false;
    }
}

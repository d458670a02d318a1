/*
 * Shows device rows in one of three modes, chosen once in the constructor: a known-box list that
 * shows each box's scan state, a list of boxes to add, or a list of unknown devices. getView
 * inflates a row or recycles one through its ViewHolder tag, then writes the box name. It then
 * decides which of the state text, arrow and progress spinner are shown, from the mode and, in the
 * known-box mode, from the entry's boxState. The STATE constants are the values boxState is
 * compared against.
 */
package com.belnetix.livebox.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnetix.livebox.R;

import java.util.List;

public class BoxListAdapter extends BaseAdapter {
    /**
     * 设备状态：未发现
     */
    public static final int STATE_NOT_FOUND = 1;


    /**
     * 设备状态：已发现
     */
    public static final int STATE_HAVE_FOUND = 2;

    /**
     * 设备状态：正在扫描
     */
    public static final int STATE_SCANNING = 3;


    /**
     * Mode constants passed as the constructor's type argument. A type that matches none of them
     * leaves all three state widgets as the layout or a recycled row left them.
     */
    public static final int TYPE_BOX_LIST = 1;


    public static final int TYPE_ADD_BOX_LIST = 2;


    public static final int TYPE_ADD_UNKNOWN_DEVICE = 3;

    /**
     * One device entry: display name, serial and scan state.
     */
    public static class ViewContent{

        public String boxName;
        public String boxSn;
        public int boxState;

        public ViewContent(String boxName, String boxSn, int boxState) {
            this.boxSn = boxSn;
            this.boxState = boxState;
            this.boxName = boxName;
        }

        /**
         * Leaves boxState at 0, which matches none of the STATE constants, so in TYPE_BOX_LIST
         * mode such a row shows neither the state text nor the spinner.
         */
        public ViewContent(String boxName, String boxSn) {
            this.boxSn = boxSn;
            this.boxName = boxName;
        }

        @Override
        public String toString() {
            return "ViewContent{" +
                    "boxName='" + boxName + '\'' +
                    ", boxSn='" + boxSn + '\'' +
                    ", boxState=" + boxState +
                    '}';
        }
    }

    /**
     * Caches the row's child views in the row tag so recycled rows need no findViewById.
     */
    public final class ViewHolder{
        public TextView txtBoxName;
        public TextView txtBoxState;
        public ImageView imgViewArrow;
        private ProgressBar progressBar;
    }

    private LayoutInflater inflater;

    private List<ViewContent> viewContentList;


    /**
     * One of the TYPE constants. It stays fixed for the adapter's life because nothing here
     * changes it after construction.
     */
    private int type;

    private Context mContext;

    public BoxListAdapter(List<ViewContent> viewContentList,
                          Context ct,
                          int type){
        this.viewContentList = viewContentList;
        inflater = LayoutInflater.from(ct);
        mContext = ct;
        this.type = type;
    }

    @Override
    public int getCount() {
        return viewContentList.size();
    }

    @Override
    public Object getItem(int position) {
        return viewContentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so only the position tells rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null){
            viewHolder = new ViewHolder();
            // The row is inflated against the parent without being attached, so it gets layout
            // params that the parent's type understands.
            convertView = inflater.inflate(R.layout.list_item_box_list,parent, false);
            viewHolder.txtBoxName = (TextView) convertView.findViewById(R.id.txtBoxName);
            viewHolder.txtBoxState = (TextView) convertView.findViewById(R.id.txtBoxState);
            viewHolder.imgViewArrow = (ImageView) convertView.findViewById(R.id.imgViewArrow);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ViewContent viewContent = (ViewContent) getItem(position);

        if( viewContent.boxName != null){
            viewHolder.txtBoxName.setText(viewContent.boxName);
        }

        // Add-box rows show the name with neither arrow nor spinner. Unknown-device rows show the
        // arrow and hide the spinner.
        if (type == TYPE_ADD_BOX_LIST) {
            viewHolder.imgViewArrow.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
        } else if (type == TYPE_ADD_UNKNOWN_DEVICE) {
            viewHolder.imgViewArrow.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setVisibility(View.GONE);
        } else if (type == TYPE_BOX_LIST) {
            // boxState 1 shows the not-found text and 2 the found text, both with the spinner
            // hidden. 3 hides the text and shows the spinner while scanning. Any other value,
            // including the 0 left by the two-argument constructor, hides both.
            if (viewContent.boxState == STATE_NOT_FOUND) {
                viewHolder.txtBoxState.setVisibility(View.VISIBLE);
                viewHolder.txtBoxState.setText(mContext.getString(R.string.box_not_found));
                viewHolder.progressBar.setVisibility(View.GONE);
            }else if (viewContent.boxState == STATE_HAVE_FOUND) {
                viewHolder.txtBoxState.setVisibility(View.VISIBLE);
                viewHolder.txtBoxState.setText(mContext.getString(R.string.box_have_found));
                viewHolder.progressBar.setVisibility(View.GONE);
            }else if (viewContent.boxState == STATE_SCANNING) {
                viewHolder.txtBoxState.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
            }else {
                viewHolder.txtBoxState.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}

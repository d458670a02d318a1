/*
 * Fills a list with one row per share target, each showing an app icon and name taken from a
 * ViewContent, and reuses rows through a ViewHolder kept as the view tag. The list is held by
 * reference, so the caller edits it and refreshes the adapter to redraw.
 */
package com.belnetix.livebox.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnetix.livebox.R;

import java.util.List;

/**
 * 分享应用列表Adapter
 */
public class ShareListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<ViewContent> viewContentList;

    public ShareListAdapter(Context context, List<ViewContent> viewContentList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.viewContentList = viewContentList;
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflating against parent with attachToRoot false gives the row the parent's layout
            // params without adding it; the AdapterView adds the row itself.
            convertView = inflater.inflate(R.layout.list_item_share, parent, false);
            viewHolder.imgApp = (ImageView) convertView.findViewById(R.id.imgApp);
            viewHolder.txtApp = (TextView) convertView
                    .findViewById(R.id.txtApp);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ViewContent viewContent = (ViewContent) getItem(position);
        // A null drawable clears the icon; the name is shown exactly as given.
        viewHolder.imgApp.setImageDrawable(viewContent.drawable);
        viewHolder.txtApp.setText(viewContent.name);

        return convertView;
    }

    private final class ViewHolder {
        public ImageView imgApp;
        public TextView txtApp;
    }

    /**
     * Data for one share target; the constructor's appName is stored as name.
     */
    public static class ViewContent {
        public String name;
        public Drawable drawable;

        public ViewContent(String appName, Drawable drawable) {
            this.name = appName;
            this.drawable = drawable;
        }
    }
}

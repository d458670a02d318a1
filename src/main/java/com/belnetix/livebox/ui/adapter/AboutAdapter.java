/*
 * Builds list rows that each show one title from a ViewContent entry. Rows are recycled through a
 * ViewHolder kept in the row's tag. A BadgeView supplied by the caller is attached to the title of
 * any entry whose notify flag is set. There is one badge object for the whole adapter, so each
 * flagged row that gets bound points that same badge at its own title.
 */
package com.belnetix.livebox.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnetix.livebox.R;
import com.jauker.widget.BadgeView;

import java.util.List;

public class AboutAdapter extends BaseAdapter{

    /**
     * One row's data: the title to show and whether the row carries the new-version badge.
     */
    public static final class ViewContent{

        public String title;
        public boolean notify;

        public ViewContent(String title, boolean notify) {
            this.title = title;
            this.notify = notify;
        }
    }

    private BadgeView badgeView;

    private Context context;

    private LayoutInflater inflater;

    private List<ViewContent> viewContentList;

    public AboutAdapter(Context context,
                        List<ViewContent> viewContentList,
                        BadgeView badgeView){
        this.context = context;
        this.viewContentList = viewContentList;
        this.badgeView = badgeView;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Returns the list the adapter reads from, not a copy, so changes made through it show up once
     * the list view is told the data changed.
     */
    public List<ViewContent> getContent() {
        return viewContentList;
    }

    @Override
    public int getCount() {
        return viewContentList.size();
    }

    @Override
    public Object getItem(int position) {
        return viewContentList.get(position);
    }

    /**
     * Every row reports id 0, so only the position tells rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated against the parent without being attached to it. Its title view is
        // cached in the tag so later binds skip the lookup.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_about, parent, false);
            viewHolder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ViewContent viewContent = (ViewContent) getItem(position);
        viewHolder.textViewTitle.setText(viewContent.title);

        // The badge text comes from the new_version string and its colour from the red colour
        // resource. setTargetView moves the shared badge onto this row's title.
        if (viewContent.notify){
             badgeView.setTargetView(viewHolder.textViewTitle);
             badgeView.setText(context.getString(R.string.new_version));
             badgeView.setBackground(10, context.getResources().getColor(R.color.red));
             badgeView.setBadgeGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }

        return convertView;
    }

    private class ViewHolder {
        public TextView textViewTitle;
    }
}

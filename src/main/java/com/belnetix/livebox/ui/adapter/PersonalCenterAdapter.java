/*
 * Shows a menu list where each row pairs a title with an icon taken from a ViewContent entry.
 * getView inflates a row, or reuses one through the ViewHolder kept in its tag, and writes the
 * entry's title and drawable. Each entry also carries a Class, which the adapter itself never
 * reads; callers reach it through getViewContentList or getItem.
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

public class PersonalCenterAdapter extends BaseAdapter {

    /**
     * ViewHolder
     */
    private class ViewHolder{
        public TextView textViewItem;
        public ImageView imgItem;
    }

    /**
     * 一个Item所对应的UI显示
     */
    public static final class ViewContent{

        public String title;

        public Drawable drawable;

        /**
         * Held for callers; getView does not read it.
         */
        public Class cls;

        /**
         * 创建一个Item
         * @param title
         * @param drawable
         * @param cls
         */
        public ViewContent(String title, Drawable drawable, Class cls) {
            this.title = title;
            this.drawable = drawable;
            this.cls = cls;
        }
    }

    private LayoutInflater inflater;

    private List<ViewContent> viewContentList;

    public PersonalCenterAdapter(List<ViewContent> viewContentList, Context ct){
        this.viewContentList = viewContentList;
        inflater = LayoutInflater.from(ct);
    }

    /**
     * Returns the backing list itself. After changing it, notifyDataSetChanged must be called so
     * the list view redraws.
     */
    public List<ViewContent> getViewContentList() {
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
            // Inflated against the parent without being attached, so the row gets layout params
            // that the parent's type understands.
            convertView=inflater.inflate(R.layout.list_item_personal_center, parent, false);
            viewHolder.imgItem = (ImageView) convertView.findViewById(R.id.imgItem);
            viewHolder.textViewItem = (TextView) convertView.findViewById(R.id.textViewItem);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ViewContent viewContent = (ViewContent) getItem(position);
        viewHolder.textViewItem.setText(viewContent.title);
        // The drawable is set on every bind, so a recycled row shows the icon of its current
        // entry.
        viewHolder.imgItem.setImageDrawable(viewContent.drawable);

        return convertView;
    }
}

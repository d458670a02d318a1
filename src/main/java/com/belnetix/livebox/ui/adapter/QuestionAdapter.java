/*
 * Adapts a list of title holders to list rows. Each new row view is inflated from list_item_about,
 * and recycled rows reuse a ViewHolder kept in the view's tag. Item ids are plain positions, so an
 * id follows the position, not the entry, when the list changes.
 */
package com.belnetix.livebox.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnetix.livebox.R;

import java.util.List;

/**
 * Rows of question titles for the function description screen. The adapter shows the caller's
 * list itself, so rows added to it appear after notifyDataSetChanged.
 */
public class QuestionAdapter extends BaseAdapter {

    /**
     * Row data: a title and nothing else.
     */
    public static class ViewContent {

        public String title;

        public ViewContent(String title) {
            this.title = title;
        }
    }

    private LayoutInflater inflater;

    private List<ViewContent> viewContentList;

    public QuestionAdapter(Context context, List<ViewContent> viewContentList) {
        this.viewContentList = viewContentList;
        this.inflater = LayoutInflater.from(context);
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
        // Ids are positions, so they are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // No recycled view: inflate with attachToRoot false, because the ListView attaches the row
        // itself.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_about, parent, false);
            viewHolder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already holds its ViewHolder, so findViewById is not repeated on each
            // bind.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The cast holds because getItem returns entries of the ViewContent list.
        ViewContent viewContent = (ViewContent) getItem(position);
        viewHolder.textViewTitle.setText(viewContent.title);
        return convertView;
    }

    private static class ViewHolder {
        public TextView textViewTitle;
    }
}

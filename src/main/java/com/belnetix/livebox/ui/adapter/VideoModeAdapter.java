/*
 * Shows a single-choice list of video modes and marks the chosen row with a check image. The
 * choice lives in each ViewContent's isChoose flag: choose sets exactly one flag and redraws, and
 * getChoose reads back its index. getView sets no click handling, so the caller must pass row
 * clicks to choose for the mark to move.
 */
package com.belnetix.livebox.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnetix.livebox.R;

import java.util.List;

public class VideoModeAdapter extends BaseAdapter {

    private List<ViewContent> viewContentList;
    private Context context;

    public VideoModeAdapter(Context context, List<ViewContent> viewContentList) {
        this.context = context;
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

    /**
     * Choosing the row that is already chosen returns at once without a redraw. Otherwise every
     * flag is rewritten, e.g. with three modes choose(1) gives [false, true, false] even if
     * several were set before. position must be a valid index, because List.get is called first.
     */
    public void choose(int position) {
        if (viewContentList.get(position).isChoose) {
            return;
        }

        for (int i = 0; i < viewContentList.size(); i++) {
            ViewContent viewContent = viewContentList.get(i);
            if (i == position) {
                viewContent.isChoose = true;
            } else {
                viewContent.isChoose = false;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the first index whose flag is set, or -1 when none is, such as before any choose
     * call or for an empty list.
     */
    public int getChoose() {
        for (int i = 0; i < viewContentList.size(); i++) {
            ViewContent viewContent = viewContentList.get(i);
            if (viewContent.isChoose) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_video_mode, null);
            viewHolder.txtVideoMode = (TextView) convertView.findViewById(R.id.txtVideoMode);
            viewHolder.imgChoose = (ImageView) convertView.findViewById(R.id.imgChoose);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ViewContent viewContent = (ViewContent) getItem(position);
        viewHolder.txtVideoMode.setText(viewContent.videoMode);
        viewHolder.imgChoose.setVisibility(viewContent.isChoose ? View.VISIBLE : View.GONE);

        return convertView;
    }

    public static class ViewHolder {
        public TextView txtVideoMode;
        public ImageView imgChoose;
    }

    /**
     * isChoose starts false, so a new list has no choice until choose is called or a flag is set
     * directly.
     */
    public static class ViewContent {
        public String videoMode;
        public boolean isChoose;

        public ViewContent(String videoMode) {
            this.videoMode = videoMode;
        }
    }
}

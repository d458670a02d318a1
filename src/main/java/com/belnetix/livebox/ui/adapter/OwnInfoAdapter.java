/*
 * Builds the rows of a personal-info list. Each row has a title, an optional notification dot and
 * an optional text on the right. Only the first row also shows a right-hand image, loaded from a
 * URL through ImageCacheManager with the launcher icon as the fallback. Rows are recycled through
 * a ViewHolder stored in the row tag, and on each bind the dot, the right image and the right text
 * are each shown or hidden.
 */
package com.belnetix.livebox.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.cache.ImageCacheManager;

import java.util.List;

public class OwnInfoAdapter extends BaseAdapter {

    /**
     * One row's data. The constructor sets only title and cls; the other fields stay false or null
     * until the caller fills them.
     */
    public static final class ViewContent{

        public String title;
        public String cls;
        public boolean hasNotification;
        public String rightContent;
        public String userPhotoNet;

        public ViewContent(String title, String cls) {
            this.title = title;
            this.cls = cls;
        }
    }

    private class ViewHolder{
        public TextView txtTitle;
        public ImageView imgDotNotification;
        public ImageView imgRight;
        public TextView txtRightContent;
    }

    private LayoutInflater inflater;

    private List<ViewContent> viewContentList;

    private Context context;

    public OwnInfoAdapter(List<ViewContent> viewContentList,
                          Context context){
        this.viewContentList = viewContentList;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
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
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_own_info, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            viewHolder.txtRightContent = (TextView) convertView.findViewById(R.id.txtRightContent);
            viewHolder.imgDotNotification = (ImageView) convertView.findViewById(R.id.imgDotNotification);
            viewHolder.imgRight = (ImageView) convertView.findViewById(R.id.imgRight);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ViewContent viewContent = (ViewContent) getItem(position);
        if ( viewContent.title != null){
            viewHolder.txtTitle.setText(viewContent.title);
        }

        // Visibility is set both ways on every bind, so a recycled row does not keep the dot of
        // the entry it showed before.
        if (viewContent.hasNotification){
            viewHolder.imgDotNotification.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgDotNotification.setVisibility(View.GONE);
        }

        // Only position 0 shows the right image, and the image is requested from the URL only when
        // that entry has one.
        if (position == 0){
            viewHolder.imgRight.setVisibility(View.VISIBLE);
            if (viewContent.userPhotoNet != null){
                updateUserPhotoFromNet(viewHolder.imgRight, viewContent.userPhotoNet);
            }
        } else {
            viewHolder.imgRight.setVisibility(View.GONE);
        }

        // A null rightContent hides the text view, so it takes space only when there is something
        // to show.
        if (viewContent.rightContent != null){
            viewHolder.txtRightContent.setVisibility(View.VISIBLE);
            viewHolder.txtRightContent.setText(viewContent.rightContent);
        } else {
            viewHolder.txtRightContent.setVisibility(View.GONE);
        }
        return convertView;
    }


    /**
     * Description: 根据网络图片对应的URL从网络获取图片并到指定的模块上
     *
     * @param imageView
     * @param userPhotoUrl
     */
    private void updateUserPhotoFromNet( ImageView imageView, String userPhotoUrl){
        // The launcher icon is decoded on every call to serve as the fallback bitmap. The size
        // requested is the view's width and height at the moment of the call.
        Bitmap defaultImg = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        ImageCacheManager.loadImage(userPhotoUrl, imageView, null,
                defaultImg,imageView.getWidth(), imageView.getHeight());
    }
}

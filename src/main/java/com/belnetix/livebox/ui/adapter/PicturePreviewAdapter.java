/*
 * Binds a list of picture tiles to an AdapterView, using one of three row layouts picked by the
 * type given at construction. Each tile's image comes from an in-memory bitmap, a local file or a
 * network URL, tried in that order; network loads go through Volley and are cancelled when the row
 * view is reused. A tile can instead show an add placeholder (displayAdd) and can carry a
 * selection mark (isSelected). Callers edit ViewContent entries in their own list and then refresh
 * the adapter.
 */
package com.belnetix.livebox.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.belnetix.livebox.R;
import com.belnetix.livebox.ui.LiveFeatureActivity;
import com.belnetix.livebox.utils.VolleyUtil;

import java.util.List;

/**
 * 图片预览Adapter
 */
public class PicturePreviewAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; getCount and getView read it on every call, so the caller's
     * edits appear after the next refresh.
     */
    private List<ViewContent> viewContentList;
    private Context context;
    private RequestQueue requestQueue;
    /**
     * Compared with the three LiveFeatureActivity type constants in getView to pick the row
     * layout.
     */
    int type;

    public PicturePreviewAdapter(Context context, List<ViewContent> viewContentList, int type) {
        this.viewContentList = viewContentList;
        this.context = context;
        this.type = type;
        // Items that load from featureNetPath go through the app's one Volley queue.
        requestQueue = VolleyUtil.getRequestQueue();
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

        // A layout is inflated only for a new row; a reused convertView was built by this adapter
        // and already has the layout for type.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (type == LiveFeatureActivity.TYPE_LIVE_FEATURE) {
                convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_pic_preview_land_view, null);
            } else if (type == LiveFeatureActivity.TYPE_LIVE_INTRODUCTORY) {
                convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_pic_preview_portrait_view, null);
            } else if (type == LiveFeatureActivity.TYPE_LIVE_LOGO) {
                convertView = LayoutInflater.from(context).inflate(R.layout.view_live_logo, null);
            }
            // Each of the three layouts needs all four ids, since the holder fields are used below
            // without null checks.
            viewHolder.imgAdd = (ImageView) convertView.findViewById(R.id.imgAdd);
            viewHolder.imgPicture = (ImageView) convertView.findViewById(R.id.imgPicture);
            viewHolder.imgChoose = (ImageView) convertView.findViewById(R.id.imgChoose);
            viewHolder.frameLayout = (FrameLayout) convertView.findViewById(R.id.frameLayout);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ViewContent viewContent = (ViewContent) getItem(position);
        // A recycled row drops the picture still loading for the item it showed before.
        if (viewHolder.request != null) {
            viewHolder.request.cancel();
        }

        // Only the first non-null source is used: bitmap, then local path, then URL, so a tile
        // built with both a URL and a local path shows the local file. When all three are null no
        // image is set, and for a displayAdd tile imgPicture is hidden below anyway.
        if (viewContent.featureBitmap != null) {
            viewHolder.imgPicture.setImageBitmap(viewContent.featureBitmap);
        } else if (viewContent.featureLocalPath != null) {
            // decodeFile runs synchronously on this call and returns null when the file cannot be
            // decoded, which leaves the view with no image.
            Bitmap bitmap = BitmapFactory.decodeFile(viewContent.featureLocalPath);
            viewHolder.imgPicture.setImageBitmap(bitmap);
        } else if (viewContent.featureNetPath != null) {
            final ViewHolder holder = viewHolder;
            // Width and height are the view's current size. Before layout they are 0, which
            // ImageRequest treats as no size limit, so the bitmap is decoded at full size. The
            // listener writes to the holder captured here, which keeps the request until its row
            // is bound again.
            ImageRequest request = new ImageRequest(
                    viewContent.featureNetPath,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            holder.imgPicture.setImageBitmap(response);
                        }
                    }, viewHolder.imgPicture.getWidth(), viewHolder.imgPicture.getHeight(), Bitmap.Config.ARGB_8888,
                    new Response.ErrorListener() {
                        // Failures are ignored, so the view keeps whatever image it currently has.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

            requestQueue.add(request);
            viewHolder.request = request;
        }
        // An add tile gets a grey background with only imgAdd shown; a picture tile gets white
        // with only imgPicture shown.
        viewHolder.frameLayout.setBackgroundColor(viewContent.displayAdd ? context.getResources().getColor(R.color.grey50) : context.getResources().getColor(R.color.white));
        viewHolder.imgAdd.setVisibility(viewContent.displayAdd ? View.VISIBLE : View.GONE);
        viewHolder.imgPicture.setVisibility(viewContent.displayAdd ? View.GONE : View.VISIBLE);
        // The selection mark does not depend on displayAdd, so an add tile also shows it when
        // isSelected is true.
        viewHolder.imgChoose.setVisibility(viewContent.isSelected ?  View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * One tile's data, with public fields read directly by getView; the constructors only fill the
     * path fields, so the flags start false.
     */
    public static class ViewContent {
        public String featureNetPath;
        public String featureLocalPath;
        public Bitmap featureBitmap;
        public boolean isSelected;
        public boolean displayAdd;

        public ViewContent() {
        }

        public ViewContent(String featureNetPath) {
            this.featureNetPath = featureNetPath;
        }

        public ViewContent(String featureNetPath, String featureLocalPath) {
            this.featureNetPath = featureNetPath;
            this.featureLocalPath = featureLocalPath;
        }

        @Override
        public String toString() {
            return "ViewContent{" +
                    "featureNetPath='" + featureNetPath + '\'' +
                    ", featureLocalPath='" + featureLocalPath + '\'' +
                    ", featureBitmap=" + featureBitmap +
                    ", isSelected=" + isSelected +
                    ", displayAdd=" + displayAdd +
                    '}';
        }
    }

    /**
     * Cached child views for one row, plus the last network request started for it.
     */
    private final class ViewHolder {
        private FrameLayout frameLayout;
        private ImageView imgAdd;
        private ImageView imgPicture;
        private ImageView imgChoose;
        private ImageRequest request;
    }
}

/*
 * Shows a list of scanned Wi-Fi networks, one row per ViewContent, with the network name, a lock
 * icon when a password is needed, and a signal icon. Rows are inflated or recycled through a
 * ViewHolder stored in the row tag. getView reads only ssid, needPasswd and wifiSignal.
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

public class NetworkStateAdapter extends BaseAdapter {

    public static class ViewContent{
        /**
         * Cipher kinds that an entry's type field can hold.
         */
        public static final int TYPE_WIFICIPHER_NOPASS = 0x01;
        public static final int TYPE_WIFICIPHER_WEP = 0x02;
        public static final int TYPE_WIFICIPHER_WPA = 0x03;

        public String ssid;
        public boolean needPasswd;
        public int type;
        public int wifiSignal;
        public String bssid;
    }


    public static class ViewHolder{
        public TextView txtWifiName;
        public ImageView imgNeedPasswd;
        public ImageView imgWifiSignal;
    }

    private Context context;
    private List<ViewContent> viewContentList;

    public NetworkStateAdapter(List<ViewContent> viewContentList, Context ct){
        this.viewContentList = viewContentList;
        context = ct;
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
            // A new inflater is obtained for each new row because none is kept in a field.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_wifi, null);
            viewHolder.txtWifiName = (TextView) convertView.findViewById(R.id.txtWifiName);
            viewHolder.imgNeedPasswd = (ImageView) convertView.findViewById(R.id.imgNeedPasswd);
            viewHolder.imgWifiSignal = (ImageView) convertView.findViewById(R.id.imgWifiSignal);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ViewContent viewContent = (ViewContent) getItem(position);
        viewHolder.txtWifiName.setText(viewContent.ssid);
        // INVISIBLE rather than GONE keeps the space the lock icon takes, so the row's layout does
        // not shift between secured and open networks.
        viewHolder.imgNeedPasswd.setVisibility(viewContent.needPasswd ? View.VISIBLE : View.INVISIBLE);
        // The signal value becomes the image drawable's level, and that drawable decides which
        // picture each level shows.
        viewHolder.imgWifiSignal.setImageLevel(viewContent.wifiSignal);

        return convertView;
    }
}

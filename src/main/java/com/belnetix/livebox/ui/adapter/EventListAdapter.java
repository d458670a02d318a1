/*
 * Lists live events and lets the user switch the live stream of a started event through a checkbox
 * on each row. One isLiveOpen flag is shared by all rows: getView checks each box as the inverse
 * of that flag. The checkbox listener flips the flag and reports the new state, with the row
 * position, to the LiveControlListener. The owner sets that listener, can push an outside change
 * with setLiveOpen, and can then refresh a visible row with updateLiveControlView. Rows for events
 * that have not started show the begin time and waiting state instead of the checkbox.
 */
package com.belnetix.livebox.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.EventEntity;
import com.belnetix.livebox.utils.Utils;

import java.util.Date;
import java.util.List;

public class EventListAdapter extends BaseAdapter{

    public static final class ViewHolder{
        public TextView txtName;
        public TextView txtBeginTs;
        public TextView txtEndTs;
        public TextView txtEventState;
        private CheckBox chBoxEventControl;
        public ImageView imgPlatform;
    }

    /**
     * Receives the live state the user chose and the position of the row whose box was toggled.
     */
    public interface LiveControlListener{

        public void liveControl(boolean isOpen, int position);
    }

    private Context context;

    /**
     * Shared by every row. A checked box means live is off and an unchecked box means it is on.
     */
    private boolean isLiveOpen;

    private LiveControlListener liveControlListener;

    private LayoutInflater inflater;

    private List<EventEntity> viewContentList;

    public EventListAdapter(Context context,
                            List<EventEntity> viewContentList,
                            boolean isLiveOpen){
        this.viewContentList = viewContentList;
        this.context = context;
        this.isLiveOpen = isLiveOpen;
        this.inflater = LayoutInflater.from(context);
    }

    public void setLiveControlListener(LiveControlListener liveControlListener) {
        this.liveControlListener = liveControlListener;
    }

    /**
     * Changes only the flag. Rows keep their checkbox state until they are rebound or passed to
     * updateLiveControlView.
     */
    public void setLiveOpen(boolean isOpen) {
        this.isLiveOpen = isOpen;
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
        // Returns the position itself; the checkbox listener uses this to turn its Integer tag
        // back into a row index.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null){
            convertView = inflater.inflate(R.layout.list_item_event, null);
            viewHolder = new ViewHolder();
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            viewHolder.txtBeginTs = (TextView) convertView.findViewById(R.id.txtBeginTs);
            viewHolder.txtEndTs = (TextView) convertView.findViewById(R.id.txtEndTs);
            viewHolder.txtEventState = (TextView) convertView.findViewById(R.id.txtEventState);
            viewHolder.chBoxEventControl = (CheckBox) convertView.findViewById(R.id.chBoxEventControl);
            // The listener is made once per inflated row and reads the position from the box's tag
            // at click time, so it reports the right row after recycling.
            viewHolder.chBoxEventControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean control) {
                    System.out.println("control:"+control+", isLiveOpen:"+isLiveOpen);

                    // Nothing is reported while no listener is set. Checking while live is on
                    // turns live off, and unchecking while live is off turns it on. Any other
                    // change, such as a box set to match the current state, leaves the flag alone
                    // and raises no callback.
                    if (liveControlListener != null) {
                        if (control) {
                            if (isLiveOpen) {
                                isLiveOpen = false;
                                liveControlListener.liveControl(isLiveOpen, (int)getItemId((Integer) buttonView.getTag()));
                            }
                        } else {
                            if (!isLiveOpen) {
                                isLiveOpen = true;
                                liveControlListener.liveControl(isLiveOpen, (int)getItemId((Integer) buttonView.getTag()));
                            }
                        }
                    }
                }
            });
            viewHolder.imgPlatform = (ImageView) convertView.findViewById(R.id.imgPlatform);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A recycled row reports the position it shows now, not the one it was made for.
        viewHolder.chBoxEventControl.setTag(position);
        // Every bind shows the current live state. The box then already stands for that state,
        // so the listener's guards let this raise no callback.
        viewHolder.chBoxEventControl.setChecked(!isLiveOpen);
        EventEntity viewContent = (EventEntity) getItem(position);
        viewHolder.txtName.setText(viewContent.name);

        // Each stored timestamp is handed to Date, which reads it as milliseconds since the epoch.
        // The formatted time is shown after a fixed prefix, one for the begin line and another for
        // the end line.
        String temp = Utils.getTime(new Date(viewContent.beginTs));
        viewHolder.txtBeginTs.setText("开启 "+temp);

        temp = Utils.getTime(new Date(viewContent.endTs));
        viewHolder.txtEndTs.setText("结束 "+temp);

        viewHolder.txtEventState.setText(viewContent.isStart ? context.getString(R.string.started)
                : context.getString(R.string.waiting));

        Resources resources = context.getResources();
        // platformId is a 1-based index into the live_platform_icon array, so platformId 2 picks
        // entry 1; values of 0 or below set no icon. The TypedArray is recycled after use, as the
        // framework requires.
        TypedArray ar =resources.obtainTypedArray(R.array.live_platform_icon);
        if (viewContent.platformId > 0) {
            viewHolder.imgPlatform.setImageDrawable(ar.getDrawable(viewContent.platformId-1));
        }
        ar.recycle();

        // Started events show the end time and the live checkbox. Waiting events show the begin
        // time and the state text, so only a started event can be switched.
        if (viewContent.isStart) {
            viewHolder.txtEndTs.setVisibility(View.VISIBLE);
            viewHolder.txtBeginTs.setVisibility(View.GONE);
            viewHolder.txtEventState.setVisibility(View.GONE);
            viewHolder.chBoxEventControl.setVisibility(View.VISIBLE);
        } else {
            viewHolder.txtEndTs.setVisibility(View.GONE);
            viewHolder.txtBeginTs.setVisibility(View.VISIBLE);
            viewHolder.txtEventState.setVisibility(View.VISIBLE);
            viewHolder.chBoxEventControl.setVisibility(View.GONE);
        }

        return convertView;
    }


    /**
     * 根据直播开关状态更新直播控制选择框的选中状态
     * @param view
     */
    public void updateLiveControlView(View view){
        // The view passed in must be a row built by this adapter. Setting the box to the inverse
        // of the shared flag always leaves it in a state the listener's guards ignore, so this
        // raises no callback.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.chBoxEventControl);
        checkBox.setChecked(!isLiveOpen);
    }
}

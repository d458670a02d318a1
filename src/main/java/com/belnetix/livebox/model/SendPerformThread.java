/*
 * Drains a BlockingQueue of BTMessage on a background thread and writes each message to a
 * Bluetooth GATT characteristic. run takes the next message, logs its type and passes it to
 * sendMessage. sendMessage converts the message to bytes and cuts them into slices of at most 20
 * bytes. writeSlice then pushes each slice through BluetoothGatt.writeCharacteristic. Because the
 * characteristic object is shared, setValue must come before the write for every slice. quit()
 * sets the flag and interrupts a blocking take or a sleep.
 */
package com.belnetix.livebox.model;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Process;

import com.belnetix.livebox.entity.BTMessage;
import com.belnetix.livebox.entity.Function;
import com.belnetix.livebox.utils.LogUtils;

import java.util.concurrent.BlockingQueue;

public class SendPerformThread extends Thread {

    private final String TAG = "SendPerformThread";

    private BluetoothGatt mGatt;

    private BlockingQueue<BTMessage> mQueue;
    private BluetoothGattCharacteristic mCharacteristic;
    /**
     * Volatile so that quit() from another thread stops both the run loop and the retry loop in
     * writeSlice.
     */
    private volatile boolean mQuit = false;

    private boolean isPrintLog = true;

    public SendPerformThread(BlockingQueue<BTMessage> queue, BluetoothGattCharacteristic characteristic, BluetoothGatt bluetoothGatt) {
        this.mQueue = queue;
        this.mCharacteristic = characteristic;
        this.mGatt = bluetoothGatt;
    }

    public void quit() {
        mQuit = true;
        interrupt();
    }

    /**
     * Called only from run, so one message is fully sent, slice by slice, before the next one is
     * taken.
     */
    private void sendMessage(BTMessage btMessage) {
        byte[] data = btMessage.convertToByteArray();

        // 按20字节分包发送
        int loop = data.length / 20;
        int remain = data.length % 20;

        for (int i = 0; i < loop; ++i) {
            byte[] packet = new byte[20];
            for (int j = 0; j < 20; ++j) {
                packet[j] = data[i * 20 + j];
            }
            mCharacteristic.setValue(packet);
            // No-response writes are used, and the 10 ms pause after each slice spaces the writes
            // apart.
            mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            writeSlice();

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // When the length is an exact multiple of 20, remain is 0 and no empty slice is sent.
        if (remain != 0) {
            byte[] packet = new byte[remain];
            for (int i = 0; i < remain; ++i) {
                packet[i] = data[20 * loop + i];
            }
            mCharacteristic.setValue(packet);
            mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            writeSlice();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A busy GATT refuses the slice: it is written again until taken, so no slice is lost.
     */
    private void writeSlice() {
        boolean result = mGatt.writeCharacteristic(mCharacteristic);
        // Retrying also stops once mQuit is set, so quit() is not held up by a GATT that keeps
        // refusing.
        while (!result && !mQuit) {
            LogUtils.d(TAG, isPrintLog, "writeCharacteristic false");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            result = mGatt.writeCharacteristic(mCharacteristic);
        }
    }

    @Override
    public void run() {
        super.run();
        //设置当前线程的优先级
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);



        BTMessage btMessage;
        while (!mQuit) {
            try {
                // take blocks until a message is queued. An interrupt from quit() lands in the
                // catch, which returns if mQuit is set and otherwise waits again.
                btMessage = mQueue.take();
                printType(btMessage.type);
            } catch (InterruptedException e) {
                if (mQuit)
                    return;
                continue;
            }

            sendMessage(btMessage);
            synchronized (mQueue) {
                mQueue.remove(btMessage);
            }
        }
    }

    /**
     * Logs a readable name for an outgoing type. Types not listed log an empty name.
     */
    private void printType(byte type) {
        String message = "";
        switch (type) {
            case Function.LIVE_STATE_SET:
                message = "直播开关";
                break;
            case Function.LIVE_STATE_GET:
                message = "获取直播状态";
                break;
            case Function.VERSION_GET:
                message = "获取版本信息";
                break;
            case Function.BATTERY_GET:
                message = "获取电量水平";
                break;
            case Function.RSSI_GET:
                message = "获取信号强度";
                break;
            case Function.UPDATE:
                message = "升级";
                break;
            case Function.NETWORK_STATE_SET:
                message = "网络状态设置";
                break;
            case Function.NETWORK_STATE_GET:
                message = "获取网络状态";
                break;
            case Function.LIVE_QUALITY_SET:
                message = "设置直播清晰度";
                break;
            case Function.LIVE_QUALITY_GET:
                message = "设置直播清晰度";
                break;
            case Function.ACTION_SET:
                message = "设置活动信息";
                break;
            case Function.TIME_SET:
                message = "设置时间";
                break;
            case Function.NETWORK_BW_GET:
                message = "获取网络带宽";
                break;
            case Function.NETWORK_CONFIG_GET:
                message = "获取网络配置";
                break;
            case Function.SYSTEM_REBOOT:
                message = "重启系统";
                break;
            case Function.SIGNAL_STATE_GET:
                message = "获取信号状态";
                break;
            case Function.CODING_STATE_GET:
                message = "获取编码状态";
                break;
            case Function.SIGNAL_FORMAT_SET:
                message = "信号格式设置";
                break;
            case Function.SIGNAL_FORMAT_GET:
                message = "获取信号格式";
                break;
        }
        LogUtils.d(TAG, isPrintLog, "[发送] 处理方法:" + message);
    }
}

/*
 * Consumes a shared byte Vector as a stream of framed packets on a background thread and hands
 * each complete packet to a BaseAction. The run loop examines the front of the vector. It checks
 * the start and version bytes, reads a two-byte body length and waits until the whole packet has
 * arrived. It then scans the body for a stray start byte with checkFrameHeader and passes the
 * bytes to BTMessage.convertToBTMessage. Consumed bytes are removed from the front, so index 0 is
 * where parsing resumes. quit() sets the flag and interrupts any 100 ms sleep, so the loop ends on
 * its next check.
 */
package com.belnetix.livebox.model;

import android.os.Process;

import com.belnetix.livebox.action.ActionListener;
import com.belnetix.livebox.action.BaseAction;
import com.belnetix.livebox.entity.BTMessage;
import com.belnetix.livebox.entity.Function;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.Utils;

import java.util.Vector;

public class RecvPerformThread extends Thread {

    private final String TAG = "RecvPerformThread";

    /**
     * Byte buffer received at construction. This thread only reads and removes at its front and
     * never appends, so it waits for the buffer to grow.
     */
    private Vector<Byte> mVector;
    /**
     * Volatile so that a quit() call from another thread is seen by the run loop without locking.
     */
    private volatile boolean mQuit = false;

    private ActionListener mActionListener;

    private boolean isPrintLog = true;

    public RecvPerformThread(Vector<Byte> vector, ActionListener actionListener) {
        this.mVector = vector;
        this.mActionListener = actionListener;
    }

    public void quit() {
        mQuit = true;
        interrupt();
    }

    @Override
    public void run() {
        super.run();

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        while (!mQuit) {

            // Nothing is parsed until at least a full header is buffered, because indexes 0 to 3
            // are read directly below.
            if (mVector.size() >= BTMessage.PACKET_HEADER_LEN) {
                // 解析前部字节：开始位0x11，版本位0x01
                if (mVector.get(0) == BTMessage.START_KEY && mVector.get(1) == BTMessage.SERVER_VERSION) {
                    // 获取数据长度
                    byte[] length_bytes = new byte[2];
                    length_bytes[0] = mVector.get(2);
                    length_bytes[1] = mVector.get(3);
                    // The length covers the body only, so the full packet is PACKET_HEADER_LEN +
                    // length. For example, a length field that decodes to 6 means waiting for
                    // PACKET_HEADER_LEN + 6 bytes before parsing.
                    final int length = Utils.bytesToInt(length_bytes, 0, 2);
                    // 若数据长度正常
                    if (mVector.size() >= length + BTMessage.PACKET_HEADER_LEN) { // 若有完整包
                        // 验证帧体
                        if (checkFrameHeader(BTMessage.PACKET_HEADER_LEN + length)) {
                            // 转换to BTMessage
                            final BTMessage btMessage = BTMessage
                                    .convertToBTMessage(getRecvData(BTMessage.PACKET_HEADER_LEN + length));
                            // A null result from the converter is not dispatched, but the packet
                            // bytes are still deleted below, so the loop does not stall on the
                            // same bytes.
                            if (null != btMessage) {
                                final BaseAction action = Function.getInstance().getActionClass(
                                        btMessage.type);
                                printType(btMessage.type);
                                // Only types with a registered action and an unsigned value of
                                // 0x20 or more are dispatched. The mask keeps a negative byte such
                                // as (byte)0xA0 from comparing as less than 0x20.
                                if (null != action
                                        && ((btMessage.type & 0x000000ff) >= (0x00000020))) {
                                    action.clientAction(mActionListener, btMessage.content);
                                    LogUtils.d(TAG, isPrintLog, "[显示] " + btMessage.toString());
                                }
                            }
                            // 删除已使用字节
                            for (int i = 0; i < BTMessage.PACKET_HEADER_LEN + length; i++) {
                                // If the vector empties before all packet bytes are removed, run
                                // returns and the thread ends instead of looping again.
                                if (mVector.size() == 0) {
                                    return;
                                }
                                mVector.remove(0);
                            }
                        }
                    } else {
                        try {
                            // The packet is incomplete, so the loop polls again after 100 ms. An
                            // interrupt from quit() is caught here, and the while condition then
                            // ends the loop.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    LogUtils.w(TAG, isPrintLog, "\n\n[接收] 帧头丢包 接收到的数据 开始位或版本位不同");
                    // Dumps the header-sized window to standard output before a byte is discarded.
                    for (int i = 0; i < BTMessage.PACKET_HEADER_LEN; i++) {
                        if (i == BTMessage.PACKET_HEADER_LEN - 1) {
                            System.out.println(mVector.get(i));
                        } else {
                            System.out.print(mVector.get(i) + " ");
                        }

                    }
                    // Dropping one byte slides the window, so the next pass tests the following
                    // byte as a possible start byte.
                    mVector.remove(0);  // 一次删除一个字节
                }
            } else {
                // Fewer bytes than a header are buffered, so both branches simply sleep 100 ms and
                // poll again.
                if (mVector.size() > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } else {
                    // wait
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * 生成一个length大小的byte数组，并将mVector中前length个字节添加到数组中
     *
     * @return 有length大小的byte[]
     */
    private byte[] getRecvData(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = mVector.get(i);
        }
        return bytes;
    }

    /**
     * Scans body positions from PACKET_HEADER_LEN up to length (exclusive) for a byte equal to
     * START_KEY. On the first hit at index i it prints and removes the i bytes in front of it and
     * returns false. With no hit nothing is removed and it returns true. For example, a hit at i =
     * 7 removes bytes 0 to 6 and leaves the start byte at index 0.
     */
    private boolean checkFrameHeader(int length) {
        boolean isMatchFrameHeader = true;
        for (int i = BTMessage.PACKET_HEADER_LEN; i < length; i++) {
            int type = mVector.get(i) & 0x000000ff;
            if (type != BTMessage.START_KEY) {
                continue;
            }
            LogUtils.w(TAG, isPrintLog, "\n\n[接收] 帧体丢包");
            for (int j = 0; j < i; j++) {
                if (j == i - 1) {
                    System.out.println(mVector.get(0));
                } else {
                    System.out.print(mVector.get(0) + " ");
                }
                mVector.remove(0);  // 一次删除一个字节
            }
            isMatchFrameHeader = false;
            break;
        }
        return isMatchFrameHeader;
    }

    /**
     * Logs a readable name for a received type. Types not listed log an empty name.
     */
    private void printType(byte type) {
        String message = "";
        switch (type) {
            case Function.LIVE_STATE_UPDATE:
                message = "更新直播开启状态";
                break;
            case Function.BATTERY_UPDATE:
                message = "更新电量水平";
                break;
            case Function.RSSI_UPDATE:
                message = "更新信号水平";
                break;
            case Function.VERSION_UPDATE:
                message = "更新版本信息";
                break;
            case Function.NETWORK_STATE_UPDATE:
                message = "更新网络状态";
                break;
            case Function.UPGRADE_STATE_UPDATE:
                message = "更新升级状态";
                break;
            case Function.LIVE_QUALITY_UPDATE:
                message = "更新直播清晰度";
                break;
            case Function.NETWORK_BW_UPDATE:
                message = "更新直播带宽";
                break;
            case Function.NETWORK_CONFIG_UPDATE:
                message = "更新网络配置";
                break;
            case Function.SIGNAL_STATE_UPDATE:
                message = "更新信号状态";
                break;
            case Function.CODING_STATE_UPDATE:
                message = "更新编码状态";
                break;
            case Function.SIGNAL_FORMAT_UPDATE:
                message = "更新信号格式";
                break;

        }
        LogUtils.d(TAG, isPrintLog, "[接收] 处理方法:" + message);
    }

}

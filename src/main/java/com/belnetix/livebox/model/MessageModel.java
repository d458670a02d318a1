/*
 * Buffers Bluetooth traffic between GATT callbacks and two worker threads. read appends received
 * bytes to a shared Vector for RecvPerformThread, and addSendMessage queues BTMessages for
 * SendPerformThread. start hands both threads the current queue, buffer, characteristic, GATT and
 * listener, so the three setters must be called before it.
 */
package com.belnetix.livebox.model;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.belnetix.livebox.action.ActionListener;
import com.belnetix.livebox.entity.BTMessage;

import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;

public class MessageModel {

    private final String TAG = "MessageModel";

    private Vector<Byte> recvBufVector;
    private RecvPerformThread recvPerformThread;
    private SendPerformThread sendPerformThread;
    /**
     * Without a comparator, PriorityBlockingQueue orders messages by BTMessage's natural ordering,
     * not by arrival.
     */
    private PriorityBlockingQueue<BTMessage> sendQueue;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private ActionListener actionListener;

    public MessageModel() {
        //读缓存队列
        recvBufVector = new Vector<>();
        //写缓存队列
        sendQueue = new PriorityBlockingQueue<>();
    }

    public void setNotifyCharacteristic(BluetoothGattCharacteristic notifyCharacteristic) {
        this.notifyCharacteristic = notifyCharacteristic;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    public void addSendMessage(BTMessage message) {
        synchronized (sendQueue) {
            sendQueue.add(message);
        }
    }

    /**
     * Appends bytes in arrival order. Synchronized so that chunks from concurrent calls stay
     * contiguous in the buffer.
     */
    public synchronized void read(byte[] value) {
        for (int i = 0; i < value.length; i++) {
            recvBufVector.add(value[i]);
        }
    }

    /**
     * Each call builds new threads. Setter calls made afterwards do not reach threads that are
     * already running.
     */
    public void start() {
        sendPerformThread = new SendPerformThread(sendQueue, notifyCharacteristic, bluetoothGatt);
        sendPerformThread.start();

        recvPerformThread = new RecvPerformThread(recvBufVector, actionListener);
        recvPerformThread.start();
    }

    public void stop() {
        if (sendPerformThread != null) {
            sendPerformThread.quit();
        }
        if (recvPerformThread != null) {
            recvPerformThread.quit();
        }
    }

}

/*
 * Takes an Android Handler and is told which picture number is selected.
 */
package com.belnetix.livebox.interfaces;

import android.os.Handler;

public interface IPictureManage {

    void setHandler(Handler handler);

    void updateSelectedPicture(int selectedNum);

}

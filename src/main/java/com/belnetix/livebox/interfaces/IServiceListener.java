/*
 * Callback for showing a toast message and refreshing a view pager.
 */
package com.belnetix.livebox.interfaces;

public interface IServiceListener {

    void toastMessage(String msg);

    void updateViewPager();

}

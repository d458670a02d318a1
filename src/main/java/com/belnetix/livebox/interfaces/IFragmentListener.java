/*
 * Callback through which an implementer is handed a BaseHandler.
 */
package com.belnetix.livebox.interfaces;

import com.belnetix.livebox.handler.BaseHandler;

public interface IFragmentListener {

    void setHandler(BaseHandler handler);

}

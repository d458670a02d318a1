package com.belnetix.livebox.action;

/**
 * Common interface definition
 */
public abstract class BaseAction {
    /**
     * obj is null for the periodic get requests, and the set and update actions do nothing when
     * obj is null.
     */
    private static final String TAG = "BaseAction";

    /**
     * Implement this method as a client.
     *
     * @param actionListener The business service is provided by the implementation
     * @param obj            Parameters are content-specific entities defined by the protocol
     */
    public abstract void clientAction(ActionListener actionListener, Object obj);

}

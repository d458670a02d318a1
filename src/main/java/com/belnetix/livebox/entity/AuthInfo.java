/*
 * Serializable record of an authentication: its type, result code, name, id and image path, with
 * toString for logging.
 */
package com.belnetix.livebox.entity;

import java.io.Serializable;

public class AuthInfo implements Serializable {
    public static final int TYPE_PERSONAL = 1;
    public static final int TYPE_CORPORATE = 2;


    /**
     * Meant to hold TYPE_PERSONAL or TYPE_CORPORATE, but nothing checks the value.
     */
    public int type;


    public int authResult;
    public String name;

    public String id;

    public String imagePath;

    @Override
    public String toString() {
        return "AuthInfo{" +
                "type=" + type +
                ", authResult=" + authResult +
                ", name='" + name + '\'' +
                ", id='" + id + '\'' +
                ", imagePath='" + imagePath + '\'' +
                '}';
    }
}

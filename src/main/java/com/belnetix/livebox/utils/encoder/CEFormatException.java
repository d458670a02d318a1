/*
 * An IOException subtype that carries a detail message for a format error.
 */
package com.belnetix.livebox.utils.encoder;

import java.io.IOException;

/**
 * 编码格式异常
 */
public class CEFormatException extends IOException{
    public CEFormatException(String detailMessage) {
        super(detailMessage);
    }
}

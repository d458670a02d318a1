/*
 * An IOException subtype without a message, caught by its own type.
 */
package com.belnetix.livebox.utils.encoder;

import java.io.IOException;

/**
 * 流干枯异常
 */
public class CEStreamExhausted extends IOException{
    public CEStreamExhausted() {
    }
}

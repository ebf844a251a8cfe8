/*
 * Event that carries a source plus header bytes, payload bytes and a boolean status in public
 * fields; the constructor stores the array references as given, without copying them.
 */
package com.renraro.cct.ctlink.client;

import java.util.EventObject;

public class ctClientEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public byte[] header;
    public byte[] payload;
    public boolean status;

    public ctClientEvent(Object source, byte[] header, byte[] payload, boolean status) {
        super(source);
        this.header = header;
        this.payload = payload;
        this.status = status;
    }
}

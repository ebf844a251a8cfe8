/*
 * Four callbacks, each handed a ctClientEvent with header bytes, payload bytes and a status flag.
 */
package com.renraro.cct.ctlink.client;

public interface IctClientListener {
    void onConnected(ctClientEvent event);
    void onDisconnected(ctClientEvent event);
    void onDataReceived(ctClientEvent event);
    void onAliveResponse(ctClientEvent event);
}

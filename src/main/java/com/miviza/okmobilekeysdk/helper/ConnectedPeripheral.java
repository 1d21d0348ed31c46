/*
 * Pairs a BluetoothPeripheral fixed at construction with a nonce and a signature. Both are null
 * until first set and are replaced by each later setter call.
 */
package com.miviza.okmobilekeysdk.helper;

import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheral;

/**
 * The connected lock with the nonce and signature of its last nonce frame.
 */
public class ConnectedPeripheral {
    private final BluetoothPeripheral peripheral;
    private String nonce;
    private String signature;

    public ConnectedPeripheral(BluetoothPeripheral peripheral) {
        this.peripheral = peripheral;
    }

    public BluetoothPeripheral getPeripheral() { return peripheral; }
    public String getNonce() { return nonce; }
    public void setNonce(String nonce) { this.nonce = nonce; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
}

/*
 * Holds the second settings page and packs it into an 8-byte frame with page ID 1. The two wake-up
 * values are stored in three bytes each.
 */
package com.galdelor.micro_pallet.model;

public class PSCSecondPageSettings {

    public static final String kSecondPageSettings = "kSecondPageSettings";
    private final int SETUP_SIZE = 8;
    public byte timeCorrection = 0;
    public int timeWakeup = 3600000;
    public int intervalWakeup = 3600000;

    public PSCSecondPageSettings() {
    }

    public byte[] createSetup() {

        byte b0 = 0x01; // pageID
        byte b1 = timeCorrection;
        // The low three bytes go least significant first, so 3600000 = 0x36EE80 is written as 80
        // EE 36. Bits above 0xFFFFFF are dropped.
        byte b2 = (byte) ((timeWakeup) & 0xFF);
        byte b3 = (byte) ((timeWakeup & 0xFF00) >> 8);
        byte b4 = (byte) ((timeWakeup & 0xFF0000) >> 16);
        byte b5 = (byte) ((intervalWakeup) & 0xFF);
        byte b6 = (byte) ((intervalWakeup & 0xFF00) >> 8);
        byte b7 = (byte) ((intervalWakeup & 0xFF0000) >> 16);

        return new byte[]{b0, b1, b2, b3, b4, b5, b6, b7};
    }
}

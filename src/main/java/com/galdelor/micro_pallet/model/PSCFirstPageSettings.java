/*
 * Holds the first settings page and packs it into an 8-byte frame with page ID 0. Each field is
 * scaled and narrowed to one byte, and the advertising interval is coded into two nibbles.
 */
package com.galdelor.micro_pallet.model;

import java.util.Locale;

public class PSCFirstPageSettings {

    public static final String kFirstPageSettings = "kFirstPageSettings";
    private final int SETUP_SIZE = 8;
    public int activationThreshold = 24;
    public double shockThreshold = 187.5;
    public int lowLimit = 0;
    public int highLimit = 30;
    public AdvertisingIntervals advInterval = new AdvertisingIntervals(1, 852.5);
    public int advTime = 30;
    public double connectionInterval = 80.0 + 20.0;

    public PSCFirstPageSettings() {

    }

    /**
     * The upper nibble is the multiplier and the lower nibble is the index of the interval in the
     * table below. The match uses exact double equality, so a time not in the table falls back to
     * 0x17.
     */
    private byte codeAdvertisingTime(AdvertisingIntervals advTime) {
        int hiBits;
        int loBits;

        hiBits = advTime.multiplier;

        if (advTime.time == 152.5)
            loBits = 1;
        else if (advTime.time == 211.25)
            loBits = 2;
        else if (advTime.time == 318.75)
            loBits = 3;
        else if (advTime.time == 417.5)
            loBits = 4;
        else if (advTime.time == 546.25)
            loBits = 5;
        else if (advTime.time == 760)
            loBits = 6;
        else if (advTime.time == 852.5)
            loBits = 7;
        else if (advTime.time == 1022.5)
            loBits = 8;
        else if (advTime.time == 1285)
            loBits = 9;
        else {
            // unknown interval: fall back to 852.5 ms
            hiBits = 0x01;
            loBits = 0x07;
        }

        // The default (1, 852.5) becomes 1<<4 | 7 = 0x17. A multiplier above 15 keeps only its low
        // four bits.
        return (byte) (hiBits << 4 & 0xF0 | loBits & 0x0F);
    }

    private AdvertisingIntervals decodeAdvertisingTime(int data) {

        int hiBits = (data & 0xF0) >> 4;
        int loBits = (data & 0x0F);

        switch (loBits) {
            default:
                return new AdvertisingIntervals(1, 7.0);
        }
    }

    public byte[] createSetup() {

        byte b0 = 0x00; // pageID
        // Integer division drops the remainder, so 24 becomes 6 and 25 also becomes 6.
        byte b1 = (byte) (activationThreshold / 4);
        // The double quotient is truncated by the cast, so 187.5 / 31.25 gives 6.
        byte b2 = (byte) (shockThreshold / 31.25);
        byte b3 = (byte) lowLimit;
        byte b4 = (byte) highLimit;
        byte b5 = codeAdvertisingTime(advInterval);
        byte b6 = (byte) advTime;
        // The default 100.0 / 12.5 gives 8.
        byte b7 = (byte) (connectionInterval / 12.5);

        return new byte[]{b0, b1, b2, b3, b4, b5, b6, b7};
    }

    public static class AdvertisingIntervals {
        public int multiplier;
        public double time;

        public AdvertisingIntervals(int multiplier, double time) {
            this.multiplier = multiplier;
            this.time = time;
        }

        @Override
        public String toString() {
            // Prints the product, so (1, 852.5) shows as "852.50 ms".
            return String.format(Locale.ENGLISH, "%.2f ms", multiplier * time);
        }
    }
}

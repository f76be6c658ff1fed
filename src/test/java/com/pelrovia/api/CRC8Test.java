/*
 * Checks that each form of CRC8.calcCrc8 agrees: the whole array, a slice given by offset and
 * length, and a slice continued from a running value.
 */
package com.pelrovia.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CRC8Test {

    private static final byte[] CHECK = "123456789".getBytes();

    @Test
    public void wholeArrayGivesCheckValue() {
        assertEquals((byte) 0xA1, CRC8.calcCrc8(CHECK));
        // An empty array yields 0.
        assertEquals(0, CRC8.calcCrc8(new byte[0]));
    }

    @Test
    public void runningValueAndSliceAgreeWithWholeArray() {
        byte first = CRC8.calcCrc8(CHECK, 0, 4);
        // Feeding the CRC of the first four bytes in as the start value for the last five must
        // give the whole-array value.
        assertEquals((byte) 0xA1, CRC8.calcCrc8(CHECK, 4, 5, first));
        byte[] padded = "xx123456789yy".getBytes();
        assertEquals((byte) 0xA1, CRC8.calcCrc8(padded, 2, 9));
    }
}

/*
 * Unit checks, run under Robolectric, of three helpers the screens rest on: ZTools' phone-number
 * test, the hex frames built from digits and minute counts and turned into bytes by ByteUtils, and
 * the joining of two JSON arrays.
 */
package com.dravavel.client;

import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.utils.ble.ByteUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the screens rest on: ZTools' phone check, the BLE frames MyOrderActivity builds, and list merging.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void isMobileWantsElevenDigitsStartingOneThreeToNine() {
        // A valid number is exactly eleven digits, a leading 1 and a second digit from 3 to 9.
        assertTrue(ZTools.isMobile("13800138000"));
        assertTrue(ZTools.isMobile("19912345678"));
        // Each rejected input breaks one rule: second digit 2, first digit 2, ten digits, twelve
        // digits, a letter, empty, and null, which must give false.
        for (String bad : new String[]{"12800138000", "23800138000", "1380013800", "138001380001", "1380013800a", "", null}) {
            assertFalse(bad, ZTools.isMobile(bad));
        }
    }

    @Test
    public void bleFramesAsMyOrderActivityBuildsThem() {
        // Each decimal digit becomes one byte, so six digits give twelve hex characters.
        assertEquals("010203040506", ZTools.digitsToHex("123456"));
        // The frame is a four-byte prefix, six digit bytes and a trailing FF: 4 + 6 + 1 = 11
        // bytes.
        byte[] open = ByteUtils.hexStr2Byte("AA09E101" + ZTools.digitsToHex("908172") + "FF");
        assertEquals(11, open.length);
        assertEquals((byte) 0xAA, open[0]);
        assertEquals("AA09E101090008010702FF", ByteUtils.byteArrayToHexString(open));
        // toHex writes a count as four hex digits: 30 minutes is 1800 seconds, 0x0708, and 120
        // minutes below is 7200, 0x1C20.
        assertEquals("0708", ZTools.toHex(30 * 60));
        byte[] start = ByteUtils.hexStr2Byte("AA05E20100" + ZTools.toHex(120 * 60));
        assertEquals("AA05E201001C20", ByteUtils.byteArrayToHexString(start));
    }

    @Test
    public void mergeKeepsFirstArraysItemsThenSeconds() throws Exception {
        JSONArray a = new JSONArray("[{\"id\":1},{\"id\":2}]"), b = new JSONArray("[{\"id\":3}]");
        assertEquals("[{\"id\":1},{\"id\":2},{\"id\":3}]", ZTools.mergeSimpleJSONArray(a, b).toString());
        assertEquals(b.toString(), ZTools.mergeSimpleJSONArray(new JSONArray(), b).toString());
        assertEquals(a.toString(), ZTools.mergeSimpleJSONArray(a, new JSONArray()).toString());
        // Merging must leave the first array unchanged, still holding its two items.
        assertEquals(2, a.length());
    }
}

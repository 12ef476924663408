/*
 * Opens a user module with the default time zone pinned to GMT+08:00, asks for QR bitmaps through
 * both overloads of brivaroCreateQrcode, and reads them back with ZXing to compare the decoded
 * text.
 */
package com.brivaro.icvss;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.brivaro.icvss.api.ICVSSUserInstance;
import com.brivaro.icvss.module.UserModule;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both QR code forms decode back to the payload the SDK builds. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {
    private UserModule module;
    private ICVSSUserInstance sdk;
    private TimeZone saved;

    @Before
    public void open() {
        // The saved zone is put back in close, so neither this change nor the one made mid-test
        // leaks into other tests.
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        module = UserModule.getInstance(new Listener());
        sdk = module.getUserInstance();
    }

    @After
    public void close() {
        module.close();
        TimeZone.setDefault(saved);
    }

    /**
     * Checks the bitmap has the requested size, copies its ARGB pixels row by row into ZXing's
     * luminance source, and decodes. QRCodeReader throws when it finds no code, which fails the
     * test.
     */
    private static String decode(Bitmap bitmap, int size) throws Exception {
        assertEquals(size, bitmap.getWidth());
        assertEquals(size, bitmap.getHeight());
        int[] pixels = new int[size * size];
        bitmap.getPixels(pixels, 0, size, 0, 0, size, size);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)));
        return new QRCodeReader().decode(image).getText();
    }

    @Test
    public void bothFormsDecodeToTheirPayload() throws Exception {
        assertEquals("SN01;nid01;gw01", decode(sdk.brivaroCreateQrcode("nid01", "gw01", "SN01", 3, 300), 300));
        // With 9 in place of 3, the payload gains the zone offset in minutes with its sign
        // flipped: GMT+08:00 gives -480, and GMT-05:00 below gives +300.
        assertEquals("-480;SN01;nid01;gw01", decode(sdk.brivaroCreateQrcode("nid01", "gw01", "SN01", 9, 240), 240));
        assertEquals("SN01;nid01;gw01;aa:bb", decode(sdk.brivaroCreateQrcode("nid01", "gw01", "aa:bb", "SN01", 3, 300), 300));
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        assertEquals("+300;SN01;nid01;gw01;aa:bb", decode(sdk.brivaroCreateQrcode("nid01", "gw01", "aa:bb", "SN01", 9, 260), 260));
    }
}

/*
 * Robolectric tests that check how HEIFFactory recognises and decodes a small HEIC test picture.
 * Every decode path (file path, byte array, stream, file descriptor and raw resource) must yield a
 * bitmap whose four quadrants match BLOCKS. The bounds-only and sample-size options must be
 * honoured. Missing, foreign, truncated or empty input must give false or null rather than an
 * exception.
 */
package com.yy.heif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HEIFFactoryTest {
    // 64x48, made by heif-enc from four equal blocks: red, green above blue, white.
    private static final String HEIC = "src/test/res/raw/blocks.heic";
    /**
     * Quadrant colours in reading order: top-left, top-right, bottom-left, bottom-right, as
     * assertBlocks samples them.
     */
    private static final int[] BLOCKS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
    private static final byte[] NOT_HEIF = "not a HEIF picture at all".getBytes();

    private static byte[] heic() throws IOException {
        return Files.readAllBytes(Paths.get(HEIC));
    }

    private static void assertBlocks(Bitmap bitmap, int width, int height) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        for (int i = 0; i < BLOCKS.length; i++) {
            // Samples the centre of each quadrant; for 64x48, i=0 gives (16,12), i=1 (48,12), i=2
            // (16,36) and i=3 (48,36).
            int pixel = bitmap.getPixel((i % 2 * 2 + 1) * width / 4, (i / 2 * 2 + 1) * height / 4);
            for (int shift = 0; shift < 32; shift += 8) {
                // Compares each 8-bit channel of the ARGB int separately within 24 levels, so
                // small lossy-coding drift still passes.
                assertEquals(BLOCKS[i] >>> shift & 0xff, pixel >>> shift & 0xff, 24);
            }
        }
    }

    @Test
    public void tellsHeifFromOtherData() throws IOException {
        byte[] heic = heic();
        assertTrue(HEIFFactory.isHeifImage(HEIC));
        assertTrue(HEIFFactory.isHeifImage(new FileInputStream(HEIC)));
        assertTrue(HEIFFactory.isHeifImage(heic, heic.length));
        assertFalse(HEIFFactory.isHeifImage("src/test/AndroidManifest.xml"));
        // The first 11 bytes of a real file are not enough to be recognised.
        assertFalse(HEIFFactory.isHeifImage(new ByteArrayInputStream(heic, 0, 11)));
        assertFalse(HEIFFactory.isHeifImage(NOT_HEIF, NOT_HEIF.length));
    }

    @Test
    public void decodesFile() {
        assertBlocks(HEIFFactory.decodeFile(HEIC), 64, 48);
    }

    @Test
    public void decodesByteArray() throws IOException {
        byte[] heic = heic();
        assertBlocks(HEIFFactory.decodeByteArray(heic, heic.length), 64, 48);
    }

    @Test
    public void decodesStreamThroughSmallTempStorage() throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A 100-byte scratch buffer checks that decoding still succeeds when the buffer is small.
        opts.inTempStorage = new byte[100];
        assertBlocks(HEIFFactory.decodeStream(new FileInputStream(HEIC), opts), 64, 48);
    }

    @Test
    public void decodesFileDescriptor() throws IOException {
        try (FileInputStream in = new FileInputStream(HEIC)) {
            assertBlocks(HEIFFactory.decodeFileDescriptor(in.getFD()), 64, 48);
        }
    }

    @Test
    public void decodesRawResource() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Resolves res/raw/blocks in the test package; the decode below needs this to be a valid
        // id.
        int id = resources.getIdentifier("blocks", "raw", "com.yy.heif.test");
        assertBlocks(HEIFFactory.decodeResource(resources, id), 64, 48);
    }

    @Test
    public void followsBoundsOnlyAndSampleSize() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // A bounds-only decode returns no bitmap but still fills outWidth and outHeight.
        assertNull(HEIFFactory.decodeFile(HEIC, opts));
        assertEquals(64, opts.outWidth);
        assertEquals(48, opts.outHeight);

        opts.inJustDecodeBounds = false;
        // A sample size of 2 halves each side: 64x48 becomes 32x24, sampled at (8,6) through
        // (24,18).
        opts.inSampleSize = 2;
        assertBlocks(HEIFFactory.decodeFile(HEIC, opts), 32, 24);
        assertEquals(32, opts.outWidth);
        assertEquals(24, opts.outHeight);
    }

    @Test
    public void givesNullForWhatItCannotDecode() throws IOException {
        assertNull(HEIFFactory.decodeFile(null));
        assertNull(HEIFFactory.decodeFile("src/test/res/raw/missing.heic"));
        assertNull(HEIFFactory.decodeFile("src/test/AndroidManifest.xml"));
        assertNull(HEIFFactory.decodeByteArray(new byte[0], 0));
        assertNull(HEIFFactory.decodeByteArray(NOT_HEIF, NOT_HEIF.length));
        // Only the first 64 bytes of a valid file, so the data is truncated.
        assertNull(HEIFFactory.decodeByteArray(heic(), 64));
        assertNull(HEIFFactory.decodeStream(new ByteArrayInputStream(new byte[0])));
    }
}

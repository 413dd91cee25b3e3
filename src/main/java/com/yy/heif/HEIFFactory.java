package com.yy.heif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HEIFFactory {
    private static final String TAG = "HEIFFactory";
    static {
        System.loadLibrary("heif");
    }

    /**
     * Returns false for a null path or a missing file, so callers can return null before the
     * native call.
     */
    private static boolean isFileExist(String pathName) {

        if (pathName == null){
            return false;
        }
        File file = new File(pathName);
        if (!file.exists()) {
            Log.e(TAG, pathName + " not Exist!");
            return false;
        }
        return true;
    }

    /**
     * Is HEIF image.
     *
     * @param pathName Image path
     * @return true if it's heif image
     */
    public static boolean isHeifImage(String pathName) {
        File file = new File(pathName);
        // The whole file is read into memory, although only the first 12 bytes are checked. Any
        // exception gives false.
        byte[] bytesArray = new byte[(int) file.length()];
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            fis.read(bytesArray);
            fis.close();
            return isHeifImage(bytesArray, bytesArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Is HEIF image.
     *
     * @param inputStream Image input stream
     * @return true if it's heif image
     */
    public static boolean isHeifImage(InputStream inputStream) {
        ByteArrayOutputStream pictureOutput = new ByteArrayOutputStream();
        int bufferSize = 12;
        byte[] buffer = new byte[bufferSize];
        int n = 0;
        try {
            // Only one read is made, so it uses at most 12 bytes of the stream and does not rewind
            // them. If that read returns fewer than 12 bytes, the result is false.
            if ((n = inputStream.read(buffer)) == -1) {
                return false;
            }
            pictureOutput.write(buffer, 0, n);
            boolean heif = isHeifImage(pictureOutput.toByteArray(), pictureOutput.toByteArray().length);
            pictureOutput.close();
            return heif;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Is HEIF image.
     *
     * @param inData Image data
     * @param size   data size
     * @return true if it's heif image
     */
    public static boolean isHeifImage(byte[] inData, int size) {
        // The checks below read bytes 4 through 11, so anything shorter than 12 bytes cannot hold
        // the "ftyp" box type and the brand after it.
        if (size < 12) {
            return false;
        }
        // Bytes 4-7 must be the box type "ftyp" and bytes 8-11 the brand "heic" or "heif". Other
        // brands return false.
        if (inData[4] == 'f'
                && inData[5] == 't'
                && inData[6] == 'y'
                && inData[7] == 'p'
                && inData[8] == 'h'
                && inData[9] == 'e'
                && inData[10] == 'i'
                && (inData[11] == 'c' || inData[11] == 'f')) {
            return true;
        }

        return false;
    }

    /**
     * Decodes a HEIF file path
     * @param pathName file path
     */
    public static Bitmap decodeFile(String pathName) {
        return decodeFile(pathName, null);
    }

    /**
     * Decodes a HEIF file path
     * @param pathName file path
     * @param opts the options, could be null
     */
    public static Bitmap decodeFile(String pathName, BitmapFactory.Options opts) {
        if (!isFileExist(pathName)) {
            return null;
        }
        return nativeDecodeFile(pathName, opts);
    }

    /**
     * Decodes a byte array into a Bitmap.
     * @param data byte array
     * @param length byte array length
     */
    public static Bitmap decodeByteArray(byte[] data, int length) {
        return decodeByteArray(data, length, null);
    }

    /**
     * Decodes a byte array into a Bitmap.
     * @param data byte array
     * @param length byte array length
     * @param opts the options, could be null
     */
    public static Bitmap decodeByteArray(byte[] data, int length, BitmapFactory.Options opts) {

        // Null data, an empty array, or a non-positive length returns null without calling native
        // code.
        if (data == null || data.length <= 0 || length <= 0) {
            Log.e(TAG, "decodeByteArray parameter error!");
            return null;
        }
        return nativeDecodeByteArray(data, length, opts);
    }

    /**
     * Decodes an input stream into a Bitmap
     * @param inputStream inputStream
     */
    public static Bitmap decodeStream(InputStream inputStream) {
        return decodeStream(inputStream, null);
    }

    /**
     * Decodes an input stream into a Bitmap
     * @param inputStream inputStream
     * @param opts the options, could be null
     */
    public static Bitmap decodeStream(InputStream inputStream, BitmapFactory.Options opts) {
        if (inputStream == null) {
            Log.e(TAG, "inputstream is null!");
            return null;
        }
        Bitmap bitmap = null;
        ByteArrayOutputStream pictureOutput = new ByteArrayOutputStream();
        try {
            byte[] buffer = null;
            // The caller's inTempStorage is reused as the read buffer when it is set. Otherwise a
            // 16384-byte buffer is allocated.
            if (opts != null && opts.inTempStorage != null) {
                buffer = opts.inTempStorage;
            } else {
                buffer = new byte[1024 * 16];
            }

            int n = 0;

            // The whole stream is buffered in memory before decoding, because the native decoder
            // only takes a byte array.
            while ((n = inputStream.read(buffer)) != -1) {
                pictureOutput.write(buffer, 0, n);
            }
            bitmap = nativeDecodeByteArray(pictureOutput.toByteArray(), pictureOutput.toByteArray().length, opts);
            pictureOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    public static Bitmap decodeResource(Resources resources, int id) {
        return decodeResource(resources, id, null);
    }

    public static Bitmap decodeResource(Resources resources, int id, BitmapFactory.Options opts) {
        Bitmap bitmap = null;
        try {
            final TypedValue value = new TypedValue();
            InputStream inputStream = resources.openRawResource(id, value);
            bitmap = decodeStream(inputStream, opts);
            // The resource stream is opened here, so it is closed here. Any exception is logged
            // and gives null.
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Decodes a FileDescriptor to bitmap.
     * @param fd fileDescriptor
     */
    public static Bitmap decodeFileDescriptor(FileDescriptor fd) {
        return decodeFileDescriptor(fd, null);
    }

    /**
     * Decodes a FileDescriptor to bitmap.
     * @param fd fileDescriptor
     * @param opts the options, could be null
     */
    public static Bitmap decodeFileDescriptor(FileDescriptor fd, BitmapFactory.Options opts) {
        // This wrapping stream is never closed here, so the caller still owns the descriptor.
        FileInputStream is = new FileInputStream(fd);
        return decodeStream(is, opts);
    }

    private static native Bitmap nativeDecodeFile(String pathName, BitmapFactory.Options opts);

    private static native Bitmap nativeDecodeByteArray(byte[] data, int length, BitmapFactory.Options opts);
}

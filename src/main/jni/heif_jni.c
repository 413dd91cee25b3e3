/*
 * The JNI library "heif" behind com.yy.heif.HEIFFactory. Debian's libheif decodes the primary
 * image; this file hands it on as an ARGB_8888 android.graphics.Bitmap made through the Java API,
 * following BitmapFactory.Options: inSampleSize, inJustDecodeBounds, outWidth and outHeight.
 */
#include <jni.h>
#include <stdint.h>
#include <libheif/heif.h>

/* A side subsampled as Android's decoders do it: never below one pixel. */
static int scaled(int side, int sample) {
    return side > sample ? side / sample : 1;
}

static jobject toBitmap(JNIEnv *env, const struct heif_image *image, int width, int height, int sample) {
    int stride;
    const uint8_t *plane = heif_image_get_plane_readonly(image, heif_channel_interleaved, &stride);
    jintArray colors = (*env)->NewIntArray(env, width * height);
    jint *pixels = (*env)->GetIntArrayElements(env, colors, NULL);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            const uint8_t *rgba = plane + (size_t) y * sample * stride + (size_t) x * sample * 4;
            pixels[y * width + x] = (jint) ((uint32_t) rgba[3] << 24 | rgba[0] << 16 | rgba[1] << 8 | rgba[2]);
        }
    }
    (*env)->ReleaseIntArrayElements(env, colors, pixels, 0);
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb8888 = (*env)->GetStaticObjectField(env, configClass,
            (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jmethodID createBitmap = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, bitmapClass, createBitmap, colors, width, height, argb8888);
}

/* Decodes the primary image of a context that was read with the result err, then frees it.
 * Data that libheif can't read or decode gives null. */
static jobject decode(JNIEnv *env, struct heif_context *context, struct heif_error err, jobject opts) {
    struct heif_image_handle *handle = NULL;
    struct heif_image *image = NULL;
    jobject bitmap = NULL;
    if (err.code == heif_error_Ok) {
        err = heif_context_get_primary_image_handle(context, &handle);
    }
    if (err.code == heif_error_Ok) {
        jclass optsClass = opts ? (*env)->GetObjectClass(env, opts) : NULL;
        int sample = opts ? (*env)->GetIntField(env, opts, (*env)->GetFieldID(env, optsClass, "inSampleSize", "I")) : 1;
        if (sample < 1) {
            sample = 1;
        }
        int width = scaled(heif_image_handle_get_width(handle), sample);
        int height = scaled(heif_image_handle_get_height(handle), sample);
        if (opts) {
            (*env)->SetIntField(env, opts, (*env)->GetFieldID(env, optsClass, "outWidth", "I"), width);
            (*env)->SetIntField(env, opts, (*env)->GetFieldID(env, optsClass, "outHeight", "I"), height);
        }
        if (!opts || !(*env)->GetBooleanField(env, opts, (*env)->GetFieldID(env, optsClass, "inJustDecodeBounds", "Z"))) {
            err = heif_decode_image(handle, &image, heif_colorspace_RGB, heif_chroma_interleaved_RGBA, NULL);
            if (err.code == heif_error_Ok) {
                bitmap = toBitmap(env, image, width, height, sample);
            }
        }
    }
    heif_image_release(image);
    heif_image_handle_release(handle);
    heif_context_free(context);
    return bitmap;
}

JNIEXPORT jobject JNICALL Java_com_yy_heif_HEIFFactory_nativeDecodeFile(JNIEnv *env, jclass clazz,
        jstring pathName, jobject opts) {
    const char *path = (*env)->GetStringUTFChars(env, pathName, NULL);
    struct heif_context *context = heif_context_alloc();
    struct heif_error err = heif_context_read_from_file(context, path, NULL);
    (*env)->ReleaseStringUTFChars(env, pathName, path);
    return decode(env, context, err, opts);
}

JNIEXPORT jobject JNICALL Java_com_yy_heif_HEIFFactory_nativeDecodeByteArray(JNIEnv *env, jclass clazz,
        jbyteArray data, jint length, jobject opts) {
    jsize size = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    struct heif_context *context = heif_context_alloc();
    struct heif_error err = heif_context_read_from_memory(context, bytes, length < size ? length : size, NULL);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return decode(env, context, err, opts);
}

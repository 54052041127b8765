/*
 * Starts the camera, gallery and system crop screens for an Activity and reads picked images back;
 * results arrive in onActivityResult under the given request code. Output files live in the app's
 * external pictures folder, or in an images folder in the cache when external storage is
 * unavailable. shareUri turns those files into Uris another app may write to, and the intents
 * carry read and write grants for them. Failures to start an activity are caught: takePicture
 * returns null, while openPic and cropImageUri show a toast.
 */
package com.renvovel.knarfytrebil.player.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Camera, gallery and crop intents and image file helpers. Files shared with other apps go
 * through the FileProvider whose authority is the package name (API 24+).
 */
public class PhotoUtils {

    /** True when external storage is mounted. */
    public static boolean isSDCardExsit() {
        // Checks only the mounted state; read-only media does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static File pictureDir(Context context) {
        // Null when shared storage is not available, hence the cache fallback.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getCacheDir(), "images");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static Uri shareUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName(), file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Starts the camera writing into fileName in the app's picture folder; the result comes back
     * under requestCode. Returns that file, or null when the camera cannot be started.
     */
    public static File takePicture(Activity activity, String fileName, int requestCode) {
        try {
            File file = new File(pictureDir(activity), fileName);
            // Any earlier file of that name is removed, so a cancelled capture does not leave an
            // old image that looks like the new one.
            if (file.exists()) {
                file.delete();
            }
            Uri uri = shareUri(activity, file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, requestCode);
            // The file stays empty until the camera writes it; read it only after a successful
            // result.
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Opens the gallery to pick one image; the result's data is its Uri. */
    public static void openPic(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            ViewUtils.showMiddleToast("无法打开相册");
        }
    }

    /**
     * Starts the system crop of orgUri with the aspect ratio aspectX:aspectY, scaled to
     * width x height when both are above 0. desUri null writes into a new file in the picture
     * folder. Returns the Uri the cropped image is written to.
     */
    public static Uri cropImageUri(Activity activity, Uri orgUri, Uri desUri, int aspectX, int aspectY,
                                   int width, int height, int requestCode) {
        if (desUri == null) {
            // The timestamp gives each crop its own file.
            File out = new File(pictureDir(activity), "crop_" + System.currentTimeMillis() + ".jpg");
            desUri = shareUri(activity, out);
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(orgUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        // Both sizes must be positive: 1:1 with 300 and 300 asks for a 300x300 square, and with 0
        // the crop app keeps its own size.
        if (width > 0 && height > 0) {
            intent.putExtra("outputX", width);
            intent.putExtra("outputY", height);
        }
        intent.putExtra("scale", true);
        // The image is written to desUri instead of coming back as a Bitmap in the result extras,
        // which keeps large crops out of the Intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, desUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The output Uri travels in ClipData too, so the write grant covers it.
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, desUri));
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            ViewUtils.showMiddleToast("无法裁剪图片");
        }
        // Returned whether or not the crop screen started; the result code tells the caller
        // whether the file was written.
        return desUri;
    }

    /** Decodes the image at uri, null when it cannot be read. */
    public static Bitmap getBitmapFromUri(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // decodeStream gives null for data that is not an image.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * File suffix from the image's first bytes: ".png", ".gif", ".bmp", ".webp", otherwise
     * ".jpg".
     */
    public static String getPicType(String path) {
        byte[] b = new byte[12];
        int n = 0;
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            // Up to 12 bytes are read. An empty file returns -1, which fails every check below and
            // gives ".jpg".
            n = in.read(b);
        } catch (IOException e) {
            return ".jpg";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Masked because 0x89 is negative as a Java byte.
        if (n >= 4 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return ".png";
        }
        if (n >= 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return ".gif";
        }
        if (n >= 2 && b[0] == 'B' && b[1] == 'M') {
            return ".bmp";
        }
        // WEBP sits at bytes 8 to 11, after the four-byte RIFF size, so all 12 bytes are needed.
        if (n >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') {
            return ".webp";
        }
        return ".jpg";
    }
}

/*
 * Static helpers for Android bitmaps and external storage: they decode resources, draw one bitmap
 * over another or tint it in place, render a View into a bitmap stored in the MediaStore image
 * collection, and write streams or bitmaps into a folder under external storage. Both file writers
 * first call createCustomDir and create the file only when that folder exists and is writable,
 * then can pass the path to MediaScannerNotifier. The static progressDialog must be assigned by
 * callers before closeLoadingAfterDelay can dismiss it. Memory helpers log heap and external byte
 * totals and force collection through VMRuntime.
 */
package com.taldetor.android;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.MediaScannerNotifier;
import com.taldetor.android.util.Utils;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {

    /**
     * Assigned by callers; closeLoadingAfterDelay acts only when it is non-null and showing at the
     * time of that call.
     */
    public static ProgressDialog progressDialog = null;

    public static void dumpMemory() {
        // Integer division truncates to whole megabytes, so 5,767,168 bytes logs as 5 and anything
        // under 1 MB logs as 0.
        long heapTotal = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        // Bytes the VM records as allocated outside the Java heap, truncated to megabytes the same
        // way.
        long extTotal = VMRuntime.getRuntime().getExternalBytesAllocated() / 1024 / 1024;
        Log.d(L.LOGTAG, "Memory - heap:" + heapTotal
                + " external:" + extTotal
                + " total:" + (heapTotal + extTotal));
    }

    public static Drawable getDrawable(final Context c, int resId) {
        Log.d(L.LOGTAG, "Utils.getDrawable()");
        return new BitmapDrawable(getBitmap(c, resId));
    }

    public static Bitmap getBitmap(final Context c, int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decodes the pixels rather than only the bounds, and a sample size of 1 means no
        // downscaling.
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        return BitmapFactory.decodeResource(c.getResources(), resId, opts);
    }

    /**
     * Draws mask at the origin onto bitmap itself and returns that same object, so bitmap must be
     * mutable and is changed in place; mask pixels beyond bitmap's bounds are clipped.
     */
    public static Bitmap mergeBitmaps(Bitmap bitmap, Bitmap mask) {

        Canvas canvasOver = new Canvas(bitmap);
        canvasOver.drawBitmap(mask, 0, 0, null);
        return bitmap;

    }

    /**
     * Recolours bitmap in place by drawing it onto its own canvas through a colour filter, so
     * bitmap must be mutable. color must be a form Color.parseColor accepts, such as "#FF0000",
     * otherwise it throws IllegalArgumentException. The default SRC_ATOP paints the tint only
     * where the bitmap already has pixels, leaving transparent areas transparent.
     */
    public static Bitmap applyTint(String color, Bitmap bitmap, PorterDuff.Mode tintMode) {
        if (tintMode == null) {
            tintMode = PorterDuff.Mode.SRC_ATOP;
        }
        int tintColor = Color.parseColor(color);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(tintColor, tintMode);

        Paint p = new Paint();
        p.setColorFilter(filter);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0, 0, p);

        return bitmap;
    }

    public static void gc() {
        Log.d(L.LOGTAG, "Utils.gc()");
        final VMRuntime runtime = VMRuntime.getRuntime();
        // Three rounds of soft-reference collection and synchronous finalization precede
        // System.gc, so objects released by finalizers in one round can be reclaimed in the next.
        runtime.gcSoftReferences();
        runtime.runFinalizationSync();
        runtime.gcSoftReferences();
        runtime.runFinalizationSync();
        runtime.gcSoftReferences();
        runtime.runFinalizationSync();
        System.gc();
    }

    /**
     * Returns the file path resolved by Utils.getRealPathFromURI for the new MediaStore row, or
     * null when inserting or writing throws. A null width or height falls back to the view's
     * current size, which is 0 before layout.
     */
    public static String saveImageToGallery(View view, Context c, Integer width, Integer height, String mime) {

        if (width == null) {
            width = view.getWidth();
        }
        if (height == null) {
            height = view.getHeight();
        }

        if (mime == null) {
            mime = "image/png";
        }

        Log.i(L.LOGTAG, "saveImageToGallery   width= " + width + "  height= " + height);

        // Created outside the try, so a zero width or height makes createBitmap throw to the
        // caller instead of returning null; RGB_565 stores no alpha channel.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        Canvas c2 = new Canvas(b);
        // The view draws at its own size, so a larger bitmap leaves the rest unpainted and a
        // smaller one crops it.
        view.draw(c2);

        ContentResolver cr = c.getContentResolver();

        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "Photo");
        cv.put(MediaStore.MediaColumns.TITLE, "dressup");
        cv.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis());
        // mime is stored only as metadata; the bytes written below are always PNG.
        cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        cv.put(MediaStore.Images.ImageColumns.DESCRIPTION, "from dressup");
        cv.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

        try {
            final Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            final OutputStream os = cr.openOutputStream(uri);
            // PNG is lossless, so the quality value 50 does not change the output.
            b.compress(Bitmap.CompressFormat.PNG, 50, os);
            os.close();
            new MediaScannerNotifier(c, Utils.getRealPathFromURI(uri, c), mime);
            return Utils.getRealPathFromURI(uri, c);

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, such as the UI thread.
     */
    public static void closeLoadingAfterDelay(int millis) {
        if (progressDialog != null && progressDialog.isShowing()) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Reads the static field when the delay ends, so it dismisses whichever dialog
                    // is assigned at that moment.
                    progressDialog.dismiss();

                }
            }, millis);
        }
    }

    public static File writeSdCard(Context c, final String path, final String fileName, final InputStream is, boolean addToUri) {

        File file = null;

        File sdDir = createCustomDir(path, c);

        if (sdDir != null && sdDir.exists() && sdDir.canWrite()) {
            file = new File(sdDir, fileName);

            try {
                // The boolean result is ignored: an existing file is kept and then overwritten
                // from the start by the FileOutputStream below.
                file.createNewFile();
            } catch (IOException e) {
                Log.e(L.LOGTAG, "error creating file", e);
            }

            if (file.exists() && file.canWrite()) {
                FileOutputStream fileOutput = null;

                try {
                    fileOutput = new FileOutputStream(file);

                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;

                    // Copies 1 KB chunks until read returns -1 at end of stream; a read that
                    // returns 0 also ends the loop.
                    while ((bufferLength = is.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }

                } catch (FileNotFoundException e2) {
                    Log.e(L.LOGTAG, "ERROR", e2);
                } catch (IOException e2) {
                    Log.e(L.LOGTAG, "ERROR", e2);
                    // Deleting the partial file and returning null keeps callers from receiving a
                    // truncated copy.
                    file.delete();
                    file = null;
                } finally {
                    if (fileOutput != null) {
                        try {
                            fileOutput.flush();
                            fileOutput.close();
                        } catch (IOException ey) {}
                    }

                    // is is closed only on this path; when the folder or the file is unusable, the
                    // stream stays open for the caller.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ey) {}
                    }
                }

            } else {
                Log.e(L.LOGTAG, "error writing to file");
            }
        } else {
            Log.e(L.LOGTAG, "ERROR, /sdcard path not available");
        }

        if (addToUri && file != null) {
            new MediaScannerNotifier(c, file.getPath(), "image/*");
        }
        return file;
    }

    /**
     * Prepares the folder and file the same way as writeSdCard, then writes bitmap as PNG at
     * quality 100. The File is returned whenever the folder was usable, even if opening or
     * compressing failed.
     */
    public static File saveBitmapToSdCard(String folderPath, final String fileName, Bitmap bitmap, Context c, boolean addToUri) {



        File file = null;

        File sdDir = createCustomDir(folderPath, c);

        if (sdDir != null && sdDir.exists() && sdDir.canWrite()) {
            file = new File(sdDir, fileName);

            try {
                file.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (file.exists() && file.canWrite()) {
                FileOutputStream fos = null;

                try {
                    try {
                        fos = new FileOutputStream(file);
                        // compress reports failure through its boolean result, which is not
                        // checked here.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } finally {

                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
            } else {
                Log.e(L.LOGTAG, "error writing to file");
            }
        } else {
            Log.e(L.LOGTAG, "ERROR, unable to write to /sdcard/");
        }


        if (addToUri && file != null) {
            new MediaScannerNotifier(c, file.getPath(), "image/*");
        }

        return file;
    }

    /**
     * Returns a folder under the external storage root, creating it with any missing parents, or
     * the root itself when folderName is null. It returns null when the root is missing or not
     * writable. mkdirs' result is not checked, so callers test exists and canWrite themselves.
     */
    public static File createCustomDir(String folderName, Context c) {
        File sdDir = Environment.getExternalStorageDirectory();
        File customDir = null;

        if (sdDir.exists() && sdDir.canWrite()) {
            if (folderName != null) {
                customDir = new File(sdDir, folderName);
                customDir.mkdirs();
            } else {
                customDir = sdDir;
            }
        }

        return customDir;
    }

    /**
     * Deletes the direct children of the folder from FileUtils.getFileFromSdCard. listFiles yields
     * null when that path is not a directory, and delete fails without error on non-empty
     * subdirectories, so nested folders remain.
     */
    public static void clearDir(Context c, String folderName) {

        File dir = FileUtils.getFileFromSdCard(folderName, "");
        try {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

}

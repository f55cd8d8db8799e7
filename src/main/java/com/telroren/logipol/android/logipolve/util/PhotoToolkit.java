/*
 * Converts Android bitmaps and views: it draws a View into a new bitmap, scales a bitmap to fit a
 * bounding box, reduces images to pure black and white, and encodes them as PNG bytes. Reduction
 * uses either one global cut-off or a mean taken over a local window. All methods are static and
 * share no state. createBlackAndWhite is the only one that touches disk: it writes two fixed files
 * under Constants.DIR_PVE and hands the work to ConvertirPhoto and PngUtils. Most methods return a
 * new bitmap, while resize hands back its input when either bound is not positive.
 */
package com.telroren.logipol.android.logipolve.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.telroren.logipol.android.logipolve.Constants;
import com.telroren.logipol.android.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class PhotoToolkit {

    private static final String TAG = "PVE_PHOTO_TOOLKIT";

    /**
     * Method to load a View into a bitmap
     **/
    public static Bitmap loadBitmapFromView(View view, int width, int height) {
        // The size comes from the caller, not from the view, so any part of the view outside width
        // by height is clipped.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Draw onto a canvas backed by the bitmap
        Canvas canvas = new Canvas(bmp);

        Drawable bgDrawable = view.getBackground();
        // With no background drawable, the canvas is filled white first, so transparent parts of
        // the view come out white instead of transparent.
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        view.draw(canvas);

        return bmp;
    }

    public static Bitmap resize(Bitmap image, int maxwidth, int maxHeight) {
        int newWidth;
        int newHeight;
        // A bound of zero or less turns scaling off, and the same instance is returned. Otherwise
        // the image is scaled, up or down, to the largest size that fits inside both bounds while
        // keeping its aspect ratio.
        if (maxHeight > 0 && maxwidth > 0) {
            float ratio = (float) image.getWidth() / image.getHeight();
            // A box wider than the image's ratio is limited by height. For example, a 200x400
            // image (ratio 0.5) in a 300x300 box gives 1.0 > 0.5, so the result is 150x300. A
            // 400x200 image (ratio 2.0) takes the else branch and becomes 300x150.
            if (((float) maxwidth / maxHeight) > ratio) {
                newWidth = (int) (maxHeight * ratio);
                newHeight = maxHeight;
            } else {
                newWidth = maxwidth;
                newHeight = (int) (maxwidth / ratio);
            }
            return Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
        }
        return image;
    }

    public static Bitmap bmpToMonochrome(Bitmap bitmap) {

        Bitmap mutableBitmap;
        mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(mutableBitmap);
        ColorMatrix cm = new ColorMatrix();
        // Zero saturation makes R, G and B equal, so the low byte read below (blue) is the grey
        // level.
        cm.setSaturation(0);
        Paint paint = new Paint();
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bitmap, 0, 0, paint);

        int width = mutableBitmap.getWidth();
        int height = mutableBitmap.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = mutableBitmap.getPixel(x, y) & 0xff;
                // The single cut-off is at 128: grey 127 becomes black and 128 becomes white.
                // Fully transparent source pixels read back as 0 and so turn black.
                if (pixel < 128) {
                    mutableBitmap.setPixel(x, y, Color.BLACK);
                } else {
                    mutableBitmap.setPixel(x, y, Color.WHITE);
                }
            }
        }

        return mutableBitmap;
    }

    public static byte[] createBlackAndWhite(Bitmap src) {
        File file = new File(Constants.DIR_PVE + "/sign.png");
        File monochromePng = new File(Constants.DIR_PVE + "/signCopie.png");
        byte[] signMono = null;

        // The bitmap is handed to ConvertirPhoto.savePhoto with the sign.png path, which
        // PngUtils.toMonochrome then reads as its input. Both file names are fixed, so calls that
        // overlap share the same files.
        ConvertirPhoto.savePhoto(file, src);

        try {
            PngUtils.toMonochrome(file, monochromePng);
            signMono = PveToolkit.getByteArrayFromFile(monochromePng);
            // The files are deleted only after the bytes are read. If an IOException is thrown,
            // both deletes are skipped and null is returned.
            file.delete();
            monochromePng.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return signMono;
    }

    public static byte[] getBytesFromBmp(Bitmap bmp) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, and Android ignores the quality value for it, so the 0 does not reduce
        // quality.
        bmp.compress(Bitmap.CompressFormat.PNG, 0, stream);

        return stream.toByteArray();
    }

    public static Bitmap grayScaleToBin(Bitmap bitmap) {
        // The copy is mutable so setPixels can write into it, and the caller's bitmap is left as
        // it was. The low byte of each pixel is then used as its grey level.
        bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int area = width * height;
        int[] pixels = new int[area];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0,
                bitmap.getWidth(),
                bitmap.getHeight());

        //目标图
        int[] targetPixels = new int[area];
        //sum
        int[] integralImage = new int[area];

        //视窗大小
        int windowSize = width / 8;

        int s;
        int x1;
        int y1;
        int x2;
        int y2;
        int top;
        int bottom;
        int position;
        int valueIndex;
        int t;

        //首列求和
        s = 0;
        // Starts the summed-area table: the first column holds running sums down the rows.
        for (position = 0; position < area; position += width) {
            s += pixels[position] & 0xff;
            integralImage[position] = s;
        }

        //列求和
        for (int i = 1; i < width; i += 1) {
            valueIndex = i - windowSize / 2;
            x1 = (i > windowSize) ? i - windowSize : 0;
            int dx = i - x1;
            position = i;
            s = 0;

            for (int j = 0; j < height; j += 1) {

                s += pixels[position] & 0xff;
                // Column i of the table is the left neighbour plus this column's running sum. Each
                // cell then holds the total of every pixel above and to the left of it, inclusive.
                integralImage[position] = integralImage[position - 1] + s;

                // This first pass classifies pixels while the table is still being built. It tests
                // the pixel half a window up and left of (i, j), using a window whose bottom-right
                // corner is (i, j), because columns to the right have no sums yet.
                if (i >= windowSize / 2 && j >= windowSize / 2) {
                    y1 = j - (j < windowSize ? j : windowSize);
                    top = y1 * width;
                    bottom = j * width;

                    t = pixels[valueIndex] & 0xff;
                    int S = integralImage[bottom + i] - integralImage[top + i]
                            - integralImage[bottom + x1] + integralImage[top + x1];
                    // A pixel turns black when it is below 85% of its window's mean. For example,
                    // with 100 pixels summing to 20000 (mean 200), t=160 gives 16000 < 17000, so
                    // black, and t=180 gives 18000, so white.
                    if (t * ((j - y1) * dx) < S * 0.85) {
                        targetPixels[valueIndex] = 0x000000;
                    } else {
                        targetPixels[valueIndex] = 0xffffff;
                    }

                    valueIndex += width;
                }
                position += width;
            }
        }

        // The second pass covers pixels the first could not centre: the right strip of
        // windowSize/2 columns in the upper rows, and every column of the bottom windowSize/2
        // rows. The table is complete by now, so each window is clamped to the image edges.
        for (int j = 0; j < height; j += 1) {
            int startX;
            if (j < height - windowSize / 2) {
                startX = width - windowSize / 2;
                y2 = j + windowSize / 2;
            } else {
                startX = 0;
                y2 = height - 1;
            }

            valueIndex = j * width + startX;
            y1 = j > windowSize / 2 ? j - windowSize / 2 : 0;

            top = y1 * width;
            bottom = y2 * width;
            int dy = y2 - y1;

            for (int i = startX; i < width; i += 1) {
                if (i < windowSize / 2) {
                    x1 = 0;
                } else {
                    x1 = i - windowSize / 2;
                }

                x2 = i + windowSize / 2;
                if (x2 >= width) {
                    x2 = width - 1;
                }

                t = pixels[valueIndex] & 0xff;
                int S = integralImage[bottom + x2] - integralImage[top + x2]
                        - integralImage[bottom + x1] + integralImage[top + x1];
                // Uses the same 85%-of-mean test as the first pass, with the pixel count of the
                // clamped window.
                if (t * ((x2 - x1) * dy) < S * 0.85) {
                    targetPixels[valueIndex] = 0x000000;
                } else {
                    targetPixels[valueIndex] = 0xffffff;
                }

                valueIndex++;
            }

        }

        // The RGB_565 copy has no alpha channel, so the zero alpha byte in 0x000000 and 0xffffff
        // does not matter once the values are stored.
        bitmap.setPixels(targetPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
                bitmap.getHeight());

        return bitmap;
    }

}

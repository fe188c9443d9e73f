/*
 * Converts between compressed image bytes and Android Bitmaps for the shared picture interface.
 * Decoding goes through loadPic and compression through compress, which compressPicture calls with
 * PNG first and JPEG as the fallback. Both static helpers return null instead of throwing when
 * decoding runs out of memory or when both encodings fail.
 */
package com.valtevo.me.client_modules.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.valtevo.me.client_modules.shared.IPictureFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AndroidPictureFactory implements IPictureFactory {

    /**
     * Created lazily by getEmptyPic and then reused for the life of this factory instance.
     */
    private Bitmap emptyPic;

    @Override
    public Object loadPicture(byte[] compressedImageData) {
        return loadPic(compressedImageData);
    }

    public static Bitmap loadPic(byte[] compressedImageData) {
        Bitmap ret = null;
        try {
            // The array must be non-null because its length is read here, and BitmapFactory
            // returns null for bytes it cannot decode.
            ret = BitmapFactory.decodeByteArray(compressedImageData, 0, compressedImageData.length);
        } catch (OutOfMemoryError oom) {
            System.err.println("[AndroidPictureFactory] Caught an OutOfMemory-exception!");
            System.err.println("Memory: " + Runtime.getRuntime().freeMemory() + " free from " + Runtime.getRuntime().totalMemory());
            // TODO
            // - notify user
            // - cleanup memory!
            System.gc();
        }
        return ret;
    }

    @Override
    public Object getEmptyPic() {
        if(emptyPic == null) {
            emptyPic = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            emptyPic.setPixel(0, 0, Color.WHITE);
        }
        return emptyPic;
    }

    @Override
    public byte[] compressPicture(Object realPicture) {
        return compress((Bitmap)realPicture, true);
    }

    @Override
    public boolean canDecodeImageType(byte contentType) {
        // Accepts every content type, so a decoding failure only shows up later as a null from
        // loadPic.
        return true;
    }

    public static byte[] compress(Bitmap picToCompress, boolean isPng) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // use primary compression method.
        if(!picToCompress.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 80, stream)) {
            // Discards any bytes the failed first attempt may have written, so the fallback output
            // is not appended to them.
            stream.reset();
            // fallback:
            if(!picToCompress.compress(isPng ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 80, stream)) {
                System.out.println("(AndroidPictureFactorey) compress image failed. Not stored...");
                return null;
            }
        }
        byte[] bytes = stream.toByteArray();
        try {
            stream.close();
        } catch (IOException e) {
            System.out.println("(AndroidPictureFactorey) compress image failed with IOException!");
            bytes = null;
        }
        return bytes;
    }
}

package com.fenlador.commons;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class BitmapUtils {
    /**
     * A bitmap of the given size covered with the pattern, repeated on both axes.
     */
    public static Bitmap createBitmapWithPattern(Bitmap pattern, int width, int height) {
        // ARGB_8888 keeps the pattern's transparency.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // REPEAT on both axes tiles the pattern from the top-left corner over the whole bitmap.
        paint.setShader(new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        new Canvas(bitmap).drawRect(0, 0, width, height, paint);
        return bitmap;
    }
}

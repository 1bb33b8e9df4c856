package com.jalnotra.ninja_duty_ep1;

import android.graphics.Bitmap;

/**
 * This holds the GL texture id or bitmap of a texture, together with its size, upload flags and name.
 */
public final class TextureData {
    public int[] textureIds = null;
    public Bitmap bitmap = null;
    public int width = 0;
    public int height = 0;
    public int uploadFlags = 0;
    public String name = "";
}

/*
 * Callback that paints a CanvasTexture's content onto its canvas, given the texture's pixel size.
 */
package com.jalnotra.ninja_duty_ep1;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface CanvasRenderer
{
	public void draw(CanvasTexture texture, Canvas canvas, Paint paint, float width, float height);
}

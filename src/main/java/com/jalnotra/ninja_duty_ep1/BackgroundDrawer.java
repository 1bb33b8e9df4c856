package com.jalnotra.ninja_duty_ep1;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

// CanvasRenderer implementation: Renders a white rounded panel with a black outline.
final class BackgroundDrawer
implements CanvasRenderer
{
	final NinjaGLView view;		// reference to the parent view
	
	BackgroundDrawer(NinjaGLView v)
	{
		view = v;
	}

	@Override
	public void draw(CanvasTexture texture, Canvas c, Paint p, float width, float height)
	{
		view.panelBounds.left = 10;
		// Inset 10 pixels on the left and 20 on the right, 1 on top and 2 on the bottom, leaving
		// room for the 4-pixel outline.
		view.panelBounds.right = width - 20;
		view.panelBounds.top = 1;
		view.panelBounds.bottom = height - 2;
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.WHITE);
		c.drawRoundRect(view.panelBounds, 5, 5, p);
		p.setStyle(Paint.Style.STROKE);
		// The outline is drawn after the fill so it stays on top.
		p.setColor(Color.BLACK);
		p.setStrokeWidth(4);
		c.drawRoundRect(view.panelBounds, 5, 5, p);
	}
}

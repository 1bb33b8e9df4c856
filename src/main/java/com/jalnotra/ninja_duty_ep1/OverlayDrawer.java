package com.jalnotra.ninja_duty_ep1;

import android.graphics.Canvas;
import android.graphics.Paint;

// CanvasRenderer implementation: Renders the pause menu panel to the interface.
final class OverlayDrawer
implements CanvasRenderer
{
	final NinjaGLView view;		// reference to the parent view
	
	OverlayDrawer(NinjaGLView v)
	{
		view = v;
	}

	@Override
	public synchronized void draw(CanvasTexture texture, Canvas c, Paint p, float width, float height)
	{
		// Draw the pause menu only while the texture has flag 2 set
		if (texture.hasFlag(2))
		{
			view.pauseMenu.draw(c, p);
		}
	}
}

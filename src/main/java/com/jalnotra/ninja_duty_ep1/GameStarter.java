/*
 * On each draw, builds a collision sweeper over the renderer's opaque objects, initializes the
 * scene and viewport, then loads the level on another thread.
 */
package com.jalnotra.ninja_duty_ep1;

final class GameStarter
implements Renderable
{
	final NinjaGLView view;
	
	GameStarter(NinjaGLView v)
	{
		view = v;
	}
	@Override
	public void draw() 
	{
		view.collisionSweeper = new CollisionSweeper(view.renderer.opaqueObjects);
		view.initScene();
		view.updateViewport(view.getWidth(), view.getHeight());
		
		// Build the level on a separate thread
		new Thread(view.loadLevelTask).start();
	}
}

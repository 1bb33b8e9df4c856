/*
 * Draws 2D content with Android's Canvas into a bitmap and uploads it as an OpenGL ES texture
 * shown on a screen-space quad. createBuffer and loadImage each set up that bitmap and install it
 * as texture slot 0. renderFrame then clears it, lets the attached CanvasRenderer paint into it
 * and uploads it, while the drawText methods paint text straight into it and upload. drawQuad and
 * setOffset place the quad in normalized device coordinates from pixel values. The upload steps
 * use GLES20 calls, so they need the thread that holds the GL context.
 */
package com.jalnotra.ninja_duty_ep1;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

public final class CanvasTexture extends Mesh
{
//------------------------------------------
	Bitmap image = null;
	/**
	 * Bitmap the canvas paints into and that gets uploaded to GL; it is also the bitmap held by
	 * texture slot 0.
	 */
	Bitmap buffer = null;
	
	public int width = 0;
	public int height = 0;
	public float opacity = 1;
	
	/**
	 * Fade progress and length; reset restarts them with a length of 1.5.
	 */
	public float fadeElapsed = 0;
	public float fadeDuration =0;
	
	/**
	 * Chooses how renderFrame prepares the buffer: cleared to transparent when true, filled with
	 * opaque black when false.
	 */
	public boolean clearBackground = true;
	public boolean enabled = false;

	/**
	 * Drawing surface over buffer, created lazily by renderFrame and drawText when null.
	 */
	Canvas canvas = null;
	/**
	 * Painter called by renderFrame; while it is null, renderFrame does nothing.
	 */
	CanvasRenderer renderer = null;

	CanvasTexture(String name)
{
	super(false, false);
	//Define o nome
	this.name = name;
		
	//Define a cor padrão
	color[0] = 1;
	color[1] = 1;
	color[2] = 1;
	color[3] = 1;
}

public final TextureData createBuffer(int width, int height)
{
	int textureW = 2;
	for(int count = 0; count < 12; count++)
	{
		if(textureW * 2 == 1024)
			break;
		else
		{
			if(textureW * 2 > 1024)
			{
				width = textureW;
				break;
			}
			else
				textureW *= 2;
		}
	}
	int textureH = 2;
	for(int count = 0; count < 12; count++)
	{
		if(textureH * 2 == 256)
			break;
		else
		{
			if(textureH * 2 > 256)
			{
				height = textureH;
				break;
			}
			else
				textureH *= 2;
		}
	}
	TextureData t = new TextureData();
	t.name = "interface";
	t.uploadFlags = 1;
	// One-element array that holds the GL texture name; renderFrame and drawText bind textureIds[0].
	t.textureIds = new int[1];
	
	image = null;
	this.width = width;
	this.height = height;	
	// ARGB_8888 keeps an alpha channel, so areas cleared with PorterDuff CLEAR stay transparent in
	// the texture.
	buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	canvas = new Canvas(buffer);
	t.bitmap = buffer;

	// Slot 0 is the one that renderFrame and drawText bind and upload.
	textures[0] = t;
	return t;
}

public final TextureData loadTextureAt(AssetManager manager, int index, String fileName)
{
	TextureData texture = new TextureData();
	texture.name = fileName;
	texture.uploadFlags = 3;
	texture.textureIds = new int[1];
	
	BitmapFactory.Options options = new BitmapFactory.Options();
	options.inScaled = false;
	
	try
	{
		InputStream in = manager.open(fileName, AssetManager.ACCESS_UNKNOWN);
		texture.bitmap = BitmapFactory.decodeStream(in);
		in.close();

		// Unlike loadImage, the bitmap is stored in the chosen slot and no buffer or canvas is
		// made; width and height still follow the last image loaded.
		width = texture.bitmap.getWidth();
		height = texture.bitmap.getHeight();
		
		textures[index] = texture;
		return texture;
	}
	catch(IOException e) {}
	// Null is returned when the asset can't be opened or read.
	return null;
}

public final TextureData loadImage(AssetManager manager, String fileName)
{
	TextureData texture = new TextureData();
	texture.name = fileName;
	texture.uploadFlags = 1;
	texture.textureIds = new int[1];
	
	BitmapFactory.Options options = new BitmapFactory.Options();
	options.inScaled = false;
	
	try
	{
		InputStream in = manager.open(fileName, AssetManager.ACCESS_UNKNOWN);
		image = BitmapFactory.decodeStream(in);
		in.close();
		width = image.getWidth();
		height = image.getHeight();
		
		// Copies the image into a new bitmap of the same size and config, so drawing on buffer
		// leaves image untouched.
		buffer = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
		
		Canvas canvas = new Canvas(buffer);
		canvas.drawBitmap(image, 0, 0, null);
		
		
		texture.bitmap = buffer;
		
		textures[0] = texture;
		return texture;
	}
	catch(IOException e) {}
	return null;
}

public final void reset()
{
	fadeElapsed = 0;
	fadeDuration = 1.5f;
	opacity = 1;
	addFlags(2);
}

public final void drawQuad(float x, float y, float width, float height, float screenWidth, float screenHeight)
{
	// Pixel coordinates with the origin at top-left and y pointing down become device coordinates
	// from -1 to 1 with y pointing up; on an 800x480 screen, x 0, y 0 and size 400x240 give x1 -1,
	// y1 1, x2 0, y2 0, which is the top-left quarter.
	float x1 = (x/screenWidth) * 2 - 1;
	float y1 = (((screenHeight - (y)))/screenHeight) * 2 - 1; 

	float x2 = (x1 + ((width)/screenWidth) * 2);
	float y2 = (y1 - ((height)/screenHeight) * 2); 

	// Vertices run top-left, bottom-left, top-right, bottom-right; texture v is 0 at the top,
	// matching bitmap rows, and the indices form triangles 0-1-2 and 2-1-3.
	setPositions(new float[]{x1, y1, 0.0f, x1, y2, 0.0f, x2, y1, 0.0f, x2, y2, 0.0f});
	setTexCoords(new float[]{0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f});
	setIndices(new short[]{0, 1, 2, 2, 1, 3});
}

public final void setOffset(int x, int y, float screenWidth, float screenHeight)
{
	// translation components of the world matrix
	worldMatrix.values[12] = -x/screenWidth;
	// Unlike x, y is not negated; for example, x 100 on an 800-wide screen stores -0.125.
	worldMatrix.values[13] = y/screenHeight;
}

/**
 * Synchronized, so drawing and uploading a frame happen as one step against other synchronized
 * calls on this object; each call uploads the whole buffer.
 */
public final synchronized void renderFrame(Paint paint)
{
	if(renderer != null)
	{
		if(canvas == null)
			canvas = new Canvas(buffer);

		if(clearBackground)
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		else
			canvas.drawColor(0xFF000000);
		
		renderer.draw(this, canvas, paint, width, height);

		// GLES 2.0 requires clamp-to-edge for textures whose sizes aren't powers of two;
		// texImage2D then copies the buffer into the texture named in textureIds[0].
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0].textureIds[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(buffer), buffer, 0);
	}
}

public final void drawText(String text, float x, float y, Paint paint)
{
	this.opacity = 1;

	if(canvas == null)
		canvas = new Canvas(buffer);

	paint.setAntiAlias(true);
	canvas.drawColor(0, PorterDuff.Mode.CLEAR);

	// image is set only by loadImage; drawing it restores the background picture that the clear
	// above removed.
	if(image != null)
		canvas.drawBitmap(image, 0, 0, null);

	canvas.drawText(text, x, y, paint);
	// Removing the shadow after drawing keeps a shadow set by the caller from carrying over to
	// later uses of the same Paint.
	paint.setShadowLayer(0, 0, 0, 0);
	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0].textureIds[0]);
	GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(buffer), buffer, 0);
}

/**
 * Draws dialogue text over what the canvas already holds, 30 px from the left and vertically
 * centred, then uploads the canvas.
 */
public final void drawText(String text, Paint paint)
{
	if(canvas == null)
		canvas = new Canvas(buffer);

	paint.setAntiAlias(true);
	// The baseline sits a third of the text size below the middle; with height 256 and text size
	// 30, y is 128 + 10 = 138.
	canvas.drawText(text, 30, height / 2 + paint.getTextSize() / 3, paint);
	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0].textureIds[0]);
	GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(buffer), buffer, 0);
}
//------------------------------------------
}

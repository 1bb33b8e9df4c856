/*
 * Builds and manages one textured rectangle mesh. load creates four corner vertices centred on the
 * origin, two triangles and texture coordinates, taking the texture from the shared list or
 * loading and registering it. place and reset then reposition and flag the quad for reuse, and
 * duplicate or copy clone it. The constructor sets extra flag 4096, which makes DrawQueue send the
 * quad straight to the draw list unless extra flag 8192 is also set.
 */
package com.jalnotra.ninja_duty_ep1;

import android.content.res.AssetManager;

/**
 * frameOffsets lists 36 offsets in steps of 32, nine columns along x over four rows along y.
 */
final class TexturedQuad extends Mesh {

	/** Смещения кадров в сетке текстуры */
	public static final int[][] frameOffsets = {
		{  0,  0}, { 32,  0}, { 64,  0}, { 96,  0}, {128,  0}, {160,  0}, {192,  0}, {224,  0}, {256,  0},
		{  0, 32}, { 32, 32}, { 64, 32}, { 96, 32}, {128, 32}, {160, 32}, {192, 32}, {224, 32}, {256, 32},
		{  0, 64}, { 32, 64}, { 64, 64}, { 96, 64}, {128, 64}, {160, 64}, {192, 64}, {224, 64}, {256, 64},
		{  0, 96}, { 32, 96}, { 64, 96},  {96, 96}, {128, 96}, {160, 96}, {192, 96}, {224, 96}, {256, 96}
	};

	/** Состояние */
	public int state = 0;

	/**
	 * Set by load, where it also picks the texture-coordinate layout; layer 3 maps every corner to
	 * (0,0).
	 */
	public int layer = 0;

	private int flags4 = 0;

	public EmptyHolder holder = null;

	float elapsed = 0.0f;

	public float prevFrame = 0.0f;

	/** Текущий кадр */
	public float frame = 0.0f;

	/** Прозрачность */
	float duration = 0.0f;

	/** Размер сеточной текстуры. */
	public float gridSize = 16.0f;

	/**
	 * load sets this to the square root of gridSize, e.g. 4 for a gridSize of 16, while place
	 * overwrites it with 8.
	 */
	public float gridScale = 4.0f;

	/** Локальный масштаб по оси x. */
	public float scaleX = 1.0f;

	/** Локальный масштаб по оси y. */
	public float scaleY = 1.0f;

	/** Смещение по x */
	public float offsetX = 0.0f;

	/** Смещение по y */
	public float offsetY = 0.0f;

	/** Поворот */
	float flightTime = 0.0f;

	/** Локальное преобразование */
	private final Matrix4 transform = new Matrix4();

	/** Цвет */
	public final Vec3 velocity = new Vec3();

	public int variant = 0;

	/** Яркость */
	public float brightness = 1.0f;

// #############################################################################################################################################

	TexturedQuad() {
		this.addExtraFlags(4096);
	}

// -----------------------------------------------------------------------------------

	/** Сброс */
	public final void reset() {
		// Adds flag 2 without clearing other flags and rewinds only elapsed and prevFrame; frame
		// and position stay as they were.
		this.addFlags(2);
		elapsed = 0.0f;
		prevFrame = 0.0f;
	}

	/** Назначение координат расположения и кадра меша */
	public final void place(float x, float y, float z, float velocityZ, int frame) {
		velocity.x = 0;
		velocity.y = 1;
		velocity.z = velocityZ;
		this.frame = frame;
		duration = 1;
		this.gridScale = 8;
		brightness = 1.0f;
		// The world matrix is reset to identity before translating, so any earlier rotation or
		// scale is discarded.
		worldMatrix.setIdentity();
		worldMatrix.setTranslation(x, y, z);
		this.addFlags(2);
		scaleX = 1;
		flightTime = 0;
	}

// -----------------------------------------------------------------------------------

	/** Загрузка квада с текстурой */
	public final void load(
		AssetManager am,
		String name,
		TextureList textures,
		float w,
		float h,
		Vec3 pos,
		ShaderProgram sh,
		int layer,
		float duration,
		int gridSize) {
		float v[] = new float[12];
		float tex[] = new float[8];
		short i[] = new short[6];
		// рисуем из центра
		float left = -w * 0.5f;
		float bottom = -h * 0.5f;
		float right = w * 0.5f;
		float top = h * 0.5f;
		// The radius is the full diagonal, e.g. 5 for a 3 by 4 quad, which is twice the
		// centre-to-corner distance.
		collisionBox.radius = (float)Math.sqrt(w*w + h*h);
		collisionBox.offset[0] = 0;
		collisionBox.offset[1] = 0;
		collisionBox.offset[2] = 0;
		material = sh;
		this.layer = layer;
		this.duration = duration;
		this.gridSize = gridSize;
		this.gridScale = (float)Math.sqrt(gridSize);
		state = 1;
		owner = null;
		localMatrix.setTranslationVector(pos);
		worldMatrix.setTranslationVector(pos);
		// текстура берётся из списка, а если её там нет - загружается
		this.textures[0] = TagParser.findTextureByName(textures, name);
		if (this.textures[0] == null) {
			this.textures[0] = new TextureData();
			this.textures[0].name = TagParser.getFileName(name);
			this.textures[0].bitmap = loadBitmap(am, name, 2, true);
			textures.add(this.textures[0]);
		}
		// вершины
		v[0] = left;	v[1]  = bottom;			v[2]  = 0;
		v[3] = left;	v[4]  = top;			v[5]  = 0;
		v[6] = right;	v[7]  = bottom;			v[8]  = 0;
		v[9] = right;	v[10] = top;			v[11] = 0;
		// координаты текстур
		switch (layer) {
		case 0x03:
			tex[0] = 0.0f;				tex[1] = 0.0f;
			tex[2] = 0.0f;				tex[3] = 0.0f;
			tex[4] = 0.0f;				tex[5] = 0.0f;
			tex[6] = 0.0f;				tex[7] = 0.0f;
			break;
		default:
			tex[0] = 0.0f;				tex[1] = 0.0f;
			tex[2] = 0.0f;				tex[3] = 1.0f;
			tex[4] = 1.0f;				tex[5] = 0.0f;
			tex[6] = 1.0f;				tex[7] = 1.0f;
			break;
		}
		// индексы
		i[0]  = 0;			i[1]  = 1;			i[2]  = 2;
		i[3]  = 2;			i[4]  = 1;			i[5]  = 3;
		this.setPositions(v);
		this.setTexCoords(tex);
		this.setIndices(i);
	}

// -----------------------------------------------------------------------------------

	/** Копирование меша */
	public final TexturedQuad duplicate() {
		// Fields such as flightTime, velocity, brightness, variant and holder are not copied and keep
		// their default values.
		TexturedQuad copy = new TexturedQuad();
		super.copyTo(copy);
		copy.state = state;
		copy.layer = layer;
		copy.flags4 = flags4;
		copy.elapsed = elapsed;
		copy.frame = frame;
		copy.prevFrame = prevFrame;
		copy.duration = duration;
		copy.gridSize = gridSize;
		copy.gridScale = gridScale;
		copy.scaleX = scaleX;
		copy.scaleY = scaleY;
		copy.offsetX = offsetX;
		copy.offsetY = offsetY;
		return copy;
	}

	/** Копирование меша как Mesh. */
	@Override
	public final Mesh copy() {
		// Lets code holding a plain Mesh clone a quad with its TexturedQuad fields included.
		return duplicate();
	}

// #############################################################################################################################################

}

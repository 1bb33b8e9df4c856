/*
 * Loads a vertex shader and a fragment shader from Android assets, compiles them and links them
 * into one GLES 2.0 program. It then stores the program's attribute and uniform locations in
 * public int fields that drawing code reads. Call load on a thread with a current GL context,
 * because every GLES20 call acts on that context. program stays 0 until a link succeeds, and the
 * handles stay -1 until load looks them up.
 */
package com.jalnotra.ninja_duty_ep1;

import android.content.res.AssetManager;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;

public final class ShaderProgram {
	private String vertexAsset = "";	// 頂点シェーダーファイル
	private String fragmentAsset = "";	// フラグメントシェーダーファイル
	
	public int program = 0;		// プログラム
	
	// 各種ハンドル
	public int aPosition = -1;
	public int aColor = -1;
	public int aBlend = -1;
	public int aMatrix = -1;
	public int aNormal = -1;
	public int aTuv = -1;
	public int aTangent = -1;
	public int uPMatrix = -1;
	public int uPVMMatrix = -1;
	public int uPVMatrix = -1;
	public int uLocation12 = -1;
	public int uInvTransWorld = -1;
	public int uWorldMatrixNodes = -1;
	public int uSvColor = -1;
	public int uAmbientMaterial = -1;
	public int uSpecularMaterial = -1;
	public int uDiffuseMaterial = -1;
	public int uSpecularPower = -1;
	public int uLightDirection = -1;
	public int uViewDirection = -1;
	public int uViewPosition = -1;
	public int uLightColor = -1;
	public int uLuminosity = -1;
	public int uShadowProjMatrix = -1;
	public int uShadowMapTex = -1;
	public int uShadowPVMMatrix = -1;
	public int uPhase = -1;
	public int uPrevPhase = -1;
	public int uSide = -1;
	public int uTransparency = -1;
	int unitCount = 0;
	public int[] texLocations = new int[8];

	ShaderProgram() {
		texLocations = new int[8];
		
		// Every texture slot starts unset; load fills only slot 0, from DiffuseTex.
		for (int i = 0; i < 8; i++) {
			texLocations[i] = -1;
		}
	}

	/**
	 * Returns the shader handle, or 0 when compilation fails; the failed shader is deleted. The
	 * info-log length is queried but the log is never read.
	 */
	private static int compileShader(int type, final String source) {
		final int result = GLES20.glCreateShader(type);
		GLES20.glShaderSource(result, source);
		GLES20.glCompileShader(result);
		final int[] compiled = new int[1];
		GLES20.glGetShaderiv(result, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			GLES20.glGetShaderiv(result, GLES20.GL_INFO_LOG_LENGTH, new int[1], 0);
			GLES20.glDeleteShader(result);
			return 0;
		}
		return result;
	}

	/**
	 * Returns false if either asset cannot be opened or read, if glCreateProgram returns 0, or if
	 * the link fails. The asset names are recorded before any of these checks.
	 */
	public final boolean load(AssetManager assetManager, String vShaderFilename, String fShaderFilename) {
		vertexAsset = vShaderFilename;
		fragmentAsset = fShaderFilename;
		
		// 頂点シェーダーの読み込み
		InputStream inputStream;
		byte[] bytes;
		String vertexCode;
		try {
			inputStream = assetManager.open(vShaderFilename, AssetManager.ACCESS_BUFFER);
			// The buffer size comes from available(); an empty asset gives -1, and that
			// NegativeArraySizeException is not an IOException, so it is not caught here.
			bytes = new byte[inputStream.available() - 1];
			inputStream.read(bytes);
			inputStream.close();
			// new String decodes with the platform default charset, which is UTF-8 on Android.
			vertexCode = new String(bytes);
		} catch (IOException e) {
			// 頂点シェーダのオープンに失敗した
			return false;
		}

		// フラグメントシェーダの読み込み
		String fragmentCode;
		try {
			// An IOException here prints a stack trace, unlike the first block, which returns
			// silently.
			inputStream = assetManager.open(fShaderFilename, AssetManager.ACCESS_BUFFER);
			bytes = new byte[inputStream.available() - 1];
			inputStream.read(bytes);
			inputStream.close();
			fragmentCode = new String(bytes);

			// Compilation starts only after both sources are read, so a missing asset creates no
			// GL objects.
			final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexCode);
			final int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentCode);

			// A shader that failed to compile is 0, so the link fails; a failed link deletes the
			// program, leaves program 0 and returns false.
			program = GLES20.glCreateProgram();
			if (program != 0) {
				GLES20.glAttachShader(program, vertexShader);
				GLES20.glAttachShader(program, fragmentShader);
				GLES20.glLinkProgram(program);
				// Attached shaders are only flagged; they go when the program is deleted.
				GLES20.glDeleteShader(vertexShader);
				GLES20.glDeleteShader(fragmentShader);
				final int[] linked = new int[1];
				GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
				if (linked[0] == 0) {
					GLES20.glDeleteProgram(program);
					program = 0;
					return false;
				}
				
				// Attrib変数のアサイン
				aPosition = GLES20.glGetAttribLocation(program, "vPosition");
				aColor = GLES20.glGetAttribLocation(program, "vColor");
				aBlend = GLES20.glGetAttribLocation(program, "vBlend");
				aMatrix = GLES20.glGetAttribLocation(program, "vMatrix");
				aNormal = GLES20.glGetAttribLocation(program, "vNormal");
				aTuv = GLES20.glGetAttribLocation(program, "tuv");
				aTangent = GLES20.glGetAttribLocation(program, "vTangent");
				
				// カスタムuniformsのアサイン
				uPVMMatrix = GLES20.glGetUniformLocation(program, "PVMMatrix");
				uInvTransWorld = GLES20.glGetUniformLocation(program, "InvTransWorld");
				uShadowProjMatrix = GLES20.glGetUniformLocation(program, "ShadowProjMatrix");
				uShadowPVMMatrix = GLES20.glGetUniformLocation(program, "ShadowPVMMatrix");
				uPVMatrix = GLES20.glGetUniformLocation(program, "PVMatrix");
				uPMatrix = GLES20.glGetUniformLocation(program, "PMatrix");
				uWorldMatrixNodes = GLES20.glGetUniformLocation(program, "World_Matrix_Nodes");
				texLocations[0] = GLES20.glGetUniformLocation(program, "DiffuseTex");
				uShadowMapTex = GLES20.glGetUniformLocation(program, "ShadowMapTex");
				uSvColor = GLES20.glGetUniformLocation(program, "svColor");
				uAmbientMaterial = GLES20.glGetUniformLocation(program, "AmbientMaterial");
				uSpecularMaterial = GLES20.glGetUniformLocation(program, "SpecularMaterial");
				uDiffuseMaterial = GLES20.glGetUniformLocation(program, "DiffuseMaterial");
				uSpecularPower = GLES20.glGetUniformLocation(program, "SpecularPower");
				uLightDirection = GLES20.glGetUniformLocation(program, "LightDirection");
				uViewDirection = GLES20.glGetUniformLocation(program, "ViewDirection");
				uViewPosition = GLES20.glGetUniformLocation(program, "ViewPosition");
				uLightColor = GLES20.glGetUniformLocation(program, "LightColor");
				uLuminosity = GLES20.glGetUniformLocation(program, "luminosity");
				uPhase = GLES20.glGetUniformLocation(program, "Phase");
				uPrevPhase = GLES20.glGetUniformLocation(program, "PrevPhase");
				uSide = GLES20.glGetUniformLocation(program, "Side");
				uTransparency = GLES20.glGetUniformLocation(program, "Transparency");
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		
		// true means both assets were read and the program linked.
		return program != 0;
	}

}

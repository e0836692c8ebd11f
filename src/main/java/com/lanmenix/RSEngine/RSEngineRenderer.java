/*
 * Forwards the GLSurfaceView callbacks to NativeInterface and ignores the GL arguments. On each
 * surface creation, including a new one after the GL context is lost, it sets up the resource
 * containers and then initialises the engine with the cache directory path.
 */
package com.lanmenix.RSEngine;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL renderer: hands the resource containers and the caches folder to the engine, then forwards
 * size changes and frames.
 */
public class RSEngineRenderer implements GLSurfaceView.Renderer {
	private Context context;

	public RSEngineRenderer(Context ctx, String packageName) {
		context = ctx;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The containers are set up before nativeInit every time a surface is created.
		NativeInterface.setupResourceContainers();
		NativeInterface.nativeInit(context.getCacheDir().getAbsolutePath());
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		NativeInterface.nativeResize(width, height);
	}

	public void onDrawFrame(GL10 gl) {
		NativeInterface.nativeRender();
	}
}

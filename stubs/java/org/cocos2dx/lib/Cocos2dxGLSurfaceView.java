// Stand-in for the Cocos2d-x engine's GL view. There is no renderer and no GL thread, so
// setRenderMode only keeps the mode.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static Cocos2dxGLSurfaceView sInstance;
	private int mRenderMode = RENDERMODE_CONTINUOUSLY;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		sInstance = this;
	}

	/** The view made last. */
	public static Cocos2dxGLSurfaceView getInstance() {
		return sInstance;
	}

	@Override
	public void setRenderMode(int renderMode) {
		mRenderMode = renderMode;
	}
}

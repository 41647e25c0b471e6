// A stand-in for the cocos2d-android engine (no GL, nothing drawn): the view the director is attached to.
package org.cocos2d.opengl;

import android.content.Context;
import android.view.View;

public class GLSurfaceView extends View {
	public GLSurfaceView(Context context) {
		super(context);
	}
}

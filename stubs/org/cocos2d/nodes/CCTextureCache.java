// A stand-in for the cocos2d-android engine (no GL, nothing drawn): textures by asset path, read for their size only.
package org.cocos2d.nodes;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.cocos2d.opengl.CCTexture2D;

public class CCTextureCache {
	private static final CCTextureCache sharedTextureCache = new CCTextureCache();
	private final HashMap<String, CCTexture2D> textures = new HashMap<String, CCTexture2D>();

	public static CCTextureCache sharedTextureCache() {
		return sharedTextureCache;
	}

	/** The image at path in the assets; a missing one throws. */
	public synchronized CCTexture2D addImage(String path) {
		CCTexture2D texture = textures.get(path);
		if (texture == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			try (InputStream in = CCDirector.sharedDirector().getActivity().getAssets().open(path)) {
				BitmapFactory.decodeStream(in, null, options);
			} catch (IOException e) {
				throw new RuntimeException("cannot load image " + path, e);
			}
			if (options.outWidth <= 0)
				throw new RuntimeException("not an image: " + path);
			texture = new CCTexture2D(options.outWidth, options.outHeight);
			textures.put(path, texture);
		}
		return texture;
	}
}

// A stand-in for the cocos2d-android engine (no GL, nothing drawn): sprite frames by name, read from Apple-style .plist atlases in the assets.
package org.cocos2d.nodes;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cocos2d.config.ccMacros;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.xmlpull.v1.XmlPullParser;

public class CCSpriteFrameCache {
	private static final CCSpriteFrameCache sharedSpriteFrameCache = new CCSpriteFrameCache();
	private final Map<String, CCSpriteFrame> frames = new ConcurrentHashMap<String, CCSpriteFrame>();

	public static CCSpriteFrameCache sharedSpriteFrameCache() {
		return sharedSpriteFrameCache;
	}

	/**
	 * Adds every frame of the atlas: "frames" maps names to dicts with "frame" ("{{x,y},{w,h}}")
	 * and "sourceSize" ("{w,h}"); the texture is metadata's "textureFileName" beside the plist,
	 * else the plist's own name as .png. A missing file throws.
	 */
	public void addSpriteFrames(String plist) {
		Map dict;
		try (InputStream in = CCDirector.sharedDirector().getActivity().getAssets().open(plist)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			parser.nextTag();
			parser.nextTag();
			dict = (Map) readValue(parser);
		} catch (Exception e) {
			throw new RuntimeException("cannot load sprite frames " + plist, e);
		}
		Map metadata = (Map) dict.get("metadata");
		String textureFile = metadata != null ? plist.substring(0, plist.lastIndexOf('/') + 1) + metadata.get("textureFileName")
				: plist.substring(0, plist.lastIndexOf('.')) + ".png";
		CCTexture2D texture = CCTextureCache.sharedTextureCache().addImage(textureFile);
		for (Object o : ((Map) dict.get("frames")).entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			Map f = (Map) entry.getValue();
			float[] r = numbers(f.get("frame")), s = f.containsKey("sourceSize") ? numbers(f.get("sourceSize")) : new float[] { r[2], r[3] };
			frames.put((String) entry.getKey(), new CCSpriteFrame(texture, CGRect.make(r[0], r[1], r[2], r[3]), CGSize.make(s[0], s[1])));
		}
	}

	/** The frame, or null (logged) if no atlas added so far has it. */
	public CCSpriteFrame spriteFrameByName(String name) {
		CCSpriteFrame frame = frames.get(name);
		if (frame == null)
			ccMacros.CCLOGWARNING("CCSpriteFrameCache", "no sprite frame " + name);
		return frame;
	}

	/** Reads the plist value whose start tag the parser is on, and leaves it on its end tag. */
	private static Object readValue(XmlPullParser parser) throws Exception {
		String tag = parser.getName();
		if (tag.equals("dict")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String key = parser.nextText();
				parser.nextTag();
				map.put(key, readValue(parser));
			}
			return map;
		}
		if (tag.equals("array")) {
			ArrayList<Object> list = new ArrayList<Object>();
			while (parser.nextTag() == XmlPullParser.START_TAG)
				list.add(readValue(parser));
			return list;
		}
		if (tag.equals("true") || tag.equals("false")) {
			parser.nextTag();
			return Boolean.valueOf(tag);
		}
		return parser.nextText();
	}

	/** The numbers in a string such as "{{1,2},{3,4}}". */
	private static float[] numbers(Object text) {
		String[] parts = ((String) text).replaceAll("[{}\\s]", "").split(",");
		float[] numbers = new float[parts.length];
		for (int i = 0; i < parts.length; i++)
			numbers[i] = Float.parseFloat(parts[i]);
		return numbers;
	}
}

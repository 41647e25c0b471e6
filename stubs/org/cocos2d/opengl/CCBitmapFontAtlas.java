// A stand-in for the cocos2d-android engine (no GL, nothing drawn): a text label in a bitmap font, sized from the .fnt file's metrics.
package org.cocos2d.opengl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class CCBitmapFontAtlas extends CCSpriteSheet implements CCRGBAProtocol {
	private static final Pattern PAIR = Pattern.compile("(\\w+)=(\"[^\"]*\"|\\S+)");
	private static final HashMap<String, Font> fonts = new HashMap<String, Font>();

	/** What the label needs of a BMFont text file: line height, advance per character, page image. */
	private static class Font {
		float lineHeight;
		String page;
		final HashMap<Integer, Float> advances = new HashMap<Integer, Float>();
	}

	private final Font font;
	private String string_;
	private ccColor3B color_ = ccColor3B.ccc3(255, 255, 255);
	private int opacity_ = 255;

	public static CCBitmapFontAtlas bitmapFontAtlas(String string, String fntFile) {
		return new CCBitmapFontAtlas(string, fntFile);
	}

	public CCBitmapFontAtlas(String string, String fntFile) {
		super(font(fntFile).page);
		font = font(fntFile);
		anchorPoint_ = CGPoint.ccp(0.5f, 0.5f);
		layout(string);
	}

	/** The font file from the assets, read once; a missing one throws. */
	private static synchronized Font font(String fntFile) {
		Font font = fonts.get(fntFile);
		if (font != null)
			return font;
		font = new Font();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(CCDirector.sharedDirector().getActivity().getAssets().open(fntFile)))) {
			for (String line; (line = in.readLine()) != null;) {
				HashMap<String, String> values = new HashMap<String, String>();
				for (Matcher m = PAIR.matcher(line); m.find();)
					values.put(m.group(1), m.group(2).replace("\"", ""));
				if (line.startsWith("common "))
					font.lineHeight = Float.parseFloat(values.get("lineHeight"));
				else if (line.startsWith("page "))
					font.page = fntFile.substring(0, fntFile.lastIndexOf('/') + 1) + values.get("file");
				else if (line.startsWith("char "))
					font.advances.put(Integer.valueOf(values.get("id")), Float.valueOf(values.get("xadvance")));
			}
		} catch (IOException e) {
			throw new RuntimeException("cannot load font " + fntFile, e);
		}
		fonts.put(fntFile, font);
		return font;
	}

	/** Width of the widest line (sum of advances), height of one line height per line. */
	private void layout(String string) {
		string_ = string;
		String[] lines = string.split("\n", -1);
		float width = 0;
		for (String line : lines) {
			float w = 0;
			for (int i = 0; i < line.length(); i++) {
				Float advance = font.advances.get((int) line.charAt(i));
				if (advance != null)
					w += advance;
			}
			width = Math.max(width, w);
		}
		contentSize_ = CGSize.make(width, lines.length * font.lineHeight);
	}

	public void setString(String string) {
		layout(string);
	}

	public String getString() {
		return string_;
	}

	public void setColor(ccColor3B color) {
		color_ = ccColor3B.ccc3(color.r, color.g, color.b);
	}

	public ccColor3B getColor() {
		return ccColor3B.ccc3(color_.r, color_.g, color_.b);
	}

	public void setOpacity(int opacity) {
		opacity_ = opacity;
	}

	public int getOpacity() {
		return opacity_;
	}
}

/*
 * Builds the text panel for an item. The constructor lays out a title label and a detail label,
 * both at half scale. details composes the detail text from the item's slot, wearer heroes, levels
 * and positive stats. create also shrinks the whole node to fit a height, while
 * descriptionWithItem returns it at its natural size.
 */
package com.quarino.battlebow.items;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.CCFormatter;

/**
 * An item's name over its slot, heroes, levels and stats. The text hangs down from the node's
 * origin, so callers place the node at the top-left corner of a panel; the content size is that
 * of the text. Without an item both labels are empty.
 */
public class ItemDescription extends CCNode {
	public CCBitmapFontAtlas titleLabel;
	public CCBitmapFontAtlas detailLabel;

	public ItemDescription(EquippableItem item) {
		titleLabel = CCBitmapFontAtlas.bitmapFontAtlas(item == null ? "" : item.name, "GentiumGunnar30.fnt");
		detailLabel = CCBitmapFontAtlas.bitmapFontAtlas(item == null ? "" : details(item), "GentiumGunnar20.fnt");
		titleLabel.setScale(0.5f);
		detailLabel.setScale(0.5f);
		titleLabel.setAnchorPoint(CGPoint.ccp(0, 1));
		detailLabel.setAnchorPoint(CGPoint.ccp(0, 1));
		// The labels report unscaled sizes, so each height is halved to match setScale(0.5f), and
		// the detail label starts exactly where the title ends.
		float titleHeight = titleLabel.getContentSize().height * 0.5f;
		detailLabel.setPosition(CGPoint.ccp(0, -titleHeight));
		titleLabel.setColor(GunnarExtensions.COLOR_TEXT);
		detailLabel.setColor(GunnarExtensions.COLOR_TEXT);
		addChild(titleLabel, 0);
		addChild(detailLabel, 0);
		// Width is the wider label at half scale and height is the two halved heights stacked; for
		// example, labels 300 and 240 wide give 150, and heights 60 and 80 give 30 + 40 = 70.
		setContentSize(CGSize.make(0.5f * Math.max(titleLabel.getContentSize().width, detailLabel.getContentSize().width),
				titleHeight + detailLabel.getContentSize().height * 0.5f));
	}

	/**
	 * Scaled down when taller than maxHeight.
	 */
	public static ItemDescription create(EquippableItem item, int maxHeight) {
		ItemDescription description = new ItemDescription(item);
		// For example, a 70-high description with maxHeight 50 is scaled by about 0.71; setScale
		// leaves the content size as it is, so callers must allow for the node's scale.
		if (description.getContentSize().height > maxHeight)
			description.setScale(maxHeight / description.getContentSize().height);
		return description;
	}

	public static ItemDescription descriptionWithItem(EquippableItem item) {
		return new ItemDescription(item);
	}

	private static String details(EquippableItem item) {
		String heroes = "";
		int heroCount = 0;
		for (int hero = 1; hero <= 4; hero++) {
			if ((item.heroes & ItemData.heroFlag(hero)) != 0) {
				// heroCount is tested before it is incremented, so only the second and later names
				// get a comma in front.
				heroes += (heroCount++ == 0 ? "" : ", ") + GameState.capitalizedHeroTypeName(hero);
			}
		}
		// Only positive stats appear; primaryDamage is printed plain and damage with a plus sign.
		String stats = "";
		if (item.primaryDamage > 0)
			stats += CCFormatter.format("Damage %d  ", item.primaryDamage);
		if (item.damage > 0)
			stats += CCFormatter.format("Damage +%d  ", item.damage);
		if (item.armor > 0)
			stats += CCFormatter.format("Armor +%d  ", item.armor);
		if (item.health > 0)
			stats += CCFormatter.format("Health +%d", item.health);
		// An item all four heroes may wear shows "All" instead of the list; trim drops the two
		// spaces left after the last stat, and with no positive stats the third line is empty.
		return CCFormatter.format("%s (%s)\nLevel %d, needs level %d\n%s", GameState.equipSlotName(item.type),
				heroCount == 4 ? "All" : heroes, item.level, item.requiredLevel, stats.trim());
	}
}

/*
 * Builds the options screen of the loadout menu. It has a stone background, a title, two volume
 * sliders, and a column of buttons for tutorials, damage numbers, aiming control and credits. The
 * constructor calls addBackground, which also adds the title and controls and turns on touches, so
 * the sliders list and the button fields are filled before any touch arrives. Touch began and
 * moved events go to handleTouch, which updates the first visible slider under the finger. Touch
 * ended reads the soundSliderTouched flag that handleTouch sets. The toggle buttons flip boolean
 * settings in the shared game state, and refreshToggleLabels then rewrites the button captions
 * from those settings.
 */
package com.quarino.battlebow.loadout;

import android.view.MotionEvent;

import com.chartboost.sdk.Chartboost;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.hudelements.SegmentedSlider;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.menu.BakedScreenScene;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class OptionsSubView extends CCLayer implements MenuConfirmProtocol {
	CCLabelBMFont titleLabel;
	MenuItemWithLabel activateButton;
	MenuItemWithLabel inverseAimingButton;
	MenuItemWithLabel damageButton;
	/**
	 * Holds the music and sound sliders in the order they were created. handleTouch walks it from
	 * the front and stops at the first hit.
	 */
	ArrayList sliders;
	/**
	 * Set by handleTouch when the sound slider is hit. It is cleared when another slider is hit or
	 * when the touch ends.
	 */
	boolean soundSliderTouched;

	public OptionsSubView() {
		addBackground();
	}

	public static OptionsSubView create() {
		return new OptionsSubView();
	}

	/**
	 * Builds the whole view, not just the background. The background goes in at z 0 so the title
	 * and controls, added afterwards at z 3 and 5, draw on top of it.
	 */
	private void addBackground() {
		CGSize s = CCDirector.sharedDirector().winSize();

		CCSprite background = CCSprite.sprite("Shop/stone_background.png");
		background.setAnchorPoint(CGPoint.ccp(0, 0));
		background.setPosition(CGPoint.ccp(0, 0));
		background.setScale(1 * GameState.sharedInstance().getScale());
		if(GameState.sharedInstance().isIPad()) {
            // On tablets a fixed scale of 2.4 replaces the game-state scale.
            background.setScale(2.4f);
        }

        // Only the vertical scale follows the screen: it is the screen height divided by 428, for
        // example about 0.75 for a 320-high window. The horizontal scale stays as set above.
        background.setScaleY((float) (s.height / 428.0) * 1);

		addChild(background, 0, 7);
		addTitle();
		addOptionControls();

		setIsTouchEnabled(true);
	}

	@Override
	public void onConfirm(Map confirmEvent) {
		((Integer) confirmEvent.get("kConfirmEventIndex")).intValue();
	}

    /**
     * Converts the touch location to GL coordinates, with the origin at the bottom left. It
     * ignores touches inside the top band of height menuHeight, which belongs to the loadout menu.
     */
    public void handleTouch(CGPoint location) {
		CGPoint pos = CCDirector.sharedDirector().convertToGL(location);
		CGSize s = CCDirector.sharedDirector().winSize();

        float yOffset = GameState.sharedInstance().loadoutLayer.menuHeight;

		if (pos.y < s.height - yOffset) {
			for (Iterator it = sliders.iterator(); it.hasNext();) {
				SegmentedSlider currentSlider = (SegmentedSlider) it.next();
				CGRect touchBox = currentSlider.getBoundingBox();
				// The box origin is replaced with the slider's world-space origin so the box can
				// be tested against the converted touch point. The box size stays as
				// getBoundingBox reported it.
				touchBox.origin = currentSlider.convertToWorldSpace(0, 0);

				if (CGRect.containsPoint(touchBox, pos)) {
					if (currentSlider.getVisible()) {
						currentSlider.updateFromTouch(pos);
						MyAudioEngine.sharedEngine().playSuccessSound();

						if (currentSlider.settingKey
								.equalsIgnoreCase("kSettingSoundVolume")) {
							soundSliderTouched = true;

							// On devices without sound support, the sound slider is pushed back to
							// 0 and the stored setting is written as a Double 0.
							if (!MyAudioEngine.sharedEngine().isSoundSupported) {
								currentSlider.setSliderValue(0f);
								GameState
										.sharedInstance()
										.getSettings()
										.put(currentSlider.settingKey,
												Double.valueOf(0));
							}

						} else {
							soundSliderTouched = false;
						}
						// Only one slider handles a given touch.
						break;
					}
				}

			}
		}

	}

	public void addTitle() {
		CGSize s = CCDirector.sharedDirector().winSize();

		// The title is anchored at its top centre and hangs just below the loadout menu bar.
		titleLabel = CCLabelBMFont.create("OPTIONS", "GentiumGunnarShadow30.fnt");
		titleLabel.setScale(1 * GameState.sharedInstance().getScale());
		titleLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
		titleLabel.setPosition(CGPoint.ccp(s.width / 2, s.height
				- GameState.sharedInstance().loadoutLayer.menuHeight));
		titleLabel.setColor(GunnarExtensions.WHITE);
		addChild(titleLabel, 3);
	}

	public void addOptionControls() {
		CGSize s = CCDirector.sharedDirector().winSize();

		float labelScaleMultiplier = .6f;
		// Controls are laid out down the right edge from this pivot, which is 34 scaled units in
		// from the right and 50 scaled units below the menu bar. Each control's right edge sits on
		// the pivot x, because its position is x minus its scaled width. Each caption is anchored
		// on its right at the control's left edge.
		CGPoint positionPivot = CGPoint.ccp(s.width - 34
				* GameState.sharedInstance().getScale(), s.height - 50
				* GameState.sharedInstance().getScale()
				- GameState.sharedInstance().loadoutLayer.menuHeight);

		sliders = new ArrayList(3);

		// music volume
		SegmentedSlider musicSlider = SegmentedSlider.create("kSettingMusicVolume", "HUD/simple_frame.png", 1);
		musicSlider.setScale(0.8f * GameState.sharedInstance().getScale());
		musicSlider.setAnchorPoint(CGPoint.ccp(0, 0));
		musicSlider.setPosition(CGPoint.ccp(positionPivot.x
				- musicSlider.contentSize().width * musicSlider.scaleX(),
				positionPivot.y - musicSlider.contentSize().height
						* musicSlider.scaleY()));
		sliders.add(musicSlider);
		addChild(musicSlider, 3);

		CCLabelBMFont label = CCLabelBMFont.create("Music Volume: ",
				"GentiumGunnar20.fnt");
		label.setAnchorPoint(CGPoint.ccp(1, 1));
		label.setScale(labelScaleMultiplier
				* GameState.sharedInstance().getScale());
		// The caption's top is half a slider height below the row's reference y. Because the
		// slider spans from its reference y down one scaled height, this lines the caption up with
		// the slider's middle.
		label.setPosition(CGPoint.ccp(musicSlider.getPosition().x, positionPivot.y
				- (0.5f * musicSlider.contentSize().height * musicSlider
						.scaleY())));
		addChild(label, 2 + 3);

		// sound volume
		CGPoint p = CGPoint.ccpAdd(positionPivot, CGPoint.ccp(0, -1
				* musicSlider.contentSize().height * musicSlider.scaleY()));

		SegmentedSlider soundSlider = SegmentedSlider.create("kSettingSoundVolume", "HUD/simple_frame.png", 1);
		soundSlider.setScale(0.8f * GameState.sharedInstance().getScale());
		soundSlider.setAnchorPoint(CGPoint.ccp(0, 0));
		// The sound row sits one scaled slider height below the music row.
		soundSlider.setPosition(CGPoint.ccp(
				p.x - soundSlider.contentSize().width * soundSlider.scaleX(),
				p.y - musicSlider.contentSize().height * musicSlider.scaleY()));
		sliders.add(soundSlider);
		addChild(soundSlider, 3);

		label = CCLabelBMFont.create("Sound FX Volume: ", "GentiumGunnar20.fnt");
		label.setAnchorPoint(CGPoint.ccp(1, 1));
		label.setScale(labelScaleMultiplier
				* GameState.sharedInstance().getScale());
		label.setPosition(CGPoint.ccp(soundSlider.getPosition().x, p.y
				- (0.5f * soundSlider.contentSize().height * soundSlider
						.scaleY())));
		addChild(label, 2 + 3);

		// tutorials on/off
		p = CGPoint.ccpAdd(p, CGPoint.ccp(0, -1.5f
				* soundSlider.contentSize().height * soundSlider.scaleY()));
		// Buttons are anchored at the top left, so p.y is their top edge. Their captions drop only
		// a quarter of the button height, and each following row moves p down by 1.4 button
		// heights.
		activateButton = MenuItemWithLabel.itemWithLabel(CCLabelBMFont.create("Enable",
				"GentiumGunnar19.fnt"), "Shop/side_button_bright.png", this,
				"toggleActivateButton");
		activateButton
				.setScale(labelScaleMultiplier
						* GameState.sharedInstance().getScale());
		activateButton.setAnchorPoint(CGPoint.ccp(0, 1));
		activateButton.setPosition(CGPoint.ccp(p.x
				- (activateButton.contentSize().width * activateButton
						.scaleX()), p.y));

		label = CCLabelBMFont.create("Display Tutorials: ", "GentiumGunnar20.fnt");
		label.setAnchorPoint(CGPoint.ccp(1, 1));
		label.setScale(labelScaleMultiplier
				* GameState.sharedInstance().getScale());
		label.setPosition(CGPoint.ccp(activateButton.getPosition().x, p.y
				- (0.25f * activateButton.contentSize().height * activateButton
						.scaleY())));
		addChild(label, 2 + 3);

		// damage visible yes/no
		p = CGPoint.ccpAdd(p, CGPoint.ccp(0, -1.4f
				* activateButton.contentSize().height * activateButton
				.scaleY()));
		damageButton = MenuItemWithLabel.itemWithLabel(CCLabelBMFont.create("ON",
				"GentiumGunnar19.fnt"), "Shop/side_button_bright.png", this,
				"toggleShowDamageButton");
		damageButton.setScale(labelScaleMultiplier
				* GameState.sharedInstance().getScale());
		damageButton.setAnchorPoint(CGPoint.ccp(0, 1));
		damageButton.setPosition(CGPoint.ccp(
				p.x - (damageButton.contentSize().width * damageButton.scaleX()),
				p.y));

		label = CCLabelBMFont.create("Display Damage Numbers: ",
				"GentiumGunnar20.fnt");
		label.setAnchorPoint(CGPoint.ccp(1, 1));
		label.setScale(labelScaleMultiplier
				* GameState.sharedInstance().getScale());
		label.setPosition(CGPoint.ccp(damageButton.getPosition().x, p.y
				- (0.25f * damageButton.contentSize().height * damageButton
						.scaleY())));
		addChild(label, 2 + 3);

		// inverse aiming on/off
		p = CGPoint.ccpAdd(p, CGPoint.ccp(0, -1.4f
				* damageButton.contentSize().height * damageButton.scaleY()));
		inverseAimingButton = MenuItemWithLabel.itemWithLabel(CCLabelBMFont.create("SIDEWAYS",
				"GentiumGunnar19.fnt"), "Shop/side_button_bright.png", this,
				"toggleInverseAimingButton");
		inverseAimingButton.setScale(labelScaleMultiplier
				* GameState.sharedInstance().getScale());
		inverseAimingButton.setAnchorPoint(CGPoint.ccp(0, 1));
		inverseAimingButton.setPosition(CGPoint.ccp(p.x
				- (inverseAimingButton.contentSize().width * inverseAimingButton
						.scaleX()), p.y));
		// Scales only the caption inside the button, on top of the button's own scale.
		inverseAimingButton.label.setScale(0.9f);

		label = CCLabelBMFont.create("Lower Aiming Control: ", "GentiumGunnar20.fnt");
		label.setAnchorPoint(CGPoint.ccp(1, 1));
		label.setScale(labelScaleMultiplier
				* GameState.sharedInstance().getScale());
		label.setPosition(CGPoint.ccp(inverseAimingButton.getPosition().x, p.y
				- (0.25f * inverseAimingButton.contentSize().height * inverseAimingButton
						.scaleY())));
		addChild(label, 2 + 3);

		// credits
		p = CGPoint.ccpAdd(p, CGPoint.ccp(0, -1.4f
				* inverseAimingButton.contentSize().height
				* inverseAimingButton.scaleY()));
		MenuItemWithLabel item = MenuItemWithLabel.itemWithLabel(CCLabelBMFont.create("Credits",
				"GentiumGunnar19.fnt"), "Shop/side_button_bright.png", this,
				"showCreditsButton");
		item.setScale(labelScaleMultiplier
				* GameState.sharedInstance().getScale());
		item.setAnchorPoint(CGPoint.ccp(0, 1));
		item.setPosition(CGPoint.ccp(
				p.x - (item.contentSize().width * item.scaleX()), p.y));

		p = CGPoint.ccpAdd(p, CGPoint.ccp(1.4f * item.contentSize().width
				* item.scaleX() * -1, 0));

		// menu holding the buttons
		final CCMenu menu = CCMenu.menu(activateButton, damageButton, item,
				inverseAimingButton);
		// The menu sits at the origin, so the item positions computed above stay in this layer's
		// coordinates. The sliders are not in the menu; they get their touches through
		// handleTouch.
		menu.setPosition(CGPoint.ccp(0, 0));
		menu.setAnchorPoint(CGPoint.ccp(0, 0));
		addChild(menu, 3 + 2, 6);

		// Must run after damageButton and inverseAimingButton exist, because refreshToggleLabels
		// writes to both of them.
		refreshToggleLabels();
	}

	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		// Uses the raw event coordinates; handleTouch does the GL conversion.
		CGPoint location = CGPoint.ccp(event.getX(), event.getY());

		handleTouch(location);

		return true;
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		// A success sound plays at the end of every touch, whether or not a slider was hit.
		MyAudioEngine.sharedEngine().playSuccessSound();
		if (soundSliderTouched) {
			int group = 0;
			// After the sound slider is released, a sample effect plays in group 0 so the new
			// volume can be heard.
			MyAudioEngine.sharedEngine().playEffect("SoundFX/RageEffect.wav",
					group);
			soundSliderTouched = false;

			// Without sound support, an info scene with one OK button is also pushed to explain
			// the missing sound.
			if (!MyAudioEngine.sharedEngine().isSoundSupported) {
				ArrayList buttons = new ArrayList();
				int eventIndex = -1;

				buttons.add("OK");
				BakedScreenScene screen = InfoLayer.createInfoScene(
						"Sound effects are not supported" + "\n"
								+ "on this device. Please use Android" + "\n"
								+ "version 3.0 or higher.",
						GameState.sharedInstance().loadoutLayer,
						eventIndex, this);
				((ConfirmLayer) screen.layer).addButtons(buttons);
				((ConfirmLayer) screen.layer).addHeading("Sorry!");
				CCDirector.sharedDirector().pushScene(screen);
			}
		}

		return true;
	}

	@Override
	public boolean ccTouchesMoved(MotionEvent event) {
		CGPoint location = CGPoint.ccp(event.getX(), event.getY());

		handleTouch(location);

		return true;
	}

	/**
	 * Reads both settings as Boolean objects. Both keys must be present with Boolean values, or
	 * the cast or the unboxing throws.
	 */
	public void refreshToggleLabels() {
		String toggle = "OFF";
		if (((Boolean) GameState.sharedInstance().getSettings().get(
				"kSettingDisplayDamageNumbers")).booleanValue()) {
			toggle = "ON";
		}
		damageButton.label.setString(NSString.stringWithFormat("%s", toggle));

		toggle = "Standard";
		if (((Boolean) GameState.sharedInstance().getSettings().get(
				"kSettingInverseAiming")).booleanValue()) {
			toggle = "Inverse";
		}
		inverseAimingButton.label.setString(NSString.stringWithFormat("%s", toggle));
	}

	public void moreButton(Object sender) {
		// Shows the more-apps screen of the shared ad SDK instance.
		Chartboost.sharedChartboost().showMoreApps();
	}

	@Override
	public void onEnter() {
		super.onEnter();
		// Paired with hideAd in onExit, so each visit to this view sets the ad state on entry and
		// clears it on exit.
		GameState.sharedInstance().setAdVisibility(0);
	}

	@Override
	public void onExit() {
		super.onExit();
		GameState.sharedInstance().hideAd();
	}

	/**
	 * Pushes an info scene holding the credit text, a separate label centred at 76% of the screen
	 * height, a heading and one OK button. The eventIndex of -1 is passed to the info layer with
	 * this view as the confirm handler.
	 */
	public void showCreditsButton(Object sender) {
		ArrayList buttons = new ArrayList();
		int eventIndex = -1;

		buttons.add("OK");
		BakedScreenScene screen = InfoLayer
				.createInfoScene(
						NSString
								.stringWithFormat("-Artwork by-" + "\n" + "Lin Wei Chong" + "\n"
										+ "Jonas Albrecht" + "\n" + "\n"
										+ " -Music by-" + "\n"
										+ "Jonas Albrecht" + "\n" + "\n"
										+ "-Testers-" + "\n"
										+ "Lin, Sabine Krause, Lena Hoffmann," + "\n"
										+ "Peter Vogel, Dieter Albrecht," + "\n"
										+ "Tobias Brandt, Stefan Richter," + "\n"
										+ "Anke Krause, Kevin Park" + "\n"
										+ "\n" + "-Special Thanks to-" + "\n"
										+ "Sabine, Lin, Dieter, Clara"),
						GameState.sharedInstance().loadoutLayer,
						eventIndex, this);
		CCLabelBMFont gameByLabel = CCLabelBMFont
				.create("-A Game by-" + "\n" + "Jonas Albrecht",
						"GentiumGunnar30.fnt");
		gameByLabel.setScale(0.75f
				* GameState.sharedInstance().getScale());
		CGSize s = CCDirector.sharedDirector().winSize();
		gameByLabel.setColor(ccColor3B.ccc3(220, 220, 220));
		((InfoLayer) screen.layer).setInfoNode(gameByLabel);
		((InfoLayer) screen.layer).infoNode.setPosition(CGPoint.ccp(s.width / 2,
				s.height * 0.76f));
		((InfoLayer) screen.layer).addHeading("CREDITS");
		((ConfirmLayer) screen.layer).addButtons(buttons);
		CCDirector.sharedDirector().pushScene(screen);
	}

	public void toggleActivateButton(Object sender) {
		// Sets the shown-tutorials value to 0 and then confirms with an info scene. The Enable
		// caption itself never changes.
		GameState.sharedInstance().setTutorialsShown(0);

		ArrayList buttons = new ArrayList();
		int eventIndex = -1;

		buttons.add("OK");
		BakedScreenScene screen = InfoLayer.createInfoScene(
				"Tutorials are now enabled.",
				GameState.sharedInstance().loadoutLayer, eventIndex,
				this);
		((ConfirmLayer) screen.layer).addButtons(buttons);
		((ConfirmLayer) screen.layer).addHeading("Options");
		CCDirector.sharedDirector().pushScene(screen);
	}

	public void toggleInverseAimingButton(Object sender) {
		// Flips the stored Boolean, which is autoboxed back into the map, then re-reads the
		// captions so the button shows Standard or Inverse.
		GameState.sharedInstance().getSettings()
				.put("kSettingInverseAiming",
						!((Boolean) GameState.sharedInstance().getSettings()
								.get("kSettingInverseAiming")).booleanValue());
		refreshToggleLabels();
	}

	public void toggleShowDamageButton(Object sender) {
		// Flips the damage-numbers flag the same way, so the button caption alternates between ON
		// and OFF.
		GameState.sharedInstance().getSettings()
				.put("kSettingDisplayDamageNumbers",
						!((Boolean) GameState.sharedInstance().getSettings()
								.get("kSettingDisplayDamageNumbers"))
								.booleanValue());
		refreshToggleLabels();
	}
}

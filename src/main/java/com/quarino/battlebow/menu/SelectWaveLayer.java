package com.quarino.battlebow.menu;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.labels.CCLabelBMFont;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

/**
 * Offers wave choices in steps of ten. The tag of the tapped button is reported as the answer, and
 * Cancel reports 0.
 */
public class SelectWaveLayer extends BakedScreenLayer {
	
	// Unique identifier for the presentation scene
	public int eventTag;
	
	// Current event from mission for saving results
	int eventIndex;
	
	// Object that implements confirm callback 
	MenuConfirmProtocol listener;

	
	/**
	 * Standard constructor
	 */
	public SelectWaveLayer(int waves, int currentWave, CCLayer whiteMenu, int eventIndex)
	{
		// This must run before setUp, which adds the title and buttons to this layer.
		super(whiteMenu);
		// The listener is still null here. createScene sets it only after construction, so a layer
		// built only through create never reports a choice.
		setUp(waves, currentWave, whiteMenu, eventIndex);
	}
	
	/**
	 * Instantiates a SelectWaveLayer
	 * @param waves Highest wave reached
	 * @param currentWave Wave to highlight
	 */
	public static SelectWaveLayer create(int waves, int currentWave, CCLayer whiteMenu, int eventIndex) {
		return new SelectWaveLayer(waves, currentWave, whiteMenu, eventIndex);
	}
	
	/**
	 * Encapsulate instantiation in CCScene, include listener class reference
	 * @param waves Highest wave reached
	 * @param currentWave Wave to highlight
	 * @param listener Class that implements results handling
	 * @return CCScene with a SelectWaveLayer initialized with listener
	 */
	public static CCScene createScene(int waves, int currentWave, CCLayer whiteMenu, int eventIndex, MenuConfirmProtocol listener) {
		// Create our layer
		SelectWaveLayer layer = SelectWaveLayer.create(waves, currentWave, whiteMenu, eventIndex);
		
		// Add listener
		layer.listener = listener;
		
		// Create an CCScene to hold it
		BakedScreenScene scene = BakedScreenScene.create();
		
		// Add layer to scene
		scene.layer = layer;
		
		// Retain a reference to it
		scene.addChild(layer, 1, 100);
		
		// Return scene
		return scene;
	}
	
	/**
	 * Set up the Select Wave Layer
	 * @param waves Highest wave reached
	 * @param currentWave Wave to highlight
	 */
	private void setUp(int waves, int currentWave, CCLayer whiteMenu, int eventIndex) 
	{
		// Play the drum sound
		MyAudioEngine.sharedEngine().playEffect("SoundFX/BattlebowBassDrumQuick.wav", 3);
	
		// Enable touches for layer
		this.setIsTouchEnabled(true);
		
		// Store the event index associated with this menu
		this.eventIndex = eventIndex;
		
		addTitle("Select Wave");
		
		layoutWaveButtons(waves, currentWave);
	}
	
	/**
	 * Example with waves 27: (int)(2.7 + 1) = 3 buttons, and 27 % 10 = 7 >= 5 adds 5 to the last
	 * one. The buttons read 1, 10 and 25. With waves 23 they read 1, 10 and 20.
	 */
	public void layoutWaveButtons(int waves, int currentWave) 
	{
		// Determine number of wave buttons to offer
		int nrOfWaves = (int) (waves / 10f + 1);
		
		// Check if we should also insert the final wave at the end
		int finalWave = waves % 10 >= 5 ? 1 : 0;
		
		// Create buttons
		ArrayList<MenuItemWithLabel> menuItemLabels = new ArrayList<MenuItemWithLabel>(4);
		// Padding scales with the device, like the buttons, so the gaps keep their proportion.
		CGPoint padding = CGPoint.ccp(30f * GameState.sharedInstance().getScaleForDevice(),
				30f * GameState.sharedInstance().getScaleForDevice());
		CGPoint position = CGPoint.ccp(0, 0);
		MenuItemWithLabel item;
		
		for (int i = 0; i < nrOfWaves; i++) 
		{
			int itemWaves = 10 * i;
			
			// Substitute the first item with one
			if (i == 0)
				itemWaves = 1;
			
			// Substitute the last one with final wave, unless it is the first
			if (i > 0 && i == nrOfWaves - 1 && finalWave == 1)
				itemWaves = itemWaves + 5;
			
			item = MenuItemWithLabel.itemWithLabel(
					CCLabelBMFont.create(CCFormatter.format("%d", itemWaves), "GentiumGunnar20.fnt"),
					"Shop/ammo_plate.png",
					this,
					"confirmCallback");
			menuItemLabels.add(item);
			// The tag carries the wave number that confirmCallback reports. Wave tags are always
			// at least 1, so they never clash with the Cancel tag 0.
			item.setTag(itemWaves);
			item.setScaleX(.5f * GameState.sharedInstance().getScaleForDevice());
			item.setScaleY(.5f * GameState.sharedInstance().getScaleForDevice());
			item.label.setColor(GunnarExtensions.WHITE);
			item.label.setAnchorPoint(CGPoint.ccp(.5f, .5f));
			item.setPosition(position);

			// Check if item is the same wave
			if (currentWave > 0 && i == (int) (currentWave / 10f))
			{
				// This uses the same truncation as the button index. currentWave 14 highlights
				// button i = 1, which shows 10.
				item.setColor(GunnarExtensions.SIENNA);
			}
			
			// Check if it is the last item
			if (i == nrOfWaves - 1) {
				// This is set after the sienna highlight, so the last button stays golden even
				// when it holds the current wave.
				item.setColor(GunnarExtensions.GOLDEN);
			}
			
			// Start a new row after every four buttons
			if ((i + 1) % 4 == 0 && i + 1 < nrOfWaves)
				position = CGPoint.ccp(0, position.y - item.getContentSize().height * item.getScaleY() - padding.y);
			else
				position = CGPoint.ccp(position.x + item.getContentSize().width * item.getScaleX() + padding.x, position.y);				
		}
		
		// Collect the buttons in a menu
		CCMenu menu = CCMenu.menu();
		
		for (MenuItemWithLabel it : menuItemLabels) {
			menu.addChild(it, 1);
		}
	
		// The grid size is taken from the first button, with all buttons assumed to be the same
		// size, and a row holds up to four. With waves >= 0 there is at least one button, so get(0)
		// does not throw. Example: three buttons 100 wide at scale .5 with padding 30 give a width
		// of 3 × (50 + 30) = 240.
		item = menuItemLabels.get(0);
		CGSize menuSize = CGSize.make(
				MathLib.min(nrOfWaves, 4) * (item.getContentSize().width * item.getScaleX() + padding.x),
				(item.getContentSize().height * item.getScaleY() + padding.y) * 2f);

		CGSize winSize = CCDirector.sharedDirector().winSize();

		// Add a cancel button below the wave buttons
		item = MenuItemWithLabel.itemWithLabel(
				CCLabelBMFont.create("Cancel", "GentiumGunnar19.fnt"),
				"Shop/side_button_bright.png",
				this,
				"confirmCallback");
		item.setScale(.6f * GameState.sharedInstance().getScaleForDevice());
		item.setAnchorPoint(CGPoint.ccp(.5f, .5f));
		// The button is centred under the grid width, 1.3 grid heights below the menu origin.
		item.setPosition(CGPoint.ccp(menuSize.width / 2f, - menuSize.height * 1.3f));
		// Tag 0 marks Cancel, because no wave button has tag 0.
		item.setTag(0);
		menu.addChild(item, 1);

		// Position in middle of screen
		menu.setPosition(CGPoint.ccp(winSize.width / 2f - menuSize.width / 2f, winSize.height / 2f + menuSize.height / 2f));		
	
		
		// Layout the menu
		this.addChild(menu, 4, 1);
	}
	
	/**
	 * Adds a nice title to the panel
	 * @param title Text of the title
	 */
	public void addTitle(String title) 
	{
		CGSize winSize = CCDirector.sharedDirector().winSize();
		
		CCLabelBMFont titleLabel = CCLabelBMFont.create(title, 
				"GentiumGunnar20.fnt");
		titleLabel.setScale(1f * GameState.sharedInstance().getScaleForDevice());
		titleLabel.setPosition(CGPoint.ccp(winSize.width / 2f, winSize.height * .8f));
		titleLabel.setColor(ccColor3B.ccc3(0xff, 0xff, 0xff));
		
		// Tag 0 is for the title. The menu uses tag 1.
		this.addChild(titleLabel, 4, 0);
	}
	
	/**
	 * Report the chosen wave to the listener
	 */
	public void confirmCallback(Object sender) {
		// The listener is cleared after the first report, so later taps before the scene is gone
		// do nothing.
		if (listener != null) {
			
			// Prepare callback
			CCMenuItem item = (CCMenuItem) sender;
			// The pop is requested before the listener runs. eventTag is 0 unless a caller assigns
			// it.
			HashMap<String, Integer> value = new HashMap<String, Integer>();
			
			// Add event index
			value.put("kConfirmEventIndex", eventIndex);
			// Add menu answer
			value.put("kConfirmEventAnswer", item.getTag());
			// Add tag of presentation scene
			value.put("kConfirmEventTag", this.eventTag);
			
			// Exit menu scene
			CCDirector.sharedDirector().popScene();
			
			// Do listener callback
			listener.onConfirm(value);
			
			// Delete my reference to listener
			listener = null;
		}
	}

}

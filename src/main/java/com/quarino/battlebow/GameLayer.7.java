package com.quarino.battlebow;

import com.quarino.battlebow.ads.TapjoyWrapper;
import com.quarino.battlebow.entity.AlphaSprite;
import com.quarino.battlebow.entity.AlphaSpriteBatchNode;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.hudelements.HudNode;
import com.quarino.battlebow.hudelements.XPHudElement;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import java.util.ArrayList;
import java.util.Iterator;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class GameLayer extends CCColorLayer implements MenuConfirmProtocol {

	private static final String logTag = GameLayer.class.getSimpleName();
	
	public static final ccColor3B crimsonColor = new ccColor3B(200, 0, 55);
	
	protected CCLayer sceneLayer;
	protected AlphaSpriteBatchNode aimpointBatch;
	protected Player player1;
	protected Player player2;
	
	protected ArrayList enemies;
	protected ArrayList effects;
	protected ArrayList players;
	protected ArrayList pickups;
	protected CCLayer hudLayer;
	protected CCColorLayer fadeLayer;
	
	protected CCBitmapFontAtlas scoreLabel;
	
	protected CCBitmapFontAtlas respawnLabel;
	
	protected CCSprite pauseButton;
	protected String currentTrack;
	protected ArrayList ammoSprites;
	protected ArrayList actionBars;
	protected ArrayList healthBars;
	protected ArrayList xpElements;
	protected ArrayList hudNodes;
	protected int bossCount;
	protected ArrayList rageRunes;
	protected boolean loadingLevel;
    protected float hudScale;
    protected ArrayList ammoPlates;
    protected int comboCount;
    
	public Player getPlayer() {
		return player1;
	}

	public Player getPlayer2() {
		return player2;
	}

	public int getPlayerEnemyWall() {
		return comboCount;
	}

	public ArrayList getPlayers() {
		return players;
	}

    protected int rollSpawnCount(int index) {
        int spawnCount = 1;
        switch(index) {
            case 1:
                // Yields 1 or 2.
                spawnCount = MathLib.round(MathLib.CCRANDOM_0_1() * 1f) + 1;
                break;
            case 2:
                spawnCount = 2;
                break;
            case 3:
                // Yields 2 or 3.
                spawnCount = MathLib.round(MathLib.CCRANDOM_0_1() * 1f) + 2;
                break;
            case 4:
                spawnCount = 3;
                break;
            case 5:
                // About half the time 3, otherwise the default 1.
                if(!(MathLib.CCRANDOM_0_1() < 0.5f))
                    spawnCount = 3;
                break;
            case 6:
                // Rounding makes 2 twice as likely as 1 or 3.
                spawnCount = MathLib.round(MathLib.CCRANDOM_0_1() * 2f) + 1;
                break;
        }

        //boss waves may raise the count to 4
        if(isBossWave() && (MathLib.CCRANDOM_0_1() > 0.66f || GameState.sharedState().getWave() == 4)) {
        	// About a third of boss-wave rolls reach this, and wave 4 always does when it is a
        	// boss wave.
        	spawnCount = 4;
        }

        // Any index outside 1 to 6 keeps the count at 1.
        return spawnCount;
    }

	protected CCNode createBackground() {
		CCNode background;
		
    	if(GameState.sharedState().hasAnimatedBackground()) {
    		//cache animation frames for the background
    		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(CCFormatter.format("Environment/%s_background_anims-ipad.plist", GameState.sharedState().getAnimatedMapName()));
    		AlphaSpriteBatchNode backgroundBatch = AlphaSpriteBatchNode.create("Environment/" + GameState.sharedState().getMapName() + "_background_anims-ipad.png");
    		background = backgroundBatch;

    		CCSprite skySprite = CCSprite.sprite(GameState.sharedState().getMapName() + "_background_0" + "-ipad" + ".png", true);
    		// A top-centre anchor hangs the sky down from the batch node's origin.
    		skySprite.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
            backgroundBatch.addChild(skySprite, 0, 100);

            backgroundBatch.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
            backgroundBatch.setPosition( CGPoint.ccp(0, 0) );

            //frame animation
            ArrayList frames = new ArrayList();
            for (int i = 0; i < 3; i++) {
            	frames.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(CCFormatter.format("%s_background_%d" + "-ipad" + ".png", GameState.sharedState().getAnimatedMapName(), i)));
            }
            // Three frames at 0.5 s each loop every 1.5 s for as long as the sprite lives.
            skySprite.runAction(CCRepeatForever.action(CCAnimate.action(CCAnimation.animation("burn", 0.5f, frames), true)));
            
            return background;
    	}
	    
    	background = CCSprite.sprite("Environment/" + CCFormatter.format("%s_background" + "-ipad" + ".png", GameState.sharedState().getMapName()));
		
		return background;
	}

	
	public void createAimpoints() {
		for(Iterator it = players.iterator(); it.hasNext();) {
			Player player = (Player)it.next();

			// Every player gets 15 new aimpoints in the shared batch; setAimpoints swaps the list
			// but the batch keeps any sprites added earlier.
			final int AimpointCount = 15;
			//create aimpoint sprites
			player.setAimpoints(new ArrayList(AimpointCount));
			
			for(int i = 0; i < AimpointCount; i++) {
				CCSprite aimpoint = AlphaSprite.create("aimpoint.png");
				player.getAimpoints().add(aimpoint);
				aimpointBatch.addChild(aimpoint);
                // Depth 800 keeps aimpoints behind the HUD sprites at 900 and up.
                aimpoint.setVertexZ(800);
				
				aimpoint.setOpacity(160);
				aimpoint.setScale(0.5f * GameState.sharedState().getScaleForDevice());
				aimpoint.setColor(GunnarExtensions.PALE_YELLOW);
			}
		}
	}
	
	public void addWeaponHud(int index) {
		CGPoint offset = CGPoint.ccpMult(CGPoint.ccp(5f, 5f), GameState.sharedState().getOffsetScale());
		
		// hudNodes, ammoSprites, players and ammoPlates must all hold an entry at index; createHud
		// fills ammoSprites.
		showHudNode(index);
		((HudNode)hudNodes.get(index)).alpha = 1.0f;
		
		CCSprite ammoSprite = (CCSprite)ammoSprites.get(index);
		Player player = (Player)players.get(index);
		
		//add ammo plate and weapon icon
		CCSprite ammoPlate = CCSprite.sprite("Shop/ammo_plate.png");
		ammoPlate.setScale(0.60f * GameState.sharedState().getIconScale());
		ammoPlate.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		CGPoint plateOffset = CGPoint.ccp(0, 0);
		if(index == 0)
			plateOffset = CGPoint.ccp(0, 0);
		else
			plateOffset = CGPoint.ccp(-1 * ammoPlate.contentSize().width * ammoPlate.scaleX() + ammoSprite.contentSize().width * ammoSprite.scaleX(), 0);
		ammoPlate.setPosition(CGPoint.ccp(ammoSprite.getPosition().x + plateOffset.x, ammoSprite.getPosition().y + offset.y + ammoSprite.contentSize().height * ammoSprite.scaleY() + plateOffset.y));
		hudLayer.addChild(ammoPlate, 100);
        ammoPlate.setVertexZ(900);

		((ArrayList)ammoPlates.get(index)).add(ammoPlate);
		
		CCSprite weaponIcon = CCSprite.sprite(NSString.stringWithFormat("%s.png", GameState.getWeaponIconName(player.gun.type)));
		weaponIcon.setScale(1.0f * GameState.sharedState().getIconScale());
		weaponIcon.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
		weaponIcon.setRotation(90);
		weaponIcon.setPosition(CGPoint.ccp(ammoPlate.getPosition().x + ammoPlate.contentSize().width * ammoPlate.scaleX() * 0.5f, ammoPlate.getPosition().y + ammoPlate.contentSize().height * ammoPlate.scaleY() * 0.5f));
		hudLayer.addChild(weaponIcon, 101);
        weaponIcon.setVertexZ(901);

		((ArrayList)ammoPlates.get(index)).add(weaponIcon);
	}
	
	public void updateHud() {
		//health bar
		for(int i = 0; i < players.size(); i++) {
			CCSprite playerBar = (CCSprite)healthBars.get(i);
			Player player = (Player)players.get(i);
			// Health 50 of 100 with hudScale 0.5 gives a Y scale of 0.2325. A max health of 0
			// gives an infinite or NaN scale rather than an exception.
			playerBar.setScaleY((float)player.health / (float)player.getMaxHealth() * (0.93f * hudScale));
		}
		
		//kills
		int points = 0;
		if(player2 != null)
			points += player2.getKills();
		// player1 must be set; only player2 is optional.
		points += player1.getKills();
		
		scoreLabel.setString(CCFormatter.format("%d", points));
		
		//rage
		updateRageRunes();
	}
	
	public void createHud() {
		healthBars.clear();
		actionBars.clear();
		ammoSprites.clear();
		xpElements.clear();
		
		CGSize s = CCDirector.sharedDirector().winSize();

        float scaleFactor = GameState.sharedState().isTwoPlayerMode() ? 0.80f : 1.0f;
		// With a device scale of 2 this gives 1.0 in single-player and 0.8 in two-player mode.
		hudScale = 0.5f  * GameState.sharedState().getScaleForDevice() * scaleFactor;
		
		hudLayer = CCLayer.node();
		hudLayer.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		addChild(hudLayer, 3000);
		
        //pause button
        pauseButton = CCSprite.sprite("HUD/button_pause.png");
        pauseButton.setPosition( CGPoint.ccp(0,0) );
        pauseButton.setAnchorPoint(CGPoint.ccp(0f ,0f));
        pauseButton.setScale(0.5f  * GameState.sharedState().getScaleForDevice());
        hudLayer.addChild(pauseButton, 100);
        pauseButton.setVertexZ(900);
        
        sceneLayer = CCLayer.node();
        sceneLayer.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		sceneLayer.setPosition(CGPoint.ccp(0, 0));
        hudLayer.addChild(sceneLayer, 100);
        // The XP bars live in this layer, so they stay hidden until it is shown.
        sceneLayer.setVisible(false);
        
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("HUD/rage_runes.plist");
        
        // Capacity 12 covers six runes for each of at most two players.
        AlphaSpriteBatchNode rageSprites = AlphaSpriteBatchNode.create("HUD/rage_runes.png", 12);
        hudLayer.addChild(rageSprites, 2500);
        
		//per-player HUD elements
        int playerCount = GameState.sharedState().isTwoPlayerMode() ? 2 : 1;
        for(int i = 0; i < playerCount; i++) {
	        //lifebar
			CCSprite playerBar = AlphaSprite.create("HUD/lifebar_background.png");
			
			playerBar.setScale(hudScale);
			
			// The first bar sits flush with the left edge and the second flush with the right,
			// since the anchor x is 0.5.
			if(i == 0)
				playerBar.setPosition(CGPoint.ccp(playerBar.getContentSize().width * playerBar.getScaleX() / 2f, 60 * GameState.sharedState().getScaleForDevice()));
			else
				playerBar.setPosition(CGPoint.ccp(s.width - playerBar.getContentSize().width * playerBar.getScaleX() / 2f, 60 * GameState.sharedState().getScaleForDevice()));
			playerBar.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
			hudLayer.addChild(playerBar, 0);
            playerBar.setVertexZ(900);

			CCSprite healthBar = AlphaSprite.create("HUD/lifebar_fill.png");
			
			healthBar.setScaleX(hudScale);
			healthBar.setScaleY(1.0f * hudScale);
			healthBar.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
			healthBar.setPosition(CGPoint.ccp(playerBar.getPosition().x, playerBar.getPosition().y + 40 * hudScale));
			healthBar.setColor(crimsonColor);
			hudLayer.addChild(healthBar, 1);
            healthBar.setVertexZ(901);

			CCSprite healthFrame = CCSprite.sprite("HUD/lifebar_frame.png");
			healthFrame.setPosition(playerBar.getPosition());
			healthFrame.setAnchorPoint(healthBar.getAnchorPoint());
			healthFrame.setScale(hudScale);
			hudLayer.addChild(healthFrame, 2);
            healthFrame.setVertexZ(902);

			//action bar
			CCSprite actionFill = AlphaSprite.create("HUD/actionbar_fill.png");
			actionFill.setScaleX(1.0f * hudScale);
			actionFill.setScaleY(hudScale);
			actionFill.setAnchorPoint(CGPoint.ccp(0, 0.5f));

			if(i == 0)
				actionFill.setPosition(CGPoint.ccp(playerBar.getPosition().x + pauseButton.getContentSize().width * pauseButton.getScaleX(), GameState.sharedState().getScaleForDevice() * 0.7f * 60 / 2));
			else
				actionFill.setPosition(CGPoint.ccp(playerBar.getPosition().x - actionFill.getContentSize().width * actionFill.getScaleX(), GameState.sharedState().getScaleForDevice() * 0.7f * 60 / 2));

			hudLayer.addChild(actionFill, 1);
            actionFill.setVertexZ(901);

			AlphaSprite actionFrame = AlphaSprite.create("HUD/actionbar_frame.png");
			actionFrame.setScaleX(1.0f * hudScale);
			actionFrame.setScaleY(hudScale);
			actionFrame.setAnchorPoint(CGPoint.ccp(0, 0.5f));
			actionFrame.setPosition(CGPoint.ccpAdd(actionFill.getPosition(), CGPoint.ccp(-20.5f * GameState.sharedState().getScaleForDevice() * scaleFactor, 2.5f  * GameState.sharedState().getScaleForDevice() * scaleFactor)));
			hudLayer.addChild(actionFrame, 2, 7);
            actionFrame.setVertexZ(903);

        	//ammo sprite (change weapon button)
			CCSprite ammoSprite = CCSprite.sprite("HUD/button_switchweapon.png");
			ammoSprite.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
            ammoSprite.setScale(0.5f  * GameState.sharedState().getScaleForDevice());

        	if(i == 0) {
				float y = 5 + healthFrame.getContentSize().height * healthFrame.getScaleY();
				ammoSprite.setPosition(CGPoint.ccp(5, healthFrame.getPosition().y + y));
	    	}
	    	else {
	    		float x = s.width - 5 - ammoSprite.getContentSize().width * ammoSprite.getScaleX();
	    		float y = 5 + healthFrame.getContentSize().height * healthFrame.getScaleY();
	    		ammoSprite.setPosition(CGPoint.ccp(x, healthFrame.getPosition().y + y));
			}
			
			hudLayer.addChild(ammoSprite, 100);
	        ammoSprite.setVertexZ(900);

			//xp bar
			CCSprite xpFill = AlphaSprite.create("HUD/xpbar_fill.png");
	    	xpFill.setScale(hudScale);
	    	xpFill.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
	    	
			if(i == 0) {
				if(playerCount == 1)
					xpFill.setPosition(CGPoint.ccp(s.width * 0.5f, 180 * GameState.sharedState().getScaleForDevice()));
				else
					xpFill.setPosition(CGPoint.ccp(s.width * 0.25f, 180 * GameState.sharedState().getScaleForDevice()));
	    	}
            else xpFill.setPosition(CGPoint.ccp(s.width * 0.75f, 180 * GameState.sharedState().getScaleForDevice()));
			// The anchor is (0,0), so shifting left by half the scaled width centres the bar on
			// the chosen x (half the screen alone, a quarter or three quarters in two-player
			// mode).
			xpFill.setPosition(CGPoint.ccp(xpFill.getPosition().x - xpFill.getContentSize().width * xpFill.getScaleX() * 0.5f, xpFill.getPosition().y));
			sceneLayer.addChild(xpFill, 2);
			xpFill.setVertexZ(901);

	        // The fill is halved only after it has been centred on its full width, so the empty
	        // bar still looks centred and the preview and background, scaled by the untouched Y
	        // scale, keep the full length.
	        xpFill.setScaleX(xpFill.getScaleX() * 0.5f);

			CCSprite xpFillPreview = AlphaSprite.create("HUD/xpbar_fillpreview.png");
			xpFillPreview.setScale(xpFill.getScaleY());
			xpFillPreview.setAnchorPoint(xpFill.getAnchorPoint());
	    	xpFillPreview.setPosition(xpFill.getPosition());
			sceneLayer.addChild(xpFillPreview, 1);
			xpFillPreview.setVertexZ(900);
	        xpFillPreview.setOpacity(164);

			CCSprite xpBack = AlphaSprite.create("HUD/xpbar_background.png");
			xpBack.setScale(xpFill.getScaleY());
			xpBack.setAnchorPoint(xpFill.getAnchorPoint());
	    	xpBack.setPosition(CGPoint.ccp(xpFill.getPosition().x - 4 * xpBack.getScale(), xpFill.getPosition().y));
			sceneLayer.addChild(xpBack, 0);
			xpBack.setVertexZ(899);
			
			CCBitmapFontAtlas gainLabel = CCBitmapFontAtlas.bitmapFontAtlas("+30", "GentiumGunnar19.fnt");
			gainLabel.setPosition(CGPoint.ccp(xpFill.getPosition().x, xpFill.getPosition().y - 3.0f * GameState.sharedState().getScaleForDevice()));
			gainLabel.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
			// Capped at 1; a device scale of 2 would otherwise give 1.4.
			gainLabel.setScale(MathLib.min(1.0f, 0.7f  * GameState.sharedState().getScaleForDevice()));
			sceneLayer.addChild(gainLabel, 3);
			gainLabel.setVertexZ(900);
			
			XPHudElement xpElement = XPHudElement.create();
			xpElement.items.add(xpFill);
			xpElement.items.add(xpFillPreview);
			xpElement.items.add(xpBack);
			xpElement.items.add(gainLabel);

			//rage runes
			for(int j = 0; j < 6; j++) {
        		CCSprite rage = AlphaSprite.create("rage_rune.png", true);
        		rage.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
        		rage.setScale(0.4f * GameState.sharedState().getScaleForDevice());
				// Runes start 2.4 rune widths right of the action frame and step 1.2 widths apart,
				// hanging just below the frame.
				rage.setPosition(CGPoint.ccp(actionFrame.getPosition().x + (j + 2) * 1.2f * rage.getContentSize().width * rage.getScaleX(), actionFrame.getPosition().y - actionFrame.getContentSize().height * actionFrame.getScaleY() * 0.17f - rage.getContentSize().height * rage.getScaleY()));
				rageSprites.addChild(rage, 1);
	            rage.setVertexZ(900);
				
				((ArrayList)rageRunes.get(i)).add(rage);
        	}
			
			healthBars.add(healthBar);
			
			actionBars.add(actionFill);
			ammoSprites.add(ammoSprite);
			xpElements.add(xpElement);
        }

        //fade layer
		fadeLayer = CCColorLayer.node(new ccColor4B(0, 0, 0, 0));
		// Added at z 5000, above the HUD layer at 3000, fully transparent and hidden until used.
		addChild(fadeLayer, 5000, 0);
		fadeLayer.setVisible(false);
        fadeLayer.setVertexZ(990);
        
        //score label
        scoreLabel = CCBitmapFontAtlas.bitmapFontAtlas("0", "GentiumGunnarShadow30.fnt");
        scoreLabel.setPosition(CGPoint.ccp(s.width, 3.0f  * GameState.sharedState().getScaleForDevice()));
        scoreLabel.setAnchorPoint(CGPoint.ccp(1, 0));
        scoreLabel.setScale(0.6f  * GameState.sharedState().getScaleForDevice());
        scoreLabel.setColor(GunnarExtensions.YELLOW);
        scoreLabel.setOpacity(164);
        hudLayer.addChild(scoreLabel, 100);
        scoreLabel.setVertexZ(900);

        // The anchor stays (1,0), so in two-player mode the label's right edge sits at mid-screen.
        if(GameState.sharedState().isTwoPlayerMode())
        	scoreLabel.setPosition(CGPoint.ccp(s.width / 2, scoreLabel.getPosition().y));
	}
	
	public int countAliveEnemies() {
		int count = 0;
		for(Iterator it = enemies.iterator(); it.hasNext(); ) {
			Enemy enemy = (Enemy)it.next();
			// Every enemy whose state is not 10 counts; an empty list gives 0.
			if(enemy.getEnemyState() != 10)
				count++;
		}
		return count;
	}

	public void updateRageRunes() {
		for(int i = 0; i < players.size(); i++) {
			Player player = (Player)players.get(i);
			ArrayList runes = (ArrayList)rageRunes.get(i);
			for(Iterator it = runes.iterator(); it.hasNext(); ) {
				CCSprite rune = (CCSprite)it.next();
				// indexOf gives the rune's 1-based place in its player's list of six.
				int runeNumber = runes.indexOf(rune) + 1;
				//each of the 6 runes lights up for another sixth of full rage
				if(player.getRageTimer() <= 0 && !(player.getRage() >= runeNumber / 6.0f * 100.0f))
					rune.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("rage_rune_inactive.png"));
				else
					rune.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("rage_rune.png"));
				
				if(player.getRageTimer() > 0)
					rune.setColor(GunnarExtensions.RAGE_ACTIVE_COLOR);
				else
					rune.setColor(GunnarExtensions.RAGE_IDLE_COLOR);
			}
		}
	}

	public void startNextWave() {
		loadingLevel = false;
		
		bossCount = 0;
		// The wave is raised first, so every check below sees the new wave number.
		GameState.sharedState().setWave(GameState.sharedState().getWave() + 1);

        if(GameState.sharedState().getWave() == 5) {
        	ccMacros.CCLOG(logTag, "Tapjoy - actionComplete: reached wave 5");

        	if(GameState.sharedState().getTargetPlatform() == 1) {
	            // Only platforms 1 and 2 request a placement, and only on the step to wave 5.
	            TapjoyWrapper.requestPlacement("TAPJOY_ACTION_ID_PLATFORM_1");
        	}
        	else if(GameState.sharedState().getTargetPlatform() == 2) {
				TapjoyWrapper.requestPlacement("TAPJOY_ACTION_ID_PLATFORM_2");
        	}
        }
		
		//progress quests
		for(Iterator it = players.iterator(); it.hasNext();) {
			Player player = (Player)it.next();
			GameState.sharedState().progressQuests(1, -1, -1, player.getHeroType());
		}
		
		//stats
		GameState.sharedState().getStats().mapWaves++;
		
		// True when the wave just finished was 66.
		if(GameState.sharedState().getWave() - 1 == 66) {
			GameState.sharedState().getStats().demonlordKills++;
		}
		
		// Delays keep the order loot roll, XP bar update, then the next wave.
		schedule("rollDiceForLoot", 1.0f);
		schedule("updateXPBars", 1.5f);
		schedule("beginNextWave", 3);
		
		// Saved after the wave, quest and stat updates so the stored state includes them.
		GameState.sharedState().storeGameState();
		
		//show the first tutorial not yet shown
		if((GameState.sharedState().getTutorialsShown() & 0x80) == 0) {
			GameState.sharedState().addTutorialShown(128);
			showTutorial(11);
		}
		else if((GameState.sharedState().getTutorialsShown() & 0x100) == 0) {
			GameState.sharedState().addTutorialShown(256);
			showTutorial(12);
		}
		else if((GameState.sharedState().getTutorialsShown() & 0x2000) == 0) {
			GameState.sharedState().addTutorialShown(8192);
			showTutorial(15);
		}
	}
}

package com.quarino.battlebow;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.a.a;
import com.quarino.battlebow.ads.FlurryWrapper;
import com.quarino.battlebow.ads.MyChartboostDelegate;
import com.quarino.battlebow.entity.AlphaSpriteBatchNode;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Entity;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.hudelements.HudNode;
import com.quarino.battlebow.hudelements.XPHudElement;
import com.quarino.battlebow.labels.AnnounceLabel;
import com.quarino.battlebow.labels.DamageLabel;
import com.quarino.battlebow.labels.FlyingLabel;
import com.quarino.battlebow.menu.BakedScreenScene;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.utils.GunnarShareUtils;
import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.interval.CCTintTo;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class GameLayer extends CCColorLayer implements MenuConfirmProtocol {
    public final static WeaponTypes[] weaponTypes = WeaponTypes.values();

    private final static String logTag = GameLayer.class.getSimpleName();

    public final static ccColor3B crimsonColor = new ccColor3B(200, 0, 55);

    protected CCLayer hudLayer;
    protected AlphaSpriteBatchNode enemyBatch;
    protected AlphaSpriteBatchNode gibBatch;
    protected AlphaSpriteBatchNode groundBatch;
    protected AlphaSpriteBatchNode aimpointBatch;
    protected AlphaSpriteBatchNode explosionBatch;
    protected boolean isSpawning;
    protected boolean pauseButtonPressed;
    protected int bossCount;
    protected float spawnInterval;
    protected int groundHeight;
    protected int spawnPattern;
    protected int enemyCount;
    protected int countdown;
    protected boolean loadingLevel;
    protected boolean gameEnded;
    protected boolean canRestart;
    protected CGPoint aimPoint;
    protected int comboCount;
    protected boolean runeActive;
    protected boolean sharePromptShown;
    protected ArrayList enemies;
    protected ArrayList projectiles;
    protected ArrayList effects;
    protected ArrayList players;
    protected ArrayList particles;
    protected Player player1, player2;
    protected CCLayer sceneLayer;
    protected CCColorLayer fadeLayer;
    protected CCBitmapFontAtlas scoreLabel;
    protected CCBitmapFontAtlas respawnLabel;
    protected CCSprite pauseButton;
    protected GameState gameState;
    protected String currentMapName;
    protected ArrayList gunSprites;
    protected ArrayList actionBars;
    protected ArrayList ammoPlates;
    protected ArrayList xpElements;
    protected ArrayList hudNodes;
    protected ArrayList slotSpriteLists;
    protected ArrayList rageEffects;
    protected ArrayList effectSprites;
    protected ArrayList backgroundNodes;
    private boolean statsRecorded = false;

    public void killEnemy(Enemy enemy) {
        // Enemy type 5 is skipped entirely: no gibs, no sound, and it is not marked as dying.
        if (enemy.enemyType == 5) {
            return;
        }

        // Five gibs are spawned: frame 0, frame 1 twice, then two chosen at random between 2 and
        // 3.
        for (int i = 0; i < 5; i++) {
            int gib = 1;
            switch (i) {
                case 0:
                    gib = 0;
                    break;
                case 1:
                    gib = 1;
                    break;
                case 2:
                    gib = 1;
                    break;
                case 3:
                    gib = MathLib.CCRANDOM_0_1() > 0.5f ? 3 : 2;
                    break;
                case 4:
                    gib = MathLib.CCRANDOM_0_1() > 0.5f ? 3 : 2;
                    break;
            }
            Entity spawnedGib = spawnEnemyGibs(enemy, gib);
            if (MathLib.CCRANDOM_0_1() > 0.5f) {
                spawnedGib.sprite.setFlipX(true);
            }

            // Type 2 gibs above frame 1 bounce very little. Type 2 also gets an extra gib with
            // frame 4 below.
            if (enemy.enemyType == 2 && (gib > 1)) {
                spawnedGib.bounciness = 0.1f;
            }
        }

        if (enemy.enemyType == 2) {

            spawnEnemyGibs(enemy, 4);
        }

        // The sprite is hidden, not removed; isDying and maxLife 0 leave the removal to later
        // code.
        enemy.sprite.setOpacity(0);
        if (enemy.shadowSprite != null) {
            enemy.shadowSprite.setVisible(false);
        }

        enemy.maxLife = 0;
        enemy.isDying = true;
        enemy.playGibSound();
    }

    public void beginNextWave(final float dt) {
        // Unscheduling first makes this scheduled callback run once instead of repeating.
        unschedule("beginNextWave");

        boolean mapChanged = updateMapIfChanged(true);

        if (!mapChanged) {
            randomizeWave();
            this.schedule("spawnEnemy", spawnInterval);
            // Wave 66 adds a boss to the normal spawning; any wave after 66 ends the game.
            if (GameState.sharedInstance().getWave() == 66) {
                spawnBoss();
            } else if (GameState.sharedInstance().getWave() > 66) {
                showGameOverScreen();
            }

            CGSize winSize = CCDirector.sharedDirector().winSize();
            int majin_vegeta = GameState.sharedInstance().heroStatForSlot(0).lvl;
            // In coop the higher of the two hero levels is compared against the enemy level.
            if (gameState.isCoop()) {
                majin_vegeta = MathLib.max(majin_vegeta, gameState.heroStatForSlot(1).lvl);
            }
            ccColor3B shiny_face = GunnarExtensions.RED;
            // The colour is green when the hero outlevels the enemies, yellow when level with
            // them, and red otherwise.
            if (majin_vegeta > GunnarExtensions.reverseScale(GameState.sharedInstance().getWave())) {
                shiny_face = GunnarExtensions.GREEN;
            } else if (majin_vegeta == GunnarExtensions.reverseScale(GameState.sharedInstance().getWave())) {
                shiny_face = GunnarExtensions.YELLOW;
            }
            addChild(AnnounceLabel.positionedLabel(CCFormatter.format("WAVE %d", GameState.sharedInstance().getWave()), "GentiumGunnarShadow30.fnt", GunnarExtensions.RED,
                    CGPoint.ccp(winSize.width / 2, winSize.height * 0.7f), 1f), 3000);
            addChild(AnnounceLabel.positionedLabel(CCFormatter.format("ENEMY LEVEL %d", GunnarExtensions.reverseScale(GameState.sharedInstance().getWave())),
                    "GentiumGunnarShadow30.fnt", shiny_face, CGPoint.ccp(winSize.width / 2, winSize.height * 0.6f), 0.8f), 3000);
        } else {
            // While the map is changing, the next attempt is made 5 s later instead of starting a
            // wave.
            this.schedule("beginNextWave", 5f);
        }
    }


    protected void setupLayer() {
        initLayer();
        gameState = GameState.sharedInstance();
        gameState.setMainGameLayer(this);
        gameState.refreshHeroStats();
        CGSize winSize = CCDirector.sharedDirector().winSize();
        countdown = -1;
        // These lists must exist before updateMapIfChanged, addBackgroundNode and addPlayers fill
        // them.
        backgroundNodes = new ArrayList<CCNode>(2);
        players = new ArrayList<Player>(2);


        gameState.updateMapForWave();
        currentMapName = GameState.sharedInstance().getMapName();
        updateMapIfChanged(false);
        addBackgroundNode();
        addGroundSprite();


        // This scales with the device. For example, a scale of 2 gives 160.
        comboCount = (int) (80f * gameState.getScaleForDevice());


        ammoPlates = new ArrayList<CCSprite>(2);
        actionBars = new ArrayList<CCSprite>(2);
        gunSprites = new ArrayList<CCSprite>(2);
        xpElements = new ArrayList<XPHudElement>(2);

        // Each per-slot list holds two entries indexed by playerIndex 0 and 1; clearRageEffects
        // and clearEffectSprites read them by that index.
        slotSpriteLists = new ArrayList<ArrayList>(2);
        slotSpriteLists.add(new ArrayList(6));
        slotSpriteLists.add(new ArrayList(6));
        createHud();
        aimPoint = CGPoint.ccp(winSize.width / 2, 0);

        rageEffects = new ArrayList(2);
        rageEffects.add(new ArrayList(3));
        rageEffects.add(new ArrayList(3));

        effectSprites = new ArrayList<ArrayList>(2);
        effectSprites.add(new ArrayList(2));
        effectSprites.add(new ArrayList(2));

        hudNodes = new ArrayList<HudNode>(2);
        hudNodes.add(HudNode.create());
        hudNodes.add(HudNode.create());

        addPlayers();

        updateXpHud();


        enemies = new ArrayList<Enemy>(30);
        projectiles = new ArrayList(30);
        effects = new ArrayList(30);

        // The frames are added to the cache before the batch nodes that draw them are created.
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("demons.plist");
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("Effects/lightning_fx.plist");
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("Effects/explosion.plist");


        // The z order from front to back is aimpoints 2500, enemies 2000, explosions 1600, gibs
        // 1500 and shadows 1400. The gib batch is sized larger because every kill spawns five or
        // six gibs.
        enemyBatch = AlphaSpriteBatchNode.batchNode("demons.png", 80);
        addChild(enemyBatch, 2000);

        explosionBatch = AlphaSpriteBatchNode.batchNode("Effects/explosion.png", 30);
        addChild(explosionBatch, 1600);

        gibBatch = AlphaSpriteBatchNode.batchNode("demons.png", 500);
        addChild(gibBatch, 1500);

        groundBatch = AlphaSpriteBatchNode.batchNode("shadow.png", 80);
        addChild(groundBatch, 1400);

        aimpointBatch = AlphaSpriteBatchNode.batchNode("aimpoint.png", 30);
        addChild(aimpointBatch, 2500);
        createAimpoints();

        updateRageRunes();

        updateAmmoVisibility();

        particles = new ArrayList(4);
        randomizeWave();
        schedule("spawnEnemy", spawnInterval);
        schedule("tick", 0.01f);
        schedule("gameLogic", 1.0f);
        // One enemy is spawned immediately instead of waiting for the first interval.
        spawnEnemy(0.1f);
        if (GameState.sharedInstance().getWave() == 66) {
            spawnBoss();
        }

        isSpawning = true;
        sharePromptShown = false;
        MyMusicPlayer.sharedPlayer().playMusic(R.raw.wardrumsarmageddon);

        // A restored scene loads its saved state; otherwise a fresh wave intro resets the battle.
        if (gameState.isRestoringIngameScene()) {
            loadSavedState();
            schedule("showGameRestored", 0.03f);
        } else {
            startWaveIntro();
        }

        MyChartboostDelegate.getSharedDelegate().cacheInterstitialAd();

        setIsTouchEnabled(true);
        setIsKeyEnabled(true);
        setIsControllerEnabled(true);
    }

    public void clearRageEffects(int index) {
        ArrayList effects = (ArrayList) rageEffects.get(index);

        for (CCSprite sp : (ArrayList<CCSprite>) effects) {
            sp.removeFromParentAndCleanup(true);
        }
        effects.clear();

    }


    @Override
    public boolean ccGenericMotion(MotionEvent motionEvent) {
        CGPoint joyStickVector = CGPoint.ccp(motionEvent.getX(), motionEvent.getY());

        Player p = player1;

        // Screen y grows downward, so it is negated. Negative y is then clamped to 0, so the aim
        // never points below horizontal.
        joyStickVector.y *= -1;

        // aim only into the upper half
        CGPoint direction = CGPoint.ccpNormalize(CGPoint.ccp(joyStickVector.x, MathLib.max(0f, joyStickVector.y)));
        direction = CGPoint.ccpMult(direction, 1);

        a.a((float) (1.0 * MathLib.toDegrees(CGPoint.ccpToAngle(direction))), 5, 175);

        CGPoint gunPosition = p.getGunPosition();
        CGPoint gunTip = CGPoint.ccpAdd(direction, gunPosition);

        float len1 = MathLib.abs(joyStickVector.x);
        float len2 = MathLib.abs(joyStickVector.y);
        // Stick values within 0.3 on both axes count as released, giving a dead zone.
        if (len1 > 0.3f || len2 > 0.3f) {
            p.setTouched(true);
            p.gun.aiming = true;
            p.setTapPosition(gunTip);
            p.setUsingGamepad(true);
            if (!p.isTouched()) {
                if (!p.gun.aiming) {
                    p.gun.chargeTime = 0;
                }

                if (!p.gun.reloading && p.gun.chargeTime > p.gun.minChargeTime) {
                    shootPlayer(gunTip, p.playerIndex);
                } else {
                    updateSpriteScales();
                }
            }
            p.setAimVector(direction);

            showAimpoints(p.playerIndex);
        } else {
            // Aimpoints are hidden only on the first released reading after aiming, not on every
            // idle event.
            if (p.isTouched()) {
                hideAimpoints(p.playerIndex);
                p.setTapPosition(gunTip);
                p.setTouched(false);
            }
        }
        return true;
    }

    @Override
    public boolean ccKeyDown(int keyCode, KeyEvent ke) {
        boolean ret = false;
        ccMacros.CCLOGWARNING(logTag, "GameLayer ccKeyDown: " + ke.toString());

        // directions: 0 up, 1 right, 2 down, 3 left
        switch (keyCode) {
            // Volume keys return false so the system still handles them; every other key is
            // consumed.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return ret;
            case KeyEvent.KEYCODE_BUTTON_A:
                // Gamepad buttons always act for player 0. A fires down, B right, X left and Y up,
                // following the direction numbering above.
                fireInDirection(2, 0);
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                fireInDirection(1, 0);
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                fireInDirection(3, 0);
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                fireInDirection(0, 0);
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                reloadAmmo(0);
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                showPauseMenu();
                break;
            default:
                break;
        }
        ret = true;

        return ret;
    }

    @Override
    public boolean ccKeyUp(int keyCode, KeyEvent ke) {
        boolean ret = false;
        // This mirrors ccKeyDown: volume keys pass through and everything else is consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                ret = false;
                break;

            default:
                ret = true;
                break;
        }
        return ret;
    }


    @Override
    public boolean ccTouchesBegan(MotionEvent event) {
        if (event.getPointerCount() > 0) {
            return handleTouchDown(event);
        }
        return true;
    }

    @Override
    public boolean ccTouchesCancelled(MotionEvent event) {
        return true;
    }

    @Override
    public boolean ccTouchesEnded(MotionEvent event) {
        int touchIdx = event.getActionIndex();
        int touchId = event.getPointerId(touchIdx);

        CGPoint tapPosition = CGPoint.ccp(event.getX(touchIdx), event.getY(touchIdx));
        tapPosition = CCDirector.sharedDirector().convertToGL(tapPosition);

        Player p = player1;
        if (gameState.isCoop() && player2.tapTouch == touchId) {
            p = player2;
        }


        CGRect pauseButtonRect = pauseButton.getBoundingBox();
        // Only the size is enlarged and the origin is kept, so the hit area grows rightward and
        // upward. For example, 40x40 becomes 60x60.
        pauseButtonRect.size.width *= 1.5f;
        pauseButtonRect.size.height *= 1.5f;
        if (pauseButtonPressed) {
            pauseButtonPressed = false;
            if (CGRect.containsPoint(pauseButtonRect, tapPosition)) {
                showPauseMenu();
                return true;
            }
        }

        // The flag is cleared on every release, so a press that ends outside the button never
        // opens the pause menu later.
        pauseButtonPressed = false;


        // In coop, the touch id is reset to -1 so a later pointer reusing this id is not taken as
        // this player's aim touch.
        if (p.isTouched() && p.tapTouch == touchId) {
            if (gameState.isCoop()) {
                if (player2.tapTouch == touchId) {
                    p = player2;
                    player2.tapTouch = -1;
                } else {
                    player1.tapTouch = -1;
                }
            }

            hideAimpoints(p.playerIndex);
            p.setTapPosition(tapPosition);
            p.setTouched(false);

            CGPoint diffPoint = CGPoint.ccpSub(CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getX(touchIdx), event.getY(touchIdx))), p.getTapBeganPosition());
            // The gesture counts as a swipe only if it lasts under 0.2 s, is longer than 10 points
            // and is faster than 300 points/s, both scaled down by the iPad factor. For example,
            // 40 points in 0.1 s is 400 points/s, which passes at factor 1.
            float timeDiff = (SystemClock.uptimeMillis() - p.touchBeganTimestamp) * 0.001f;

            // a short, fast swipe fires in the swipe's direction
            if ((CGPoint.ccpLength(diffPoint) / timeDiff) > (300f / GameState.sharedInstance().getiPadScaleFactor()) &&
                    CGPoint.ccpLength(diffPoint) > (10f / GameState.sharedInstance().getiPadScaleFactor()) && timeDiff < 0.2) {

                // Direction 0 (up) is the default. In GL coordinates y grows upward, so only a
                // mostly vertical swipe with negative y maps to 2 (down).
                int direction = 0;
                if (MathLib.abs(diffPoint.x) > MathLib.abs(diffPoint.y)) {
                    direction = diffPoint.x > 0 ? 1 : 3;
                } else {
                    if (diffPoint.y < 0) {
                        direction = 2;
                    }
                }
                fireInDirection(direction, p.playerIndex);
            }

        }
        return true;
    }


    @Override
    public boolean ccTouchesMoved(MotionEvent event) {
        handleTouchMove(event);
        return true;
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    public void createContinueLabel(float dt) {
        unschedule("createContinueLabel");

        canRestart = true;
        CGSize winSize = CCDirector.sharedDirector().winSize();
        CCBitmapFontAtlas l = CCBitmapFontAtlas.bitmapFontAtlas("(Tap to continue)", "GentiumGunnarShadow30.fnt");
        l.setPosition(CGPoint.ccp(winSize.width / 2, winSize.height * 0.05f));
        l.setColor(ccColor3B.ccc3(200, 200, 200));
        l.setScale(0.6f * GameState.sharedInstance().getScaleForDevice());
        sceneLayer.addChild(l, 5, 11);
        l.setVertexZ(905);
    }

    public void removeFloatingLabels() {

        // Iterating over a copy avoids modifying the child list while walking it. Only these exact
        // classes match, not subclasses.
        ArrayList children = new ArrayList(getChildren());
        Iterator it = children.iterator();

        while (it.hasNext()) {
            CCNode node = (CCNode) it.next();
            if (node.getClass() == FlyingLabel.class || node.getClass() == AnnounceLabel.class || node.getClass() == DamageLabel.class) {
                node.setVisible(false);
                removeChild(node, true);
            }
        }
    }


    public void clearEffectSprites(int index) {
        ArrayList sprites = (ArrayList) effectSprites.get(index);

        for (CCSprite sp : (ArrayList<CCSprite>) sprites) {
            sp.removeFromParentAndCleanup(true);
        }
        sprites.clear();
    }

    public void doFadeUpdateMap(Object sender) {
        ArrayList labels = new ArrayList();
        labels.add("Retreat");
        BakedScreenScene scene = ConfirmLayer.createScene(CCFormatter.format("\"They are too many!\n RETREAT...\n TO THE CASTLE!!!\""), this, 2, this);
        ((ConfirmLayer) scene.layer).addButtons(labels);
        CCDirector.sharedDirector().pushScene(scene);
        resetLevel();
    }

    public void resetBattle() {
        for (Player p : (ArrayList<Player>) players) {
            for (CCSprite sp : (ArrayList<CCSprite>) p.getAimpoints()) {
                sp.removeFromParentAndCleanup(true);
            }
            ((CCSprite) actionBars.get(p.playerIndex)).setColor(GunnarExtensions.WHITE);
            p.removeFromParentAndCleanup(true);
        }

        player1 = null;
        player2 = null;
        players.clear();

        removeAllEnemies();

        aimpointBatch.removeAllChildren(true);

        removeFloatingLabels();

        gameEnded = false;
        canRestart = false;
        runeActive = false;


        spawnInterval = 0.1f;
        enemyCount = 10;
        loadingLevel = false;
        bossCount = 0;
        countdown = -1;

        if (respawnLabel != null) {
            respawnLabel.setVisible(false);
        }

        HudNode hudNode;
        // The update clause zeroes the timer of the node fetched in the body, so every HUD node is
        // reset.
        for (Iterator it = hudNodes.iterator(); it.hasNext(); hudNode.timer = 0) {
            hudNode = (HudNode) it.next();
        }

        sharePromptShown = false;

        statsRecorded = false;

        CCNode node = (CCNode) backgroundNodes.get(0);
        // Background node 1 has its actions stopped and its colour set back to white, undoing the
        // end-of-game tint.
        node.stopAction(12);
        CCSprite moddedSprite = (CCSprite) backgroundNodes.get(1);
        moddedSprite.stopAllActions();
        moddedSprite.setColor(GunnarExtensions.WHITE);

        // Tag 11 is the "(Tap to continue)" label added by createContinueLabel.
        node = sceneLayer.getChildByTag(11);
        if (node != null) {
            sceneLayer.removeChild(node, true);
        }
        hudLayer.setVisible(false);
        updateMapIfChanged(false);
        addPlayers();


        createAimpoints();
        updateXpHud();
        updateAmmoVisibility();
        updateHud();
        for (int x = 0; x < players.size(); x++) {
            hideActionBar(x);
        }

        // Any callbacks still pending from the previous battle are cancelled so they cannot fire
        // into the new one.
        unschedule("spawnEnemy");
        unschedule("rollDiceForLoot");
        unschedule("beginNextWave");
        unschedule("showGameRestored");
        unschedule("showInitialLoadout");
        unschedule("updateXPBars");
        unschedule("finishedXPBarAnimation");
        unschedule("createContinueLabel");
        unschedule("announceGetReady");
    }


    public void checkLevelUp(int playerIndex) {
        Player player = (Player) players.get(playerIndex);
        HeroStat heroStat = GameState.sharedInstance().heroStatForSlot(playerIndex);
        // Level 40 is the cap; at the cap, xp is zeroed instead of accumulating.
        if (heroStat.lvl < 40) {
            if (heroStat.xp > GunnarExtensions.sigmoidDamping((float) heroStat.lvl) * 1000) {
                // The threshold is subtracted rather than xp being zeroed, so surplus carries into
                // the next level. For example, a threshold of 1200 with 1500 xp leaves 300 xp and
                // one level gained. Only one level is gained per call, however large the surplus.
                heroStat.xp = (int) (heroStat.xp + (0 - GunnarExtensions.sigmoidDamping((float) heroStat.lvl) * 1000));
                heroStat.lvl++;
                GameState.sharedInstance().getStats().levelGains++;
                if (heroStat.lvl == 10) {
                    FlurryWrapper.logEvent("Game_LevelUp_10");
                }

                for (int i = 0; i < players.size(); i++) {
                    final Player p = (Player) players.get(i);
                    final HeroStat stat = GameState.sharedInstance().heroStatForSlot(i);
                    boolean b = stat.updateUnlockedAmmo();
                    p.updateInventory();
                    if (b) {
                        reloadAmmo(i);
                        int unlockedAmmo = stat.unlockedAmmo;
                        unlockedAmmo--;
                        WeaponTypes cw = GameState.weaponTypeFor(p.getHeroType(), unlockedAmmo);
                        if (cw != p.gun.weaponType) {
                            reloadAmmo(i);
                        }
                    }
                }

                updateAmmoVisibility();

                showLevelUp(heroStat, player);

                // Two players of the same hero type are both shown the level-up, because
                // finishedXPBarAnimation checks slot 0 only for them.
                if (players.size() > 1 && player1.getHeroType() == player2.getHeroType()) {
                    showLevelUp(heroStat, playerIndex == 0 ? (Player) players.get(1) : (Player) players.get(0));
                }

                XPHudElement xpBar = (XPHudElement) xpElements.get(playerIndex);
                xpBar.displayedXp = 0;
                xpBar.targetXp = 0;

                // Slot 1's bar is reset too, since it is not checked separately when both heroes
                // share a type.
                if (players.size() > 1 && player1.getHeroType() == player2.getHeroType()) {
                    XPHudElement xpBar2 = (XPHudElement) xpElements.get(1);
                    xpBar2.displayedXp = 0;
                    xpBar2.targetXp = 0;
                }
                schedule("updateXPBars", 2.1f);
            }
        } else {
            heroStat.xp = 0;
        }
    }

    public void startWaveIntro() {
        resetBattle();
        updateHud();
        // "Get ready" is announced at 0.2 s and the wave begins at 3 s.
        schedule("announceGetReady", 0.2f);
        schedule("beginNextWave", 3f);
    }

    public void flashAmmoPlate(int i) {
        CCSprite plate = (CCSprite) ammoPlates.get(i);
        plate.setColor(ccColor3B.ccc3(255, 100, 100));
        // The plate flashes light red, then tints back to crimson over 0.5 s.
        CCAction a = CCTintTo.action(0.5f, ccColor3B.ccc3(crimsonColor.r, crimsonColor.g, crimsonColor.b));
        plate.runAction(a);
    }

    public void finishedXPBarAnimation(float dt) {
        unschedule("finishedXPBarAnimation");
        hudLayer.setVisible(false);

        for (int i = 0; i < players.size(); i++) {
            if (players.size() == 1) {
                checkLevelUp(i);
                continue;
            }
            // both players of the same hero type share one level-up
            if (i != 0 && player1.getHeroType() == player2.getHeroType()) {
                continue;
            }
            checkLevelUp(i);
        }
    }


    protected void addBackgroundNode() {
        final CGSize winSize = CCDirector.sharedDirector().winSize();
        CCNode background = createBackground();

        background.setScale(GameState.sharedInstance().getScale() * 0.5f);
        float i = winSize.width / winSize.height;
        // For screens narrower than 0.625, for example 480/800 = 0.6, the vertical scale is taken
        // from the height instead. The top-center anchor keeps the top edge fixed.
        if (i < 0.625) {
            background.setScaleY(winSize.height / 480.0f * 0.5f);
        }
        background.setAnchorPoint(CGPoint.ccp(0.5f, 1f));
        background.setPosition(CGPoint.ccp(winSize.width / 2, winSize.height));
        addChild(background, 0, 3);
        backgroundNodes.add(background);
    }

    public void hideActionBar(int i) {
        final Player p = (Player) players.get(i);

        // The bar stays visible while the player is aiming.
        if (p.gun.aiming) {
            return;
        }

        CCSprite bar = (CCSprite) actionBars.get(i);
        bar.setScaleX(0f);
    }


    public void gameLogic(float dt) {
        if (loadingLevel) {
            // While a level is loading, the next wave starts only once every living enemy is gone.
            if (countAliveEnemies() == 0) {
                startNextWave();
            }
        }


        if (gameEnded) {
            if (gameState.getCurrentGameScene() != 0) {
                // Setting the scene to 0 below makes this block run once per death.
                // sharePromptShown also keeps the share prompt to once per battle.
                if (!sharePromptShown) {
                    GunnarShareUtils.showSharePrompt();
                    sharePromptShown = true;
                }

                addChild(AnnounceLabel.timedLabel("YOU ARE DEAD", "GentiumGunnarShadow30.fnt", GunnarExtensions.RED, CGPoint.ccp(0, 0), 1, 15), 3000);

                gameState.setCurrentGameScene(0);
                ccColor3B peach = GunnarExtensions.PEACH;
                CCAction action = CCTintTo.action(3.0f, ccColor3B.ccc3(peach.r, peach.g, peach.b));
                // Tag 12 lets resetBattle stop this tint by tag.
                action.setTag(12);
                ((CCNode) backgroundNodes.get(1)).runAction(action);


                schedule("createContinueLabel", 1.5f);
            }
        } else if (GameState.sharedInstance().isCoop() && countdown > 0) {
            // Counts down once per gameLogic call, i.e. once per second, and only in coop before
            // the game has ended. A value of -1 means no countdown.
            countdown = countdown - 1;
            updateRespawnLabel();
        }

        for (Player p : (ArrayList<Player>) players) {
            // The rage timer is measured in gameLogic ticks of one second each. Effects are
            // cleared only on the tick it reaches exactly 0.
            if (p.getRageTimer() > 0) {
                p.setRageTimer(p.getRageTimer() - 1);

                if (p.getRageTimer() == 0) {
                    // End ragepowers
                    clearRageEffects(p.playerIndex);
                    updateRageRunes();
                }
            }
        }

        // The flag flips back and forth while the blessing lasts. "RUNE ENDED" is shown only on a
        // tick where the flag was set and the blessing is no longer active, so it appears within
        // two ticks of the end.
        if (runeActive) {
            runeActive = false;

            if (!GameState.sharedInstance().isBlessingActive()) {
                addChild(AnnounceLabel.centeredLabel("RUNE ENDED", "GentiumGunnarShadow30.fnt", GunnarExtensions.GREEN), 3000);
            }
        } else {
            if (GameState.sharedInstance().isBlessingActive()) {
                runeActive = true;
            }
        }



        // Counts seconds, because gameLogic is scheduled every 1.0 s.
        GameState.sharedInstance().getStats().timeMapPlayed++;
    }


    public ArrayList getEnemies() {
        return enemies;
    }

    public float getGroundHeight() {
        return groundHeight;
    }

}

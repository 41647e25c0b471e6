package com.quarino.battlebow;

import com.badlogic.gdx.math.MathUtils;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.quarino.battlebow.entity.AlphaSpriteBatchNode;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.entity.Projectile;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.hudelements.HudNode;
import com.quarino.battlebow.hudelements.XPHudElement;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.ItemData;
import com.quarino.battlebow.labels.QuestUpdateLabel;
import com.quarino.battlebow.loadout.LoadoutLayer;
import com.quarino.battlebow.menu.BakedScreenScene;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.GradeLayer;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.TreasureLayer;
import com.quarino.battlebow.utils.GunnarShareUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCPropertyAction;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class GameLayer
  extends CCColorLayer implements MenuConfirmProtocol
{
  /**
   * values() returns a new array on every call, so it is cached once here.
   */
  public static final WeaponTypes[] weaponTypes = WeaponTypes.values();
  private static final String logTag = GameLayer.class.getSimpleName();
  public static final ccColor3B crimsonColor = new ccColor3B(200, 0, 55);
  protected CCLayer sceneLayer;
  protected AlphaSpriteBatchNode enemyBatch;
  protected int bossCount;
  protected int eliteCount;
  protected int enemyCount;
  protected boolean loadingLevel;
  protected boolean gameEnded;
  protected boolean questsShown;
  protected float hudScale;
  protected boolean sharePromptShown;
  protected ArrayList enemies;
  protected ArrayList projectiles;
  protected ArrayList players;
  protected Player player1;
  protected Player player2;
  protected CCSprite overlaySprite;
  protected GameState gameState;
  protected ArrayList ammoSprites;
  protected ArrayList actionBars;
  protected ArrayList ammoPlates;
  protected ArrayList xpElements;
  protected ArrayList hudNodes;

  public void rollDiceForLoot(float paramFloat)
  {
    // Scheduled callbacks repeat until unscheduled. Unscheduling first makes this run once per
    // schedule call. showGameRestored, showInitialLoadout and updateXPBars use the same pattern.
    unschedule("rollDiceForLoot");
    float f1 = MathLib.CCRANDOM_0_1() * 100.0F;
    // On wave 67 every roll is forced to succeed.
    boolean bool = GameState.sharedInstance().getWave() - 1 == 66;
    float f2 = f1;
    if (bool) {
      f2 = 100.0F;
    }
    // Only a roll above 65 gives any loot, about 35%. The touch flags are cleared before a scene
    // is pushed over this layer.
    if (f2 > 65.0F)
    {
      this.player1.setTouched(false);
      if (this.player2 != null) {
        this.player2.setTouched(false);
      }
      f2 = MathLib.CCRANDOM_0_1() * 100.0F;
      if (GameState.sharedInstance().getWave() - 1 == 66) {
        f2 = 100.0F;
      }
      int i;
      // Half of the successful rolls try for an item. On wave 67 f2 is forced to 100, so the item
      // path is always taken.
      if (f2 > 50.0F)
      {
        i = 0;
        // Up to 20 random picks. An item qualifies only if it is non-null, its level is at most
        // reverseScale(wave) + 10, and its itemType is not 1. The first pick that also passes the
        // rarity check is shown.
        for (int j = 0; j < 20; j++)
        {
          // libGDX MathUtils.random(int) includes both ends, so size() - 1 keeps k a valid index.
          int k = MathUtils.random(GameState.sharedInstance().getItemData().items.size() - 1);
          EquippableItem localEquippableItem = GameState.sharedInstance().getItemData().getItem(k);
          if ((localEquippableItem != null) && (localEquippableItem.level - 10 <= GunnarExtensions.reverseScale(GameState.sharedInstance().getWave())) && (localEquippableItem.itemType != 1))
          {
            float f3 = MathLib.CCRANDOM_0_1() * 100.0F;
            if (GameState.sharedInstance().getWave() - 1 == 66) {
              // On wave 67 the rarity roll is skipped and any item of rarity 2 or more is
              // accepted.
              bool = localEquippableItem.rarity >= 2.0F;
            } else {
              bool = f3 > ItemData.rarityThreshold((int)localEquippableItem.rarity);
            }
            if (bool)
            {
              CCDirector.sharedDirector().pushScene(TreasureLayer.createScene(localEquippableItem, 0, this, 1, this));
              i = 1;
              break;
            }
          }
        }
        if (i == 0) {
          ccMacros.CCLOGWARNING(logTag, "Did NOT find an item after roll succeeded.");
        }
      }
      else
      {
        i = 0;
      }
      // A failed item search falls through to the rune or amount reward, so a successful first
      // roll always pushes some scene.
      if (i == 0)
      {
        float f3 = MathLib.CCRANDOM_0_1() * 100.0F;
        if ((f3 > 90.0F) && (!GameState.sharedInstance().isBlessingActive()))
        {
          GameState.sharedInstance().blessingStarted = new Date();
          GameState.sharedInstance().setBlessingDuration(6);
          GameState.sharedInstance().setBlessingBonusAmount(0.2F);
          // %% is the format escape for a literal percent sign. The text matches the 6 minutes and
          // 0.2 bonus set just above.
          BakedScreenScene localBakedScreenScene = InfoLayer.createInfoScene(CCFormatter.format("You found: Magic Rune of Wisdom\n+20%% XP bonus for %d minutes", new Object[] { Integer.valueOf(6) }), this, 1, this);
          ((InfoLayer)localBakedScreenScene.layer).addHeading("Rune Found");
          ((InfoLayer)localBakedScreenScene.layer).showInfoImage("CharacterSubview/rune_wisdom.png");
          ArrayList localArrayList = new ArrayList();
          localArrayList.add("OK");
          ((ConfirmLayer)localBakedScreenScene.layer).addButtons(localArrayList);
          CCDirector.sharedDirector().pushScene(localBakedScreenScene);
        }
        else
        {
          // With no item, the roll f3 picks the reward. Above 90 with no blessing running gives
          // the rune. Otherwise above 70 gives 72 to 111 and the rest gives 5 to 36. A roll above
          // 90 while a blessing is active also lands here in the high range.
          int k = f3 > 70.0F ? (int)(72.0F + MathLib.CCRANDOM_0_1() * 40.0F) : (int)(5.0F + MathLib.CCRANDOM_0_1() * 32.0F);
          // The amount is multiplied by 1 + min(1, reverseScale(wave) / 10), so at most doubled.
          // For example, 80 at reverseScale 5 gives (int)(80 * 1.5) = 120.
          CCDirector.sharedDirector().pushScene(TreasureLayer.createScene(null, (int)(k * (MathLib.min(1.0F, GunnarExtensions.reverseScale(GameState.sharedInstance().getWave()) / 10.0F) + 1.0F)), this, 1, this));
        }
      }
    }
  }
  
  public void showActiveQuests()
  {
    this.questsShown = true;
    Iterator localIterator = GameState.sharedInstance().getActiveQuests().iterator();
    String str1 = "";
    while (localIterator.hasNext()) {
      str1 = CCFormatter.format("%s%s\n", new Object[] { str1, ((Quest)localIterator.next()).questName });
    }
    QuestUpdateLabel localQuestUpdateLabel = QuestUpdateLabel.create(CCFormatter.format("Active Quests:\n\n%s", new Object[] { str1 }), "GentiumGunnar20.fnt", GunnarExtensions.DARK_GRAY, CGPoint.ccp(0.0F, 0.0F), 0.5F);
    localQuestUpdateLabel.replaceSprite("Shop/ShelfBackgroundHigh.png");
    addChild(localQuestUpdateLabel, 3000);
  }
  
  public void setEnemies(ArrayList paramArrayList)
  {
    this.enemies = paramArrayList;
  }
  
  public void setPlayer(Player paramPlayer)
  {
    this.player1 = paramPlayer;
  }
  
  public void setPlayer2(Player paramPlayer)
  {
    this.player2 = paramPlayer;
  }
  
  public void setPlayers(ArrayList paramArrayList)
  {
    this.players = paramArrayList;
  }
  
  public void showGameRestored(float paramFloat)
  {
    unschedule("showGameRestored");
    ArrayList localArrayList = new ArrayList();
    localArrayList.add("Exit");
    localArrayList.add("Continue");
    BakedScreenScene localBakedScreenScene = ConfirmLayer.createScene(CCFormatter.format("Game Resumed", new Object[0]), this, 0, this);
    ((ConfirmLayer)localBakedScreenScene.layer).addButtons(localArrayList);
    CCDirector.sharedDirector().pushScene(localBakedScreenScene);
  }
  
  public void showInitialLoadout(float paramFloat)
  {
    unschedule("showInitialLoadout");
    CCDirector.sharedDirector().pushScene(LoadoutLayer.createScene());
  }
  
  public void spawnEnemy(float paramFloat)
  {
    CGSize localCGSize = CCDirector.sharedDirector().winSize();
    int i = rollSpawnCount(this.eliteCount);
    // Type 4 is drawn in its own batch node.
    AlphaSpriteBatchNode localAlphaSpriteBatchNode = null;
    if (i == 4) {
      localAlphaSpriteBatchNode = loadBulldemonBoss();
    }
    Enemy localEnemy = Enemy.create(i);
    this.enemies.add(localEnemy);
    localEnemy.setScale(0.5F * this.gameState.getScaleForDevice());
    CCSprite localCCSprite = (CCSprite)getChildByTag(5);
    float f1 = MathUtils.random(1.0F);
    float f2 = localCCSprite.getContentSize().height;
    // x is random across the window. y is the scaled height of the child tagged 5, less the
    // enemy's scaled height.
    localEnemy.setPosition(CGPoint.ccp(f1 * localCGSize.width, (float)(localCCSprite.getScaleY() * f2 - 1.0D * localEnemy.sprite.getContentSize().height * localEnemy.getScaleY())));
    addChild(localEnemy, 15, 2);
    localEnemy.copyValuesToSprite();
    if (i == 4) {
      localAlphaSpriteBatchNode.addChild(localEnemy.sprite);
    } else {
      this.enemyBatch.addChild(localEnemy.sprite);
    }
    localEnemy.sprite.setVertexZ(9.0F);
    if (MathUtils.random(1.0F) < 0.5F) {
      localEnemy.sprite.setFlipX(true);
    }
    initEnemy(localEnemy);
    localEnemy.shadowSprite = CCSprite.sprite("shadow.png");
    localEnemy.addChild(localEnemy.shadowSprite);
    localEnemy.shadowSprite.setVertexZ(9.0F);
    localEnemy.shadowSprite.setPosition(CGPoint.ccp(0.0F, localEnemy.spriteOffsetX * localEnemy.sprite.getContentSize().height));
    localEnemy.shadowSprite.setOpacity(126);
    localEnemy.shadowSprite.setScale(2.0F);
    localEnemy.shadowSprite.setVisible(false);
    if (i == 4) {
      // Type 4's shadow is four times the usual size.
      localEnemy.shadowSprite.setScale(8.0F);
    }
    this.bossCount += 1;
    // Spawning stops each time the count reaches a multiple of enemyCount. enemyCount must be
    // non-zero, or the modulo throws ArithmeticException.
    if (this.bossCount % this.enemyCount == 0)
    {
      unschedule("spawnEnemy");
      this.loadingLevel = true;
    }
  }
  
  public boolean isPaused()
  {
    // Reports gameEnded as the paused state.
    return this.gameEnded;
  }
  
  public void tick(float paramFloat)
  {
    // A step over 0.5 s is replaced by 0.1 s, so one long stall cannot move projectiles and
    // enemies a great distance in a single update.
    if (paramFloat > 0.5F)
    {
      ccMacros.CCLOGWARNING(logTag, "GameLayer: WARNING: HIGH TIMESTEP!!!!!!!!!!!!");
      paramFloat = 0.1F;
    }
    // Movement updates run before checkProjectileCollisions, so hits are tested against this
    // frame's positions.
    updatePlayers(paramFloat);
    updateProjectiles(paramFloat);
    updateEnemies(paramFloat);
    checkProjectileCollisions();
    updateDebris(paramFloat);
    updateRealtimeHud(paramFloat);
  }
  
  public void showStats()
  {
    BakedScreenScene localBakedScreenScene = GradeLayer.createGradeScene("", this, 17, this);
    ((ConfirmLayer)localBakedScreenScene.layer).addHeading("Stats");
    ArrayList localArrayList = new ArrayList();
    localArrayList.add("OK");
    ((ConfirmLayer)localBakedScreenScene.layer).addButtons(localArrayList);
    CCDirector.sharedDirector().pushScene(localBakedScreenScene);
  }
  
  public void updatePlayers(float paramFloat)
  {
    Iterator localIterator = this.players.iterator();
    while (localIterator.hasNext())
    {
      Player localPlayer = (Player)localIterator.next();
      localPlayer.gun.timeSinceFire += paramFloat;
      localPlayer.meleeWeapon.timeSinceFire += paramFloat;
      localPlayer.setTimeSinceMeleeAttack(localPlayer.getTimeSinceMeleeAttack() + paramFloat);
      ArrayList localArrayList;
      if ((localPlayer.getPlayerState() == 1) && ((localPlayer.meleeState == 1) || (localPlayer.meleeState == 2)))
      {
        localArrayList = (ArrayList)localPlayer.anims.get(localPlayer.getMeleeDirection());
        float f = GameState.sharedInstance().heroStatForSlot(localPlayer.playerIndex).itemStatsSum.meleeSpeedFactor;
        // Each anim entry is a time threshold measured from the start of the attack, because
        // timeSinceMeleeAttack is not reset between frames. The threshold is scaled by the hero's
        // meleeSpeedFactor.
        if (localPlayer.getTimeSinceMeleeAttack() > ((Float)localArrayList.get(localPlayer.animFrame)).floatValue() * f)
        {
          localPlayer.animFrame += 1;
          if (localPlayer.animFrame < localArrayList.size())
          {
            String str2 = "";
            if (localPlayer.getMeleeDirection() == 1) {
              str2 = "_slash_r_";
            } else if (localPlayer.getMeleeDirection() == 3) {
              str2 = "_slash_l_";
            } else if (localPlayer.getMeleeDirection() == 0) {
              str2 = "_slash_u_";
            } else if (localPlayer.getMeleeDirection() == 2) {
              str2 = "_block_";
            }
            localPlayer.displayFrame(CCFormatter.format("%s%d", new Object[] { str2, Integer.valueOf(localPlayer.animFrame) }));
          }
          // When the swing ends, a held touch fires the gun straight away, then the player returns
          // to standing.
          if (localPlayer.animFrame >= localArrayList.size())
          {
            fireGunIfTouched(localPlayer);
            localPlayer.setPlayerState(0);
            localPlayer.meleeState = 0;
            localPlayer.displayFrame("_stand");
          }
          else if (localPlayer.animFrame + 1 >= localArrayList.size())
          {
            localPlayer.meleeState = 2;
            attackWithMelee(localPlayer.getMeleeDirection(), localPlayer.playerIndex);
            if ((localPlayer.getRageTimer() > 0) && (localPlayer.getMeleeDirection() != 2)) {
              MyAudioEngine.sharedEngine().playEffect("SoundFX/RageEffect.wav", 6);
            }
          }
        }
      }
      else if (localPlayer.getPlayerState() == 3)
      {
        localArrayList = (ArrayList)localPlayer.anims.get(2);
        if (localPlayer.getTimeSinceMeleeAttack() > ((Float)localArrayList.get(localPlayer.animFrame)).floatValue())
        {
          localPlayer.animFrame += 1;
          if (localPlayer.animFrame < localArrayList.size())
          {
            localPlayer.displayFrame(CCFormatter.format("%s%d", new Object[] { "_block_", Integer.valueOf(localPlayer.animFrame) }));
          }
          else if (localPlayer.animFrame >= localArrayList.size())
          {
            if (!localPlayer.gun.triggerDown) {
              fireGunIfTouched(localPlayer);
            }
            localPlayer.setPlayerState(0);
            localPlayer.meleeState = 0;
            localPlayer.displayFrame("_stand");
          }
        }
      }
      else if (localPlayer.getPlayerState() == 4)
      {
        localArrayList = (ArrayList)localPlayer.anims.get(5);
        if (localPlayer.getTimeSinceMeleeAttack() > ((Float)localArrayList.get(localPlayer.animFrame)).floatValue())
        {
          localPlayer.animFrame += 1;
          if (localPlayer.animFrame < localArrayList.size())
          {
            localPlayer.displayFrame(CCFormatter.format("%s%d", new Object[] { "_hurt_", Integer.valueOf(localPlayer.animFrame) }));
          }
          else if (localPlayer.animFrame >= localArrayList.size())
          {
            fireGunIfTouched(localPlayer);
            localPlayer.setPlayerState(0);
            localPlayer.meleeState = 0;
            localPlayer.displayFrame("_stand");
          }
        }
      }
      else if (localPlayer.getPlayerState() == 2)
      {
        localArrayList = (ArrayList)localPlayer.anims.get(4);
        // The size check comes before get() because animFrame can already equal size() once the
        // last shot frame has been shown.
        if ((localPlayer.animFrame < localArrayList.size()) && (localPlayer.gun.timeSinceFire > ((Float)localArrayList.get(localPlayer.animFrame)).floatValue()))
        {
          localPlayer.animFrame += 1;
          if (localPlayer.animFrame < localArrayList.size()) {
            localPlayer.displayFrame(CCFormatter.format("_shoot_%d", new Object[] { Integer.valueOf(localPlayer.animFrame) }));
          } else {
            localPlayer.displayFrame("_stand");
          }
        }
        // The shooting state ends only when the gun's fire interval has passed, not when the
        // animation ends.
        if (localPlayer.gun.timeSinceFire > localPlayer.gun.fireInterval)
        {
          localPlayer.setPlayerState(0);
          localPlayer.displayFrame("_stand");
          localPlayer.animFrame = 0;
        }
      }
      // A non-chargeable gun fires repeatedly while the trigger is down, once per fireInterval.
      if (!localPlayer.gun.chargeable)
      {
        if (localPlayer.gun.triggerDown) {
          updateSpriteScales();
        }
        if ((localPlayer.gun.triggerDown) && (localPlayer.gun.timeSinceFire > localPlayer.gun.fireInterval)) {
          shootPlayer(localPlayer.getTapPosition(), localPlayer.playerIndex);
        }
      }
      else if (localPlayer.gun.triggerDown)
      {
        updateSpriteScales();
        if (localPlayer.gun.timeSinceFire > localPlayer.gun.fireInterval) {
          // A chargeable gun held by touch only changes the aim colour: orange while charging,
          // dark red once chargeTime has passed. It fires when the touch is released, or right
          // away with a gamepad.
          if ((localPlayer.isTouched()) && (!localPlayer.isUsingGamepad())) {
            if (localPlayer.gun.timeSinceFire > localPlayer.gun.chargeTime) {
              setAimColor(GunnarExtensions.DARK_RED, localPlayer.playerIndex);
            } else {
              setAimColor(GunnarExtensions.ORANGE, localPlayer.playerIndex);
            }
          }
          else {
            shootPlayer(localPlayer.getTapPosition(), localPlayer.playerIndex);
          }
        }
      }
    }
  }
  
  public void updateProjectiles(float paramFloat)
  {
    // Projectiles to drop are collected here and removed after the loop, so the list is not
    // modified while its iterator is in use.
    ArrayList localArrayList = new ArrayList();
    CGSize localCGSize = CCDirector.sharedDirector().winSize();
    Iterator localIterator = this.projectiles.iterator();
    while (localIterator.hasNext())
    {
      Projectile localProjectile = (Projectile)localIterator.next();
      localProjectile.lifetime += paramFloat;
      // physicsState 1 means stuck to a target. The projectile follows the target's sprite, offset
      // by force, instead of running its own physics.
      if (localProjectile.physicsState == 1)
      {
        if (localProjectile.target != null) {
          localProjectile.setPosition(CGPoint.ccpAdd(localProjectile.target.sprite.getPosition(), localProjectile.force));
        }
        if (localProjectile.target.entityState == 1)
        {
          localArrayList.add(localProjectile);
          removeChild(localProjectile, true);
        }
      }
      else
      {
        localProjectile.applyPhysics(paramFloat);
        localProjectile.updateAnim(paramFloat);
      }
      // Below speed 100 a rock stops accelerating and is damped, so it settles instead of rolling
      // on.
      if ((localProjectile.typeTag == ProjectileTypes.kTagProjectileTypeRock.ordinal()) && (CGPoint.ccpLength(localProjectile.velocity) < 100.0F))
      {
        localProjectile.acceleration = CGPoint.ccp(0.0F, 0.0F);
        localProjectile.velocityDamping = 0.05F;
      }
      if (localProjectile.typeTag == ProjectileTypes.kTagProjectileTypeStickyBolt.ordinal())
      {
        if ((localProjectile.physicsState == 1) && (localProjectile.lifetime > localProjectile.maxLife) && (!((Enemy)localProjectile.target).behindGround))
        {
          spawnExplosion(localProjectile.getPosition(), CGPoint.ccp(0.0F, 0.0F), (int)localProjectile.positionZ, "Effects/explosion", "explosion_black");
          spawnFrameExplosion(localProjectile.spawnIndex, localProjectile.getPosition(), localProjectile.weight, 200.0F, localProjectile.spread, localProjectile.damage, localProjectile.typeTag);
          MyAudioEngine.sharedEngine().playEffect("SoundFX/Explosion1.wav", 2);
        }
      }
      else if (localProjectile.typeTag == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal())
      {
        localProjectile.spawnIndex = ((int)(localProjectile.bounces + localProjectile.bounces * localProjectile.lifetime * 5.0F));
        // Scale grows by 1.5 times the base per second of lifetime and is clamped between 1 and 3
        // times the base. For example, it reaches 3x at about 1.33 s.
        localProjectile.setScale(MathUtils.clamp(localProjectile.lifetime * localProjectile.scale * 1.5F + localProjectile.scale, localProjectile.scale, localProjectile.scale * 3.0F));
      }
      else if ((localProjectile.typeTag == ProjectileTypes.kTagProjectileTypeFire.ordinal()) && (localProjectile.frameIndex > 0))
      {
        // turnRate accumulates time here and frameIndex counts remaining hits. The fire deals
        // damage once per second until frameIndex reaches 0.
        localProjectile.turnRate += paramFloat;
        if (localProjectile.turnRate > 1.0F)
        {
          localProjectile.frameIndex -= 1;
          localProjectile.turnRate = 0.0F;
          applyDamage((Enemy)localProjectile.target, localProjectile.pierceCount, localProjectile.damage, localProjectile.spread, localProjectile.typeTag);
        }
      }
      if (localProjectile.physicsState == 1)
      {
        if (localProjectile.target != null) {
          if (!((Enemy)localProjectile.target).behindGround) {
            // A stuck projectile is drawn 5 above its target, or level with it when the target is
            // behind the ground.
            localProjectile.sprite.setVertexZ(localProjectile.target.sprite.getVertexZ() + 5.0F);
          } else {
            localProjectile.sprite.setVertexZ(localProjectile.target.sprite.getVertexZ());
          }
        }
      }
      else if (!localProjectile.behindGround)
      {
        if (localProjectile.entityState != 2)
        {
          // The depth offset is 200 scaled to the device when the projectile still has bounces
          // left, and 0 otherwise.
          float f = 200.0F * GameState.sharedInstance().getScaleForDevice();
          if (localProjectile.bounces <= 0) {
            f = 0.0F;
          }
          updateDepth(localProjectile, (int)f, 13, 100);
        }
      }
      else
      {
        localProjectile.setVertexZ(9.0F);
      }
      // A projectile is dropped once it is more than 300 points outside the window, or past
      // maxLife.
      if (!GunnarExtensions.isPointInBounds(CGPoint.ccp(-300.0F, -300.0F), CGPoint.ccp(localCGSize.width + 300.0F, localCGSize.height + 300.0F), localProjectile.getPosition()))
      {
        localArrayList.add(localProjectile);
        removeChild(localProjectile, true);
      }
      else if (localProjectile.lifetime > localProjectile.maxLife)
      {
        localArrayList.add(localProjectile);
        removeChild(localProjectile, true);
      }
    }
    this.projectiles.removeAll(localArrayList);
  }
  
  public void updateRealtimeHud(float paramFloat)
  {
    Iterator localIterator = this.hudNodes.iterator();
    while (localIterator.hasNext())
    {
      HudNode localHudNode = (HudNode)localIterator.next();
      // A node with timeLeft of 0 or less at the start never expires here.
      if (localHudNode.timeLeft > 0.0F)
      {
        localHudNode.timeLeft -= paramFloat;
        if (localHudNode.timeLeft <= 0.0F) {
          removeHudNode(this.hudNodes.indexOf(localHudNode));
        }
      }
    }
  }
  
  public void updateXPBars(float paramFloat)
  {
    unschedule("updateXPBars");
    // The share prompt appears with a 25% chance, at most once per layer.
    if ((!this.sharePromptShown) && (ccMacros.CCRANDOM_0_1() > 0.75F))
    {
      GunnarShareUtils.showSharePrompt();
      this.sharePromptShown = true;
    }
    // Bit 0x200 (512) records that tutorial 14 was shown, so it is shown only once.
    if (((GameState.sharedInstance().getTutorialsShown() & 0x200) == 0) && (((CCSprite)this.ammoSprites.get(0)).getVisible()))
    {
      GameState.sharedInstance().addTutorialShown(512);
      showTutorial(14);
    }
    // Set when every hero has reached level 40; the bars are then not shown.
    int i = 0;
    for (int k = 0; k < this.players.size(); k++)
    {
      XPHudElement localXPHudElement = (XPHudElement)this.xpElements.get(k);
      HeroStat localHeroStat = GameState.sharedInstance().heroStatForSlot(k);
      // m is the XP span of the current level. Both bars are fractions of it. For example, xp 450
      // with m 900 gives a scale of 0.5 * hudScale.
      int m = (int)(1000.0F * GunnarExtensions.sigmoidDamping((float)localHeroStat.lvl));
      // A single hero at level 40 or more leaves the loop before any bar is updated.
      if ((this.players.size() == 1) && (k == 0) && (localHeroStat.lvl >= 40))
      {
        i = 1;
        break;
      }
      if (this.players.size() == 2)
      {
        if ((k == 0) && (localHeroStat.lvl >= 40)) {
          i = 1;
        }
        // With two heroes, i stays 1 only if both are at level 40 or more. Hero 0's bar is still
        // updated in that case.
        if (k == 1)
        {
          if ((localHeroStat.lvl >= 40) && (i != 0)) {
            break;
          }
          i = 0;
        }
      }
      CCSprite localCCSprite1 = (CCSprite)localXPHudElement.nodes.get(0);
      CCSprite localCCSprite2 = (CCSprite)localXPHudElement.nodes.get(1);
      // The old-XP bar is capped at 0.98 so that a sliver of growth stays visible. The new-XP bar
      // is capped at 1.0.
      localCCSprite1.setScaleX(this.hudScale * MathLib.min((float)localXPHudElement.lastXp / m, 0.98F));
      float f1 = this.hudScale;
      localCCSprite2.setScaleX(MathLib.min((float)localHeroStat.xp / m, 1.0F) * f1);
      String str = "";
      if (localXPHudElement.extraXp > 0) {
        str = CCFormatter.format("(Extra +%d)", new Object[] { Integer.valueOf(localXPHudElement.extraXp) });
      }
      CCBitmapFontAtlas localCCBitmapFontAtlas = (CCBitmapFontAtlas)localXPHudElement.nodes.get(3);
      localCCBitmapFontAtlas.setString(CCFormatter.format("+%d XP %s", new Object[] { Integer.valueOf(localHeroStat.xp - localXPHudElement.lastXp), str }));
      // No gain clears the label rather than showing "+0 XP".
      if (localHeroStat.xp == localXPHudElement.lastXp) {
        localCCBitmapFontAtlas.setString("");
      }
      localXPHudElement.lastXp = localHeroStat.xp;
      localXPHudElement.extraXp = 0;
      // The old bar grows to the new width after 0.5 s, over 0.2 s. The whole sequence takes 1.0
      // s, inside the 2 s before finishedXPBarAnimation runs.
      localCCSprite1.runAction(CCSequence.actions(CCDelayTime.action(0.5F), CCPropertyAction.action(0.2F, "setScaleX", localCCSprite1.getScaleX(), localCCSprite2.getScaleX()), CCDelayTime.action(0.3F)));
    }
    schedule("finishedXPBarAnimation", 2.0F);
    if (i == 0) {
      this.sceneLayer.setVisible(true);
    }
  }
  
  public void saveState()
  {
    try
    {
      // Jackson's JsonGenerationException and JsonMappingException are IOException subclasses, so
      // they must be caught before IOException. All three are only logged, and play continues
      // without this save.
      GameState.sharedInstance().objectMapper.writeValue(new File(GameState.saveDirectory(), "GameLayer.json"), buildPlayerMap());
      return;
    }
    catch (JsonGenerationException localJsonGenerationException)
    {
      localJsonGenerationException.printStackTrace();
      return;
    }
    catch (JsonMappingException localJsonMappingException)
    {
      localJsonMappingException.printStackTrace();
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
  }
}

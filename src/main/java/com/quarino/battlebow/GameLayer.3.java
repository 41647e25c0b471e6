package com.quarino.battlebow;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.badlogic.gdx.a.a;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.entity.Projectile;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.labels.DamageLabel;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import java.util.ArrayList;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

/**
 * Gameplay layer that updates enemies, resolves player melee and ranged attacks, and routes
 * touches to players.
 */
public class GameLayer extends CCColorLayer implements MenuConfirmProtocol  {
    /**
     * values() returns a new array on every call, so these are cached once. They map stored
     * ordinals back to enum constants.
     */
    public static final ProjectileTypes[] projectileTypes = GameLayer.ProjectileTypes.values();
    public static final WeaponTypes[] weaponTypes = WeaponTypes.values();
    public final static ccColor3B crimsonColor = new ccColor3B(200, 0, 55);


    protected float frameTimer;
    protected boolean isSpawning;
    protected boolean bossActive;
    protected boolean gameEnded;
    protected boolean canRestart;

    protected int currentWave;
    protected int countdown;

    /**
     * Raw lists. enemies holds Enemy and players holds Player, and both are cast where used.
     */
    protected ArrayList enemies;
    protected ArrayList projectiles;
    protected ArrayList effects;
    protected ArrayList players;

    protected Player player1;
    protected Player player2;

    protected CCLayer contentLayer;

    protected CCBitmapFontAtlas respawnLabel;
    protected CCSprite pauseButton;
    protected GameState gameState;
    protected ArrayList ammoSprites;
    protected ArrayList actionBars;
    protected ArrayList xpElements;
    /**
     * Bewegt und animiert die Gegner, löst ihre Nahkampfangriffe aus
     * und blendet tote Gegner aus.
     */
    private void updateEnemies(float deltaTime) {
        // Removals are collected and applied after the loop, since removing from enemies during
        // the for-each would throw ConcurrentModificationException. An enemy can be added twice
        // below, which removeAll tolerates.
        ArrayList<Enemy> removeSet = new ArrayList<Enemy>();
        for (final Enemy enemy : (ArrayList<Enemy>) enemies) {
            enemy.lifetime += deltaTime;
            enemy.heightOffset += deltaTime;

            enemy.move(deltaTime);

            enemy.applyPhysics(deltaTime);

            enemy.updateColors(deltaTime);

            if (enemy.getEnemyState() == 6) {
                ArrayList anim = (ArrayList) enemy.anims.get(enemy.playingAnim);
                // anim holds Float time thresholds measured from the attack start (heightOffset is
                // reset to 0 when the swing begins). At most one frame advances per update.
                if (enemy.heightOffset > (Float)anim.get(enemy.animFrame)) {
                    enemy.animFrame++;
                    if (enemy.animFrame < anim.size()) {
                        String attackAnim = "";

                        if (enemy.playingAnim == 0)
                            attackAnim = "_slash_";
                        // For playingAnim 0 and frame 3 this yields "_slash_3". Any other
                        // animation gets the bare number "3".
                        String spriteFrameName = CCFormatter.format("%s%d", attackAnim, enemy.animFrame);
                        enemy.displayFrame(spriteFrameName);
                    }
                    if (enemy.animFrame >= anim.size()) {
                        if (enemy.enemyType == 5) {
                            enemy.setEnemyState(9);
                            enemy.recoveryTimer = 1.5f + 2.0f * a.a(1.0f);
                            enemy.displayFrame("_rest_0");
                        } else {
                            enemy.setEnemyState(3);
                            enemy.playAnimation(enemy.animation1, true);
                        }
                    } else if (enemy.animFrame + 1 >= anim.size()) {
                        // Range is measured from a point a quarter of the scaled sprite height
                        // below the sprite position.
                        if (CGPoint.ccpDistance(enemy.targetPlayer.getPosition(), CGPoint.ccp(enemy.sprite.getPosition().x, (float)(enemy.sprite.getPosition().y - enemy.contentSize.height * 0.25 * enemy.getScale()))) < enemy.attackRange) {
                            damagePlayer(enemy.targetPlayer, enemy.attackDamage);
                            updateSpriteScales();

                            if (a.a(1.0f) > 0.6f) {

                                switch (enemy.enemyType) {
                                    case 1:
                                        MyAudioEngine.sharedEngine().playEffect("SoundFX/FiendHurt2.wav", 0);
                                        break;
                                    case 2:
                                        MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/HarpyAttack2.wav", 0, 0.5f);
                                        break;
                                    case 3:
                                    case 4:
                                        float roll = a.a(1.0f);
                                        if (roll < 0.3f)
                                            MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonAttack.wav",0);
                                        else if (roll < 0.3f)
                                            MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonRun.wav",0);
                                        else
                                            MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonRun2.wav",0);
                                        break;
                                }
                            }

                            if (enemy.enemyType == 3 || enemy.enemyType == 4) {
                                if (a.a(1.0f) < 0.5f)
                                    MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonHit.wav", 3);
                                else
                                    MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonHit2.wav", 3);
                            } else if (enemy.enemyType == 5) {
                                MyAudioEngine.sharedEngine().playEffect("SoundFX/EndbossPunch.wav", 3);
                            } else {
                                float roll = a.a(1.0f);
                                if (roll < 0.2f)
                                    MyAudioEngine.sharedEngine().playEffect("SoundFX/MeleeAttackEcho.wav", 3);
                                else if (roll < 0.4f)
                                    MyAudioEngine.sharedEngine().playEffect("SoundFX/Bite1.wav", 3);
                                else if (roll < 0.6f)
                                    MyAudioEngine.sharedEngine().playEffect("SoundFX/Bite2.wav", 3);
                                else if (roll < 0.8f)
                                    MyAudioEngine.sharedEngine().playEffect("SoundFX/FiendHit.wav", 3);
                                else
                                    MyAudioEngine.sharedEngine().playEffect("SoundFX/FiendHit2.wav", 3);
                            }
                        }
                    }
                }
            }

            if (enemy.getEnemyState() != 10 && enemy.getEnemyState() != 5
                    && enemy.targetPlayer != null && enemy.targetPlayer.getPlayerState() != 5
                    && CGPoint.ccpDistance(enemy.targetPlayer.getPosition(), CGPoint.ccp(enemy.sprite.getPosition().x, (float)(enemy.sprite.getPosition().y - enemy.contentSize.height * 0.25 * enemy.getScale())))
                    < enemy.attackRange) {
                if (enemy.heightOffset > enemy.scaleFactor + enemy.spawnTimer) {
                    enemy.setEnemyState(6);
                    enemy.displayFrame("_slash_0");
                    enemy.animFrame = 0;
                    enemy.playingAnim = 0;
                    enemy.heightOffset = 0.0f;
                    // The next attack interval becomes scaleFactor plus up to ±30% of it. Example:
                    // scaleFactor 2 gives 1.4 to 2.6 s between swings, because heightOffset is
                    // both the cooldown clock and the animation clock.
                    enemy.spawnTimer = enemy.scaleFactor * 0.3f * MathLib.CCRANDOM_MINUS1_1();
                }
            }


            if (enemy.getEnemyState() == 10) {
                if (enemy.physicsState == 1 && enemy.lastCollider != null)
                    enemy.setPosition(CGPoint.ccpAdd(enemy.lastCollider.getPosition(), enemy.lastPosition));

                // A dead enemy is removed once the entity it is stuck to reaches entityState 1, or
                // when its lifetime runs out.
                if (enemy.lastCollider != null && enemy.lastCollider.entityState == 1) {
                    removeSet.add(enemy);
                    removeChild(enemy , true);
                    enemy.sprite.removeFromParentAndCleanup(true);
                }

                if (enemy.lifetime > enemy.maxLife ) {
                    removeSet.add(enemy);
                    removeChild(enemy, true);
                    enemy.sprite.removeFromParentAndCleanup(true);
                    enemy.entityState = 1;
                } else if (enemy.lifetime > enemy.maxLife - 5.0f) {
                    // Worked fade over the last 5 seconds of maxLife: with 2.5 s left, fadeTime =
                    // 128 and invFadeTime = 0.5, so opacity = 135 + 64 = 199 and red = 0.65 of the
                    // tint. With 5 s left it is 255 and the full tint; at 0 s it is 135 with red
                    // at 0.3 and green and blue at 0.5 of the tint.
                    int fadeTime = (int) (256.0f * ((enemy.maxLife - enemy.lifetime) / 5.0f));
                    float invFadeTime = fadeTime / 256.f;
                    enemy.sprite.setOpacity((int) (135.0 + MathLib.min(fadeTime * 0.5, 120.0)));
                    enemy.sprite.setColor(new ccColor3B((int) (0.3f * enemy.tintColor.r + 0.7 * invFadeTime * enemy.tintColor.r),
                            (int) (0.5f * enemy.tintColor.g + 0.5 * invFadeTime * enemy.tintColor.g),
                            (int) (0.5f * enemy.tintColor.b + 0.5 * invFadeTime * enemy.tintColor.b)
                    ));

                }
            }

            enemy.copyValuesToSprite();
            if (enemy.getEnemyState() != 1 && !enemy.behindGround) {
                // Dead enemies (state 10) sort at their base, others at half their scaled height.
                // State 1 and enemies behind the ground get a fixed depth of 9.
                updateDepth(enemy, a.b(enemy.getEnemyState() == 10 ? 0.0f : 0.5f * enemy.contentSize.height * enemy.getScale()), 13, 100);
            } else
                enemy.setVertexZ(9.0f);

            if (enemy.shadowSprite != null) {
                if (enemy.behindGround || enemy.isAboveGround((int) (currentWave - 20.0f * GameState.sharedState().getScaleForDevice())) ) {
                    enemy.shadowSprite.setVisible(false);
                } else {
                    enemy.shadowSprite.setVisible(true);
                }
                enemy.shadowSprite.setScale(a.a(2.0f - 0.01f * enemy.positionZ * GameState.sharedState().getScaleForDevice(), 1.25f, 2.0f));
                // Type 1 shadows are drawn at 80% of the computed scale.
                if (enemy.enemyType == 1) {
                    enemy.shadowSprite.setScale(enemy.shadowSprite.getScale() * 0.8f);
                }
            }
        }

        enemies.removeAll(removeSet);

        projectiles.removeAll(removeSet);
    }


    /**
     * Nahkampfangriff des Spielers gegen die Gegner in Reichweite.
     */

    private void attackWithMelee(int attackType, int playerIndex)
    {
        boolean isHit = false;
        Player player = (Player)players.get(playerIndex);
        int numHits = 0;
        for (final Enemy enemy : (ArrayList<Enemy>) enemies) {

            // State 5 is what a melee hit sets, so an enemy just hit is skipped by further swings
            // until it leaves that state.
            if (enemy.getEnemyState() == 10 || enemy.getEnemyState() == 5
                    || enemy.getEnemyState() == 1)
                continue;

            float dist = CGPoint.ccpDistance(player.getPosition(), enemy.sprite.getPosition());
            // Bosses (types 5 and 4) extend melee reach by 1.1 × their attackRange. Example:
            // attackRange 100 lets the player hit from 110 further away.
            if (enemy.enemyType == 5 || enemy.enemyType == 4) {
                dist -= enemy.attackRange * 1.1f;
            }

            if (dist < player.meleeWeapon.range && isInMeleeRange(player, enemy)) {
                isHit = true;
                spawnFrameExplosion(CGPoint.ccpMult(CGPoint.ccpAdd(enemy.getPosition(), player.getPosition()), 0.5f ),
                        CGPoint.ccp(0, 0),
                        (int) enemy.positionZ,  "explosion", "elliptichit",
                        3, 1.5f).sprite.setColor(ccColor3B.ccc3(255, 255, 100));

                // Type 5 is never put into state 5 and is not interrupted by melee hits.
                if (enemy.enemyType != 5) {
                    enemy.setEnemyState(5);
                    enemy.recoveryTimer = 0.3f;
                }

                HeroStat heroStat = GameState.sharedState().heroStatForSlot(playerIndex);
                if (attackType == 0) {
                    enemy.setPushVelocity(CGPoint.ccpAdd(enemy.velocity, CGPoint.ccp(0, 300 * GameState.sharedState().getScale())));
                    enemy.setPushVelocityZ(250 * GameState.sharedState().getScale());

                    applyDamage(enemy, player.meleeWeapon.damage, playerIndex, heroStat.itemStatsSum.meleeCritChance, ProjectileTypes.kTagDeathTypeMelee.ordinal());
                } else {
                    enemy.setPushVelocity(CGPoint.ccpAdd(enemy.velocity, CGPoint.ccp(0, 150 * GameState.sharedState().getScale())));
                    enemy.setPushVelocityZ(50 * GameState.sharedState().getScale());
                    float dmgMod = 1.0f;
                    // Sorceress attack type 1 deals 1.8× damage, truncated by the int cast. Damage
                    // 7 becomes 12.
                    if (attackType == 1 && player.getHeroType() == GameState.HeroTypes.kTagHeroSorceress.ordinal())
                        dmgMod = 1.8f;
                    applyDamage(enemy, (int)(player.meleeWeapon.damage *dmgMod), playerIndex, heroStat.itemStatsSum.meleeCritChance, ProjectileTypes.kTagDeathTypeMelee.ordinal());
                }

                enemy.isNewVelocity = true;
                if (enemy.behavior != 3)
                    enemy.accelerationZ = enemy.gravityAcceleration;
                if (enemy.hitPoints <= 0) {
                    killEnemy(enemy);
                }


                numHits++;

                // Schlagtyp 0 trifft alle Gegner in Reichweite
                if (numHits >= player.meleeWeapon.maxTargets && attackType != 0)
                    break;

            }
        }

        if (isHit) {
            if (attackType == 0) {
                // Quest progress counts once per type-0 swing that hits, whatever the number of
                // enemies hit.
                GameState.sharedState().progressQuestsWithTag(6, -1, -1, player.getHeroType(), 1);
            }


            // Hit sounds are chosen by the mapped weapon type, and 14 and 16 share sword sounds.
            switch (weaponTypesSwitchTable()[weaponTypes[(player.meleeWeapon.weaponType)].ordinal()]) {
                case 14:
                case 16:
                    if (ccMacros.CCRANDOM_0_1() < 0.5f)
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/SwordSlice.wav", 1);
                    else
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/SwordSlice2.wav", 1);
                    break;
                case 15:
                    if (ccMacros.CCRANDOM_0_1() < 0.5f)
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/AxeHit.wav", 1);
                    else
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/AxeHit2.wav", 1);
                    break;
                case 17:
                    if (ccMacros.CCRANDOM_0_1() < 0.5f)
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/StaffHit.wav", 1);
                    else
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/StaffHit3.wav", 1);
                    break;
                default:
                    break;
            }

        }
        else {
            // The label appears about 40 units above the player, jittered by up to 10 on each
            // axis, then scaled.
            CGPoint labelPos = CGPoint.ccpAdd(player.getPosition(),
                    CGPoint.ccpMult(CGPoint.ccp(10.0f * ccMacros.CCRANDOM_MINUS1_1(), 40.0f
                    + 10.0f * ccMacros.CCRANDOM_MINUS1_1()), GameState.sharedState().getScale()));
            DamageLabel missedLabel =
                    DamageLabel.create("MISSED", "GentiumGunnar20.fnt",
                            GunnarExtensions.WHITE, labelPos, 0.3f);
            addChild(missedLabel, 3000);
            switch (weaponTypesSwitchTable()[weaponTypes[(player.meleeWeapon.weaponType)].ordinal()]) {
                case 14:
                case 16:
                    MyAudioEngine.sharedEngine().playEffect("SoundFX/SwordSmallMiss.wav",1);
                    break;
                case 15:
                    MyAudioEngine.sharedEngine().playEffect("SoundFX/AxeMiss.wav",1);
                    break;
                case 17:
                    MyAudioEngine.sharedEngine().playEffect("SoundFX/StaffMiss.wav",1);
                    break;
                default:
                    break;
            }
        }
    }

    private void fireWeapon(CGPoint aimPoint, int playerIndex)
    {
        Player player = (Player)players.get(playerIndex);


        float speedFactor = 1.0f;

        if (player.gun.chargeable)
            speedFactor = MathLib.min((player.gun.timer / player.gun.chargeDuration), 1.0f);

        String spriteName = "Projectiles/" + GameState.projectileSpriteName(player.gun.projectileType);
        int rotVelocity = 0;
        switch (projectileTypesSwitchTable()[projectileTypes[(player.gun.projectileType)].ordinal()]) {
            case 1:
                if (speedFactor == 1)
                    spriteName = "Projectiles/arrow_fast";
                break;
            case 3:
                if (speedFactor == 1)
                    spriteName = "Projectiles/arrow_metal_fast";
                break;
            case 4:
                // Spin between 1500 and 2300, with even odds for either direction.
                rotVelocity = (int) (1500 + 800 * MathLib.CCRANDOM_0_1());
                if (MathLib.CCRANDOM_0_1() < 0.5)
                    rotVelocity *= -1;
                break;
            case 5:

                // Spin between 2000 and 3000, with even odds for either direction.
                rotVelocity = (int) (2000 + 1000 * MathLib.CCRANDOM_0_1());
                if (MathLib.CCRANDOM_0_1() < 0.5)
                    rotVelocity *= -1;
                break;
            case 6:
                rotVelocity = (int) (2000 + 1000 * MathLib.CCRANDOM_0_1());
                if (MathLib.CCRANDOM_0_1() < 0.5)
                    rotVelocity *= -1;
                break;
            default:
                break;
        }

        for (int i = 0; i < player.gun.projectileCount; i++) {
            Projectile shot = Projectile.create(player.gun.projectileType);
            if (shot.typeTag != ProjectileTypes.kTagProjectileTypeLightning.ordinal() &&
                    shot.typeTag != ProjectileTypes.kTagProjectileTypeLightningBall.ordinal()) {
                // Lightning types get no sprite from spriteName here.
                shot.sprite = CCSprite.sprite(  CCFormatter.format("%s.png", spriteName));
                shot.addChild(shot.sprite);
            }
            projectiles.add(shot);
            shot.setScale(shot.scale);
            shot.setPosition(player.getGunPosition());
            addChild(shot, 2000, 4);
            float rotOff = 0.0f;

            if (player.gun.projectileCount > 1) {
                // This spreads shots evenly inside ±15 without reaching the edges. With 3
                // projectiles the offsets are -10, 0 and +10.
                rotOff = (-1.0f + 2.0f * ((i + 0.5f) / (float)player.gun.projectileCount)) * 15.0f;
            }
            CGPoint vec = computeAimPoint(aimPoint, player.playerIndex, rotOff);
            float speedMod = player.gun.speed;
            float damageMod = player.gun.damage;

            if (player.gun.chargeable) {
                speedMod = speedMod * speedFactor;
                if (player.gun.weaponType == WeaponTypes.kTagWeaponBow.ordinal() || player.gun.weaponType == WeaponTypes.kTagWeaponBowSpread.ordinal() || player.gun.weaponType == WeaponTypes.kTagWeaponBowBurning.ordinal()) {
                    // Bows lose damage in proportion to charge, plus a 0.8 penalty if not fully
                    // charged. Half charge yields 0.5 × 0.8 = 0.4 of gun damage, while a full
                    // charge keeps it unchanged.
                    damageMod = damageMod * speedFactor;
                    if (speedFactor != 1) {
                        damageMod *= 0.8f;
                    }
                }
            }
            shot.pierceCount = player.gun.pierceCount;
            shot.frameIndex = player.gun.frameIndex;
            shot.damage = playerIndex;


            shot.velocity = CGPoint.ccpMult(vec, speedMod);
            shot.isNewVelocity = true;
            shot.setRotation(GunnarExtensions.toSpriteRotation(vec));
            shot.rotVelocity = rotVelocity;
            shot.bounces = (int)damageMod;
            shot.spawnIndex = player.gun.spawnIndex;
            shot.weight = player.gun.weight;
            shot.typeTag = player.gun.projectileType;



            shot.spread = GameState.sharedState().heroStatForSlot(playerIndex).itemStatsSum.rangedCritChance;
            if (shot.typeTag == ProjectileTypes.kTagProjectileTypeLightning.ordinal()) {

                // Lightning is anchored at its bottom centre so it extends from the gun along vec.
                // forceVector is its far end, and it counts as exploded at once.
                shot.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
                shot.sprite.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
                shot.setScaleX(0.8f * gameState.getScaleForDevice());
                shot.forceVector = CGPoint.ccpAdd(shot.getPosition(),
                        CGPoint.ccpMult(vec, shot.sprite.getContentSize().height * shot.getScaleY()));
                shot.exploded = true;
            } else if (shot.typeTag == ProjectileTypes.kTagProjectileTypeBuckshot.ordinal()) {
                // rotOff2 is 1 for the centre shot and falls toward 0 at the edges. With 3 shots
                // the centre speed factor is 0.8 to 1.2 and the outer shots get 0.667 to 0.8.
                float rotOff2 = 1.0f - MathLib.abs((-1.0f + 2.0f * ((i + 0.5f) / (float)player.gun.projectileCount)));
                shot.velocity = CGPoint.ccpMult(shot.velocity, 0.6f + 0.2f *rotOff2  + 0.4f * rotOff2 * MathLib.CCRANDOM_0_1());
            } else if (shot.typeTag == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal()) {
                shot.velocity = CGPoint.ccpMult(shot.velocity, 1.0f / 3.0f * GameState.sharedState().getScaleForDevice());
            }

            // Only when spawnIndex > 0 is spread turned into a 2.0 or 0.0 result from the crit
            // roll. Otherwise it keeps the raw rangedCritChance set above.
            if (shot.spawnIndex > 0.0f){
                if (rollRandomChance(shot.spread))
                    shot.spread = 2.0f;
                else
                    shot.spread = 0.0f;
            }
        }
    }

    private boolean handleTouchDown(MotionEvent event)
    {

        int index = event.getActionIndex();
        int pointerId = event.getPointerId(index);
        // Touches are ignored while isSpawning is false, and every touch is reported as consumed.
        if (isSpawning) {
            CGPoint touchPoint = CGPoint.ccp(event.getX(index), event.getY(index));
            CGPoint touchPoint2 = CCDirector.sharedDirector().convertToGL(touchPoint);
            Player player = player1;
            // In co-op the right half of the screen belongs to player2 and ammo slot 1. In
            // single-player every touch goes to player1 and slot 0.
            if (gameState.isCoop() && touchPoint2.x > (CCDirector.sharedDirector().winSize().width / 2.0f))
                player = player2;

            CCSprite otherAmmo = (CCSprite)ammoSprites.get(0);
            int j = 0;
            if (gameState.isCoop() && touchPoint2.x > (CCDirector.sharedDirector().winSize().width / 2.0f)) {
                otherAmmo = (CCSprite)ammoSprites.get(1);
                j = 1;
            }
            CGRect ammoBox = otherAmmo.getBoundingBox();

            if (otherAmmo.getVisible() && CGRect.containsPoint(ammoBox, touchPoint2)) {
                //Waffe wechseln
                selectWeaponSlot(j);
            } else {
                // The pause hit area is enlarged by half in width and height. The origin is
                // unchanged, so it grows only toward positive x and y.
                CGRect pauseRect = pauseButton.getBoundingBox();
                pauseRect.size.width *= 1.5;
                pauseRect.size.height *= 1.5;
                if (CGRect.containsPoint(pauseRect, touchPoint2)) {
                    bossActive = true;
                } else {
                    bossActive = false;
                    if (player.health <= 0) {

                        if (gameEnded) {
                            if (canRestart) {
                                //Verarbeite Spiel beenden
                                recordRunStats();
                                GameState.sharedState().storeGameState();
                                showStats();
                            }
                        } else if (countdown <= 0) {
                            if (respawnLabel != null)
                                respawnLabel.setVisible(false);
                            // -1 marks the respawn as consumed, so a later tap cannot revive again
                            // before the countdown is set anew.
                            countdown = -1;
                            Player otherPlayer = player1;
                            if (gameState.isCoop() && otherPlayer == player)
                                otherPlayer = player2;
                            // Halve the partner before setting the reviving player's health. In
                            // single-player both variables are player1, so the assignment below
                            // overwrites the halving. Example: maxHealth 100 and partner health 80
                            // give 30 for the revived player and 40 for the partner.
                            otherPlayer.health = (int) (otherPlayer.health * 0.5f);
                            player.health = (int) (player.getMaxHealth() * 0.3f);
                            player.setPlayerState(0);
                            player.sprite.setOpacity(255);
                            player.sprite.setVertexZ(801.0f);
                            player.gun.timer = 0.0f;
                            player.meleeWeapon.timer = 0.0f;
                            player.displayFrame("_stand");
                            updateHud();

                        }
                    } else {
                        // Only the first finger takes control of a player. The pointer id is kept
                        // so later events from that finger can be matched.
                        if (!player.isTouched()) {
                            player.tapTouch = pointerId;
                            player.setTouched(true);
                            player.setUsingGamepad(false);
                            if (!player.gun.triggerHeld)
                                player.gun.timer = 0.0f;
                            player.setTapPosition(touchPoint2);
                            player.setTapBeganPosition(touchPoint2);
                            // Bottom aiming is used when the tap lands below the gun plus 30
                            // device-scaled units.
                            if (player.getTapPosition().y < player.getGunPosition().y + 30.0f * GameState.sharedState().getScaleForDevice())
                                player.setUsingBottomAiming(true);
                            else
                                player.setUsingBottomAiming(false);

                            CGPoint aimVector = computeAimPoint(touchPoint2, player.playerIndex, 0.0f);
                            player.setAimVector(aimVector);
                            showAimpoints(player.playerIndex);

                            player.touchBeganTimestamp = SystemClock.uptimeMillis();
                            player.gun.triggerHeld = true;
                            if (!player.gun.chargeable) {
                                if (player.gun.timer > player.gun.reloadTime)
                                    shootAt(touchPoint2, player.playerIndex);
                                else
                                    updateSpriteScales();
                            } else {
                                updateSpriteScales();
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

}

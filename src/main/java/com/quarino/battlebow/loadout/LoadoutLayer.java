/*
 * Runs the loadout screen: a top row of menu buttons whose tags are menuButtonTags ordinals, with
 * one panel layer beneath it that is swapped as buttons are pressed. setup builds the menu and the
 * two hint sprites, then schedules three timers: showInitialSubview once, checkNewMessages every
 * second and updateHintSprites every 0.2 seconds. A press flows itemPressed → showSubview, which
 * either replaces the panel or, for the two play buttons, goes through chooseWave to a wave dialog
 * or straight to startNewGame. Dialogs pushed with this layer as delegate report their answers to
 * onConfirm. State is shared through the GameState singleton: the active panel tag, accomplished
 * quests, tutorial bits and the loadoutLayer reference, which createScene sets and
 * replaceSceneWithGame clears.
 */
package com.quarino.battlebow.loadout;

import com.quarino.battlebow.GameLayer;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.HeroStat;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.MyMusicPlayer;
import com.quarino.battlebow.Quest;
import com.quarino.battlebow.R;
import com.quarino.battlebow.ads.FlurryWrapper;
import com.quarino.battlebow.ads.MyTapjoyDelegate;
import com.quarino.battlebow.ads.TapjoyWrapper;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.loadout.coins.CoinsSubView;
import com.quarino.battlebow.loadout.coins.DailyRewardSubView;
import com.quarino.battlebow.menu.BakedScreenScene;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;
import com.quarino.battlebow.menu.SelectWaveLayer;
import com.tapjoy.z;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.ease.CCEaseSineInOut;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccBlendFunc;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

/**
 * Implements the confirm protocol so that every dialog pushed from here can pass its answer back
 * to onConfirm.
 */
public class LoadoutLayer extends CCLayer implements MenuConfirmProtocol {
    protected static final String logTag = LoadoutLayer.class.getSimpleName();
    /**
     * Ordinals serve as menu item tags, badge tags and GameState active-subview values. The first
     * nine have buttons in createMenu; the last two are reached only from code (showStatsSubview,
     * showInitialSubview). Reordering the constants changes every one of those numbers.
     */
    public static enum menuButtonTags {
        kTagMenuButtonEquip, kTagMenuButtonShop, kTagMenuButtonCharacter, kTagMenuButtonPlay, kTagMenuButtonPlaycoop, kTagMenuButtonQuests, kTagMenuButtonSocial, kTagMenuButtonOptions, kTagMenuButtonCoins, kTagSubviewIndexStats, kTagSubviewDailyReward
    }

    public static enum getSapphireTags {
        kTagMenuItemTapjoy, kTagMenuItemDismiss
    }

    public static enum equipStatsLabels {
        kTagEquipStatsDamage, kTagEquipStatsRangedDamage, kTagEquipStatsDefense, kTagEquipStatsLevel
    }

    public static enum charStatsLabels {
        kTagCharStatsName, kTagCharStatsLevel, kTagCharStatsXP, kTagCharStatsHealth, kTagCharStatsDamage, kTagCharStatsMeleeInterval, kTagCharStatsCritMelee, kTagCharStatsRangedDamage, kTagCharStatsShootInterval, kTagCharStatsCritRanged, kTagCharStatsDefense, kTagCharStatsLifeLeech, kTagCharStatsEnrage
    }
    /**
     * Cached values() arrays let an int tag be turned back into its constant by index, without
     * building a new array on each lookup.
     */
    public static final menuButtonTags[] menuButtonTagValues = menuButtonTags.values();
    public static final getSapphireTags[] sapphireTagValues = getSapphireTags.values();
    public static final equipStatsLabels[] equipStatsLabelValues = equipStatsLabels.values();
    public static final charStatsLabels[] charStatsLabelValues = charStatsLabels.values();

    /**
     * Height of the menu's clamp bounds, copied once in setup right after createMenu.
     */
    public float menuHeight;
    CCMenuAdvanced menu;
    CCSprite leftHintSprite;
    CCSprite rightHintSprite;
    /**
     * Most recently created panel. removeSubviews finds panels by class among the children rather
     * than through this field.
     */
    public CCLayer subview;
    /**
     * Badge sprite of each menu button, tagged with that button's index; updateButtonStates walks
     * this list.
     */
    ArrayList menuSprites;
    /**
     * Keeps the accomplished-quest dialogs in onEnter to once per layer instance, although onEnter
     * runs again each time a dialog scene pushed over this one is popped.
     */
    private boolean questsShown = false;

    public LoadoutLayer() {
        setup();
    }


    public static LoadoutLayer create() {
        return new LoadoutLayer();
    }

    /**
     * Registers the new layer in GameState, where onEnter's quest dialogs pick it up as their
     * owner.
     */
    public static CCScene createScene() {
        CCScene scene = CCScene.node_2();
        LoadoutLayer layer = LoadoutLayer.create();
        scene.addChild(layer);
        GameState.sharedInstance().loadoutLayer = layer;
        return scene;
    }

    /**
     * Maps a button index to the fragment used in its image name, e.g. 3 → "play" →
     * "Menu/menu_play_button.png" in createMenu. The two code-only tags fall through and yield the
     * empty string.
     */
    protected String getMenuButtonName(int i) {
        String name = "";
        switch (menuButtonTagValues[i]) {
            case kTagMenuButtonEquip:
                name = "loadout";
                break;
            case kTagMenuButtonShop:
                name = "shop";
                break;
            case kTagMenuButtonCharacter:
                name = "character";
                break;
            case kTagMenuButtonPlay:
                name = "play";
                break;
            case kTagMenuButtonPlaycoop:
                name = "playcoop";
                break;
            case kTagMenuButtonQuests:
                name = "quests";
                break;
            case kTagMenuButtonSocial:
                name = "social";
                break;
            case kTagMenuButtonOptions:
                name = "options";
                break;
            case kTagMenuButtonCoins:
                name = "coins";
                break;
        }
        return name;
    }

    /**
     * The map must carry both the answer and index keys, since unboxing a missing value throws.
     * Index 0 (the message box) and any other unhandled index cause no action.
     */
    @Override
    public void onConfirm(Map userInfo) {
        int answer = (Integer) userInfo.get("kConfirmEventAnswer");
        int index = (Integer) userInfo.get("kConfirmEventIndex");

        // 11: wave selection dialog, 12: accomplished quest dialog
        if (index != 0) {
            if (index == 11) {
                // Only a positive answer is taken as the chosen wave; any other answer leaves the
                // player on the loadout screen.
                if (answer > 0) {
                    int solo = (Integer) userInfo.get("kConfirmEventTag");
                    GameState.sharedInstance().setWave(answer);
                    startNewGame(solo != 0);
                }
            } else {
                // Answer 0 is the first button, "Share"; the tag is the quest's index in the
                // accomplished list, set as the dialog's tag in onEnter.
                if (index == 12 && answer == 0) {
                    int questIndex = (Integer) userInfo.get("kConfirmEventTag");
                    Quest q = (Quest) GameState.sharedInstance().getAccomplishedQuests().get(questIndex);
                    GameState.sharedInstance().share(NSString.stringWithFormat("I accomplished the quest %s %s", q.questName, GameState.shareMessage));
                }
            }
        }
    }

    /**
     * Each hero's strength is half of level plus summed item level, truncated: item level 12 and
     * level 7 give 19 / 2.0 = 9.5 → 9. In coop the stronger hero sets maxLvl and the weaker sets
     * minLvl. forwardScale plus 2 turns these into wave bounds. The picker is shown only once
     * maxWave reaches 10; otherwise the game starts at wave 1.
     */
    public void chooseWave(boolean solo) {
        // Refreshing first makes itemStatsSum reflect the equipment currently worn.
        GameState.sharedInstance().refreshHeroStats();
        HeroStat stat = GameState.sharedInstance().heroStatForSlot(0);
        int lvl = stat.itemStatsSum.itemLevel + stat.lvl;
        // The float cast truncates toward zero, which for a nonnegative sum matches integer
        // division.
        lvl = (int) (((float) lvl) / 2.f);
        int maxLvl = lvl;
        int minLvl = lvl;
        // In solo, min and max both stay at the first hero's value.
        if (!solo) {
            stat = GameState.sharedInstance().heroStatForSlot(1);
            lvl = stat.itemStatsSum.itemLevel + stat.lvl;
            lvl = (int) (((float) lvl) / 2.f);

            maxLvl = MathLib.max(maxLvl, lvl);
            minLvl = MathLib.min(minLvl, lvl);
        }
        // Both bounds go to SelectWaveLayer, which reports the chosen wave through onConfirm with
        // index 11.
        int maxWave = GunnarExtensions.forwardScale(maxLvl)+2;
        int minWave = GunnarExtensions.forwardScale(minLvl)+2;
        if (maxWave >= 10) {
            BakedScreenScene scene = (BakedScreenScene) SelectWaveLayer.createScene(maxWave, minWave, this, 11, this);
            SelectWaveLayer layer = (SelectWaveLayer) scene.layer;
            // onConfirm reads this back as kConfirmEventTag and passes it to startNewGame, so
            // it must keep the same meaning as the chooseWave argument.
            layer.eventTag = solo ? 1 : 0;
            CCDirector.sharedDirector().pushScene(scene);
        } else {
            // Below the threshold the wave is fixed at 1 and no dialog is pushed.
            GameState.sharedInstance().setWave(1);
            startNewGame(solo);
        }
    }

    /**
     * The sprite's visibility doubles as the state flag, so repeated calls with the same value
     * neither stack a second bob action nor stop one twice. Switching on starts an endless bob: 8
     * points down, then back up, 0.4 s each way. Switching off stops every action on the sprite
     * and hides it.
     */
    public void setPulsing(boolean exclam, CCSprite s) {
        if (exclam) {
            if (!s.getVisible()) {
                s.setVisible(true);
                s.runAction(CCRepeatForever.action(CCSequence.actions(CCEaseSineInOut.action_3(CCMoveBy.action_3(.4f, CGPoint.ccp(0, -8))), CCEaseSineInOut.action_3(CCMoveBy.action_3(.4f, CGPoint.ccp(0, 8))))));
            }
        } else {
            if (s.getVisible()) {
                s.stopAllActions();
                s.setVisible(false);
            }
        }
    }

    public void showSubview(int tag) {
        // Any panel switch empties the accomplished-quest list, so a later onEnter finds nothing
        // left to show.
        GameState.sharedInstance().getAccomplishedQuests().clear();
        updateButtonStates();
        // The play buttons keep the current panel and stored tag, because they lead to a dialog or
        // the game rather than to another panel.
        if (!(tag == menuButtonTags.kTagMenuButtonPlay.ordinal() || tag == menuButtonTags.kTagMenuButtonPlaycoop.ordinal())) {
            removeSubviews();
            GameState.sharedInstance().setActiveSubview(tag);
        }
        switch (menuButtonTagValues[tag]) {

            case kTagMenuButtonEquip: {
                subview = EquipSubView.create();
                // Panels go at z -1, beneath the menu at z 0 and the hint sprites at z 10.
                addChild(subview, -1);
                break;
            }


            case kTagMenuButtonShop: {
                subview = ShopSubView.create();
                addChild(subview, -1);
                break;
            }
            case kTagMenuButtonCharacter: {
                subview = CharacterSubView.newInstance();
                addChild(subview, -1);
                break;
            }
            // No panel is created on the play paths, so subview keeps pointing at the previous
            // one.
            case kTagMenuButtonPlay: {
                chooseWave(true);
                break;
            }
            case kTagMenuButtonPlaycoop: {
                chooseWave(false);
                break;
            }
            case kTagMenuButtonQuests: {
                subview = QuestsSubView.create();
                addChild(subview, -1);
                break;
            }
            case kTagMenuButtonSocial: {
                subview = SocialSubView.create();
                addChild(subview, -1);
                break;
            }
            case kTagMenuButtonOptions: {
                subview = OptionsSubView.create();
                addChild(subview, -1);
                break;
            }
            case kTagMenuButtonCoins: {
                subview = CoinsSubView.create();
                addChild(subview, -1);
                break;
            }
            // Only showStatsSubview reaches this case.
            case kTagSubviewIndexStats: {
                subview = StatsSubView.create();
                addChild(subview, -1);
                break;
            }
            // Reached only when showInitialSubview finds the daily reward timer has run out.
            case kTagSubviewDailyReward: {
                subview = DailyRewardSubView.create();
                addChild(subview, -1);
                break;
            }
        }
    }

    /**
     * Logs an analytics event with the hero type name and a coop flag ("0" solo, "1" coop), shows
     * an ad, switches music and plays the start sound. It then resets per-game stats and stores
     * the coop mode. The scene swap is left to replaceSceneWithGame on a 0.01 s scheduler tick,
     * not done inside the button or dialog callback.
     */
    public void startNewGame(boolean solo) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Hero", CCFormatter.format("%s", GameState.heroTypeName(GameState.sharedInstance().getPlayer1Hero())));
        params.put("Coop", CCFormatter.format("%d", solo ? 0 : 1));
        FlurryWrapper.logEvent("startNewGame", params, true);
        ccMacros.CCLOGWARNING(logTag, params.toString());
        GameState.sharedInstance().showAd();
        MyMusicPlayer.sharedPlayer().playMusic(R.raw.wardrumsarmageddon);
        MyAudioEngine.sharedEngine().playEffect("SoundFX/SwordClingStartGame.wav", 3);

        // Recomputed here so the game starts from the equipment worn at this moment.
        GameState.sharedInstance().refreshHeroStats();

        GameState.sharedInstance().getStats().resetForNewGame();
        GameState.sharedInstance().setRestoringIngameScene(false);
        GameState.sharedInstance().setCoop(!solo);
        // replaceSceneWithGame is never unscheduled because the scene replacement takes this layer
        // off the stage.
        schedule("replaceSceneWithGame", 0.01f);
    }

    /**
     * Order matters: setHintSprite reads menu.bounds and updateButtonStates iterates menuSprites,
     * and both are filled by createMenu.
     */
    protected void setup() {
        menu = (CCMenuAdvanced) createMenu();
        addChild(menu, 0, 0);
        this.menuHeight = menu.bounds.size.height;
        setHintSprite("Menu/menu_bluehint.png");
        updateButtonStates();
        MyMusicPlayer.sharedPlayer().playMusic(R.raw.loadoutingame);
        TapjoyWrapper.requestPointsUpdate((z) MyTapjoyDelegate.getSharedDelegate());
        // A missing tag (-1) or a play tag is replaced by Social, so a stored action is never
        // re-run as a panel; showInitialSubview later picks the shown panel anyway.
        int tag = GameState.sharedInstance().getActiveSubview();
        if (tag == -1 || tag == menuButtonTags.kTagMenuButtonPlay.ordinal() || tag == menuButtonTags.kTagMenuButtonPlaycoop.ordinal()) {
            GameState.sharedInstance().setActiveSubview(menuButtonTags.kTagMenuButtonSocial.ordinal());
        }
        // showInitialSubview unschedules itself, so it fires exactly once, shortly after
        // construction.
        schedule("showInitialSubview", 0.01f);
        schedule("checkNewMessages", 1);
        schedule("updateHintSprites", 0.2f);
    }

    /**
     * Polled every second. Each pending message becomes a single-button dialog, and the message is
     * cleared so it is not pushed again on the next tick.
     */
    public void checkNewMessages(float dt) {
        if (GameState.sharedInstance().lastMessage != null) {
            ArrayList labels = new ArrayList();
            labels.add("OK");
            // Event index 0 is ignored by onConfirm, so OK only closes the message.
            BakedScreenScene scene = ConfirmLayer.createScene(GameState.sharedInstance().lastMessage, this, 0, this);
            ConfirmLayer layer = (ConfirmLayer) scene.layer;
            layer.addButtons(labels);
            CCDirector.sharedDirector().pushScene(scene);
            GameState.sharedInstance().lastMessage = null;
        }
    }

    /**
     * Creates the nine button tags (Equip through Coins) in enum order. Each button gets a gray
     * selected image and a hidden, 1.2-scaled bang badge. Play, Playcoop and Coins also get an
     * additive-blended copy of their own image that fades between opacity 126 and 0, one second
     * each way, to make them glow.
     */
    protected CCNode createMenu() {
        CGSize s = CCDirector.sharedDirector().winSize();
        CCMenuAdvanced menu = CCMenuAdvanced.create();
        menuSprites = new ArrayList(9);
        String name = null;
        MenuItemWithLabel label = null;
        // The loop bound of 9 covers only the button tags; the two panel tags after Coins get no
        // button.
        for (int i = 0; i < 9; i++) {
            name = CCFormatter.format("Menu/menu_%s_button.png", getMenuButtonName(i));
            label = MenuItemWithLabel.item(CCSprite.sprite(name), name, this, "itemPressed");
            // This tag is the enum ordinal that itemPressed passes to showSubview.
            label.setTag(i);
            label.setScale(1f);
            ((CCSprite) label.getSelectedImage()).setColor(GunnarExtensions.GRAY_127);
            label.addBadge("Shop/bang_icon.png");
            label.badge.setTag(i);
            label.badge.setVisible(false);
            label.badge.setScale(1.2f);
            menuSprites.add(label.badge);
            if (i == menuButtonTags.kTagMenuButtonPlay.ordinal() || i == menuButtonTags.kTagMenuButtonPlaycoop.ordinal() || i == menuButtonTags.kTagMenuButtonCoins.ordinal()) {
                // SRC_ALPHA, ONE blending adds the shine's colour to the button beneath it instead
                // of covering it.
                ccBlendFunc additive = new ccBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                CCSprite shine = CCSprite.sprite(name);
                shine.setAnchorPoint(CGPoint.ccp(0, 0));
                shine.setBlendFunc(additive);
                shine.setOpacity(126);
                shine.runAction(CCRepeatForever.action(CCSequence.actions(CCEaseSineInOut.action_3(CCFadeTo.action(1.f, 0)), CCEaseSineInOut.action_3(CCFadeTo.action(1.f, 126)))));
                label.addChild(shine, 10);
            }
            menu.addChild(label);
        }
        // After horizontal layout the menu is anchored at bottom centre and starts at twice the
        // screen width horizontally. It is then scaled to half the game scale.
        menu.alignItemsHorizontallyWithPadding(0);
        menu.setRelativeAnchorPoint(true);
        menu.setAnchorPoint(CGPoint.ccp(0.5f, 0));
        // label is the last item created (Coins), whose height stands in for the whole row.
        menu.setPosition(CGPoint.ccp(s.width * 2.f, s.height - (label.getContentSize().height * label.getScaleY())));
        menu.setScale(GameState.sharedInstance().getScale() * 0.5f);
        // The bounds are a full-width strip at the top of the screen, as tall as the scaled button
        // row. A 120-point button at menu scale 0.5 gives a 60-point strip from s.height - 60 to
        // the top. setHintSprite anchors to this origin, and setup copies the height.
        menu.bounds = CGRect.make(0, s.height - (label.getContentSize().height * menu.getScaleY()), s.width, label.getContentSize().height * menu.getScaleY());
        menu.clampToBounds();
        return menu;
    }

    public void removeSubviews() {
        // Iterates over a copy because removeChild changes the child list. Exact class comparison
        // means only these nine panel types are removed; the menu, hint sprites and any subclasses
        // stay.
        for (CCNode subview : new ArrayList<CCNode>(getChildren())) {
            if (subview.getClass() == ShopSubView.class || subview.getClass() == EquipSubView.class || subview.getClass() == CharacterSubView.class || subview.getClass() == OptionsSubView.class || subview.getClass() == CoinsSubView.class || subview.getClass() == QuestsSubView.class || subview.getClass() == SocialSubView.class || subview.getClass() == StatsSubView.class || subview.getClass() == DailyRewardSubView.class) {
                removeChild(subview, true);
            }
        }
    }

    /**
     * Equip's badge pulses when a usable item exists, Shop's when any of item categories 0–4 has
     * an available item, and Coins' once the daily reward timer reaches zero. All other badges
     * stay as createMenu left them: hidden.
     */
    public void updateButtonStates() {
        for (CCSprite s : (ArrayList<CCSprite>) menuSprites) {
            if (s.getTag() == menuButtonTags.kTagMenuButtonEquip.ordinal()) {
                setPulsing(GameState.sharedInstance().hasUsableItem(), s);
            } else {
                if (s.getTag() == menuButtonTags.kTagMenuButtonShop.ordinal()) {
                    if (GameState.sharedInstance().hasAvailableItem(0) || GameState.sharedInstance().hasAvailableItem(1) || GameState.sharedInstance().hasAvailableItem(2) || GameState.sharedInstance().hasAvailableItem(3) || GameState.sharedInstance().hasAvailableItem(4)) {
                        setPulsing(true, s);
                    } else {
                        setPulsing(false, s);
                    }
                } else {
                    if (s.getTag() == menuButtonTags.kTagMenuButtonCoins.ordinal()) {
                        setPulsing(GameState.sharedInstance().getDailyRewardRemainingTimeInSeconds() <= 0.0, s);
                    }
                }
            }
        }
    }

    public void showStatsSubview() {
        showSubview(menuButtonTags.kTagSubviewIndexStats.ordinal());
    }

    /**
     * The play buttons skip the click sound; startNewGame plays its own start effect.
     */
    public void itemPressed(Object sender) {
        CCMenuItem item = (CCMenuItem) sender;
        if (!(item.getTag() == menuButtonTags.kTagMenuButtonPlay.ordinal() || item.getTag() == menuButtonTags.kTagMenuButtonPlaycoop.ordinal())) {
            MyAudioEngine.sharedEngine().playEffect("SoundFX/MainMenuPressed2.wav", 3);
        }
        showSubview(item.getTag());
        // Runs again after the new panel or play path is in place; showSubview already ran it once
        // before acting.
        updateButtonStates();
    }

    @Override
    public void onEnter() {
        super.onEnter();
        GameState.sharedInstance().setCurrentGameScene(0);
        if (GameState.sharedInstance().getAccomplishedQuests().size() > 0 && !questsShown) {
            questsShown = true;

            // One dialog scene is pushed per quest, so they stack and are dismissed one by one;
            // the dialog's tag carries the list index for the Share answer.
            for (int i = 0; i < GameState.sharedInstance().getAccomplishedQuests().size(); i++) {
                CCNode questNode = QuestsShelfLayer.createQuestNode((Quest) GameState.sharedInstance().getAccomplishedQuests().get(i), null, false);
                questNode.setScale(1.08f * GameState.sharedInstance().getScaleForDevice());
                questNode.setAnchorPoint(CGPoint.ccp(.5f, .5f));
                BakedScreenScene scene = InfoLayer.createInfoScene("", GameState.sharedInstance().loadoutLayer, 12, this);
                InfoLayer theLayer = (InfoLayer) scene.layer;
                theLayer.addHeading("Quest Accomplished");
                theLayer.setInfoNode(questNode);
                ArrayList labels = new ArrayList();
                labels.add("Share");
                labels.add("OK");
                theLayer.addButtons(labels);
                theLayer.tag = i;
                CCDirector.sharedDirector().pushScene(scene);
            }
        }
        // The second bit (0x400, the 1024 passed below) marks this tutorial itself. It is set
        // before pushing, so the tutorial appears only once and only after the bit read as shop is
        // set.
        boolean shop = (GameState.sharedInstance().getTutorialsShown() & 0x40) != 0;
        boolean done = (GameState.sharedInstance().getTutorialsShown() & 0x400) != 0;
        if (!done && shop) {
            GameState.sharedInstance().addTutorialShown(1024);
            ArrayList labels = new ArrayList();
            labels.add("OK");
            // Event index -1 matches neither 11 nor 12 in onConfirm, so OK just closes the
            // tutorial.
            BakedScreenScene scene = InfoLayer.createInfoScene(NSString.stringWithFormat("Leveling\n\nThe best way to reach higher waves is to\nlevel up your character and prepare\nyourself for battle with better\nweaponry.\nYou gain more XP when fighting against\ndemons of higher level\nthan your character.\n\nNow is a good time to equip new items in\nthe Loadout section or get better\nequipment in the Shop."), GameState.sharedInstance().loadoutLayer, -1, this);
            InfoLayer theLayer = (InfoLayer) scene.layer;
            theLayer.addHeading("Tutorial");
            theLayer.addButtons(labels);
            CCDirector.sharedDirector().pushScene(scene);
        }
    }

    @Override
    public void onExit() {
        super.onExit();
        // Hides the ad each time this layer leaves the stage.
        GameState.sharedInstance().hideAd();
    }

    public void replaceSceneWithGame(float f) {
        // Clears the reference set in createScene before the game scene replaces the loadout
        // scene.
        GameState.sharedInstance().loadoutLayer = null;
        CCDirector.sharedDirector().replaceScene(GameLayer.createScene());
    }

    /**
     * Creates two copies of the sprite that fade between 0 and 255, one second each way, at z 10
     * above the menu. The right copy is anchored bottom-right at the bounds origin shifted by the
     * screen width. The left copy is flipped and anchored bottom-left at that origin. Both start
     * hidden; updateHintSprites toggles them.
     */
    public void setHintSprite(String spriteName) {
        CGSize winSize = CCDirector.sharedDirector().winSize();
        rightHintSprite = CCSprite.sprite(spriteName);
        rightHintSprite.runAction(CCRepeatForever.action(CCSequence.actions(CCEaseSineInOut.action_3(CCFadeTo.action(1.f, 0)), CCEaseSineInOut.action_3(CCFadeTo.action(1.f, 255)))));
        addChild(rightHintSprite, 10);
        rightHintSprite.setScale(GameState.sharedInstance().getScale() * 0.5f);
        rightHintSprite.setAnchorPoint(CGPoint.ccp(1, 0));
        rightHintSprite.setPosition(CGPoint.ccpAdd(menu.bounds.origin, CGPoint.ccp(winSize.width, 0)));
        rightHintSprite.setVisible(false);
        leftHintSprite = CCSprite.sprite(spriteName);
        leftHintSprite.runAction(CCRepeatForever.action(CCSequence.actions(CCEaseSineInOut.action_3(CCFadeTo.action(1.f, 0)), CCEaseSineInOut.action_3(CCFadeTo.action(1.f, 255)))));
        addChild(leftHintSprite, 10);
        leftHintSprite.setScale(GameState.sharedInstance().getScale() * 0.5f);
        leftHintSprite.setAnchorPoint(CGPoint.ccp(0, 0));
        leftHintSprite.setPosition(menu.bounds.origin);
        leftHintSprite.setFlipX(true);
        leftHintSprite.setVisible(false);
    }

    /**
     * Overrides whatever tag setup stored. An expired daily reward timer always wins. Otherwise,
     * roughly half the time the Shop opens, a quarter of all launches with item type 6 preset as
     * its filter, and the rest of the time Social opens. The ad is toggled once the panel is
     * shown.
     */
    public void showInitialSubview(float dt) {
        unschedule("showInitialSubview");
        // The stored tag is rewritten here, so the showSubview call below goes through its
        // remove-and-create path with the chosen panel.
        removeSubviews();
        if (GameState.sharedInstance().getDailyRewardRemainingTimeInSeconds() <= 0) {
            GameState.sharedInstance().setActiveSubview(menuButtonTags.kTagSubviewDailyReward.ordinal());
        } else if (ccMacros.CCRANDOM_0_1() > 0.5f) {
            if (ccMacros.CCRANDOM_0_1() > 0.5f) {
                GameState.sharedInstance().setShopFilterItemType(6);
            }
            GameState.sharedInstance().setActiveSubview(menuButtonTags.kTagMenuButtonShop.ordinal());
        } else {
            GameState.sharedInstance().setActiveSubview(menuButtonTags.kTagMenuButtonSocial.ordinal());
        }
        showSubview(GameState.sharedInstance().getActiveSubview());
        GameState.sharedInstance().toggleAd();

    }

    /**
     * Compares the menu's bounding box with the screen using a margin of 20 times the game scale.
     * At scale 2 the margin is 40 points: the left sprite shows once the menu's left edge is more
     * than 40 points off the left side, and the right sprite once its right edge is more than 40
     * points past the screen width.
     */
    public void updateHintSprites(float dt) {
        CGSize winSize = CCDirector.sharedDirector().winSize();
        CGRect r = this.menu.getBoundingBox();
        CGPoint rtMax = CGPoint.ccp(r.origin.x + r.size.width, r.origin.y + r.size.height);
        CGPoint rtMin = CGPoint.ccp(r.origin.x, r.origin.y);

        if (rtMin.x + GameState.sharedInstance().getScale() * 20 < 0) {
            leftHintSprite.setVisible(true);
        } else {
            leftHintSprite.setVisible(false);
        }

        if (rtMax.x - GameState.sharedInstance().getScale() * 20 > winSize.width) {
            rightHintSprite.setVisible(true);
        } else {
            rightHintSprite.setVisible(false);
        }
    }


}

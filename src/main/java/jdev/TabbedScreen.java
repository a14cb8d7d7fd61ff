/*
 * Shows a tabbed pause screen: paint draws a background frame chosen by activeTab, a column of tab
 * icons and then the active panel. Only the active tab's panel object is held; it is created by
 * createPanel and dropped whenever the tab changes. The static ready and savedTab fields outlast
 * each instance: a positive savedTab reopens on that tab with keys sent straight to its panel.
 * Until ready is set, handleKey itself closes the screen, confirms, or cycles tabs.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class TabbedScreen extends BasePage {
 /**
  * tabCount 7 limits cycling to tabs 0-6; tab 7 is reached only through savedTab. rowSpacing is
  * the vertical gap between tab icons.
  */
 private int tabCount, rowSpacing;
 private short[] firstTabPos;
 /**
  * When ready is true, every key goes to the active panel instead of the tab logic.
  */
 static boolean ready;
 static short savedTab;
 private ItemsPanel itemsPanel;
 private StatusPanel statusPanel;
 private MapPanel mapPanel;
 private QuestPage questPage;
 private EquipPanel equipPanel;
 private LevelInfoPage levelInfoPage;
 private SoundMenu soundMenu;
 private ShopScreen shopScreen;

 public TabbedScreen(final GameCanvas game) {
  super(game);

  this.assets = game.assets;

  try {
   this.tabCount = 7;
   this.firstTabPos = new short[2];
   this.firstTabPos = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 0, 1);
   // The spacing is the y of anchor 2 minus the y of anchor 1 in the sprite set.
   this.rowSpacing = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 0, 2)[1] - this.firstTabPos[1];

   if (savedTab > 0) {
    this.activeTab = savedTab;
    ready = true;
   }
   else {
    savedTab = 0;
    ready = false;
   }

   createPanel();
  }
  catch (Exception e) { e.printStackTrace(); }
 }

 final void paint(final Graphics graphics) {
  try {
   this.assets.drawSprite(graphics, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, this.activeTab, -1, null);

   for (int n = 0; n < tabCount; n++)
    this.assets.drawSprite(graphics, this.assets.spriteSet, this.firstTabPos[0] - 2 + ((this.activeTab == n) ? 5 : 0), this.firstTabPos[1] + (n * this.rowSpacing), 10, n, null);

   // The inner catch keeps the background and tabs drawn when the panel's paint fails.
   try {
    switch (this.activeTab) {
     case 0: this.itemsPanel.paint(graphics); break;
     case 1: this.statusPanel.paint(graphics); break;
     case 2: this.mapPanel.paint(graphics); break;
     case 3: this.questPage.paint(graphics); break;
     case 4: this.equipPanel.paint(graphics); break;
     case 5: this.levelInfoPage.paint(graphics); break;
     case 6: this.soundMenu.paint(graphics); break;
     case 7: this.shopScreen.paint(graphics); break;
    }
   }
   catch (Exception e) { e.printStackTrace(); }
  }
  catch (Exception e) { e.printStackTrace(); }
 }

 final void handleKey(final int key, final int arg) {
  if (ready) {
   switch (this.activeTab) {
    case 0:
     this.itemsPanel.handleKey(key, arg);
     break;
    case 1:
     this.statusPanel.handleKey(key, arg);
     break;
    case 2:
     this.mapPanel.handleKey(key, arg);
     break;
    case 3:
     this.questPage.handleKey(key, arg);
     break;
    case 4:
     this.equipPanel.handleKey(key, arg);
     break;
    case 5:
     this.levelInfoPage.handleKey(key, arg);
     break;
    case 6:
     this.soundMenu.handleKey(key, arg);
     break;
    case 7:
     this.shopScreen.handleKey(key, arg);
     break;
   }

   // Keys handled by a panel return early, so activePage and the redraw flag are left unchanged.
   return;
  }

  switch (key) {
   // Closing unpauses the game and resets savedTab, so the next screen opens on tab 0 without
   // ready.
   case -7:
    this.game.paused = false;
    this.close();
    savedTab = 0;
    this.assets.clearKey();
    break;
   case -6:
   case -5:
   case 53:
    if (!ready)
     ready = true;
    this.assets.clearKey();
    break;
   case -2:
   case -1:
   case 50:
   case 56:
    // The current panel is dropped before the switch, so only one panel object is held at a time.
    switch (this.activeTab) {
     case 0:
      this.itemsPanel = null;
      break;
     case 1:
      this.statusPanel = null;
      break;
     case 2:
      this.mapPanel = null;
      break;
     case 3:
      this.questPage = null;
      break;
     case 4:
      this.equipPanel = null;
      break;
     case 5:
      this.levelInfoPage = null;
      break;
     case 6:
      this.soundMenu = null;
      break;
     case 7:
      this.shopScreen = null;
      break;
    }
    this.activeTab = (byte) Assets.cycle(this.activeTab, this.tabCount, key, 6);
    // Any index past tabCount-1 wraps to 0.
    if (this.activeTab > (this.tabCount - 1))
     this.activeTab = 0;
    createPanel();
    this.assets.clearKey();
    break;
  }

  // Keys handled here keep activePage at 8 and request a redraw.
  BasePage.activePage = 8;
  this.game.dirtyFlags |= 1;
 }

 private void createPanel() {
  switch (this.activeTab) {
   case 0:
    this.itemsPanel = new ItemsPanel(this.game);
    break;
   case 1:
    this.statusPanel = new StatusPanel(this.game);
    break;
   case 2:
    this.mapPanel = new MapPanel(this.game);
    break;
   case 3:
    this.questPage = new QuestPage(this.game, this);
    break;
   case 4:
    this.equipPanel = new EquipPanel(this.game);
    break;
   case 5:
    this.levelInfoPage = new LevelInfoPage(this.game);
    break;
   case 6:
    this.soundMenu = new SoundMenu(this.game);
    break;
   case 7:
    this.shopScreen = new ShopScreen(this.game);
    break;
  }
 }
}

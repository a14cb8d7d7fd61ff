package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Pause menu with seven tabs. Only the active tab's panel exists at any time.
 */
public final class TabbedScreen extends BasePage {
 private int tabCount, rowSpacing;
 private short[] panelPos;
 static boolean ready;
 /**
  * Static, so the chosen tab survives closing and reopening the screen.
  */
 static short savedTab;
 private ItemsPanel itemsPanel;
 private StatusPanel statusPanel;
 private MapPanel mapPanel;
 private QuestPage skillsPanel;
 private EquipPanel equipPanel;
 private LevelInfoPage questPanel;
 private SoundMenu shopPanel;
 private ShopScreen optionsPanel;

 public TabbedScreen(final GameCanvas game) {
  super(game);

  this.assets = game.assets;

  try {
   this.tabCount = 7;
   this.panelPos = new short[2];
   // Anchor 1 of the menu sprite is the first tab position. Anchor 2 gives the row spacing as a y
   // difference.
   this.panelPos = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 0, 1);
   this.rowSpacing = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 0, 2)[1] - this.panelPos[1];

   // Reopening on a saved tab goes straight into that panel's input mode.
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
   // The active tab's index selects the background frame.
   this.assets.drawSprite(graphics, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, this.activeTab, -1, null);

   for (int n = 0; n < tabCount; n++)
    this.assets.drawSprite(graphics, this.assets.spriteSet, this.panelPos[0] - 2 + ((this.activeTab == n) ? 5 : 0), this.panelPos[1] + (n * this.rowSpacing), 10, n, null);

   // The inner try means a failing panel still leaves the frame and tabs painted.
   try {
    switch (this.activeTab) {
     case 0: this.itemsPanel.paint(graphics); break;
     case 1: this.statusPanel.paint(graphics); break;
     case 2: this.mapPanel.paint(graphics); break;
     case 3: this.skillsPanel.paint(graphics); break;
     case 4: this.equipPanel.paint(graphics); break;
     case 5: this.questPanel.paint(graphics); break;
     case 6: this.shopPanel.paint(graphics); break;
     case 7: this.optionsPanel.paint(graphics); break;
    }
   }
   catch (Exception e) { e.printStackTrace(); }
  }
  catch (Exception e) { e.printStackTrace(); }
 }

 final void handleKey(final int code, final int key) {
  // While a panel is entered, it receives every key and this screen requests no redraw.
  if (ready) {
   switch (this.activeTab) {
    case 0:
     this.itemsPanel.handleKey(code, key);
     break;
    case 1:
     this.statusPanel.handleKey(code, key);
     break;
    case 2:
     this.mapPanel.handleKey(code, key);
     break;
    case 3:
     this.skillsPanel.handleKey(code, key);
     break;
    case 4:
     this.equipPanel.handleKey(code, key);
     break;
    case 5:
     this.questPanel.handleKey(code, key);
     break;
    case 6:
     this.shopPanel.handleKey(code, key);
     break;
    case 7:
     this.optionsPanel.handleKey(code, key);
     break;
   }

   return;
  }

  switch (code) {
   case -7:
    this.game.paused = false;
    // Closing clears savedTab, so the next open starts on the first tab.
    this.close();
    savedTab = 0;
    this.assets.refresh();
    break;
   case -6:
   case -5:
   // Numeric 5 or a soft key enters the active panel.
   case 53:
    if (!ready)
     ready = true;
    this.assets.refresh();
    break;
   case -2:
   case -1:
   // Up/down or numeric 2/8 change tab. The old panel is dropped before the new one is built.
   case 50:
   case 56:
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
      this.skillsPanel = null;
      break;
     case 4:
      this.equipPanel = null;
      break;
     case 5:
      this.questPanel = null;
      break;
     case 6:
      this.shopPanel = null;
      break;
     case 7:
      this.optionsPanel = null;
      break;
    }
    this.activeTab = (byte) Assets.cycle(this.activeTab, this.tabCount, code, 6);
    // Tabs wrap within 0..tabCount-1.
    if (this.activeTab > (this.tabCount - 1))
     this.activeTab = 0;
    createPanel();
    this.assets.refresh();
    break;
  }

  // Every key handled outside a panel leaves page code 8 set and requests a repaint.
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
    this.skillsPanel = new QuestPage(this.game, this);
    break;
   case 4:
    this.equipPanel = new EquipPanel(this.game);
    break;
   case 5:
    this.questPanel = new LevelInfoPage(this.game);
    break;
   case 6:
    this.shopPanel = new SoundMenu(this.game);
    break;
   case 7:
    this.optionsPanel = new ShopScreen(this.game);
    break;
  }
 }
}

/*
 * Draws a ten-entry shop list and turns select keys into purchases of the entry under the cursor.
 * Each list line gets a sprite backdrop and a label, plus a bouncing cursor, scroll arrows and
 * soft-key icons. The constructor works out line spacing and visible row count once, into metrics,
 * and paint reads them on every frame. handleKey changes row, dialogSelection or subPage and then
 * sets bit 1 of game.dirtyFlags, which paint clears to 0 while TabbedScreen.ready is set. Most
 * entries call game.purchase and record the result in assets.purchased or assets.itemLocks before
 * running a Scene.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Shop list page. While subPage is 0, this.row moves over lineCount entries. While subPage is
 * above 0, a two-option dialog is drawn over the list and dialogSelection moves within it instead.
 */
public final class ShopScreen extends BasePage {

    private static int counter = 0;
    /**
     * Holds a Scene only while its execute call runs; each branch that creates one sets it back to
     * null right afterwards.
     */
    private Scene popup;
    private int dialogSelection;
    /**
     * xOffset and yOffset shift the list lines, dialog options and arrows away from screen centre;
     * the constructor sets them to 25 and 10.
     */
    private int xOffset;
    private int yOffset;

    public ShopScreen(GameCanvas canvas){

        super(canvas);
        this.assets = canvas.assets;

        // The list height is the distance between frame points 34 and 35 of frame 7, less 8. The 8
        // matches the top padding paint adds with posY = top + 8.
        int listHeight = measure(7, 34, 7, 35, true) - 8;
        this.lineCount = 10;

        // line spacing, then the number of lines that fit into the list area
        this.metrics[2] = (byte) (listHeight / this.lineCount);
        // With a list height of 200, 200 / 10 gives a spacing of 20, which is raised to 26. That
        // leaves 200 / 26 = 7 visible rows.
        if (this.metrics[2] < 26) {
            this.metrics[2] = 26;
        }
        this.metrics[1] = (byte) (listHeight / this.metrics[2]);
        // Keeps the visible row count from exceeding the entry count. With a list height of 300,
        // the spacing is 30 and 300 / 30 gives exactly 10.
        if (this.metrics[1] > this.lineCount) {
            this.metrics[1] = (byte) this.lineCount;
        }
        this.dialogSelection = 0;
        this.xOffset = 25;
        this.yOffset = 10;
    }

    final void paint(Graphics graphics) {
        int firstRow;
        // -1 means no cursor position was found on this frame, and the cursor is drawn only when
        // both values have been set.
        int cursorX = -1;
        int cursorY = -1;
        // locate returns a point as a short array; index 1 is used as y here, and index 0 as x for
        // the soft keys further down.
        short top = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 7, 34)[1];
        short[] bottomPoint = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 7, 35);
        byte visibleRows = this.metrics[1];
        // first visible line, chosen so that the selected line stays on screen
        if ((firstRow = this.row - visibleRows + 1) < 0) {
            firstRow = 0;
        }

        int posY = top + 8;
        byte lineSpacing = this.metrics[2];

        for (int j = 0; j < visibleRows; j++) {
            // While row stays below lineCount, j + firstRow never reaches lineCount, so the modulo
            // leaves the index unchanged.
            int item = (j + firstRow) % this.lineCount;
            // Frame 11 of spriteSet is drawn behind each label, at screen centre plus xOffset.
            this.assets.drawSprite(graphics, this.assets.spriteSet, Assets.screenWidth / 2 + this.xOffset, posY + this.yOffset, 11, -1, null);
            // The label is entry item of texts[2] split at '\n'. It is centred by subtracting half
            // its font width and drawn 3 pixels below the line top.
            Assets.drawOutlinedString(Assets.split(this.assets.texts[2], '\n')[item], Assets.screenWidth / 2 + this.xOffset - Assets.font.stringWidth(Assets.split(this.assets.texts[2], '\n')[item]) / 2, posY + 3 + this.yOffset, graphics, 65535, 3481451, 20);
            if (item == this.row) {
                // The cursor x stays at centre plus 40 whatever xOffset is, and the cursor y is 12
                // pixels below the top of the selected line.
                cursorX = Assets.screenWidth / 2 + 30 + 10;
                cursorY = posY + 10 + 2;
            }

            posY += lineSpacing;
        }
        if (TabbedScreen.ready && cursorX != -1 && cursorY != -1) {
            // The bounce steps through 1, 2 and 3, changing every two ticks: ticks 0 to 1 give 1,
            // 2 to 3 give 2, 4 to 5 give 3, and tick 6 wraps back to 1. It is held at 0 while a
            // dialog is open, so only the dialog cursor moves.
            int bounce = this.game.ticks[0] / 2 % 3 + 1;
            if (this.subPage != 0) {
                bounce = 0;
            }
            this.assets.drawSprite(graphics, this.assets.panelImage, cursorX + bounce, cursorY + bounce, 5, 2, null);
        }
        if (this.subPage > 0) {
            // The 150 by 96 panel is drawn after the list, so it covers the list lines behind it.
            this.assets.drawPanel(graphics, Assets.screenWidth / 2 - 70 - 5, Assets.screenHeight / 2 - 48, 150, 96, 16777215, 16, 16, 0, 5, 3);

            for (int i=0; i<2; i++) {
                // The options sit 30 pixels apart, with the first one 15 pixels below the panel
                // top.
                this.assets.drawSprite(graphics, this.assets.spriteSet, Assets.screenWidth / 2 + this.xOffset, Assets.screenHeight / 2 - 48 + i * 30 + 15 + this.yOffset, 11, -1, null);
                // Dialog text comes from texts[12 + subPage]. For example, subPage 1 reads
                // texts[13], and its first two '\n'-separated lines are the options.
                Assets.drawOutlinedString(Assets.split(this.assets.texts[13 + this.subPage - 1], '\n')[i], Assets.screenWidth / 2 + this.xOffset - Assets.font.stringWidth(Assets.split(this.assets.texts[13 + this.subPage - 1], '\n')[i]) / 2, Assets.screenHeight / 2 - 48 + i * 30 + 15 + 3 + this.yOffset, graphics, 65535, 3481451, 20);
                if (i == this.dialogSelection) {
                    // Reusing cursorX and cursorY is harmless because the list cursor has already
                    // been drawn with the earlier values.
                    cursorX = Assets.screenWidth / 2 + 30 + 10;
                    cursorY = Assets.screenHeight / 2 - 48 + i * 30 + 15 + 10 + 2;
                }
            }
            if (cursorX != -1 && cursorY != -1) {
                int bounce = this.game.ticks[0] / 2 % 3 + 1;
                this.assets.drawSprite(graphics, this.assets.panelImage, cursorX + bounce, cursorY + bounce, 5, 2, null);
            }
            // The hint is placed at the bottom edge of the dialog panel.
            drawHint(graphics, Assets.screenWidth / 2 - 70, Assets.screenHeight / 2 + 48, 3);
        }
        // Arrows and soft-key icons appear only while TabbedScreen.ready is set. Resetting
        // dirtyFlags here clears the bit that handleKey sets.
        if (TabbedScreen.ready) {
            // The up arrow sits 2 pixels above the list top, and the down arrow 10 pixels above
            // frame point 35.
            this.assets.drawSprite(graphics, this.assets.arrowImage, Assets.screenWidth / 2 + this.xOffset - 4, top - 2 + this.yOffset, 4, 2, null);
            this.assets.drawSprite(graphics, this.assets.arrowImage, Assets.screenWidth / 2 + this.xOffset - 4, bottomPoint[1] - 10 + this.yOffset, 4, 3, null);
            // The soft-key icons are placed at points 31 and 35 of frame 6, using panelImage
            // frames 0 and 1.
            short[] leftSoftKey = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 6, 31);
            this.assets.drawSprite(graphics, this.assets.panelImage, leftSoftKey[0] - 10, leftSoftKey[1], 5, 0, null);
            short[] rightSoftKey = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 6, 35);
            this.assets.drawSprite(graphics, this.assets.panelImage, rightSoftKey[0] - 5, rightSoftKey[1], 5, 1, null);
            this.game.dirtyFlags = 0;
        }
    }

    /**
     * Handles three groups of keys: -7 backs out, -6, -5 and digit '5' (53) select, and -4 to -1
     * with digits '2', '4', '6' and '8' move. Any other key only sets the dirty bit.
     */
    final void handleKey(int key, int keyAction) {
        switch (key) {
            case -7:
                // With no dialog open this clears TabbedScreen.ready. Otherwise it closes the
                // dialog and resets the choice so the next dialog opens on its first option.
                if (this.subPage == 0) {
                    TabbedScreen.ready = false;
                } else {
                    this.dialogSelection = 0;
                    this.subPage = 0;
                }
                this.assets.clearKey();
                break;
            case -6:
            case -5:
            case 53:
                // Select keys act only on the list. While subPage is above 0 they just clear the
                // key.
                if (this.subPage == 0) {
                    switch (this.row) {
                        case 0:
                            // Because of short-circuit evaluation, game.purchase runs only when
                            // the entry is not yet owned and lock 2 is 0 or less. On success,
                            // purchased[0] becomes 2. If the purchase is refused, the owned
                            // message shows only when purchased[0] is already 2.
                            if (this.assets.purchased[0] != 2 && this.assets.itemLocks[2] <= 0 && this.game.purchase(0, " IF1", 1, -1)) {
                                this.assets.purchased[0] = 2;
                                this.popup = new Scene(this.game);
                                this.popup.execute();
                                this.popup = null;
                                break;
                            }
                            if (this.assets.purchased[0] == 2) {
                                Dialogs.getInstance(this.game).show("D\u0129 nhi\u00ean Mua n\u1ed9 kh\u00ed l\u1ec5 g\u00f3i", null, 2);
                            }
                            break;
                        case 1:
                            // Follows the same pattern as row 0, with marker value 4 in
                            // purchased[1], lock index 0 and purchase id 2.
                            if (this.assets.purchased[1] != 4 && this.assets.itemLocks[0] <= 0 && this.game.purchase(2, " IF3", 1, -1)) {
                                this.assets.purchased[1] = 4;
                                this.popup = new Scene(this.game);
                                this.popup.execute();
                                this.popup = null;
                                break;
                            }
                            if (this.assets.purchased[1] == 4) {
                                Dialogs.getInstance(this.game).show("Tr\u01b0\u1edbc m\u1eaft kinh nghi\u1ec7m b\u1ed9i s\u1ed1 \u0111\u00e3 v\u00ec 5 l\u1ea7n", null, 2);
                            }
                            break;
                        case 2:
                            // This entry can be bought again each time and adds 50000 gold, capped
                            // at 999999. For example, 980000 becomes 1030000 and is then cut to
                            // 999999.
                            if (this.assets.itemLocks[1] <= 0 && this.game.purchase(8, " IF9", 1, -1)) {
                                this.assets.itemLocks[1] = 0;
                                this.popup = new Scene(this.game);
                                this.popup.execute();
                                this.popup = null;
                                this.game.player.gold += 50000;
                                this.game.updateStatus(3, true);
                                if (this.game.player.gold > 999999) {
                                    this.game.player.gold = 999999;
                                }
                            }
                            break;
                        case 3:
                            // Requires flags[5] below 99. The number of level-ups grows with each
                            // purchase: the first gives 2 calls, the second 4 and the third 6,
                            // since count is 2 * (purchased[2] + 1).
                            if (this.game.player.flags[5] < 99 && this.assets.itemLocks[7] <= 0 && this.game.purchase(7, " IF8", 1, 7)) {
                                this.assets.itemLocks[7] = 0;
                                int count = 2 * (this.assets.purchased[2] + 1);
                                for (int n = 0; n < count; n++) {
                                    // The experience difference is read again on every pass, after
                                    // the previous addExperience call has run.
                                    this.game.player.addExperience(this.game.player.experience[1] - this.game.player.experience[0], true);
                                }
                                this.assets.purchased[2]++;
                                this.popup = new Scene(this.game);
                                this.popup.execute();
                                this.popup = null;
                                break;
                            }
                            if (this.game.player.flags[5] == 99) {
                                Dialogs.getInstance(this.game).show("\u0110\u1eb3ng c\u1ea5p D\u0129 nhi\u00ean t\u1ed1i cao", null, 2);
                            }
                            break;
                        case 4:
                            // A one-time purchase, guarded by purchased[3] moving from 0 to 1.
                            if (this.assets.purchased[3] == 0 && this.assets.itemLocks[10] <= 0 && this.game.purchase(15, " IF16", 1, 10)) {
                                this.assets.purchased[3] = 1;
                                this.popup = new Scene(this.game);
                                this.popup.execute();
                                this.popup = null;
                                break;
                            }
                            if (this.assets.purchased[3] == 1) {
                                Dialogs.getInstance(this.game).show("D\u0129 nhi\u00ean Mua", null, 2);
                            }
                            break;
                        case 5:
                            // This entry runs only after confirmation and can be repeated. Gold of
                            // exactly 15000 is enough and leaves 0, and each purchase adds 14 to
                            // bagCapacity.
                            if (Dialogs.getInstance(this.game).confirm("Pha\u0309i ch\u0103ng c\u1ea7n y\u00eau c\u1ea7u t\u1ed1n 15000 ng\u00e2n l\u01b0\u1ee3ng Mua m\u1edf r\u1ed9ng 14 \u00f4 ch\u1ee9a ba l\u00f4", 0)) {
                                if (this.game.player.gold >= 15000) {
                                    this.game.player.gold -= 15000;
                                    this.game.player.bagCapacity += 14;
                                    Dialogs.getInstance(this.game).show("Mua th\u00e0nh c\u00f4ng!", null, 2);
                                    break;
                                } else {
                                    Dialogs.getInstance(this.game).show("Ng\u00e2n l\u01b0\u1ee3ng ch\u01b0a \u0111\u1ee7!", null, 2);
                                    break;
                                }
                            }
                            break;
                        case 6:
                            // Purchasing needs chapter above 1. Before that, the message shows
                            // only while purchased[7] is not 1.
                            if (this.game.player.chapter > 1) {
                                if (this.assets.itemLocks[8] <= 0 && this.game.purchase(11, " IF12", 1, 8)) {
                                    this.assets.purchased[7] = 1;
                                    this.popup = new Scene(this.game);
                                    this.popup.execute();
                                    this.popup = null;
                                    Dialogs.getInstance(this.game).show(this.game.texts[104], null, 2);
                                    break;
                                }
                                if (this.assets.purchased[7] == 1) {
                                    Dialogs.getInstance(this.game).show("\u0110\u00e3 Mua t\u1ecda k\u1ef5", null, 2);
                                }
                                break;
                            }
                            if (this.assets.purchased[7] != 1) {
                                Dialogs.getInstance(this.game).show("N\u00e0y c\u00f4ng n\u0103ng s\u1ebd \u1edf n\u1ed9i Dung c\u1ed1t truy\u1ec7n m\u1edf ra ph\u00eda sau c\u01a1\u0309i m\u01a1\u0309", null, 2);
                            }
                            break;
                        case 7:
                            // From chapter 2 onwards this entry takes no action; before that it
                            // shows the same message as row 6.
                            if (this.game.player.chapter > 1) {
                                break;
                            }
                            Dialogs.getInstance(this.game).show("N\u00e0y c\u00f4ng n\u0103ng s\u1ebd \u1edf n\u1ed9i Dung c\u1ed1t truy\u1ec7n m\u1edf ra ph\u00eda sau c\u01a1\u0309i m\u01a1\u0309", null, 2);
                            break;
                        case 8:
                            // Works like row 5 but sets purchased[4] and runs a Scene. The check
                            // below runs whatever the confirm result was, so the owned message
                            // also follows a purchase that has just succeeded.
                            if (Dialogs.getInstance(this.game).confirm("Pha\u0309i ch\u0103ng c\u1ea7n y\u00eau c\u1ea7u t\u1ed1n 15000 ng\u00e2n l\u01b0\u1ee3ng Mua b\u1ea3o r\u01b0\u01a1ng gi\u1ea3i kh\u00f3a", 0)) {
                                if (this.game.player.gold >= 15000) {
                                    this.game.player.gold -= 15000;
                                    this.assets.purchased[4] = 1;
                                    this.popup = new Scene(this.game);
                                    this.popup.execute();
                                    this.popup = null;
                                    Dialogs.getInstance(this.game).show("Mua th\u00e0nh c\u00f4ng!", null, 2);
                                } else {
                                    Dialogs.getInstance(this.game).show("Ng\u00e2n l\u01b0\u1ee3ng ch\u01b0a \u0111\u1ee7!", null, 2);
                                }
                            }
                            if (this.assets.purchased[4] == 1) {
                                Dialogs.getInstance(this.game).show("\u0110\u00e3 Mua b\u1ea3o r\u01b0\u01a1ng gi\u1ea3i kh\u00f3a", null, 2);
                            }
                            break;
                        // Row 9 and any other row have no purchase action.
                        case 9:
                            break;
                        default:
                            break;
                        }
                    }
                    this.assets.clearKey();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                if (this.subPage == 0) {
                // Assets.cycle derives the new index from the current one, the entry count and the
                // key. The byte cast fits because the counts are 10 and 2.
                this.row = (byte) Assets.cycle(this.row, this.lineCount, key, 6);
            } else {
                this.dialogSelection = (byte) Assets.cycle(this.dialogSelection, 2, key, 6);
            }
            this.assets.clearKey();
                break;
            default:
                break;
        }
            // Runs for every key, including unhandled ones, so any key press sets bit 1 of
            // dirtyFlags.
            this.game.dirtyFlags |= 1;
    }
}

/*
 * Draws a map view from several cooperating passes over one GameCanvas. paint copies a wrapping
 * tile buffer to the screen, using the negated viewport[6] and viewport[7] as scroll; paintSprites
 * then walks map cells and draws objects, sprites and effects in depth order. followTarget moves
 * the canvas camera and asks it to re-center, which changes the viewport that the next paint
 * reads. The shake, flash, blackout, bar and tint state is set from outside and consumed here each
 * frame. Particle arrays are static, built lazily by paintParticles and dropped by releaseBuffers
 * or onNewLevel.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a GameCanvas's tile background, objects, sprites and effects, plus the screen effects: shake,
 * white flash, blackout, letterbox bars, black tint and particles. Scroll and tile-range tracking
 * are static, so every instance shares one buffer position.
 */
public final class MapRenderer {
  private GameCanvas level;
  /**
   * Last value read from tempValue(2, 0, false) during a full redraw, so a change can be detected.
   */
  private int lastMapValue = -1;
  private static int lastScrollY = 0;
  private static int lastScrollX = 0;
  /**
   * Scroll in pixels, taken as the negated viewport[6] and viewport[7] at the start of each paint.
   */
  private static int scrollY = 0;
  private static int scrollX = 0;
  /**
   * Created on the first paint and never resized, so later changes to viewWidth or viewHeight do
   * not reach it.
   */
  private Image buffer = null;
  private Graphics bufferGraphics = null;
  private int bufferWidth = 0;
  private int bufferHeight = 0;
  private short viewWidth = 0;
  private short viewHeight = 0;
  /**
   * firstCol..lastCol and firstRow..lastRow are the inclusive tile ranges the buffer currently
   * holds; paint compares them with the new range to decide which strips to redraw.
   */
  private static int lastCol;
  private static int lastRow;
  private static int firstCol;
  private static int firstRow;
  /**
   * Static, so reset on any instance forces the next paint of every instance to redraw the whole
   * buffer.
   */
  private static boolean needsFullRedraw = true;
  private static int counter = 0;
  /**
   * Frames of shake remaining. Bit 1 of shakeAxes keeps shakeX fixed and bit 2 keeps shakeY fixed.
   */
  protected short shakeTimer;
  protected byte shakeAxes;
  protected byte shakeX;
  protected byte shakeY;
  /**
   * While non-zero, even values paint a white screen and hide map objects; odd values let objects
   * draw.
   */
  protected byte flashTimer;
  protected boolean blackout;
  protected static boolean tintEnabled;
  /**
   * Alpha of the black tint as a percentage, 0 to 100, used only while the static tintEnabled is
   * set.
   */
  protected int tintPercent;
  protected boolean active = false;
  /**
   * Bars slide in by 4 pixels a call while shown and out by 4 while hidden.
   */
  protected boolean barsShown;
  protected short barHeight;
  /**
   * Particle state indexed 0..particleCount-1. particleDirection is allocated only for particle
   * type 0.
   */
  private static int[][] particlePos;
  private static byte[] particleFrame;
  private static byte[] particleSpeed;
  private static byte[] particleAmplitude;
  private static int[] particleBaseX;
  private static int[] particleDirection;
  private static int particleCount;
  private static int baseSpeed = 3;
  /**
   * windFlip mirrors the sideways drift of type 0 particles; windAngle drives the sway of other
   * types.
   */
  private boolean windFlip = false;
  private int windAngle = 0;

  public MapRenderer(GameCanvas level) {
    this.level = level;
    this.viewWidth = Assets.screenWidth;
    // The view height comes from the canvas clip rectangle, not from the screen height.
    this.viewHeight = this.level.clipRect[3];
  }
  /**
   * Clears the screen effects and forces a full buffer redraw; the tint and the particles are left
   * as they are.
   */
  public final void reset() {
    needsFullRedraw = true;
    this.blackout = false;
    this.flashTimer = 0;
    this.shakeTimer = 0;
    this.shakeY = 0;
    this.shakeX = 0;
    this.shakeAxes = 0;
    this.barsShown = false;
    this.barHeight = 0;
  }
  /**
   * Moves the camera toward the sprite's position plus its facing direction times cameraLead. When
   * the gap exceeds twice the lead, it moves a full step (flags[22] * 2). When the gap is smaller
   * than half a step, it snaps to the target; otherwise it moves half a step. With flags[22] = 4
   * and a lead of 16: a gap of 40 moves 8, a gap of 20 moves 4, and a gap of 3 moves exactly 3.
   */
  public final void followTarget(Unit sprite) {
    short oldX = this.level.cameraX;
    short oldY = this.level.cameraY;
    int step = sprite.flags[22] << 1;
    int halfStep = step / 2;

    int targetX;
    if ((targetX = sprite.stats[0] + GameCanvas.DIRECTIONS[sprite.flags[9]][0] * this.level.cameraLead[0]) > this.level.cameraX) {
      if (targetX - this.level.cameraX > (this.level.cameraLead[0] << 1)) {
        this.level.cameraX += step;
      } else if (halfStep > targetX - this.level.cameraX) {
        this.level.cameraX += targetX - this.level.cameraX;
      } else {
        this.level.cameraX += halfStep;
      }
    } else if (targetX < this.level.cameraX) {
      if (targetX - this.level.cameraX < -(this.level.cameraLead[0] << 1)) {
        this.level.cameraX -= step;
      } else if (halfStep > this.level.cameraX - targetX) {
        this.level.cameraX -= this.level.cameraX - targetX;
      } else {
        this.level.cameraX -= halfStep;
      }
    }

    int targetY;
    if ((targetY = sprite.stats[1] + GameCanvas.DIRECTIONS[sprite.flags[9]][1] * this.level.cameraLead[1]) > this.level.cameraY) {
      if (targetY - this.level.cameraY > (this.level.cameraLead[1] << 1)) {
        this.level.cameraY += step;
      } else if (halfStep > targetY - this.level.cameraY) {
        this.level.cameraY += targetY - this.level.cameraY;
      } else {
        this.level.cameraY += halfStep;
      }
    } else if (targetY < this.level.cameraY) {
      if (targetY - this.level.cameraY < -(this.level.cameraLead[1] << 1)) {
        this.level.cameraY -= step;
      } else if (halfStep > this.level.cameraY - targetY) {
        this.level.cameraY -= this.level.cameraY - targetY;
      } else {
        this.level.cameraY -= halfStep;
      }
    }

    // Compares the target, not the new camera, with the camera at entry, so re-centering runs
    // whenever the target was off the camera, even after a snap.
    if ((targetY != oldY) || (targetX != oldX)) {
      this.level.centerOn(this.level.cameraX, this.level.cameraY, false, false);
      this.level.dirtyFlags |= 2;
    }
  }
  // The background is kept in a wrapping tile buffer; only rows and columns
  // that scrolled into view are redrawn, then the buffer is copied in up to four parts.
  public final synchronized void paint(Graphics graphics) {
    scrollX = -this.level.viewport[6];
    scrollY = -this.level.viewport[7];

    if (this.buffer == null) {
      // Two tiles wider and taller than the view, rounded to whole tiles. For a 240-pixel view:
      // (15 + 2) * 16 = 272.
      this.bufferWidth = (this.viewWidth / 16 + 2 << 4);
      this.bufferHeight = (this.viewHeight / 16 + 2 << 4);
      this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
      this.bufferGraphics = this.buffer.getGraphics();
    }

    if (needsFullRedraw) {
      int mapValue;
      // A changed map value during a full redraw re-reads the scroll and resets the last-scroll
      // pair.
      if (this.lastMapValue != (mapValue = this.level.tempValue(2, 0, false))) {
        this.lastMapValue = mapValue;
        scrollX = -this.level.viewport[6];
        scrollY = -this.level.viewport[7];
      }

      lastScrollX = scrollX;
      lastScrollY = scrollY;
    }

    if ((lastScrollX != scrollX) || (lastScrollY != scrollY)) {
      lastScrollX = scrollX;
      lastScrollY = scrollY;
    }

    int x = scrollX;
    int y = scrollY;

    // The inclusive range spans viewWidth/16 + 2 columns, which is exactly the buffer width in
    // tiles. For x = 37 and a 240-pixel view, columns 2..18 fit the 17 slots.
    int startCol = x / 16;
    int endCol = startCol + this.viewWidth / 16 + 1;
    int startRow = y / 16;
    int endRow = startRow + this.viewHeight / 16 + 1;
    if (needsFullRedraw) {
      needsFullRedraw = false;
      this.drawTiles(this.bufferGraphics, startCol, startRow, endCol, endRow);
      firstCol = startCol;
      firstRow = startRow;
      lastCol = endCol;
      lastRow = endRow;
    }
    // Scrolled right: draw the columns past the old lastCol up to endCol. Scrolled left: draw
    // startCol up to the old firstCol - 1. The rows used are the new startRow..endRow.
    if (firstCol != startCol) {
      int fromCol;
      int toCol;
      if (firstCol < startCol) {
        fromCol = lastCol + 1;
        toCol = endCol;
      } else {
        fromCol = startCol;
        toCol = firstCol - 1;
      }
      this.drawTiles(this.bufferGraphics, fromCol, startRow, toCol, endRow);
      firstCol = startCol;
      lastCol = endCol;
    }
    // Runs after the column update, so new rows are drawn across the already-updated column range.
    if (firstRow != startRow) {
      int fromRow;
      int toRow;
      if (firstRow < startRow) {
        fromRow = lastRow + 1;
        toRow = endRow;
      } else {
        fromRow = startRow;
        toRow = firstRow - 1;
      }
      this.drawTiles(this.bufferGraphics, startCol, fromRow, endCol, toRow);
      firstRow = startRow;
      lastRow = endRow;
    }
    // wrapX <= srcX means the view crosses the buffer's right edge. With bufferWidth 272, x = 200
    // and a 240-pixel view: srcX = 200 and wrapX = 168, so 72 pixels come from 200..272 and the
    // next 168 come from the buffer's left edge.
    int srcX = x % this.bufferWidth;
    int srcY = y % this.bufferHeight;
    int wrapX = (x + this.viewWidth) % this.bufferWidth;
    int wrapY = (y + this.viewHeight) % this.bufferHeight;
    if (wrapX > srcX) {
      if (wrapY > srcY) {
        this.blit(graphics, srcX, srcY, this.viewWidth, this.viewHeight, 0, 0);
      } else {
        this.blit(graphics, srcX, srcY, this.viewWidth, this.viewHeight - wrapY, 0, 0);
        this.blit(graphics, srcX, 0, this.viewWidth, wrapY, 0, 0 + this.viewHeight - wrapY);
      }
    } else if (wrapY > srcY) {
      this.blit(graphics, srcX, srcY, this.viewWidth - wrapX, this.viewHeight, 0, 0);
      this.blit(graphics, 0, srcY, wrapX, this.viewHeight, this.viewWidth - wrapX, 0);
    } else {
      this.blit(graphics, srcX, srcY, this.viewWidth - wrapX, this.viewHeight - wrapY, 0,
          0);
      this.blit(graphics, srcX, 0, this.viewWidth - wrapX, wrapY, 0, 0 + this.viewHeight - wrapY);
      this.blit(graphics, 0, srcY, wrapX, this.viewHeight - wrapY, this.viewWidth - wrapX, 0);
      this
          .blit(graphics, 0, 0, wrapX, wrapY, this.viewWidth - wrapX, 0 + this.viewHeight - wrapY);
    }
    // Leaves the clip set to the view rectangle for the passes drawn after this.
    graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
  }
  /**
   * Clips to the destination rectangle and draws the whole buffer offset so that the buffer point
   * (srcX, srcY) lands at (destX, destY).
   */
  private void blit(Graphics graphics, int srcX, int srcY, int width,
      int height, int destX, int destY) {
    graphics.setClip(destX, destY, width, height);
    graphics.drawImage(this.buffer, destX - srcX, destY - srcY,
        0);
  }
  /**
   * Draws an inclusive tile range, clamped to the map, into the wrapping buffer. A tile goes to
   * (col * 16 mod bufferWidth, row * 16 mod bufferHeight). A layer value v draws frame 2v - 2, and
   * zero or a value past tileAttrs is filled black.
   */
  private void drawTiles(Graphics graphics, int fromCol, int fromRow, int toCol, int toRow) {
    // Clamping lets callers pass ranges that run off the map; an empty range after clamping draws
    // nothing.
    if (fromRow < 0) {
      fromRow = 0;
    }
    if (toRow > this.level.tileMap.length - 1) {
      toRow = this.level.tileMap.length - 1;
    }
    if (fromCol < 0) {
      fromCol = 0;
    }
    if (toCol > this.level.tileMap[0].length - 1) {
      toCol = this.level.tileMap[0].length - 1;
    }
    // The buffer position wraps the same way as in paint, so a tile always lands in the slot paint
    // will read it from.
    int y = (fromRow << 4) % this.bufferHeight;
    int row;
    for (row = fromRow; row <= toRow; row++) {
      int x = (fromCol << 4) % this.bufferWidth;
      for (int col = fromCol; col <= toCol; col++) {
        int tile;
        if ((tile = (this.level.tileMap[row][col] >> this.level.mapParams[1] & this.level.tileMasks[0]) << 1) > 0
            && tile <= this.level.tileAttrs.length) {
          this.level.assets.drawTile(graphics, this.level.tileAttrs[(tile - 2)], x + 8, y + 8,
              null, 0, this.bufferWidth, this.bufferHeight);
        } else {
          // The clip is set because drawTile may have left a different clip on the buffer
          // graphics.
          graphics.setClip(x, y, 16, 16);
          graphics.setColor(0);
          graphics.fillRect(x, y, 16, 16);
        }

        if ((x += 16) >= this.bufferWidth) {
          x -= this.bufferWidth;
        }
      }
      if ((y += 16) >= this.bufferHeight)
        y -= this.bufferHeight;
    }
  }
  /**
   * Draws nothing when no tile map is loaded. Cells are scanned row by row, and within a row from
   * the highest column down. Sprites and effects from their lists are drawn as their cell is
   * passed, so list order sets draw order.
   */
  public final void paintSprites(Graphics graphics) {
    if (this.level.tileMap == null) {
      return;
    }

    int padLeft;
    int padTop;
    int padBottom;
    int padRight;
    // The per-level margins widen the scanned cell range: padRight past viewport[4], padLeft below
    // viewport[2], padTop above viewport[3] and padBottom past viewport[5].
    switch (this.level.levelId) {
    case 0:
    case 39:
    case 40:
    case 41:
    case 44:
    case 45:
      padLeft = 13;
      padTop = 5;
      padRight = 5;
      padBottom = 12;
      break;
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 19:
    case 42:
    case 43:
      padLeft = 9;
      padTop = 6;
      padBottom = 4;
      padRight = 1;
      break;
    case 26:
    case 27:
    case 28:
      padLeft = 10;
      padTop = 10;
      padRight = 10;
      padBottom = 11;
      break;
     
    default:
      padLeft = 3;
      padTop = 1;
      padRight = 3;
      padBottom = 5;
    }

    // Caps the top margin at viewport[3], so the first scanned row never goes below 0. With
    // viewport[3] = 3 and padTop 5, topPad is 3.
    short topPad = this.level.viewport[3] - padTop > 0 ? (short) padTop : this.level.viewport[3];

    int startCol;
    if ((startCol = this.level.viewport[4] + padRight) > this.level.tileMap[0].length - 1) {
      startCol = this.level.tileMap[0].length - 1;
    }

    // The start pixel is taken for row viewport[3], not for the first scanned row. This is why
    // objects are drawn at cellY - topPad * 16.
    this.level.cellToPixel(startCol, this.level.viewport[3], this.level.viewport);

    int rowX = this.level.viewport[0] + this.level.viewport[6];
    int rowY = this.level.viewport[1] + this.level.viewport[7];
    int spriteIndex = 0;

    // Half of the cell size; the in-view test widens each cell's centre by these amounts.
    int halfW = this.level.mapParams[10] >> 1;
    int halfH = this.level.mapParams[11] >> 1;
    int effectIndex = 0;

    int startRow = this.level.viewport[3] - topPad;
    int endRow = this.level.viewport[5] + padBottom;
    int endCol;
    if ((endCol = this.level.viewport[2] - padLeft) < 0) {
      endCol = 0;
    }
    if (startRow < 0) {
      startRow = 0;
    }
    if (endRow > this.level.tileMap.length) {
      endRow = this.level.tileMap.length;
    }
    for (int row = startRow; row < endRow; row++) {
      int cellX = rowX;
      int cellY = rowY;

      for (int col = startCol; col >= endCol; col--) {
        int inView = 0;
        // Subtraction binds before the shift, so the first three bounds are (clipRect[i] ± margin)
        // * 16. The bottom bound adds (padBottom + topPad) * 16 to clipRect[3].
        if ((cellX + halfW > this.level.clipRect[0] - padLeft << 4)
            && (cellY + halfH > this.level.clipRect[1] - topPad << 4)
            && (cellX - halfW < this.level.clipRect[2] + padLeft << 4)
            && (cellY - halfH < this.level.clipRect[3] + (padBottom + topPad << 4))) {
          inView = 1;
          int object;
          // Object layer value v (bits from mapParams[2], masked by tileMasks[1]) draws asset
          // assetIds[0][v - 1], animated by ticks[0] / 2. It is suppressed during blackout and on
          // even flash ticks.
          if ((object = this.level.tileMap[row][col] >> this.level.mapParams[2] & this.level.tileMasks[1]) > 0
              && !this.blackout
              && (this.flashTimer == 0 || this.flashTimer % 2 == 1)) {
            this.level.assets.drawFrame(graphics, this.level.assets.frames[this.level.assetIds[0][(object - 1)]][0],
                cellX, cellY - (topPad << 4), this.level.ticks[0] / 2, -1, this.level.clipRect,
                Assets.screenWidth, Assets.screenHeight);
          }
        }
        Unit sprite;
        // Consumes every sprite whose row (flags[1]) is before this row, or is this row with a
        // column (flags[0]) at or past this column. The list must be sorted that way. Sprites in
        // out-of-view cells are consumed undrawn, and any sprite sorting after the last scanned
        // cell is never reached.
        for (; spriteIndex < this.level.sprites.size()
            && ((sprite = (Unit) this.level.sprites.elementAt(spriteIndex)).flags[1] <= row
                && (sprite.flags[1] != row || sprite.flags[0] >= col)); spriteIndex++) {
          if (inView != 0) {
            if (sprite == this.level.player) {
              // Each pending marker is {id, x, y, kind}. Kind 4 uses icon 20; kind 5 uses
              // shortIconTable field 6 minus 1; any other kind uses itemDefs field 16 minus 1. It
              // is drawn 8 pixels up and left of x, y, shifted by the scroll.
              for (int m = 0; m < this.level.battle.pending.size(); m++) {
                short[] marker = (short[]) this.level.battle.pending
                    .elementAt(m);
                byte icon;
                if (marker[3] == 4) {
                  icon = 20;
                } else if (marker[3] == 5) {
                  icon = (byte) (Assets.getField(this.level.assets.shortIconTable,
                      marker[0], 6, 0, null, false) - 1);
                } else {
                  icon = (byte) (Assets.getField(this.level.assets.itemDefs,
                      marker[0], 16, 0, null, false) - 1);
                }

                this.level.assets.drawSprite(graphics, this.level.assets.iconFrames,
                    marker[1] + this.level.viewport[6] - 8,
                    marker[2] + this.level.viewport[7] - 8, 9, icon,
                    this.level.clipRect);
              }

              // A hidden player draws nothing but the markers. For facing 2 the skill effect is
              // drawn after the body, otherwise before it.
              if (!this.level.player.hidden) {
                if (sprite.flags[9] != 2) {
                  sprite.drawSkillEffect(graphics);
                }
                sprite.draw(graphics, this.level.clipRect);

                if (sprite.flags[9] == 2) {
                  sprite.drawSkillEffect(graphics);
                }
                if (BattleController.riding) {
                  int indicatorOffset = 0;
                  // Facings 37 and 39 shift the riding trail by 20; any other value uses 0.
                  switch (this.level.player.flags[7]) {
                  case 37:
                  case 39:
                    indicatorOffset = 20;
                  }

                  this.level.indicator.drawTrail(graphics, indicatorOffset);
                }
                sprite.drawOverlay(graphics, this.level.clipRect);
                sprite.drawEffect(graphics);
              }

            } else {
              sprite.drawMoveMarker(graphics);
              sprite.draw(graphics, this.level.clipRect);
              sprite.drawOverlay(graphics, this.level.clipRect);
              sprite.drawEffect(graphics);
            }
          }
        }

        // An effect whose params[3] is -1 is skipped without being rendered and ends the scan for
        // this cell.
        for (; effectIndex < this.level.battle.effectPool.size(); effectIndex++) {
          Effect effect;
          if ((effect = (Effect) this.level.battle.effectPool.elementAt(effectIndex)).params[3] == -1) {
            effectIndex++;
            break;
          }
          // Effects are ordered like sprites; scanning stops at the first effect whose cell lies
          // after the current one.
          if (effect.params[1] > row || effect.params[1] == row && effect.params[0] < col) {
            break;
          }
          if (inView != 0) {
            effect.render(graphics, this.level.clipRect);
          }
        }
        // Moving one column lower steps the pixel by (-mapParams[6], +mapParams[7]); the next
        // row's start steps by (mapParams[9], mapParams[8]).
        cellX -= this.level.mapParams[6];
        cellY += this.level.mapParams[7];
      }
      rowX += this.level.mapParams[9];
      rowY += this.level.mapParams[8];
    }
    if (tintEnabled) {
      // Full-screen black overlay, alpha given as a percentage
      int color = this.tintPercent * 255 / 100 << 24;
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      directGraphics.fillPolygon(new int[] { 0, Assets.screenWidth,
          Assets.screenWidth, 0 }, 0, new int[] {
          0, 0, Assets.screenHeight,
          Assets.screenHeight }, 0, 4, color);
    }
  }
  /**
   * Counts down one frame per call and picks fresh offsets of (random(3) - 1) * 3 on each axis
   * whose bit is clear. On the last frame both offsets become 0. The translation is applied to the
   * given graphics.
   */
  protected final void shake(Graphics graphics) {
    if (this.shakeTimer <= 0) {
      this.shakeAxes = 0;
      return;
    }
    if (this.shakeTimer > 0) {
      this.shakeTimer = (short) (this.shakeTimer - 1);
    }
    if ((this.shakeAxes & 0x1) == 0) {
      this.shakeX = (byte) ((this.level.random(3) - 1) * 3);
    }
    if ((this.shakeAxes & 0x2) == 0) {
      this.shakeY = (byte) ((this.level.random(3) - 1) * 3);
    }
    if (this.shakeTimer <= 0) {
      this.shakeY = (this.shakeX = 0);
    }
    graphics.translate(this.shakeX, this.shakeY);
  }
  final boolean paintFlashWhite(Graphics graphics) {
    if (this.flashTimer <= 0) {
      return false;
    }
    // Alternates with flashTimer parity; on odd ticks the normal scene shows through.
    if (this.flashTimer % 2 == 0) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
      return true;
    }
    return false;
  }
  final boolean paintBlack(Graphics graphics) {
    if (this.blackout) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
      return true;
    }
    return false;
  }
  /**
   * From 0 the height grows 4, 8, ..., 48, 52 and stays at 52. Because it moves in steps of 4,
   * retracting reaches exactly 0. The bottom bar's height runs past the screen and is cut by the
   * clip.
   */
  final void paintBars(Graphics graphics) {
    if (this.barsShown) {
      if (this.barHeight < 50) {
        this.barHeight += 4;
      }
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.viewWidth, this.barHeight);

      int top = Assets.screenHeight - this.barHeight;
      graphics.fillRect(0, top, this.viewWidth, Assets.screenHeight);

    } else if (this.barHeight > 0) {
      this.barHeight -= 4;
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.viewWidth, this.barHeight);

      int top = Assets.screenHeight - this.barHeight;
      graphics.fillRect(0, top, this.viewWidth, Assets.screenHeight);
    }
  }
  /**
   * Both arguments are ignored. Turning particles off and dropping the arrays makes the next
   * paintParticles rebuild them for type 0.
   */
  final void onNewLevel(int unusedA, int unusedB) {
    this.level.particlesOn = false;
    releaseBuffers();
    this.level.particleType = 0;
  }
  /**
   * Nulling particlePos or particleSpeed is what triggers the full rebuild in paintParticles; the
   * arrays left here are replaced then.
   */
  public static void releaseBuffers() {
    particlePos = null;
    particleFrame = null;
    particleSpeed = null;
  }
  /**
   * Type 0 uses 15 particles at base speed 3 in whole pixels. Any other type uses 5 particles at
   * base speed 50 in fixed point.
   */
  public final void paintParticles(Graphics graphics) {
    if (particlePos == null || particleSpeed == null) {

      if (this.level.particleType == 0) {
        baseSpeed = 3;
        particleCount = 15;
      } else {
        baseSpeed = 50;
        particleCount = 5;
      }

      particlePos = new int[particleCount][2];
      particleFrame = new byte[particleCount];
      particleSpeed = new byte[particleCount];
      particleAmplitude = new byte[particleCount];

      particleBaseX = new int[particleCount];
      if (this.level.particleType == 0) {
        particleDirection = new int[particleCount];
      }

      for (int i = 0; i < particleCount; i++) {
        particleFrame[i] = (byte) this.level.randomRange(0, 2);
        particleAmplitude[i] = (byte) this.level.randomRange(15, 35);
        if (this.level.particleType == 0) {
          particlePos[i][0] = particleBaseX[i] = this.level.randomRange(-20, Assets.screenWidth + 20);
          particlePos[i][1] = this.level.randomRange(0, Assets.screenHeight);
          particleSpeed[i] = (byte) this.level.randomRange(0, 3);
          particleDirection[i] = this.level.randomRange(0, 6);
        } else {
          particleBaseX[i] = (this.level.randomRange(-20, Assets.screenWidth + 20) << 2);
          particlePos[i][1] = (this.level.randomRange(0, Assets.screenHeight) << 5);
          particleSpeed[i] = (byte) this.level.randomRange(0, 50);
        }
      }
    }

    if (this.level.particleType == 0) {
      // Wind direction flips only when randomRange returns above 199.
      if (this.level.randomRange(0, 200) > 199) {
        this.windFlip = (!this.windFlip);
      }
      for (int i = 0; i < particleCount; i++) {
        int speed = baseSpeed + particleSpeed[i];
        // Directions: 0 up-left, 1 straight up, 4 up with half-speed right drift, 5 up-right
        // diagonal. Directions 2, 3 and 6 drift mostly sideways, and windFlip sets the side.
        switch (particleDirection[i]) {
        case 0:
          particlePos[i][1] -= speed;
          particlePos[i][0] -= speed;
          break;
        case 1:
          particlePos[i][1] -= speed;
          break;
        case 2:
          if (this.windFlip) {
            particlePos[i][1] -= speed / 3;
            particlePos[i][0] += speed;
          } else {
            particlePos[i][1] -= speed / 3;
            particlePos[i][0] -= speed;
          }
          break;
        case 3:
          if (this.windFlip) {
            particlePos[i][1] -= speed / 2;
            particlePos[i][0] -= speed;
          } else {
            particlePos[i][1] -= speed / 2;
            particlePos[i][0] += speed;
          }
          break;
        case 4:
          particlePos[i][1] -= speed;
          particlePos[i][0] += speed / 2;
          break;
        case 5:
          particlePos[i][1] -= speed;
          particlePos[i][0] += speed;
          break;
        case 6:
          if (this.windFlip) {
            particlePos[i][1] -= speed / 4;
            particlePos[i][0] -= speed + 1;
          } else {
            particlePos[i][1] -= speed / 4;
            particlePos[i][0] += speed + 1;
          }
        }

        // A particle leaving the top or either side respawns below the screen, between
        // screenHeight and screenHeight + 40.
        if ((particlePos[i][1] < 0) || (particlePos[i][0] < 0) || (particlePos[i][0] > Assets.screenWidth)) {
          particlePos[i][0] = this.level.randomRange(-20, Assets.screenWidth + 20);
          particleBaseX[i] = this.level.randomRange(-20, Assets.screenWidth + 20);
          if (this.level.particleType == 0) {
            particlePos[i][1] = this.level.randomRange(Assets.screenHeight, Assets.screenHeight + 40);
          } else {
            particlePos[i][1] = this.level.randomRange(0, Assets.screenHeight);
          }
          particleFrame[i] = (byte) this.level.randomRange(0, 2);
          particleSpeed[i] = (byte) this.level.randomRange(0, 4);
          particleAmplitude[i] = (byte) this.level.randomRange(15, 35);
          particleDirection[i] = this.level.randomRange(0, 6);
        }
      }
    } else {
      // windAngle * 17 is passed to Math.sin as is. sway is that sine scaled to -1024..1024.
      this.windAngle += 10;
      this.windAngle %= 360;

      for (int i = 0; i < particleCount; i++) {
        // Frame adds 50 to the speed, in 1/32 pixel. Frame 1 with particleSpeed 10 gives 50 + 10 +
        // 50 = 110, about 3.4 pixels a call.
        int speed = baseSpeed + particleSpeed[i] + 50 * particleFrame[i];
        int sway = (int) (Math.sin(this.windAngle * 17) * 1024.0D);

        // x is kept in 1/4 pixels, y in 1/32 pixels
        particlePos[i][0] = (particleBaseX[i] + (particleAmplitude[i] * sway >> 10));
        particlePos[i][1] -= speed;

        // Respawns once the pixel y rises above a random line between 0 and a quarter of the
        // screen height. The new y lies between half the screen height and 40 pixels below the
        // screen.
        if ((particlePos[i][1] >> 5) < Assets.screenHeight / 4 - this.level.randomRange(0, Assets.screenHeight / 4)) {
          particleBaseX[i] = (this.level.randomRange(-20, Assets.screenWidth + 20) << 2);
          particlePos[i][1] = (this.level.randomRange(Assets.screenHeight / 2, Assets.screenHeight + 40) << 5);
          particleFrame[i] = (byte) this.level.randomRange(0, 2);
          particleAmplitude[i] = (byte) this.level.randomRange(15, 35);
        }
      }
    }

    // Type 0 positions are already pixels; other types are converted from quarter and 1/32 pixels.
    // The frame picked is particleFrame + particleType * 3 within asset assetIds[0][5].
    for (int i = 0; i < particleCount; i++) {
      byte frame = particleFrame[i];

      int x;
      int y;
      if (this.level.particleType == 0) {
        x = particlePos[i][0];
        y = particlePos[i][1];
      } else {
        x = particlePos[i][0] >> 2;
        y = particlePos[i][1] >> 5;
      }

      graphics.setClip(0, 0, Assets.screenWidth, Assets.screenHeight);
      this.level.assets.drawFrame(graphics,
          this.level.assets.frames[this.level.assetIds[0][5]][frame + this.level.particleType * 3], x, y, 0, -1,
          null, Assets.screenWidth, Assets.screenHeight);
    }

  }
}

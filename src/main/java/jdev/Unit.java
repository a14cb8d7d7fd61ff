/*
 * Models one actor on the tile map, from a frameless cell marker to a fully animated fighter, with
 * nearly all of its state packed into the flags byte array, the stats short array and the
 * hitPoints pair. A unit is built with its GameCanvas, sized by initArrays, filled from the
 * definition tables by loadTemplate and placed by initOnMap; after that, act runs once per tick
 * and the draw methods once per frame. setAction turns an action code in flags[10] into an
 * animation row in flags[7] and restarts the frame counter flags[6]. act advances that counter and
 * runs the logic of the current action, often chaining to the next action when a cycle ends.
 * Combat goes through attackNearby, which writes each victim's damage into its stats[13],
 * subtracts it from hitPoints[0] and queues knockback, status timers and floating numbers on the
 * victim. save and load write and read the same fields in the same order, with a leading boolean
 * that selects the small or the full layout.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit {
   /**
    * Script that act hands to the interpreter for events when flags[8] holds no script index of
    * its own; it runs with mode 1 and the strings of entry 0.
    */
   private static int[] defaultScript = {273678753, 689963808, -1991245422};
   /**
    * Index 0 is the current value and index 1 the maximum. Many paths refill by copying 1 into 0,
    * and heals clamp 0 to at most 1. Only the full layout allocates it in initArrays.
    */
   protected int[] hitPoints;
   /**
    * Indices 0 and 1 hold the pixel position, 2 a countdown that ends in reset, 10 and 11 the low
    * and high ends of the damage roll, 12 the armor total, 13 the damage last taken, 14 the
    * experience paid at removal and 20 the rage gauge. The small layout has only 3 entries.
    */
   protected short[] stats;
   /**
    * Byte state: 0 and 1 are the current cell, 2 and 3 the start cell, 5 the level, 6 the frame
    * index, 7 the animation row (negative hides the unit), 8 the script index, 9 the direction, 10
    * the action code and 11 the base row. A length above 14 marks the full layout, and code checks
    * that before it touches indices 14..48.
    */
   protected byte[] flags;
   /**
    * Knockback that attackNearby queues on this unit as the victim; act case 8 carries it out once
    * and sets it back to 0. Values 1..3 pick the pattern, and pendingDirection is the direction
    * code handed to tryStep.
    */
   private byte pendingEffect = 0;
   private byte pendingDirection = 0;
   /**
    * Set when this unit lands a hit with action 15, 16 or 23, and cleared by setAction on full
    * units. While it is set, attackNearby skips targets whose flags[41] already equals this unit's
    * flags[13], and an action 16 strike by kind 1 chains into action 17.
    */
   private boolean fever = false;
   protected boolean active = false;
   /**
    * Ticks since the last frame change. act wraps it at 126 and sets it to 0 whenever the frame
    * advances, so tick == 0 marks the tick on which a frame changed.
    */
   private byte tick;
   protected GameCanvas game;
   private ScriptInterpreter interpreter;
   private BattleController battle;
   /**
    * Last answer of updateInRange, kept so that a change in the answer can be detected.
    */
   protected boolean inRange;
   /**
    * One array of frame ids per animation row, indexed by flags[7] and then flags[6]. Null marks a
    * frameless unit. Such a unit stays hidden, uses a box sized from mapParams for overlap and is
    * in range by its cell alone.
    */
   protected short[][] frames;
   /**
    * Optional extra frame sequence that drawOverlay draws with the body's frame index; act runs
    * each cycle to the longer of this sequence and the body row.
    */
   protected short[] overlay;
   /**
    * Bits 4..9 give the unit kind that is tested throughout the file. Bits 0..3 give a frame delay
    * that only kind 50 uses, because every other kind replaces it with flags[21].
    */
   protected int typeCode;
   /**
    * Rows indexed by skill id: 26 rows from initArrays, or the saved count after load. Column 0 is
    * the class from BattleController.classify, 1 the level, 2 and 4 the level-scaled value, 3 the
    * effect id passed to addEffect and 5 the growth rate.
    */
   protected byte[][] skillTable;
   /**
    * Each row starts with a level byte, followed by pairs read from two matching lists of one
    * monster definition. loadTemplate fills it, and save and load carry it through.
    */
   protected byte[][] extraTable;
   protected short templateId;
   protected Vector effects;
   protected Vector floatingTexts;
   protected byte[] patrolPoints;
   protected Vector waypoints;
   /**
    * Multiplier on the frame delay. loadFrameData part 0 reads it from bits 26..29 of each frame's
    * info, and setAction resets it to 1 so that a new row starts at the plain delay.
    */
   private byte speedScale;
   /**
    * Attack box of the current frame as signed offsets (left, top, right, bottom) from the pixel
    * position. loadFrameData clears it on every call, and only part 1 fills it.
    */
   private byte[] hitBox;
   /**
    * Body box as signed offsets from the position. initOnMap reads it once from the first frame,
    * and isOverlapping tests against it.
    */
   protected byte[] bounds;
   protected short height;
   protected short width;
   /**
    * Fourteen counters. Entries 0..7 are equipment bonuses summed in loadTemplate and read as
    * percentages: 0 adds crit chance, 1 dodge chance, 2, 3 and 6 on-hit status chances, and 4 life
    * steal. Entries 8..13 are status countdowns that act runs and draw shows.
    */
   protected byte[] effectTimers;
   protected byte tier;
   protected boolean actionDone;
   protected boolean needsRefresh;
   protected boolean ready;
   protected int targetId;
   private boolean extended;
   /**
    * One-based row of the effect sprite that drawEffect plays; 0 means nothing plays. looping
    * makes the row repeat instead of clearing itself.
    */
   protected byte effectIndex = 0;
   private byte effectFrame = 0;
   protected boolean looping = false;
   protected byte spawnMode = 0;
   protected byte bonusCount = 0;
   protected short manaSpent = 0;
   protected short staminaSpent = 0;
   /**
    * fireCooldown and iceCooldown are set by action 69. While either is above 0, it raises the
    * dodge chance of kind 1 or kind 4 in attackNearby.
    */
   protected short fireCooldown = 0;
   protected short iceCooldown = 0;
   private boolean hasSpecial = false;
   /**
    * trapCount counts the units this unit spawned with actions 40 and 43. think stops choosing
    * action 43 at 2, and the removal of a spawned kind 12 or 13 unit lowers the count on one
    * spawner.
    */
   byte summonCount = 0;
   byte trapCount = 0;
   /**
    * Group ids shared by all units. Action 44 takes the next id, passes it to spawnUnit and
    * records it in the first free linkedIds slot. When a kind 14, 15 or 16 unit is removed, a
    * matching nonzero id in the same slot of a kind 18 unit is cleared on both units.
    */
   private static int nextGroupId = 0;
   int[] linkedIds = new int[3];
   /**
    * Action 46 takes the next id, passes it to spawnUnit and stores it in linkId. When a kind 23
    * unit is removed, any kind 20 or 31 unit holding the same linkId drops it to 0.
    */
   private static int nextLinkId = 0;
   int linkId;
   /**
    * chargeTime keeps action 29 repeating while it is above 0. dashCharges lets a hit turn into a
    * dodge step with action 30 while the static charging flag is set.
    */
   protected byte chargeTime = 0;
   private byte dashCharges = 0;
   /**
    * Position of the marker that actions 32 and 45 launch toward the player, at -1 when none is in
    * flight. moving tells updateMoveAnim and drawMoveMarker to work on it.
    */
   private short animX = -1;
   private short animY = -1;
   private short targetX;
   private short targetY;
   private boolean moving = false;
   /**
    * Static, so one unit holding action 29 turns on the dash dodge in attackNearby for every unit
    * that has dashCharges left.
    */
   private static boolean charging;
   protected boolean ranged = false;
   protected boolean retreating = false;
   /**
    * Static guard that lets the low hit point reaction of kind 10 fire only once; load clears it.
    */
   private static byte lowHpWarned;
   private byte shotFrame;
   private int[] shotOrigin = new int[2];
   /**
    * Kind 9 idles on row 0 while this is 1 and on row 7 while it is 0. think acts only while it is
    * 1, and the end of an idle cycle sets it back to 1.
    */
   private byte spiritReady = 1;
   /**
    * think sets this before an action 3, and setAction reads it once for kind 9 and then clears
    * it.
    */
   private byte facing = 0;
   /**
    * think acts only while this is 0 and then sets it to 1, so each reset to 0 allows one
    * decision.
    */
   byte turnDone = 0;

   /**
    * The interpreter and battle are captured at construction, so game must already hold them.
    */
   public Unit(GameCanvas game) {
      this.game = game;
      this.interpreter = game.interpreter;
      this.battle = game.battle;
      // Only waypoints, hitBox and bounds are created here. The arrays whose size depends on the
      // layout wait for initArrays, and speedScale starts at 1 so that the first frame delay is
      // flags[21] unchanged.
      this.waypoints = new Vector();
      this.hitBox = new byte[4];
      this.bounds = new byte[4];
      this.speedScale = 1;
   }

   /**
    * Allocates the arrays whose size depends on the layout. The full layout adds hitPoints,
    * skillTable, effects, floatingTexts and effectTimers. The small layout has 3 stats, 14 flags
    * and none of the others, so code that uses them must check flags.length > 14 first. In both
    * layouts flags[7] = -1 keeps the unit hidden until setAction picks a row.
    */
   final void initArrays(boolean full) {
      if(full) {
         this.hitPoints = new int[2];
         this.skillTable = new byte[26][6];
         this.stats = new short[24];
         this.flags = new byte[49];
         this.effects = new Vector();
         this.floatingTexts = new Vector();
         this.effectTimers = new byte[14];
      } else {
         this.stats = new short[3];
         this.flags = new byte[14];
      }

      this.flags[7] = -1;
   }

   /**
    * Reports a unit that attacks and pushes should ignore: one that is hidden (negative row), in
    * action 5, or, when checkKind is set, of kind 40 or above. isOverlapping passes false, so a
    * high kind still counts for overlap.
    */
   final boolean isInactive(boolean checkKind) {
      if(this.flags[7] < 0) {
         return true;
      }
      if(this.flags[10] == 5) {
         return true;
      }
      if(checkKind && (this.typeCode >> 4 & 63) >= 40) {
         return true;
      }
      return false;
   }

   /**
    * Tests rect against the unit's box, placed at the origin that toCell returns for the unit's
    * pixel position.
    */
   final boolean isOverlapping(short[] rect) {
      int left = this.bounds[0];
      int top = this.bounds[1];
      int right = this.bounds[2];
      int bottom = this.bounds[3];
      // A frameless unit gets a box from the map parameters, reaching half of mapParams[10] and
      // [11] plus 2 in each direction; mapParams[10] = 20 gives -12..12. A hidden or dying framed
      // unit never overlaps.
      if(this.frames == null) {
         left = -((this.game.mapParams[10] >> 1) + 2);
         top = -((this.game.mapParams[11] >> 1) + 2);
         right = (this.game.mapParams[10] >> 1) + 2;
         bottom = (this.game.mapParams[11] >> 1) + 2;
      } else if(this.isInactive(false)) {
         return false;
      }

      short[] origin = this.game.toCell(this.stats[0], this.stats[1], null, false);
      return Assets.rectOverlap(rect, new short[]{(short)(origin[0] + left), (short)(origin[1] + top), (short)(origin[0] + right), (short)(origin[1] + bottom)});
   }

   /**
    * Starts action `action` facing `direction`. Every path stores the three inputs in flags[9..11]
    * and resets speedScale. Most paths also restart the frame counter flags[6] at 0 and pick the
    * row flags[7] from baseFrame plus an offset, which depends on the action and, for some
    * actions, on the kind or flags[13]. act passes row % 4 as baseFrame, so baseFrame is normally
    * the direction within a group of four rows.
    */
   final void setAction(int direction, int baseFrame, int action) {
      this.flags[9] = (byte)direction;
      this.flags[10] = (byte)action;
      this.flags[11] = (byte)baseFrame;
      // Full units drop fever and the flags[41] mark of the last hit at every new action.
      if(this.flags.length > 14) {
         this.flags[41] = -1;
         this.fever = false;
      }

      this.speedScale = 1;
      // A frameless unit has no rows, so it is hidden and the switch is skipped.
      if(this.frames == null) {
         this.flags[7] = -1;
         return;
      }

      switch(this.flags[10]) {
      // Actions 0 and 7 also end any combo by clearing flags[12]. Kind 9 ignores baseFrame and
      // uses row 0, or row 7 while spiritReady is 0.
      case 0:
      case 7:
         this.flags[12] = 0;
         this.flags[6] = 0;
         if((this.typeCode >> 4 & 63) == 9) {
            if(this.spiritReady == 0) {
               this.flags[7] = 7;
               return;
            }
            this.flags[7] = 0;
            return;
         }
         this.flags[7] = (byte)baseFrame;
         return;
      // Walking adds action << 2, which is 4 here, so baseFrame 2 gives row 6. This matches act
      // case 1, where the walking row is dirs[4] + 4.
      case 1:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + (this.flags[10] << 2));
         return;
      case 2:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 56);
         return;
      case 3:
         this.flags[6] = 0;
         if(this.flags[13] == 1) {
            this.game.player.busy = true;
            // flags[12] selects a combo step four rows apart. For example, flags[12] = 2 gives
            // baseFrame + 24. player.busy stays set until act sees rows 44..47 finish.
            this.flags[7] = (byte)(baseFrame + 16 + (this.flags[12] << 2));
            return;
         }
         // Units other than flags[13] == 1 pick the attack row by kind. The default case still
         // adds the combo step, four rows per step.
         switch(this.typeCode >> 4 & 63) {
         case 2:
         case 4:
         case 5:
         case 6:
         case 7:
            this.flags[7] = (byte)(baseFrame + 16);
            return;
         case 8:
            this.flags[7] = (byte)(baseFrame + 20);
            return;
         case 9:
            // Kind 9 uses the side that think chose: facing 1 gives row 2 and facing 2 gives row
            // 3, while facing 0 leaves the previous row. facing is then cleared.
            switch(this.facing) {
            case 1:
               this.flags[7] = 2;
               break;
            case 2:
               this.flags[7] = 3;
               break;
            default:
               break;
            }
            this.facing = 0;
            return;
         case 10:
            this.flags[7] = (byte)(baseFrame + 15);
            return;
         case 12:
         case 13:
         case 17:
         case 20:
         case 31:
            this.flags[7] = (byte)(baseFrame + 12);
            return;
         default:
            this.flags[7] = (byte)(baseFrame + 12 + (this.flags[12] << 2));
            return;
         }
      case 5:
         this.flags[6] = 0;
         if(this.flags[13] == 1) {
            this.flags[7] = (byte)(baseFrame + 12);
            return;
         }
         switch(this.typeCode >> 4 & 63) {
         case 9:
            this.flags[7] = 0;
            return;
         default:
            this.flags[7] = (byte)(baseFrame + 8);
            return;
         }
      case 6:
         this.flags[6] = 0;
         if(this.flags[13] == 1) {
            this.flags[7] = (byte)(baseFrame + 16);
            return;
         }
         this.flags[7] = (byte)(baseFrame + 20);
         return;
      case 8:
         this.flags[6] = 0;
         // Row 113 applies only to flags[13] == 1 while the static BattleController.riding is set;
         // every other unit uses the kind choice below.
         if(this.flags[13] == 1 && BattleController.riding) {
            this.flags[7] = (byte)(baseFrame + 113);
            return;
         }
         switch(this.typeCode >> 4 & 63) {
         case 9:
            this.flags[7] = 1;
            return;
         default:
            this.flags[7] = (byte)(baseFrame + 8);
            return;
         }
      case 9:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 12);
         return;
      case 10:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 117);
         return;
      // Actions 11, 12 and 29 leave flags[6] alone. Setting them again, as act does each tick for
      // action 29, continues the current frame instead of restarting it.
      case 11:
         this.flags[7] = (byte)(baseFrame + 36);
         return;
      case 12:
         this.flags[7] = (byte)(baseFrame + 32);
         return;
      case 13:
         this.flags[6] = 0;
         this.flags[7] = 20;
         return;
      case 14:
         this.flags[6] = 0;
         switch(this.typeCode >> 4 & 63) {
         case 23:
            this.flags[7] = 12;
            return;
         default:
            this.flags[7] = (byte)(baseFrame + 12);
            return;
         }
      case 15:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 44);
         // Records the launch position for the shot sprite that draw plays over four frames. draw
         // treats shotOrigin[0] <= 0 as no shot, so a launch at x = 0 draws nothing.
         this.shotOrigin[0] = this.stats[0];
         this.shotOrigin[1] = this.stats[1];
         return;
      case 16:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 48);
         this.shotOrigin[0] = this.stats[0];
         this.shotOrigin[1] = this.stats[1];
         return;
      case 17:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 52);
         return;
      case 18:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 60);
         return;
      case 19:
         this.flags[6] = 0;
         if(this.flags[13] == 1) {
            this.flags[7] = (byte)(baseFrame + 64);
            return;
         }
         // For actions 19..25, 28, 37 and 69, units other than flags[13] == 1 keep their previous
         // row, but the frame counter still restarts at 0.
         break;
      case 20:
         this.flags[6] = 0;
         if(this.flags[13] == 1) {
            this.flags[7] = (byte)(baseFrame + 68);
            return;
         }
         break;
      case 21:
         this.flags[6] = 0;
         if(this.flags[13] == 1) {
            this.flags[7] = (byte)(baseFrame + 72);
            return;
         }
         break;
      case 22:
         this.flags[6] = 0;
         if(this.flags[13] == 1) {
            this.flags[7] = (byte)(baseFrame + 76);
            return;
         }
         break;
      case 23:
         this.flags[6] = 0;
         if(this.flags[13] == 1) {
            this.flags[7] = (byte)(baseFrame + 97);
            return;
         }
         break;
      case 24:
         this.flags[6] = 0;
         if(this.flags[13] == 1) {
            this.flags[7] = (byte)(baseFrame + 88);
            return;
         }
         break;
      case 25:
         this.flags[6] = 0;
         if(this.flags[13] == 1) {
            this.flags[7] = (byte)(baseFrame + 80);
            return;
         }
         break;
      case 26:
         this.flags[6] = 0;
         if(this.flags[13] == 1) {
            this.flags[7] = (byte)(baseFrame + 84);
            return;
         }
         this.flags[7] = (byte)(baseFrame + 12);
         return;
      case 27:
         this.flags[6] = 0;
         this.flags[7] = 96;
         return;
      case 28:
      case 69:
         this.flags[6] = 0;
         if(this.flags[13] == 1) {
            this.flags[7] = (byte)(baseFrame + 40);
            return;
         }
         break;
      case 29:
         this.flags[7] = (byte)(baseFrame + 32);
         return;
      case 30:
         this.flags[6] = 0;
         if(this.flags[13] == 1) {
            this.flags[7] = (byte)(baseFrame + 36);
            return;
         }
         this.flags[7] = (byte)(baseFrame + 20);
         return;
      case 31:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 92);
         return;
      case 32:
         this.flags[6] = 0;
         if((this.typeCode >> 4 & 63) == 9) {
            this.flags[7] = 5;
            return;
         }
         this.flags[7] = (byte)(baseFrame + 25);
         return;
      case 33:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 28);
         return;
      case 34:
         this.flags[6] = 0;
         this.flags[7] = 12;
         return;
      case 35:
         this.flags[6] = 0;
         this.flags[7] = 19;
         return;
      case 36:
         this.flags[6] = 0;
         this.flags[7] = 20;
         return;
      case 37:
         this.flags[6] = 0;
         if(this.flags[13] == 1) {
            this.game.player.busy = true;
            this.flags[7] = (byte)(baseFrame + 101 + (this.flags[12] << 2));
            return;
         }
         break;
      case 38:
         this.flags[6] = 0;
         switch(this.typeCode >> 4 & 63) {
         case 12:
         case 13:
         case 17:
            this.flags[7] = (byte)(baseFrame + 16);
            return;
         default:
            this.flags[7] = (byte)(baseFrame + 20);
            return;
         }
      case 39:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 20);
         return;
      case 40:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 20);
         return;
      case 41:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 20);
         return;
      case 42:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 20);
         return;
      case 43:
         this.flags[6] = 0;
         this.flags[7] = 6;
         return;
      case 44:
         this.flags[6] = 0;
         this.flags[7] = 12;
         return;
      case 45:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 16);
         return;
      case 46:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 16);
         return;
      case 57:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 102);
         return;
      case 58:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 20);
         return;
      case 64:
         this.flags[6] = 0;
         switch(this.typeCode >> 4 & 63) {
         case 12:
            this.flags[7] = 24;
            return;
         case 14:
         case 15:
         case 16:
            this.flags[7] = 16;
            return;
         default:
            this.flags[7] = 20;
            return;
         }
      case 65:
         this.flags[6] = 0;
         this.flags[7] = 13;
         return;
      case 66:
         this.flags[6] = 0;
         this.flags[7] = 14;
         return;
      case 76:
         this.flags[6] = 0;
         this.flags[7] = (byte)(baseFrame + 16);
         return;
      case 78:
         this.flags[6] = 0;
         if((this.typeCode >> 4 & 63) == 9) {
            this.flags[7] = 4;
            return;
         }
         this.flags[7] = (byte)(baseFrame + 32);
         return;
      // Any other action code shows baseFrame itself as the row and restarts the frame and the
      // combo step.
      default:
         this.flags[12] = 0;
         this.flags[6] = 0;
         this.flags[7] = (byte)baseFrame;
         break;
      }
   }

   /**
    * Fills a framed unit whose kind is not 50 from definition row `template`; frameless and kind
    * 50 units are left untouched. With levelUp set it only raises the level. A level above 99 is
    * clamped and nothing else happens; otherwise the unit gains 10 maximum hit points and is
    * refilled, and the player gains 10 gold.
    */
   final void loadTemplate(int level, int template, boolean levelUp) {
      if(this.frames != null && (this.typeCode >> 4 & 63) != 50) {
         this.flags[5] = (byte)level;
         if(levelUp) {
            if(this.flags[5] > 99) {
               this.flags[5] = 99;
               return;
            }

            this.game.updateStatus(6, true);
            if(this.flags[5] <= 99) {
               this.hitPoints[1] += 10;
            }

            this.hitPoints[0] = this.hitPoints[1];
            this.stats[4] = this.stats[6];
            this.game.player.gold += 10;
            return;
         }

         // A level of 0 or less means "match the hero". The result is the hero's level offset by
         // random(5) - 1 and then clamped to 1..99.
         if(this.flags[5] <= 0) {
            this.flags[5] = this.game.player.flags[5];
            this.flags[5] += this.game.random(5) - 1;
            if(this.flags[5] <= 0) {
               this.flags[5] = 1;
            } else if(this.flags[5] > 99) {
               this.flags[5] = 99;
            }
         }

         this.templateId = (short)template;
         // flags[21] becomes the frame delay that act multiplies by speedScale. flags[22] becomes
         // the walking step in pixels and the arrival tolerance. The copies in flags[31] and
         // flags[32] are the values that effect timers and reset restore.
         this.flags[20] = (byte)Assets.getField(this.game.assets.unitDefs, template, 10, 0, null, false);
         this.flags[21] = (byte)Assets.getField(this.game.assets.unitDefs, template, 11, 0, null, false);
         this.flags[31] = this.flags[21];
         this.flags[22] = (byte)Assets.getField(this.game.assets.unitDefs, template, 12, 0, null, false);
         this.flags[32] = this.flags[22];
         this.flags[30] = (byte)Assets.getField(this.game.assets.unitDefs, template, 21, 0, null, false);

         // Columns 13..18 go to flags[14..19]. For flags[13] == 1 these are the 1-based item ids
         // of the six equipment slots, with 0 for an empty slot.
         for(int i = 0; i < 6; ++i) {
            this.flags[i + 14] = (byte)Assets.getField(this.game.assets.unitDefs, template, i + 13, 0, null, false);
         }

         // four decimal digits packed into one field
         short code = (short)Assets.getField(this.game.assets.unitDefs, template, 1, 0, null, false);
         // Dividing by 1000, 100, 10 and 1 and subtracting each digit in turn splits the code, so
         // 1234 gives flags[23..26] = 1, 2, 3, 4. flags[23] later adjusts facing in
         // chooseDirection, and flags[39] starts as a copy of the second digit.
         int divisor = 1000;
         for(int i = 0; i < 4; ++i) {
            this.flags[i + 23] = (byte)(code / divisor);
            code -= this.flags[i + 23] * divisor;
            divisor /= 10;
         }

         this.flags[39] = this.flags[24];
         // When field 20 is not empty it has the form ids%levels, with '/' between entries;
         // 3/7%5/9 gives two rows with levels 5 and 9. Each id names a monster definition whose
         // fields 0 and 1 are '/' lists read in pairs, so field 1 needs at least as many entries
         // as field 0.
         String[] value = {""};
         Assets.getField(this.game.assets.unitDefs, template, 20, 0, value, false);
         if(!value[0].equals("")) {
            value = Assets.split(value[0], '%');
            String[] ids = Assets.split(value[0], '/');
            String[] levels = Assets.split(value[1], '/');
            String[] first = {""};
            String[] second = {""};
            this.extraTable = new byte[ids.length][];

            for(int i = 0; i < ids.length; ++i) {
               Assets.getField(this.game.assets.monsterDefs, Integer.parseInt(ids[i]), 0, 0, first, false);
               Assets.getField(this.game.assets.monsterDefs, Integer.parseInt(ids[i]), 1, 0, second, false);
               first = Assets.split(first[0], '/');
               second = Assets.split(second[0], '/');
               this.extraTable[i] = new byte[1 + (first.length << 1)];
               this.extraTable[i][0] = (byte)Integer.parseInt(levels[i]);

               for(int j = 0; j < first.length; ++j) {
                  this.extraTable[i][1 + (j << 1)] = (byte)Integer.parseInt(first[j]);
                  this.extraTable[i][1 + (j << 1) + 1] = (byte)Integer.parseInt(second[j]);
               }
            }
         }

         // Field 22 lists skills in the same ids%levels form. Each id indexes skillTable directly,
         // so every id must be below the table's 26 rows.
         value[0] = "";
         Assets.getField(this.game.assets.unitDefs, template, 22, 0, value, false);
         if(!value[0].equals("")) {
            String[] parts = Assets.split(value[0], '%');
            String[] skillIds = Assets.split(parts[0], '/');
            String[] skillLevels = Assets.split(parts[1], '/');

            for(int i = 0; i < skillIds.length; ++i) {
               byte skill = (byte)Integer.parseInt(skillIds[i]);
               this.skillTable[skill][0] = BattleController.classify(skill);
               this.skillTable[skill][1] = (byte)Integer.parseInt(skillLevels[i]);
               this.skillTable[skill][3] = (byte)Assets.getField(this.game.assets.skillDefs, skill, 1, 0, null, false);
               this.skillTable[skill][5] = (byte)Assets.getField(this.game.assets.skillDefs, skill, 8, 0, null, false);
               byte base = (byte)Assets.getField(this.game.assets.skillDefs, skill, 4, 0, null, false);
               // The value grows per level above 1 by half of column 8, taken as a percent. Base
               // 20, level 3 and growth 50 give 20 + 20*2*50/2/100 = 30. Each division truncates,
               // and the byte cast keeps only the low eight bits.
               this.skillTable[skill][4] = this.skillTable[skill][2] = (byte)(base + base * (this.skillTable[skill][1] - 1) * this.skillTable[skill][5] / 2 / 100);
               this.battle.refreshPanels(skill);
            }
         }

         if((byte)Assets.getField(this.game.assets.unitDefs, template, 23, 0, null, false) == 1) {
            this.ranged = true;
         }

         // Column 2 sets the maximum hit points and columns 3..6 set stats[6..9]. This loop does
         // not set stats[5].
         for(int i = 0; i < 5; ++i) {
            if(i == 0) {
               this.hitPoints[1] = Assets.getField(this.game.assets.unitDefs, template, i + 2, 0, null, false);
            } else {
               this.stats[i + 5] = (short)Assets.getField(this.game.assets.unitDefs, template, i + 2, 0, null, false);
            }
         }

         // stats[10] is the low end of the damage roll and stats[12] the base armor, to which
         // equipment adds below.
         this.stats[10] = (short)Assets.getField(this.game.assets.unitDefs, template, 7, 0, null, false);
         this.stats[12] = (short)Assets.getField(this.game.assets.unitDefs, template, 9, 0, null, false);
         // For flags[13] == 1, game.player.equipSlots is rebuilt from the player's item ids in its
         // flags[14..]. Column 0 gets the id, 2 is set to 1, 3 and 9 come from item columns 1 and
         // 16, and the rest are zeroed, which also clears the weapon upgrade in column 4. Ids that
         // fall within itemSeen are marked as seen.
         if(this.flags[13] == 1) {
            for(int i = 0; i < this.game.player.equipSlots.length; ++i) {
               this.game.player.equipSlots[i][0] = this.game.player.flags[i + 14];
               this.game.player.equipSlots[i][1] = 0;
               this.game.player.equipSlots[i][2] = 1;
               this.game.player.equipSlots[i][3] = (byte)Assets.getField(this.game.assets.itemDefs, this.game.player.flags[i + 14] - 1, 1, 0, null, false);
               this.game.player.equipSlots[i][4] = 0;
               this.game.player.equipSlots[i][5] = 0;
               this.game.player.equipSlots[i][6] = 0;
               this.game.player.equipSlots[i][7] = 0;
               this.game.player.equipSlots[i][8] = 0;
               this.game.player.equipSlots[i][9] = (byte)Assets.getField(this.game.assets.itemDefs, this.game.player.flags[i + 14] - 1, 16, 0, null, false);
               if(this.game.player.flags[i + 14] > 0 && this.game.player.flags[i + 14] - 1 < this.game.player.itemSeen.length) {
                  this.game.player.itemSeen[this.game.player.flags[i + 14] - 1] = 1;
               }
            }

            // a full matching set unlocks the effects of every slot
            int setBonus = 0;
            // The bonus needs slots 1..4 to return the same equipSet value, and that value must be
            // above 0. Later code only checks whether setBonus is above 0.
            if(this.flags[15] != 0 && this.game.equipSet(this.flags[15]) > 0 && this.game.equipSet(this.flags[15]) == this.game.equipSet(this.flags[16]) && this.game.equipSet(this.flags[15]) == this.game.equipSet(this.flags[17]) && this.game.equipSet(this.flags[15]) == this.game.equipSet(this.flags[18])) {
               setBonus = 25;
            }

            // Each filled slot adds its armor (column 7) to stats[12]. Slot 0 also adds its attack
            // (column 6) to stats[21], which attackNearby uses as kind 1's weapon power.
            for(int slot = 0; slot < 6; ++slot) {
               if(this.flags[slot + 14] != 0) {
                  byte statMask = (byte)Assets.getField(this.game.assets.itemDefs, this.flags[slot + 14] - 1, 2, 0, null, false);
                  byte armor = (byte)Assets.getField(this.game.assets.itemDefs, this.flags[slot + 14] - 1, 7, 0, null, false);
                  this.stats[12] += armor;
                  if(slot == 0) {
                     short attack = (short)Assets.getField(this.game.assets.itemDefs, this.flags[slot + 14] - 1, 6, 0, null, false);
                     this.stats[21] += attack;
                  }

                  byte column = 0;
                  // Each set bit of the stat mask takes the next column from 3 upward and adds it
                  // to stats[5 + bit]; bit 0 also raises the maximum hit points. Mask 5 (bits 0
                  // and 2) reads column 3 into stats[5] and column 4 into stats[7].
                  if(statMask > 0) {
                     for(int bit = 0; bit < 5; ++bit) {
                        if((statMask >> bit & 1) == 1) {
                           byte bonus = (byte)Assets.getField(this.game.assets.itemDefs, this.flags[slot + 14] - 1, column + 3, 0, null, false);
                           this.stats[bit + 5] += bonus;
                           if(bit == 0) {
                              this.hitPoints[1] += bonus;
                           }
                           ++column;
                        }
                     }
                  }

                  byte effectMask;
                  // Effect bonuses count from slots 0 and 5, and from the other slots only when
                  // the set bonus is active. The set bits take columns from 9 upward into
                  // effectTimers[bit], so timers 0..7 become sums over the slots.
                  if((effectMask = (byte)Assets.getField(this.game.assets.itemDefs, this.flags[slot + 14] - 1, 8, 0, null, false)) > 0 && (slot == 0 || slot == 5 || setBonus > 0)) {
                     byte effectColumn = 0;
                     for(int bit = 0; bit < 8; ++bit) {
                        if((effectMask >> bit & 1) == 1) {
                           byte amount = (byte)Assets.getField(this.game.assets.itemDefs, this.flags[slot + 14] - 1, effectColumn + 9, 0, null, false);
                           this.effectTimers[bit] += amount;
                           ++effectColumn;
                        }
                     }
                  }
               }
            }
         } else {
            // Units other than flags[13] == 1 read the high end of their damage roll from column
            // 8. Kind 1 recomputes both ends on every hit in attackNearby.
            this.stats[11] = (short)Assets.getField(this.game.assets.unitDefs, template, 8, 0, null, false);
         }

         // stats[14] is the experience paid when act case 5 removes this unit. tier is added
         // directly to this unit's crit roll.
         this.stats[14] = (short)Assets.getField(this.game.assets.unitDefs, template, 19, 0, null, false);
         this.tier = (byte)Assets.getField(this.game.assets.unitDefs, template, 24, 0, null, false);
         // The unit ends full: current hit points equal the new maximum, stats[4] copies stats[6]
         // and the rage gauge stats[20] starts at 0.
         this.hitPoints[0] = this.hitPoints[1];
         this.stats[4] = this.stats[6];
         this.stats[20] = 0;
      }
   }

   /**
    * Places the unit on cell (cellX, cellY) and records that cell as its start in flags[2..3];
    * cellToPixel writes the pixel position into stats[0..1]. Full units also clear the walk target
    * in flags[27..28], which act case 1 treats as no target. The unit stays hidden with flags[7] =
    * -1 until setAction picks a row.
    */
   final void initOnMap(int cellX, int cellY, short[][] frameSet, int type, int scriptId, int target) {
      this.flags[0] = this.flags[2] = (byte)cellX;
      this.flags[1] = this.flags[3] = (byte)cellY;
      if(this.flags.length > 14) {
         this.flags[27] = -1;
         this.flags[28] = -1;
         this.extended = true;
      } else {
         this.extended = false;
      }

      this.inRange = false;
      this.game.cellToPixel(this.flags[2], this.flags[3], this.stats);
      this.flags[8] = (byte)scriptId;
      this.flags[7] = -1;
      this.targetId = -1;
      // A framed unit takes its kind, frames and target here and reads its body box from row 0,
      // frame 0. Width and height come from the drawn box of that first frame. A frameless unit
      // keeps its earlier typeCode, width and height.
      if(frameSet != null) {
         this.typeCode = type;
         this.frames = frameSet;
         this.targetId = target;
         this.loadFrameData(0, 0, 2);
         short[] box = new short[4];
         short[] first = this.frames[0];
         this.game.assets.frameBounds(cellX, cellY, first[0], box, -1);
         this.width = (short)(box[2] - box[0]);
         this.height = (short)(box[3] - box[1]);
      }

      // stats[2] = 0 stops the reset countdown that act runs.
      this.stats[2] = 0;
      this.actionDone = false;
      this.needsRefresh = false;
      this.ready = false;
   }

   /**
    * Modes 0 and 1 order units by pixel y. Higher modes order by cell as row * 100 + 100 - column,
    * so cell (3, 5) gives 597 and cell (4, 5) gives 596. For columns 0..99, each row's keys stay
    * inside their own band of 100.
    */
   final int getSortKey(int mode) {
      if(mode < 2) {
         return this.stats[1];
      }
      return this.flags[1] * 100 + 100 - this.flags[0];
   }

   /**
    * Frameless units are in range when their cell lies within the camera cell bounds widened by
    * one cell. Hidden framed units are never in range. A change in the result sets dirty bit 2,
    * and the result is kept in inRange.
    */
   final boolean updateInRange(short[] view) {
      boolean inRange;
      // The assignment sits inside the condition, so a framed unit on a hidden row is out of range
      // and skips both tests.
      if(inRange = this.flags[7] >= 0 || this.frames == null) {
         if(this.frames == null) {
            // The camera's cell bounds are viewport[2..5]; the -1 and +1 widen them by one cell on
            // each side.
            inRange = this.flags[0] >= this.game.viewport[2] - 1 && this.flags[0] < this.game.viewport[4] + 1 && this.flags[1] >= this.game.viewport[3] - 1 && this.flags[1] < this.game.viewport[5] + 1;
         } else {
            // A framed unit is in range when the drawn box of its current frame, at its screen
            // position, overlaps view. The frame index goes through clampIndex with the row's last
            // index, because flags[6] can run past a short row while a longer overlay plays.
            short[] box = new short[4];
            int x = this.stats[0] + this.game.viewport[6];
            int y = this.stats[1] + this.game.viewport[7];
            short[] frame = this.frames[this.flags[7]];
            int index = Assets.clampIndex(this.flags[6], frame.length - 1);
            this.game.assets.frameBounds(x, y, frame[index], box, -1);
            inRange = Assets.rectOverlap(view, box);
         }
      }

      if(this.inRange != inRange) {
         this.game.dirtyFlags |= 2;
         this.inRange = inRange;
      }

      return inRange;
   }

   final void draw(Graphics graphics, short[] clip) {
      if(this.flags[7] < 0) {
         return;
      }
      // The screen position is the pixel position plus the camera offset in viewport[6..7].
      int x = this.stats[0] + this.game.viewport[6];
      int y = this.stats[1] + this.game.viewport[7];
      // During action 5, only flags[13] == 1 units still draw their body.
      if(this.flags[10] != 5 || this.flags[13] == 1) {
         this.game.assets.drawFrame(graphics, this.frames[this.flags[7]], x, y, Assets.clampIndex(this.flags[6], this.frames[this.flags[7]].length - 1), -1, clip, Assets.screenWidth, Assets.screenHeight);
      }

      if(this.flags[13] == 1 && this.shotOrigin[0] > 0) {
         // The shot sprite plays frames 0..3, one per draw, and then shotOrigin[0] = 0 turns it
         // off.
         this.game.assets.drawFrame(graphics, this.game.assets.frames[this.game.assetIds[0][3]][this.flags[9]], this.shotOrigin[0] + this.game.viewport[6], this.shotOrigin[1] + this.game.viewport[7], this.shotFrame, -1, clip, Assets.screenWidth, Assets.screenHeight);
         ++this.shotFrame;
         if(this.shotFrame > 3) {
            this.shotFrame = 0;
            this.shotOrigin[0] = 0;
         }
      }

      // All the drawing below uses fields that exist only in the full layout.
      if(this.flags.length > 14) {
         // attackNearby sets flags[43] to 6 for a crit and 5 for a normal hit, and act counts it
         // down, so length - flags[43] plays the hit sprite forward; with length 6 a crit shows
         // frames 0 through 5. flags[45] picks the sprite: 4 gives set 1 row 0, 5 gives set 1 row
         // 1, and anything else set 0 row 0.
         if(this.flags[43] > 0) {
            int set = 0;
            int anim = 0;
            if(this.flags[45] == 4) {
               set = 1;
               anim = 0;
            } else if(this.flags[45] == 5) {
               set = 1;
               anim = 1;
            }

            this.game.assets.drawFrame(graphics, this.game.assets.frames[this.game.assetIds[0][set]][anim], x, y - 5, this.game.assets.frames[this.game.assetIds[0][set]][anim].length - this.flags[43], -1, clip, Assets.screenWidth, Assets.screenHeight);
            // While a crit flash on a unit other than the player reads 5, the player's hitFlash is
            // set to 10.
            if(set == 1 && this != this.game.player && this.flags[43] == 5) {
               this.game.player.hitFlash = 10;
            }

            // Units with flags[13] above 1 also draw a directional sprite chosen by flags[9]. Its
            // index is held at 0 while the counter exceeds the row length.
            if(this.flags[13] > 1) {
               int length = this.game.assets.frames[this.game.assetIds[0][2]][this.flags[9]].length;
               this.game.assets.drawFrame(graphics, this.game.assets.frames[this.game.assetIds[0][2]][this.flags[9]], x, y, length - this.flags[43] >= 0 ? length - this.flags[43] : 0, -1, clip, Assets.screenWidth, Assets.screenHeight);
            }
         }

         // Each entry is {value, remaining life, damageScale}. A scale of 20 marks a crit and uses
         // the large font from frame 8 - life, and other hits use the small font from frame 12 -
         // life. Kinds 8..10 draw the number 50 pixels above the position instead of at their
         // height.
         if(this.floatingTexts != null) {
            for(int i = 0; i < this.floatingTexts.size(); ++i) {
               short[] text;
               if((text = (short[])this.floatingTexts.elementAt(i))[2] == 20) {
                  if((this.typeCode >> 4 & 63) >= 8 && (this.typeCode >> 4 & 63) <= 10) {
                     this.game.assets.drawText(graphics, this.game.assets.fontLarge, x, y - 50, 8 - text[1], String.valueOf(text[0]), clip, 1);
                  } else {
                     this.game.assets.drawText(graphics, this.game.assets.fontLarge, x, y - this.height, 8 - text[1], String.valueOf(text[0]), clip, 1);
                  }
               } else if((this.typeCode >> 4 & 63) >= 8 && (this.typeCode >> 4 & 63) <= 10) {
                  this.game.assets.drawText(graphics, this.game.assets.fontSmall, x, y - 50, 12 - text[1], String.valueOf(text[0]), clip, 0);
               } else {
                  this.game.assets.drawText(graphics, this.game.assets.fontSmall, x, y - this.height, 12 - text[1], String.valueOf(text[0]), clip, 0);
               }
            }
         }

         // flags[46] becomes 4 when the unit starts dying, and act case 5 lowers it each tick, so
         // the frame is 4 - flags[46]. The sprite is the first prop of kind 27, or slot 0 if no
         // prop matches. flags[13] == 1 units skip it.
         if(this.flags[46] > 0) {
            int slot = 0;
            for(int i = 0; i < this.game.assetIds[1].length; ++i) {
               if((this.game.assets.props[this.game.assetIds[1][i]] >> 4 & 63) == 27) {
                  slot = i;
                  break;
               }
            }

            if(this.flags[13] != 1) {
               this.game.assets.drawFrame(graphics, this.game.assets.frames[this.game.assetIds[1][slot]][0], x, y, 4 - this.flags[46], -1, clip, Assets.screenWidth, Assets.screenHeight);
            }
         }

         // act counts flags[47] down by one per tick, so 17 - flags[47] advances one frame per
         // tick.
         if(this.flags[47] > 0) {
            this.game.assets.drawFrame(graphics, this.game.assets.frames[this.game.assetIds[0][1]][1], x, y, 17 - this.flags[47], -1, clip, Assets.screenWidth, Assets.screenHeight);
         }

         // Status timers 9, 11, 12 and 13 each show a looping sprite: the first prop of kind 54,
         // 59, 60 or 61, or slot 0 if none matches. Its frame follows the global game.ticks[0].
         // Timers 9 and 12 draw at the unit's height above it, and 11 and 13 at its position.
         if(this.effectTimers != null && this.effectTimers[9] > 0) {
            int slot = 0;
            for(int i = 0; i < this.game.assetIds[1].length; ++i) {
               if((this.game.assets.props[this.game.assetIds[1][i]] >> 4 & 63) == 54) {
                  slot = i;
                  break;
               }
            }

            this.game.assets.drawFrame(graphics, this.game.assets.frames[this.game.assetIds[1][slot]][0], x, y - this.height, this.game.ticks[0], -1, clip, Assets.screenWidth, Assets.screenHeight);
         }

         if(this.effectTimers != null && this.effectTimers[11] > 0) {
            int slot = 0;
            for(int i = 0; i < this.game.assetIds[1].length; ++i) {
               if((this.game.assets.props[this.game.assetIds[1][i]] >> 4 & 63) == 59) {
                  slot = i;
                  break;
               }
            }

            this.game.assets.drawFrame(graphics, this.game.assets.frames[this.game.assetIds[1][slot]][0], x, y, this.game.ticks[0], -1, clip, Assets.screenWidth, Assets.screenHeight);
         }

         if(this.effectTimers != null && this.effectTimers[12] > 0) {
            int slot = 0;
            for(int i = 0; i < this.game.assetIds[1].length; ++i) {
               if((this.game.assets.props[this.game.assetIds[1][i]] >> 4 & 63) == 60) {
                  slot = i;
                  break;
               }
            }

            this.game.assets.drawFrame(graphics, this.game.assets.frames[this.game.assetIds[1][slot]][0], x, y - this.height, this.game.ticks[0], -1, clip, Assets.screenWidth, Assets.screenHeight);
         }

         if(this.effectTimers != null && this.effectTimers[13] > 0) {
            int slot = 0;
            for(int i = 0; i < this.game.assetIds[1].length; ++i) {
               if((this.game.assets.props[this.game.assetIds[1][i]] >> 4 & 63) == 61) {
                  slot = i;
                  break;
               }
            }

            this.game.assets.drawFrame(graphics, this.game.assets.frames[this.game.assetIds[1][slot]][0], x, y, this.game.ticks[0], -1, clip, Assets.screenWidth, Assets.screenHeight);
         }
      }
   }

   /**
    * Draws the overlay with the body's frame index, raised by the unit's height and lowered by
    * half of viewSize[1].
    */
   final void drawOverlay(Graphics graphics, short[] clip) {
      if(this.overlay != null) {
         this.game.assets.drawFrame(graphics, this.overlay, this.stats[0] + this.game.viewport[6], this.stats[1] + this.game.viewport[7] - this.height + this.game.viewSize[1] / 2, Assets.clampIndex(this.flags[6], this.overlay.length - 1), -1, clip, Assets.screenWidth, Assets.screenHeight);
      }
   }

   /**
    * Each call plays one frame of row effectIndex - 1 of the first kind 52 prop, above the unit. A
    * non-looping effect clears itself after its last frame: with a 4-frame row, the calls draw
    * frames 0..3, and the fourth call leaves effectFrame at 4, which resets both counters. A
    * looping effect returns to frame 0 instead.
    */
   final void drawEffect(Graphics graphics) {
      if(this.effectIndex > 0) {
         int slot = 0;
         for(int i = 0; i < this.game.assetIds[1].length; ++i) {
            if((this.game.assets.props[this.game.assetIds[1][i]] >> 4 & 63) == 52) {
               slot = i;
               break;
            }
         }

         this.game.assets.drawFrame(graphics, this.game.assets.frames[this.game.assetIds[1][slot]][this.effectIndex - 1], this.stats[0] + this.game.viewport[6], this.stats[1] + this.game.viewport[7] - this.height, this.effectFrame, -1, null, Assets.screenWidth, Assets.screenHeight);
         ++this.effectFrame;
         if(!this.looping && this.effectFrame > this.game.assets.frames[this.game.assetIds[1][slot]][this.effectIndex - 1].length - 1) {
            this.effectFrame = 0;
            this.effectIndex = 0;
            return;
         }
         if(this.looping && this.effectFrame > this.game.assets.frames[this.game.assetIds[1][slot]][this.effectIndex - 1].length - 1) {
            this.effectFrame = 0;
         }
      }
   }

   /**
    * Shows the weapon upgrade aura only for flags[13] == 1 units in action 0, 1, 8, 11 or 12, and
    * only while equipSlots[0][4] is above 0. The upgrade mod 3 picks prop kind 55, 56 or 57, with
    * a remainder of 0 counted as 3: upgrade 5 gives 56 and upgrade 6 gives 57. The aura is drawn
    * at the player's position.
    */
   final void drawSkillEffect(Graphics graphics) {
      if(this.game.player.equipSlots[0][4] > 0 && this.flags[13] == 1 && (this.flags[10] == 0 || this.flags[10] == 1 || this.flags[10] == 8 || this.flags[10] == 11 || this.flags[10] == 12)) {
         int variant;
         if((variant = this.game.player.equipSlots[0][4] % 3) == 0) {
            variant = 3;
         }

         int slot = 0;
         for(int i = 0; i < this.game.assetIds[1].length; ++i) {
            if((this.game.assets.props[this.game.assetIds[1][i]] >> 4 & 63) == variant + 55 - 1) {
               slot = i;
               break;
            }
         }

         // The action picks a block of four rows and flags[9] picks the row within it. Walking
         // while the player retreats uses block 3, the same as action 12.
         int row = 0;
         switch(this.flags[10]) {
         case 0:
            row = 0;
            break;
         case 1:
            if(this.game.player.retreating) {
               row = 3;
               break;
            }
            row = 1;
            break;
         case 2:
            row = 5;
            break;
         case 8:
            row = 2;
            break;
         case 11:
            row = 4;
            break;
         case 12:
            row = 3;
            break;
         default:
            break;
         }

         // ticks[0] / 2 runs the aura at half the global tick rate.
         this.game.assets.drawFrame(graphics, this.game.assets.frames[this.game.assetIds[1][slot]][this.flags[9] + row * 4], this.game.player.stats[0] + this.game.viewport[6], this.game.player.stats[1] + this.game.viewport[7], this.game.ticks[0] / 2, -1, null, Assets.screenWidth, Assets.screenHeight);
      }
   }

   /**
    * Each call moves the marker half of the remaining distance; act calls this only on even ticks.
    * Going from 0 to 40, the marker passes 20, 30, 35, 37 and 38, where both gaps are under 3 and
    * it lands. Landing shakes the screen and spawns an effect at the target (30 for kinds 20 and
    * 31, otherwise 19) with flags[44] = 25, then clears the marker.
    */
   private void updateMoveAnim() {
      if(this.moving) {
         int dx = this.targetX - this.animX;
         int dy = this.targetY - this.animY;
         this.animX += dx / 2;
         this.animY += dy / 2;
         if(Math.abs(this.targetX - this.animX) < 3 && Math.abs(this.targetY - this.animY) < 3) {
            this.game.renderer.shakeAxes = 1;
            this.game.renderer.shakeTimer = 15;
            int effect;
            switch(this.typeCode >> 4 & 63) {
            case 20:
            case 31:
               effect = 30;
               break;
            default:
               effect = 19;
               break;
            }

            this.flags[44] = 25;
            this.game.battle.addEffect(this.targetX, this.targetY, 0, effect, this.flags[44], this);
            this.animX = -1;
            this.animY = -1;
            this.moving = false;
         }
      }
   }

   /**
    * While the marker is in flight, draws the first kind 24 prop at its position, clipped to
    * game.clipRect.
    */
   final void drawMoveMarker(Graphics graphics) {
      if(this.moving) {
         int slot = 0;
         for(int i = 0; i < this.game.assetIds[1].length; ++i) {
            if((this.game.assets.props[this.game.assetIds[1][i]] >> 4 & 63) == 24) {
               slot = i;
               break;
            }
         }

         int x = this.animX + this.game.viewport[6];
         int y = this.animY + this.game.viewport[7];
         this.game.assets.drawFrame(graphics, this.game.assets.frames[this.game.assetIds[1][slot]][0], x, y, this.game.ticks[0] / 2, -1, this.game.clipRect, Assets.screenWidth, Assets.screenHeight);
      }
   }

   /**
    * Does nothing in this class. act calls it each tick for flags[13] == 1 units while the game is
    * not paused and status timer 9 is 0. The method is not final, so a subclass can give it a
    * body.
    */
   void onTurn(int arg, boolean changed) {
   }

   /**
    * Returns false here. When it returns true, act case 11 ends act at once with true. Like
    * onTurn, it can be overridden.
    */
   boolean isBlocked(int kind) {
      return false;
   }

   /**
    * Runs event 2 of the unit's script if it has one, then sets idle and hides the unit. The hide
    * must come after setAction, because setAction would otherwise pick a visible row.
    */
   void stopAction() {
      if(this.flags[8] > 0) {
         this.game.interpreter.execute(this.game.scripts[this.flags[8]], 2, this.game.modeValue(-1, this.flags[8], 0, false), this.game.modeValue(-1, 0, 0, false), this.game.strings[this.flags[8]], this);
      }

      this.setAction(this.flags[9], this.flags[11], 0);
      this.flags[7] = -1;
   }

   /**
    * Reads what save wrote, field by field in the same order. The leading boolean chooses the
    * layout, and initArrays sizes flags so that read fills 14 or 49 bytes. hitPoints, stats and
    * overlay are then replaced by the arrays read from the stream.
    */
   final void load(DataInputStream in) throws IOException {
      // Each load clears the static low hit point warning shared by all kind 10 units.
      lowHpWarned = 0;
      this.extended = in.readBoolean();
      this.initArrays(this.extended);
      this.hitPoints = (int[])Assets.readArray(in, 0, 1);
      this.stats = (short[])Assets.readArray(in, 0, 2);
      this.overlay = (short[])Assets.readArray(in, 0, 2);
      in.read(this.flags);
      in.read(this.hitBox);
      in.read(this.bounds);
      this.height = in.readShort();
      this.width = in.readShort();
      this.targetId = in.readInt();
      this.typeCode = in.readInt();
      if(this.flags.length > 14) {
         this.templateId = in.readShort();
         // Units other than flags[13] == 1 come back with full hit points, whatever value was
         // saved.
         if(this.flags[13] != 1) {
            this.hitPoints[0] = this.hitPoints[1];
         }

         in.read(this.effectTimers);
         // The skill table takes the saved row count instead of the 26 rows that initArrays made.
         int skillCount = in.readInt();
         this.skillTable = new byte[skillCount][6];

         for(int i = 0; i < skillCount; ++i) {
            in.read(this.skillTable[i]);
         }

         byte extraCount;
         // A count of 0 means no table was saved, and extraTable stays as it was.
         if((extraCount = in.readByte()) != 0) {
            this.extraTable = new byte[extraCount][];

            for(int i = 0; i < extraCount; ++i) {
               byte length = in.readByte();
               this.extraTable[i] = new byte[length];
               in.read(this.extraTable[i]);
            }
         }

         // Fields not read here, such as iceCooldown, trapCount and linkedIds, keep whatever
         // values the object already holds.
         this.effectIndex = in.readByte();
         this.effectFrame = in.readByte();
         this.looping = in.readBoolean();
         this.bonusCount = in.readByte();
         this.manaSpent = in.readShort();
         this.staminaSpent = in.readShort();
         this.hasSpecial = in.readBoolean();
         this.summonCount = in.readByte();
         this.fireCooldown = in.readShort();
      }
   }

   /**
    * Writes the layout flag first so that load can size the arrays before reading into them. The
    * full layout then adds the template id, the timers, the skill rows with their count, the extra
    * rows each preceded by its length byte, and the effect and counter fields in the order load
    * reads them.
    */
   final void save(DataOutputStream out) throws IOException {
      out.writeBoolean(this.extended);
      Assets.writeArray(out, this.hitPoints, 1);
      Assets.writeArray(out, this.stats, 2);
      Assets.writeArray(out, this.overlay, 2);
      out.write(this.flags);
      out.write(this.hitBox);
      out.write(this.bounds);
      out.writeShort(this.height);
      out.writeShort(this.width);
      out.writeInt(this.targetId);
      out.writeInt(this.typeCode);
      if(this.flags.length > 14) {
         out.writeShort(this.templateId);
         out.write(this.effectTimers);
         out.writeInt(this.skillTable.length);

         for(int i = 0; i < this.skillTable.length; ++i) {
            out.write(this.skillTable[i]);
         }

         // A null extra table is written as count 0, which load reads back as no table.
         if(this.extraTable != null) {
            out.writeByte(this.extraTable.length);

            for(int i = 0; i < this.extraTable.length; ++i) {
               out.writeByte(this.extraTable[i].length);
               out.write(this.extraTable[i]);
            }
         } else {
            out.writeByte(0);
         }

         out.writeByte(this.effectIndex);
         out.writeByte(this.effectFrame);
         out.writeBoolean(this.looping);
         out.writeByte(this.bonusCount);
         out.writeShort(this.manaSpent);
         out.writeShort(this.staminaSpent);
         out.writeBoolean(this.hasSpecial);
         out.writeByte(this.summonCount);
         out.writeShort(this.fireCooldown);
      }
   }

   /**
    * Fills dirs with direction codes toward (pointX, pointY): 0 for a larger cell row, 1 for a
    * larger column, 2 for a smaller row and 3 for a smaller column. dirs[0] is the main direction
    * and dirs[3] its opposite, dirs[1] is the side direction on the other axis and dirs[2] its
    * opposite, and dirs[4] is the facing used for the animation row.
    */
   final void chooseDirection(byte[] dirs, int pointX, int pointY) {
      // The point is pushed ten times further from the unit before toCell, so a target only a few
      // pixels away still falls in another cell and gives a direction.
      int farX = (pointX - this.stats[0]) * 10 + this.stats[0];
      int farY = (pointY - this.stats[1]) * 10 + this.stats[1];
      short[] cell;
      int dx = (cell = this.game.toCell(farX, farY, null, true))[0] - this.flags[0];
      int dy;
      // The axis with the larger cell difference wins, and a tie goes to the column axis. With dx
      // = 1 and dy = 3, the result is dirs[0] = dirs[4] = 0, dirs[3] = 2, dirs[1] = 1 and dirs[2]
      // = 3.
      if(Math.abs(dy = cell[1] - this.flags[1]) > Math.abs(dx)) {
         if(dy > 0) {
            dirs[0] = 0;
            dirs[4] = 0;
            dirs[3] = 2;
         } else {
            dirs[0] = 2;
            dirs[4] = 2;
            dirs[3] = 0;
         }

         if(dx > 0) {
            dirs[1] = 1;
            dirs[2] = 3;
            // When flags[23] is 3, the facing turns sideways on two diagonals: moving toward a
            // smaller row with dx > 0 faces 1, and moving toward a larger row with dx <= 0 faces
            // 3.
            if(this.flags[23] != 2 && this.flags[23] == 3 && dirs[0] == 2) {
               dirs[4] = 1;
               return;
            }
         } else {
            dirs[1] = 3;
            dirs[2] = 1;
            if(this.flags[23] == 2) {
               if(dirs[0] == 0) {
                  return;
               }
            } else if(this.flags[23] == 3 && dirs[0] == 0) {
               dirs[4] = 3;
               return;
            }
         }
      } else {
         if(dx > 0) {
            dirs[0] = 1;
            dirs[4] = 1;
            dirs[3] = 3;
         } else {
            dirs[0] = 3;
            dirs[4] = 3;
            dirs[3] = 1;
         }

         if(dy > 0) {
            dirs[1] = 0;
            dirs[2] = 2;
            return;
         }
         dirs[1] = 2;
         dirs[2] = 0;
      }
   }

   /**
    * Kinds 2..44 form one side and all other kinds the other side. Attacks and the push of action
    * 26 reach only units on the opposite side.
    */
   private int getCategory() {
      int kind;
      if((kind = this.typeCode >> 4 & 63) > 1 && kind < 45) {
         return 1;
      }
      return 0;
   }

   /**
    * With event >= 0, hands the event to the interpreter and returns its answer: the unit's own
    * script when flags[8] > 0, otherwise defaultScript. Framed units of kind 0 or below ignore
    * events. With a negative event it runs one tick, advancing the animation and then running the
    * logic of the current action. In that mode it returns true only from the early exits in cases
    * 1 and 11.
    */
   final boolean act(int event, int arg) {
      // unit kind is kept in bits 4..9 of typeCode
      int kind = this.typeCode >> 4 & 63;
      if(event >= 0) {
         if(kind <= 0 && this.frames != null) {
            return false;
         }
         if(this.flags[8] > 0) {
            return this.game.interpreter.execute(this.game.scripts[this.flags[8]], event, this.game.modeValue(-1, this.flags[8], 0, false), this.game.modeValue(-1, 0, 0, false), this.game.strings[this.flags[8]], this);
         }
         return this.game.interpreter.execute(defaultScript, event, 1, this.game.modeValue(-1, 0, 0, false), this.game.strings[0], this);
      }

      // changed tells onTurn whether this tick counted as a change. cycleEnded becomes 1 when the
      // frame counter wraps at the end of the row.
      boolean changed = false;
      int cycleEnded = 0;
      // Only visible framed units animate.
      if(this.flags[7] >= 0 && this.frames != null) {
         ++this.tick;
         this.tick %= 126;
         int delay = this.typeCode & 15;
         if(kind != 50) {
            // flags[43] is the hit flash counter set by attackNearby. When a crit flash reaches 3,
            // it starts a 3-tick shake.
            if(this.flags[43] > 0) {
               --this.flags[43];
               if(this.flags[45] == 4 && this.flags[43] == 3) {
                  this.game.renderer.shakeTimer = 3;
                  this.game.renderer.shakeAxes = 0;
               }
            }

            // flags[47] and flags[48] count down by one per tick until they reach 0.
            if(this.flags[47] > 0) {
               --this.flags[47];
            }

            if(this.flags[48] > 0) {
               --this.flags[48];
            }

            // Timers 8..13 count down only when game.ticks[0] is even, which is half the rate of
            // this update. While timer 8 runs, the frame delay is halved. While timer 10 runs, it
            // is doubled. When any timer reaches 0, flags[21] and flags[22] return to the base
            // copies in flags[31] and flags[32].
            if(this.game.ticks[0] % 2 == 0) {
               for(int i = 0; i < 6; ++i) {
                  if(this.effectTimers[i + 8] > 0) {
                     if(i == 0) {
                        this.flags[21] = (byte)(this.flags[31] / 2);
                        this.flags[22] = this.flags[32];
                     } else if(i == 2) {
                        this.flags[21] = (byte)(this.flags[31] << 1);
                        this.flags[22] = this.flags[32];
                     }

                     --this.effectTimers[i + 8];
                     if(this.effectTimers[i + 8] <= 0) {
                        this.flags[21] = this.flags[31];
                        this.flags[22] = this.flags[32];
                     }
                  }
               }

               // The flying marker also moves at the half rate, on even ticks.
               this.updateMoveAnim();
            }

            // Each floating number loses one tick of life. Entries at 0 are then removed, and i--
            // makes the loop also check the element that shifts into the freed index.
            if(this.floatingTexts != null && this.floatingTexts.size() != 0) {
               for(int i = 0; i < this.floatingTexts.size(); ++i) {
                  short[] text;
                  if((text = (short[])this.floatingTexts.elementAt(i))[1] > 0) {
                     --text[1];
                  }
               }

               for(int i = 0; i < this.floatingTexts.size(); ++i) {
                  if(((short[])this.floatingTexts.elementAt(i))[1] <= 0) {
                     this.floatingTexts.removeElementAt(i--);
                  }
               }
            }

            // Kind 50 keeps the delay from typeCode's low bits. All other kinds use flags[21]
            // scaled by the current frame's speedScale.
            delay = this.flags[21] * this.speedScale;
         }

         // A delay below 2 advances the frame every tick. Otherwise tick climbs from 0 and the
         // frame moves when tick reaches the delay; with delay 3 the frame changes every third
         // tick, and tick goes back to 0.
         if(delay < 2 || this.tick % delay == 0) {
            this.tick = 0;
            // A cycle runs to the longer of the body row and the overlay.
            int length = this.frames[this.flags[7]].length;
            if(this.overlay != null && length < this.overlay.length) {
               length = this.overlay.length;
            }

            if(this.flags[6] + 1 < length) {
               ++this.flags[6];
               if(this.overlay != null && this.flags[6] == (this.overlay.length << 1) / 3) {
               }
            } else if(!this.game.repeatable) {
               this.flags[6] = 0;
               cycleEnded = 1;
            } else {
               this.actionDone = true;
            }

            // Frame data is read only while the index lies inside the body row. Part 0 refreshes
            // speedScale and, like every loadFrameData call, clears hitBox.
            if(this.flags[6] < this.frames[this.flags[7]].length) {
               this.loadFrameData(this.flags[7], this.flags[6], 0);
            }

            this.game.dirtyFlags |= 1;
            changed = true;
         }
      }

      // A case that ends with a plain break leaves the switch and reaches the setAction to idle at
      // the end of this block; break handled jumps past that call.
      handled: {
         switch(this.flags[10]) {
         case 0:
            // Idle counts flags[4] down by one per tick. At each cycle end, a kind 9 unit waiting
            // for its spirit gets spiritReady back and goes through the idle reset, and other
            // kinds above 1 report the cycle to the interpreter.
            if(this.flags[4] > 0) {
               --this.flags[4];
            }
            if(cycleEnded != 0) {
               if(kind == 9 && this.spiritReady == 0) {
                  this.spiritReady = 1;
                  break;
               }
               if(kind > 1) {
                  this.interpreter.updateActor(this, 0, 0, kind);
               }
               this.actionDone = true;
            }
            break handled;
         case 1:
            // Walking. A queued waypoint comes first; kinds above 1 with no waypoints walk to the
            // target cell in flags[27..28]. Arrival means a gap of at most flags[22] on both axes,
            // the same length that stepPosition receives as the step.
            if(this.frames != null) {
               byte result = 0;
               byte[] dirs = new byte[5];
               short[] point = new short[2];
               int collided = 0;
               if(this.waypoints != null && this.waypoints.size() > 0) {
                  byte[] waypoint = (byte[])this.waypoints.firstElement();
                  this.game.cellToPixel(waypoint[0], waypoint[1], point);
                  if(Math.abs(this.stats[0] - point[0]) <= this.flags[22] && Math.abs(this.stats[1] - point[1]) <= this.flags[22]) {
                     this.waypoints.removeElement(waypoint);
                  } else {
                     // Steering picks the walking row dirs[4] + 4, or dirs[4] + 28 while
                     // retreating, and keeps row % 4 as the base. Facing 2 gives row 6, or row 30
                     // when retreating, and base 2 in both cases.
                     this.chooseDirection(dirs, point[0], point[1]);
                     this.flags[9] = dirs[0];
                     if(this.retreating) {
                        this.flags[7] = (byte)(dirs[4] + 28);
                     } else {
                        this.flags[7] = (byte)(dirs[4] + 4);
                     }
                     this.flags[11] = (byte)(this.flags[7] % 4);
                     this.game.interpreter.checkStuck(this);
                  }

                  // An emptied list ends the walk. Kind 1 goes idle, or to action 12 if it was
                  // retreating, and result 1 tells the interpreter that the goal was reached.
                  if(this.waypoints.size() == 0) {
                     if(kind == 1) {
                        if(this.retreating) {
                           this.retreating = false;
                           this.setAction(this.flags[9], this.flags[11], 12);
                        } else {
                           this.setAction(this.flags[9] % 4, this.flags[11], 0);
                        }
                     }
                     result = 1;
                     this.flags[40] = 0;
                  }
               } else if(kind > 1) {
                  // With no target cell, the unit stops, reports result 1 and ends the tick at
                  // once.
                  if(this.flags[27] == -1 || this.flags[28] == -1) {
                     this.setAction(this.flags[9] % 4, this.flags[11], 0);
                     this.interpreter.updateActor(this, 1, 1, kind);
                     this.game.dirtyFlags |= 2;
                     return false;
                  }

                  this.game.cellToPixel(this.flags[27], this.flags[28], point);
                  if(Math.abs(this.stats[0] - point[0]) <= this.flags[22] && Math.abs(this.stats[1] - point[1]) <= this.flags[22]) {
                     if(kind > 1) {
                        this.flags[27] = -1;
                        this.flags[28] = -1;
                        result = 1;
                        this.flags[40] = 0;
                     }
                  } else {
                     this.chooseDirection(dirs, point[0], point[1]);
                     this.flags[9] = dirs[0];
                     this.flags[7] = (byte)(dirs[4] + 4);
                     this.flags[11] = (byte)(this.flags[7] % 4);
                     this.game.interpreter.checkStuck(this);
                  }
               }

               short[] next;
               short nextX = (next = this.game.stepPosition(this.stats[0], this.stats[1], this.flags[22], this.flags[9]))[0];
               short nextY = next[1];
               Unit other = null;
               // Other units block the step only when no waypoint is queued.
               if(this.waypoints == null || this.waypoints.size() <= 0) {
                  other = this.game.findUnitAt(nextX, nextY, this, true, null, 3);
               }

               // Kind 1 walking into a frameless unit, or into a unit whose act(4, 0) answers
               // true, ends the tick with true and does not move. For other kinds, a framed
               // obstacle sets bit 2 of the result and the collision is reported. For kinds other
               // than 1, a frameless obstacle does not stop the step.
               if(other != null && other != this) {
                  if(kind == 1) {
                     if(other.frames == null) {
                        return true;
                     }
                     if(other.act(4, 0)) {
                        return true;
                     }
                  } else if(other.frames != null) {
                     result |= 2;
                     collided = 1;
                     this.interpreter.updateActor(this, 1, result, kind);
                  }

                  if(other.frames == null) {
                     other = null;
                  }
               } else if(other != null) {
                  if(kind > 1) {
                     result |= 2;
                     collided = 1;
                     this.interpreter.updateActor(this, 1, result, kind);
                  } else if(this.game.player.pendingTarget >= 0) {
                     this.tryStep(this.flags[22] / 2, this.game.player.pendingTarget);
                     this.game.player.pendingTarget = -1;
                  }
               }

               // With no blocker, the unit moves and its cell is recomputed from the new pixel
               // position.
               if(other == null) {
                  this.stats[0] = nextX;
                  this.stats[1] = nextY;
                  short[] cell = this.game.toCell(this.stats[0], this.stats[1], null, true);
                  this.flags[0] = (byte)cell[0];
                  this.flags[1] = (byte)cell[1];
                  this.game.dirtyFlags |= 2;
               }

               // Kinds above 1 let the camera follow them while needsRefresh and an NPC script are
               // both active. They report progress on even frames when nothing blocked them.
               if(kind > 1) {
                  if(this.needsRefresh && this.game.npcScriptActive) {
                     this.game.renderer.followTarget(this);
                  }
                  if(this.flags[6] % 2 == 0 && collided == 0) {
                     this.interpreter.updateActor(this, 1, result, kind);
                  }
               }
            }
            break handled;
         case 2:
            // Action 2 repeats while the player has charges: each cycle end spends one charge and
            // restarts the action. With none left, break sends the unit to idle.
            changed = false;
            if(cycleEnded != 0) {
               if(this.game.player.chargeCount <= 0) {
                  break;
               }
               --this.game.player.chargeCount;
               this.game.player.spendCharge();
               this.setAction(this.flags[9], this.flags[11], 2);
            }
            break handled;
         case 3:
            changed = false;
            // A hit is tested only on frames after 0 whose data carries a hit box (bit 1 of the
            // part 1 result). The delay test passes when tick is 0, which act sets on the tick a
            // frame advances. With a delay of 2 or more each hit frame therefore strikes once, and
            // with a smaller delay it strikes every tick.
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 3, 0);
               }
            }

            // Kinds above 1 hand the end of the attack to the interpreter. Kinds 1 and below
            // continue the combo while flags[12] is set and the player is not busy, and otherwise
            // go idle.
            if(cycleEnded != 0) {
               if(kind > 1) {
                  this.interpreter.updateActor(this, 3, 0, kind);
               } else {
                  // Rows 44..47 end a combo. They free player.busy and set flags[12] to 4 for the
                  // follow-up.
                  if(this.flags[7] >= 44 && this.flags[7] <= 47) {
                     this.game.player.busy = false;
                     this.flags[12] = 4;
                  }

                  if(this.flags[12] != 0 && !this.game.player.busy) {
                     this.setAction(this.flags[9], this.flags[11], 3);
                  } else {
                     this.setAction(this.flags[9], this.flags[11], 0);
                  }
               }
               this.actionDone = true;
            }
            break handled;
         case 4:
            // Action 4 does nothing by itself; kinds above 1 report each finished cycle.
            if(cycleEnded != 0 && kind > 1) {
               this.interpreter.updateActor(this, 4, 0, kind);
            }
            break handled;
         case 5:
            changed = false;
            // Lowers the death sprite counter that draw shows; case 8 starts it at 4.
            --this.flags[46];
            if(cycleEnded != 0) {
               if(this.flags[13] == 1) {
                  this.flags[6] = 4;
               }

               // Clears status timers 9 and 11, then stopAction runs script event 2 and hides the
               // unit.
               this.effectTimers[9] = 0;
               this.effectTimers[11] = 0;
               this.stopAction();
               // Units whose flags[13] is 1 are never removed, and nothing is removed while
               // paused. Removal awards the experience in stats[14] and updates the counters below.
               if(this.flags[13] != 1 && !this.game.paused) {
                  this.battle.rollDrop(this);
                  this.game.player.addExperience(this.stats[14], false);
                  switch(this.typeCode >> 4 & 63) {
                  case 11:
                     --this.game.player.summonCount;
                     break;
                  case 12:
                     // A removed kind 12 unit frees one trap slot on the first kind 9 unit that
                     // has any. A removed kind 13 unit frees one on the first kind 12 unit whose
                     // count is exactly 1.
                     for(int i = 0; i < this.game.npcs.size(); ++i) {
                        Unit unit;
                        if(((unit = (Unit)this.game.npcs.elementAt(i)).typeCode >> 4 & 63) == 9 && unit.trapCount > 0) {
                           --unit.trapCount;
                           break;
                        }
                     }
                     break;
                  case 13:
                     for(int i = 0; i < this.game.npcs.size(); ++i) {
                        Unit unit;
                        if(((unit = (Unit)this.game.npcs.elementAt(i)).typeCode >> 4 & 63) == 12 && unit.trapCount == 1) {
                           --unit.trapCount;
                           break;
                        }
                     }
                     break;
                  case 14:
                  case 15:
                  case 16:
                     for(int i = 0; i < this.game.npcs.size(); ++i) {
                        Unit unit;
                        if(((unit = (Unit)this.game.npcs.elementAt(i)).typeCode >> 4 & 63) == 18) {
                           // For each kind 18 unit, only the first matching slot index is cleared.
                           for(int j = 0; j < 3; ++j) {
                              if(this.linkedIds[j] != 0 && this.linkedIds[j] == unit.linkedIds[j]) {
                                 this.linkedIds[j] = 0;
                                 unit.linkedIds[j] = 0;
                                 break;
                              }
                           }
                        }
                     }
                     break;
                  case 23:
                     for(int i = 0; i < this.game.npcs.size(); ++i) {
                        Unit unit;
                        if((((unit = (Unit)this.game.npcs.elementAt(i)).typeCode >> 4 & 63) == 20 || (unit.typeCode >> 4 & 63) == 31) && unit.linkId == this.linkId) {
                           unit.linkId = 0;
                        }
                     }
                     break;
                  default:
                     break;
                  }

                  this.flags[46] = 0;
                  if((this.typeCode >> 4 & 63) == 2 || (this.typeCode >> 4 & 63) == 6 || (this.typeCode >> 4 & 63) == 7 || (this.typeCode >> 4 & 63) == 4 || (this.typeCode >> 4 & 63) == 5) {
                     ++this.game.defeatCount;
                     this.game.updateStatus(0, true);
                  }

                  if((this.typeCode >> 4 & 63) == 20 || (this.typeCode >> 4 & 63) == 31) {
                     ++this.game.bossCount;
                     this.game.updateStatus(1, true);
                  }

                  if((this.typeCode >> 4 & 63) == 12 || (this.typeCode >> 4 & 63) == 13) {
                     ++this.game.eliteCount;
                     this.game.updateStatus(2, true);
                  }

                  // Level 139 does not add to totalKills.
                  if(this.game.levelId != 139) {
                     ++this.game.totalKills;
                  }

                  this.game.updateStatus(4, true);
               }

               this.actionDone = true;
            }
            break handled;
         case 6:
            changed = false;
            if(cycleEnded != 0) {
               // Casting: at the end of the cycle, the skill in slot flags[44] spawns its effect
               // at the unit's position, facing flags[9]. A flags[42] above 0 follows with action
               // 9; otherwise the unit goes idle.
               this.battle.addEffect(this.stats[0], this.stats[1], this.flags[9], this.skillTable[this.flags[44]][3], this.flags[44], this);
               if(this.flags[42] > 0) {
                  this.setAction(this.flags[9], this.flags[11], 9);
               } else {
                  this.setAction(this.flags[9], this.flags[11], 0);
               }
            }
            break handled;
         case 7:
            if(this.flags[4] > 0) {
               --this.flags[4];
            }
            if(cycleEnded != 0 && kind > 1) {
               this.interpreter.updateActor(this, 7, 0, kind);
            }
            break handled;
         case 8:
            changed = false;
            // Knockback runs once per hit reaction, on the first frame change after frame 0. Kind
            // 10 drops any knockback. When its hit points fall below 30 percent of the maximum, it
            // starts action 34, once per load: 299 of 1000 qualifies and 300 does not.
            if(this.flags[6] != 0 && cycleEnded == 0 && this.tick == 0) {
               switch(kind) {
               case 10:
                  this.pendingEffect = 0;
                  if(this.hitPoints[0] < this.hitPoints[1] * 3 / 10 && lowHpWarned == 0) {
                     this.setAction(this.flags[9], this.flags[11], 34);
                     lowHpWarned = 1;
                  }
                  break;
               default:
                  break;
               }

               if(this.pendingEffect > 0) {
                  // Pattern 1 pushes 5 steps of 10 pixels and pattern 2 pushes 5 steps of 5.
                  // Pattern 3 pushes 5 steps of 5, then 5 sideways steps of 5 to a side chosen by
                  // the roll. Each step goes through tryStep, so a blocked step is skipped and the
                  // remaining steps still run.
                  switch(this.pendingEffect) {
                  case 1:
                     for(int i = 0; i < 5; ++i) {
                        this.tryStep(10, this.pendingDirection);
                     }
                     break;
                  case 2:
                     for(int i = 0; i < 5; ++i) {
                        this.tryStep(5, this.pendingDirection);
                     }
                     break;
                  case 3: {
                     int roll = this.game.random(10);
                     for(int i = 0; i < 5; ++i) {
                        this.tryStep(5, this.pendingDirection);
                     }

                     switch(this.pendingDirection) {
                     case 0:
                     case 2:
                        for(int i = 0; i < 5; ++i) {
                           this.tryStep(5, roll < 5 ? 1 : 3);
                        }
                        break;
                     case 1:
                     case 3:
                        for(int i = 0; i < 5; ++i) {
                           this.tryStep(5, roll < 5 ? 0 : 2);
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  }
                  default:
                     break;
                  }

                  this.pendingEffect = 0;
               }
            }

            // At the end of the reaction, a unit at 0 hit points or below is held at 0 and dies
            // unless a rule refills it: kind 1 on levels 42..44 and kind 8 on level 45 are
            // restored to full. A kind 11 unit at 0 sets the player's timer 13 to 1.
            if(cycleEnded != 0) {
               if(this.hitPoints[0] <= 0) {
                  this.hitPoints[0] = 0;
                  switch(kind) {
                  case 1:
                     if(this.game.levelId >= 42 && this.game.levelId <= 44 && this.hitPoints[0] == 0) {
                        this.hitPoints[0] = this.hitPoints[1];
                     }
                     break;
                  case 8:
                     if(this.game.levelId == 45 && this.hitPoints[0] == 0) {
                        this.hitPoints[0] = this.hitPoints[1];
                     }
                     break;
                  case 11:
                     this.game.player.effectTimers[13] = 1;
                     break;
                  default:
                     break;
                  }

                  // Death sets the death sprite counter to 4 and starts action 5.
                  if(this.hitPoints[0] == 0) {
                     this.flags[46] = 4;
                     this.setAction(this.flags[9], this.flags[11], 5);
                  }
               } else if(this.effectTimers[9] <= 0) {
                  if(kind == 1 && BattleController.riding) {
                     this.setAction(this.flags[9], this.flags[11], 12);
                  } else {
                     this.setAction(this.flags[9], this.flags[11], 0);
                  }

                  if(kind > 1) {
                     this.interpreter.updateActor(this, 8, 0, kind);
                  }
               } else if(kind == 1 && BattleController.riding) {
                  this.setAction(this.flags[9], this.flags[11], 12);
               } else {
                  this.setAction(this.flags[9], this.flags[11], 0);
               }

               this.actionDone = true;
            }
            break handled;
         case 9:
            changed = false;
            // Action 9 lasts until a cycle ends with flags[42] at 0 or below; then break returns
            // the unit to idle.
            if(cycleEnded != 0 && this.flags[42] <= 0) {
               break;
            }
            break handled;
         case 10:
            changed = false;
            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 11:
            // Action 11 reports a change on every tick. Its hits deal 100 plus random(30) and
            // queue knockback pattern 3 in attackNearby.
            changed = true;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 11, 0);
               }
            }

            // isBlocked can end the tick early with true.
            if(this.isBlocked(kind)) {
               return true;
            }
            break handled;
         case 12:
            changed = false;
            break handled;
         case 13:
            changed = false;
            // Summons a kind 11 unit at this unit's cell and counts it on the player; the removal
            // of a kind 11 unit lowers that count.
            if(cycleEnded != 0) {
               this.game.battle.spawnUnit(11, 5, 5, this.flags[0], this.flags[1], 15, 2, 0);
               ++this.game.player.summonCount;
               break;
            }
            break handled;
         case 14:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 14, 0);
               }
            }

            // After its strike, action 14 moves straight to action 5, so the unit is removed
            // through the normal death path.
            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 5);
            }
            break handled;
         case 15:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               // The 10 pixel lunge sits outside the delay test, so it repeats on every tick on
               // which the current frame has a hit box.
               this.tryStep(10, this.flags[9]);
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 15, 0);
               }
            }

            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 16:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               this.tryStep(10, this.flags[9]);
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 16, 0);
               }

               // Kinds other than 1 shake the screen on this strike.
               if(kind != 1) {
                  this.game.renderer.shakeAxes = 1;
                  this.game.renderer.shakeTimer = 10;
               }

               // A fever hit chains into action 17 with flags[21] = 0, so its frames advance every
               // tick. renderer.active stays set and flags[21] stays 0 until action 17 ends.
               // stats[22..23] record the start position.
               if(this.fever && kind == 1) {
                  this.flags[21] = 0;
                  this.game.renderer.active = true;
                  this.stats[22] = this.stats[0];
                  this.stats[23] = this.stats[1];
                  this.setAction(this.flags[9], this.flags[11], 17);
               }
            }

            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 17:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 17, 0);
               }
            }

            // End of the chained strike: the renderer flag clears, the frame delay returns to its
            // base in flags[31], and break sends the unit to idle.
            if(cycleEnded != 0) {
               this.game.renderer.active = false;
               this.flags[21] = this.flags[31];
               break;
            }
            break handled;
         case 18:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 18, 0);
               }
            }

            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 19:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 19, 0);
               }
            }

            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 20:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 20, 0);
               }
            }

            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 21:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 21, 0);
               }
            }

            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 22:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 22, 0);
               }
            }

            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 23:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 23, 0);
               }
            }

            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 24:
            changed = false;
            // Fills the player's rage completely, then break sends the unit to idle.
            if(cycleEnded != 0) {
               ((Unit)this.game.player).addRage((short)0, true);
               break;
            }
            break handled;
         case 25:
            changed = false;
            if(cycleEnded != 0) {
               // Kinds other than 1 use skill slot 2 here, whatever flags[44] held before.
               if(kind != 1) {
                  this.flags[44] = 2;
               }
               this.battle.addEffect(this.stats[0], this.stats[1], 0, this.skillTable[this.flags[44]][3], this.flags[44], this);
               break;
            }
            break handled;
         case 26: {
            changed = false;
            int delay;
            if(this.flags[6] != 0 && ((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0)) {
               // push nearby opponents away from this unit
               for(int i = 0; i < this.game.sprites.size(); ++i) {
                  Unit unit;
                  // Checks a cell distance under 30 on both axes, the opposite side by
                  // getCategory, and isTargetable. A unit not on row 0 is set idle first. It is
                  // then stepped 30 pixels away from this unit on each axis where their cells
                  // differ.
                  if(Math.abs((unit = (Unit)this.game.sprites.elementAt(i)).flags[0] - this.flags[0]) < 30 && Math.abs(unit.flags[1] - this.flags[1]) < 30 && this.getCategory() != unit.getCategory() && isTargetable(unit)) {
                     if(unit.flags[7] != 0) {
                        unit.setAction(unit.flags[9], unit.flags[11], 0);
                     }

                     if(unit.flags[0] - this.flags[0] < 0) {
                        unit.tryStep(30, 3);
                     } else if(unit.flags[0] - this.flags[0] > 0) {
                        unit.tryStep(30, 1);
                     }

                     if(unit.flags[1] - this.flags[1] < 0) {
                        unit.tryStep(30, 2);
                     } else if(unit.flags[1] - this.flags[1] > 0) {
                        unit.tryStep(30, 0);
                     }
                  }
               }
            }

            if(cycleEnded != 0) {
               // After the push, the unit goes to action 76.
               this.setAction(this.flags[9], this.flags[11], 76);
            }
            break handled;
         }
         case 27:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 27, 0);
               }
            }

            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 28:
            changed = false;
            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 29:
            changed = false;
            // While chargeTime is above 0, the action is set again each tick. Because setAction
            // leaves flags[6] alone for action 29, the animation continues. When chargeTime
            // reaches 0, the static flag drops and break sends the unit to idle.
            charging = true;
            if(this.chargeTime > 0) {
               this.setAction(this.flags[9], this.flags[11], 29);
               break handled;
            }
            charging = false;
            break;
         case 30:
            changed = false;
            // Kind 1 leaves the dash as soon as chargeTime is 0. At a cycle end with no dash
            // charges left, the unit goes idle; otherwise it returns to holding action 29.
            if(kind == 1 && this.chargeTime == 0) {
               charging = false;
               this.setAction(this.flags[9], this.flags[11], 0);
            }

            if(cycleEnded != 0) {
               if(this.dashCharges == 0) {
                  charging = false;
                  break;
               }
               this.setAction(this.flags[9], this.flags[11], 29);
            }
            break handled;
         case 31:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  // Mode 2 hits ranged and melee targets alike. The damage is fixed at 500 plus 10
                  // per player level.
                  this.attackNearby(area, 31, 2);
               }
            }

            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 32:
            changed = false;
            if(cycleEnded != 0) {
               // Launches the marker from 5 pixels above the unit toward the player's position at
               // this moment. updateMoveAnim then flies it, and break returns the unit to idle.
               this.animX = this.stats[0];
               this.animY = (short)(this.stats[1] - 5);
               this.targetX = this.game.player.stats[0];
               this.targetY = this.game.player.stats[1];
               this.moving = true;
               break;
            }
            break handled;
         case 33:
            changed = false;
            if(cycleEnded != 0) {
               // Action 33 chains into 78, and action 34 chains into 65, which in turn chains into
               // 66.
               this.setAction(this.flags[9], this.flags[11], 78);
            }
            break handled;
         case 34:
            changed = false;
            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 65);
            }
            break handled;
         case 35:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               // There is no delay test here: actions 35, 76 and 78 strike on every tick of a hit
               // frame.
               this.attackNearby(area, 35, 0);
            }

            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 36:
            changed = false;
            if(cycleEnded != 0) {
               // Spawns effect 34 at the player using slot flags[44], then the unit goes idle.
               this.battle.addEffect(this.game.player.stats[0], this.game.player.stats[1], 0, 34, this.flags[44], this);
               break;
            }
            break handled;
         case 37:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 37, 0);
               }
            }

            if(cycleEnded != 0) {
               // Kinds 1 and below continue this combo while flags[12] is set and the player is
               // not busy, and otherwise go to action 12.
               if(kind <= 1) {
                  if(this.flags[12] != 0 && !this.game.player.busy) {
                     this.setAction(this.flags[9], this.flags[11], 37);
                  } else {
                     this.setAction(this.flags[9], this.flags[11], 12);
                  }
               }
               this.actionDone = true;
            }
            break handled;
         case 38:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 38, 0);
               }
            }

            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 39:
            changed = false;
            // Sets slot 22 on every tick, so the effect spawned at the cycle end uses it.
            this.flags[44] = 22;
            if(cycleEnded != 0) {
               this.battle.addEffect(this.stats[0], this.stats[1], this.flags[9], 22, this.flags[44], this);
               break;
            }
            break handled;
         case 40:
            changed = false;
            if(cycleEnded != 0) {
               // Spawns a kind 13 unit at this unit's cell and counts it in trapCount.
               this.game.battle.spawnUnit(13, 6, 6, this.flags[0], this.flags[1], 3, 1, 0);
               ++this.trapCount;
               break;
            }
            break handled;
         case 41:
            changed = false;
            if(cycleEnded != 0) {
               this.battle.addEffect(this.game.player.stats[0], this.game.player.stats[1], 0, 3, this.flags[44], this);
               break;
            }
            break handled;
         case 42:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 42, 0);
               }
            }

            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 43:
            changed = false;
            if(cycleEnded != 0) {
               // Action 43 spawns kind 12 and counts it the same way; think stops choosing it at
               // two.
               this.game.battle.spawnUnit(12, 7, 7, this.flags[0], this.flags[1], 2, 1, 0);
               ++this.trapCount;
               break;
            }
            break handled;
         case 44:
            changed = false;
            if(cycleEnded != 0) {
               // Each summon takes a fresh group id. Rolls 0..2 spawn kind 14, rolls 3..5 kind 15,
               // and any other roll kind 16. The id goes into the first free linkedIds slot, and
               // it is not recorded when all three slots are taken.
               ++nextGroupId;
               int roll;
               if((roll = this.game.random(10)) < 3) {
                  this.game.battle.spawnUnit(14, 8, 8, this.flags[0], this.flags[1], 16, 1, nextGroupId);
               } else if(roll < 6) {
                  this.game.battle.spawnUnit(15, 9, 9, this.flags[0], this.flags[1], 17, 1, nextGroupId);
               } else {
                  this.game.battle.spawnUnit(16, 10, 10, this.flags[0], this.flags[1], 18, 1, nextGroupId);
               }

               for(int i = 0; i < 3; ++i) {
                  if(this.linkedIds[i] == 0) {
                     this.linkedIds[i] = nextGroupId;
                     break;
                  }
               }

               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 45:
            changed = false;
            if(cycleEnded != 0) {
               this.animX = this.stats[0];
               this.animY = (short)(this.stats[1] - 5);
               this.targetX = this.game.player.stats[0];
               this.targetY = this.game.player.stats[1];
               this.moving = true;
               break;
            }
            break handled;
         case 46:
            changed = false;
            if(cycleEnded != 0) {
               // A fresh link id ties the spawned kind 23 unit to this unit.
               ++nextLinkId;
               this.game.battle.spawnUnit(23, 11, 11, this.flags[0], this.flags[1], 9, 0, nextLinkId);
               this.linkId = nextLinkId;
               break;
            }
            break handled;
         case 57:
            changed = false;
            break handled;
         case 58:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               int delay;
               if((delay = this.flags[21] * this.speedScale) < 2 || this.tick % delay == 0) {
                  this.attackNearby(area, 58, 0);
               }
            }

            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 64:
            changed = false;
            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 65:
            changed = false;
            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 66);
            }
            break handled;
         case 66:
            changed = false;
            if(cycleEnded != 0) {
               // Refills the hit points at the end of action 66, then the unit goes idle.
               this.hitPoints[0] = this.hitPoints[1];
               break;
            }
            break handled;
         case 69:
            changed = false;
            if(cycleEnded != 0) {
               // Kind 1 starts a fireCooldown of 400 and other kinds an iceCooldown of 500; these
               // raise the dodge chances in attackNearby.
               if(kind == 1) {
                  this.fireCooldown = 400;
               } else {
                  this.iceCooldown = 500;
               }
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 76:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               this.attackNearby(area, 76, 0);
            }

            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         case 78:
            changed = false;
            if(this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
               short[] area = new short[4];
               area[0] = (short)(this.hitBox[0] + this.stats[0]);
               area[1] = (short)(this.hitBox[1] + this.stats[1]);
               area[2] = (short)(this.hitBox[2] + this.stats[0]);
               area[3] = (short)(this.hitBox[3] + this.stats[1]);
               this.attackNearby(area, 78, 0);
            }

            if(cycleEnded != 0) {
               this.setAction(this.flags[9], this.flags[11], 0);
            }
            break handled;
         default:
            break handled;
         }

         // Reached only through a plain break in the switch above.
         this.setAction(this.flags[9], this.flags[11], 0);
      }

      // The per-turn hook runs for flags[13] == 1 units outside a pause while status timer 9 is 0.
      if(this.flags[13] == 1 && !this.game.paused && this.effectTimers[9] <= 0) {
         this.onTurn(arg, changed);
      }

      // A positive stats[2] counts down and resets the unit when it reaches 0.
      if(this.stats[2] > 0) {
         --this.stats[2];
         if(this.stats[2] <= 0) {
            this.reset();
         }
      }

      return false;
   }

   /**
    * Adds rage to this unit's stats[20], scaled by the player's level and skills. gain = 4 +
    * damage / ((level + 1) * 6), so level 9 and 300 damage give 4 + 300 / 60 = 9. Skill 10 adds 1
    * when the roll is below 2 * level + 5, purchased[0] == 2 doubles the gain, and full forces
    * exactly 100. The cap is 100 while purchased[0] is 0, and 200 otherwise.
    */
   private void addRage(short damage, boolean full) {
      short gain = (short)(4 + damage / ((this.game.player.flags[5] + 1) * 6));
      if(this.game.player.skillTable[10][1] > 0) {
         byte chance = (byte)((this.game.player.skillTable[10][1] << 1) + 5);
         if(this.game.random(100) < chance) {
            ++gain;
         }
      }

      if(this.game.assets.purchased[0] == 2) {
         gain <<= 1;
      }

      if(full) {
         gain = 100;
      }

      this.stats[20] += gain;
      if(this.game.assets.purchased[0] == 0) {
         if(this.stats[20] >= 100) {
            this.stats[20] = 100;
            return;
         }
      } else if(this.stats[20] >= 200) {
         this.stats[20] = 200;
      }
   }

   /**
    * Hits every unit on the other side whose box overlaps area and whose current action is not on
    * the excluded list. mode 0 skips ranged targets, mode 1 hits only ranged targets, and mode 2
    * hits both. Units other than kind 1 hit only while player.spawnMode <= 0. During fever, a target
    * already hit by this flags[13] is skipped. The flags[41] recorded below is cleared by the
    * target's next setAction.
    */
   private void attackNearby(short[] area, int action, int mode) {
      byte[] dirs = new byte[5];

      for(int i = 0; i < this.game.sprites.size(); ++i) {
         int kind = this.typeCode >> 4 & 63;
         Unit target;
         // A sprite is hit only if it passes every test: it is active, it is on the other side,
         // this unit is kind 1 or the player's spawnMode is at most 0, it was not already hit in
         // this fever, it matches the ranged mode, and it is in none of the listed actions (action
         // 16 protects only against kind 1). Its box is checked last.
         if(!(target = (Unit)this.game.sprites.elementAt(i)).isInactive(true) && this.getCategory() != target.getCategory() && (kind == 1 || this.game.player.spawnMode <= 0) && (!this.fever || target.flags[41] != this.flags[13]) && (mode != 0 || !target.ranged) && (mode != 1 || target.ranged) && target.flags[10] != 17 && (target.flags[10] != 16 || kind != 1) && target.flags[10] != 31 && target.flags[10] != 27 && target.flags[10] != 28 && target.flags[10] != 34 && target.flags[10] != 65 && target.flags[10] != 66 && target.flags[10] != 13 && target.flags[10] != 44 && target.flags[10] != 40 && target.flags[10] != 46 && target.flags[10] != 43 && target.flags[10] != 35 && target.flags[10] != 26 && target.flags[10] != 76 && target.flags[10] != 32 && target.flags[10] != 45 && target.flags[10] != 33 && target.flags[10] != 78 && target.isOverlapping(area)) {
            int damageScale = 10;
            int roll = this.game.random(100);
            // Every hit clears the target's timer 11 before new status chances are rolled.
            target.effectTimers[11] = 0;
            int critBonus = 0;
            // A weapon upgrade that is a multiple of 3 adds crit chance against targets other than
            // the player; upgrade 6 gives (2 + 1) * 5 = 15.
            if(target != this.game.player && this.game.player.equipSlots[0][4] % 3 == 0 && this.game.player.equipSlots[0][4] > 0) {
               critBonus = (this.game.player.equipSlots[0][4] / 3 + 1) * 5;
            }

            // A critical hit doubles damage through damageScale 20, which is later divided by 10.
            if(roll < this.tier + this.stats[8] / 20 + this.effectTimers[0] + critBonus) {
               damageScale = 20;
            }

            if(kind == 1) {
               // Kind 1 derives its roll range from the weapon power stats[21] and from stats[7].
               // With power 100 and stats[7] 60, the low end is 50 + 6000 / 1300 + 20 = 74 and the
               // high end is 50 + 100 + 20 = 170.
               this.stats[10] = (short)(this.stats[21] / 2 + this.stats[21] * this.stats[7] / 1300 + this.stats[7] / 3);
               this.stats[11] = (short)(this.stats[21] / 2 + this.stats[21] + this.stats[7] / 3);
               short base = (short)(this.stats[10] + this.game.random(this.stats[11] - this.stats[10] + 1));
               // Armor cuts a percentage, and then the player's skill 3 adds twice its level as a
               // percent. Base 150 with armor 20 gives 120, and skill level 5 makes that 120 + 240
               // * 5 / 100 = 132.
               target.stats[13] = (short)(base - base * target.stats[12] / 100);
               target.stats[13] = (short)(target.stats[13] + (target.stats[13] << 1) * this.game.player.skillTable[3][1] / 100);
               // A weapon upgrade with remainder 1 adds (upgrade / 3 + 2) * 5 percent, so upgrade
               // 4 gives 15 percent.
               if(this.game.player.equipSlots[0][4] % 3 == 1) {
                  int upgrade = this.game.player.equipSlots[0][4] / 3;
                  target.stats[13] += (short)(target.stats[13] * (upgrade + 2) * 5 / 100);
               }

               // Each enabled bonusTable row adds twice its percentage against its group of kinds;
               // row 4 applies to every target.
               if(this.game.bonusTable[0][1] == 1 && ((target.typeCode >> 4 & 63) == 2 || (target.typeCode >> 4 & 63) >= 4 && (target.typeCode >> 4 & 63) <= 7 || (target.typeCode >> 4 & 63) == 22)) {
                  target.stats[13] += (short)((target.stats[13] << 1) * this.game.bonusTable[0][0] / 100);
               }

               if(this.game.bonusTable[1][1] == 1 && ((target.typeCode >> 4 & 63) == 20 || (target.typeCode >> 4 & 63) == 31)) {
                  target.stats[13] += (short)((target.stats[13] << 1) * this.game.bonusTable[1][0] / 100);
               }

               if(this.game.bonusTable[2][1] == 1 && ((target.typeCode >> 4 & 63) == 12 || (target.typeCode >> 4 & 63) == 13)) {
                  target.stats[13] += (short)((target.stats[13] << 1) * this.game.bonusTable[2][0] / 100);
               }

               if(this.game.bonusTable[4][1] == 1) {
                  target.stats[13] += (short)((target.stats[13] << 1) * this.game.bonusTable[4][0] / 100);
               }

               if(this.game.levelId == 139) {
                  // Held at 32767, the largest short, so a big hit cannot wrap negative.
                  target.stats[13] = (short)Math.min(target.stats[13] * 200, 32767);
               }

               // damageScale 20 doubles the damage here, capped at 32767.
               target.stats[13] = (short)Math.min(target.stats[13] * damageScale / 10, 32767);
               if(target.stats[13] < 0) {
                  target.stats[13] = 0;
               }
            } else {
               // Other kinds roll their own range, subtract a fifth of the target's stats[9], take
               // off (stats[8] + stats[12]) per mille, and then the player's skill 0 removes twice
               // its level as a percent. Base 100, stats[9] 50, a sum of 100 and skill level 5
               // give 90, then 90 - 9 = 81, then 81 - 162 * 5 / 100 = 73.
               short base = (short)(this.stats[10] + this.game.random(this.stats[11] - this.stats[10] + 1));
               target.stats[13] = (short)(base - target.stats[9] / 5 - (base - target.stats[9] / 5) * (target.stats[8] + target.stats[12]) / 1000);
               target.stats[13] = (short)(target.stats[13] - (target.stats[13] << 1) * this.game.player.skillTable[0][1] / 100);
               target.stats[13] = (short)(target.stats[13] * damageScale / 10);
               if(target.stats[13] < 0) {
                  target.stats[13] = 0;
               }
            }

            // Adjustments for specific actions. For actions 3, 11 and 37 the knockback direction
            // is this unit's row mod 4, so row 18 gives 2.
            switch(action) {
            case 11:
               // Action 11 replaces the computed damage with 100 plus random(30).
               target.stats[13] = (short)(100 + this.game.random(30));
               if(isTargetable(target)) {
                  target.pendingEffect = 3;
                  target.pendingDirection = (byte)(this.flags[7] - (this.flags[7] / 4 << 2));
               }
               break;
            case 14:
               // Action 14 leaves a status timer that depends on the striking kind: 11 and 14 set
               // timer 13, 15 sets timer 11 and zeroes the player's staminaCooldown, and 16 and 23
               // set timer 12.
               switch(this.typeCode >> 4 & 63) {
               case 11:
               case 14:
                  target.effectTimers[13] = 80;
                  break;
               case 15:
                  this.game.player.staminaCooldown = 0;
                  target.effectTimers[11] = 100;
                  break;
               case 16:
               case 23:
                  target.effectTimers[12] = 80;
                  break;
               default:
                  break;
               }
               break;
            case 26:
               // Action 26 marks the damage as -1, which the clamp below turns into 0.
               target.stats[13] = -1;
               break;
            case 35:
               this.game.player.effectTimers[13] = 80;
               target.stats[13] = (short)(target.stats[13] + target.stats[13] / 2);
               break;
            case 37:
               this.addRage(target.stats[13], false);
               if(isTargetable(target)) {
                  target.pendingEffect = 2;
                  target.pendingDirection = (byte)(this.flags[7] - (this.flags[7] / 4 << 2));
               }
               break;
            case 38:
               this.addRage(target.stats[13], false);
               break;
            case 42:
               this.addRage(target.stats[13], false);
               break;
            case 76:
               target.stats[13] = (short)(target.stats[13] / 2);
               break;
            case 78:
               target.stats[13] = (short)(target.stats[13] / 2);
               break;
            default:
               break;
            }

            // A plain attack by kind 1 builds rage and queues knockback pattern 2, and a kind 10
            // attack sets the player's timer 13 to 80. Life steal from effectTimers[4] heals that
            // percentage of the damage, up to the maximum: 200 damage at 10 heals 20.
            if(action == 3) {
               if(kind == 1) {
                  this.addRage(target.stats[13], false);
                  if(isTargetable(target)) {
                     target.pendingEffect = 2;
                     target.pendingDirection = (byte)(this.flags[7] - (this.flags[7] / 4 << 2));
                  }
               } else {
                  switch(kind) {
                  case 10:
                     this.game.player.effectTimers[13] = 80;
                     break;
                  default:
                     break;
                  }
               }

               if(this.effectTimers[4] > 0) {
                  this.hitPoints[0] += target.stats[13] * this.effectTimers[4] / 100;
                  if(this.hitPoints[0] > this.hitPoints[1]) {
                     this.hitPoints[0] = this.hitPoints[1];
                  }
               }
            } else if(action == 15) {
               // Each skill formula scales by the player's level in that skill. Action 15 deals
               // (10 + level) / 20 of the damage, so level 4 gives 14 / 20, which is 70 percent.
               // Actions 15 and 16 both set fever on this unit.
               this.fever = true;
               target.stats[13] = (short)(target.stats[13] * (10 + this.game.player.skillTable[1][1]) / 20);
            } else if(action == 16) {
               this.fever = true;
               target.stats[13] = (short)(target.stats[13] * (4 + this.game.player.skillTable[5][1]) / 20);
            } else if(action == 17) {
               target.stats[13] = (short)(target.stats[13] * (4 + this.game.player.skillTable[5][1]) / 20);
            } else if(action == 18) {
               target.stats[13] = (short)(target.stats[13] * (4 + this.game.player.skillTable[8][1]) / 20);
               if(isTargetable(target)) {
                  // Action 18 also stuns targetable units by setting timer 9 to 2 + 3 * level.
                  target.effectTimers[9] = (byte)(2 + 3 * this.game.player.skillTable[8][1]);
               }
            } else if(action == 19) {
               // For actions 19 to 23 and 27, the player's stats[8] adds a further stats[8] / 4000
               // of the damage on top.
               if(kind == 1) {
                  target.stats[13] = (short)(target.stats[13] * (10 + this.game.player.skillTable[6][1]) / 20);
                  target.stats[13] = (short)(target.stats[13] + target.stats[13] * this.game.player.stats[8] / 4000);
               } else {
                  target.stats[13] = (short)(target.stats[13] * (10 + this.game.player.skillTable[6][1]) / 10);
                  target.stats[13] = (short)(target.stats[13] + target.stats[13] * this.game.player.stats[8] / 4000);
               }
            } else if(action == 20) {
               if(kind == 1) {
                  target.stats[13] = (short)(target.stats[13] * (10 + this.game.player.skillTable[7][1]) / 10);
                  target.stats[13] = (short)(target.stats[13] + target.stats[13] * this.game.player.stats[8] / 4000);
               } else {
                  target.stats[13] = (short)(target.stats[13] * (10 + this.game.player.skillTable[7][1]) / 10);
                  target.stats[13] = (short)((target.stats[13] << 1) + target.stats[13] * this.game.player.stats[8] / 4000);
               }

               if(this.game.random(100) < 20 + (this.game.player.skillTable[7][1] << 1) && isTargetable(target)) {
                  target.effectTimers[11] = 50;
               }
            } else if(action == 21) {
               if(kind == 1) {
                  target.stats[13] = (short)(target.stats[13] * (8 + this.game.player.skillTable[11][1]) / 5);
                  target.stats[13] = (short)(target.stats[13] + target.stats[13] * this.game.player.stats[8] / 4000);
               } else {
                  target.stats[13] = (short)(target.stats[13] * (8 + this.game.player.skillTable[11][1]) / 2);
                  target.stats[13] = (short)(target.stats[13] + target.stats[13] * this.game.player.stats[8] / 4000);
               }

               if(isTargetable(target)) {
                  if(kind == 1) {
                     // Action 21 derives the knockback direction from the row: kind 1 subtracts 76
                     // and other kinds subtract 24.
                     target.pendingDirection = (byte)(this.flags[7] - 76);
                  } else {
                     target.pendingDirection = (byte)(this.flags[7] - 24);
                  }
               }
            } else if(action == 22) {
               if(kind == 1) {
                  target.stats[13] = (short)(target.stats[13] * (6 + this.game.player.skillTable[9][1]) / 10);
                  target.stats[13] = (short)(target.stats[13] + target.stats[13] * this.game.player.stats[8] / 4000);
               } else {
                  target.stats[13] = (short)(target.stats[13] * (6 + this.game.player.skillTable[9][1]) / 10);
                  target.stats[13] = (short)((target.stats[13] << 1) + target.stats[13] * this.game.player.stats[8] / 4000);
               }

               if(this.game.random(100) < 30 + this.game.player.skillTable[9][1] * 10 && isTargetable(target)) {
                  target.effectTimers[11] = 50;
               }
            } else if(action == 23) {
               target.stats[13] = (short)(target.stats[13] * (100 + 15 * this.game.player.skillTable[13][1]) / 100);
               target.stats[13] = (short)(target.stats[13] + target.stats[13] * this.game.player.stats[8] / 4000);
               this.fever = true;
            } else if(action == 27) {
               target.stats[13] = (short)(target.stats[13] * (3 + 2 * this.game.player.skillTable[14][1]) / 10);
               target.stats[13] = (short)(target.stats[13] + target.stats[13] * this.game.player.stats[8] / 4000);
            } else if(action == 31) {
               // Fixed damage of 500 plus 10 per player level (level 20 gives 700), counted as a
               // normal hit.
               target.stats[13] = (short)(500 + 10 * this.game.player.flags[5]);
               damageScale = 10;
            }

            // kinds 1 and 4 may dodge a plain attack
            if((target.typeCode >> 4 & 63) == 1 && (target.fireCooldown > 0 || target.effectTimers[1] > 0) && this.game.random(100) < (target.fireCooldown > 0 ? 30 + target.effectTimers[1] : target.effectTimers[1]) && action == 3) {
               // The dodge turns the target to face this unit in action 28 and returns, so sprites
               // later in the list get no hit from this call.
               target.chooseDirection(dirs, this.stats[0], this.stats[1]);
               target.setAction(dirs[4], dirs[4], 28);
               return;
            }

            if((target.typeCode >> 4 & 63) == 4 && (target.iceCooldown > 0 || target.effectTimers[1] > 0) && this.game.random(100) < (target.iceCooldown > 0 ? 30 + target.effectTimers[1] : target.effectTimers[1]) && action == 3) {
               target.chooseDirection(dirs, this.stats[0], this.stats[1]);
               target.setAction(dirs[4], dirs[4], 28);
               return;
            }

            // Targets other than kind 6 with dash charges, while charging is set, spend one
            // charge, step 10 pixels opposite their base direction and dodge with action 30. The
            // opposite is (base % 4 + 2) mod 4, so 1 gives 3 and 2 gives 0. Kind 6 does the same
            // only on a roll under 30, against a plain attack, when this unit's direction equals
            // that opposite.
            if(charging && target.dashCharges > 0 || (target.typeCode >> 4 & 63) == 6) {
               if((target.typeCode >> 4 & 63) != 6) {
                  --target.dashCharges;
                  target.chooseDirection(dirs, this.stats[0], this.stats[1]);
                  target.tryStep(10, target.flags[11] % 4 + 2 > 3 ? (byte)(target.flags[11] % 4 - 2) : (byte)(target.flags[11] % 4 + 2));
                  target.setAction(dirs[4], dirs[4], 30);
                  return;
               }

               byte opposite = target.flags[11] % 4 + 2 > 3 ? (byte)(target.flags[11] % 4 - 2) : (byte)(target.flags[11] % 4 + 2);
               int chance;
               if((target.typeCode >> 4 & 63) == 6) {
                  chance = 30;
               } else {
                  chance = 40;
               }

               if(this.game.random(100) < chance && action == 3 && this.flags[9] == opposite) {
                  target.chooseDirection(dirs, this.stats[0], this.stats[1]);
                  target.tryStep(10, opposite);
                  target.setAction(dirs[4], dirs[4], 30);
                  return;
               }
            }

            if(kind == 1) {
               // Hits by kind 1 raise the player's combo count and set its combo timer to 20.
               ++this.game.player.comboCount;
               this.game.player.comboTimer = 20;
            }

            // A weapon upgrade with remainder 2 heals the player (upgrade / 3 + 1) * 2 percent of
            // a plain hit, at least 1. Upgrade 5 gives 4 percent, which is 8 on 200 damage.
            if(kind == 1 && this.game.player.equipSlots[0][4] % 3 == 2 && action == 3) {
               int percent = this.game.player.equipSlots[0][4] / 3 + 1 << 1;
               short heal;
               if((heal = (short)(target.stats[13] * percent / 100)) <= 0) {
                  heal = 1;
               }

               this.game.player.hitPoints[0] += heal;
               if(this.game.player.hitPoints[0] > this.game.player.hitPoints[1]) {
                  this.game.player.hitPoints[0] = this.game.player.hitPoints[1];
               }
            }

            // The damage that is shown and applied stays within 0..9999.
            if(target.stats[13] < 0) {
               target.stats[13] = 0;
            }

            if(target.stats[13] > 9999) {
               target.stats[13] = 9999;
            }

            // When the target is hit, a flags[39] of 1 becomes 2.
            if(target.flags[39] == 1) {
               target.flags[39] = 2;
            }

            // Targets outside these actions react: they face this unit in action 8 and lose
            // flags[42]. They may also get status timers 9, 11 and 10 from this unit's percentage
            // chances in effectTimers[2], [3] and [6].
            if(target.flags[10] != 18 && target.flags[10] != 19 && target.flags[10] != 20 && target.flags[10] != 21 && target.flags[10] != 22 && target.flags[10] != 23 && target.flags[10] != 24 && target.flags[10] != 25 && target.flags[10] != 34 && target.flags[10] != 65 && target.flags[10] != 66 && target.flags[10] != 13 && target.flags[10] != 44 && target.flags[10] != 40 && target.flags[10] != 46 && target.flags[10] != 43 && target.flags[10] != 35 && target.flags[10] != 36 && target.flags[10] != 41 && target.flags[10] != 32 && target.flags[10] != 45) {
               target.chooseDirection(dirs, this.stats[0], this.stats[1]);
               target.setAction(dirs[4], dirs[4], 8);
               if(this.effectTimers[2] > 0 && this.game.random(100) < this.effectTimers[2] && isTargetable(target)) {
                  target.effectTimers[9] = this.game.durations[2];
               }

               if(this.effectTimers[3] > 0 && this.game.random(100) < this.effectTimers[3] && isTargetable(target)) {
                  target.effectTimers[11] = this.game.durations[0];
               }

               if(this.effectTimers[6] > 0 && this.game.random(100) < this.effectTimers[6] && isTargetable(target)) {
                  target.effectTimers[10] = this.game.durations[0];
               }

               target.flags[42] = 0;
            }

            // On level 45, flags[13] == 1 units lose only a third of the damage, while the
            // floating number shows the full value.
            if(this.game.levelId == 45 && target.flags[13] == 1) {
               target.hitPoints[0] -= target.stats[13] / 3;
            } else {
               target.hitPoints[0] -= target.stats[13];
            }

            // Death is not decided here: the unit enters action 8, and act case 8 sends it to
            // action 5 at the end of the cycle. If the reaction above was skipped, dirs is still
            // all zero and the unit faces direction 0.
            if(target.hitPoints[0] <= 0) {
               target.hitPoints[0] = 0;
               target.flags[42] = 0;
               target.setAction(dirs[4], dirs[4], 8);
            }

            // The first hit on a unit with flags[13] above 1 fills the player's alert with that
            // unit's hit points, level, flags[13], flags[24] and template name. Later hits on a
            // unit with the same flags[13] refresh the alert timer and the current hit points.
            if(target.flags[13] > 1) {
               if(!this.game.alerted) {
                  this.game.alerted = true;
                  this.game.player.alertTimer = 30;
                  this.game.player.alertValues[0] = target.hitPoints[1];
                  this.game.player.alertValues[1] = target.hitPoints[0];
                  this.game.player.alertValues[2] = target.flags[5];
                  this.game.player.alertValues[3] = target.flags[13];
                  this.game.player.alertValues[4] = target.flags[24];
                  String[] name = {""};
                  Assets.getField(this.game.assets.unitDefs, target.templateId, 0, 0, name, false);
                  this.game.player.alertText = name[0];
               } else if(target.flags[13] == this.game.player.alertValues[3]) {
                  this.game.player.alertTimer = 30;
                  this.game.player.alertValues[1] = target.hitPoints[0];
               }
            }

            // Marks the target with this unit's flags[13] for the fever test. It then queues the
            // floating number, whose life is the frame count of element 1 of the chosen font, and
            // starts a 6-tick crit flash or a 5-tick normal flash.
            target.flags[41] = this.flags[13];
            short[] text = {target.stats[13], damageScale > 10 ? (short)((short[])this.game.assets.fontLarge.elementAt(1)).length : (short)((short[])this.game.assets.fontSmall.elementAt(1)).length, (short)damageScale};
            target.floatingTexts.addElement(text);
            if(damageScale > 10) {
               target.flags[43] = 6;
               target.flags[45] = 4;
            } else {
               target.flags[43] = 5;
               target.flags[45] = 0;
            }
         }
      }
   }

   /**
    * Reads one part of the data attached to frame `frame` of row `anim`. Part 0 sets speedScale
    * from bits 26..29 and returns 1. Part 1 fills hitBox from the value at bits 13..25 and returns
    * 2. Part 2 fills bounds from the value at bits 0..12 and returns 4. A frame without data, or a
    * zero value, returns 0.
    */
   private int loadFrameData(int anim, int frame, int part) {
      // hitBox is cleared first on every call, so after anything other than a successful part 1
      // the frame has no attack box.
      this.hitBox[3] = 0;
      this.hitBox[2] = 0;
      this.hitBox[1] = 0;
      this.hitBox[0] = 0;
      int info;
      if((info = this.game.assets.spriteOf(this.frames[anim][frame])) != -1) {
         int result = 0;
         switch(part) {
         case 0:
            this.speedScale = (byte)(info >> 26 & 15);
            result = 1;
            break;
         case 1: {
            int value;
            if((value = this.game.assets.frameValue(info >> 13 & 8191)) != 0) {
               // Each byte is stored offset by 128: a byte of 138 gives +10 and a byte of 118
               // gives -10, so every edge ranges over -128..127.
               this.hitBox[0] = (byte)((byte)(value >>> 24) - 128);
               this.hitBox[1] = (byte)((byte)(value >> 16) - 128);
               this.hitBox[2] = (byte)((byte)(value >> 8) - 128);
               this.hitBox[3] = (byte)((byte)value - 128);
               result = 2;
            }
            break;
         }
         case 2: {
            int value;
            if((value = this.game.assets.frameValue(info & 8191)) != 0) {
               this.bounds[0] = (byte)((byte)(value >>> 24) - 128);
               this.bounds[1] = (byte)((byte)(value >> 16) - 128);
               this.bounds[2] = (byte)((byte)(value >> 8) - 128);
               this.bounds[3] = (byte)((byte)value - 128);
               result = 4;
            }
            break;
         }
         default:
            break;
         }
         return result;
      }
      return 0;
   }

   /**
    * Moves step pixels in direction only when findUnitAt reports nothing at the destination;
    * otherwise the unit stays where it is. Unlike act case 1, it sets no dirty flags.
    */
   final void tryStep(int step, int direction) {
      short[] next;
      short nextX = (next = this.game.stepPosition(this.stats[0], this.stats[1], step, direction))[0];
      short nextY = next[1];
      if(this.game.findUnitAt(nextX, nextY, this, true, null, 3) == null) {
         this.stats[0] = nextX;
         this.stats[1] = nextY;
         short[] cell = this.game.toCell(this.stats[0], this.stats[1], null, true);
         this.flags[0] = (byte)cell[0];
         this.flags[1] = (byte)cell[1];
      }
   }

   /**
    * Returns a unit to its starting condition: full hit points, stats[4] from stats[6], empty
    * waypoint, effect and text lists, status timers 8..13 at 0, no hit flash, base delay and step,
    * and idle. It needs the full layout, because the small layout has no effects list and no
    * timers.
    */
   void reset() {
      this.hitPoints[0] = this.hitPoints[1];
      this.stats[4] = this.stats[6];
      this.needsRefresh = false;
      this.waypoints.removeAllElements();
      this.effects.removeAllElements();
      this.floatingTexts.removeAllElements();

      for(int i = 0; i < 6; ++i) {
         this.effectTimers[i + 8] = 0;
      }

      this.flags[43] = 0;
      this.flags[21] = this.flags[31];
      this.flags[22] = this.flags[32];
      this.setAction(this.flags[9], this.flags[11], 0);
      this.game.dirtyFlags |= 2;
   }

   /**
    * Chooses one action per turn while the spirit is ready; turnDone must be cleared before the
    * next decision. distance is the cell distance to the player, rows plus columns.
    */
   protected final void think() {
      int roll = this.game.random(10);
      if(this.spiritReady == 1 && this.turnDone == 0) {
         this.turnDone = 1;
         int distance;
         if((distance = Math.abs(Math.abs(this.flags[0] - this.game.player.flags[0]) + Math.abs(this.flags[1] - this.game.player.flags[1]))) < 5) {
            // Close, under 5 cells: rolls below 7 attack, facing 1 if the columns differ and 2 if
            // only the rows do; rolls 8 and 9 use action 78; any other roll places a trap while
            // fewer than two stand.
            if(roll < 7) {
               if(Math.abs(this.flags[0] - this.game.player.flags[0]) > 0) {
                  this.facing = 1;
               } else {
                  this.facing = 2;
               }
               this.setAction(this.flags[9], this.flags[11], 3);
               return;
            }

            if(roll == 8 || roll == 9) {
               this.setAction(this.flags[9], this.flags[11], 78);
               return;
            }

            if(this.trapCount < 2) {
               this.setAction(this.flags[9], this.flags[11], 43);
               return;
            }
         } else if(distance > 5 && distance < 8) {
            if(roll < 5) {
               this.setAction(this.flags[9], this.flags[11], 32);
               return;
            }

            if(roll < 7) {
               this.setAction(this.flags[9], this.flags[11], 78);
               return;
            }

            if(this.trapCount < 2) {
               this.setAction(this.flags[9], this.flags[11], 43);
               return;
            }
         } else {
            // Far: rolls below 7 launch the marker, and other rolls place a trap if the limit
            // allows.
            if(roll < 7) {
               this.setAction(this.flags[9], this.flags[11], 32);
               return;
            }

            if(this.trapCount < 2) {
               this.setAction(this.flags[9], this.flags[11], 43);
            }
         }
      }
   }

   /**
    * Finds a point on the line through (x1, y1) and (x2, y2) near (pointX, pointY). It moves along
    * the longer axis to the given coordinate plus offset, where offset becomes -8 when the second
    * point lies before the first on that axis. It then solves the other coordinate with values
    * scaled by 100. From (0, 0) to (100, 50) with pointX 40 and offset 8, x = 48 and y = (100 *
    * -52 * -50 / -100 + 5000) / 100 = 24.
    */
   public static short[] interpolatePoint(int x1, int y1, int x2, int y2, int pointX, int pointY, int offset) {
      int resultX;
      int resultY;
      if(Math.abs(y2 - y1) < Math.abs(x2 - x1)) {
         if(x2 < x1) {
            offset = -8;
         }

         resultX = pointX + offset;
         // A horizontal line keeps y1 without dividing.
         if(y1 != y2) {
            resultY = (100 * (resultX - x2) * (y1 - y2) / (x1 - x2) + y2 * 100) / 100;
         } else {
            resultY = y1;
         }
      } else {
         if(y2 < y1) {
            offset = -8;
         }

         resultY = pointY + offset;
         if(x1 != x2) {
            resultX = 100 * (resultY - y2) * (x1 - x2) / (y1 - y2) / 100 + x2;
         } else {
            resultX = x1;
         }
      }

      return new short[]{(short)resultX, (short)resultY};
   }

   /**
    * Kinds 8, 9, 10, 18, 48 and 50 are immune to knockback, to status timers from hits and to the
    * push of action 26; all other kinds can be affected.
    */
   private static boolean isTargetable(Unit unit) {
      if((unit.typeCode >> 4 & 63) != 10 && (unit.typeCode >> 4 & 63) != 8 && (unit.typeCode >> 4 & 63) != 9 && (unit.typeCode >> 4 & 63) != 48 && (unit.typeCode >> 4 & 63) != 50 && (unit.typeCode >> 4 & 63) != 18) {
         return true;
      }
      return false;
   }
}

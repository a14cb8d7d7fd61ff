/*
 * Runs one pooled spell or attack effect: setup loads it from a caster, spell and frame table,
 * update advances it each tick, render draws it, and attackTarget with applyDamage resolves hits
 * on units. params[3] is both the animation row and the liveness flag, where -1 means finished and
 * makes update and render do nothing further. An effect with zero distance (stats[2]) stays put
 * and tests each frame's hitbox against every sprite. Any other effect steps along its direction,
 * or along a line for type 23, until travel reaches distance or a unit blocks it. The damage set
 * up in stats[4] is reshaped per target in applyDamage.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class Effect {
 protected byte[] params; // 0 = map_x | 1 = map_y | 2 = speed | 3 = dir | 4 = type | 5 = current_frame | 6 = reset | 7 = stay | 8 = initial_dir | 9 = once | 10 = spell | 11 = dash | 12 hero? | 13 round robin | 14 bypass
 protected short[] stats; // 0 = x | 1 = y | 2 = distance | 3 = travel_distance | 4 = damage
 private short[][] frames;
 /**
  * The low 4 bits give the call count per frame and bits 10-15 the speed; 0x1802 gives 2 calls per
  * frame and speed 6.
  */
 private int frameFlags;
 private GameCanvas world;
 private Unit caster;
 private byte[] hitBox; // 0 = min_x | 1 = min_y | 2 = max_x | 3 = max_y
 protected byte[] auxData;
 /**
  * tick counts update calls since the last frame change; frameDelay multiplies that count and is
  * read per frame from the sprite info.
  */
 private byte tick, frameDelay;
 /**
  * These are read only by type 23, as the fixed ends of the line it follows.
  */
 private int startX, startY, targetX, targetY;

 /**
  * params[3] starts at -1, so an instance that has never been set up counts as finished.
  */
 public Effect(GameCanvas game) {
  this.world = game;
  this.params = new byte[15];
  this.params[3] = -1;
  this.frameDelay = 1;
  this.hitBox = new byte[4];
  this.auxData = new byte[4];
  this.stats = new short[5];
 }

 /**
  * Every field that update reads is reset here, so a pooled instance can be reused. Most types
  * below read the caster's stats, so caster must be non-null for them.
  */
 final void setup(int x, int y, short[][] frames, int frame_flags, int type, int direction, int spell, Unit caster, int missile_id) {
  this.frameFlags = frame_flags;
  this.frames = frames;
  this.caster = caster;
  this.stats[3] = 0;
  this.stats[0] = (short) x;
  this.stats[1] = (short) y;
  if (this.caster != null)
   this.params[10] = this.caster.skillTable[spell][1];
  this.params[2] = (byte) ((this.frameFlags >> 10) & 0x3F);
  // params[8] keeps the direction for movement, while params[3] starts as the row and most types
  // below reset it to 0.
  this.params[8] = this.params[3] = (byte) direction;

  // Spell 80 forces type 80 whatever type is passed.
  if (spell == 80)
   this.params[4] = 80;
  else
   this.params[4] = (byte) type;
  this.params[5] = 0;
  this.params[6] = 0;
  this.params[9] = 1;
  this.params[7] = 0;
  this.params[11] = 0;
  this.params[12] = 0;
  this.tick = 0;
  this.frameDelay = 1;
  this.auxData[0] = 0;
  this.auxData[1] = 0;
  this.auxData[2] = 0;
  this.auxData[3] = 0;
  this.params[13] = (byte) missile_id;
  this.params[14] = 1;
  this.stats[4] = 0;
  // Kind 2 fills auxData from frame 0 of row 0, before any type changes the row.
  loadFrameData(0, 0, 2);

  // params[12] marks the caster's side, and the hitbox test in update only hits units whose
  // flags[13]==1 state differs from it.
  if (this.caster != null && this.caster.flags[13] == 1)
   this.params[12] = 1;

  Assets.getField(this.world.assets.skillDefs, spell, 2, 0, null, false);

  switch (this.params[4]) {
   case 3:
   case 21:
   case 34:
   case 36:
   case 37:
   case 38:
   case 39:
   case 40:
    this.stats[2] = 0;
    this.params[7] = 0;
    this.params[3] = 0;
    this.params[11] = 0;
    // Damage is caster stats[10] plus world.random(stats[11]-stats[10]+1); with 10 and 14 that is
    // 10 + random(5).
    this.stats[4] = (short) (this.caster.stats[10] + this.world.random((this.caster.stats[11] - this.caster.stats[10]) + 1));
    break;
   case 22:
    // Both the base and the random part are doubled: 10 and 14 give 20 + 2*random(5).
    this.stats[4] = (short) ((this.caster.stats[10] << 1) + (this.world.random((this.caster.stats[11] - this.caster.stats[10]) + 1) << 1));
    this.stats[2] = 72;
    this.params[2] = 8;
    this.params[7] = 0;
    // Odd directions raise the start by a third of the caster's height. The start is also pushed
    // half a body ahead along DIRECTIONS.
    if ((this.params[8] % 2) != 0)
     this.stats[1] = (short) (this.stats[1] - (this.caster.height / 3));
    this.stats[0] = (short) (this.stats[0] + (GameCanvas.DIRECTIONS[this.params[8]][0] * this.caster.width / 2));
    if (this.params[8] != 0)
     this.stats[1] = (short) (this.stats[1] + (GameCanvas.DIRECTIONS[this.params[8]][1] * this.caster.height / 2));
    this.params[3] = 0;
    // params[11] is set only by the moving types 22 and 23.
    this.params[11] = 1;
    break;
   case 23:
    this.stats[4] = (short) (this.caster.stats[10] + this.world.random((this.caster.stats[11] - this.caster.stats[10]) + 1));
    this.stats[2] = 1200;
    this.params[7] = 0;
    // The line runs from the spawn point to where the player stands now, and it is not updated
    // later.
    this.startX = this.stats[0];
    this.startY = this.stats[1];
    this.targetX = this.world.player.stats[0];
    this.targetY = this.world.player.stats[1];
    this.params[3] = 0;
    this.params[2] = 6;
    this.params[11] = 1;
    break;
   case 25:
    if (this.caster == this.world.player) {
     // A player caster first has stats[10] and stats[11] rebuilt; stats[21]=100 with stats[7]=30
     // gives 50+2+10=62 and 50+100+10=160.
     this.caster.stats[10] = (short) ((this.caster.stats[21] / 2) + (((this.caster.stats[21] * this.caster.stats[7]) / 1300) + (this.caster.stats[7] / 3)));
     this.caster.stats[11] = (short) ((this.caster.stats[21] / 2) + this.caster.stats[21] + (this.caster.stats[7] / 3));
     // The roll is scaled by (5+skill 13)/5, then raised by stats[8]/4000 of itself; 100 at level
     // 5 gives 200, and stats[8]=400 adds 20 for 220.
     this.stats[4] = (short) (((this.caster.stats[10] + this.world.random((this.caster.stats[11] - this.caster.stats[10]) + 1)) * (5 + this.world.player.skillTable[13][1])) / 5);
     this.stats[4] = (short) (this.stats[4] + ((this.stats[4] * this.world.player.stats[8]) / 4000));
    }
    else
     this.stats[4] = (short) (this.caster.stats[11] + ((this.world.random(this.caster.stats[11] - this.caster.stats[10])) << 1));
    this.stats[2] = 0;
    this.params[7] = 0;
    this.params[3] = 0;
    this.params[11] = 0;
    break;
   case 28:
    this.caster.stats[10] = (short) ((this.caster.stats[21] / 2) + (((this.caster.stats[21] * this.caster.stats[7]) / 1300) + (this.caster.stats[7] / 3)));
    this.caster.stats[11] = (short) ((this.caster.stats[21] / 2) + this.caster.stats[21] + (this.caster.stats[7] / 3));
    this.stats[2] = 1200;
    this.params[7] = 0;
    this.params[11] = 0;
    if (this.caster == this.world.player) {
     // The roll times (40 + skill 2) is halved, then doubled and raised by stats[8]/4000 of
     // itself; a roll of 100 at level 0 gives 2000, then 4000 plus the share.
     this.stats[4] = (short) (((this.caster.stats[10] + this.world.random((this.caster.stats[11] - this.caster.stats[10]) + 1)) * (40 + this.world.player.skillTable[2][1])) / 2);
     this.stats[4] = (short) ((this.stats[4] << 1) + ((this.stats[4] * this.world.player.stats[8]) / 4000));
    }
    else
     this.stats[4] = 100;
    break;
   case 80:
    this.stats[2] = 0;
    this.params[7] = 0;
    this.params[14] = 0; // Don't do block check
    break;
  }

  // The tile cell is cached in params[0..1] and refreshed in update whenever the effect moves.
  short[] tile = this.world.toCell(this.stats[0], this.stats[1], null, true);
  this.params[0] = (byte) tile[0];
  this.params[1] = (byte) tile[1];
 }

 /**
  * Each call does one of three things: it ends the effect when the last row loops with params[7]
  * set, it plays a stationary effect and tests its hitbox, or it moves a travelling effect one
  * step.
  */
 final void update() {
  // A finished effect drops its caster and requests a redraw on every call until it is replaced.
  if (this.params[3] == -1) {
   this.caster = null;
   this.world.dirtyFlags |= 2;
   return;
  }

  // wrapped is set when this call moved the frame index past the last frame back to 0.
  boolean wrapped = false;

  if (this.params[3] >= 0 && this.frames != null) {
   // With a low nibble of 2 or more, the frame moves every nibble*frameDelay calls; nibble 3 with
   // delay 2 is every 6th call. The mod 126 keeps the byte tick from passing 127.
   if ((this.frameFlags & 0xF) >= 2) {
    this.tick++;
    this.tick = (byte) (this.tick % 126);
    if ((this.tick % ((this.frameFlags & 0xF) * this.frameDelay)) == 0) {
     this.tick = 0;
     int length = this.frames[this.params[3]].length;
     if ((this.params[5] + 1) < length)
      this.params[5]++;
     else {
      this.params[5] = 0;
      wrapped = true;
     }
     // Kind 0 reloads frameDelay for the new frame.
     loadFrameData(this.params[3], this.params[5], 0);
     this.world.dirtyFlags |= 1;
    }
   }
   else {
    // With a nibble of 0 or 1, the frame moves on every call.
    int length = this.frames[this.params[3]].length;
    if ((this.params[5] + 1) < length)
     this.params[5]++;
    else {
     this.params[5] = 0;
     wrapped = true;
    }
    loadFrameData(this.params[3], this.params[5], 0);
    this.world.dirtyFlags |= 1;
   }
  }

  if ((this.params[3] == (this.frames.length - 1)) && (this.params[7] == 1)) {
   if (wrapped) {
    this.world.dirtyFlags |= 2;
    this.params[3] = -1;
   }
  }
  else if (this.stats[2] == 0) {
   if (wrapped) {
    // Each loop while caster flags[42] is positive spawns one more effect at the caster and uses
    // up one count.
    if (this.caster != null && (this.caster.flags[42] > 0)) {
     this.caster.flags[42]--;
     this.world.battle.addEffect(this.caster.stats[0], this.caster.stats[1], this.caster.flags[9], this.caster.skillTable[this.caster.flags[44]][3], 1, this.caster);
    }
    // Clearing active makes units that type 27 marked hittable again, since attackTarget skips
    // active targets.
    for (int n = 0; n < this.world.sprites.size(); n++) {
     final Unit unit = (Unit) this.world.sprites.elementAt(n);
     unit.active = false;
    }
    // Type 28 is not ended on a loop here.
    if (this.params[4] != 28) {
     this.world.dirtyFlags |= 2;
     this.params[3] = -1;
    }
   }
   else {
    // Screen shake is started on type 13 frame 7 (4 ticks) and type 11 frame 1 (6 ticks).
    if ((this.params[4] == 13) && (this.params[5] == 7)) {
     this.world.renderer.shakeAxes = 1;
     this.world.renderer.shakeTimer = 4;
    }
    else if ((this.params[4] == 11) && (this.params[5] == 1)) {
     this.world.renderer.shakeAxes = 1;
     this.world.renderer.shakeTimer = 6;
    }
    // Kind 1 returns 2 only when the frame has a hitbox, so bit 1 means a hitbox to test. Type 80
    // and params[14]==0 skip the test.
    if ((this.params[4] != 80) && (this.params[14] == 1) && (((this.loadFrameData(this.params[3], this.params[5], 1) >> 1) & 1) == 1)) {
     // The hitBox offsets move with the position; offsets -10,-20,10,0 at (100,50) give the rect
     // (90,30)-(110,50).
     final short[] rect = new short[] { (short) (this.hitBox[0] + this.stats[0]), (short) (this.hitBox[1] + this.stats[1]), (short) (this.hitBox[2] + this.stats[0]), (short) (this.hitBox[3] + this.stats[1]) };
     for (int n = 0; n < this.world.sprites.size(); n++) {
      final Unit unit = (Unit) this.world.sprites.elementAt(n);
      if (unit.inRange && !unit.isInactive(true) && ((unit.flags[13] == 1) ? 1 : 0) != this.params[12] && (unit.flags[41] != this.params[13]) && unit.isOverlapping(rect) && (unit.frames != null)) {
       attackTarget(unit, this.caster);
       // The unit is tagged with the missile id so later frames of this missile skip it. This
       // overwrites the tag that applyDamage set from the caster's side.
       unit.flags[41] = this.params[13];
      }
     }
    }
   }
  }
  else {
   // Travel ends when the summed step speeds reach distance.
   if (this.stats[3] >= this.stats[2]) {
    this.params[3] = -1;
    return;
   }

   // The mode is passed to findUnitAt: 3 normally, 1 for type 23.
   int mode = 3;
   short[] cell;

   if (this.params[4] == 23) {
    // Type 23 moves along the start-to-player line.
    cell = Unit.interpolatePoint(this.startX, this.startY, this.targetX, this.targetY, this.stats[0], this.stats[1], 8);
    mode = 1;
   }
   else
    cell = this.world.stepPosition(this.stats[0], this.stats[1], this.params[2], this.params[8]);
   // Every step adds the speed to travel_distance: 1200 at speed 6 allows 200 steps, 72 at speed 8
   // nine.
   this.stats[3] += this.params[2];

   final short x = cell[0];
   final short y = cell[1];

   final Unit unit = this.world.findUnitAt(x, y, this.caster, true, this, mode);

   // When any unit is found the effect does not move; another unit is attacked, and finding the
   // caster itself ends the effect.
   if (unit != null && unit != this.caster)
    this.attackTarget(unit, this.caster);
   else if (unit != null)
    this.params[3] = -1;

   // Only with no unit in the way does the effect move and refresh its cached tile cell.
   if (unit == null) {
    this.stats[0] = x;
    this.stats[1] = y;
    cell = this.world.toCell(this.stats[0], this.stats[1], null, true);
    this.params[0] = (byte) cell[0];
    this.params[1] = (byte) cell[1];
    this.world.dirtyFlags |= 2;
   }
  }
 }

 /**
  * Filters out targets that cannot be hit, then handles the effect type. Types that return stay
  * alive to hit other units, and types that break reach the final line and end the effect.
  */
 private void attackTarget(final Unit target, final Unit actor) {
  if (target == null)
   return;
  // A player with spawnMode above 0 cannot be hit.
  if ((this.world.player.spawnMode > 0) && (target == this.world.player))
   return;
  if ((target.flags[10] == 17) ||
    ((target.flags[10] == 16) && (target != this.world.player)) ||
    (target.flags[10] == 31) ||
    (target.flags[10] == 27) ||
    (target.flags[10] == 28) ||
    (target.flags[10] == 39))
   return;
  // Targets marked active, such as by type 27, are skipped until update clears the mark.
  if (target.active)
   return;

  final byte[] dirs = new byte[5];
  // dirs is filled from the caster's position, and dirs[4] is used as the hit direction.
  target.chooseDirection(dirs, this.caster.stats[0], this.caster.stats[1]);

  switch (this.params[4]) {
   case 3:
   case 40:
    applyDamage(target, dirs[4], (short) 0, actor);
    return;
   case 21:
   case 25:
   case 34:
   case 36:
   case 37:
   case 38:
   case 39:
    // These types do nothing to ranged targets and stay alive.
    if (target.ranged)
     return;
    applyDamage(target, dirs[4], (short) 0, actor);
    return;
   case 22:
   case 23:
   case 28:
    if (target.ranged)
     return;
    applyDamage(target, dirs[4], (short) 0, actor);
    break;
   case 27:
    // arg 1 makes a player hit skip the target's stats[12] percent cut.
    target.active = true;
    applyDamage(target, dirs[4], (short) 1, actor);
    break;
   case 19:
    // Type 19 sets its damage from player flags[5]; a value of 3 gives 130.
    this.stats[4] = (short) ((10 * this.world.player.flags[5]) + 100);
    applyDamage(target, dirs[4], (short) 0, actor);
    return;
   case 30:
    // Type 30 uses 5*flags[5]+20, so 3 gives 35.
    this.stats[4] = (short) ((5 * this.world.player.flags[5]) + 20);
    applyDamage(target, dirs[4], (short) 0, actor);
    return;
   // Type 80 ends without dealing damage.
   case 80:
    break;
   default:
    return;
  }

  this.params[3] = -1;
 }

 /**
  * A finished effect draws nothing. The world position is moved by viewport[6..7], and the frame
  * index is clamped to the row's last frame.
  */
 final void render(final Graphics graphics, final short[] clip) {
  if (this.params[3] < 0) return;

  final int x = this.stats[0] + this.world.viewport[6];
  final int y = this.stats[1] + this.world.viewport[7];

  this.world.assets.drawFrame(graphics, this.frames[this.params[3]], x, y, Assets.clampIndex(this.params[5], (this.frames[this.params[3]].length - 1)), -1, clip, Assets.screenWidth, Assets.screenHeight);
 }

 /**
  * Reads frame data of the given kind from the sprite info: 0 is the delay, 1 the hitbox and 2
  * auxData. It returns 1, 2 or 4 when that data was loaded and 0 when it was not.
  */
 private int loadFrameData(final int row, final int frame, final int kind) {
  // These are reset first, so a frame without data leaves no stale hitbox behind, nor, when the
  // delay is read, a stale delay.
  this.hitBox[3] = this.hitBox[2] = this.hitBox[1] = this.hitBox[0] = 0;
  if (kind == 0)
   this.frameDelay = 1;

  // An info value of -1 means the frame has no data, so only the resets above apply.
  final int info = this.world.assets.spriteOf(this.frames[row][frame]);

  if (info == -1) return 0;

  switch (kind) {
   case 0:
    // Bits 26-29 hold the delay.
    this.frameDelay = (byte) ((info >> 26) & 0xF);
    return 1;
   case 1:
    // Bits 13-25 index the packed hitbox word, and 0 means the frame has none.
    final int rect = this.world.assets.frameValue((info >> 13) & 8191);
    if (rect != 0) {
     // Each byte is stored with 128 added, and subtracting it in byte arithmetic restores the
     // signed offset; a stored 138 gives 10 and 118 gives -10.
     this.hitBox[0] = (byte) ((byte) (rect >>> 24) - 128);
     this.hitBox[1] = (byte) ((byte) (rect >> 16) - 128);
     this.hitBox[2] = (byte) ((byte) (rect >> 8) - 128);
     this.hitBox[3] = (byte) ((byte) rect - 128);
     return 2;
    }
    break;
   case 2:
    // Bits 0-12 index the auxData word, which is packed the same way.
    final int aux = this.world.assets.frameValue(info & 8191);
    if (aux != 0) {
     this.auxData[0] = (byte) ((byte) (aux >>> 24) - 128);
     this.auxData[1] = (byte) ((byte) (aux >> 16) - 128);
     this.auxData[2] = (byte) ((byte) (aux >> 8) - 128);
     this.auxData[3] = (byte) ((byte) aux - 128);
     return 4;
    }
    break;
  }

  return 0;
 }

 /**
  * Computes the hit in target.stats[13] (critical roll, defences, bonuses, clamp), subtracts it
  * from hitPoints[0], then updates reactions, combo and alert state.
  */
 private void applyDamage(final Unit target, final byte direction, final short arg, final Unit actor) {
  target.flags[41] = this.caster.flags[13];

  // A critical hit sets scale 20, which doubles the final value at the scale step; tier 5 with
  // stats[8] 100 gives a threshold of 10 before timers and bonus.
  int value = this.world.random(100);
  int bonus = 0;
  // This applies only when equipSlots[0][4] is a positive multiple of 3. A value of 6 adds (2+1)*5 =
  // 15 points of crit chance.
  if (target != this.world.player && this.world.player.equipSlots[0][4] % 3 == 0 && this.world.player.equipSlots[0][4] > 0) {
   bonus = (this.world.player.equipSlots[0][4] / 3 + 1) * 5;
  }

  final int scale;
  if (value < (actor.tier + (actor.stats[8] / 20) + actor.effectTimers[0] + bonus))
   scale = 20;
  else
   scale = 10;

  target.effectTimers[11] = 0;
  // A non-player attacker: the damage minus target stats[9]/5, cut by (stats[8]+stats[12])/1000 of
  // itself, then cut by twice skill 0 percent. 100 with stats[9]=50 and a sum of 100 gives 81, and
  // level 5 gives 73.
  if (actor != this.world.player) {
   target.stats[13] = (short) (this.stats[4] - (target.stats[9] / 5) - ((this.stats[4] - (target.stats[9] / 5)) * (target.stats[8] + target.stats[12]) / 1000));
   target.stats[13] = (short) (target.stats[13] - ((target.stats[13] << 1) * this.world.player.skillTable[0][1] / 100));
  }
  else {
   // A player attacker: the target's stats[12] is a percent cut unless arg is 1, then twice skill
   // 3 percent is added.
   if (arg != 1)
    target.stats[13] = (short) (this.stats[4] - (this.stats[4] * target.stats[12] / 100));
   else
    target.stats[13] = this.stats[4];
   target.stats[13] = (short) (target.stats[13] + ((target.stats[13] << 1) * this.world.player.skillTable[3][1] / 100));

   // When equipSlots[0][4] mod 3 is 1, (n/3+2)*5 percent is added; n=4 adds 15 percent.
   if (this.world.player.equipSlots[0][4] % 3 == 1) {
    target.stats[13] += (short) (target.stats[13] * (this.world.player.equipSlots[0][4] / 3 + 2) * 5 / 100);
   }
   // Each bonusTable row applies when its column 1 is 1, adding twice its column 0 percent for the
   // target groups in bits 4-9 of typeCode. Row 4 applies to every group.
   if (this.world.bonusTable[0][1] == 1 && (((target.typeCode >> 4) & 63) == 2 || ((target.typeCode >> 4) & 63) >= 4 && ((target.typeCode >> 4) & 63) <= 7 || ((target.typeCode >> 4) & 63) == 22)) {
    target.stats[13] += (short) (((target.stats[13] << 1) * this.world.bonusTable[0][0]) / 100);
   }
   if (this.world.bonusTable[1][1] == 1 && (((target.typeCode >> 4) & 63) == 20 || ((target.typeCode >> 4) & 63) == 21)) {
    target.stats[13] += (short) (((target.stats[13] << 1) * this.world.bonusTable[1][0]) / 100);
   }
   if (this.world.bonusTable[2][1] == 1 && (((target.typeCode >> 4) & 63) == 12 || ((target.typeCode >> 4) & 63) == 13)) {
    target.stats[13] += (short) (((target.stats[13] << 1) * this.world.bonusTable[2][0]) / 100);
   }
   if (this.world.bonusTable[4][1] == 1) {
    target.stats[13] += (short) (((target.stats[13] << 1) * this.world.bonusTable[4][0]) / 100);
   }
  }
  target.stats[13] = (short) ((target.stats[13] * scale) / 10);

  // The floating text holds the value, the length of element 1 of the large font on a crit or the
  // small font otherwise, and the scale.
  target.floatingTexts.addElement(new short[] { target.stats[13], (short) ((scale > 10) ? ((short[]) this.world.assets.fontLarge.elementAt(1)).length : ((short[]) this.world.assets.fontSmall.elementAt(1)).length), (short) scale });

  if (target.flags[10] == 11) {
   target.flags[21] = target.flags[31];
   target.flags[22] = target.flags[32];
  }

  // Each hit on a non-player adds to the combo and restarts its timer at 20.
  if (target != this.world.player) {
   this.world.player.comboCount++;
   this.world.player.comboTimer = 20;
  }

  // Units whose flags[10] is not one of these get a hit reaction, and their pending repeat count
  // flags[42] is cleared.
  if((target.flags[10] != 18) &&
        (target.flags[10] != 19) &&
        (target.flags[10] != 20) &&
        (target.flags[10] != 21) &&
        (target.flags[10] != 22) &&
        (target.flags[10] != 23) &&
        (target.flags[10] != 24) &&
        (target.flags[10] != 25) &&
        (target.flags[10] != 69) &&
        (target.flags[10] != 76) &&
        (target.flags[10] != 32) &&
        (target.flags[10] != 45)) {
   target.setAction(direction, direction, 8);
   target.flags[42] = 0;
  }

  if (target.stats[13] > 9999)
   target.stats[13] = 9999;
  else if (target.stats[13] < 0)
   target.stats[13] = 0;

  if (target.flags[39] == 1)
   target.flags[39] = 2;

  // On level 45, targets with flags[13]==1 take a third of the damage.
  if (this.world.levelId == 45 && target.flags[13] == 1)
   target.hitPoints[0] -= target.stats[13] / 3;
  else
   target.hitPoints[0] -= target.stats[13];

  // At zero or fewer points hitPoints[0] is floored at 0, and the reaction is set even for units
  // excluded above.
  if (target.hitPoints[0] <= 0) {
   target.hitPoints[0] = 0;
   target.flags[42] = 0;
   target.setAction(direction, direction, 8);
  }

  if (scale > 10) {
   target.flags[43] = 6;
   target.flags[45] = 4;
  }
  else {
   target.flags[43] = 5;
   target.flags[45] = 0;
  }

  // The first hit on any target with flags[13] above 1 sets world.alerted and copies its points,
  // flags and name into the player's alert fields. Later hits on the same flags[13] refresh only
  // the timer and hitPoints[0].
  if (target.flags[13] > 1) {
   if (!this.world.alerted) {
    this.world.alerted = true;
    this.world.player.alertTimer = 30;
    this.world.player.alertValues[0] = target.hitPoints[1];
    this.world.player.alertValues[1] = target.hitPoints[0];
    this.world.player.alertValues[2] = target.flags[5];
    this.world.player.alertValues[3] = target.flags[13];
    this.world.player.alertValues[4] = target.flags[24];
    final String[] text = { "" };
    Assets.getField(this.world.assets.unitDefs, target.templateId, 0, 0, text, false);
    this.world.player.alertText = text[0];
   }
   else if (target.flags[13] == this.world.player.alertValues[3]) {
    this.world.player.alertTimer = 30;
    this.world.player.alertValues[1] = target.hitPoints[0];
   }
  }
 }
}

/*
 * Runs battle-side game logic on the shared GameCanvas: pooled visual effects, the ride ability
 * toggle, loot drops, bag counting, and the script commands that move, spawn, animate and
 * configure units and quests. Effects live in effectPool. insertSorted keeps them ascending by
 * stats[1], and they are recycled by marking params[3] negative rather than being removed.
 * rollDrop queues loot as short[5] records in pending, and useAbility collects the records near
 * the player when it leaves riding mode. The static riding flag is set, cleared and read by both
 * useAbility and executeAction to choose the player's action. handleCommand and executeAction turn
 * a target id into the first framed NPC with that flags[13], or into the player for id 1, then
 * dispatch on a command code; updateTargets matches NPCs by their flags[8] tag instead.
 */
package jdev;

import java.util.Vector;

public final class BattleController {
  private Assets assets;
  private GameCanvas game;
  /**
   * Effects sorted ascending by stats[1]; a negative params[3] marks a free entry that addEffect
   * reuses. The constructor leaves this null, so it must be assigned before addEffect or
   * executeAction use it.
   */
  protected Vector effectPool;
  /**
   * Queued drops, each a short[5]: item id, pixel x, pixel y, item type, count. rollDrop appends
   * them, and useAbility removes the ones the player overlaps on dismount.
   */
  protected Vector pending;
  // offsets: here, down, right, up, left
  protected byte[][] directions;
  /**
   * Starts false. useAbility flips it, executeAction command 4 with action 11 sets it, and command
   * 6 with target 2 and first 9 clears it.
   */
  static boolean riding = false;

  public BattleController(GameCanvas game) {
    this.pending = new Vector();
    // Index 0 is a zero-filled pair, the offset for the unit's own cell.
    byte[][] p = new byte[5][];
    p[0] = new byte[2];
    p[1] = new byte[]{0, 1};
    p[2] = new byte[]{1, 0};
    p[3] = new byte[]{0, -1};
    p[4] = new byte[]{-1, 0};
    this.directions = p;
    this.game = game;
    // assets is read from the game once here, so a later replacement of game.assets is not seen by
    // this controller.
    this.assets = game.assets;
  }

  /**
   * An effect whose params[3] is negative is a free slot. It is taken out and re-inserted after setup
   * so the list stays sorted by stats[1].
   */
  protected final void addEffect(int x, int y, int direction, int kind, int spell, Unit caster) {
    // The template slot is the first assetIds[1] entry whose props bits 4 to 9 equal kind; with no
    // match, slot stays 0 and the first template is used. Example: props 0x2A3 shifted right by 4
    // and masked with 63 is 42, so it matches kind 42.
    int slot = 0;
    for(int cnt = 0; cnt < this.game.assetIds[1].length; ++cnt) {
      if((this.assets.props[this.game.assetIds[1][cnt]] >> 4 & 63) == kind) {
        slot = cnt;
        break;
      }
    }

    boolean found = false;
    // Only the first free effect is reused, and its last setup argument is cnt, the position it
    // held before removal.
    for(int cnt = 0; cnt < this.effectPool.size(); ++cnt) {
      Effect action;
      if((action = (Effect)this.effectPool.elementAt(cnt)).params[3] >= 0) continue;
      this.effectPool.removeElementAt(cnt);
      found = true;
      short idx = this.game.assetIds[1][slot];
      // insertSorted refuses an effect whose params[3] is still negative after setup, and such an
      // effect then stays out of the pool.
      action.setup(x, y, this.assets.frames[idx], this.assets.props[idx], kind, direction, spell, caster, cnt);
      this.insertSorted(action, true);
      break;
    }

    // With no free entry a new Effect is created, so the pool grows by one; it receives size + 1
    // as its last setup argument.
    if(!found) {
      Effect action = new Effect(this.game);
      short idx = this.game.assetIds[1][slot];
      action.setup(x, y, this.assets.frames[idx], this.assets.props[idx], kind, direction, spell, caster, this.effectPool.size() + 1);
      this.insertSorted(action, true);
    }

  }

  public final void useAbility(byte dir) {
    this.game.tempValue(2, 0, false);
    // && binds tighter than ||, so the stage and riding checks apply only to scene 43. The other
    // listed scenes always block the ability.
    if(this.game.levelId > 0 && this.game.levelId < 13 || this.game.levelId == 46 || this.game.levelId ==
      31 || this.game.levelId == 33 || this.game.levelId == 26 || this.game.levelId == 27 || this
        .game.levelId == 28 || this.game.levelId == 34 || this.game.levelId == 35 || this.game.levelId ==
        36 || this.game.levelId == 42 || this.game.levelId == 45 || this.game.levelId == 43 && this
        .game.stage != 3 && !riding) {
      // Shows a message and leaves riding and the player's action unchanged.
      Dialogs.getInstance(this.game).show("Hoàn cảnh đặc thù không thể sử dụng tọa kỹ được", null, 2);
    } else if(this.game.player.flags[10] != 6 && this.game.player.flags[10] != 9) {
      // flags[6] is zeroed on both the mount and dismount paths.
      this.game.player.flags[6] = 0;
      // riding is static, so the toggle state is shared by every controller and survives a new
      // instance. The first call enters action 12, and the second leaves it.
      if(riding) {
        // stepPosition gets the cell ahead from the player's pixel position stats[0], stats[1] and
        // the values in flags[22] and flags[9].
        short[] next = this.game.stepPosition(this.game.player.stats[0], this.game.player.stats[1],
          this.game.player.flags[22], this.game.player.flags[9]);
        // a unit in the way keeps the current state
        if(this.game.findUnitAt(next[0], next[1], this.game.player, true, null, 3) != null) {
          // Returning here skips the riding flip at the end, so the player stays mounted.
          return;
        }
        this.game.player.busy = false;
        // flags[22] is restored from flags[32] before the action drops back to 0.
        this.game.player.flags[22] = this.game.player.flags[32];
        this.game.player.setAction(dir, dir, 0);

        // Each pending drop spans 7 pixels either way from its point; for example, a drop at (100,
        // 60) gives the area {93, 53, 107, 67}. A drop is removed only when addItem accepts it,
        // and i-- keeps the loop on the element that shifted down.
        for(int i = 0; i < this.pending.size(); ++i) {
          short[] drop = (short[])this.pending.elementAt(i);
          short[] area = {(short)(drop[1] - 7), (short)(drop[2] - 7), (short)(drop[1] + 7),
            (short)(drop[2] + 7)};
          if(this.game.player.isOverlapping(area) && this.game.player.addItem(drop[0], drop[3], drop[4], true)) {
            this.pending.removeElementAt(i--);
          }
        }
      } else {
        this.game.player.busy = false;
        this.game.player.setAction(dir, dir, 12);
      }

      // Both branches reach this line, so each call that gets this far alternates between mount
      // and dismount.
      riding = !riding;
    }

  }

  /**
   * Returns false when the player cannot use a skill, even if unit is another unit, or when unit's
   * current action in flags[10] is not 0, 1, 4 or 7.
   */
  public final boolean applyEffect(Unit unit, byte[] data, byte dir) {
    if(!this.game.player.canUseSkill()) {
      return false;
    } else if(unit.flags[10] != 0 && unit.flags[10] != 1 && unit.flags[10] != 4 && unit.flags[10] != 7) {
      return false;
    } else {
      // data[3] picks the new action; for example, 13 gives action 15 and 28 gives 25. Codes
      // without a case leave the action unchanged but still return true.
      switch(data[3]) {
        case 9:
          unit.setAction(dir, dir, 31);
          break;
        case 10:
          unit.setAction(dir, dir, 26);
          break;
        case 11:
          unit.setAction(dir, dir, 19);
          break;
        case 12:
          unit.setAction(dir, dir, 20);
          break;
        case 13:
          unit.setAction(dir, dir, 15);
          break;
        case 14:
          unit.setAction(dir, dir, 16);
          break;
        case 15:
          unit.setAction(dir, dir, 18);
          break;
        case 16:
          unit.setAction(dir, dir, 22);
          break;
        case 17:
          unit.setAction(dir, dir, 21);
          break;
        case 18:
          unit.setAction(dir, dir, 23);
          break;
        case 19:
          unit.setAction(dir, dir, 27);
          break;
        case 20:
          unit.setAction(dir, dir, 24);
          break;
        case 21:
          unit.setAction(dir, dir, 69);
          break;
        case 22:
          unit.setAction(dir, dir, 6);
          break;
        case 28:
          unit.setAction(dir, dir, 25);
          break;
      }

      return true;
    }
  }

  // keeps effects ordered by stats[1] using a binary search
  private boolean insertSorted(Effect action, boolean keepOrder) {
    // A free effect is never added, and the call reports false.
    if(action.params[3] < 0) {
      return false;
    } else {
      if(this.effectPool.size() == 0) {
        this.effectPool.addElement(action);
      } else {
        // A key at or below the first element goes to the front, a key at or above the last goes
        // to the end, and any key in between uses the search.
        short key = action.stats[1];
        int low = 0;
        int high = this.effectPool.size() - 1;
        int mid = (high + 0) / 2;
        if(key <= ((Effect)this.effectPool.elementAt(0)).stats[1]) {
          this.effectPool.insertElementAt(action, 0);
        } else if(key < ((Effect)this.effectPool.elementAt(high)).stats[1]) {
          // The loop keeps pool[low] below key and pool[high] above it until the two are adjacent,
          // then inserts between them. Example with keys 10, 20, 30, 40 and key 25: mid 1 sets low
          // to 1, mid 2 sets high to 2, and 25 lands at index 2.
          while(high - low > 1) {
            short current = ((Effect)this.effectPool.elementAt(mid)).stats[1];
            // On an exact match the new effect goes right after the matched element, which need
            // not come after every equal key.
            if(key == current) {
              low = mid;
              break;
            }

            if(key > current) {
              low = mid;
            } else {
              high = mid;
            }

            mid = (low + high) / 2;
          }

          this.effectPool.insertElementAt(action, low + 1);
          return true;
        } else {
          this.effectPool.insertElementAt(action, high + 1);
        }
      }

      return true;
    }
  }

  /**
   * Maps kinds 0, 3 and 10 to 1 and every other kind to 0.
   */
  static byte classify(byte kind) {
    switch(kind) {
      case 0:
      case 3:
      case 10:
        return 1;
      default:
        return 0;
    }
  }

  final void rollDrop(Unit unit) {
    // dropped counts the drops queued and also selects the directions row for the target cell.
    byte dropped = 0;
    short[] pos = new short[2];
    if(unit.flags[24] != 3) {
      this.game.random(50);
    }

    // pass <= 0 lets the loop run once, and continue ends it, so each call queues at most one
    // drop, always on the unit's own cell through directions[0].
    for(int pass = 0; pass <= 0 && dropped < 5; ++pass) {
      int roll = this.game.random(100);
      int tx = unit.flags[0] + this.directions[dropped][0];
      int ty = unit.flags[1] + this.directions[dropped][1];
      // tileMap is indexed by row y, then column x; a cell off the map yields no drop.
      if(tx >= 0 && tx < this.game.tileMap[0].length && ty >= 0 && ty < this.game.tileMap.length) {
        // terrain is the extracted field doubled, so terrain >= 2 means a nonzero field, and
        // tileAttrs is then read at an odd index. For example, field 3 gives terrain 6 and reads
        // tileAttrs[5].
        int terrain = (this.game.tileMap[ty][tx] >> this.game.mapParams[1] & this.game.tileMasks[0]) << 1;
        int objIdx = this.game.tileMap[ty][tx] >> this.game.mapParams[2] & this.game.tileMasks[1];
        // objIdx is 1-based into assetIds[0], and 0 means no object. A drop needs no object of
        // kind 10 and an attribute whose low 4 bits are zero.
        if((objIdx <= 0 || (this.assets.props[this.game.assetIds[0][objIdx - 1]] >> 4 & 63) != 10)
          && terrain >= 2 && (this.game.tileAttrs[terrain - 1] & 15) == 0) {
          short[] drop = new short[5];
          // Roll bands: up to 25 uses flags[14] for type 4, 26 to 40 flags[15], 41 to 45
          // flags[16], 46 to 85 flags[17], 86 to 95 flags[18], and above that flags[19]. A source
          // of 0 or less gives no drop.
          if(roll <= 25) {
            if(unit.flags[14] <= 0) {
              continue;
            }

            drop[3] = 4;
            // Type 4 uses a scaled amount instead of a 1-based id; flags[14] of 5 and a roll of 20
            // give (5 + 20) * 10 = 250.
            drop[0] = (short)((unit.flags[14] + roll) * 10);
          } else if(roll <= 40) {
            if(unit.flags[15] <= 0) {
              continue;
            }

            // Type depends on the id. Below equipCount + 1 gives type 0, below 128 gives type 6,
            // and anything else gives type 7.
            if(unit.flags[15] < this.game.player.equipCount + 1) {
              this.game.random(100);
              drop[3] = 0;
            } else if(unit.flags[15] < 128) {
              drop[3] = 6;
            } else {
              drop[3] = 7;
            }

            // The flags hold ids plus one, so 0 can mean none; flags[15] of 3 drops id 2.
            drop[0] = (short)(unit.flags[15] - 1);
          } else if(roll <= 45) {
            if(unit.flags[16] <= 0) {
              continue;
            }

            if(unit.flags[16] < this.game.player.equipCount + 1) {
              this.game.random(100);
              drop[3] = 0;
            } else if(unit.flags[16] < 128) {
              drop[3] = 6;
            } else {
              drop[3] = 7;
            }

            drop[0] = (short)(unit.flags[16] - 1);
          } else if(roll <= 85) {
            if(unit.flags[17] <= 0) {
              continue;
            }

            drop[3] = 5;
            drop[0] = (short)(unit.flags[17] - 1);
          } else if(roll <= 95) {
            if(unit.flags[18] <= 0) {
              continue;
            }

            drop[3] = 5;
            drop[0] = (short)(unit.flags[18] - 1);
          } else {
            if(unit.flags[19] <= 0) {
              continue;
            }

            drop[3] = 5;
            drop[0] = (short)(unit.flags[19] - 1);
          }

          ++dropped;
          // pos receives the cell's pixel point, and the count is fixed at 1.
          this.game.cellToPixel(tx, ty, pos);
          drop[1] = pos[0];
          drop[2] = pos[1];
          drop[4] = 1;
          this.pending.addElement(drop);
        }
      }
    }

  }

  /**
   * For types above 7, only a stack going from empty to non-empty or back changes bagCount.
   * Other types change it on every call, and a delta of 0 counts as a decrease.
   */
  final boolean adjustBagCount(int itemId, int itemType, int delta, boolean force) {
    if(itemType > 7) {
      if(delta > 0) {
        // The stack amount is tested as the value before delta is applied. Example: a stack of 3
        // with delta -3 reaches 0 and decreases bagCount, while delta -2 leaves 1 and does not.
        if(this.game.player.itemStacks[itemId][2] <= 0) {
          this.game.player.bagCount++;
        }
      } else if(delta < 0 && this.game.player.itemStacks[itemId][2] + delta <= 0) {
        this.game.player.bagCount--;
      }
    } else if(delta > 0) {
      this.game.player.bagCount++;
    } else {
      this.game.player.bagCount--;
    }

    // Without force, the count is clamped to bagCapacity and false reports the clamp. With force,
    // it may exceed the limit.
    if(this.game.player.bagCount > this.game.player.bagCapacity && !force) {
      this.game.player.bagCount = this.game.player.bagCapacity;
      return false;
    } else {
      return true;
    }
  }

  final void refreshPanels(int panel) {
    // Only panel 2 has any effect: two getField calls on skillDefs with row 2 and fields 8 and 2.
    if(panel == 2) {
      Assets.getField(this.game.assets.skillDefs, panel, 8, 0, null, false);
      Assets.getField(this.game.assets.skillDefs, panel, 2, 0, null, false);
    }

  }

  final void handleCommand(int target, int command, byte first, byte second) {
    Unit unit = null;
    // A target above 1 matches the first NPC with frames whose flags[13] equals target, 1 means
    // the player, and 0 or less leaves unit null. Commands 2 and 3 need a resolved unit.
    if(target > 1) {
      for(int i = 0; i < this.game.npcs.size(); ++i) {
        if(((Unit)this.game.npcs.elementAt(i)).frames != null && ((Unit)this.game.npcs.elementAt(i)).flags[13] == target) {
          unit = (Unit)this.game.npcs.elementAt(i);
          break;
        }
      }
    } else if(target == 1) {
      unit = this.game.player;
    }

    switch(command) {
      case 0:
        // Command 0 moves the player: flags[0] and flags[1] take the cell, and stats takes its
        // pixel point.
        this.game.player.flags[0] = first;
        this.game.player.flags[1] = second;
        this.game.cellToPixel(first, second, this.game.player.stats);
        break;
      case 1:
        Unit created = new Unit(this.game);
        // Here target is an index into assetIds[1], not a unit id.
        short templateId = this.game.assetIds[1][target];
        int prop = this.assets.props[templateId];
        short[][] frames;
        // Full arrays are used only when the template has frames and its kind is not 50.
        if((frames = this.assets.frames[templateId]) != null && (prop >> 4 & 63) != 50) {
          created.initArrays(true);
        } else {
          created.initArrays(false);
        }

        // The new unit starts at pixel 0, 0. second becomes its flags[8] tag and first becomes its
        // flags[13] id, which is the id later lookups match.
        created.initOnMap(0, 0, frames, prop, 0, templateId);
        this.game.npcs.addElement(created);
        created.flags[8] = second;
        created.flags[13] = first;
        break;
      case 2:
        // Both flags[0..1] and flags[2..3] take the new cell.
        unit.flags[2] = first;
        unit.flags[0] = first;
        unit.flags[3] = second;
        unit.flags[1] = second;
        this.game.cellToPixel(first, second, unit.stats);
        break;
      case 3:
        // Loads template data, then resets the unit to action 0 facing 0.
        unit.loadTemplate(first, second, false);
        unit.setAction(0, 0, 0);
    }

  }

  final void executeAction(int target, int command, byte first, byte second) {
    Unit unit = null;
    if(target > 1) {
      for(int i = 0; i < this.game.npcs.size(); ++i) {
        if(((Unit)this.game.npcs.elementAt(i)).frames != null && ((Unit)this.game.npcs.elementAt(i)).flags[13] == target) {
          unit = (Unit)this.game.npcs.elementAt(i);
          break;
        }
      }
    } else if(target == 1) {
      unit = this.game.player;
    }

    switch(command) {
      case 0:
        // Command 0 needs a resolved unit. A player in action 12, the mounted action, is marked
        // retreating before routeTo.
        if(unit.flags[13] == 1 && unit.flags[10] == 12) {
          this.game.player.retreating = true;
        }

        this.game.scriptActive = true;
        this.game.interpreter.routeTo(unit, first, second);
        return;
      case 1:
        this.game.scriptActive = true;
        // For an NPC target, npcScriptActive and the unit's needsRefresh are set; the idle branch
        // below clears them again.
        if(target > 1) {
          this.game.npcScriptActive = true;
          unit.needsRefresh = true;
        }

        // run frames until no unit is still moving
        while(true) {
          // Each pass counts a tick and lets endTurn advance. The loop has no other exit than the
          // pass where no framed NPC and not the player has waypoints or action 1.
          ++this.game.ticks[0];
          boolean busy = false;

          for(int i = 0; i < this.game.npcs.size(); ++i) {
            Unit npc;
            if((npc = (Unit)this.game.npcs.elementAt(i)).frames != null && (npc.waypoints.size() != 0 || npc.flags[10] == 1)) {
              busy = true;
              break;
            }
          }

          if(this.game.player.waypoints.size() == 0) {
            if(this.game.player.flags[10] == 1) {
              busy = true;
            }
          } else {
            busy = true;
          }

          if(!busy) {
            for(int i = 0; i < this.game.npcs.size(); ++i) {
              Unit npc;
              if((npc = (Unit)this.game.npcs.elementAt(i)).frames != null) {
                npc.needsRefresh = false;
              }
            }

            this.game.player.needsRefresh = false;
            this.game.player.retreating = false;
            // Bit 2 of dirtyFlags is set, and after a sleep of 50 the screen is flushed and both
            // script flags are cleared.
            this.game.dirtyFlags |= 2;
            Assets.sleep(50);
            this.assets.flush();
            this.game.npcScriptActive = false;
            this.game.scriptActive = false;
            return;
          }

          this.game.interpreter.endTurn(false, false);
        }
      case 2:
        // With no resolved unit, command 2 does nothing.
        if(unit != null) {
          this.game.scriptActive = true;
          this.game.actionActive = true;
          unit.actionDone = false;
          // For the player, the action given by the script is replaced by 12 or 0 to match the
          // riding toggle.
          if(unit.flags[13] == 1) {
            second = riding ? (byte)12 : (byte)0;
          }

          unit.setAction(first, first, second);

          // wait until the action ends and all pending actions are done
          boolean idle = false;
          // The condition reads as (still in action second and not done) or not idle. idle starts
          // false, so one pass always runs, and the loop keeps going while any effect is live.
          // Free entries (params[3] of -1) and those with params[4] of 28 are ignored.
          while(unit.flags[10] == second && !unit.actionDone || !idle) {
            idle = true;

            for(int i = 0; i < this.effectPool.size(); ++i) {
              if(((Effect)this.effectPool.elementAt(i)).params[3] != -1 && ((Effect)this.effectPool.elementAt(i)).params[4] != 28) {
                idle = false;
                break;
              }
            }

            this.game.interpreter.endTurn(true, false);
          }

          this.game.actionActive = false;
          this.game.scriptActive = false;
          unit.actionDone = false;
          Assets.sleep(20);
          this.assets.flush();
          return;
        }
        break;
      case 3:
        short[] pos = new short[2];
        this.game.cellToPixel(first, second, pos);
        // target is passed as the kind, with spell 80 and no caster.
        this.addEffect(pos[0], pos[1], 0, target, 80, null);
        return;
      case 4:
        if(unit != null) {
          // Command 4 sets the action without waiting; if the unit ends up in action 5, flags[46]
          // becomes 4.
          unit.setAction(first, first, second);
          if(second == 11) {
            // Action 11 sets riding so the next useAbility call takes the exit branch.
            riding = true;
          }

          unit.actionDone = false;
          if(unit.flags[10] == 5) {
            unit.flags[46] = 4;
            return;
          }
        }
        break;
      case 5:
        // Target 0 controls shaking: first of 1 starts a 30000 timer and any other value stops it,
        // and second sets the axes in both cases.
        if(target == 0) {
          if(first == 1) {
            this.game.renderer.shakeTimer = 30000;
            this.game.renderer.shakeAxes = second;
          } else {
            this.game.renderer.shakeTimer = 0;
            this.game.renderer.shakeAxes = second;
          }
        }

        if(target == 1) {
          if(first == 1) {
            this.game.renderer.blackout = true;
          } else {
            this.game.renderer.blackout = false;
          }
        }

        if(target == 2 && first == 1) {
          this.game.renderer.tintPercent = 0;

          // The tint steps through 0, 10, up to 90, flushing at each step, so it never reaches 100
          // before tinting is switched off.
          for(int level = 0; level < 100; level += 10) {
            this.game.renderer.tintPercent = level;
            MapRenderer.tintEnabled = true;
            this.game.dirtyFlags |= 1;
            this.assets.flush();
          }

          MapRenderer.tintEnabled = false;
          return;
        }
        break;
      case 6:
        // Target 0 sets the player's two toggles from first and second, each true only for 1.
        if(target == 0) {
          if(first == 1) {
            this.game.player.primaryToggle = true;
          } else {
            this.game.player.primaryToggle = false;
          }

          if(second == 1) {
            this.game.player.secondaryToggle = true;
          } else {
            this.game.player.secondaryToggle = false;
          }
        }

        if(target == 1) {
          if(first == 1) {
            this.game.globalToggle = true;
          } else {
            this.game.globalToggle = false;
          }
        }

        if(target == 2) {
          // Target 2 applies a preset chosen by first. 0 requests the end, 1 to 3 and 5 to 8 grant
          // equipment, skills or items, and 4 empties all four skill slots and clears every
          // skillTable flag.
          if(first == 0) {
            this.game.endRequested = true;
          } else if(first == 1) {
            this.game.player.equipSlots[0][4] = 8;
            this.game.player.addItem(129, 6, -1, false);
          } else if(first == 2) {
            this.game.player.skillSlots[0] = 13;
            this.game.player.skillTable[13][1] = 1;
          } else if(first == 3) {
            this.game.player.skillSlots[0] = 16;
            this.game.player.skillSlots[1] = -1;
            this.game.player.skillSlots[2] = -1;
            this.game.player.skillSlots[3] = -1;
            this.game.player.addItem(131, 6, 1, false);
          } else if(first == 4) {
            this.game.player.skillSlots[0] = -1;
            this.game.player.skillSlots[1] = -1;
            this.game.player.skillSlots[2] = -1;
            this.game.player.skillSlots[3] = -1;

            for(int i = 0; i < this.game.player.skillTable.length; ++i) {
              this.game.player.skillTable[i][1] = 0;
            }
          } else if(first == 5) {
            // Each granted skill id goes into a slot and has skillTable[id][1] set to 1; for
            // example, first of 6 fills slots 0 to 2 with 13, 6 and 5.
            this.game.player.skillSlots[0] = 1;
            this.game.player.skillTable[1][1] = 1;
            this.game.player.skillSlots[1] = 6;
            this.game.player.skillTable[6][1] = 1;
          } else if(first == 6) {
            this.game.player.skillSlots[0] = 13;
            this.game.player.skillTable[13][1] = 1;
            this.game.player.skillSlots[1] = 6;
            this.game.player.skillTable[6][1] = 1;
            this.game.player.skillSlots[2] = 5;
            this.game.player.skillTable[5][1] = 1;
          } else if(first == 7) {
            this.game.player.skillSlots[0] = 13;
            this.game.player.skillTable[13][1] = 1;
            this.game.player.skillSlots[1] = 6;
            this.game.player.skillTable[6][1] = 1;
            this.game.player.skillSlots[2] = 5;
            this.game.player.skillTable[5][1] = 1;
            this.game.player.skillSlots[3] = 14;
            this.game.player.skillTable[14][1] = 1;
          } else if(first == 8) {
            this.game.player.addItem(1, 0, 1, true);
            this.game.player.addItem(21, 0, 1, true);
            this.game.player.addItem(20, 0, 1, true);
            this.game.player.addItem(22, 0, 1, true);
            this.game.player.addItem(23, 0, 1, true);
          } else if(first == 9) {
            // riding is cleared before the player is reset to action 0 facing the same way,
            // keeping the toggle in step with the action.
            riding = false;
            this.game.player.setAction(this.game.player.flags[9], this.game.player.flags[9], 0);
          }
        }

        if(target == 3) {
          // Target 3 tears down the level and returns to the menu. game.player stays null
          // afterwards until something assigns it again, and levelId becomes -1 before
          // loadLevel(0, -1).
          this.assets.inGame = false;
          this.assets.release(this.game);
          if(this.game.renderer != null) {
            this.game.renderer = null;
          }

          Dialogs.getInstance(this.game).close();
          this.game.player = null;

          // Every action is marked free with -1, so addEffect can reuse them in the next level.
          for(int i = 0; i < this.game.battle.effectPool.size(); ++i) {
            ((Effect)this.game.battle.effectPool.elementAt(i)).params[3] = -1;
          }

          this.assets.clearCache();
          System.gc();
          BasePage.activePage = -1;
          this.game.levelId = -1;
          this.assets.setScreen(4, this.assets.menuItems, false);
          this.assets.resetView(true);
          Assets.loadProgress = 100;
          this.assets.loadLevel(0, -1);
          return;
        }
        break;
      case 7:
        // Script values are 1-based; first of 3 and second of 1 load with 2 and 0.
        this.assets.loadLevel(first - 1, second - 1);
        break;
      default:
        break;
    }

  }

  final void updateTargets(Unit unit, int command, int slot, int value, int extra) {
    switch(command) {
      case 0:
        // Every framed NPC tagged with slot in flags[8] is updated, not only the first. The
        // overlay template is the first assetIds[1] entry of kind 53, or slot 0 if there is none.
        for(int i = 0; i < this.game.npcs.size(); ++i) {
          Unit npc;
          if((npc = (Unit)this.game.npcs.elementAt(i)).frames != null && npc.flags[8] == slot) {
            // A value of 0 to 4 selects that frame, and 5 or more clears the overlay.
            if(value < 5) {
              int overlayIdx = 0;

              for(int j = 0; j < this.game.assetIds[1].length; ++j) {
                if((this.game.assets.props[this.game.assetIds[1][j]] >> 4 & 63) == 53) {
                  overlayIdx = j;
                  break;
                }
              }

              npc.overlay = this.game.assets.frames[this.game.assetIds[1][overlayIdx]][value];
              continue;
            }

            npc.overlay = null;
          }
        }
        return;
      case 1:
        // A value of 1 runs the quest screen. A TabbedScreen on tab 3 is pushed only when no
        // screen is open, and the loops below cast screens element 0 to TabbedScreen.
        if(value == 1) {
          this.game.currentQuest = (byte)slot;
          this.game.pendingQuest = -1;
          this.assets.inputMode = 4;
          if(this.game.screens.size() == 0) {
            BasePage.activePage = 3;
            TabbedScreen.savedTab = 3;
            this.game.screens.addElement(new TabbedScreen(this.game));
          }

          // These loops block until the screen's key handling sets currentQuest, then
          // pendingQuest, back to -1.
          while(this.game.currentQuest != -1) {
            ++this.game.ticks[0];
            // The key is passed to the screen in mode 9 here and in mode 10 in the next loop.
            int key = this.assets.readKey();
            ((TabbedScreen)this.game.screens.elementAt(0)).handleKey(key, 9);
            this.assets.flush();
            Assets.sleep(50);
          }

          while(this.game.pendingQuest != -1) {
            ++this.game.ticks[0];
            int key = this.assets.readKey();
            ((TabbedScreen)this.game.screens.elementAt(0)).handleKey(key, 10);
            this.assets.flush();
            Assets.sleep(50);
          }

          // Only state 1 gets a new count. Subtype 1 adds the player's baseBonus bonus, subtype 3
          // passes different roll flags, and other subtypes reset the count to 0.
          if(this.game.quests[slot][0] == 1) {
            if(this.game.quests[slot][1] == 1) {
              this.game.quests[slot][4] = this.game.heldCount(this.game.quests[slot][2] + this.game.player.baseBonus, false, false);
              this.game.checkQuestDone(slot);
              return;
            }

            if(this.game.quests[slot][1] == 3) {
              this.game.quests[slot][4] = this.game.heldCount(this.game.quests[slot][2], true, true);
              this.game.checkQuestDone(slot);
              return;
            }

            this.game.quests[slot][4] = 0;
            return;
          }
          // A quest not in state 1 is left unchanged after the screen closes.
          break;
        }

        // Any value other than 1 sets the state to value and zeroes the count; 6 takes the same
        // path as the rest.
        if(value == 6) {
          this.game.quests[slot][0] = (byte)value;
          this.game.quests[slot][4] = 0;
          return;
        }

        this.game.quests[slot][0] = (byte)value;
        this.game.quests[slot][4] = 0;
        return;
      case 3:
        // Progress is added only in state 1 or 2; for example, a count of 2 plus value 3 gives 5
        // before checkQuestDone.
        if(this.game.quests[slot][0] != 1 && this.game.quests[slot][0] != 2) {
          break;
        }

        this.game.quests[slot][4] += value;
        this.game.checkQuestDone(slot);
        return;
      case 5:
        if(this.game.quests[slot][0] != 1 && this.game.quests[slot][0] != 2) {
          break;
        }

        // Same lookup as command 0: the first kind-53 template, or slot 0.
        int overlayIdx = 0;

        for(int j = 0; j < this.game.assetIds[1].length; ++j) {
          if((this.game.assets.props[this.game.assetIds[1][j]] >> 4 & 63) == 53) {
            overlayIdx = j;
            break;
          }
        }

        if(this.game.quests[slot][1] != 1 && this.game.quests[slot][1] != 3) {
          // The overlay frame is the slot state plus 2, so state 1 gives frame 3 and state 2 gives
          // frame 4. Subtypes 1 and 3 choose frame 4 or 3 from hasItems.
          unit.overlay = this.game.assets.frames[this.game.assetIds[1][overlayIdx]][this.game.quests[slot][0] + 2];
          return;
        }

        if(this.game.player.hasItems(extra, value, this.game.quests[slot][3])) {
          unit.overlay = this.game.assets.frames[this.game.assetIds[1][overlayIdx]][4];
          return;
        }

        unit.overlay = this.game.assets.frames[this.game.assetIds[1][overlayIdx]][3];
        return;
      case 6:
        // Both branches store value as the state, so 1 gives state 1 like any other value.
        if(value == 1) {
          this.game.quests[slot][0] = 1;
          return;
        }

        this.game.quests[slot][0] = (byte)value;
        return;
      case 7:
        // Slot 1 addresses the player. Any other slot updates only the first framed NPC tagged
        // with it, unlike command 0.
        if(slot == 1) {
          // effectIndex holds value + 1.
          this.game.player.effectIndex = (byte)(value + 1);
          // An extra of 1 turns looping on, and any other value turns it off.
          if(extra == 1) {
            this.game.player.looping = true;
            return;
          }

          this.game.player.looping = false;
          return;
        }

        for(int i = 0; i < this.game.npcs.size(); ++i) {
          Unit npc;
          if((npc = (Unit)this.game.npcs.elementAt(i)).frames != null && npc.flags[8] == slot) {
            npc.effectIndex = (byte)(value + 1);
            if(extra == 1) {
              npc.looping = true;
              return;
            }

            npc.looping = false;
            return;
          }
        }
        break;
      default:
        break;
    }

  }

  final void spawnUnit(int kind, int tag, int id, int x, int y, int template, int mounted, int link) {
    Unit unit = new Unit(this.game);
    int slot = 0;

    // The first assetIds[1] entry whose props bits 4 to 9 equal kind is used, or slot 0 when none
    // matches.
    for(int i = 0; i < this.game.assetIds[1].length; ++i) {
      if((this.game.assets.props[this.game.assetIds[1][i]] >> 4 & 63) == kind) {
        slot = i;
        break;
      }
    }

    short templateId = this.game.assetIds[1][slot];
    int prop = this.assets.props[templateId];
    short[][] frames;
    // Unlike handleCommand command 1, kind 50 is not excluded; only missing frames give reduced
    // arrays.
    if((frames = this.assets.frames[templateId]) == null) {
      unit.initArrays(false);
    } else {
      unit.initArrays(true);
    }

    unit.initOnMap(x, y, frames, prop, 0, templateId);
    this.game.npcs.addElement(unit);
    // tag goes to flags[8], which updateTargets matches, and id goes to flags[13], which
    // handleCommand and executeAction match. Both are cut to a byte, so 200 becomes -56.
    unit.flags[8] = (byte)tag;
    unit.flags[13] = (byte)id;
    unit.loadTemplate(1, template, false);
    // A mounted spawn stores link in the first empty entry of the three linkedIds, dropping it if
    // all are set, and starts in action 64. Otherwise link fills linkId only if it is still 0, and
    // the action is 0. Both face flags[11].
    if(mounted == 1) {
      if(link > 0) {
        for(int i = 0; i < 3; ++i) {
          if(unit.linkedIds[i] == 0) {
            unit.linkedIds[i] = link;
            break;
          }
        }
      }

      unit.setAction(unit.flags[11], unit.flags[11], 64);
    } else {
      if(link > 0 && unit.linkId == 0) {
        unit.linkId = link;
      }

      unit.setAction(unit.flags[11], unit.flags[11], 0);
    }

    // Sets dirtyFlags bits 1 and 2.
    this.game.dirtyFlags |= 3;
  }
}

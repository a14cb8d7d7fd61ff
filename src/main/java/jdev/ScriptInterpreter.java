/*
 * Interprets packed 32-bit script words and runs the tick-by-tick AI of units on the map. execute
 * scans a script array, keeps each word whose bits 28-31 equal the trigger and whose bits 24-27
 * are 0 or equal the phase, and dispatches on bits 20-23. Branching opcodes call execute again on
 * the same array, with trigger 9 for yes, 10 for no and 11 for a menu pick. Blocking effects such
 * as camera pans, waits and fades draw frames by calling endTurn in a loop. updateActor, engage,
 * moveAround, runActions, resetActor, checkStuck and routeTo share state only through each unit's
 * fields, chiefly flags[27] and flags[28] as the target tile, flags[29] as the AI state, flags[38]
 * as a cooldown, and the effects and waypoints queues.
 */
package jdev;

import java.util.Vector;

/**
 * Bound to one GameCanvas for its whole life. All game state it changes lives in world, state and
 * the units, and hintShown is the only state it keeps itself.
 */
public final class ScriptInterpreter {
    /**
     * Every opcode and AI step reads and writes through this canvas: player, npcs, camera, battle,
     * dialogs and the path finder.
     */
    private GameCanvas world;
    /**
     * The world's asset store, read once in the constructor, so a later change of world.assets is
     * not seen here. Opcodes use it for mode, scene, scriptSwitch, purchases and the main script.
     */
    private Assets state;
    /**
     * Remembers that opcode 4 sub-op 3 has already shown its one-time hint.
     */
    private boolean hintShown;

    /**
     * world.assets must already be set, since it is copied into state here.
     */
    public ScriptInterpreter(GameCanvas world) {
        this.hintShown = false;
        this.world = world;
        this.state = world.assets;
    }

    /**
     * Runs every word of scriptBytecode that matches trigger and phase, in array order. A word
     * packs the trigger in bits 28-31, the phase in bits 24-27 (0 matches any phase), the opcode
     * in bits 20-23 and operands in bits 0-19; 0x31200005 is trigger 3, phase 1, opcode 2 with
     * value 5. choice is only forwarded to nested calls. Opcodes 4/0 and 14 dereference actor, so
     * words using them need a non-null actor, while opcodes 2 and 5 check for null. Returns true
     * if a trigger-4 word matched or opcode 1 changed the level.
     */
    final boolean execute(int[] scriptBytecode, int trigger, int phase, int choice, String[] strings, Unit actor) {
        // Phase 7 blocks every word, even those with phase nibble 0, before any scan. A null
        // script also yields false.
        if (scriptBytecode == null || phase == 7) {
            return false;
        }

        // Only trigger-4 matches set this, so other scans return false unless opcode 1 returns
        // early.
        boolean ran = false;
        // A nested execute call rescans this whole array from index 0 with its own trigger, and
        // then this loop resumes at the next word.
        for (int i = 0; i < scriptBytecode.length; i++) {
            // Words with trigger 8 or higher are negative ints. The arithmetic shift fills with
            // sign bits, and the 0xF mask keeps only the four wanted bits, so trigger 9 still
            // reads as 9.
            int wordTrigger = scriptBytecode[i] >> 28 & 0xF;
            int targetPhase = scriptBytecode[i] >> 24 & 0xF;
            if (wordTrigger != trigger) {
                continue;
            }
            if (targetPhase != 0 && targetPhase != phase) {
                continue;
            }

            // Trigger 4 first drops the player into an idle action and clears input, for each
            // matching word, before that word's command runs. Pose 2 and a non-empty waypoint list
            // keep the current action. BattleController.riding picks action 12 over 0.
            if (trigger == 4) {
                if (world.player.waypoints.size() == 0) {
                    byte pose = world.player.flags[10];
                    if (pose != 2) {
                        if (BattleController.riding) {
                            world.player.setAction(world.player.flags[9], world.player.flags[11], 12);
                        } else {
                            world.player.setAction(world.player.flags[9], world.player.flags[11], 0);
                        }
                    }
                }
                state.clearKey();
                ran = true;
            }

            // Opcode 15, and any value not listed, falls to default and does nothing.
            switch (scriptBytecode[i] >> 20 & 0xF) {
                // Dialog. The string index is in bits 14-19 and the style in bits 10-13; bits 0-9
                // are not read. strings[strIdx] is split on newlines and each line is handled
                // according to the style.
                case 0: {
                    int strIdx = scriptBytecode[i] >> 14 & 0x3F;
                    int style = scriptBytecode[i] >> 10 & 0xF;
                    String[] lines = Assets.split(strings[strIdx], '\n');
                    // Styles 1, 2 and 6 parse line markup. Styles 3 and 4 show lines raw, with
                    // dialog styles 4 and 7. Any other style shows nothing, though close() still
                    // runs below.
                    switch (style) {
                        case 1:
                        case 2:
                        case 6: {
                            // With style 1, a set world.skipLines stops the loop before the next
                            // line; styles 2 and 6 ignore the flag. The flag is cleared after the
                            // loop either way.
                            for (int li = 0; li < lines.length && (!world.skipLines || style != 1); li++) {
                                short[] portraitData = null;
                                // Every line must have at least one character, since charAt(0) is
                                // read unguarded.
                                final char lead = lines[li].charAt(0);
                                // Only lines that start with '@' or '^' reach show(). A line with
                                // neither marker is passed over without being displayed.
                                if (lead == '@' || lead == '^') {
                                    lines[li] = lines[li].substring(1);
                                    if (lead == '@') {
                                        // An '@' line continues with a two-digit portrait number
                                        // and a one-digit skill page. For "@051Guard:Hi" the
                                        // portrait is 5, the page is 1 and "Guard:Hi" is left.
                                        // Non-digits there throw NumberFormatException, which is
                                        // not caught here.
                                        final int portrait = Integer.parseInt(lines[li].substring(0, 2));
                                        lines[li] = lines[li].substring(2);
                                        int skillPage = Integer.parseInt(lines[li].substring(0, 1));
                                        // The portrait is stored on the shared Dialogs object and
                                        // stays in force for later lines until another '@' line
                                        // replaces it. portraitData, by contrast, resets to null
                                        // for every line.
                                        Dialogs.getInstance(world).portrait = (byte)portrait;
                                        lines[li] = lines[li].substring(1);
                                        if (skillPage > 0) {
                                            // Index 0 is kept when no entry of world.assetIds[1]
                                            // has 51 in prop bits 4-9, so the first entry is used
                                            // then.
                                            int tileIdx = 0;
                                            for (int t = 0; t < world.assetIds[1].length; t++) {
                                                final short tile = world.assetIds[1][t];
                                                if ((state.props[tile] >> 4 & 0x3F) == 51) {
                                                    tileIdx = t;
                                                    break;
                                                }
                                            }
                                            // The page is 1-based, so page 1 selects
                                            // frames[...][0]. Page 0 leaves portraitData null.
                                            portraitData = state.frames[world.assetIds[1][tileIdx]][skillPage - 1];
                                        }
                                    }
                                    // A '$' marker may follow, on '^' lines as well as '@' lines.
                                    // It names a unit that the camera pans to before the text
                                    // shows.
                                    if (lines[li].charAt(0) == '$') {
                                        lines[li] = lines[li].substring(1);
                                        // Two digits are tried first. If they do not parse, as in
                                        // "$3Guard:Hi" where "3G" fails, one digit is used
                                        // instead, so a one-digit id followed by text starting
                                        // with a digit is read as two digits.
                                        String unitIdStr = lines[li].substring(0, 2);
                                        byte unitId;
                                        try {
                                            unitId = (byte)Integer.parseInt(unitIdStr);
                                            lines[li] = lines[li].substring(2);
                                        } catch (Exception ex) {
                                            unitId = (byte)Integer.parseInt(lines[li].substring(0, 1));
                                            lines[li] = lines[li].substring(1);
                                        }
                                        // Id 1 pans to the player. Id 0 never matches in the loop,
                                        // so it pans nowhere. Any other id pans to the first npc
                                        // whose flags[13] equals it, and to nowhere when none
                                        // does. These pans move 8 units per frame.
                                        if (unitId != 1) {
                                            for (int k = 0; k < world.npcs.size(); k++) {
                                                final Unit other = (Unit)world.npcs.elementAt(k);
                                                if (unitId != 0 && other.flags[13] == unitId) {
                                                    animateMove(world.cameraX, world.cameraY, other.stats[0], other.stats[1], 8);
                                                    break;
                                                }
                                            }
                                        }
                                        else {
                                            animateMove(world.cameraX, world.cameraY, world.player.stats[0], world.player.stats[1], 8);
                                        }
                                    }
                                    // Text before the first ':' becomes the speaker and is cut
                                    // from the line. With no ':' the speaker from an earlier line
                                    // is kept.
                                    for (int l = 0; l < lines[li].length(); ++l) {
                                        if (lines[li].charAt(l) == ':') {
                                            Dialogs.getInstance(world).speaker = lines[li].substring(0, l);
                                            lines[li] = lines[li].substring(l + 1);
                                            break;
                                        }
                                    }
                                    // textShown is raised before each displayed line, and nothing
                                    // in this class lowers it.
                                    world.textShown = true;
                                    Dialogs.getInstance(world).show(lines[li], portraitData, style);
                                }
                            }
                            world.skipLines = false;
                            break;
                        }
                        // Style 3 shows each line as dialog style 4 with no portrait and no markup
                        // parsing, so '@', '$' and ':' stay in the text.
                        case 3: {
                            for (int line = 0; line < lines.length; line++) {
                                Dialogs.getInstance(world).show(lines[line], null, 4);
                            }
                            break;
                        }
                        case 4: {
                            for (int line = 0; line < lines.length; line++) {
                                Dialogs.getInstance(world).show(lines[line], null, 7);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // close() runs once after all lines, whatever the style, including styles that
                    // showed nothing.
                    Dialogs.getInstance(world).close();
                    break;
                }
                // Level change. The level id is in bits 14-19, spawn tile x in bits 8-13, spawn
                // tile y in bits 2-7 and the direction in bits 0-1. Operands 0xCC15 give level 3,
                // tile (12, 5) and direction 1.
                case 1: {
                    enterLevel(
                            scriptBytecode[i] >> 14 & 0x3F,
                            scriptBytecode[i] >> 8 & 0x3F,
                            scriptBytecode[i] >> 2 & 0x3F,
                            scriptBytecode[i] & 0x3
                    );
                    // Returns at once, so later words in this array are not run by this scan.
                    return true;
                }
                // The value is in bits 0-19. With an actor it goes to actor.stats[2], and the
                // short cast keeps only the low 16 bits, so 70000 becomes 4464. Without an actor
                // it goes to temp slot 5 when this array is the very object held in
                // world.scripts[0] (a reference check), and otherwise to slot 4.
                case 2: {
                    int value = scriptBytecode[i] & 0xFFFFF;
                    if (actor != null) {
                        actor.stats[2] = (short)value;
                        break;
                    }
                    if (scriptBytecode == world.scripts[0]) {
                        world.tempValue(5, value, true);
                        break;
                    }
                    world.tempValue(4, value, true);
                    break;
                }
                // Writes a mode variable. The scope is in bits 12-19 and the index in bits 4-11.
                // The value is in bits 0-3, so it is 0-15.
                case 3: {
                    int scope = scriptBytecode[i] >> 12 & 0xFF;
                    int varIndex = scriptBytecode[i] >> 4 & 0xFF;
                    int value = scriptBytecode[i] & 0xF;
                    world.modeValue(scope, varIndex, value, true);
                    break;
                }
                // Misc commands. The sub-op is in bits 17-19, arg in bits 12-16, x in bits 6-11
                // and y in bits 0-5. y is read only by sub-op 5.
                case 4: {
                    int subOp = scriptBytecode[i] >> 17 & 0x7;
                    int arg = scriptBytecode[i] >> 12 & 0x1F;
                    int x = scriptBytecode[i] >> 6 & 0x3F;
                    int y = scriptBytecode[i] & 0x3F;
                    switch (subOp) {
                        case 0: {
                            String[] points = Assets.split(strings[arg], '\n');
                            actor.patrolPoints = new byte[points.length];
                            for (int p = 0; p < actor.patrolPoints.length; p++) {
                                actor.patrolPoints[p] = (byte)Integer.parseInt(points[p]);
                            }
                            // flags[29] = 1 puts the actor in the route-following branch of
                            // updateActor, which picks its targets from patrolPoints.
                            actor.flags[29] = 1;
                            break;
                        }
                        // Switches scene. Temp slot 0 gets 16, sceneIndex comes from x and
                        // sceneGroup from arg. Pending messages are dropped and the asset mode
                        // becomes 4.
                        case 1: {
                            world.tempValue(0, 16, true);
                            world.sceneIndex = (byte)x;
                            world.sceneGroup = (byte)arg;
                            world.messages.removeAllElements();
                            world.messages.trimToSize();
                            state.mode = 4;
                            break;
                        }
                        // Only arg 1 turns scriptSwitch on. Every other arg turns it off.
                        case 2: {
                            if (arg == 1) {
                                state.scriptSwitch = true;
                            }
                            else {
                                state.scriptSwitch = false;
                            }
                            break;
                        }
                        // When purchased[4] is 1 the yes branch (trigger 9) runs. When it is 0 a
                        // one-time hint appears instead. Any other value does neither.
                        case 3: {
                            if (state.purchased[4] == 1) {
                                execute(scriptBytecode, 9, phase, choice, strings, actor);
                            }
                            // hintShown is never cleared in this class, so the hint shows at most
                            // once per interpreter, and only while purchased[4] is 0.
                            if (!this.hintShown && state.purchased[4] == 0) {
                                Dialogs.getInstance(world).show("M\u1eddi \u0111\u1ebfn b\u00ed t\u1ecbch Mua b\u1ea3o r\u01b0\u01a1ng gi\u1ea3i kh\u00f3a",
                                        null, 2);
                                this.hintShown = true;
                            }
                            break;
                        }
                        // Arg 0 shows a fixed message only when player flags[5] is 99, and arg 1
                        // runs the yes branch. Args 6 to 9 each set one player flag, write 14 to
                        // temp slot 0, drop messages and set mode 4. Arg 10 sets pendingAction.
                        // Other args do nothing.
                        case 4: {
                            if (arg == 0) {
                                if (world.player.flags[5] == 99) {
                                    Dialogs.getInstance(world).show("Level cao nhất rồi", null, 2);
                                }
                            }
                            else if (arg == 1) {
                                execute(scriptBytecode, 9, phase, choice, strings, actor);
                            }
                            else if (arg == 2) {
                                // nothing to do
                            }
                            else if (arg == 3) {
                                // nothing to do
                            }
                            else if (arg == 6) {
                                world.player.hasKey = true;
                                world.tempValue(0, 14, true);
                                world.messages.removeAllElements();
                                world.messages.trimToSize();
                                state.mode = 4;
                            }
                            else if (arg == 7) {
                                world.player.hasMap = true;
                                world.tempValue(0, 14, true);
                                world.messages.removeAllElements();
                                world.messages.trimToSize();
                                state.mode = 4;
                            }
                            else if (arg == 8) {
                                world.player.hasCharm = true;
                                world.tempValue(0, 14, true);
                                world.messages.removeAllElements();
                                world.messages.trimToSize();
                                state.mode = 4;
                            }
                            else if (arg == 9) {
                                world.player.hasRelic = true;
                                world.tempValue(0, 14, true);
                                world.messages.removeAllElements();
                                world.messages.trimToSize();
                                state.mode = 4;
                            }
                            else if (arg == 10) {
                                world.player.pendingAction = 1;
                            }
                            break;
                        }
                        // Pans the camera to tile (x, y) at 16 units per frame; cellToPixel first
                        // converts the tile into target.
                        case 5: {
                            final short[] target = new short[2];
                            world.cellToPixel(x, y, target);
                            // world.panning stays true only during the pan. While it is set,
                            // updateActor makes no AI decisions.
                            world.panning = true;
                            animateMove(world.cameraX, world.cameraY, target[0], target[1], 16);
                            world.panning = false;
                            break;
                        }
                        // Arg 2 waits x*10 frames, so x = 3 gives 30 endTurn calls, each ending in
                        // Assets.sleep(50). Arg 1 opens the bars, and every other arg closes them.
                        case 6: {
                            if (arg == 2) {
                                int count = 0;
                                while (count < x * 10) {
                                    count++;
                                    endTurn(true, true);
                                }
                            }
                            else if (arg == 1) {
                                // Copies flags[31] into flags[21] and raises useItem. It then
                                // restarts the bars from height 0 with active cleared, so the wait
                                // below starts from the beginning.
                                world.player.flags[21] = world.player.flags[31];
                                world.player.useItem = true;
                                world.renderer.barsShown = true;
                                world.renderer.barHeight = 0;
                                world.renderer.active = false;
                                // With x = 0 the fade only starts. Any other x blocks, one frame
                                // at a time, until barHeight reaches 40 or active is raised. The
                                // loop can only end through state changed during endTurn.
                                if (x != 0) {
                                    while (world.renderer.barHeight < 40 && !world.renderer.active) {
                                        endTurn(true, true);
                                    }
                                }
                            }
                            else {
                                // Closing keeps the current barHeight, so a close right after an
                                // open starts from wherever the bars had reached.
                                world.player.useItem = false;
                                world.renderer.barsShown = false;
                                // Mirrors the fade above. Any non-zero x blocks until barHeight
                                // has fallen to 0.
                                if (x != 0) {
                                    while (world.renderer.barHeight > 0) {
                                        endTurn(true, true);
                                    }
                                }
                            }
                            break;
                        }
                        // Restores hitPoints[0] from hitPoints[1] and stats[4] from stats[6], and
                        // sets flags[48] to 5, before asking with string (4, 9). A yes runs a new
                        // Scene within this call and clears state.scene afterwards. A no leaves
                        // only the restored values.
                        case 7: {
                            world.player.hitPoints[0] = world.player.hitPoints[1];
                            world.player.stats[4] = world.player.stats[6];
                            world.player.flags[48] = 5;
                            if (Dialogs.getInstance(world).confirm(state.getString(4, 9), 0)) {
                                state.mode = 4;
                                state.scene = new Scene(world);
                                state.scene.run(true);
                                state.scene = null;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                // Re-templates the actor. Unit id bits 14-19 go to flags[13], and level bits 8-13
                // and template bits 2-7 go to loadTemplate. Facing bits 0-1 are used for both
                // direction arguments of the idle action. The word is ignored when actor is null.
                case 5: {
                    if (actor != null) {
                        int unitId = scriptBytecode[i] >> 14 & 0x3F;
                        int level = scriptBytecode[i] >> 8 & 0x3F;
                        int template = scriptBytecode[i] >> 2 & 0x3F;
                        int facing = scriptBytecode[i] & 0x3;
                        actor.flags[13] = (byte)unitId;
                        actor.loadTemplate(level, template, false);
                        actor.setAction(facing, facing, 0);
                    }
                    break;
                }
                // Grants an item. The id is in bits 12-19, the amount in bits 3-11 and the kind in
                // bits 0-2.
                case 6: {
                    int itemId = scriptBytecode[i] >> 12 & 0xFF;
                    // The 9-bit amount is biased by 255. Raw 260 gives +5, raw 255 gives 0, raw 0
                    // gives -255 and raw 511 gives 256.
                    int amount = (scriptBytecode[i] >> 3 & 0x1FF) - 255;
                    int kind = scriptBytecode[i] & 0x7;
                    // Kind 4 replaces the id with amount * 10, so raw amount 260 gives id 50 and
                    // amount 5.
                    if (kind == 4) {
                        itemId = amount * 10;
                    }
                    // When addItem fails, the item becomes a drop record {id, grid x, grid y, kind,
                    // amount} on the player's tile, offset by battle.directions[0], and is queued in
                    // battle.pending.
                    if (!world.player.addItem(itemId, kind, amount, true)) {
                        final short[] drop = new short[5];
                        final short[] cell = new short[2];
                        final int dropX = world.player.flags[0] + world.battle.directions[0][0];
                        final int dropY = world.player.flags[1] + world.battle.directions[0][1];
                        drop[0] = (short)itemId;
                        drop[3] = (short)kind;
                        drop[4] = (short)amount;
                        world.cellToPixel(dropX, dropY, cell);
                        drop[1] = cell[0];
                        drop[2] = cell[1];
                        world.battle.pending.addElement(drop);
                    }
                    break;
                }
                case 7: {
                    int mode = scriptBytecode[i] >> 14 & 0x3F;
                    // The low 14 bits are biased by 8000, so raw 8000 means 0, raw 8010 means +10,
                    // and raw 0 means -8000. Mode 0 grants experience, mode 1 adds gold,
                    // and other modes are ignored.
                    int delta = (scriptBytecode[i] & 0x3FFF) - 8000;
                    // The 14-bit field tops out at 16383, so delta ranges from -8000 to 8383.
                    if (mode == 0) {
                        world.player.addExperience(delta, false);
                        break;
                    }
                    if (mode == 1) {
                        world.player.gold += delta;
                    }
                    break;
                }
                case 8: {
                    // Operands: level bits 12-19, script index bits 0-7, value bits 8-11. A value
                    // of 0 leaves the script's phase untouched but still runs the unit reset below.
                    final int currentLevel = world.tempValue(2, 0, false);
                    // Both the level and the script index are 0-255 and index scriptPhases
                    // directly, so each must lie inside its array.
                    int level = scriptBytecode[i] >> 12 & 0xFF;
                    int scriptIdx = scriptBytecode[i] & 0xFF;
                    int value = scriptBytecode[i] >> 8 & 0xF;
                    // Levels without a phase array are skipped entirely.
                    if (world.scriptPhases[level] != null) {
                        if (value > 0) {
                            world.scriptPhases[level][scriptIdx] = (byte)value;
                        }
                        // When level is the current level, units running that script (flags[8])
                        // get flags[7] = -1, which makes updateActor, and the obstacle marking in
                        // routeTo, pass over them.
                        if (level == currentLevel) {
                            for (int u = 0; u < world.npcs.size(); ++u) {
                                final Unit unit = (Unit)world.npcs.elementAt(u);
                                if (unit.flags[8] == scriptIdx) {
                                    unit.flags[7] = -1;
                                }
                            }
                        }
                    }
                    break;
                }
                case 9: {
                    // Operands: target bits 15-19, command bits 12-14, then two 6-bit values in bits
                    // 6-11 and 0-5.
                    int target = scriptBytecode[i] >> 15 & 0x1F;
                    int command = scriptBytecode[i] >> 12 & 0x7;
                    int first = scriptBytecode[i] >> 6 & 0x3F;
                    int second = scriptBytecode[i] & 0x3F;
                    // Both values are 0-63, so they fit a byte without changing sign.
                    world.battle.executeAction(target, command, (byte)first, (byte)second);
                    break;
                }
                case 10: {
                    // Operands: sub-op bits 16-19, quest slot bits 11-15, value bits 3-10, kind
                    // bits 0-2. Sub-ops 2 and 4 are yes/no tests. Every other sub-op is handed to
                    // battle.updateTargets with the actor.
                    int subOp = scriptBytecode[i] >> 16 & 0xF;
                    int slot = scriptBytecode[i] >> 11 & 0x1F;
                    int value = scriptBytecode[i] >> 3 & 0xFF;
                    int kind = scriptBytecode[i] & 0x7;
                    switch (subOp) {
                        case 2: {
                            // Value 1 also accepts a slot whose first entry is 2. Any other value
                            // must match exactly.
                            if (value == 1) {
                                // For example, value 1 takes the yes branch when quests[slot][0]
                                // is 1 or 2, while value 3 takes it only when quests[slot][0] is
                                // 3.
                                if (world.quests[slot][0] != value && world.quests[slot][0] != 2) {
                                    execute(scriptBytecode, 10, phase, choice, strings, actor);
                                    break;
                                }
                                // The yes branch goes through world.interpreter, while the no branch a
                                // few lines down calls this interpreter directly.
                                world.interpreter.execute(scriptBytecode, 9, phase, choice, strings, actor);
                                break;
                            }
                            else {
                                if (world.quests[slot][0] == value) {
                                    world.interpreter.execute(scriptBytecode, 9, phase, choice, strings, actor);
                                    break;
                                }
                                execute(scriptBytecode, 10, phase, choice, strings, actor);
                                break;
                            }
                        }
                        case 4: {
                            // Slots whose second entry is 1 or 3 are tested through
                            // player.hasItems. Other slots pass when entry 4 is at least entry 3.
                            if (world.quests[slot][1] == 1 || world.quests[slot][1] == 3) {
                                // hasItems receives the kind, the value field as the item and
                                // quests[slot][3] as the count.
                                if (world.player.hasItems(kind, value, world.quests[slot][3])) {
                                    execute(scriptBytecode, 9, phase, choice, strings, actor);
                                    break;
                                }
                                execute(scriptBytecode, 10, phase, choice, strings, actor);
                                break;
                            }
                            else {
                                if (world.quests[slot][4] >= world.quests[slot][3]) {
                                    execute(scriptBytecode, 9, phase, choice, strings, actor);
                                    break;
                                }
                                execute(scriptBytecode, 10, phase, choice, strings, actor);
                                break;
                            }
                        }
                        default: {
                            world.battle.updateTargets(actor, subOp, slot, value, kind);
                            break;
                        }
                    }
                    break;
                }
                case 11: {
                    int strIdx = scriptBytecode[i] >> 15 & 0x1F;
                    int kind = scriptBytecode[i] >> 12 & 0x7;
                    int itemId = scriptBytecode[i] >> 5 & 0x7F;
                    int required = scriptBytecode[i] & 0x1F;
                    // Operands: string index bits 15-19, kind bits 12-14, item id bits 5-11,
                    // required bits 0-4. Required 0 skips the hasItems test. Because of
                    // short-circuiting, a failed test goes to the no branch without ever showing
                    // the confirm dialog.
                    if ((required > 0 && !world.player.hasItems(kind, itemId, required)) || !Dialogs.getInstance(world).confirm(strings[strIdx], 0)) {
                        execute(scriptBytecode, 10, phase, choice, strings, actor);
                        break;
                    }
                    execute(scriptBytecode, 9, phase, choice, strings, actor);
                    break;
                }
                // Menu. The string index is in bits 14-19, the item id in bits 8-13 and the cost
                // in bits 0-7 (0-255).
                case 12: {
                    int strIdx = scriptBytecode[i] >> 14 & 0x3F;
                    int itemId = scriptBytecode[i] >> 8 & 0x3F;
                    int cost = scriptBytecode[i] & 0xFF;
                    // A zero cost skips the addItem call. Otherwise the cost is taken before the
                    // menu opens, and nothing in this block gives it back when choose() returns a
                    // negative pick.
                    if (cost <= 0 || world.player.addItem(itemId, 0, cost, true)) {
                        String[] parts;
                        // The string's first line is the prompt and each later line is an option.
                        // A one-line string opens no menu and runs no branch.
                        if ((parts = Assets.split(strings[strIdx], '\n')).length > 1) {
                            final String prompt = parts[0];
                            final String[] options = new String[parts.length - 1];
                            for (int o = 0; o < options.length; ++o) {
                                options[o] = parts[o + 1];
                            }
                            int picked;
                            // A negative result from choose runs no branch.
                            if ((picked = Dialogs.getInstance(world).choose(prompt, options)) >= 0) {
                                // A pick reruns this array with trigger 11, phase picked + 2 and
                                // choice picked. The first option runs trigger-11 words with phase
                                // nibble 2, the second those with 3, and phase-0 trigger-11 words
                                // run for any pick.
                                execute(scriptBytecode, 11, picked + 2, picked, strings, actor);
                                break;
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Operands: target bits 14-19, command bits 12-13, then two 6-bit values in bits
                    // 6-11 and 0-5.
                    int target = scriptBytecode[i] >> 14 & 0x3F;
                    int command = scriptBytecode[i] >> 12 & 0x3;
                    int first = scriptBytecode[i] >> 6 & 0x3F;
                    int second = scriptBytecode[i] & 0x3F;
                    world.battle.handleCommand(target, command, (byte)first, (byte)second);
                    break;
                }
                case 14: {
                    // Player charge. The mode is in bits 17-19 and the step in bits 5-16 (0-4095);
                    // bits 0-4 are not read. A non-null actor is needed in both branches.
                    int mode = scriptBytecode[i] >> 17 & 0x7;
                    int step = scriptBytecode[i] >> 5 & 0xFFF;
                    if (mode != 7) {
                        final byte[] dirInfo = new byte[5];
                        // Aims the player at the actor's stats[0]/stats[1] position. chargeCount
                        // is set from world.random(mode + 1) plus 3 and moveStep from step, then
                        // action 2 starts facing dirInfo[0].
                        world.player.chooseDirection(dirInfo, actor.stats[0], actor.stats[1]);
                        world.player.chargeCount = (byte)(world.random(mode + 1) + 3);
                        world.player.moveStep = (short)step;
                        world.player.setAction(dirInfo[0], dirInfo[0], 2);
                        break;
                    }
                    // Mode 7 instead sets the actor's flags[7] to -1, which makes updateActor
                    // leave it alone.
                    actor.flags[7] = -1;
                    break;
                }
                default:
                    break;
            }
        }

        return ran;
    }

    /**
     * Runs one trigger on one of two scripts. With levelScripts it uses the current level's first
     * script, the level phase from modeValue(-1, 0, 0, false) and the level strings. Otherwise it
     * uses the main script with the main phase. Both pass mainPhase (temp slot 1) as choice and a
     * null actor.
     */
    public final void runTrigger(int trigger, boolean levelScripts) {
        int mainPhase = world.tempValue(1, 0, false);
        if (levelScripts) {
            // Level scripts are skipped while world.scripts is null.
            if (world.scripts != null) {
                execute(world.scripts[0], trigger, world.modeValue(-1, 0, 0, false), mainPhase, world.strings[0], null);
            }
        } else {
            execute(state.mainScript, trigger, mainPhase, mainPhase, state.mainStrings, null);
        }
    }

    /**
     * Leaves the current level and loads another. Trigger 3 runs on the old level's scripts first,
     * before loadLevel replaces them, and phase 3 and the loading flag are set before the load.
     * The camera then centers one tile past the spawn tile in the direction given by player
     * flags[9]; if that DIRECTIONS row were {0, 1}, spawn (4, 6) would put it on tile (4, 7).
     * Sprites are then rebuilt from the player alone.
     */
    final void enterLevel(int levelId, int spawnX, int spawnY, int dir) {
        runTrigger(3, true);
        world.setPhase(3, 0);
        world.loading = true;
        world.loadLevel(levelId, spawnX, spawnY, dir, false);
        final short[] destinationTile = new short[2];
        world.cellToPixel(spawnX + GameCanvas.DIRECTIONS[world.player.flags[9]][0], spawnY + GameCanvas.DIRECTIONS[world.player.flags[9]][1], destinationTile);
        world.cameraX = destinationTile[0];
        world.cameraY = destinationTile[1];
        world.centerOn(world.cameraX, world.cameraY, false, false);
        world.sprites.removeAllElements();
        world.refreshUnit(world.player);
        world.selectedId = 127;
    }

    /**
     * Draws one frame of a scripted sequence. The player's idle counters and world.busy are reset
     * and the player acts once, and keepPhase false also resets the phase and refreshes the world.
     * recenter holds the camera at cameraX/cameraY; otherwise the renderer follows the player
     * unless an npc script is active. Every blocking loop in this class calls it with true, true.
     */
    final void endTurn(boolean recenter, boolean keepPhase) {
        world.player.idleCount = 0;
        world.player.waitTime = 0;
        world.busy = false;
        world.player.act(-1, 0);
        if (!keepPhase) {
            world.setPhase(-1, 0);
            world.refresh();
        }
        if (recenter) {
            world.centerOn(world.cameraX, world.cameraY, false, false);
        }
        else if (!world.npcScriptActive) {
            world.renderer.followTarget(world.player);
        }
        // Clearing first means refreshUnit starts from an empty sprite list on every frame.
        world.sprites.removeAllElements();
        world.refreshUnit(world.player);
        for (int i = 0; i < world.npcs.size(); i++) {
            world.refreshUnit((Unit)world.npcs.elementAt(i));
        }
        // Each call advances ticks[0] by one, including every frame of a scripted wait or pan.
        world.ticks[0]++;
        // The frame is flushed and then paced by Assets.sleep(50), so a long wait costs real time
        // per frame.
        state.flush();
        Assets.sleep(50);
    }

    /**
     * Moves the camera from (fromX, fromY) toward (toX, toY) by step per frame on each axis,
     * drawing a frame after each move. stepX and stepY are the sign of each difference times step.
     * An axis closer than one step to its target snaps to it when the loop runs again for the
     * other axis. From (0, 0) to (16, 4) at step 8, frame 1 is (8, 4) with y snapped, frame 2 is
     * (16, 4), and then the loop ends.
     */
    private void animateMove(short fromX, short fromY, short toX, short toY, int step) {
        int stepX = 0;
        if (Math.abs(toX - fromX) > 0) {
            stepX = (toX - fromX) / Math.abs(toX - fromX) * step;
        }
        int stepY = 0;
        if (Math.abs(toY - fromY) > 0) {
            stepY = (toY - fromY) / Math.abs(toY - fromY) * step;
        }
        int x = fromX;
        int y = fromY;
        // The loop runs while some moving axis is still at least one step from its target. Equal
        // start and end points draw no frames but still flush and sleep below.
        while ((Math.abs(x - toX) >= Math.abs(stepX) && stepX != 0) || (Math.abs(y - toY) >= Math.abs(stepY) && stepY != 0)) {
            if (Math.abs(x - toX) >= Math.abs(stepX)) {
                x += stepX;
            } else {
                x = toX;
            }
            if (Math.abs(y - toY) >= Math.abs(stepY)) {
                y += stepY;
            } else {
                y = toY;
            }
            world.cameraX = (short)x;
            world.cameraY = (short)y;
            endTurn(true, true);
        }
        state.flush();
        Assets.sleep(200);
    }

    /**
     * AI tick for one unit. Units with no sprite, with flags[7] below 0, or with action 47, 48 or
     * 49 are left alone. Action 0 idles and action 9 hands off to think(). Everything else runs
     * the state machine in flags[29], and only while the unit is in range and effect timers 9 and
     * 11 have run out.
     */
    public final void updateActor(final Unit actor, final int event, final int bits, final int action) {
        if (actor.frames != null && action != 47 && action != 49 && action != 48 && actor.flags[7] >= 0) {
            // Five-byte scratch buffer for chooseDirection. The AI reads entries 0 and 4 as
            // directions.
            final byte[] dirInfo = new byte[5];
            switch (action) {
                case 0: {
                    actor.setAction(actor.flags[9], actor.flags[11], 0);
                    return;
                }
                case 9: {
                    // turnDone is cleared before think() takes over the unit.
                    actor.turnDone = 0;
                    actor.think();
                    return;
                }
                default: {
                    // A pan freezes every unit that reaches this branch. Bit 0 of bits also drops
                    // the target tile and path and puts the unit in idle.
                    if (world.panning) {
                        if ((bits & 0x1) != 0x0) {
                            actor.flags[27] = -1;
                            actor.flags[28] = -1;
                            actor.waypoints.removeAllElements();
                            actor.setAction(actor.flags[9], actor.flags[11], 0);
                        }
                        return;
                    }
                    if (actor.inRange && actor.effectTimers[9] <= 0 && actor.effectTimers[11] <= 0) {
                        // Manhattan distance in tiles between unit and player: unit (5, 7) and
                        // player (2, 9) give 3 + 2 = 5.
                        final int distance = Math.abs(Math.abs(actor.flags[0] - world.player.flags[0]) + Math.abs(actor.flags[1] - world.player.flags[1]));
                        // flags[38] is a cooldown set by runActions. While it is positive it drops
                        // by one per tick, and depending on world.random(10) the unit either idles
                        // or, when within flags[20] + 1 tiles, engages in mode 0.
                        if (actor.flags[38] > 0) {
                            actor.flags[38]--;
                            if (action == 9) {
                                actor.think();
                                return;
                            }
                            if (world.random(10) >= 6) {
                                actor.setAction(actor.flags[11], actor.flags[11], 0);
                                return;
                            }
                            if (distance < actor.flags[20] + 1) {
                                engage(actor, distance, 0);
                            }
                            return;
                        }
                        // States: 0 wanders around its home tile, 1 follows the patrol points, 2
                        // counts down at the edge of range, 3 picks skills and engages. flags[20]
                        // is the range used by all four.
                        switch (actor.flags[29]) {
                            case 0: {
                                // Take range flags[20] = 4 with flags[39] at least 2. Distance 3
                                // attacks at once (state 3), distance 4 enters warning state 2,
                                // and distance 5 keeps wandering. flags[39] below 2 skips both
                                // checks.
                                if (distance < actor.flags[20] && actor.flags[39] >= 2) {
                                    actor.flags[29] = 3;
                                    clearPath(actor);
                                    return;
                                }
                                if (distance < actor.flags[20] + 1 && actor.flags[39] >= 2) {
                                    actor.flags[29] = 2;
                                    // State 2 counts flags[4] down from flags[30]. The unit also
                                    // faces the player with action 4 and drops any path.
                                    actor.flags[4] = actor.flags[30];
                                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                                    actor.setAction(dirInfo[4], dirInfo[4], 4);
                                    clearPath(actor);
                                    return;
                                }
                                if (action == 9) {
                                    actor.think();
                                    return;
                                }
                                // Wandering starts when the flags[4] timer has run out and event
                                // is 0 or 7. Unless flags[23] is 3, flags[21] is set one above
                                // flags[31] and flags[22] one below flags[32].
                                if (actor.flags[4] <= 0 && (event == 0 || event == 7)) {
                                    if (actor.flags[23] != 3) {
                                        actor.flags[21] = (byte)(actor.flags[31] + 1);
                                        actor.flags[22] = (byte)(actor.flags[32] - 1);
                                    }
                                    // A random tile is drawn around the home tile (flags[2],
                                    // flags[3]) using world.random(2 * range) offset by -range.
                                    actor.flags[27] = (byte)(world.random(actor.flags[20] << 1) + actor.flags[2] - actor.flags[20]);
                                    actor.flags[28] = (byte)(world.random(actor.flags[20] << 1) + actor.flags[3] - actor.flags[20]);
                                    // The bounds exclude negatives and also the last column and
                                    // row of tileMap.
                                    if (actor.flags[27] >= 0 && actor.flags[27] < world.tileMap[0].length - 1 && actor.flags[28] >= 0
                                            && actor.flags[28] < world.tileMap.length - 1) {
                                        // Only the longer axis of the move is kept. From (5, 5)
                                        // toward (8, 6), the x distance 3 beats 1, so the target
                                        // becomes (8, 5). A tie moves along y.
                                        if (Math.abs(actor.flags[27] - actor.flags[0]) > Math.abs(actor.flags[28] - actor.flags[1])) {
                                            actor.flags[28] = actor.flags[1];
                                        }
                                        else {
                                            actor.flags[27] = actor.flags[0];
                                        }
                                        stepToward(actor, actor.flags[27], actor.flags[28]);
                                        return;
                                    }
                                    // An off-map pick restarts the timer with world.random(5) + 5
                                    // and idles instead of moving.
                                    actor.flags[4] = (byte)(world.random(5) + 5);
                                    actor.setAction(actor.flags[9], actor.flags[11], 0);
                                    return;
                                }
                                // Timer still running on event 0: with world.random(10) at most 2
                                // and flags[23] not 3, the unit turns. flags[11] goes up by one
                                // and, on a second roll, down by two, so the net turn is +1 or -1.
                                // -1 wraps to 3 and the value is taken mod 4, so 3 + 1 = 4 faces
                                // 0.
                                if (event == 0) {
                                    if (world.random(10) <= 2 && actor.flags[23] != 3) {
                                        actor.flags[11]++;
                                        if (world.random(10) >= 5) {
                                            actor.flags[11] -= 2;
                                            if (actor.flags[11] == -1) {
                                                actor.flags[11] = 3;
                                            }
                                        }
                                        actor.setAction(actor.flags[11] % 4, actor.flags[11] % 4, 7);
                                        return;
                                    }
                                    break;
                                }
                                // Event 1 with either low bit of bits set drops the target, sets
                                // the timer to world.random(10) + 5 and idles facing flags[11].
                                if (event == 1 && (bits & 0x3) != 0x0) {
                                    actor.flags[27] = -1;
                                    actor.flags[28] = -1;
                                    actor.flags[4] = (byte)(world.random(10) + 5);
                                    actor.setAction(actor.flags[11], actor.flags[11], 0);
                                    return;
                                }
                                break;
                            }
                            // State 1 follows patrolPoints and uses the same attack and warning
                            // checks as state 0.
                            case 1: {
                                if (distance < actor.flags[20] && actor.flags[39] >= 2) {
                                    actor.flags[29] = 3;
                                    clearPath(actor);
                                    return;
                                }
                                if (distance < actor.flags[20] + 1 && actor.flags[39] >= 2) {
                                    actor.flags[29] = 2;
                                    actor.flags[4] = actor.flags[30];
                                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                                    actor.setAction(dirInfo[4], dirInfo[4], 4);
                                    clearPath(actor);
                                    return;
                                }
                                if (actor.flags[4] <= 0 && (event == 0 || event == 7)) {
                                    if (actor.patrolPoints != null) {
                                        // Picks a random pair index among patrolPoints.length / 2
                                        // pairs, so an odd trailing value is never chosen. With
                                        // points {3, 4, 10, 4}, index 1 routes to tile (10, 4).
                                        actor.flags[37] = (byte)world.random(actor.patrolPoints.length / 2);
                                        // A non-zero flags[36] is a group id. Every npc in the
                                        // same group, this unit included if it is listed, takes
                                        // the same pair index, but only this unit is routed now.
                                        if (actor.flags[36] != 0) {
                                            for (int u = 0; u < world.npcs.size(); ++u) {
                                                final Unit other = (Unit)world.npcs.elementAt(u);
                                                if (other.flags[36] == actor.flags[36]) {
                                                    other.flags[37] = actor.flags[37];
                                                }
                                            }
                                        }
                                        routeTo(actor, actor.patrolPoints[actor.flags[37] << 1], actor.patrolPoints[(actor.flags[37] << 1) + 1]);
                                        return;
                                    }
                                    // Without patrol points the timer case leaves the state switch
                                    // and does nothing more this tick.
                                    break;
                                }
                                if (event == 0) {
                                    if (world.random(10) <= 2 && actor.flags[23] != 3) {
                                        actor.flags[11]++;
                                        if (world.random(10) >= 5) {
                                            actor.flags[11] -= 2;
                                            if (actor.flags[11] == -1) {
                                                actor.flags[11] = 3;
                                            }
                                        }
                                        actor.setAction(actor.flags[11] % 4, actor.flags[11] % 4, 7);
                                        return;
                                    }
                                    break;
                                }
                                // Unlike state 0, this keeps flags[27]/flags[28]; only the
                                // waypoints are cleared.
                                if (event == 1 && (bits & 0x3) != 0x0) {
                                    actor.waypoints.removeAllElements();
                                    actor.flags[4] = (byte)(world.random(10) + 5);
                                    actor.setAction(actor.flags[9], actor.flags[11], 0);
                                    return;
                                }
                                break;
                            }
                            // Warning state. flags[21]/flags[22] go back to flags[31]/flags[32]
                            // each tick. Closer than range attacks at once. Exactly at range the
                            // flags[4] countdown runs, so flags[30] = 2 attacks on the third tick
                            // (2 becomes 1, then 0, then -1). Farther away the unit resets.
                            case 2: {
                                actor.flags[21] = actor.flags[31];
                                actor.flags[22] = actor.flags[32];
                                if (distance < actor.flags[20]) {
                                    actor.flags[29] = 3;
                                    clearPath(actor);
                                    return;
                                }
                                if (distance < actor.flags[20] + 1) {
                                    actor.flags[4]--;
                                    if (actor.flags[4] < 0) {
                                        actor.flags[29] = 3;
                                        clearPath(actor);
                                        return;
                                    }
                                    break;
                                }
                                resetActor(actor);
                                return;
                            }
                            case 3: {
                                // Attack state. One queued effect is run and removed per tick
                                // before anything else.
                                runActions(actor);
                                if (distance < actor.flags[20] + 1) {
                                    // Either low bit of bits clears flags[40], letting skill
                                    // selection run again.
                                    if ((bits & 0x3) != 0x0) {
                                        actor.flags[40] = 0;
                                    }
                                    // A new skill is picked only once the queue is empty. A null
                                    // queue does nothing at all.
                                    if (actor.effects != null && actor.effects.size() == 0) {
                                        // pick the best-scoring skill that fits the distance and the roll
                                        int bestScore = 0;
                                        int bestSkill = -1;
                                        int roll = world.random(10);
                                        // flags[40] = 1, set by engage or moveAround, skips
                                        // selection entirely, and the unit then engages in mode 0.
                                        if (actor.flags[40] != 1) {
                                            if (actor.flags[38] <= 0) {
                                                for (int s = 0; s < actor.extraTable.length; s++) {
                                                    int score;
                                                    switch (actor.extraTable[s][1]) {
                                                        case 1:
                                                            if (distance <= 3 && roll <= actor.extraTable[s][0]
                                                                    && (score = 1 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 2:
                                                            if (distance <= 3 && roll <= actor.extraTable[s][0]
                                                                    && (score = 2 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 3:
                                                            if (distance <= 3 && roll <= actor.extraTable[s][0]
                                                                    && (score = 3 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 4:
                                                            if (distance <= 4 && roll <= actor.extraTable[s][0]
                                                                    && (score = 4 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 5:
                                                            if (distance <= 3 && roll <= actor.extraTable[s][0]
                                                                    && (score = 3 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 6:
                                                            if (distance <= 4 && roll <= actor.extraTable[s][0]
                                                                    && (score = 4 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 7:
                                                            if (distance <= 3 && roll <= actor.extraTable[s][0]
                                                                    && (score = 5 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 8:
                                                            if (distance >= 3 && distance <= 6 && roll <= actor.extraTable[s][0]
                                                                    && (score = 2 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 10:
                                                            if (distance <= 3 && roll <= actor.extraTable[s][0]
                                                                    && (score = 2 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        // Kind 13 ignores the roll. It needs the player's
                                                        // summonCount below 5 and distance above 8.
                                                        case 13:
                                                            if (world.player.summonCount < 5 && distance > 8
                                                                    && (score = 7 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 14:
                                                            if (distance <= 2 && roll <= actor.extraTable[s][0]
                                                                    && (score = 2 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 26:
                                                            if (distance > 10 && roll <= actor.extraTable[s][0]
                                                                    && (score = 7 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 32:
                                                            if (distance >= 8 && distance <= 10 && roll <= actor.extraTable[s][0]
                                                                    && (score = 10 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 33:
                                                            if (distance > 3 && distance < 8 && roll <= actor.extraTable[s][0]
                                                                    && (score = 7 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        // Kind 34 qualifies whenever it is reached, with no
                                                        // distance or roll test.
                                                        case 34:
                                                            if ((score = 7 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 35:
                                                            if (distance <= 4 && roll <= actor.extraTable[s][0]
                                                                    && (score = 7 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 36:
                                                            if (distance > 4 && distance <= 8 && roll <= actor.extraTable[s][0]
                                                                    && (score = 7 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 38:
                                                            if (distance > 3 && distance <= 5 && roll <= actor.extraTable[s][0]
                                                                    && (score = 7 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 39:
                                                            if (distance >= 3 && distance <= 6 && roll <= actor.extraTable[s][0]
                                                                    && (score = 2 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        // Kind 40 has no distance test but needs trapCount
                                                        // at or below 0.
                                                        case 40:
                                                            if (roll <= actor.extraTable[s][0] && actor.trapCount <= 0
                                                                    && (score = 7 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 41:
                                                            if (distance > 5 && distance < 10 && roll <= actor.extraTable[s][0]
                                                                    && (score = 7 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        case 42:
                                                            if (distance > 5 && roll <= actor.extraTable[s][0]
                                                                    && (score = 7 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        // The test is written in reverse. Kind 44 qualifies
                                                        // only when some linkedIds entry is 0, the roll
                                                        // passes, distance is below 6 and the score beats
                                                        // the best.
                                                        case 44:
                                                            if (actor.linkedIds[0] != 0 && actor.linkedIds[1] != 0 && actor.linkedIds[2] != 0
                                                                    || roll > actor.extraTable[s][0] || distance >= 6
                                                                    || (score = 7 + actor.extraTable[s].length) <= bestScore) {
                                                                break;
                                                            }
                                                            bestSkill = s;
                                                            bestScore = score;
                                                            break;
                                                        case 45:
                                                            if (distance >= 5 && distance <= 9 && roll <= actor.extraTable[s][0]
                                                                    && (score = 10 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        // Kind 46 needs linkId to be 0 and has no distance
                                                        // test.
                                                        case 46:
                                                            if (roll <= actor.extraTable[s][0] && actor.linkId == 0
                                                                    && (score = 7 + actor.extraTable[s].length) > bestScore) {
                                                                bestSkill = s;
                                                                bestScore = score;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                            // chance is the roll limit for using the chosen skill.
                                            // For flags[25] = 2 units, event 8 gives 5 when
                                            // flags[26] is 1, the distance itself when distance is
                                            // at most 2, and 7 otherwise. Other events give those
                                            // units 9, 3 at distance 1 or less, or 8. Units with
                                            // any other flags[25] always get 9. Event 8 also
                                            // clears flags[40].
                                            int chance;
                                            switch (event) {
                                                case 8:
                                                    chance = 9;
                                                    actor.flags[40] = 0;
                                                    if (actor.flags[25] == 2) {
                                                        if (actor.flags[26] == 1) {
                                                            chance = 5;
                                                            break;
                                                        }
                                                        if (distance <= 2) {
                                                            chance = distance;
                                                            break;
                                                        }
                                                        chance = 7;
                                                    }
                                                    break;
                                                default:
                                                    chance = 9;
                                                    if (actor.flags[25] == 2) {
                                                        if (actor.flags[26] == 1) {
                                                            chance = 9;
                                                            break;
                                                        }
                                                        if (distance <= 1) {
                                                            chance = 3;
                                                            break;
                                                        }
                                                        chance = 8;
                                                    }
                                                    break;
                                            }
                                            // A chosen skill runs when world.random(10) is at most
                                            // chance: its pairs are queued and the first runs at
                                            // once. Otherwise the unit engages in mode 1. Both
                                            // breaks leave the state switch, so the mode-0 engage
                                            // below runs only when no skill was chosen or
                                            // selection was skipped.
                                            if (bestSkill >= 0) {
                                                if (world.random(10) <= chance) {
                                                    // Pairs start at index 1, so a row needs an odd
                                                    // length. Length 5 queues (row[1], row[2]) and
                                                    // (row[3], row[4]), and the first pair's kind is the
                                                    // row's own kind.
                                                    for (int step = 0; step < actor.extraTable[bestSkill].length / 2; step++) {
                                                        actor.effects.addElement(new byte[]{actor.extraTable[bestSkill][(step << 1) + 1],
                                                                actor.extraTable[bestSkill][(step << 1) + 1 + 1]});
                                                    }
                                                    runActions(actor);
                                                    break;
                                                }
                                                engage(actor, distance, 1);
                                                break;
                                            }
                                        }
                                        engage(actor, distance, 0);
                                        return;
                                    }
                                    break;
                                }
                                // Beyond flags[20] + 1 tiles the attack ends, and the unit resets
                                // to patrol or wander.
                                resetActor(actor);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Clears the path and marks the target tile unset, with -1 on both axes.
     */
    private static void clearPath(Unit actor) {
        actor.waypoints.removeAllElements();
        actor.flags[27] = -1;
        actor.flags[28] = -1;
    }

    /**
     * Moves a unit toward or around the player by setting the target tile flags[27]/flags[28].
     * Mode 0 also allows the moveAround sidesteps, while mode 1 allows only retreat or chase.
     * Units whose typeCode bits 4-9 equal 9 defer to think(), and units with flags[23] = 4 are
     * left unchanged.
     */
    private void engage(Unit actor, int distance, int mode) {
        final byte[] dirInfo = new byte[5];
        if ((actor.typeCode >> 4 & 0x3F) == 9) {
            actor.think();
            return;
        }
        if (actor.flags[23] == 4) {
            return;
        }
        // flags[25] = 2 units keep their distance, and those with flags[26] = 2 may also retreat.
        // Both kinds act only while flags[40] is 0, and the other kind also needs an empty path.
        if (actor.flags[25] == 2) {
            if (actor.flags[26] == 2) {
                if (actor.flags[40] == 0) {
                    // Within 2 tiles, when world.random(10) is at most 8, the unit retreats.
                    // flags[40] becomes 1 and the target is set 1 or 2 tiles further in the
                    // opposite direction, clamped to the map.
                    if (distance <= 2 && world.random(10) <= 8) {
                        actor.flags[40] = 1;
                        // step away from the player
                        final byte[] facing = new byte[5];
                        actor.chooseDirection(facing, world.player.stats[0], world.player.stats[1]);
                        // The opposite of facing[0] mod 4, so 0 and 2 swap and 1 and 3 swap.
                        // Facing 1 gives 3, and facing 3 gives 5 - 4 + 2... that is, 3 - 2 = 1.
                        byte away = facing[0] % 4 + 2 > 3 ? (byte)(facing[0] % 4 - 2) : (byte)(facing[0] % 4 + 2);
                        actor.flags[27] = (byte)(actor.flags[0] + GameCanvas.DIRECTIONS[away][0] * (world.random(2) + 1));
                        actor.flags[28] = (byte)(actor.flags[1] + GameCanvas.DIRECTIONS[away][1] * (world.random(2) + 1));
                        if (actor.flags[27] < 0) {
                            actor.flags[27] = 0;
                        } else if (actor.flags[27] > world.tileMap[0].length - 1) {
                            actor.flags[27] = (byte)(world.tileMap[0].length - 1);
                        }
                        if (actor.flags[28] < 0) {
                            actor.flags[28] = 0;
                        } else if (actor.flags[28] > world.tileMap.length - 1) {
                            actor.flags[28] = (byte)(world.tileMap.length - 1);
                        }
                        if (actor.flags[10] != 1) {
                            actor.setAction(away, away, 1);
                        }
                    } else if (mode == 0 && world.random(10) < 3) {
                        actor.flags[40] = 1;
                        moveAround(actor, 2, true);
                    } else if (distance >= 2 && world.random(10) < 7) {
                        actor.flags[27] = world.player.flags[0];
                        actor.flags[28] = world.player.flags[1];
                        if (actor.flags[10] != 1) {
                            actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                            actor.setAction(dirInfo[0], dirInfo[4], 1);
                            actor.flags[7] = (byte)(dirInfo[4] + 4);
                        }
                    }
                }
            } else if (actor.waypoints.size() == 0 && actor.flags[40] == 0) {
                // The same choice with reach 1 and a lower sidestep roll (below 2), and with no
                // distance check before chasing.
                if (mode == 0 && world.random(10) < 2) {
                    actor.flags[40] = 1;
                    moveAround(actor, 1, true);
                } else if (world.random(10) < 7) {
                    actor.flags[27] = world.player.flags[0];
                    actor.flags[28] = world.player.flags[1];
                    if (actor.flags[10] != 1) {
                        actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                        actor.setAction(dirInfo[0], dirInfo[4], 1);
                        actor.flags[7] = (byte)(dirInfo[4] + 4);
                    }
                }
            }
        } else {
            // A flags[25] = 3 unit becomes a distance keeper once flags[3] drops below a third of
            // flags[5], for example below 10 when flags[5] is 30. The chase still happens this
            // tick.
            if (actor.flags[25] == 3 && actor.flags[3] < actor.flags[5] / 3) {
                actor.flags[25] = 2;
            }
            actor.flags[27] = world.player.flags[0];
            actor.flags[28] = world.player.flags[1];
            if (actor.flags[10] != 1) {
                actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                actor.setAction(dirInfo[0], dirInfo[4], 1);
                actor.flags[7] = (byte)(dirInfo[4] + 4);
            }
        }
        // Keeps only the longer axis of the move, as wandering does. It runs after every branch,
        // including those that set no new target, so it also trims whatever flags[27]/flags[28]
        // already held.
        if (Math.abs(actor.flags[27] - actor.flags[0]) > Math.abs(actor.flags[28] - actor.flags[1])) {
            actor.flags[28] = actor.flags[1];
        } else {
            actor.flags[27] = actor.flags[0];
        }
        // After this, the flags[10] != 1 guards above skip setAction until other code changes
        // flags[10].
        if (actor.flags[10] != 1) {
            actor.flags[10] = 1;
        }
    }

    /**
     * Picks a tile beside the player as the new target and sets flags[10] to 1 as engage does.
     */
    private void moveAround(Unit actor, int reach, boolean urgent) {
        // Both offsets start from world.random(3) - 1. A coin flip then pushes both together, up
        // or down, by world.random(2) + 1.
        byte offsetX = (byte)(world.random(3) - 1);
        byte offsetY = (byte)(world.random(3) - 1);
        byte dx;
        byte dy;
        if (world.random(2) == 1) {
            dx = (byte)(offsetX + (world.random(2) + 1));
            dy = (byte)(offsetY + (world.random(2) + 1));
        } else {
            dx = (byte)(offsetX - (world.random(2) + 1));
            dy = (byte)(offsetY - (world.random(2) + 1));
        }
        final byte[] facing = new byte[5];
        actor.chooseDirection(facing, world.player.stats[0], world.player.stats[1]);
        // One axis is forced to a fixed sign by facing[0], with size world.random(2) + reach, if
        // it had the other sign or was 0. Facing 0 makes dy negative, 1 makes dx negative, 2 makes
        // dy positive, and any other facing makes dx positive.
        if (facing[0] == 0) {
            if (dy >= 0) {
                dy = (byte) -(world.random(2) + reach);
            }
        } else if (facing[0] == 1) {
            if (dx >= 0) {
                dx = (byte) -(world.random(2) + reach);
            }
        } else if (facing[0] == 2) {
            if (dy <= 0) {
                dy = (byte)(world.random(2) + reach);
            }
        } else if (dx <= 0) {
            dx = (byte)(world.random(2) + reach);
        }
        // Offsets are added to the player's tile, not the unit's. The result is then clamped, so
        // -1 becomes 0 and anything past the last column or row becomes that edge.
        byte targetX = (byte)(dx + world.player.flags[0]);
        byte targetY = (byte)(dy + world.player.flags[1]);
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX > world.tileMap[0].length - 1) {
            targetX = (byte)(world.tileMap[0].length - 1);
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY > world.tileMap.length - 1) {
            targetY = (byte)(world.tileMap.length - 1);
        }
        actor.flags[27] = targetX;
        actor.flags[28] = targetY;
        if (actor.flags[10] != 1) {
            actor.flags[10] = 1;
        }
    }

    /**
     * Runs and removes the first queued effect {kind, cooldown}. Kind 0 idles without facing the
     * player. Kinds 1 to 8 face the player and start actions 3, 19, 21, 25, 20, 22, 69 and 58, and
     * other listed kinds start the action with their own number. Every handled kind puts its
     * cooldown in flags[38], which updateActor counts down one per tick. Kinds 1, 38 and 42 also
     * clear flags[12].
     */
    private void runActions(Unit actor) {
        if (actor.effects != null && actor.effects.size() > 0) {
            final byte[] dirInfo = new byte[5];
            final byte[] next = (byte[])actor.effects.firstElement();
            switch (next[0]) {
                case 0:
                    actor.setAction(actor.flags[9], actor.flags[11], 0);
                    actor.flags[38] = next[1];
                    break;
                case 1:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.flags[12] = 0;
                    actor.setAction(dirInfo[4], dirInfo[4], 3);
                    actor.flags[38] = next[1];
                    break;
                case 2:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 19);
                    actor.flags[38] = next[1];
                    break;
                case 3:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 21);
                    actor.flags[38] = next[1];
                    break;
                case 4:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 25);
                    actor.flags[38] = next[1];
                    break;
                case 5:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 20);
                    actor.flags[38] = next[1];
                    break;
                case 6:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 22);
                    actor.flags[38] = next[1];
                    break;
                case 7:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 69);
                    actor.flags[38] = next[1];
                    break;
                case 8:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 58);
                    actor.flags[38] = next[1];
                    break;
                case 13:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 13);
                    actor.flags[38] = next[1];
                    break;
                case 14:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 14);
                    actor.flags[38] = next[1];
                    break;
                case 26:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 26);
                    actor.flags[38] = next[1];
                    break;
                case 32:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 32);
                    actor.flags[38] = next[1];
                    break;
                case 33:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 33);
                    actor.flags[38] = next[1];
                    break;
                case 34:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 34);
                    actor.flags[38] = next[1];
                    break;
                case 35:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 35);
                    actor.flags[38] = next[1];
                    break;
                case 36:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 36);
                    actor.flags[38] = next[1];
                    break;
                case 38:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.flags[12] = 0;
                    actor.setAction(dirInfo[4], dirInfo[4], 38);
                    actor.flags[38] = next[1];
                    break;
                case 39:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 39);
                    actor.flags[38] = next[1];
                    break;
                case 40:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 40);
                    actor.flags[38] = next[1];
                    break;
                case 41:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 41);
                    actor.flags[38] = next[1];
                    break;
                case 42:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.flags[12] = 0;
                    actor.setAction(dirInfo[4], dirInfo[4], 42);
                    actor.flags[38] = next[1];
                    break;
                case 43:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 43);
                    actor.flags[38] = next[1];
                    break;
                case 44:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 44);
                    actor.flags[38] = next[1];
                    break;
                case 45:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 45);
                    actor.flags[38] = next[1];
                    break;
                case 46:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 46);
                    actor.flags[38] = next[1];
                    break;
                case 76:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 76);
                    actor.flags[38] = next[1];
                    break;
                case 78:
                    actor.chooseDirection(dirInfo, world.player.stats[0], world.player.stats[1]);
                    actor.setAction(dirInfo[4], dirInfo[4], 78);
                    actor.flags[38] = next[1];
                    break;
                // Unlisted kinds such as 10 or 37 do nothing and leave flags[38] unchanged, but
                // they are still removed.
                default:
                    break;
            }
            // Exactly one effect is consumed per call, whether or not it was handled.
            actor.effects.removeElementAt(0);
        }
    }

    /**
     * Drops queued effects, path and target, reloads flags[39] from flags[24], and returns the
     * unit to state 1 if it has patrol points, or to state 0 if not.
     */
    private static void resetActor(final Unit unit) {
        // Clearing flags[38] ends any cooldown, so the next tick goes straight to the state
        // switch. effects and waypoints must be non-null here.
        unit.flags[38] = 0;
        unit.effects.removeAllElements();
        unit.waypoints.removeAllElements();
        unit.flags[27] = -1;
        unit.flags[28] = -1;
        unit.flags[39] = unit.flags[24];
        unit.flags[40] = 0;
        if (unit.patrolPoints != null) {
            unit.flags[29] = 1;
            unit.flags[21] = unit.flags[31];
            unit.flags[22] = unit.flags[32];
        }
        else {
            unit.flags[29] = 0;
            // As in wandering, flags[23] = 3 keeps flags[21]/flags[22] as they are.
            if (unit.flags[23] != 3) {
                unit.flags[21] = (byte)(unit.flags[31] + 1);
                unit.flags[22] = (byte)(unit.flags[32] - 1);
            }
        }
        unit.setAction(unit.flags[11], unit.flags[11], 0);
    }

    /**
     * Counts, in flags[33], consecutive calls that find the unit on the same tile as the previous
     * call, whose tile is kept in flags[34]/flags[35]. The tenth such call in a row resets the
     * unit and the counter, and any move sets the counter back to 0.
     */
    final void checkStuck(final Unit unit) {
        if (unit.flags[34] == unit.flags[0] && unit.flags[35] == unit.flags[1]) {
            unit.flags[33]++;
        }
        else {
            unit.flags[33] = 0;
        }
        if (unit.flags[33] >= 10) {
            resetActor(unit);
            unit.flags[40] = 0;
            unit.flags[33] = 0;
        }
        // The tile is stored after the comparison, so the next call compares against this one.
        unit.flags[34] = unit.flags[0];
        unit.flags[35] = unit.flags[1];
    }

    /**
     * The tile is converted with world.cellToPixel before choosing a direction. Units with flags[23] ==
     * 4 never take a step.
     */
    private void stepToward(final Unit actor, final byte tileX, final byte tileY) {
        if (actor.flags[23] == 4) {
            return;
        }
        final byte[] dirInfo = new byte[5];
        final short[] position = new short[2];
        world.cellToPixel(tileX, tileY, position);
        actor.chooseDirection(dirInfo, position[0], position[1]);
        // flags[7] is set to facing + 4, so facings 0-3 give 4-7. This keeps flags[7]
        // non-negative, and updateActor keeps handling the unit.
        actor.setAction(dirInfo[0], dirInfo[4], 1);
        actor.flags[7] = (byte)(dirInfo[4] + 4);
    }

    /**
     * Plans a path from the unit's tile to (tileX, tileY) and starts walking its first step. Does
     * nothing while world.pathFinder is null.
     */
    final void routeTo(final Unit actor, final byte tileX, final byte tileY) {
        if (world.pathFinder != null) {
            // Routing the player marks as obstacles every npc that has frames and flags[7] other
            // than -1. Routing an npc marks only the player's tile, so other npcs do not block it.
            if (actor == world.player) {
                for (int i = 0; i < world.npcs.size(); i++) {
                    final Unit unit = (Unit)world.npcs.elementAt(i);
                    if (unit.frames != null && unit.flags[7] != -1) {
                        world.pathFinder.setObstacle(unit.flags[0], unit.flags[1]);
                    }
                }
            }
            else {
                world.pathFinder.setObstacle(world.player.flags[0], world.player.flags[1]);
            }
            // GameCanvas.DIRECTIONS is passed as the set of allowed moves.
            world.pathFinder.findPath(actor.flags[0], actor.flags[1], tileX, tileY, GameCanvas.DIRECTIONS);
            // A new Vector replaces the old path and takes references to the finder's path
            // entries. Each entry is a byte pair {tile x, tile y}, as stepToward reads it below.
            actor.waypoints = new Vector<>();
            for (int i = 0; i < world.pathFinder.path.size(); i++) {
                actor.waypoints.addElement(world.pathFinder.path.elementAt(i));
            }
            // The finder's lists are emptied and trimmed so the next search starts from nothing.
            world.pathFinder.openList.removeAllElements();
            world.pathFinder.openList.trimToSize();
            world.pathFinder.closedList.removeAllElements();
            world.pathFinder.closedList.trimToSize();
            world.pathFinder.path.removeAllElements();
            world.pathFinder.path.trimToSize();
            // Obstacles are cleared with the same test that set them. Nothing moves units in
            // between, so the same tiles are freed.
            if (actor == world.player) {
                for (int i = 0; i < world.npcs.size(); i++) {
                    final Unit unit = (Unit)world.npcs.elementAt(i);
                    if (unit.frames != null && unit.flags[7] != -1) {
                        world.pathFinder.clearObstacle(unit.flags[0], unit.flags[1]);
                    }
                }
            }
            else {
                world.pathFinder.clearObstacle(world.player.flags[0], world.player.flags[1]);
            }
            // Only the first waypoint is stepped toward here. An empty path idles the unit
            // instead.
            if (actor.waypoints.size() != 0) {
                stepToward(actor, ((byte[])actor.waypoints.firstElement())[0], ((byte[])actor.waypoints.firstElement())[1]);
                return;
            }
            actor.setAction(actor.flags[9], actor.flags[11], 0);
        }
    }
}

/*
 * One class drives many kinds of level objects, and its typeCode picks the behaviour. These
 * include breakable blocks (8, 9) that drop pickups (-5, -6), beam turrets (10–14), traps (15, 16)
 * that launch parts (-13, -14), sparks, shots and thrown objects, a switch (17), item boxes (19),
 * zone-triggered backdrops (20–24) and message or menu triggers (25–27). init chooses a flag group
 * and an animation sequence, and update runs a per-group state machine keyed on mode. setMode
 * plays the animation for each mode and does its side effects; mode 7 hides the object and removes
 * it from the view. Positions are 16.16 fixed point: >>16 gives pixels and >>20 gives 16-pixel
 * tile coordinates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Guard extends GameObject implements LookupTables {

    /**
     * Type handed to view.spawnEffect when the object enters mode 6; -128 means nothing is
     * spawned.
     */
    private int spawnType;
    /**
     * Animation ids for this type. setMode indexes it by mode (0 idle, 1 armed or warning, 2 and 3
     * active, and so on per group), so it must hold enough entries for the modes the type reaches.
     */
    private short[] sequence;
    /**
     * Beam reach in pixels, taken from scanDistance and applied to the box by stretchBeam.
     */
    private int beamLength;
    /**
     * Ticks a beam turret spends in mode 1 before it fires (mode 3).
     */
    private int waitTime;
    /**
     * Ticks spent in trap mode 3. The launched parts clamp it to maxTicks so their movement share
     * stops growing.
     */
    private int stateTicks;
    private int maxTicks;
    /**
     * Beam turrets only cycle while this is true; a switch reaching mode 5 clears it on every beam
     * that shares its targetId.
     */
    private boolean armed;
    /**
     * Patrol limits for type 14 in 16.16 fixed point, refreshed from the map shape when patrolling
     * starts.
     */
    private int rangeMin;
    private int rangeMax;
    /**
     * Patrol heading: 2 moves right (x increases) and 1 moves left.
     */
    private byte patrolDir;
    private short messageId;
    /**
     * Start and end of a thrown object's path, in pixels rather than fixed point.
     */
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    /**
     * Progress along the throw path in pixels; travelDist is the total and the divisor for
     * interpolation.
     */
    private int travelled;
    private int travelDist;
    /**
     * The live block that cut a trap's reach short. Its destruction triggers a new reach
     * calculation.
     */
    private Guard blockingEntity;
    /**
     * Pixel coordinate of the trap's far edge (top for vertical traps, left for horizontal ones),
     * recorded when mode 3 starts.
     */
    private int anchor;

    public Guard(SpriteRenderer renderer) {
        super(renderer);
        // -128 is the "no spawn" value that setMode checks before calling spawnEffect.
        spawnType = -128;
        beamLength = 0;
        waitTime = 0;
        stateTicks = 0;
        maxTicks = 0;
        armed = false;
        rangeMin = 0;
        rangeMax = 0;
        patrolDir = 2;
        messageId = -1;
        startX = 0;
        startY = 0;
        endX = 0;
        endY = 0;
        travelled = 0;
        travelDist = 0;
        blockingEntity = null;
        anchor = 0;
    }

    /**
     * Sets up an object of the given type at its current position, so posX and posY must already
     * be assigned; types 8, 9, -18 and -19 read them here. Each case sets the flag bits, animation
     * sequence, masks and box, and the final setMode(startMode) call decides the first state and
     * animation.
     */
    public final void init(int type) {
        SpriteRenderer renderer = GameCanvas.getEngine();
        typeCode = (short) type;
        active = true;
        visible = true;
        travelled = 0;
        // Box x, y, width and height. It stays all zero for types that never fill it, such as
        // sparks, throws and triggers, so those have no collision box.
        int[] bounds = { 0, 0, 0, 0 };
        int flagBits = 0;
        int startMode = 0;
        int anim = 0;
        spawnType = -128;

        switch (type) {
            case 8:
            case 9:
                sequence = LookupTables.crateAnims;
                if (type == 8) {
                    // A destroyed block spawns a pickup: type 8 drops -5 and type 9 drops -6.
                    spawnType = -5;
                } else if (type == 9) {
                    spawnType = -6;
                }
                // 25 = 16 | 8 | 1: the flag-16 state machine plus bit 1, which lets takeHit
                // destroy the object.
                flagBits = 25;
                energy = 100;
                anim = sequence[0];
                animation.play(anim, true);
                hurtMask = 5;
                {
                    int x = posX >> 20;
                    int y = posY >> 20;
                    TileMap grid = view.map;
                    // Both loops run once and touch only the object's own tile.
                    for (int i = 0; i < 1; i++) {
                        for (int j = 0; j < 1; j++) {
                            int idx = grid.indexOf(x, y);
                            int tileFlags = grid.flagsAtIndex(idx, 1, 1);
                            // Sets tile bits 1 and 4 (5 = 1 | 4). Shots, throws and traps treat
                            // bit 1 as solid and scanDistance stops beams at bit 4, so the block
                            // stops them until clearTile removes the bits.
                            grid.setFlags(idx, tileFlags | 5);
                        }
                    }
                }
                fillBounds(renderer, anim, bounds);
                break;
            case -5:
                // 27 adds bit 2, which makes update collect the pickup as soon as the player
                // overlaps it.
                flagBits = 27;
                sequence = LookupTables.scorePickupAnims;
                anim = sequence[0];
                animation.play(anim, true);
                hurtMask = 1;
                fillBounds(renderer, anim, bounds);
                break;
            case -6:
                flagBits = 27;
                sequence = LookupTables.timePickupAnims;
                anim = sequence[0];
                animation.play(anim, true);
                hurtMask = 1;
                fillBounds(renderer, anim, bounds);
                break;
            case -13:
                flagBits = 132;
                sequence = LookupTables.upTrapPartAnims;
                anim = sequence[0];
                animation.play(anim, true);
                hitMask = 4;
                fillBounds(renderer, anim, bounds);
                // The launched part's movement lasts 200 ticks; the traps that launch parts use
                // 600.
                maxTicks = 200;
                break;
            case -14:
                flagBits = 132;
                sequence = LookupTables.leftTrapPartAnims;
                anim = sequence[0];
                animation.play(anim, true);
                hitMask = 4;
                fillBounds(renderer, anim, bounds);
                maxTicks = 200;
                break;
            case -7:
            case -15:
                flagBits = 20;
                sequence = (type == -7) ? LookupTables.hitSparkAnims : LookupTables.blockSparkAnims;
                // Sparks start directly in mode 6, so they play sequence[1] once and update
                // removes them when it ends.
                startMode = 6;
                anim = sequence[1];
                animation.play(anim, false);
                break;
            case -12:
            case -11:
                flagBits = 20;
                sequence = (type == -11) ? LookupTables.hitSparkRightAnims : LookupTables.hitSparkLeftAnims;
                startMode = 6;
                anim = sequence[1];
                animation.play(anim, false);
                break;
            case -17:
            case -16:
                flagBits = 20;
                sequence = (type == -16) ? LookupTables.shotLeftAnims : LookupTables.shotRightAnims;
                // startMode 0 makes setMode replace the sequence[1] animation started above with
                // the looping sequence[0] flight animation.
                startMode = 0;
                anim = sequence[1];
                hitMask = 2;
                animation.play(anim, false);
                fillBounds(renderer, anim, bounds);
                break;
            case -18:
            case -19:
                travelled = 0;
                startX = posX >> 16;
                startY = posY >> 16;
                endX = view.player.posX >> 16;
                // The throw aims at the player's x and the floor below the player, in pixels.
                endY = (view.player.findFloorY()) >> 16;
                travelDist = Math.abs(endX - startX);
                // The minimum of 40 keeps the interpolation divisor non-zero. The end is pushed 40
                // pixels to one side, decided by comparing the target x to the boss x. Example:
                // startX 100, endX 120 and boss x 150 give endX 60.
                if (travelDist < 40) {
                    travelDist = 40;
                    if (endX < (view.boss.posX >> 16)) {
                        endX = startX - 40;
                    } else {
                        endX = startX + 40;
                    }
                }
                flagBits = 20;
                sequence = (type == -18) ? LookupTables.throwLeftAnims : LookupTables.throwRightAnims;
                startMode = 0;
                anim = sequence[1];
                hitMask = 2;
                animation.play(anim, false);
                break;
            case 10:
            case 11:
            case 12:
                // Wait in mode 1 before firing: type 10 waits 3000 ticks, and types 11 and 12 wait
                // 1000.
                waitTime = (type == 11) ? 1000 : (type == 10) ? 3000 : 1000;
                // 68 = 64 | 4 selects the beam state machine.
                flagBits = 68;
                armed = true;
                // Type 12 starts firing (mode 3) at once.
                startMode = (type == 12) ? 3 : 0;
                sequence = LookupTables.downBeamAnims;
                anim = sequence[0];
                direction = 4;
                animation.play(anim, true);
                hitMask = 8;
                fillBounds(renderer, anim, bounds);
                // Beam length is measured once here from the spawn point; type 14 measures again
                // on every move instead.
                beamLength = scanDistance(direction);
                break;
            case 13:
                waitTime = 3000;
                flagBits = 68;
                armed = true;
                startMode = (type == 13) ? 3 : 0;
                sequence = LookupTables.leftBeamAnims;
                anim = sequence[0];
                direction = 1;
                animation.play(anim, true);
                hitMask = 8;
                fillBounds(renderer, anim, bounds);
                beamLength = scanDistance(direction);
                break;
            case 14:
                flagBits = 68;
                armed = true;
                sequence = LookupTables.downBeamAnims;
                anim = sequence[0];
                direction = 4;
                animation.play(anim, true);
                hitMask = 8;
                fillBounds(renderer, anim, bounds);
                break;
            case 15:
                // 132 = 128 | 4 selects the trap state machine; spawnType names the part this trap
                // launches.
                flagBits = 132;
                sequence = LookupTables.upTrapAnims;
                anim = sequence[0];
                animation.play(anim, true);
                hitMask = 2;
                fillBounds(renderer, anim, bounds);
                spawnType = -13;
                maxTicks = 600;
                break;
            case 16:
                flagBits = 132;
                sequence = LookupTables.leftTrapAnims;
                anim = sequence[0];
                animation.play(anim, true);
                fillBounds(renderer, anim, bounds);
                spawnType = -14;
                maxTicks = 600;
                break;
            case 17:
                flagBits = 41;
                sequence = LookupTables.switchAnims;
                anim = sequence[0];
                animation.play(anim, true);
                hurtMask = 1;
                // The switch takes its box from the static SpriteRenderer.getBox rather than from
                // frame 0 of the renderer instance.
                SpriteRenderer.getBox(bounds, anim);
                break;
            case 19:
                flagBits = 40;
                sequence = LookupTables.itemBoxAnims;
                anim = sequence[0];
                animation.play(anim, true);
                fillBounds(renderer, anim, bounds);
                break;
            case 25:
            case 26:
            case 27:
                // Flag bits stay 0, so update reaches the trigger branches by typeCode, and mode 8
                // keeps render from drawing the animation.
                startMode = 8;
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                // 264 = 256 | 8 selects the zone-triggered group. Entry 0 stays -1 because only
                // mode 6 plays an animation in that group.
                flagBits = 264;
                {
                    short[] anims = new short[] { -1, -1 };
                    // Type 24 reads index 0 and type 20 reads index 4.
                    anims[1] = LookupTables.backdropAnims[24 - type];
                    sequence = anims;
                }
                break;
        }

        // Flags must be set before setMode, because setMode dispatches on hasFlag.
        flags = (short) flagBits;
        setBox(bounds[0], bounds[1], bounds[2], bounds[3]);
        setMode(startMode);
    }

    /**
     * Sets posY and, for types not listed, snaps it to a tile edge (16-pixel tiles). Example:
     * pixel y 37 sits 5 pixels into tile 2, which is under 8, so it becomes 31. Pixel y 45 sits 13
     * pixels in, so it becomes 47.
     */
    public final void adjustY(int y, int type) {
        posY = y;

        if (type != 17 && type != 19 && type != -5 && type != -6
                && type != 16 && type != 15 && type != -14 && type != -13
                && type != -18 && type != -19 && type != -16 && type != -17 && type != 13) {
            // Inside a solid (bit 1) tile, the object is placed so that posY is the last pixel of
            // the tile row above the tile holding the box bottom. Example: y 40, boxY -20, height
            // 20 gives bottom 40, tile 2, and a result of 31.
            if ((view.map.flagsAt(posX >> 20, posY >> 20) & 1) != 0) {
                posY = ((((posY >> 16) + boxY + boxHeight) >> 4) << 4) - 1 << 16;
            } else if ((posY >> 16 & 0xf) < 8) {
                posY = ((posY >> 20) << 4) - 1 << 16;
            } else {
                posY = ((posY >> 20) << 4) + 15 << 16;
            }
        }
    }

    /**
     * Stores the map object record index. For message triggers it also loads the message id from
     * field 5 of the record, which is 7 shorts long.
     */
    public final void setTarget(int id) {
        targetId = id;

        if (typeCode == 26 || typeCode == 25) {
            messageId = view.map.objects[targetId * 7 + 5];
        }
    }

    /**
     * Reads the frame-0 extents of an animation into bounds as x, y, width, height.
     */
    private static void fillBounds(SpriteRenderer renderer, int anim, int[] bounds) {
        bounds[0] = renderer.getMinX(anim, 0);
        bounds[1] = renderer.getMinY(anim, 0);
        bounds[2] = renderer.getWidth(anim, 0);
        bounds[3] = renderer.getHeight(anim, 0);
    }

    /**
     * Removes bits 1 and 4 from one tile, undoing the marking done in init. Each loop runs once.
     */
    private final void clearTile(int tileX, int tileY, int mask, int columns, int rows) {
        TileMap grid = view.map;

        for (int i = 0; i < 1; i++) {
            for (int j = 0; j < 1; j++) {
                int idx = grid.indexOf(tileX, tileY);
                int tileFlags = grid.flagsAtIndex(idx, 1, 1);
                grid.setFlags(idx, tileFlags & ~5);
            }
        }
    }

    /**
     * Advances the animation and the timer, then runs the state machine for the first flag group
     * that matches: 256, 16, 64, 128, then 32, and finally the trigger types 25–27.
     */
    public final void update(int delta) {
        // The animation advances first so that the animation.playing checks below see this frame's
        // result.
        animation.advance(delta);
        elapsedTicks += delta;
        // Zone objects show their animation while the player is in zone targetId and are removed
        // once the player leaves.
        if (hasFlag(256)) {
            if (mode == 0) {
                if (view.isInZone(view.player, targetId)) {
                    setMode(6);
                }
            } else {
                if (!view.isInZone(view.player, targetId)) {
                    setMode(7);
                }
            }
        } else if (hasFlag(16)) {
            if (mode == 0) {
                if (typeCode == -16 || typeCode == -17) {
                    // Speed is fixed point, split into four sub-steps so a fast shot cannot skip
                    // past the player or a wall. Example: delta 16 gives a step of 81920, which is
                    // 1.25 pixels per sub-step and 5 pixels per update.
                    int step = (typeCode == -16 ? -20480 : 20480) * delta >> 2;

                    for (int k = 0; k < 4; k++) {
                        posX += step;
                        if (view.player.overlapsBox((posX >> 16) + boxX, (posY >> 16) + boxY, boxWidth, boxHeight)) {
                            int[] box = GameObject.scratchArray;

                            box[0] = (posX >> 16) + boxX;
                            box[1] = (posY >> 16) + boxY;
                            box[2] = boxWidth;
                            box[3] = boxHeight;
                            // Hit value 600 from this object. The shot then jumps to the player's
                            // x and ends.
                            view.addHitBox(box, hitMask, 600, this);
                            posX = view.player.posX;
                            setMode(6);
                            break;
                        }

                        if ((view.map.flagsAt(posX >> 20, posY >> 20) & 1) != 0) {
                            setMode(6);
                            break;
                        }
                    }
                } else if (typeCode == -18 || typeCode == -19) {
                    // Integer division: a delta below 3 adds no progress.
                    travelled += delta / 3;
                    // Linear interpolation in pixels, shifted to fixed point afterwards. Example:
                    // startX 100, endX 160, travelDist 60 and travelled 30 give x 130.
                    posX = (startX + travelled * (endX - startX) / travelDist << 16);
                    posY = (startY + travelled * (endY - startY) / travelDist << 16);
                    if (travelled >= travelDist) {
                        posX = endX << 16;
                        posY = endY << 16;
                        travelled = 0;
                        // On arrival, a 32×32 box centred on the end point becomes both the
                        // object's box and a hit of value 1200.
                        int[] box = GameObject.scratchArray;

                        box[0] = (posX >> 16) - 16;
                        box[1] = (posY >> 16) - 16;
                        box[2] = 32;
                        box[3] = 32;
                        setBox(box[0], box[1], box[2], box[3]);
                        view.addHitBox(box, hitMask, 1200, this);
                        setMode(6);
                    } else if ((view.map.flagsAt(posX >> 20, posY >> 20) & 1) != 0) {
                        setMode(6);
                    }

                }

                // Only pickups (-5, -6) carry bit 2; touching the player collects them.
                if (hasFlag(2)) {
                    if (view.player.overlapsBox((posX >> 16) + boxX, (posY >> 16) + boxY, boxWidth, boxHeight)) {
                        setMode(6);
                    }
                }
            } else {
                if (mode == 6) {
                    // A score pickup (-5) is removed at once instead of waiting for its animation.
                    if (!animation.playing || (typeCode == -5)) {
                        setMode(7);
                    }
                }
            }
        } else if (hasFlag(64)) {
            // Type 14 patrols a range and hits on contact. The other beams cycle idle (0), warning
            // (1) and firing (3), with mode 2 as the state after a hit.
            if (typeCode == 14) {
                if (armed) {
                    if (mode == 0) {
                        if (elapsedTicks >= 100) {
                            // rangeShape -1 keeps the previous limits, which are 0 after
                            // construction.
                            if (rangeShape != -1) {
                                rangeMin = (view.map.shapeAt(rangeShape, 0) << 16);
                                rangeMax = (view.map.shapeAt(rangeShape, 1) << 16);
                            }
                            // Jumps to the nearer end and heads toward the other one.
                            if (posX - rangeMin <= rangeMax - posX) {
                                posX = rangeMin;
                                patrolDir = 2;
                            } else {
                                patrolDir = 1;
                                posX = rangeMax;
                            }
                            setMode(3);
                        }
                    } else if (mode == 3) {
                        updateMove(delta);
                        if (view.player.overlapsBox((posX >> 16) + boxX, (posY >> 16) + boxY, boxWidth, boxHeight)) {
                            int[] box = GameObject.scratchArray;

                            box[0] = (posX >> 16) + boxX;
                            box[1] = (posY >> 16) + boxY;
                            box[2] = boxWidth;
                            box[3] = boxHeight;
                            // Hit value 1600. Entering mode 2 does not reset elapsedTicks for beam
                            // types, so the 600 below counts from the last entry into mode 3.
                            view.addHitBox(box, hitMask, 1600, this);
                            setMode(2);
                        }
                    } else {
                        if (mode == 2) {
                            updateMove(delta);
                            if (elapsedTicks >= 600) {
                                setMode(3);
                            }
                        }
                    }
                } else {
                    if (mode != 0) {
                        setMode(0);
                    }
                }
            } else {
                if (armed) {
                    if (mode == 0) {
                        if (elapsedTicks >= 100) {
                            setMode(1);
                        }
                    } else {
                        if (mode == 1) {
                            if (elapsedTicks >= waitTime) {
                                setMode(3);
                            }
                        } else {
                            if (mode == 3) {
                                // Types 10 and 11 stop firing after 1000 ticks; types 12 and 13
                                // keep firing.
                                if (elapsedTicks >= 1000 && typeCode != 12 && typeCode != 13) {
                                    setMode(0);
                                } else if (view.player.overlapsBox((posX >> 16) + boxX, (posY >> 16) + boxY, boxWidth, boxHeight)) {
                                    int[] box = GameObject.scratchArray;

                                    box[0] = (posX >> 16) + boxX;
                                    box[1] = (posY >> 16) + boxY;
                                    box[2] = boxWidth;
                                    box[3] = boxHeight;
                                    if (typeCode == 12 || typeCode == 13) {
                                        view.addHitBox(box, hitMask, 3200, this);
                                    } else {
                                        view.addHitBox(box, hitMask, 800, this);
                                    }
                                    setMode(2);
                                }
                            } else {
                                if (mode == 2) {
                                    // elapsedTicks carries over from mode 3, so a turret that hit
                                    // still stops 1000 ticks after it began firing. Types 12 and
                                    // 13 go back to firing instead.
                                    if (elapsedTicks >= 1000) {
                                        if (typeCode == 12 || typeCode == 13) {
                                            setMode(3);
                                        } else {
                                            setMode(0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (mode != 0) {
                        setMode(0);
                    }
                }
            }
        } else if (hasFlag(128)) {
            // Trap cycle: 0 goes straight to 1 (reach measured), 1 goes to 3 (triggered by player
            // overlap), 3 goes to 6 (fired), and 6 goes to 7 when the animation ends.
            switch (mode) {
                case 0:
                    setMode(1);
                    break;
                case 1:
                    if (blockingEntity != null) {
                        int blockerMode = blockingEntity.mode;

                        // Mode -1 comes from reset and modes 6–8 mean destroyed or removed, so the
                        // reach must be measured again without that block.
                        if (blockerMode == -1 || blockerMode == 6 || blockerMode == 7 || blockerMode == 8) {
                            resolveBlock();
                        }
                    }

                    {
                        GameObject p = view.player;
                        int left = (posX >> 16) + boxX;
                        int top = (posY >> 16) + boxY;
                        int right = left + boxWidth;
                        int bottom = top + boxHeight;
                        int playerLeft = (p.posX >> 16) + p.boxX;
                        int playerTop = (p.posY >> 16) + p.boxY;
                        int playerRight = playerLeft + p.boxWidth;
                        int playerBottom = playerTop + p.boxHeight;

                        // Inclusive edge overlap test between the trap box and the player box.
                        if (left <= playerRight && right >= playerLeft && top <= playerBottom && bottom >= playerTop) {
                            setMode(3);
                        }
                    }
                    break;
                case 3:
                    computeEdge();
                    stateTicks += delta;

                    // Launched parts move their position back toward the trap by a share of their
                    // box size that grows with stateTicks, applied on every update.
                    if (typeCode == -13 || typeCode == -14) {
                        if (stateTicks >= maxTicks) {
                            stateTicks = maxTicks;
                        }

                        if (typeCode == -13) {
                            // Precedence: the product is divided first and then shifted into fixed
                            // point.
                            posY -= boxHeight * stateTicks / maxTicks << 16;
                        } else if (typeCode == -14) {
                            posX -= boxWidth * stateTicks / maxTicks << 16;
                        }
                    }

                    if (stateTicks >= maxTicks) {
                        if (typeCode == -13 || typeCode == -14) {
                            int[] box = GameObject.scratchArray;

                            // A 30×30 hit box centred on the part, with a value of twice the
                            // player's attack damage.
                            box[0] = (posX >> 16) - 15;
                            box[1] = (posY >> 16) - 15;
                            box[2] = 30;
                            box[3] = 30;
                            setBox(-15, -55, 30, 30);
                            view.addHitBox(box, hitMask, view.player.getAttackDamage() << 1, this);
                        }
                        setMode(6);
                    }
                    break;
                case 6:
                    if (!animation.playing) {
                        setMode(7);
                        break;
                    }
                    break;
            }
        } else if (hasFlag(32)) {
            // Switches and item boxes wait in mode 4 until the opening animation finishes, then
            // settle in mode 5 and can no longer be hurt.
            if ((typeCode == 17 || typeCode == 19) && mode == 4) {
                if (!animation.playing) {
                    setMode(5);
                    hurtMask = 0;
                    if (typeCode == 19) {
                        short textId = view.map.objects[targetId * 7 + 5];

                        view.collectItem();
                        TextBuffer text = new TextBuffer(100, 0);
                        text.append(CharCodec.getText(textId, null));
                        text.append(CharCodec.getText(130, null));
                        // Shows the item text followed by text 130, anchored at the box centre
                        // (boxWidth << 15 is half the width in fixed point).
                        view.showTextMessage(false, text, posX + (boxWidth << 15), posY + (boxHeight << 15));
                    }
                }
            }
        } else if (typeCode == 25 || typeCode == 26) {
            // Triggers do nothing until their map object is active, then act once and remove
            // themselves.
            if (!view.map.isActive(targetId)) {
                return;
            }
            view.showMessage(typeCode == 25, messageId, posX, posY);
            setMode(7);
        } else if (typeCode == 27) {
            if (!view.map.isActive(targetId)) {
                return;
            }
            // Opens menu mode 1 only when checkMissingItems returns false.
            if (!view.checkMissingItems()) {
                view.setMenuMode((byte) 1);
            }
            setMode(7);
        }
    }

    // Stretches the hit box along the turret's facing: 2 right, 1 left, 4 down.
    private void stretchBeam() {
        // Both trap parts and beams use negative offsets so the box extends from the anchor point
        // toward the facing.
        if (direction == 2) {
            setBox(0, -1, beamLength, 3);
        } else if (direction == 1) {
            setBox(0 - beamLength, -1, beamLength, 3);
        } else if (direction == 4) {
            setBox(-1, 0, 3, beamLength);
        }
    }

    private void updateMove(int delta) {
        // Moves delta << 11 per update (delta 16 gives 0.5 pixels) and reverses at each limit. The
        // beam is measured again from the new x because the ground below changes along the route.
        if (patrolDir == 2 && posX <= rangeMax) {
            posX += delta << 11;
            if (posX >= rangeMax) {
                patrolDir = 1;
            }
        } else if (patrolDir == 1 && posX >= rangeMin) {
            posX -= delta << 11;
            if (posX <= rangeMin) {
                patrolDir = 2;
            }
        }

        beamLength = scanDistance(direction);
        stretchBeam();
    }

    private void clearBox() {
        setBox(0, 0, 0, 0);
    }

    // Finds how far the trap reaches before a solid tile or a live crate stops it.
    private void resolveBlock() {
        // Normalised at the end into boxX, boxY, boxWidth and boxHeight. Types other than 15 and
        // 16 leave it all zero, which clears the box.
        int[] bounds = new int[4];
        int x = posX >> 16;
        int y = posY >> 16;
        int tx = x >> 4;
        int ty = y >> 4;
        TileMap grid = view.map;

        blockingEntity = null;
        int free;

        Guard[] effects;

        switch (typeCode) {
            case 15:
                int topRow = view.boundTop >> 4;

                free = 1;
                // Counts free (bit 1 clear) tiles above the trap, at most 20 and not past the
                // view's top bound. Example: ty 10 with tiles 9 and 8 free and tile 7 solid ends
                // with free 3, row 7, and after the decrement topY 128, the top of tile 8.
                for (boolean check = ty - 1 >= topRow; check && (grid.flagsAt(tx, ty - free) & 1) == 0;) {
                    ++free;
                    check &= free <= 20;
                    check &= ty - free >= topRow;
                }

                int row = ty - free;
                free--;
                int topY = ty - free << 4;
                int reachY = topY;
                effects = view.effects;

                for (int i = 0; i < effects.length; i++) {
                    Guard other = effects[i];
                    boolean check = true;

                    check &= other != this;
                    check &= other.active;
                    check &= other.typeCode == 8 || other.typeCode == 9;
                    // Only live blocks of type 8 or 9 can cut the reach short.
                    check &= other.mode != 6 && other.mode != 7 && other.mode != 8;
                    if (check) {
                        int ax = (other.posX >> 16) + other.boxX;
                        int ay = (other.posY >> 16) + other.boxY;
                        int bx = ax + other.boxWidth;
                        int by = ay + other.boxHeight;

                        // A block straddling the trap column below the current reach lowers the
                        // reach to the block's bottom edge. A block overlapping the first solid
                        // cell counts as well.
                        if (x >= ax && x <= bx && reachY <= by && y >= ay) {
                            if (reachY > by) {
                                continue;
                            }
                            reachY = by;
                            blockingEntity = other;
                        } else if (tx << 4 <= bx && (tx << 4) + 16 >= ax && row << 4 <= by && (row << 4) + 16 >= ay) {
                            reachY = by;
                            blockingEntity = other;
                        }
                    }
                }

                if (topY < reachY || blockingEntity != null) {
                    topY = reachY;
                }

                bounds[0] = -1;
                // Negative offset and positive height: the box spans from topY down to the trap's
                // y, 3 pixels wide centred on x.
                bounds[1] = topY - y;
                bounds[2] = 3;
                bounds[3] = y - topY;
                break;
            case 16:
                int leftColumn = view.boundLeft >> 4;

                free = 1;
                // Same scan as the vertical case, but toward the left, limited by the view's left
                // bound.
                for (boolean valid = tx - 1 >= leftColumn; valid && (grid.flagsAt(tx - free, ty) & 1) == 0;) {
                    ++free;
                    valid &= free <= 20;
                    valid &= tx - free >= leftColumn;
                }

                int column = tx - free;
                --free;
                int leftX = tx - free << 4;
                int reachX = leftX;
                effects = view.effects;

                for (int j = 0; j < effects.length; j++) {
                    Guard other = effects[j];
                    boolean check = true;

                    check &= other != this;
                    check &= other.active;
                    check &= other.typeCode == 8 || other.typeCode == 9;
                    check &= other.mode != 6 && other.mode != 7 && other.mode != 8;
                    if (check) {
                        int x1 = (other.posX >> 16) + other.boxX;
                        int y1 = (other.posY >> 16) + other.boxY;
                        int x2 = x1 + other.boxWidth;
                        int y2 = y1 + other.boxHeight;

                        if (leftX <= x2 && x >= x1 && y <= y2 && y >= y1) {
                            if (reachX > x2) {
                                continue;
                            }
                            reachX = x2;
                            blockingEntity = other;
                        } else if (column << 4 <= x2 && (column << 4) + 16 >= x1 && ty << 4 <= y2 && (ty << 4) + 16 >= y1) {
                            reachX = x2;
                            blockingEntity = other;
                        }
                    }
                }

                if (leftX < reachX || blockingEntity != null) {
                    leftX = reachX;
                }

                bounds[0] = 0;
                bounds[1] = -1;
                // leftX is left of x, so the width is negative here and is flipped below.
                bounds[2] = leftX - x;
                bounds[3] = 3;
                break;
        }

        // Flips a negative extent. Example: x 160 and leftX 128 give bounds[2] -32, so boxX
        // becomes -32 and boxWidth 32.
        if (bounds[2] < 0) {
            boxX = bounds[0] + bounds[2];
            boxWidth = -bounds[2];
        } else {
            boxX = bounds[0];
            boxWidth = bounds[2];
        }

        if (bounds[3] < 0) {
            boxY = bounds[1] + bounds[3];
            boxHeight = -bounds[3];
        } else {
            boxY = bounds[1];
            boxHeight = bounds[3];
        }

    }

    // Cuts the beam short where it overlaps the player, else back to the anchor.
    private void computeEdge() {
        GameObject p = view.player;
        int playerLeft = (p.posX >> 16) + p.boxX;
        int playerTop = (p.posY >> 16) + p.boxY;
        int playerRight = playerLeft + p.boxWidth;
        int playerBottom = playerTop + p.boxHeight;

        if (typeCode == 15 || typeCode == -13) {
            int left = (posX >> 16) + boxX;
            int top = (posY >> 16) + boxY;
            int right = left + boxWidth;
            int bottom = top + boxHeight;

            if (left <= playerRight && right >= playerLeft && top <= playerBottom && bottom >= playerTop) {
                // The box stops a quarter of the player's height below the player's top and runs
                // down to posY. Example: posY 160, player top 120 and height 40 give boxY -30 and
                // height 30.
                boxY = playerTop + (p.boxHeight >> 2) - (posY >> 16);
                boxHeight = -boxY;
            } else {
                boxY = anchor - (posY >> 16);
                boxHeight = -boxY;
            }

        } else if (typeCode == 16 || typeCode == -14) {
            int left = (posX >> 16) + boxX;
            int top = (posY >> 16) + boxY;
            int right = left + boxWidth;
            int bottom = top + boxHeight;

            if (left <= playerRight && right >= playerLeft && top <= playerBottom && bottom >= playerTop) {
                boxX = playerLeft + (p.boxWidth >> 2) - (posX >> 16);
                boxWidth = -boxX;
            } else {
                boxX = anchor - (posX >> 16);
                boxWidth = -boxX;
            }

        }
    }

    /**
     * Applies entry effects and the animation for the new mode within the object's flag group,
     * then stores the mode. elapsedTicks is reset on entry except when a beam enters mode 2.
     */
    public final void setMode(int mode) {
        int anim = 0;
        int slot = 0;

        if (hasFlag(256)) {
            switch (mode) {
                case 6:
                    anim = sequence[1];
                    animation.play(anim, true);
                    break;
            }
        } else if (hasFlag(16)) {
            switch (mode) {
                case 0:
                    anim = sequence[0];
                    animation.play(anim, true);
                    break;
                case 6:
                    if (typeCode == 8 || typeCode == 9) {
                        // A destroyed block removes its tile bits so shots, traps and beams pass
                        // again.
                        clearTile(posX >> 20, posY >> 20, 5, 1, 1);
                    } else if (typeCode == -5) {
                        ++GameView.scoreRound;
                    } else if (typeCode == -6) {
                        view.addBonusTime();
                    }
                    if (spawnType != -128) {
                        // Spawns at the box centre in fixed point.
                        view.spawnEffect(spawnType, posX + (boxX + (boxWidth >> 1) << 16), posY + (boxY + (boxHeight >> 1) << 16));
                    }
                    anim = sequence[1];
                    animation.play(anim, false);
                    break;
            }
        } else if (hasFlag(64)) {
            switch (mode) {
                case 0:
                    anim = sequence[0];
                    animation.play(anim, true);
                    // A zero box keeps idle and warning beams from overlapping the player.
                    clearBox();
                    break;
                case 1:
                    anim = sequence[1];
                    animation.play(anim, true);
                    clearBox();
                    break;
                case 2:
                    anim = sequence[2];
                    animation.play(anim, true);
                    break;
                case 3:
                    anim = sequence[3];
                    animation.play(anim, true);
                    if (isDownwardBeam(typeCode) || isLeftwardBeam(typeCode)) {
                        stretchBeam();
                    }

                    break;
            }
        } else if (hasFlag(32)) {
            if (mode == 0) {
                anim = sequence[0];
                animation.play(anim, true);
            } else if (mode == 4) {
                anim = sequence[1];
                animation.play(anim, false);
            } else if (mode == 5) {
                if (typeCode == 17) {
                    clearBox();
                    {
                        Guard[] effects = view.effects;

                        for (int i = 0; i < effects.length; ++i) {
                            Guard linked = effects[i];
                            // Objects are linked by sharing targetId: beams with it are disarmed
                            // and item boxes with it are opened.
                            if (isDownwardBeam(linked.typeCode) || isLeftwardBeam(linked.typeCode)) {
                                if (linked.targetId == targetId) {
                                    linked.armed = false;
                                }
                            } else if (linked.typeCode == 19 && linked.targetId == targetId) {
                                linked.setMode(4);
                            }
                        }
                    }
                }
                anim = sequence[2];
                animation.play(anim, true);
            }
        } else if (hasFlag(128)) {
            switch (mode) {
                case 0:
                    anim = sequence[0];
                    animation.play(anim, true);
                    clearBox();
                    break;
                case 1:
                    anim = sequence[1];
                    animation.play(anim, true);
                    resolveBlock();
                    break;
                case 3:
                    if (typeCode == 15 || typeCode == -13) {
                        // Records the far edge of the reach box as an absolute pixel coordinate
                        // for computeEdge.
                        anchor = (posY >> 16) + boxY;
                    } else if (typeCode == 16 || typeCode == -14) {
                        anchor = (posX >> 16) + boxX;
                    }
                    anim = sequence[2];
                    animation.play(anim, true);
                    stateTicks = 0;
                    computeEdge();
                    break;
                case 6:
                    anim = sequence[3];
                    animation.play(anim, false);
                    if (typeCode == 15) {

                        GameCanvas.getInstance().playSound(1, 1);
                        // Launches the part 12 pixels above the trap. The slot range check skips
                        // the setup when spawnEffect returns an out-of-range slot.
                        slot = view.spawnEffect(spawnType, posX, posY - (12 << 16));
                        Guard[] spawned = view.effects;

                        if (slot >= 0 && slot < spawned.length) {
                            // The part's box runs from the anchor to the part's own y, so it
                            // starts out covering the trap's reach.
                            spawned[slot].setBox(boxX, anchor - (spawned[slot].posY >> 16), boxWidth, (spawned[slot].posY >> 16) - anchor);
                            spawned[slot].setMode(3);
                        }

                        clearBox();
                    } else if (typeCode == 16) {
                        GameCanvas.getInstance().playSound(1, 1);
                        slot = view.spawnEffect(spawnType, posX - (12 << 16), posY);
                        Guard[] spawned = view.effects;

                        if (slot >= 0 && slot < spawned.length) {
                            spawned[slot].setBox(anchor - (spawned[slot].posX >> 16), boxY, (spawned[slot].posX >> 16) - anchor, boxHeight);
                            spawned[slot].setMode(3);
                        }

                        clearBox();
                    }
                    break;
            }
        }

        // Beams entering mode 2 keep their timer so the firing time is not extended by a hit.
        if (!isDownwardBeam(typeCode) && !isLeftwardBeam(typeCode) || mode != 2) {
            elapsedTicks = 0;
        }

        this.mode = mode;
        // Mode 7 is final: the object is hidden and removed from the view.
        if (mode == 7) {
            visible = false;
            view.removeObject(this);
        }

    }

    /**
     * Draws the box of traps (modes 1 and 3) and beams (modes 2 and 3) as a white fill with a
     * coloured outline, then draws the animation unless the mode is 8.
     */
    public final void render(Graphics g) {
        int x = view.cameraScreenX() + (posX >> 16);
        int y = view.cameraScreenY() + (posY >> 16);

        if (hasFlag(64) || hasFlag(128)) {
            if (hasFlag(128)) {
                if (typeCode == 15 || typeCode == 16) {
                    if (mode == 1) {
                        g.setColor(16777215);
                        g.fillRect(x + boxX, y + boxY, boxWidth, boxHeight);
                        g.setColor(52275);
                        // drawRect covers width + 1 pixels, so the -1 keeps the outline inside the
                        // filled area.
                        g.drawRect(x + boxX, y + boxY, boxWidth - 1, boxHeight - 1);
                    } else if (mode == 3) {
                        g.setColor(16777215);
                        g.fillRect(x + boxX, y + boxY, boxWidth, boxHeight);
                        // The outline is red (0xFF0000) once the trap is triggered.
                        g.setColor(16711680);
                        g.drawRect(x + boxX, y + boxY, boxWidth - 1, boxHeight - 1);

                    }
                }
            } else {
                if (mode == 3) {
                    g.setColor(16777215);
                    g.fillRect(x + boxX, y + boxY, boxWidth, boxHeight);
                    g.setColor(16737792);
                    g.drawRect(x + boxX, y + boxY, boxWidth - 1, boxHeight - 1);
                } else if (mode == 2) {
                    g.setColor(16777215);
                    g.fillRect(x + boxX, y + boxY, boxWidth, boxHeight);
                    g.setColor(16711680);
                    g.drawRect(x + boxX, y + boxY, boxWidth - 1, boxHeight - 1);
                }
            }

        }
        if (mode != 8) {
            animation.draw(g, x, y);
        }

    }

    public final boolean isDone() {
        return mode == 6;
    }

    private static boolean isDownwardBeam(int type) {
        return type == 14 || type == 12 || type == 11 || type == 10;
    }

    private static boolean isLeftwardBeam(int type) {
        return type == 13;
    }

    public final boolean canBeHitBy(int mask) {
        // Objects that are finished, removed or hidden, or whose hurtMask shares no bit with mask,
        // are not hit.
        return mode != 6 && mode != 7 && visible && (hurtMask & mask) != 0;
    }

    public final void takeHit(int damage, GameObject source) {
        short sourceType = source.typeCode;

        // Energy is clamped at 0, so a state change happens only on the hit that empties it while
        // in mode 0.
        energy -= damage;
        if (energy < 0) {
            energy = 0;
        }
        if (hasFlag(32)) {
            if (mode == 0 && energy == 0) {
                setMode(4);
            }
        } else if (hasFlag(1) || sourceType == -13 || sourceType == -14) {
            if (mode == 0 && energy == 0) {
                setMode(6);
            }
        }
    }

    // Distance in pixels to the next tile with bit 4 set: 2 right, 4 down, 1 left.
    private final int scanDistance(int direction) {
        int x = posX >> 16;
        int y = posY >> 16;
        TileMap grid = view.map;
        int scanned = 0;

        if (direction == 4) {
            int offset = 16;
            // Checks one 16-pixel cell at a time, stopping at a bit-4 tile, at the view bound, or
            // once offset reaches 220. Example: free cells at +16 and +32 and a blocked one at +48
            // give 32.
            for (boolean check = true; check && (grid.flagsAt(x >> 4, y + offset >> 4) & 4) == 0;) {
                check &= offset < 220;
                check &= y + offset < view.boundBottom;
                offset += 16;
            }
            scanned = offset - 16;
        } else {
            if (direction == 2) {
                int offset = 0;
                for (boolean check = true; check && (grid.flagsAt(x + offset >> 4, y >> 4) & 4) == 0;) {
                    check &= offset < 220;
                    check &= x + offset < view.boundRight;
                    offset += 16;
                }
                scanned = offset;
            } else {
                if (direction == 1) {
                    int offset = 16;
                    for (boolean check = true; check && (grid.flagsAt(x - offset >> 4, y >> 4) & 4) == 0;) {
                        check &= offset < 220;
                        check &= x - offset > view.boundLeft;
                        offset += 16;
                    }
                    scanned = offset - 16;
                }
            }
        }

        return scanned;
    }

    public final void reset() {
        // A block still intact would otherwise leave its tile bits set after the object is
        // cleared.
        if ((typeCode == 8 || typeCode == 9) && mode == 0) {
            int x = posX >> 20;
            int y = posY >> 20;
            clearTile(x, y, 5, 1, 1);
        }

        active = false;
        typeCode = -128;
        // Mode -1 is one of the modes trap reach checks treat as gone.
        mode = -1;
        visible = false;
        boxX = 0;
        boxY = 0;
        boxWidth = 0;
        boxHeight = 0;
        hurtMask = 0;
        hitMask = 0;
    }

    /**
     * Box offsets are relative to the pixel position (posX >> 16, posY >> 16).
     */
    private void setBox(int x, int y, int width, int height) {
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
    }
}

/*
 * Drives a computer-controlled fighter that reacts to view.player: each update advances the
 * animation, regenerates energy, picks a pending action from the horizontal distance and facing,
 * then either applies that action or runs the current mode's handler (walking with tile and body
 * collision, blocking, attacking with hit boxes and effects, reeling, falling, teleporting out and
 * back in). Positions are 16.16 fixed point, while view bounds, box fields and the border limits
 * are whole pixels, so values are shifted by 16 when crossing between them. In this class mode and
 * action change together only through setAction. takeHit receives incoming damage and feeds back
 * into the same modes, and init must run after view and animation are available because it reads
 * both.
 */
package unnamed;

public final class Player extends Sprite {

    /**
     * Code within the current mode: -1 for none, 0 to 5 select an attack in mode 4096, 11 marks a
     * reel and 15 a fall, as passed to setAction.
     */
    public byte action;
    /**
     * Attack picked by the decision step for the next 4096 action; reset to -1 at the start of
     * every decision outside the reel, fall and after-fall modes.
     */
    private byte nextAttack;
    /**
     * hitSent limits an attack to one hit box per contiguous hit window; fired marks that the
     * attack's effect was spawned or its hit box landed, and takeHit reads it to decide whether
     * attacks 1 and 3 can be interrupted.
     */
    private boolean hitSent = false, fired = false;
    /**
     * regenTimer collects time toward the next energy tick, reelTimer times the reel against
     * reelTime, and attackTimer is the cooldown that gates new attacks.
     */
    private int regenTimer = 0, reelTimer = 0, attackTimer = 0;
    private short regenDelay = 0;
    /**
     * dropsLeft starts at 15 and drops with each effect spawned by takeHit; at zero, regeneration
     * stops and the retreat threshold rises to half energy. reelCount counts chained reels, and
     * blockedAttacks counts attacks thrown into the player's block.
     */
    private byte dropsLeft = 0, woundLevel, reelCount = 0, blockedAttacks = 0;
    /**
     * Attack code lists cycled by attackIndex, midIndex and crouchIndex; setAction maps each code
     * to an animation.
     */
    private static final byte nearAttacks[] = {0};
    private static final byte midAttacks[] = {0, 3};
    private static final byte crouchAttacks[] = {2};
    private static final byte retreatAttacks[] = {5, 5, 4, 5, 4, 4};
    private byte attackIndex;
    private byte midIndex;
    private byte crouchIndex;
    /**
     * reelTime is rewritten every update from the wound level; distanceX is the player's x minus
     * this x in 16.16, negative when the player is to the left.
     */
    private int reelTime, distanceX;
    /**
     * Pixel step for each walk animation frame; the frame number indexes this directly, so the
     * walk sequence can show at most four frames.
     */
    private final byte walkSteps[] = { 4, 4, 6, 2 };
    private byte lastFrame = 0;
    /**
     * retreating is the active retreat phase; retreated latches so that phase begins at most once,
     * and init does not clear it.
     */
    public boolean retreating = false;
    private boolean retreated = false;
    /**
     * Pixel x limits 100 inside the view bounds, taken once in init; a player beyond one triggers
     * a teleport instead of an approach.
     */
    private int leftLimit = 0, rightLimit = 0;
    /**
     * Blocks repeated while the player keeps attacking; the third becomes a counter-attack.
     */
    private byte blockCount;
    /**
     * Bit code for the action chosen this update: 1 none, 2 turn, 4 walk, 8 attack, 16 block, 256
     * teleport. The dispatch consumes it and sets it back to 1.
     */
    private int pendingAction;
    
    /**
     * Resets the fighter to full energy, standing idle on the floor and facing direction 1.
     */
    public void init(int code) {


        action = -1;
        woundLevel = 0;
        pendingAction = 1;
        hurtMask = 1;
        hitMask = 2;
        flags = 1;
        nextAttack = -1;
        direction = 1;
        regenDelay = 800;
        maxEnergy = 8000;
        // Box is 30 by 40 pixels in 16.16: offsetX of -15 pixels makes posX the horizontal centre
        // and offsetY of -40 pixels makes posY the feet. Width and height are derived from them,
        // and the box fields hold the same values in whole pixels.
        offsetX = -983040;
        offsetY = -2621440;
        width = -(offsetX << 1);
        height = -offsetY;
        dropsLeft = 15;
        boxX = offsetX >> 16;
        boxY = offsetY >> 16;
        boxWidth = width >> 16;
        boxHeight = height >> 16;
        typeCode = (short) code;
        active = true;
        visible = true;
        // Overwritten on the first update from the wound level.
        reelTime = animation.getSequenceDuration(5);
        attackTimer = 0;
        reelTimer = 0;
        energy = maxEnergy;
        attackIndex = 0;
        midIndex = 0;
        crouchIndex = 0;
        posY = findFloorY();
        // Starts the looping idle animation and sets mode 1.
        setAction(1, (byte) -1);
        leftLimit = view.boundLeft + 100;
        rightLimit = view.boundRight - 100;
    }

    /**
     * Runs one tick of length dt. The decision step only sets pendingAction; after it, either the
     * dispatch or the current mode's handler runs, never both in one update.
     */
    public void update(int dt) {
        animation.advance(dt);
        // animation state right after advancing, used by the falling state
        boolean wasPlaying = animation.playing;
        // Refreshed here, and again after any move, so checkCondition sees current positions.
        distanceX = view.player.posX - posX;
        
		// Regeneration pauses in modes 16384 and 32768 and stops once no drops remain. The
		// interval grows by 20 per spent drop: with dropsLeft 10 it is 800 + 5 * 20 = 900. Each
		// elapsed interval adds 200 energy, capped at maxEnergy, and the modulo keeps the leftover
		// time.
		if (dropsLeft > 0 && (mode & 0xc000) == 0) {
			int regenInterval = regenDelay + (15 - dropsLeft) * 20;
			regenTimer += dt;
			if (regenTimer >= regenInterval) {
				energy += 200;
				regenTimer %= regenInterval;
				if (energy > maxEnergy) {
					energy = maxEnergy;
				}
			}
		}
        
        // With maxEnergy 8000 the bands split at 5600 and 2400; lower energy gives shorter reels
        // and shorter attack cooldowns.
        if (energy > 7 * maxEnergy / 10) {
            woundLevel = 0;
            reelTime = 750;
        } else if (energy > (3 * maxEnergy / 10)) {
            woundLevel = 1;
            reelTime = 250;
        } else {
            woundLevel = 2;
            reelTime = 150;
        }
        
        int attackDelay;

        // Modes 8192, 16384 and 32768 make no decisions, except that a reel can still start the
        // retreat.
        if ((mode & 0xe000) != 0) {
            if (mode == 8192) {
                // Retreat starts below a quarter of max energy (2000 of 8000), or below half
                // (4000) once drops are exhausted.
                if (!retreated && (energy < maxEnergy >> 2 || energy < maxEnergy >> 1 && dropsLeft == 0)) {
                    retreated = true;
                    retreating = true;
                    pendingAction = 256;
                    attackIndex = 0;
                    view.showMessage(false, 64, view.player.posX, view.player.posY);
                }
            }
        } else {
            if (mode == 1) {
                // Outside the retreat, the cooldown runs only while idle.
                attackTimer += dt;
            }
            
            if (woundLevel == 0) {
                attackDelay = 1500;
            } else if (woundLevel != 1) {
                attackDelay = 1000;
            } else {
                attackDelay = 1200;
            }
            
            boolean ready = attackTimer >= attackDelay;
            pendingAction = 1;
            nextAttack = -1;
            
            Character player = view.player;
            
            if (!retreated && (energy < maxEnergy >> 2 || energy < maxEnergy >> 1 && dropsLeft == 0)) {
                retreating = true;
                retreated = true;
                pendingAction = 256;
                attackIndex = 0;
                view.showMessage(false, 64, view.player.posX, view.player.posY);
            }
            
            // During retreat the cooldown runs in every mode. Decisions wait while the fighter
            // attacks, reappears or teleports, except that a finished 4096 animation with the
            // cooldown over lets the next retreat attack start; this chains attacks 4 and 5, which
            // do not return to idle on their own.
            if (retreating) {
                attackTimer += dt;
                ready = attackTimer >= attackDelay;
                if (!((mode & 0x31000) != 0 && (mode != 4096 || !ready || animation.playing))) {
                    // Within 58 pixels the fighter teleports away. Otherwise it keeps attacking
                    // until the player is exhausted, then ends the retreat with a teleport.
                    if (checkCondition(16)) {
                        pendingAction = 256;
                    } else if (player.isExhausted()) {
                        retreating = false;
                        attackIndex = 0;
                        pendingAction = 256;
                        view.showMessage(false, 65, view.player.posX, view.player.posY);
                    } else {
                        attackTimer = 0;
                        pendingAction = 8;
                        // Cycles through 5, 5, 4, 5, 4, 4 and wraps.
                        nextAttack = retreatAttacks[attackIndex];
                        attackIndex++;
                        attackIndex %= retreatAttacks.length;
                    }
                }
            } else {
                checkCondition(2);
                // Bands are tested nearest first: 25, 37, 58 and 360 pixels. In the two nearest
                // bands the fighter turns to face the player if needed. When idle, facing the
                // player and the player is not past a border limit, it attacks once the cooldown
                // is over.
                if (checkCondition(4)) {
                    if (checkCondition(256)) {
                        if (mode == 1) {
                            if (!isNearBorder()) {
                                if (ready) {
                                    // The fighter faces the player, so equal directions mean the
                                    // player faces away. An attack starts then, or when the player
                                    // is not attacking; otherwise the fighter blocks.
                                    if (player.direction == direction || player.mode != 4096) {
                                        // A crouching player gets the crouch list, and attackIndex
                                        // does not advance.
                                        if (view.player.isCrouching()) {
                                            pendingAction = 8;
                                            nextAttack = crouchAttacks[crouchIndex];
                                            crouchIndex++;
                                            crouchIndex %= crouchAttacks.length;
                                            attackTimer = 0;
                                        } else {
                                            pendingAction = 8;
                                            nextAttack = nearAttacks[attackIndex];
                                            attackIndex++;
                                            attackIndex %= nearAttacks.length;
                                            attackTimer = 0;
                                        }
                                    } else {
                                        pendingAction = 16;
                                    }
                                } else if (player.direction != direction && player.mode == 4096) {
                                    pendingAction = 16;
                                }
                            }
                        }
                    } else if (mode == 1) {
                        pendingAction = 2;
                    }
                } else if (checkCondition(8)) {
                    if (checkCondition(256)) {
                        if (mode == 1) {
                            if (!isNearBorder()) {
                                if (ready) {
                                    if (player.direction == direction || player.mode != 4096) {                                    
                                        if (view.player.isCrouching()) {
                                            pendingAction = 8;
                                            nextAttack = crouchAttacks[crouchIndex];
                                            crouchIndex++;
                                            crouchIndex %= crouchAttacks.length;
                                            attackTimer = 0;
                                        } else { 
                                            pendingAction = 8;
                                            nextAttack = midAttacks[midIndex];
                                            midIndex++;
                                            midIndex %= midAttacks.length;
                                            attackTimer = 0;
                                        }
                                    } else {
                                        pendingAction = 16;
                                    }
                                } else if (player.direction != direction && player.mode == 4096) {
                                    pendingAction = 16;
                                }
                            }
                        }
                    } else if (mode == 1) {
                        pendingAction = 2;
                    }
                } else if (checkCondition(16)) {
                    if (checkCondition(256)) {
                        if (mode == 1) {
                            if (!isNearBorder()) {
                                if (player.direction != direction && player.mode == 4096) {
                                    pendingAction = 16;
                                } else {
                                    pendingAction = 4;
                                }
                            }
                        } else if (mode == 4 && !animation.playing) {
                            pendingAction = 4;
                        }
                    } else if (mode == 1) {
                        pendingAction = 2;
                    } else if ((mode & 4) != 0 && !animation.playing) {
                        pendingAction = 2;
                    }
                } else if (checkCondition(32)) {
                    if (checkCondition(256)) {
                        if ((mode & 5) != 0)
                        {
                            pendingAction = 256;
                        }
                    } else if (mode == 1) {
                        pendingAction = 2;
                    } else if ((mode & 4) != 0 && !animation.playing) {
                        pendingAction = 2;
                    }
                }
            }
        }
        // Turns the decision into a mode change. When nothing was decided, the current mode's
        // handler below runs instead.
        if (pendingAction != 1) {
            switch (pendingAction) {
                case 2:
                    direction = (byte) (checkCondition(512) ? 1 : 2);
                    break;
                case 4:
                    setAction(4, (byte) -1);
                    break;
                case 8:
                    // Counts attacks thrown into the player's block. The fifth in a row is
                    // replaced by attack 2 and the count restarts: after four, the next makes 5 >
                    // 4.
                    if (!retreating) {
                        if (view.player.mode == 2048) {
                            blockedAttacks++;
                            if (blockedAttacks > 4) {
                                nextAttack = 2;
                                blockedAttacks = 0;
                            }
                        } else {
                            blockedAttacks = 0;
                        }
                    }
                    setAction(4096, nextAttack);
                    break;
                case 16:
                    setAction(2048, (byte) -1);
                    blockCount = 0;
                    break;
                case 32:
                    setAction(8192, nextAttack);
                    break;
                case 64:
                    setAction(16384, nextAttack);
                    break;
                case 128:
                    setAction(65536, nextAttack);
                    break;
                case 256:
                    // Falls into the empty default.
                    setAction(131072, nextAttack);
                default:
            }
            pendingAction = 1;
        } else switch (mode) {
            // Steps once per new animation frame, not once per update, so the distance walked
            // follows the frames shown.
            case 4:
                if (animation.playing) {
                    short frame;
                    if ((frame = animation.frame) != lastFrame) {
                        lastFrame = (byte) frame;
                        // Frame 2 gives 6 pixels, shifted into 16.16; direction 2 moves right.
                        int dx = direction == 2 ? walkSteps[frame] << 16 : -(walkSteps[frame] << 16);
                        int newX = posX + dx;
                        int left, top, right, bottom;
                        left = posX + offsetX;
                        right = left + width;
                        top = posY + offsetY;
                        bottom = top + height;
                        TileMap tileMap = view.map;
                        // Shifting 16.16 by 20 yields 16-pixel tile indices.
                        int tileLeft = left >> 20;
                        int tileRight = right >> 20;
                        int tileTop = top >> 20, tileBottom = bottom >> 20;
                        int hitTile = -1;
                        move:
                        {
                            // already overlapping a solid tile: no step this frame
                            for (int tx = tileLeft; tx < tileRight; tx++) {
                                for (int ty = tileTop; ty <= tileBottom; ty++) {
                                    if ((tileMap.flagsAt(tx, ty) & 1) != 0) {
                                        break move;
                                    }
                                }
                            }
                            // Scans tile columns from the right edge to where the step ends, and
                            // the first solid one caps the move. Example: hitTile 7 gives ((7 *
                            // 16) - 1) - 15 = 96 pixels, so the right edge stops at 111, just
                            // before tile 7 starts at 112.
                            if (dx > 0) {
                                int tileEnd = right + dx >> 20;
                                for (int tx = tileRight; tx <= tileEnd; tx++) {
                                    for (int ty = tileTop; ty <= tileBottom; ty++) {
                                        if ((tileMap.flagsAt(tx, ty) & 1) != 0) {
                                            hitTile = tx;
                                            // Pushing tx and ty past their ends leaves both loops
                                            // at the first hit.
                                            tx = tileEnd + 1;
                                            ty = tileBottom + 1;
                                        }
                                    }
                                }
                                if (hitTile != -1) {
                                    newX = ((hitTile << 4) - 1 << 16) - (width >> 1);
                                }
                            } else {
                                // Leftward mirror: hitTile 3 gives 4 * 16 + 15 = 79 pixels, so the
                                // left edge stops at 64, the first pixel after tile 3.
                                int tileEnd = left + dx >> 20;
                                for (int tx = tileLeft; tx >= tileEnd; tx--) {
                                    for (int ty = tileTop; ty <= tileBottom; ty++) {
                                        if ((tileMap.flagsAt(tx, ty) & 1) != 0) {
                                            hitTile = tx;
                                            tx = tileEnd - 1;
                                            ty = tileBottom + 1;
                                        }
                                    }
                                }
                                if (hitTile != -1) {
                                    newX = (hitTile + 1 << 4 << 16) + (width >> 1);
                                }
                            }

                            // limitX holds the fighter one pixel short of the player's box when
                            // the stepped edge would land inside it. The check runs only while the
                            // player is outside modes 8192, 16384 and 32768 and both are visible.
                            int limitX = posX + dx;
                            GameObject target;
                            if (((target = view.player).mode & 0xe000) == 0 && target.visible) {
                                int selfLeft, selfRight, pLeft, pRight;
                                if (visible) {
                                    selfLeft = posX + dx;
                                    selfLeft += boxX << 16;
                                    selfRight = selfLeft + (boxWidth << 16);
                                    pLeft = target.posX;
                                    pLeft += target.boxX << 16;
                                    pRight = pLeft + (target.boxWidth << 16);
                                    if (dx < 0) {
                                        if (target.active && selfLeft < pRight && selfLeft > pLeft) {
                                            limitX = pRight + 65536 + (width >> 1);
                                        }
                                    } else if (dx > 0 && target.active && selfRight > pLeft && selfRight < pRight) {
                                        limitX = pLeft - (width >> 1) - 65536;
                                    }
                                }
                            }

                            // Takes whichever of the tile limit and the player limit comes first
                            // in the direction of travel.
                            if (dx < 0) {
                                posX = newX > limitX ? newX : limitX;
                            } else {
                                posX = newX < limitX ? newX : limitX;
                            }

                            distanceX = view.player.posX - posX;
                        }
                        moveBits = 0;
                    }
                } else {
                    // The walk ends with its animation; the next decision may start another.
                    setAction(1, (byte) -1);
                }
                break;
            case 2048:
                // Each block animation repeats while the player is still attacking. On the third
                // repeat the fighter counters with attack 1 and the count resets.
                if (!animation.playing) {
                    if (view.player.mode == 4096) {
                        blockCount++;
                        if (blockCount < 3) {
                            setAction(2048, (byte) -1);
                        } else {
                            setAction(4096, (byte) 1);
                            blockCount = 0;
                        }
                    } else {
                        setAction(1, (byte) -1);
                    }
                }
                break;
            case 4096:
                if (animation.playing) {
                    if (action == 4) {
                        // Attacks 4 and 5 spawn their effect once, at frame 2, placed ahead of the
                        // fighter in its facing direction; fired prevents repeats.
                        if (animation.frame == 2 && !fired) {
                            fired = true;
                            if (direction == 2) {
                                this.view.spawnEffect(-19, posX + 1638400, posY - 1376256);
                            } else {
                                this.view.spawnEffect(-18, posX - 1638400, posY - 1376256);
                            }
                        }
                    } else if (action == 5) {
                        if (animation.frame == 2 && !fired) {
                            fired = true;
                            if (direction == 2) {
                                this.view.spawnEffect(-17, posX + 1048576, posY - 2424832);
                            } else {
                                this.view.spawnEffect(-16, posX - 1048576, posY - 2424832);
                            }
                            GameCanvas.getInstance().playSound(8, 1);
                        }
                    }
                    // hitTest fills scratchArray with a box relative to the fighter. Its first two
                    // entries are moved to world pixels, and one hit box is added per hit window,
                    // since hitSent clears only when the test fails. Damage is 400, 600, 800 and
                    // 1200 for actions 1, 0, 2 and 3, and 0 for any other action.
                    if (animation.hitTest(scratchArray)) {
                        if (!hitSent) {
                            scratchArray[0] += posX >> 16;
                            scratchArray[1] += posY >> 16;
                            int damage = 0;
                            if (action == 1) {
                                damage = 400;
                            } else if (action == 0) {
                                damage = 600;
                            } else if (action == 2) {
                                damage = 800;
                            } else if (action == 3) {
                                damage = 1200;
                            }
                            view.addHitBox(scratchArray, hitMask, damage, this);
                            hitSent = true;
                            fired = true;
                        }
                    } else {
                        hitSent = false;
                    }
                } else if (action != 4 && action != 5) {
                    setAction(1, (byte) -1);
                }
                break;
            case 8192:
                // When reelTime runs out and the player is still attacking, the fighter reels
                // again, up to two chained reels, and then blocks if it faces the player. If the
                // player is not attacking, it returns to idle.
                reelTimer += dt;
                if (reelTimer >= reelTime) {
                    if (view.player.isAttacking()) {
                        if (reelCount >= 2) {
                            if (checkCondition(256)) {
                                setAction(2048, (byte) -1);
                                blockCount = 0;
                            }
                            reelCount = 0;
                        } else {
                            reelCount++;
                            setAction(8192, (byte) 11);
                            reelTimer = 0;
                        }
                    } else {
                        setAction(1, (byte) -1);
                        reelTimer = 0;
                        reelCount = 0;
                    }
                    // Each index moves to the last entry of its list, so the first attack after a
                    // reel uses that entry before wrapping; for midAttacks that is attack 3.
                    attackIndex = (byte) (nearAttacks.length - 1);
                    midIndex = (byte) (midAttacks.length - 1);
                    crouchIndex = (byte) (crouchAttacks.length - 1);
                }
                break;
            case 16384:
                // The fall ends, switching to mode 32768, when the fighter is below the map bottom
                // or its fall animation has stopped.
                if (view.isBelowBottom(posY) || !wasPlaying) {
                    setAction(32768, (byte) -1);
                }
                break;
            case 65536:
                // After reappearing, the fighter faces the player. Within 37 pixels it attacks at
                // once with attack 3 and resets midIndex, so the mid list starts from its first
                // entry.
                if (!animation.playing) {
                    direction = (byte) (checkCondition(512) ? 1 : 2);
                    if (checkCondition(8) || checkCondition(4)) {
                        setAction(4096, (byte) 3);
                        midIndex = 0;
                    } else {
                        setAction(1, (byte) -1);
                    }
                }
                break;
            case 131072:
                // When the teleport-out animation ends, the fighter is moved and then plays the
                // reappear animation (65536). Placement is worked in pixels, where width >> 17 is
                // half the width, 15 pixels.
                if (!animation.playing) {
                    GameObject player;
                    int playerX = (player = view.player).posX >> 16;
                    if (retreating) {
                        // In retreat the fighter goes to the view edge on the half away from the
                        // player.
                        if (playerX <= (view.boundLeft + (view.boundRight - view.boundLeft >> 1))) {
                            posX = view.boundRight - (width >> 17) << 16;
                        } else {
                            posX = view.boundLeft + (width >> 17) << 16;
                        }
                    } else if (playerX < leftLimit) {
                        posX = playerX - (16 + ((width >> 16) + player.boxX >> 1));
                        posX = posX >= view.boundLeft + (width >> 17) ? posX : view.boundLeft + (width >> 17);
                        posX <<= 16;
                    } else if (playerX > rightLimit) {
                        posX = playerX + (16 + ((width >> 16) + player.boxX >> 1));
                        posX = posX <= view.boundRight - (width >> 17) ? posX : view.boundRight - (width >> 17);
                        posX <<= 16;
                    } else if (checkCondition(512)) {
                        posX = playerX - (16 + ((width >> 16) + player.boxX >> 1)) << 16;
                    } else if (checkCondition(1024)) {
                        posX = playerX + (16 + ((width >> 16) + player.boxX >> 1)) << 16;
                    }

                    distanceX = player.posX - posX;
                    direction = (byte) (checkCondition(512) ? 1 : 2);
                    setAction(65536, (byte) -1);
                }
                break;
            default:
        }
        // Counts time since the last setAction, which resets it.
        elapsedTicks += dt;
    }

    /**
     * Returns true and requests a teleport when the player is past a border limit and on that
     * border's side of the fighter. Callers then skip attacking and walking, and the request is
     * already stored in pendingAction.
     */
    private boolean isNearBorder() {
        boolean ret = false;
        int playerX;
        if ((playerX = view.player.posX >> 16) < leftLimit && checkCondition(512)) {
            pendingAction = 256;
            ret = true;
        } else if (playerX > rightLimit && checkCondition(1024)) {
            pendingAction = 256;
            ret = true;
        }
        return ret;
    }

    /**
     * Tests a condition against distanceX. Only the first set bit in the order 2, 4, 8, 16, 32,
     * 256, 512, 1024 is evaluated, so callers pass single bits. Ranges in pixels: 4 is 25, 8 is
     * 37, 16 is 58 and 32 is 360; bit 2 is half the sum of both box widths.
     */
    private boolean checkCondition(int condition) {
        boolean ret = false;
        if ((condition & 2) != 0) {
            ret = Math.abs(distanceX) <= (boxWidth + view.player.boxWidth >> 1);
        } else if ((condition & 4) != 0) {
            ret = Math.abs(distanceX) <= 1638400;
        } else if ((condition & 8) != 0) {
            ret = Math.abs(distanceX) <= 2424832;
        } else if ((condition & 16) != 0) {
            ret = Math.abs(distanceX) <= 3801088;
        } else if ((condition & 32) != 0) {
            ret = Math.abs(distanceX) <= 9 * 40 * 65536;
        } else if ((condition & 256) != 0) {
            // Direction 1 faces left and 2 faces right, so this is true when facing the player;
            // equal x counts as not facing.
            if (direction == 1 && distanceX < 0 || direction == 2 && distanceX > 0) {
                ret = true;
            }
        } else if ((condition & 512) != 0) {
            ret = distanceX <= 0;
        } else if ((condition & 1024) != 0) {
            ret = distanceX > 0;
        }
        return ret;
    }

    /**
     * Starts the animation for modes that need no extra state, and only idle (1) loops. Other
     * modes leave the animation unchanged. drawFlags is 8 when facing direction 1 and 2 otherwise.
     */
    public void setMode(int newMode) {
        int drawFlags = (direction == 1 ? 8 : 2);
        switch (newMode) {
            case 1:
                playAnimation(6, true, drawFlags);
                break;
            case 4:
                playAnimation(10, false, drawFlags);
                // Frame 0 matches lastFrame, so the first walk step happens on frame 1.
                lastFrame = 0;
                break;
            case 65536:
                playAnimation(14, false, drawFlags);
                break;
            case 131072:
                playAnimation(15, false, drawFlags);
                break;
            case 2048:
                playAnimation(1, false, drawFlags);
                break;
            default:
        }
    }

    /**
     * Starts the animation for newMode, then records mode and action and restarts elapsedTicks. In
     * mode 4096, attack 0 maps to animation 4, attacks 1 and 2 to 2, 3 to 16, 4 to 11, 5 to 7 and
     * anything else to 0.
     */
    private void setAction(int newMode, byte attack) {
        int drawFlags = (direction == 1 ? 8 : 2);
        int animId;
        switch (newMode) {
            case 4096:
                // Cleared flags let the new attack spawn its effect and land its hit again.
                lastFrame = -1;
                hitSent = false;
                fired = false;
                if (attack == 0) {
                    animId = 4;
                } else if (attack == 1) {
                    animId = 2;
                } else if (attack == 2) {
                    animId = 2;
                } else if (attack == 3) {
                    animId = 16;
                } else if (attack == 4) {
                    animId = 11;
                } else if (attack == 5) {
                    animId = 7;
                    GameCanvas.getInstance().playSound(8, 1);
                } else {
                    animId = 0;
                }
                // Plays sound 9 when any attack other than 5 starts while the player is in mode
                // 2048.
                if (attack != 5 && view.player.mode == 2048) {
                    GameCanvas.getInstance().playSound(9, 1);
                }
                playAnimation(animId, false, drawFlags);
                break;
            case 16384:
                playAnimation(3, false, drawFlags);
                lastFrame = 0;
                break;
            case 8192:
                reelTimer = 0;
                playAnimation(5, false, drawFlags);
                break;
            default:
                setMode(newMode);
        }

        this.mode = newMode;
        action = attack;
        elapsedTicks = 0;
        // Every mode change restores the 40-pixel box height.
        offsetY = -2621440;
        height = -offsetY;
    }

    private void playAnimation(int sequence, boolean looping, int drawFlags) {
        animation.start(sequence, true, looping, drawFlags);
    }

    public void takeHit(int damage, GameObject obj) {
        // Applies a hit only outside the retreat phase and only when the player faces the fighter:
        // facing right while at or left of it, or facing left while at or right of it.
        if (!retreating) {
            int dx = view.player.posX - posX;
            if (view.player.direction == 2 && dx <= 0 || view.player.direction == 1 && dx >= 0) {
                byte playerState = view.player.getState();
                int count = 0;
                // 0x32800 covers modes 2048, 8192, 65536 and 131072. In any other mode the hit
                // spends drops and interrupts the fighter with a reel or a fall.
                if ((mode & 0x32800) == 0) {
                    if (playerState == 4) {
                        count = 2;
                    } else {
                        count = 3;
                    }
                    // Player state 4 spends two drops and any other state three, never below zero;
                    // the effects stack upward from the box bottom, 6 pixels apart.
                    for (int i = 0; i < count && dropsLeft > 0; i++) {
                        view.spawnEffect(-5, posX, posY + (boxY + boxHeight - i * 6 << 16));
                        dropsLeft--;
                    }
                    int doubleDamage;
                    // Attacks 1 and 3 ignore damage until fired is set, and after that take normal
                    // damage. Every other case takes double: with energy 3000, a hit for 400 costs
                    // 800, leaving 2200, and starts a reel.
                    if (mode == 4096) {
                        boolean heavyAction;
                        if ((action == 3 || action == 1)) {
                            heavyAction = true;
                        } else {
                            heavyAction = false;
                        }
                        if (heavyAction) {
                            if (fired) {
                                if (0 >= energy - damage) {
                                    energy = 0;
                                    setAction(16384, (byte) 15);
                                } else {
                                    energy -= damage;
                                    setAction(8192, (byte) 11);
                                    reelCount = 0;
                                }
                            }
                        } else {
                            doubleDamage = damage << 1;
                            if (0 >= energy - doubleDamage) {
                                energy = 0;
                                setAction(16384, (byte) 15);
                            } else {
                                energy -= doubleDamage;
                                setAction(8192, (byte) 11);
                                reelCount = 0;
                            }
                        }
                    } else {
                        doubleDamage = damage << 1;
                        if (0 >= energy - doubleDamage) {
                            energy = 0;
                            setAction(16384, (byte) 15);
                        } else {
                            energy -= doubleDamage;
                            setAction(8192, (byte) 11);
                            reelCount = 0;
                        }
                    }
                } else if (mode == 8192) {
                    // While reeling, only states 3 and 4 spend drops (3 or 2), alternating between
                    // the box's left and right edges and spaced 10 pixels apart vertically. Damage
                    // is not doubled, and the reel is not restarted.
                    int xOffset = 0;
                    int oddBit, yOffset;
                    if (playerState == 3) {
                        count = 3;
                        for (int i = 0; i < count && dropsLeft > 0; i++) {
                            if ((oddBit = i & 1) != 0) {
                                xOffset = boxX + oddBit * boxWidth;
                            } else {
                                xOffset = boxX;
                            }
                            yOffset = boxY + boxHeight - i * 10;
                            view.spawnEffect(-5, posX + (xOffset << 16), posY + (yOffset << 16));
                            dropsLeft--;
                        }
                    } else if (playerState == 4) {
                        count = 2;
                        for (int i = 0; i < count && dropsLeft > 0; i++) {
                            if ((oddBit = i & 1) != 0) {
                                xOffset = boxX + oddBit * boxWidth;
                            } else {
                                xOffset = boxX;
                            }
                            yOffset = boxY + boxHeight - i * 10;
                            view.spawnEffect(-5, posX + (xOffset << 16), posY + (yOffset << 16));
                            dropsLeft--;
                        }
                    }
                    if (0 >= energy - damage) {
                        energy = 0;
                        setAction(16384, (byte) 15);
                    } else {
                        energy -= damage;
                    }
                } else if (mode == 2048 && retreated) {
                    if (playerState == 3 || playerState == 4) {
                        count = damage * 3;
                        if (0 >= energy - count) {
                            energy = 0;
                            setAction(16384, (byte) 15);
                        } else {
                            energy -= count;
                            setAction(8192, (byte) 11);
                            reelCount = 0;
                        }
                    }
                }
            }
        }
    }


    public Player(SpriteRenderer renderer) {
        super(renderer);
        // The walk handler also clears moveBits after each step.
        moveBits = 0;
    }
}

/*
 * Drives the player character one frame at a time. onKeyEvent turns key bits into moveBits flags;
 * update reads those flags, clears them, and runs a switch over single-bit mode values. setMode
 * swaps the animation, resets elapsedTicks and resizes the collision box for each new mode.
 * Positions and sizes are 16.16 fixed point, so 65536 is one pixel and a shift by 20 gives a
 * 16-pixel tile index into view.map. Airborne arcs, ledge grabs, rail descent, attack chains, hurt
 * reactions and energy regeneration share the timers and ledge fields below, and takeHit and the
 * attack helpers may change mode directly between updates.
 */
package unnamed;

/**
 * The player character. Behaviour is a state machine over single-bit
 * {@code mode} values driven by the input bits in {@code moveBits}; positions are
 * 16.16 fixed point.
 */
public final class Character extends Sprite {
	/**
	 * Initial vertical speed per tick in mode 32. With GRAVITY 68 the rise ends once 68 ×
	 * elapsedTicks exceeds 18432, which first happens at 272 ticks (68 × 271 = 18428 is still
	 * below).
	 */
	private static final int JUMPSPEED = -18432;
	/**
	 * Added to the vertical speed every tick; updateAirborne uses it as 68·t²/2 for the distance
	 * fallen after t ticks.
	 */
	private static final int GRAVITY = 68;
	/**
	 * Ticks of accumulated delta between energy regeneration steps in update.
	 */
	private static final int REGEN_INTERVAL = 800;

	/**
	 * Set by the ride check from the unit's poolIndex and then used directly as an index into
	 * view.units; it stays -129 until the first ride.
	 */
	private int targetIndex; // index of the enemy being ridden
	/**
	 * playAnimation passes frameTable[index] to animation.start, and setMode reads entries 2, 3,
	 * 20 and 21 to derive moveSpeed.
	 */
	private final short[] frameTable;
	/**
	 * Base y of the vertical arc: setMode stores posY here on entering modes 32 and 64, and
	 * updateAirborne computes each target y from it.
	 */
	private int savedY;
	/**
	 * posY at the last entry to mode 32; isFalling compares against it while in mode 64.
	 */
	private int jumpStartY;
	/**
	 * Attack kind during mode 4096: 0, 1 and 3 form the standing chain, 4 is the low attack and 6
	 * the ride attack; finishState sets -1. It selects the animation in startAttack and the damage
	 * in getAttackDamage.
	 */
	private byte state;
	/**
	 * 0 sends the pending mode-65536 launch toward negative x, 1 toward positive x, 2 straight up;
	 * it is reset to 2 after each launch.
	 */
	private byte jumpDirection;
	/**
	 * Hurt variant 11 to 14 picked by takeHit (13 and 14 for the low box), or -1; startHurt plays
	 * a matching animation only for these four values.
	 */
	private byte pose;
	/**
	 * Ticks since the last ride; the ride check in update needs at least 4000.
	 */
	private int hitCooldown;
	/**
	 * delta accumulated toward REGEN_INTERVAL.
	 */
	private int regenTimer;
	/**
	 * Reset by startHurt. Mode 8192 ends once it reaches holdLimit, and takeHit starts a new
	 * grounded hurt only after 1000.
	 */
	private int hurtTimer;
	/**
	 * 300, 500 or 800 ticks, chosen by startHurt from the damage.
	 */
	private int holdLimit;
	/**
	 * Reset by startAttack; onKeyEvent uses thresholds of 200 and 600 ticks to decide whether a
	 * press starts an attack, chains one or is ignored.
	 */
	private int attackTimer;
	/**
	 * Eight-bit frame counter. It wraps to zero every 256 frames, which moves mode 1 to 2 and mode
	 * 256 to 512.
	 */
	private int idleCounter;
	/**
	 * Per-frame drop in mode 131072, held between 393216 and 524288 (6 and 8 pixels).
	 */
	private int descentSpeed;
	/**
	 * Push applied by takeHit when a -3 or -4 attacker hits the front; takeHit zeroes it in its
	 * non-hanging fallback.
	 */
	int recoil;
	/**
	 * state of the last startAttack call; resolveState chains 0 to 1 and 1 to 3 from it.
	 */
	private int lastAction;
	// Ledge grip position (tile coordinates).
	private int ledgeX;
	private int ledgeY;
	/**
	 * Horizontal speed per tick for launches, releases and knock-backs; init gives 6400, about 0.1
	 * pixel per tick.
	 */
	private int airSpeed;
	/**
	 * Ground speed per tick. setMode recomputes it for modes 4, 8, 16777216 and 33554432 so that
	 * one animation cycle covers a fixed distance.
	 */
	private int moveSpeed;
	/**
	 * Raised by setMode for modes 524288, 4194304 and 8388608. In 524288 it means the slide is
	 * still running; in the other two it means the next update must snap to the ledge centre.
	 */
	private boolean movingToLedge;
	/**
	 * Follow-up attack queued by a press at least 200 ticks into an attack; resolveState consumes
	 * it when the animation ends.
	 */
	private boolean pendingAttack;
	/**
	 * Makes the next update call startAttack instead of advancing timers and running the state
	 * machine.
	 */
	private boolean pendingAttackStart;
	/**
	 * Animation frames of the last hit box and of the last forward step in mode 4096; startAttack
	 * sets both to -1 so each frame acts once.
	 */
	private int lastHitBoxFrame;
	private int lastStepFrame;
	/**
	 * Raised by 5 per hit from -16 or -17 attackers on the shielded side; isExhausted compares it
	 * with maxHits.
	 */
	int hitCount;
	/**
	 * Horizontal speed per tick used by updateAirborne; most grounded setMode cases zero it.
	 */
	public int velocityX;
	int maxHits;
	/**
	 * Per-tick slide step toward the ledge corner, plus the elapsed and total slide ticks;
	 * updateAirborne computes them and mode 524288 consumes them.
	 */
	private int slideDx;
	private int slideDy;
	private int slideTick;
	private int slideTicks;

	/**
	 * Sets the fields that survive init; targetIndex starts at -129 until a ride sets it.
	 */
	public Character(SpriteRenderer sheet) {
		super(sheet);
		ledgeX = -1;
		ledgeY = -1;
		movingToLedge = false;
		pendingAttack = false;
		pendingAttackStart = false;
		hitCount = 0;
		maxHits = 100;
		slideDx = 0;
		slideDy = 0;
		slideTick = 0;
		slideTicks = 0;
		targetIndex = -129;
		moveBits = 0;
		frameTable = LookupTables.heroAnims;
	}

	/** Resets all player state to starting values for a new life. */
	public final void init(int code) {
		// Timers start at zero, so an attack press is ignored until attackTimer reaches 200, and
		// the ride check waits for 4000 ticks.
		attackTimer = 0;
		hurtTimer = 0;
		hitCooldown = 0;
		idleCounter = 0;
		velocityX = 0;
		lastAction = 0;
		hitCount = 0;
		moveBits = 0;
		pose = -1;
		jumpDirection = 2;
		hurtMask = 14;
		hitMask = 1;
		flags = 1;
		maxEnergy = 6000;
		moveSpeed = 7680;
		airSpeed = 6400;
		// The box sits 10 px left of posX and 36 px above it and measures 20 × 36 px, so posX is
		// its horizontal centre and posY its bottom row; boxX to boxHeight hold the same values in
		// whole pixels.
		offsetX = -655360;
		offsetY = -2359296;
		width = 1310720;
		height = 2359296;
		boxX = offsetX >> 16;
		boxY = offsetY >> 16;
		boxWidth = width >> 16;
		boxHeight = height >> 16;
		regenTimer = 0;
		typeCode = (short) code;
		active = true;
		visible = true;
		energy = maxEnergy;
		// Called last because setMode also resets elapsedTicks and rebuilds the vertical box from
		// the new mode.
		setMode(1);
	}

	/**
	 * Per-frame update: advances the animation, runs the mode state machine,
	 * handles ground edges, the ride check and energy regeneration.
	 */
	public final void update(int delta) {
		// Mode 524288 sets the frame itself while the slide runs, so the animation is not advanced
		// then.
		if (mode != 524288 || !movingToLedge) {
			animation.advance(delta);
		}
		boolean animPlaying = animation.playing;
		// A queued attack start takes the whole frame: the timers do not advance and no mode case
		// runs.
		if (pendingAttackStart) {
			startAttack();
			pendingAttackStart = false;
		} else {
			hurtTimer += delta;
			hitCooldown += delta;
			attackTimer += delta;
			// Masking keeps each timer between 0 and 32767.
			hurtTimer &= 32767;
			hitCooldown &= 32767;
			attackTimer &= 32767;

			// Every case reads moveBits. Bit 1 steers toward direction 1 (negative x) and bit 2
			// toward direction 2 (positive x); bit 8 mostly leads to modes 65536, 32, 1024 or
			// 1048576, and bit 4 to modes 128 or 64 or a faster rail drop. moveBits &= -9 clears
			// bit 8, and -2, -3 and -5 clear bits 1, 2 and 4.
			switch (mode) {
				case 1:
				case 2: {
					// A press toward the facing side walks (mode 4) only if canStepTo finds the
					// box 4 px ahead free; with bit 8 it starts launch mode 65536 instead. A press
					// toward the other side only turns and restarts mode 1.
					if ((moveBits & 1) != 0) {
						if (direction == 1) {
							if ((moveBits & 8) != 0) {
								setMode(65536);
								moveBits &= -9;
								jumpDirection = 0;
							} else if (canStepTo(-4)) {
								setMode(4);
							}
						} else {
							direction = 1;
							if ((moveBits & 8) != 0) {
								setMode(65536);
								moveBits &= -9;
								jumpDirection = 0;
							} else
								setMode(1);
						}
						moveBits &= -2;
					} else if ((moveBits & 2) != 0) {
						if (direction == 2) {
							if ((moveBits & 8) != 0) {
								setMode(65536);
								moveBits &= -9;
								jumpDirection = 1;
							} else if (canStepTo(4)) {
								setMode(4);
							}
						} else {
							direction = 2;
							if ((moveBits & 8) != 0) {
								setMode(65536);
								moveBits &= -9;
								jumpDirection = 1;
							} else
								setMode(1);
						}
						moveBits &= -3;
					} else if ((moveBits & 8) != 0) {
						setMode(65536);
						moveBits &= -9;
						jumpDirection = 2;
					} else if ((moveBits & 4) != 0) {
						setMode(128);
						moveBits &= -5;
					} else {
						// Mode 1 runs idleCounter, and 256 idle frames switch to mode 2, whose
						// non-looping animation returns to mode 1 when done.
						if (mode == 1) {
							idleCounter = idleCounter + 1 & 255;
							if (idleCounter == 0)
								setMode(2);
						} else if (!animPlaying)
							setMode(1);
					}
					break;
				}
				// Mode 4 moves at moveSpeed per tick before the shared input handling.
				case 4: {
					if (direction == 1)
						moveX(-(moveSpeed * delta));
					else
						moveX(moveSpeed * delta);
					// falls through: modes 4 and 8 share the input handling below
				}
				// Holding the facing side moves mode 4 into 8; in mode 8 it advances a quarter of
				// moveSpeed per tick while the path stays clear. Bit 8 goes straight to mode 32
				// with airSpeed, skipping mode 65536. With no input, mode 8 ends through mode 16,
				// and mode 4 waits for its animation.
				case 8: {
					if ((moveBits & 1) != 0) {
						if (direction == 1) {
							if ((moveBits & 8) != 0) {
								setMode(32);
								velocityX = -airSpeed;
								moveBits &= -9;
							} else if (mode == 8) {
								if (canStepTo(-4))
									moveX(-(moveSpeed >> 2) * delta);
								else
									setMode(1);
							} else
								setMode(8);
						} else {
							direction = 1;
							setMode(1);
						}
					} else if ((moveBits & 2) != 0) {
						if (direction == 2) {
							if ((moveBits & 8) != 0) {
								setMode(32);
								velocityX = airSpeed;
								moveBits &= -9;
							} else if (mode == 8) {
								if (canStepTo(4))
									moveX((moveSpeed >> 2) * delta);
								else
									setMode(1);
							} else
								setMode(8);
						} else {
							direction = 2;
							setMode(1);
						}
					} else if ((moveBits & 8) != 0) {
						setMode(32);
						moveBits &= -9;
					} else if ((moveBits & 4) != 0) {
						setMode(128);
						moveBits &= -5;
					} else if (mode == 8) {
						setMode(16);
					} else if (!animPlaying) {
						setMode(1);
					}
					break;
				}
				case 16: {
					if (!animPlaying) {
						setMode(1);
					}
					break;
				}
				case 32: {
					updateAirborne(delta);
					break;
				}
				case 64: {
					updateAirborne(delta);
					break;
				}
				// Mode 128 plays through, then rests in low mode 256 and drops any input gathered
				// during it.
				case 128: {
					if (!animPlaying) {
						setMode(256);
						moveBits = 0;
					}
					break;
				}
				// setMode(65536) refuses when the strip above is blocked, so the mode == 256 test
				// lets a blocked launch fall back to the low step mode 16777216.
				case 256: {
					if ((moveBits & 1) != 0) {
						if (direction == 1) {
							if ((moveBits & 8) != 0) {
								setMode(65536);
								jumpDirection = 0;
							}
							if (mode == 256 && canStepTo(-4)) {
								setMode(16777216);
							}
						} else {
							direction = 1;
							setMode(256);
						}
					} else if ((moveBits & 2) != 0) {
						if (direction == 2) {
							if ((moveBits & 8) != 0) {
								setMode(65536);
								jumpDirection = 1;
							}
							if (mode == 256 && canStepTo(4)) {
								setMode(16777216);
							}
						} else {
							direction = 2;
							setMode(256);
						}
					} else if ((moveBits & 8) != 0) {
						setMode(1024);
					} else if ((moveBits & 4) != 0) {
						// Bit 4 over a tile below that has flag 16 and lacks flag 1 drops the
						// player 32 px (16 << 17) through it into fall mode 64.
						TileMap grid = view.map;
						int tileX = posX >> 20;
						int tileY = posY >> 20;
						boolean ledge = (grid.flagsAt(tileX, tileY + 1) & 16) != 0;
						if (ledge && (grid.flagsAt(tileX, tileY + 1) & 1) == 0) {
							velocityX = 0;
							posY += 16 << 17;
							setMode(64);
						}
					}
					// Same 256-frame idle counter as mode 1, leading to mode 512.
					if (mode == 256) {
						idleCounter = idleCounter + 1 & 255;
						if (idleCounter == 0)
							setMode(512);
					}
					break;
				}
				// Mode 512 mirrors 256, but bit 8 with a direction goes to 1024, and a mode left
				// unchanged here returns to 256 once its animation ends.
				case 512: {
					if ((moveBits & 1) != 0) {
						if (direction == 1) {
							if ((moveBits & 8) != 0) {
								setMode(1024);
							}
							if (mode == 512 && canStepTo(-4)) {
								setMode(16777216);
							}
						} else {
							direction = 1;
							setMode(256);
						}
					} else if ((moveBits & 2) != 0) {
						if (direction == 2) {
							if ((moveBits & 8) != 0) {
								setMode(1024);
							}
							if (mode == 512 && canStepTo(4)) {
								setMode(16777216);
							}
						} else {
							direction = 2;
							setMode(256);
						}
					} else if ((moveBits & 8) != 0) {
						setMode(1024);
						moveBits &= -9;
					}
					if (mode == 512) {
						if (!animPlaying) {
							setMode(256);
						}
					}
					break;
				}
				// setMode(1024) only succeeds with free space overhead; the mode then plays out
				// into mode 1.
				case 1024: {
					if (!animPlaying) {
						setMode(1);
						moveBits = 0;
					}
					break;
				}
				// Mode 2048 holds until any input arrives, then leaves as mode 1 would (walk,
				// turn, launch or mode 128), except that walking is not gated by canStepTo.
				case 2048: {
					if ((moveBits & 1) != 0) {
						if (direction == 1) {
							if ((moveBits & 8) != 0) {
								setMode(65536);
								jumpDirection = 0;
								break;
							} else {
								setMode(4);
								break;
							}
						} else {
							direction = 1;
							if ((moveBits & 8) != 0) {
								setMode(65536);
								jumpDirection = 0;
								break;
							} else {
								setMode(1);
								break;
							}
						}
					} else if ((moveBits & 2) != 0) {
						if (direction == 2) {
							if ((moveBits & 8) != 0) {
								setMode(65536);
								jumpDirection = 1;
								break;
							} else {
								setMode(4);
								break;
							}
						} else {
							direction = 2;
							if ((moveBits & 8) != 0) {
								setMode(65536);
								jumpDirection = 1;
								break;
							} else {
								setMode(1);
								break;
							}
						}
					} else if ((moveBits & 8) != 0) {
						setMode(65536);
						jumpDirection = 2;
						break;
					} else if ((moveBits & 4) != 0) {
						setMode(128);
						break;
					}
					break;
				}
				// While the attack animation plays, animation.hitTest fills scratch with a box
				// relative to the sprite, which is moved to world pixels and sent to view once per
				// animation frame. States 0 and 1 step 2 px forward on frame 1, and state 3 steps
				// 16 px. Once the animation stops, resolveState chains or ends the attack.
				case 4096: {
					if (animation.playing) {
						int[] scratch = GameObject.scratchArray;
						if (animation.hitTest(scratch)) {
							if (lastHitBoxFrame != animation.frame) {
								lastHitBoxFrame = animation.frame;
								scratch[0] += posX >> 16;
								scratch[1] += posY >> 16;
								view.addHitBox(scratch, hitMask, getAttackDamage(), this);
							}
						}
						switch (state) {
							case 0: {
								if (animation.frame == 1) {
									if (lastStepFrame != animation.frame) {
										lastStepFrame = animation.frame;
										moveX(direction == 2 ? 131072 : -131072);
									}
								}
								break;
							}
							case 1: {
								if (animation.frame == 1) {
									if (lastStepFrame != animation.frame) {
										lastStepFrame = animation.frame;
										moveX(direction == 2 ? 131072 : -131072);
									}
								}
								break;
							}
							case 3: {
								if (animation.frame == 1) {
									if (lastStepFrame != animation.frame) {
										lastStepFrame = animation.frame;
										moveX(direction == 2 ? 1048576 : -1048576);
									}
								}
								break;
							}
							default:
								break;
						}
						break;
					}
					resolveState();
					break;
				}
				case 8192: {
					// startHurt reset hurtTimer, so this waits holdLimit ticks; low poses 13 and
					// 14 return to mode 256, the rest to mode 1.
					if (hurtTimer >= holdLimit) {
						if (pose == 13 || pose == 14) {
							setMode(256);
						} else {
							setMode(1);
						}
						pose = -1;
					}
					break;
				}
				// Mode 16384 sinks 2 px per frame while its animation plays, then mode 32768 hides
				// the sprite when its own animation ends.
				case 16384: {
					if (!animPlaying) {
						setMode(32768);
						break;
					} else {
						moveVertical(131072);
						break;
					}
				}
				case 32768: {
					if (!animPlaying) {
						visible = false;
						break;
					}
					break;
				}
				// Input during the launch animation only picks the side. When the animation ends,
				// mode 32 starts with velocityX from jumpDirection; for example, jumpDirection 0
				// gives -airSpeed.
				case 65536: {
					if ((moveBits & 1) != 0) {
						jumpDirection = 0;
					} else if ((moveBits & 2) != 0) {
						jumpDirection = 1;
					}
					if (!animPlaying) {
						setMode(32);
						if (jumpDirection == 0)
							velocityX = -airSpeed;
						else if (jumpDirection == 1)
							velocityX = airSpeed;
						else
							velocityX = 0;
						jumpDirection = 2;
					}
					break;
				}
				// Each frame with bit 4 adds 1 px to the drop, up to 8 px; without it the drop is
				// at least 6 px. The drop is per frame and not scaled by delta, and checkLedge
				// returns to mode 64 when the flag-8 tiles end.
				case 131072: {
					if ((moveBits & 4) != 0) {
						descentSpeed += 65536;
						if (descentSpeed > 524288)
							descentSpeed = 524288;
						moveBits &= -5;
					} else {
						if (descentSpeed < 393216) {
							descentSpeed = 393216;
						}
					}
					posY += descentSpeed;
					checkLedge();
					break;
				}
				// Mode 16777216 moves at its own moveSpeed. Holding the facing side past frame 1
				// continues as mode 33554432, the opposite side turns to mode 256, and bit 8 alone
				// tries mode 1024.
				case 16777216: {
					if (direction == 1) {
						moveX(-(moveSpeed * delta));
					} else {
						moveX(moveSpeed * delta);
					}
					if ((moveBits & 1) != 0) {
						if (direction == 1) {
							if ((moveBits & 8) != 0) {
								setMode(1024);
							}
							if (mode == 16777216) {
								if (animation.frame > 1) {
									setMode(33554432);
								}
							}
						} else {
							direction = 1;
							setMode(256);
						}
					} else if ((moveBits & 2) != 0) {
						if (direction == 2) {
							if ((moveBits & 8) != 0) {
								setMode(1024);
							}
							if (mode == 16777216) {
								if (animation.frame > 1) {
									setMode(33554432);
								}
							}
						} else {
							direction = 2;
							setMode(256);
						}
					} else if ((moveBits & 8) != 0) {
						setMode(1024);
					}
					if (mode == 16777216) {
						if (!animPlaying) {
							setMode(256);
							break;
						}
					}
					break;
				}
				// Continues only while the facing side is held; letting go or the animation ending
				// returns to mode 256, and the opposite side turns.
				case 33554432: {
					if (!animPlaying) {
						setMode(256);
						moveBits = 0;
					} else if (direction == 1) {
						if ((moveBits & 2) != 0) {
							direction = 2;
							setMode(256);
							moveBits = 0;
						} else if ((moveBits & 8) != 0) {
							setMode(1024);
						}
						if (mode == 33554432) {
							if ((moveBits & 1) != 0) {
								moveX(-moveSpeed * delta);
							} else {
								setMode(256);
							}
						}
					} else {
						if ((moveBits & 1) != 0) {
							direction = 1;
							setMode(256);
							moveBits = 0;
						} else if ((moveBits & 8) != 0) {
							setMode(1024);
						}
						if (mode == 33554432) {
							if ((moveBits & 2) != 0) {
								moveX(moveSpeed * delta);
							} else {
								setMode(256);
							}
						}
					}
					break;
				}
				// The ride check enters mode 67108864; onKeyEvent may turn it into the state-6
				// attack, otherwise it ends in mode 1.
				case 67108864: {
					if (!animPlaying) {
						setMode(1);
					}
					break;
				}
				// The edge-grab animation was drawn mirrored, so once it ends the facing flips.
				// Mode 524288 then starts with movingToLedge cleared, which skips the slide step
				// and holds frame 1.
				case 2097152: {
					if (!animPlaying) {
						if (direction == 2) {
							direction = 1;
						} else {
							direction = 2;
						}
						setMode(524288);
						movingToLedge = false;
						animation.setFrame(1);
					}
					break;
				}
				// movingToLedge is still true when updateAirborne gripped from a tile ahead, so
				// the first update here snaps posX to the tile centre (16·ledgeX + 8 px) and posY
				// to the last pixel row above ledgeY. After that the animation is looped by hand
				// from frame 1. A direction or bit 4 lets go: posY -= -2359296 lowers posY by 36
				// px, posX moves half a width, and mode 64 starts.
				case 4194304: {
					if (movingToLedge) {
						movingToLedge = false;
						posX = 16 * ledgeX + 8 << 16;
						posY = 16 * ledgeY - 1 << 16;
						break;
					} else {
						if (!animPlaying) {
							animation.setFrame(1);
							animation.playing = true;
						}
						if ((moveBits & 1) != 0) {
							if (direction == 2) {
								velocityX = -airSpeed;
								posX -= width >> 1;
								posY -= -2359296;
								direction = 1;
								setMode(64);
							} else {
								velocityX = -airSpeed;
								posX -= width >> 1;
								posY -= -2359296;
								setMode(64);
							}
							moveBits &= -2;
						} else if ((moveBits & 2) != 0) {
							if (direction == 1) {
								velocityX = airSpeed;
								posX += width >> 1;
								posY -= -2359296;
								direction = 2;
								setMode(64);
							} else {
								velocityX = airSpeed;
								posX += width >> 1;
								posY -= -2359296;
								setMode(64);
							}
							moveBits &= -3;
						} else if ((moveBits & 4) != 0) {
							velocityX = 0;
							posY -= -2359296;
							setMode(64);
							moveBits &= -5;
						}
						break;
					}
				}
				case 8388608: {
					if (movingToLedge) {
						movingToLedge = false;
						posX = 16 * ledgeX + 8 << 16;
						posY = 16 * ledgeY - 1 << 16;
						break;
					} else {
						if (!animPlaying) {
							animation.setFrame(1);
							animation.playing = true;
						}
						// Mode 8388608 also accepts bit 8: the box is lifted 16 px and clearAhead
						// tests the space, and posY is restored if it is blocked.
						if ((moveBits & 8) != 0) {
							int prevY = posY;
							posY -= 16 << 16;
							if (clearAhead()) {
								setMode(1048576);
							} else {
								posY = prevY;
							}
							moveBits &= -9;
							break;
						} else if ((moveBits & 1) != 0) {
							if (direction == 2) {
								velocityX = -airSpeed;
								posX -= width >> 1;
								posY -= -2359296;
								direction = 1;
								setMode(64);
							} else {
								velocityX = -airSpeed;
								posX -= width >> 1;
								posY -= -2359296;
								setMode(64);
							}
							moveBits &= -2;
						} else if ((moveBits & 2) != 0) {
							if (direction == 1) {
								velocityX = airSpeed;
								posX += width >> 1;
								posY -= -2359296;
								direction = 2;
								setMode(64);
							} else {
								velocityX = airSpeed;
								posX += width >> 1;
								posY -= -2359296;
								setMode(64);
							}
							moveBits &= -3;
						} else if ((moveBits & 4) != 0) {
							velocityX = 0;
							posY -= -2359296;
							setMode(64);
							moveBits &= -5;
						}
						break;
					}
				}
				case 524288: {
					// The slide adds delta·slideDx and delta·slideDy per update until slideTick
					// reaches slideTicks. It then snaps to the ledge corner (16·ledgeX px when
					// facing positive x, 16·ledgeX + 15 px otherwise) and sets the 45 px hanging
					// height.
					if (movingToLedge) {
						// Slide towards the ledge, one step per tick.
						slideTick += delta;
						if (slideTick < slideTicks) {
							posX += delta * slideDx;
							posY += delta * slideDy;
							animation.setFrame(0);
							break;
						} else {
							movingToLedge = false;
							slideTick = 0;
							height = 2949120;
							if (direction == 2) {
								posX = 16 * ledgeX << 16;
								posY = 16 * ledgeY - 1 << 16;
							} else {
								posX = 16 * ledgeX + 15 << 16;
								posY = 16 * ledgeY - 1 << 16;
							}
							animation.setFrame(1);
							break;
						}
					}

					// dir 0 lets go toward negative x, 1 toward positive x, and -1 keeps hanging.
					// Bit 8, or a press toward the facing side, climbs via mode 1048576 only if
					// clearAhead passes; bit 4 lets go away from the facing side.
					int dir = -1;

					if ((moveBits & 8) != 0) {
						if (clearAhead()) {
							setMode(1048576);
						}
						moveBits &= -9;
						break;
					} else if ((moveBits & 1) != 0) {
						if (direction == 1) {
							if (clearAhead()) {
								setMode(1048576);
							}
							break;
						} else {
							dir = 0;
							moveBits &= -2;
						}
					} else if ((moveBits & 2) != 0) {
						if (direction == 2) {
							if (clearAhead()) {
								setMode(1048576);
							}
							break;
						} else {
							dir = 1;
						}
					} else if ((moveBits & 4) != 0) {
						dir = direction == 2 ? 0 : 1;
						moveBits &= -5;
					}
					// Letting go moves posY 36 px down and posX half a width out, so the box
					// clears the ledge before falling; checkLedge may then catch a flag-8 rail at
					// once.
					if (dir == 0) { // left
						velocityX = -airSpeed;
						posX -= width >> 1;
						posY -= -2359296;
						direction = 1;
						setMode(64);
						checkLedge();
						break;
					} else if (dir == 1) { // right
						velocityX = airSpeed;
						posX += width >> 1;
						posY -= -2359296;
						direction = 2;
						setMode(64);
						checkLedge();
						break;
					}
					break;
				}
				// moveVerticalStep sets mode 262144 on landing. With zero energy the death mode
				// starts; bit 8 rises again at once with a side picked from bits 1 and 2;
				// otherwise the player settles into mode 1.
				case 262144: {
					if (energy == 0) {
						setMode(16384);
					} else if ((moveBits & 8) != 0) {
						setMode(32);
						if ((moveBits & 1) != 0) {
							velocityX = -airSpeed;
						} else if ((moveBits & 2) != 0) {
							velocityX = airSpeed;
						} else {
							velocityX = 0;
						}
						jumpDirection = 2;
					} else {
						setMode(1);
						moveBits = 0;
					}
					break;
				}
				// The climb animation ends with a 12 px (786432) step onto the ledge in the facing
				// direction.
				case 1048576: {
					if (!animPlaying) {
						if (direction == 2) {
							posX += 786432;
						} else {
							posX -= 786432;
						}
						setMode(1);
					}
					break;
				}
				default:
					break;
			}
		}

		// Input is consumed every frame; onKeyEvent rebuilds moveBits before the next one.
		moveBits = 0;
		// Ground check: fall when nothing is underneath, grab or drop at an edge.
		if ((mode & 0x304011f) != 0) {
			TileMap grid = view.map;
			if (!grid.touchesSolid(posX + offsetX >> 16, (posY + offsetY >> 16) + 1, width >> 16, height >> 16)) {
				setMode(64);
			} else {
				// The box is then probed 16 px ahead. If that spot has no floor, the player is
				// snapped to the tile edge: facing positive x with the box left at 100 px, tileX =
				// 116 >> 4 = 7, so the box left moves to 112 px. posY becomes the last pixel row
				// above row tileY.
				boolean atEdge = false;
				if (direction == 2) {
					if (!grid.touchesSolid((posX + offsetX >> 16) + 16, (posY + offsetY >> 16) + 1, width >> 16,
							height >> 16)) {
						int tileX = ((posX + offsetX >> 16) + 16) >> 4;
						int tileY = 1 + ((posY + offsetY + height) >> 20);
						posX = (16 * tileX << 16) - offsetX;
						posY = (16 * tileY) - 1 << 16;
						atEdge = true;
					}
				} else if (direction == 1 && !grid.touchesSolid((posX + offsetX >> 16) - 16,
						(posY + offsetY >> 16) + 1, width >> 16, height >> 16)) {
					int tileX = (((posX + offsetX + width) >> 16) - 16) >> 4;
					int tileY = 1 + ((posY + offsetY + height) >> 20);
					posX = (16 * tileX + 15 << 16) - (offsetX + width);
					posY = (16 * tileY) - 1 << 16;
					atEdge = true;
				}
				// (findFloorY() - posY) >> 20 above 4 grabs the edge through mode 2097152, placing
				// posX at the corner pixel of tile ledgeX; otherwise the player steps 1 px down
				// and falls.
				if (atEdge) {
					if (findFloorY() - posY >> 20 > 4) {
						ledgeY = 1 + ((posY + offsetY + height) >> 20);
						ledgeX = (direction == 2) ? ((posX + offsetX) >> 20) : ((posX + offsetX + width) >> 20);
						if (direction == 2) {
							posX = (16 * ledgeX) << 16;
							posY = (16 * ledgeY) - 1 << 16;
						} else {
							posX = 16 * ledgeX + 15 << 16;
							posY = (16 * ledgeY) - 1 << 16;
						}
						moveBits = 0;
						setMode(2097152);
					} else {
						posY += 65536;
						setMode(64);
					}
				}
			}
		}

		// Ride an adjacent enemy facing the player once the cooldown has passed.
		if (hitCooldown >= 4000 && (mode & 0x1c) != 0) {
			boolean nextTo = false;
			for (int i = 0; i < view.units.length; i++) {
				GameObject unit = view.units[i];
				if ((unit.typeCode != -3 && unit.typeCode != -4) || ((Enemy) unit).isAttacking()
						|| unit == this || !unit.active
						|| unit.isDone() || !unit.visible
						|| ((unit.typeCode == -3) && unit.energy == unit.maxEnergy)) {
					continue;
				}

				// A unit counts when it is within 16 px vertically and under 38 px (2490368) away
				// horizontally, and both face each other with the unit on the player's facing
				// side.
				int dX = unit.posX - posX;

				if (Math.abs(unit.posY - posY) >> 16 < 16 && ((direction == 2 && unit.direction == 1 && dX > 0)
						|| (direction == 1 && unit.direction == 2 && dX < 0))
						&& Math.abs(dX) < 2490368) {
					targetIndex = unit.poolIndex;
					nextTo = true;
					break;
				}
			}
			// Riding resets hitCooldown, so another ride needs 4000 more ticks; it also turns the
			// ridden unit around.
			if (nextTo) {
				hitCooldown = 0;
				setMode(67108864);
				((Enemy) view.units[targetIndex]).reverseDirection();
			}
		}

		// energy handling
		if (mode != 16384 && mode != 32768) {
			if (energy <= 0) {
				if ((mode & 0xfa0000) == 0) {
					setMode(16384);
				}
			} else if (energy < maxEnergy) { // regain energy
				// Every 800 ticks, energy rises by 100 plus 20 per healing segment, for example
				// 140 with 2 segments. On reaching maxEnergy it is capped and view.setLeftState(1)
				// is called.
				regenTimer += delta;
				if (regenTimer >= REGEN_INTERVAL) {
					energy += 100 + 20 * GameCanvas.getHealingSegments();
					regenTimer = 0;
					if (energy >= maxEnergy) {
						energy = maxEnergy;
						view.setLeftState((byte) 1);
					}
				}
			}
		}
		// elapsedTicks is the time variable of the arc in updateAirborne; setMode resets it.
		elapsedTicks += delta;
	}

	/** Returns true if the tile grid is clear at the probe offset in front of the player. */
	private final boolean canStepTo(int xOff) {
		// collidesRect with flag 1 is tested on the whole box moved xOff pixels; true means there
		// is no collision there.
		if (!view.map.collidesRect((posX + offsetX >> 16) + xOff, (posY + offsetY) >> 16, width >> 16,
				height >> 16, 1)) {
			return true;
		}
		return false;
	}

	/** Returns true if the box one step ahead has no tile with flag 1 on its outline. */
	private final boolean clearAhead() {
		// Tests a box the size of the current one, shifted 12 px toward the facing side and raised
		// one full box height, which is the space climb mode 1048576 moves into.
		int xPos = posX + (direction == 2 ? 786432 : -786432);
		TileMap grid = view.map;
		int minX = ((xPos + offsetX) >> 16);
		int minY = ((posY + offsetY - height) >> 16);
		int boxW = (width >> 16);
		int boxH = (height >> 16);
		int blocked = 0;
		int maxX = minX + boxW;
		int maxY = minY + boxH;
		// The outline is sampled every 8 px: top edge, right edge at maxX, bottom edge at maxY,
		// then left edge, and the first tile with flag 1 stops the search. For a 20 px box the top
		// edge is sampled at minX, minX + 8 and minX + 16.
		for (int x = minX; x < maxX; x += 8) {
			if ((grid.flagsAt(x >> 4, minY >> 4) & 1) != 0) {
				blocked = 1;
				break;
			}
		}
		if (blocked == 0) {
			for (int y = minY; y < maxY; y += 8) {
				if ((grid.flagsAt(maxX >> 4, y >> 4) & 1) != 0) {
					blocked = 1;
					break;
				}
			}
		}
		if (blocked == 0) {
			for (int x = maxX; x > minX; x -= 8) {
				if ((grid.flagsAt(x >> 4, maxY >> 4) & 1) != 0) {
					blocked = 1;
					break;
				}
			}
		}
		if (blocked == 0) {
			for (int y = maxY; y > minY; y -= 8) {
				if ((grid.flagsAt(minX >> 4, y >> 4) & 1) != 0) {
					blocked = 1;
					break;
				}
			}
		}
		return (blocked == 0);
	}

	/** Airborne movement for modes 32 and 64: ledge grabs, steering and the jump arc. */
	private final void updateAirborne(int delta) {
		// Holds for both callers, cases 32 and 64; it guards the ledge and rail checks.
		if ((mode & 0x60) != 0) {
			// Tiles from the player down to findFloorY; a grab onto a flag-4 top needs at least 2.
			int depth = (findFloorY() - posY >> 16) >> 4;
			TileMap grid = view.map;
			int tX = posX >> 20;
			int tY = posY >> 20;
			boolean ledge = false;
			// Scans row tY - 2 at the player's tile and up to two tiles ahead. A slide starts on a
			// flag-4 tile without flag 16 that is one or two tiles ahead, close enough (under 24
			// px for direction 2, under 40 px for direction 1) and has no flag-4 tile above it. A
			// flag-16 tile is gripped from the tile below it.
			for (int i = 0; i <= 2; ++i) {
				if (direction == 2) {
					int lX = tX + i;
					int lY = tY - 2;
					if (i >= 1 && depth >= 2
							&& (grid.flagsAt(lX, lY) & 4) != 0
							&& (grid.flagsAt(lX, lY) & 16) == 0
							&& 16 * lX - (posX >> 16) < 24) {
						if ((grid.flagsAt(lX, lY - 1) & 4) == 0) {
							// Slide onto the ledge over slideTicks ticks.
							ledgeX = lX;
							ledgeY = lY;
							// posX and posY move to the box's forward and top edges. slideTicks is
							// 8 per pixel of horizontal distance, so 5 px gives 40 ticks and
							// slideDx = 327680 / 40 = 8192 per tick; under 1 px the slide uses 100
							// ticks.
							posX += 655360;
							posY -= 2359296;
							slideDx = (16 * ledgeX << 16) - (posX);
							slideDy = (16 * ledgeY - 1 << 16) - (posY);
							slideTicks = Math.abs(slideDx >> 16) << 3;
							if (slideTicks > 0) {
								slideDx /= slideTicks;
								slideDy /= slideTicks;
							} else {
								slideTicks = 100;
								slideDx /= slideTicks;
								slideDy /= slideTicks;
							}
							slideTick = 0;
							setMode(524288);
							moveBits = 0;
							ledge = true;
							break;
						}
					} else if ((grid.flagsAt(lX, lY) & 16) != 0) {
						// Gripping a flag-16 tile: ddX and ddY run from the box's front top corner
						// to the centre of tile ledgeX at the last pixel row above ledgeY. At i =
						// 0 the player moves there at once and movingToLedge is cleared. Farther
						// away the player moves halfway and movingToLedge stays set, so the grip
						// mode snaps the rest next update. Flag 4 picks mode 8388608; otherwise
						// mode 4194304, which also clears key bits 98384.
						ledgeX = lX;
						ledgeY = lY + 1;
						int ddX = (16 * ledgeX + 8 << 16) - (posX + 655360);
						int ddY = (16 * ledgeY - 1 << 16) - (posY - 2359296);
						if (i == 0) {
							posX = posX + 655360 + ddX;
							posY = posY - 2359296 + ddY;
							if ((grid.flagsAt(lX, lY) & 4) != 0) {
								setMode(8388608);
							} else {
								setMode(4194304);
								GameCanvas.clearKeys(98384);
							}
							animation.setFrame(1);
							movingToLedge = false;
						} else {
							posX = posX + 655360 + ddX / 2;
							posY = posY - 2359296 + ddY / 2;
							if ((grid.flagsAt(lX, lY) & 4) != 0) {
								setMode(8388608);
							} else {
								setMode(4194304);
								GameCanvas.clearKeys(98384);
							}
						}
						moveBits = 0;
						ledge = true;
						break;
					}
				} else {
					// Mirror of the branch above for direction 1, using the box's left edge and
					// the 15th pixel of the tile.
					int lX = tX - i;
					int lY = tY - 2;
					if (i >= 1 && depth >= 2
							&& (grid.flagsAt(lX, lY) & 4) != 0
							&& (grid.flagsAt(lX, lY) & 16) == 0
							&& (posX >> 16) - 16 * lX < 40) {
						if ((grid.flagsAt(lX, lY - 1) & 4) == 0) {
							// Slide onto the ledge over slideTicks ticks.
							ledgeX = lX;
							ledgeY = lY;
							posX -= 655360;
							posY -= 2359296;
							slideDx = (16 * ledgeX + 15 << 16) - (posX);
							slideDy = (16 * ledgeY - 1 << 16) - (posY);
							slideTicks = Math.abs(slideDx >> 16) << 3;
							if (slideTicks > 0) {
								slideDx /= slideTicks;
								slideDy /= slideTicks;
							} else {
								slideTicks = 100;
								slideDx /= slideTicks;
								slideDy /= slideTicks;
							}
							slideTick = 0;
							setMode(524288);
							moveBits = 0;
							ledge = true;
							break;
						}
					} else if ((grid.flagsAt(lX, lY) & 16) != 0) {
						ledgeX = lX;
						ledgeY = lY + 1;
						int ddX = (16 * ledgeX + 8 << 16) - (posX - 655360);
						int ddY = (16 * ledgeY - 1 << 16) - (posY - 2359296);
						if (i == 0) {
							posX = posX - 655360 + ddX;
							posY = posY - 2359296 + ddY;
							if ((grid.flagsAt(lX, lY) & 4) != 0) {
								setMode(8388608);
							} else {
								setMode(4194304);
								GameCanvas.clearKeys(98384);
							}
							animation.setFrame(1);
							movingToLedge = false;
						} else {
							posX = posX - 655360 + ddX / 2;
							posY = posY - 2359296 + ddY / 2;
							if ((grid.flagsAt(lX, lY) & 4) != 0) {
								setMode(8388608);
							} else {
								setMode(4194304);
								GameCanvas.clearKeys(98384);
							}
						}
						moveBits = 0;
						ledge = true;
						break;
					}
				}
			}
			if (ledge) {
				return;
			}
			// Without a grab, a flag-8 rail under the player may take over.
			if (checkLedge()) {
				return;
			}
		}
		// Steering works only while velocityX is zero. A side press turns the player and swaps to
		// the airborne animation in the matching render mode at the same frame, clamped to the new
		// sequence's last frame. It then sets velocityX to ±airSpeed.
		if (velocityX == 0) {
			if ((moveBits & 1) != 0) {
				if (direction != 1) {
					direction = 1;
					short frame = animation.frame;
					playAnimation(mode == 32 ? 6 : 7, false, false, 8);
					int lastFrame = animation.getFrameCount() - 1;
					animation.setFrame((lastFrame < frame) ? lastFrame : frame);
				}
				if (velocityX == 0) {
					velocityX = -airSpeed;
				}
				moveBits &= -2;
				moveBits &= -9;
			} else if ((moveBits & 2) != 0) {
				if (direction != 2) {
					direction = 2;
					short frame = animation.frame;
					playAnimation(mode == 32 ? 6 : 7, false, false, 2);
					int lastFrame = animation.getFrameCount() - 1;
					animation.setFrame((lastFrame < frame) ? lastFrame : frame);
				}
				if (velocityX == 0) {
					velocityX = airSpeed;
				}
				moveBits &= -3;
				moveBits &= -9;
			}
		}
		if (velocityX != 0) {
			moveX(velocityX * delta);
		}
		boolean apexReached = false;

		int riseY = 0;
		// Fall distance 68·t²/2; for t = 100 that is 340000, about 5.2 px below savedY.
		int dGravity = (GRAVITY * elapsedTicks * elapsedTicks) >> 1;
		if (mode == 32) {
			// While rising, y = savedY + JUMPSPEED·t + 34·t². Once the speed turns positive, the
			// player is placed at the apex, savedY - 2498078 (about 38 px up), and mode 64
			// restarts the arc from there as a fall.
			if (JUMPSPEED + GRAVITY * elapsedTicks > 0) {
				// Past the top of the arc (271 ticks): move to the apex height and fall.
				moveVertical(savedY + JUMPSPEED * 271 + (GRAVITY * 271 * 271 >> 1) - this.posY);
				apexReached = true;
				setMode(64);
			} else {
				riseY = JUMPSPEED * elapsedTicks;
			}
		}
		if (apexReached) {
			return;
		}
		int originY = this.posY;
		int target = savedY + riseY + dGravity;
		target -= this.posY;
		int savedTicks = this.elapsedTicks;
		// moveVertical may land (mode 262144) or hit a ceiling (mode 64).
		moveVertical(target);
		// After landing, ground is probed under the middle half of the box (5 px padding each side
		// for a 20 px box). If that is empty and exactly one corner tile below has flag 1 or 4,
		// the landing is cancelled. The player may shift 5 px, returns to originY, and the same
		// move is repeated in mode 64.
		if (mode == 262144) {
			TileMap grid = view.map;

			int padding = width >> 2;

			int probeX = ((posX + offsetX + padding) >> 16);
			int probeY = ((posY + offsetY) >> 16) + 1;
			int probeW = ((width - 2 * padding) >> 16);
			int probeH = (height >> 16);

			if (!grid.touchesSolid(probeX, probeY, probeW, probeH)) {
				boolean left = (grid.flagsAt((posX + offsetX) >> 20,
						((posY + offsetY + height) >> 16) + 1 >> 4) & 5) != 0;
				boolean right = (grid.flagsAt((posX + offsetX + width) >> 20,
						((posY + offsetY + height) >> 16) + 1 >> 4) & 5) != 0;
				if (left ^ right) {
					if (left && direction == 1) {
						if (!grid.touchesSolid((posX + offsetX + padding) >> 16, ((posY + offsetY) >> 16) + 1,
								width >> 16, height >> 16)) {
							posX += padding;
						}
					} else if (right && direction == 2) {
						if (!grid.touchesSolid((posX + offsetX - padding) >> 16, ((posY + offsetY) >> 16) + 1,
								width >> 16, height >> 16)) {
							posX -= padding;
						}
					}
					posY = originY;
					elapsedTicks = savedTicks;
					setMode(64);
					moveVertical(target);
				}
			} else if ((grid.flagsAt(
					((posX >> 16) + (direction == 2 ? -8 : 8)) >> 4, (posY >> 20) + 1) & 5) == 0) {
				setMode(4);
			}
		}
	}

	/** Called when an attack animation finishes: chain a queued attack or return to idle. */
	private void resolveState() {
		// States 3, 4 and 6 end a chain. Otherwise a queued press continues it: lastAction 0 gives
		// state 1, and 1 gives 3. With any other lastAction nothing starts this time, but
		// pendingAttack is already false, so the next call finishes.
		if (state != 4 && state != 3 && state != 6) {
			if (pendingAttack) {
				pendingAttack = false;
				if (lastAction == 0) {
					state = 1;
					startAttack();
				} else if (lastAction == 1) {
					state = 3;
					startAttack();
				}
			} else {
				finishState();
			}
		} else {
			finishState();
		}
	}

	/**
	 * The low attack (state 4) returns to mode 256; every other state returns to mode 1.
	 */
	private final void finishState() {
		if (state == 4) {
			setMode(256);
		} else {
			setMode(1);
		}
		state = -1;
		pendingAttack = false;
	}

	/**
	 * Downward moves are clamped to UNIT_SIZE per call, so only upward moves can exceed it. Those
	 * are halved and done in two steps, the second only if the first left the mode unchanged; for
	 * example, -3·UNIT_SIZE becomes two steps of -1.5·UNIT_SIZE.
	 */
	private void moveVertical(int amount) {
		if (amount > UNIT_SIZE) {
			amount = UNIT_SIZE;
		}
		if (Math.abs(amount) > UNIT_SIZE) {
			amount >>= 1;
			int oldMode = mode;
			moveVerticalStep(amount);
			if (oldMode == mode) {
				moveVerticalStep(amount);
			}
		} else {
			moveVerticalStep(amount);
		}
	}

	/**
	 * Moves posY by amount and resolves one collision. An upward step is dropped entirely when
	 * boundTop is nonzero and the new y, less a height term, lies above it.
	 */
	private void moveVerticalStep(int amount) {
		int y = posY + amount;
		boolean down = amount > 0;
		int bound;
		if ((bound = view.boundTop << 16) != 0 && (y - (height >> 17)) - bound < 0 && amount < 0) {
			return;
		}
		int newY = y;
		TileMap grid = view.map;
		// Landing snaps the box bottom to the last pixel above the tile row reached: a bottom at
		// 83 px gives (83 >> 4 << 4) - 1 = 79 px. It enters mode 262144 and drops input, except in
		// mode 16384.
		if (down) { // down
			if (grid.touchesSolid((posX + offsetX) >> 16, (y + offsetY) >> 16, width >> 16, height >> 16)) {
				newY = ((((y + offsetY + height) >> 16 >> 4) << 4) - 1) << 16;
				if (mode != 16384) {
					setMode(262144);
					moveBits = 0;
				}
			}
		} else { // up
			// A solid tile across the box's top pixel row puts the box top at the lower edge of
			// that tile row (posY = row end + height) and starts falling in mode 64.
			if (grid.blocksHorizontal((posX + offsetX) >> 16, (y + offsetY) >> 16, width >> 16, 1)) {
				newY = ((((y + offsetY) >> 16 >> 4) << 4) + 16 << 16) + height;
				if (mode != 64) {
					setMode(64);
				}
			}
		}
		posY = y;
		if (newY != y) {
			posY = newY;
		}
	}

	/**
	 * Enters mode 131072 over a run of two tiles with flag 8, or leaves it when
	 * the tile is gone. Returns true if the mode was changed.
	 */
	private boolean checkLedge() {
		// In mode 64 the second flag-8 tile must be adjacent, and posX goes to the seam between
		// the pair: with tileX 5 and tile 4 flagged, runStart is 4 and posX = 80 px.
		if ((mode & 0x20040) != 0) { // modes 64 and 131072
			int tileX = posX >> 20;
			int tileY = (posY + offsetY + height) >> 20;
			TileMap grid = view.map;
			if (mode == 64) {
				if ((grid.flagsAt(tileX, tileY) & 8) != 0) {
					int maxX = view.boundRight >> 4;
					int minX = view.boundLeft >> 4;
					int count = 1;
					int runStart = tileX;
					for (int k = tileX - 1; k >= minX && count < 2
							&& (grid.flagsAt(k, tileY) & 8) != 0; ++count, --k) {
						runStart = k;
					}
					// The right scan only counts. runStart stays at tileX, so a partner on the
					// right puts posX at 16·tileX + 16 px.
					for (int k = tileX + 1; k <= maxX && count < 2
							&& (grid.flagsAt(k, tileY) & 8) != 0; ++count, ++k) {
					}
					if (count == 2) {
						posX = ((16 * runStart) + 16) << 16;
						setMode(131072);
						return true;
					}
					return false;
				}
			} else {
				// In mode 131072, losing the flag-8 tile stops horizontal motion and starts a
				// fall.
				if (mode == 131072 && (grid.flagsAt(tileX, tileY) & 8) == 0) {
					velocityX = 0;
					setMode(64);
					return true;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/** Translates input key bits into movement flags and mode changes. */
	public final void onKeyEvent(int key) {
		// On boss levels, input is ignored while hurt (mode 8192) or while view.player is in a
		// death mode.
		if (view.isBossLevel()) {
			if (mode == 8192) {
				return;
			}
		}
		if (view.isBossLevel()) {
			if (view.player.mode == 32768
					|| view.player.mode == 16384) {
				return;
			}
		}

		// Attack keys 0x1020. In ride mode 67108864 the press starts the state-6 attack, damages
		// the ridden unit directly and sets hitCooldown to 4000. In modes 1, 2, 4, 8, 16, 2048 or
		// a low mode, 600 or more ticks since the last attack start a new one, 200 to 599 continue
		// the chain, and fewer are ignored. During an attack, a press after 200 ticks queues a
		// follow-up.
		if ((key & 0x1020) != 0) {
			boolean standing = (mode & 0x81f) != 0;
			if (mode == 67108864) {
				state = 6;
				startAttack();
				view.units[targetIndex].takeHit(getAttackDamage(), this);
				hitCooldown = 4000;
			}
			if (mode != 4096) {
				if (isCrouching() || standing) {
					if (attackTimer >= 600) {
						pendingAttack = false;
						queueAttack(isCrouching());
					} else if (attackTimer >= 200) {
						pendingAttack = true;
						queueAttack(isCrouching());
					}
				}
			} else if (mode == 4096 && attackTimer >= 200) {
				pendingAttack = true;
			}
			// Clears the same key bits so that a held key does not repeat.
			GameCanvas.clearKeys(4128);
			return;
		}
		// Key 0x400 enters mode 2048 from modes 1 to 16; takeHit treats that mode as blocking.
		if ((key & 0x400) != 0) {
			boolean standing = (mode & 0x1f) != 0;
			if (standing && mode != 2048) {
				setMode(2048);
			}
			GameCanvas.clearKeys(1024);
			return;
		}
		// Horizontal keys set one side bit and clear the other side bit and bit 4, only in the
		// modes of mask 0x3ce0b3f; while riding, the side being faced is ignored.
		if ((key & 0x8010) != 0) {
			if ((mode & 0x3ce0b3f) != 0) {
				moveBits |= 1;
				moveBits &= -3;
				moveBits &= -5;
			}
			if (mode == 67108864) {
				if (direction == 1) {
					moveBits &= -2;
				}
			}
		} else if ((key & 0x10040) != 0) {
			if ((mode & 0x3ce0b3f) != 0) {
				moveBits |= 2;
				moveBits &= -2;
				moveBits &= -5;
			}
			if (mode == 67108864) {
				if (direction == 2) {
					moveBits &= -3;
				}
			}
		}

		// Vertical keys: 0x2004 sets bit 8 and 0x4100 sets bit 4, each clearing the other, under
		// their own mode masks.
		if ((key & 0x2004) != 0) {
			if ((mode & 0x3c80b1f) != 0) {
				moveBits |= 8;
				moveBits &= -5;
			}
		} else if ((key & 0x4100) != 0) {
			if ((mode & 0xca091f) != 0) {
				moveBits |= 4;
				moveBits &= -9;
			}
		}

		// Keys 2 and 8 set bit 8 together with a side bit.
		if ((key & 2) != 0) {
			if ((mode & 0x3000b3f) != 0) {
				moveBits |= 8;
				moveBits |= 1;
				moveBits &= -3;
				moveBits &= -5;
			}
		} else if ((key & 8) != 0) {
			if ((mode & 0x3000b3f) != 0) {
				moveBits |= 8;
				moveBits |= 2;
				moveBits &= -2;
				moveBits &= -5;
			}
		}
	}

	/** Manually set the player's state/animation mode. */
	public final void setMode(int newMode) {
		// Render mode 8 draws direction 1 and 2 draws direction 2; mode 2097152 uses the opposite,
		// since update flips the facing when that mode ends.
		int renderMode = (direction == 1) ? 8 : 2;
		switch (newMode) {
			case 1:
				playAnimation(0, false, true, renderMode);
				velocityX = 0;
				idleCounter = 0;
				break;
			case 2:
				playAnimation(1, true, false, renderMode);
				velocityX = 0;
				break;
			case 4:
				playAnimation(2, true, false, renderMode);
				velocityX = 0;
				// One cycle of the sequence covers a set distance: 983040 is 15 px, so a 600-tick
				// sequence gives 1638 per tick. Mode 8 uses 94 px, and modes 16777216 and 33554432
				// use 20 px.
				moveSpeed = 983040 / animation.getSequenceDuration(frameTable[2]);
				break;
			case 8:
				playAnimation(3, true, true, renderMode);
				velocityX = 0;
				moveSpeed = 6160384 / animation.getSequenceDuration(frameTable[3]);
				break;
			case 16:
				playAnimation(4, true, false, renderMode);
				velocityX = 0;
				break;
			case 32:
				playAnimation(6, true, false, renderMode);
				// Both values start the arc at the current height. Mode 64 resets only savedY, so
				// a fall is measured from where it began.
				jumpStartY = posY;
				savedY = posY;
				break;
			case 64:
				savedY = posY;
				playAnimation(7, true, false, renderMode);
				break;
			case 128:
				playAnimation(17, true, false, renderMode);
				velocityX = 0;
				break;
			case 256:
				playAnimation(18, false, true, renderMode);
				velocityX = 0;
				break;
			case 512:
				playAnimation(19, true, false, renderMode);
				velocityX = 0;
				break;
			// Modes 1024 and 65536 need a free strip 20 px wide and 1 px tall, 36 px above posX -
			// 10 px. Otherwise setMode returns without changing the mode, which is why callers
			// test mode afterwards.
			case 1024: {
				int px = (posX - 655360) >> 16;
				int py = (posY - 2359296) >> 16;
				if (!view.map.blocksHorizontal(px, py, 20, 1)) {
					playAnimation(17, true, false, renderMode);
					velocityX = 0;
					idleCounter = 0;
					break;
				} else {
					return;
				}
			}
			case 2048:
				playAnimation(32, true, false, renderMode);
				velocityX = 0;
				break;
			case 16384:
				playAnimation(33, true, false, renderMode);
				velocityX = 0;
				break;
			case 65536: {
				int px = (posX - 655360) >> 16;
				int py = (posY - 2359296) >> 16;
				if (!view.map.blocksHorizontal(px, py, 20, 1)) {
					velocityX = 0;
					playAnimation(5, true, false, renderMode);
					break;
				} else {
					return;
				}
			}
			case 131072:
				playAnimation(8, true, true, renderMode);
				velocityX = 0;
				// Starts the rail drop at its 6 px minimum.
				descentSpeed = 393216;
				break;
			case 262144:
				playAnimation(9, true, false, renderMode);
				velocityX = 0;
				break;
			case 524288:
				// Raised for the slide or snap handled in update.
				movingToLedge = true;
				playAnimation(10, true, false, renderMode);
				velocityX = 0;
				break;
			case 1048576:
				playAnimation(11, true, false, renderMode);
				velocityX = 0;
				break;
			case 2097152:
				playAnimation(12, true, false, (renderMode == 8) ? 2 : 8);
				velocityX = 0;
				break;
			case 4194304:
				movingToLedge = true;
				playAnimation(13, true, false, renderMode);
				velocityX = 0;
				break;
			case 8388608:
				movingToLedge = true;
				playAnimation(14, true, false, renderMode);
				velocityX = 0;
				break;
			case 16777216:
				playAnimation(20, true, false, renderMode);
				velocityX = 0;
				moveSpeed = 1310720 / animation.getSequenceDuration(frameTable[20]);
				break;
			case 33554432:
				playAnimation(21, true, true, renderMode);
				velocityX = 0;
				moveSpeed = 1310720 / animation.getSequenceDuration(frameTable[21]);
				break;
			case 67108864:
				playAnimation(26, true, false, renderMode);
				velocityX = 0;
				break;
			default:
				break;
		}

		// Modes with no case above, such as 4096, 8192 and 32768, only change mode and box here.
		mode = newMode;
		elapsedTicks = 0;
		// Low modes use a 25 px box. Hanging modes move offsetY 36 px down from its current value
		// and use 45 px. All other modes restore the 36 px box.
		if (isCrouching()) {
			offsetY = -1638400;
			height = 1638400;
		} else {
			if (isHanging()) {
				offsetY += 2359296;
				height = 2949120;
			} else {
				offsetY = -2359296;
				height = 2359296;
			}
		}
		boxY = offsetY >> 16;
		boxHeight = height >> 16;

	}

	/**
	 * Maps an animation index through frameTable before starting it.
	 */
	private final void playAnimation(int index, boolean restart, boolean loop, int renderMode) {
		animation.start(frameTable[index], restart, loop, renderMode);
	}

	/** Vibrates and enters mode 8192 with the hurt animation for a hold time that grows with the damage. */
	private void startHurt(int damage) {
		// Ignored in modes 64 and 2097152. Damage picks holdLimit: under 400 gives 300, over 800
		// gives 800, and 600 gives 500.
		if ((mode & 0x200040) != 0) {
			return;
		}
		int renderMode = (direction == 1) ? 8 : 2;
		GameCanvas.getInstance().vibrateFor(100);
		if (damage < 400) {
			holdLimit = 300;
		} else if (damage > 800) {
			holdLimit = 800;
		} else {
			holdLimit = 500;
		}
		// mode is set directly, so elapsedTicks and the box keep their values; the animation and
		// hurtTimer reset only for poses 11 to 14.
		mode = 8192;
		if (pose == 11) {
			hurtTimer = 0;
			playAnimation(28, true, false, renderMode);
			velocityX = 0;
		} else if (pose == 12) {
			hurtTimer = 0;
			playAnimation(29, true, false, renderMode);
			velocityX = 0;
		} else if (pose == 13) {
			hurtTimer = 0;
			playAnimation(30, true, false, renderMode);
			velocityX = 0;
		} else if (pose == 14) {
			hurtTimer = 0;
			playAnimation(31, true, false, renderMode);
			velocityX = 0;
		}
	}

	/** Queues the attack for the crouching or standing case and sets the matching hit box. */
	private void queueAttack(boolean crouching) {
		// The low attack starts next frame with the 25 px box. A standing press with pendingAttack
		// set chains at once through resolveState; otherwise state 0 starts next frame with the 36
		// px box.
		if (crouching) {
			pendingAttackStart = true;
			state = 4;
			offsetY = -1638400;
			height = 1638400;
		} else {
			if (pendingAttack) {
				resolveState();
			} else {
				pendingAttackStart = true;
				state = 0;
			}
			offsetY = -2359296;
			height = 2359296;
		}
		boxY = offsetY >> 16;
		boxHeight = height >> 16;
	}

	/** Enters mode 4096 and starts the animation for the current attack state. */
	private final void startAttack() {
		// Sets mode directly and resets the per-frame guards of mode 4096. State 0 keeps
		// velocityX, and state -1 enters 4096 without a new animation. lastAction records the
		// state for the next chain.
		attackTimer = 0;
		mode = 4096;
		lastHitBoxFrame = -1;
		lastStepFrame = -1;
		int renderMode = direction == 1 ? 8 : 2;
		if (state != -1) {
			if (state == 4) {
				attackTimer = 0;
				playAnimation(24, true, false, renderMode);
				velocityX = 0;
			} else if (state == 0) {
				attackTimer = 0;
				playAnimation(22, true, false, renderMode);
			} else if (state == 1) {
				attackTimer = 0;
				playAnimation(23, true, false, renderMode);
				velocityX = 0;
			} else if (state == 3) {
				attackTimer = 0;
				playAnimation(25, true, false, renderMode);
				velocityX = 0;
			} else if (state == 5) {
				attackTimer = 0;
				playAnimation(26, true, false, renderMode);
				velocityX = 0;
			} else if (state == 6) {
				attackTimer = 0;
				playAnimation(27, true, false, renderMode);
				velocityX = 0;
			}
			lastAction = state;
		}
	}

	/** Applies a hit of the given damage from another entity. */
	public final void takeHit(int damage, GameObject attacker) {
		// In mode 2048, attackers of type -3 and -4 do no damage; one facing the same way as the
		// player makes the player turn to face it.
		if (mode == 2048) {
			if (attacker.typeCode == -3 || attacker.typeCode == -4) {
				if (attacker.direction == direction) {
					if (direction == 1) {
						direction = 2;
					} else {
						direction = 1;
					}
					setMode(2048);
				}
				return;
			}
			// A type-0 attacker is blocked when the two face opposite ways and it stands on the
			// player's facing side, unless its action is 2.
			if (attacker.typeCode == 0) {
				Player boss = (Player) attacker;
				int dX = boss.posX - posX;
				boolean facingBoss = direction != attacker.direction
						&& (direction == 2 && dX >= 0 || direction == 1 && dX < 0);
				boolean unblockable = boss.action == 2;
				if (!unblockable && facingBoss) {
					return;
				}
			} else if (attacker.typeCode == -16 || attacker.typeCode == -17 || attacker.typeCode == -19 || attacker.typeCode == -18) {
				int counted = 5;
				if (attacker.typeCode == -16) {
					if (direction == 2) {
						hitCount += counted;
						return;
					}
				}
				if (attacker.typeCode == -17) {
					if (direction == 1) {
						hitCount += counted;
						return;
					}
				}
				if (energy <= damage) {
					energy = 0;
					setMode(16384);
					GameCanvas.getInstance().vibrateFor(200);
				} else {
					energy -= damage;
				}
				if (isCrouching()) {
					pose = 13;
				} else {
					pose = 11;
				}
				startHurt(damage);
				GameCanvas.getInstance().vibrateFor(100);
				return;
			}
		}
		// Lethal damage zeroes energy. Modes in mask 0xfa0000 drop the player into mode 64, and
		// update's energy check starts mode 16384 later; other modes start it now.
		if (energy <= damage) {
			energy = 0;
			if ((mode & 0xfa0000) != 0) {
				setMode(64);
			} else {
				setMode(16384);
			}

		} else {
			energy -= damage;
			GameCanvas.getInstance().vibrateFor(100);
		}
		// dX is positive when the attacker is on the player's negative-x side. The crouching mask
		// covers modes 256, 512, 16777216 and 33554432; the standing mask covers 1 to 16 and
		// 65536.
		int dX = this.posX - attacker.posX;
		boolean crouching = (mode & 0x3000300) != 0;
		boolean standing = (mode & 0x1001f) != 0;
		boolean landing = mode == 262144;
		if (mode != 8192) {
			// Types 10, 11, 12 and 14 play sound 6. Airborne, they knock the player back at half
			// airSpeed against the facing direction; in modes 524288 or 1048576 they make the
			// player let go. On the ground, at least 1000 ticks after the last hurt, the player is
			// pushed 20 px away from the attacker.
			if ((attacker.typeCode == 12 || attacker.typeCode == 14 || attacker.typeCode == 11 || attacker.typeCode == 10)) {
				GameCanvas.getInstance().playSound(6, 1);
				GameCanvas.getInstance().vibrateFor(100);
				if (!crouching && !standing && !landing && mode != 2048) {
					if ((mode & 0x60) != 0) {
						if (direction == 1) {
							velocityX = (airSpeed >> 1);
						} else {
							velocityX = -(airSpeed >> 1);
						}
						setMode(64);
					} else if ((mode & 0x180000) != 0) {
						if (direction == 2) {
							posX -= width >> 1;
							posY -= -2359296;
							direction = 1;
							setMode(64);
						} else {
							posX += width >> 1;
							posY -= -2359296;
							direction = 2;
							setMode(64);
						}
					}
				} else if (hurtTimer >= 1000) {
					if (crouching) {
						pose = 13;
					} else {
						pose = 11;
					}
					int push = 1310720;
					if (dX < 0) {
						push = -push;
					}
					applyPush(push);
					startHurt(damage);
					return;
				}
				return;
			}
			// Type 0 only sends an airborne player into mode 64; otherwise it starts a hurt
			// without a push.
			if (attacker.typeCode == 0) {
				if (!(mode == 16384)) {
					if ((mode & 0x60) != 0) {
						setMode(64);
					} else {
						if (isCrouching()) {
							pose = 13;
						} else {
							pose = 11;
						}
						applyPush(0);
						startHurt(damage);
					}

				}
				return;
			}
			// For other attackers on the ground, at least 1000 ticks after the last hurt: a hit
			// from the front uses pose 13 or 11 and pushes by recoil for types -3 and -4, and a
			// hit from behind uses pose 14 or 12. Energy was already lowered above even when no
			// hurt starts.
			if (crouching && hurtTimer >= 1000) {
				if (direction != attacker.direction) {
					pose = 13;
					if (attacker.typeCode == -3 || attacker.typeCode == -4) {
						applyPush(dX > 0 ? recoil : -recoil);
					}
				} else {
					pose = 14;
				}
				startHurt(damage);
				return;
			}
			if (standing && hurtTimer >= 1000) {
				if (direction != attacker.direction) {
					pose = 11;
					if (attacker.typeCode == -3 || attacker.typeCode == -4) {
						applyPush(dX > 0 ? recoil : -recoil);
					}
				} else {
					pose = 12;
				}
				startHurt(damage);
				return;
			}
			// While hanging, the hit sets the side bit away from the facing, which the hanging
			// cases read as letting go.
			if ((mode & 0xc80000) != 0) {
				if (direction == 1) {
					moveBits |= 2;
					moveBits &= -2;
				} else {
					moveBits |= 1;
					moveBits &= -3;
				}
			} else {
				this.recoil = 0;
			}
		}
	}

	/** Adds delta to posX, resolves collisions, and shifts position if blocked by terrain. */
	private void applyPush(int delta) {
		int newX = posX;
		newX += delta;

		TileMap grid = view.map;
		// margin is a third of the width; if the pushed box has no floor under its middle third,
		// the push is extended by margin.
		int margin = width / 3;
		boolean floorBelow = grid.touchesSolid(
				(newX + offsetX + margin) >> 16, ((posY + offsetY) >> 16) + 1, (width - 2 * margin) >> 16,
				height >> 16);
		if (!floorBelow) {
			if (delta >= 0) {
				moveX(delta + margin);
			} else {
				moveX(delta - margin);
			}
		} else {
			moveX(delta);
		}
		boolean noFloorRight = false;
		boolean noFloorLeft = false;
		// The edge probe is mirrored relative to update: direction 1 probes 16 px toward positive
		// x and direction 2 toward negative x. A drop above 4 tiles flips the facing and grabs the
		// edge via mode 2097152; a smaller drop steps 1 px down into mode 64.
		if (direction == 1) {
			if (!grid.touchesSolid((posX + offsetX >> 16) + 16, (posY + offsetY >> 16) + 1,
					width >> 16, height >> 16)) {
				int tileX = (posX + offsetX >> 16) + 16 >> 4;
				int tileY = 1 + (posY + offsetY + height >> 20);
				posX = (16 * tileX << 16) - offsetX;
				posY = 16 * tileY - 1 << 16;
				noFloorRight = true;
			}
		} else {
			if (direction == 2) {
				if (!grid.touchesSolid((posX + offsetX >> 16) - 16, (posY + offsetY >> 16) + 1,
						width >> 16, height >> 16)) {
					int tileX = (posX + offsetX + width >> 16) - 16 >> 4;
					int tileY = 1 + (posY + offsetY + height >> 20);
					posX = (16 * tileX + 15 << 16) - (offsetX + width);
					posY = (16 * tileY - 1) << 16;
					noFloorLeft = true;
				}
			}
		}
		boolean atEdge = noFloorRight;
		if (noFloorLeft) {
			atEdge = true;
		}
		if (atEdge) {
			if ((findFloorY()) - posY >> 20 > 4) {
				direction = (direction == 2) ? (byte) 1 : (byte) 2;
				ledgeY = 1 + ((posY + offsetY + height) >> 20);
				ledgeX = (direction == 2) ? ((posX + offsetX) >> 20)
						: ((posX + offsetX + width) >> 20);
				if (direction == 2) {
					posX = (16 * ledgeX) << 16;
					posY = (16 * ledgeY) - 1 << 16;
				} else {
					posX = (16 * ledgeX + 15) << 16;
					posY = (16 * ledgeY) - 1 << 16;
				}
				moveBits = 0;
				setMode(2097152);
			} else {
				posY += 65536;
				setMode(64);
			}
		}
	}

	/**
	 * Damage is a base per attack state plus 30 per attack segment, so state 3 with 2 segments
	 * gives 860. States 0 and 4 have base 200, states 3 and 6 base 800, and all others 100.
	 */
	int getAttackDamage() {
		int damage = 0;
		int attackLevel = GameCanvas.getAttackSegments();
		switch (state) {
			case 0:
				damage = 200 + attackLevel * 30;
				break;
			case 1:
				damage = 100 + attackLevel * 30;
				break;
			case 3:
				damage = 800 + attackLevel * 30;
				break;
			case 4:
				damage = 200 + attackLevel * 30;
				break;
			case 6:
				damage = 800 + attackLevel * 30;
				break;
			default:
				damage = 100 + attackLevel * 30;
				break;
		}
		return damage;
	}

	/**
	 * The attack state is reported only during mode 4096, otherwise -1.
	 */
	public final byte getState() {
		if (mode == 4096) {
			return state;
		}
		return -1;
	}

	/**
	 * Low modes, a hurt with pose 13 or 14, or the state-4 attack all count as crouching.
	 */
	public final boolean isCrouching() {
		if ((mode & 0x3000300) != 0) {
			return true;
		}
		if (!(mode == 8192) || !(pose == 13 || pose == 14)) {
			if (!(isAttacking() && getState() == 4)) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * In mode 64 this holds only while posY is above jumpStartY, which only mode 32 updates.
	 */
	public final boolean isFalling() {
		if (!(mode == 32 || mode == 64 && posY < jumpStartY)) {
			return false;
		}
		return true;
	}

	/**
	 * Modes 524288, 4194304 and 8388608.
	 */
	public final boolean isHanging() {
		if ((mode & 0xc80000) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Only modes 4194304 and 8388608.
	 */
	public final boolean isGripping() {
		if ((mode & 0xc00000) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * True once hitCount reaches maxHits, which the constructor sets to 100.
	 */
	public final boolean isExhausted() {
		if (hitCount >= maxHits) {
			return true;
		}
		return false;
	}

	public final boolean isAttacking() {
		if (mode == 4096) {
			return true;
		}
		return false;
	}

}

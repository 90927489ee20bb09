/*
 * Drives one ground enemy of two kinds, chosen by init: a close-range chaser or a gunner that aims
 * a crosshair before shooting. update runs each frame in a fixed order. It plays out death, stun
 * timers, queued attacks and their hit boxes. Then, once changeTimer has gone negative, it picks a
 * new state from the player-relative tests in meetsCondition, and finally turns that state into an
 * animation and movement. setState and setAnimation share the state, mode, subState and
 * bounding-box fields, so a state chosen in the decision step shows in the same frame. takeHit and
 * reverseDirection interrupt this loop by stunning or killing the enemy, while paintTarget and
 * paintMeter draw the crosshair and the energy bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Sprite
{
	/**
	 * init reads each row in this order: max energy, close range, rear range, flank range, view
	 * range, attack range. Every distance is a pixel count shifted into 16.16 fixed point, as are
	 * all positions in this class.
	 */
	private static final int[] chaseTuning = {1_600, 25 << 16, 24 << 16, 16 << 16, 110 << 16, 72 << 16};
	/**
	 * Same layout as chaseTuning. A zero rear range leaves meetsCondition(8) true only for a
	 * player at exactly the same x, until alarmRaised swaps in the view range.
	 */
	private static final int[] gunnerTuning = {1000, 40 << 16, 0 << 16, 16 << 16, 90 << 16, 200 << 16};
	private static final int TYPE_CHASER = 1;
	private static final int TYPE_HIDDEN_CHASER = 5;
	private static final int TYPE_GUNNER = 6;

	private short[] anims;

	private int type;
	private int targetX;
	private int targetY;
	/**
	 * Behaviour state set by the decision step: 0 idle, 1 and 2 standing, 3 and 4 walking left and
	 * right, 6 and 7 pauses, 8 attacking, 10 to 12 the gunner's lock, tracking and after-shot
	 * steps.
	 */
	private int state;
	private int prevState;
	private int subState;
	private boolean attackLaunched;
	/**
	 * Attack rounds left before a chaser takes its long pause; init sets 9 for chasers and the
	 * attack branch counts it down.
	 */
	private int countdown;
	private byte actionType;
	/**
	 * Time left before the next decision. While it is zero or more, update only counts it down;
	 * any negative value lets the next update decide. The value -400 marks a walk that stalled,
	 * and it sends a chaser's next decision straight to the final facing-and-attack branch.
	 */
	private int changeTimer;
	private int viewRange;
	private int attackRange;
	private int closeRange;
	private int flankRange;
	private int rearRange;
	private boolean hasArea;
	private boolean atAreaEdge;
	private int areaLeft;
	private int areaRight;
	private int walkStyle;
	private int lastAnimFrame;
	private boolean stunned;
	private boolean alarmRaised;
	/**
	 * Set once a chaser has been inside the widened camera area; until then it idles.
	 */
	private boolean spotted;
	private int stunTimer;
	/**
	 * Attack kind queued by setState(8, ...), or -1 when none. The next update consumes it and
	 * starts the matching animation.
	 */
	private byte pendingAttack;
	private byte pendingFrame;
	private boolean attacking;
	private boolean playerCrouching;
	/**
	 * Step counter for the gunner's aim sequence and for the crosshair's sweep and circle size;
	 * resetAim zeroes it.
	 */
	private int aimStep;
	/**
	 * Elapsed time gathered in states 10 and 11, so an aim step happens only once 100 units have
	 * built up.
	 */
	private int delayAccum;
	private int walkSpeed;
	private boolean playerNoticed;

	public Enemy(SpriteRenderer parent) {
		super(parent);
		moveBits = 0;
	}

	/**
	 * Resets a pooled enemy and loads its kind from code: 1, 2 and 5 become chasers with typeCode
	 * -3, and 6 and 7 become gunners with typeCode -4. Codes 1 and 6 start facing left (direction
	 * 1) and the others face right. posY comes from findFloorY. When rangeShape names a map shape,
	 * that shape's two values become the left and right walking limits in fixed point.
	 */
	public final void init(int code) 
	{
		attacking = false;
		stunned = false;
		alarmRaised = false;
		spotted = false;
		moveBits = 0;
		pendingAttack = -1;
		pendingFrame = 0;
		subState = -1;
		changeTimer = 0;
		stunTimer = -1;
		lastAnimFrame = -1;
		hurtMask = 9;
		hitMask = 2;

		int[] stats = null;

		this.type = code;
		countdown = 0;

		switch (code) {
		case TYPE_CHASER:
		case 2:
		case TYPE_HIDDEN_CHASER:
			stats = chaseTuning;
			anims = LookupTables.chaseEnemyAnims;

			if (code == TYPE_CHASER) {
				this.direction = 1;
			} else {
				this.direction = 2;
			}

			// Chasers get nine attack rounds before their long pause.
			countdown = 9;
			code = -3;
			break;
		case TYPE_GUNNER:
		case TYPE_GUNNER + 1:
			stats = gunnerTuning;
			anims = LookupTables.gunnerEnemyAnims;

			if (code == TYPE_GUNNER) {
				this.direction = 1;
			} else {
				this.direction = 2;
			}

			code = -4;
			break;
		default:
			break;
		}

		this.maxEnergy = stats[0];
		// This is a per-unit-of-elapsed speed: 2048 is 1/32 of a pixel in 16.16, so an elapsed of
		// 32 moves one pixel.
		walkSpeed = 8 << 8;
		// The box is 20 by 45 pixels, centred on posX with its bottom at posY. It is kept both in
		// fixed point and as whole pixels in the box fields.
		offsetX = -(10 << 16);
		this.offsetY = -(45 << 16);
		width = 20 << 16;
		height = 45 << 16;	
		boxX = offsetX >> 16;
		boxY = this.offsetY >> 16;
		boxWidth = this.width >> 16;
		boxHeight = this.height >> 16;
		this.closeRange = stats[1];
		this.rearRange = stats[2];
		this.flankRange = stats[3];
		this.viewRange = stats[4];
		this.attackRange = stats[5];
		this.attackLaunched = false;
		posY = findFloorY();
		targetX = posX;
		targetY = posY;
		typeCode = (short) code;
		active = true;
		visible = true;
		playerNoticed = false;
		playerCrouching = false;
		aimStep = 0;
		flags = 1;
		flags &= ~4;
		atAreaEdge = false;
		hasArea = false;
		areaLeft = -1;
		areaRight = -1;

		if (this.rangeShape != -1)
		{
			hasArea = true;
			areaLeft = this.view.map.shapeAt(this.rangeShape, 0) << 16;
			areaRight = this.view.map.shapeAt(this.rangeShape, 1) << 16;
		}

		// A hidden chaser starts invisible, which makes update skip its decisions, and it senses
		// behind it as far as ahead.
		if (this.type == TYPE_HIDDEN_CHASER)
		{
			this.visible = false;
			this.rearRange = this.viewRange;
		}
		else if (code == -4) {
			this.state = 1;
			setAnimation(65536, -1);
		} else {
			this.state = 0;
			setAnimation(1, -1);
		}

		prevState = this.state;
		this.energy = this.maxEnergy;
	}

	/**
	 * Runs one frame. First comes animation and death handling, then the alarm, the stun timer,
	 * the queued attack and the hit boxes of the running attack. Next come the decisions, and last
	 * the mapping from state to animation and movement. Decisions run only when changeTimer is
	 * negative, so most frames just play out the current state.
	 */
	public final void update(int elapsed)
	{

		animation.advance(elapsed);

		// Mode 0x4000 holds the death animation until it ends or the body falls below the view.
		// Mode 0x8000 then hides and removes the enemy, so neither mode runs any further logic.
		switch (mode) {
		case 0x4000:
			if (this.view.isBelowBottom(posY) || !animation.playing) {
				setAnimation(0x8000, -1);
			}

			return;
		case 0x8000:
			this.visible = false;
			view.removeObject(this);
			return;
		}

		// The alarm is raised at most once per init. The player must be within vertical reach and
		// in view or rear range, and isPathToPlayerBlocked must find no blocking tile along the
		// facing direction.
		if (this.view.isAlarmLevel() && !alarmRaised && meetsCondition(2)
			&& (meetsCondition(4) || meetsCondition(8))) {
			if(!isPathToPlayerBlocked(1)) {
				alarmRaised = true;
				this.view.addPendingHit();
			}
		}

		if (stunTimer >= 0) {
			stunTimer -= elapsed;

			// Expiry forces a decision in this same frame's think block.
			if (stunTimer < 0) {
				changeTimer = -1;
				stunned = false;
			}
		}

		// Starts the attack queued by setState(8, ...). Kind 0 replays its animation from
		// pendingFrame; kinds 1 and 2 start their own animations. Each kind also sets the player's
		// recoil: 8 pixels for kind 0, and 8 or 16 pixels for the gunner's kinds 1 and 2, else 0.
		if (pendingAttack != -1) {
			final int renderMode = direction == 1 ? 8 : 2;
			switch (pendingAttack) {
			case 0:
				view.player.recoil = 8 << 16;
				startAnimation(9, false, false, renderMode);
				animation.setFrame(pendingFrame);
				break;
			case 1:
				if (typeCode == -4) {
					view.player.recoil = 8 << 16;
				} else {
					view.player.recoil = 0;
				}
				startAnimation(10, false, false, renderMode);
				break;
			case 2:
				if (typeCode == -4) {
					view.player.recoil = 16 << 16;
				} else {
					view.player.recoil = 0;
				}
				startAnimation(11, false, false, renderMode);
				break;
			default:
				view.player.recoil = 0;
				break;
			}
			// Clearing lastAnimFrame lets the new animation's first hit frame register.
			lastAnimFrame = -1;
			actionType = pendingAttack;
			attacking = true;
			pendingAttack = -1;
		}

		if (attacking) {
			if (animation.playing) {
				final int[] box = GameObject.scratchArray;
				hitCheck: {
					// Registers at most one hit box per animation frame, adding the enemy's
					// position to the box the animation reports. Gunner shots instead use a 4 by 4
					// pixel box at the crosshair's x. That box is lowered 16 pixels for a
					// crouching player who is outside view range and less than 16 pixels above.
					// Each shot also raises targetY by 18 pixels.
					if (animation.hitTest(box) && lastAnimFrame != animation.frame) {
						lastAnimFrame = animation.frame;
						box[1] += posY >> 16;
						if (typeCode == -4 && actionType != 0) {
							// A low shot registers nothing while the player is in mode 2048.
							if (actionType == 2 && view.player.mode == 2048) {
								break hitCheck;
							}
							box[0] = targetX >> 16;
							final boolean playerLow = (posY - view.player.posY >> 16) < 16;
							if (playerCrouching && !meetsCondition(4) && playerLow) {
								box[1] += 16;
							}
							box[2] = 4;
							box[3] = 4;
							targetY -= 18 << 16;
						} else {
							box[0] += posX >> 16;
						}
						// Gunner shots deal 2400 and every other hit 400.
						view.addHitBox(box, hitMask, typeCode == -4 && actionType != 0 ? 2400 : 400, this);
					}
				}
			} else {
				// Attack animation over, so the enemy decides again at once.
				changeTimer = -1;
				attacking = false;
			}
		}

		// Once the player reports done, a gunner re-aims and stands while a chaser idles, unless
		// the enemy is in mode 0x40000.
		if (view.player.isDone() && mode != 0x40000) {
			if (typeCode == -4) {
				resetAim();
				setState(1, -1);
			} else {
				setState(0, -1);
			}
		}

		think: {
			// Enemies that are done, out of energy or invisible make no decisions.
			if (this.isDone() || this.energy <= 0 || this.type == TYPE_HIDDEN_CHASER && !this.visible || !this.visible) {
				break think;
			}

			// Mode 0x40000 keeps the collision box empty for as long as it lasts.
			if (this.mode == 0x40000) {
				clearBounds();
			}
			// playerNoticed means the player is within vertical reach and inside view, attack or
			// rear range. The first frame of noticing forces an immediate decision.
			if (this.mode != 0x40000 && meetsCondition(2) && (meetsCondition(4) || meetsCondition(0x40) || meetsCondition(8))) {
				if(!playerNoticed) {
					changeTimer = -1;
				}
				playerNoticed = true;
			}
			else {
				playerNoticed = false;
			}
			// A walker outside its area that has not noticed the player decides again at once.
			if (hasArea && (this.posX < areaLeft || this.posX > areaRight) && !playerNoticed && this.mode == 8) {
				changeTimer = -1;
			}

			// A chaser at full energy whose last attack was not kind 0 answers a noticed player in
			// mode 8 within close range with the close attack.
			if (playerNoticed && this.view.player.mode == 8 && meetsCondition(0x20) && this.energy == this.maxEnergy
					&& this.typeCode == -3 && this.actionType != 0) {
				setState(8, 0);
				changeTimer = 800;
			}

			// While held in the subState 11 stun from reverseDirection, a noticing enemy moves the
			// player 16 pixels toward its facing side and counters with the close attack.
			// pendingFrame is set after setState because setState zeroes it. The 800 makes the
			// countdown below end this frame's thinking.
			if (playerNoticed && this.mode == 0x2000 && subState == 11 && this.view.player.mode != 0x4000000) {
				this.flags &= ~4;

				this.view.player.moveX(this.direction == 2 ? 16 << 16 : -(16 << 16));
				setState(8, 0);
				changeTimer = 800;
				pendingFrame = 1;
			}

			// The next update after this drops below zero makes the decisions.
			if (changeTimer >= 0) {
				changeTimer -= elapsed;

				break think;
			}

			// When the 0x40000 wait runs out, the box returns and the enemy idles, re-checking
			// whether it notices the player.
			if (this.mode == 0x40000) {
				resetBounds();
				setState(0, -1);
				if (meetsCondition(2) && (meetsCondition(4) || meetsCondition(0x40) || meetsCondition(8))) {
					playerNoticed = true;
				}
			}

			// Chaser decisions; they are skipped while stunned or in mid-attack.
			if (typeCode == -3) {
				if (stunned || attacking) {
					break think;
				}
				animation.reverse = false;
				int distanceX = this.view.player.posX - this.posX;
				// facing points toward the player: 1 when the player is to the left.
				int facing = distanceX < 0 ? 1 : 2;

				// Same counter as above, but it replays from frame 2 and ends thinking for this
				// frame.
				if (mode == 0x2000 && subState == 11 && typeCode == -3 && actionType != 0) {
					this.flags &= ~4;

					this.view.player.moveX(this.direction == 2 ? 16 << 16 : -(16 << 16));
					setState(8, 0);
					changeTimer = 800;
					pendingFrame = 2;
					break think;
				}

				boolean atLeftEdge = false;
				boolean atRightEdge = false;

				// With an area, reaching either limit triggers one decision per arrival. If the
				// player is seen, the chaser faces them and stands for 1000; otherwise it idles
				// for 2900. atAreaEdge blocks a repeat until the enemy is back inside the area.
				if (hasArea) {
					if (this.posX <= areaLeft) {
						atLeftEdge = true;
					} else if (this.posX >= areaRight) {
						atRightEdge = true;
					} else {
						this.atAreaEdge = false;
					}

					if (!this.atAreaEdge && (atLeftEdge || atRightEdge)) {
						if (meetsCondition(2) && (meetsCondition(4) || meetsCondition(8))) {
							this.direction = (byte) facing;
							setState(1, -1);
							this.changeTimer = 1000;
						} else {
							setState(0, -1);
							this.changeTimer = 2900;
						}

						this.atAreaEdge = true;
						break think;
					}
				}

				GameCanvas canvas = GameCanvas.getInstance();

				// Until first spotted, a chaser idles whenever it lies outside a band around the
				// camera view. The band reaches half a screen width left, halfWidth past the right
				// edge, and halfHeight above and below.
				if (!this.spotted && (this.posX >> 16 < Math.abs(this.view.cameraScreenX()) - (canvas.getWidth() >> 1)
						|| this.posX >> 16 > Math.abs(this.view.cameraScreenX()) + canvas.getWidth() + canvas.halfWidth()
						|| this.posY >> 16 < Math.abs(this.view.cameraScreenY()) - canvas.halfHeight()
						|| this.posY >> 16 > Math.abs(this.view.cameraScreenY()) + canvas.getHeight() + canvas.halfHeight())) {
					setState(0, -1);
					this.changeTimer = 2900;
				} else {
					this.spotted = true;
					// This branch handles a player not noticed, or noticed at an area limit but
					// out of attack range: the chaser patrols or idles by the area rules, then
					// clears playerNoticed. Each later branch except the final one also needs
					// changeTimer other than -400.
					if (this.changeTimer != -400 && (!this.playerNoticed || (atLeftEdge || atRightEdge) && !meetsCondition(0x40))) {
						this.changeTimer = 1400;
						// While an attack state runs or the alarm is up, the chaser instead faces
						// the player and stands.
						if (!isAttacking() && !this.alarmRaised) {
							if (!this.hasArea) {
								if (this.walkStyle == 2) {
									this.direction = (byte) facing;
								}
								setState(0, -1);
								this.changeTimer = 2900;
							} else if (this.mode == 8 && !atLeftEdge && !atRightEdge) {
								setState(0, -1);
								this.changeTimer = 2900;
							} else if (!atLeftEdge && !atRightEdge || !this.playerNoticed) {
								if (!atLeftEdge) {
									if (atRightEdge) {
										this.walkStyle = 1;
										setState(3, -1);
									} else if (this.direction == 1) {
										this.walkStyle = 1;
										setState(3, -1);
									} else {
										this.walkStyle = 1;
										setState(4, -1);
									}
								} else {
									this.walkStyle = 1;
									setState(4, -1);
								}
							} else if (!meetsCondition(0x40) && meetsCondition(0x800)) {
								this.walkStyle = 1;
								if (facing == 1) {
									setState(3, -1);
								} else {
									setState(4, -1);
								}
							} else {
								this.direction = (byte) facing;
								setState(1, -1);
								this.changeTimer = 1000;
							}
						} else {
							this.direction = (byte) facing;
							setState(1, -1);
							this.changeTimer = 1000;
						}
						this.playerNoticed = false;
					}
					else if (!this.hasArea && !this.playerNoticed && this.changeTimer != -400) {
						setState(0, -1);
						this.changeTimer = 2900;
					}
					else if (meetsCondition(16) && meetsCondition(0x1000) && this.prevState != 3
							&& this.prevState != 4 && this.changeTimer != -400) {
						this.walkStyle = 2;

						if (this.view.player.direction == 2) {
							this.direction = 1;

							setState(4, -1);
						} else {
							this.direction = 2;
							setState(3, -1);
						}

						this.changeTimer = 400;
					}
					else if (meetsCondition(8) && this.changeTimer != -400) {
						if (this.direction == 2) {
							this.direction = 1;
						} else {
							this.direction = 2;
						}
						setState(1, -1);
						this.changeTimer = 1000;
					}
					else if (this.typeCode == -3 && meetsCondition(0x20) && this.changeTimer != -400) {
						if (this.view.player.isAttacking() && this.view.player.direction == this.direction || this.actionType == 0) {
							setState(1, -1);
							this.changeTimer = 1000;
						} else {
							setState(8, 0);
							this.changeTimer = 800;
						}
					}
					else if (this.typeCode == -3 && meetsCondition(0x40) && this.view.player.isHanging() && !meetsCondition(2) && this.changeTimer != -400) {
						setState(1, -1);
						this.changeTimer = 1000;
					}
					else if (!meetsCondition(0x40) && this.changeTimer != -400) {
						if (meetsCondition(4) && meetsCondition(0x800)) {
							if(!isPathToPlayerBlocked(3)) {
								this.walkStyle = 3;
							} else {
								this.walkStyle = 1;
							}
							if (facing == 1) {
								setState(3, -1);
							} else {
								setState(4, -1);
							}
						} else {
							setState(0, -1);
							this.changeTimer = 400;
						}
					} else {
						this.direction = (byte) facing;
						if (!this.attackLaunched) {
							final boolean playerLow = this.posY - this.view.player.posY >> 16 <= 16;

							this.attackLaunched = true;

							if (this.view.player.isCrouching() && playerLow) {
								setState(8, 2);
							} else {
								setState(8, 1);
							}

							this.changeTimer = 400;
						} else {
							this.attacking = false;
							this.attackLaunched = false;
							// Each recovery uses up a round. Counts 6 and 3 wait only 100 instead
							// of 1000, and reaching zero restarts at 9 with a pause state for
							// 1000. Example: 9 goes to 8 and waits 1000, then 7, then 6 waits 100.
							this.countdown--;
							if (this.countdown > 0) {
								if (this.actionType == 2) {
									setState(2, -1);
								} else {
									setState(1, -1);
								}

								this.changeTimer = this.countdown % 3 == 0 ? 100 : 1000;
							} else {
								this.countdown = 9;

								if (this.actionType == 2) {
									setState(7, -1);
								} else {
									setState(6, -1);
								}

								this.changeTimer = 1000;
							}
						}
					}
				}
			} else if (typeCode == -4) {
				if (stunned) {
					break think;
				}
				animation.reverse = false;
				int facing = this.view.player.posX - this.posX < 0 ? 1 : 2;

				if (mode == 0x2000 && subState == 11 && actionType != 0) {
					if (typeCode == -4) {
						resetAim();
					}

					this.flags &= ~4;

					this.view.player.moveX(this.direction == 2 ? 16 << 16 : -(16 << 16));
					setState(8, 0);
					changeTimer = 600;
					pendingFrame = 2;
				} else if (playerNoticed) {
					if (meetsCondition(0x20)) {
						if (typeCode == -4) {
							resetAim();
						}

						if (this.view.player.isAttacking() && this.view.player.direction == this.direction || this.actionType == 0) {
							setState(1, -1);
							changeTimer = 1000;
						} else {
							setState(8, 0);
							changeTimer = 600;
						}
					} else if (meetsCondition(8)) {
						if (this.direction == 2) {
							this.direction = 1;
						} else {
							this.direction = 2;
						}

						setState(1, -1);
						this.changeTimer = 1000;
					} else if (meetsCondition(0x40)) {
						this.direction = (byte) facing;

						// Tracking and lock advance at most one step per 100 units of elapsed
						// time.
						if (this.state == 0xb || this.state == 0xa) {
							this.delayAccum += elapsed;

							if (this.delayAccum < 100) {
								break think;
							}
						}

						this.delayAccum = 0;
						switch (this.state) {
						case 0x8:
							setState(0xc, -1);
							this.aimStep = 0;
							break;

						case 0xa:
							// A locked aim sits 27 pixels above the feet for a crouching player
							// and 38 otherwise; it fires after three steps.
							this.targetY = this.playerCrouching ? this.posY - (27 << 16) : this.posY - (38 << 16);
							this.aimStep += 1;
							if (this.aimStep > 2) {
								this.aimStep = 0;
								this.attackLaunched = true;
								if (this.playerCrouching && meetsCondition(4)) {
									setState(8, 2);
									this.changeTimer = 400;
								} else {
									setState(8, 1);
									this.changeTimer = 400;
								}
							}
							break;

						case 0xb:
							// Ten tracking steps lead to lock. A change in the player's crouching
							// restarts the count.
							this.aimStep += 1;
							if (this.aimStep > 9) {
								this.aimStep = 0;
								this.targetY = this.playerCrouching ? this.posY - (27 << 16) : this.posY - (38 << 16);
								setState(0xa, -1);
								break;
							}

							if (view.player.isCrouching()) {
								if (!this.playerCrouching) {
									this.aimStep = 0;
								}
								this.playerCrouching = true;
							} else {
								if (this.playerCrouching) {
									this.aimStep = 0;
								}
								this.playerCrouching = false;
							}

							// The crosshair bobs around the aim height by 4 × (2 − |4 − (aimStep &
							// 7)|) pixels: −8 at step 0, −4 at 1, 0 at 2, +8 at 4 and 0 at 6.
							this.targetY = (this.playerCrouching ? this.posY - (27 << 16) : this.posY - (38 << 16)) + (4 * (2 - Math.abs(4 - (this.aimStep & 7))) << 16);
							break;

						case 0xc:
							// Six steps lower the crosshair by 6, 5, 4, 3, 2 and 1 pixels. The
							// gunner then clears its aim and pauses 900, in state 7 for a
							// crouching player in view range and in state 6 otherwise.
							if (this.aimStep < 6) {
								this.targetY += (6 - this.aimStep) << 16;
								this.aimStep += 1;
								break;
							}
							this.targetX = this.posX;
							this.targetY = this.posY;
							this.attacking = false;
							this.attackLaunched = false;
							this.aimStep = 0;

							if (this.playerCrouching && meetsCondition(4)) {
								setState(7, -1);
								this.changeTimer = 900;
								break;
							}
							setState(6, -1);
							this.changeTimer = 900;
							break;

						default:
							resetAim();
							setState(0xb, -1);
							// Tracking starts 6 pixels from the player, on the side of the
							// previous target.
							this.targetX = this.view.player.posX + (this.view.player.posX < this.targetX ? 6 << 16 : -(6 << 16));
							break;
						}
					} else {
						resetAim();
						setState(1, -1);
						changeTimer = 1000;
					}
				} else {
					resetAim();
					setState(1, -1);
					this.changeTimer = 1000;
				}
			}
		}

		// Maps state to animation on each frame the enemy is free. States 3 and 4 only set
		// moveBits; the walk animation is chosen in the movement code below.
		if (!stunned && !attacking) {
			if (state == 0) {
				setAnimation(1, -1);
			} else if (state == 1) {
				setAnimation(65536, 19);
			} else if (state == 2) {
				setAnimation(65536, 20);
			} else if (state == 3) {
				this.moveBits |= 1;
				this.moveBits &= ~2;
			} else if (state == 4) {
				this.moveBits &= ~1;
				this.moveBits |= 2;
			}
			else if (state == 6) {
				setAnimation(131072, 17);
			}
			else if (state == 7) {
				setAnimation(131072, 18);
			}
			else if (state == 9) {
				setAnimation(262144, -1);
			}

			else if (state == 10 || state == 11 || state == 12) {
				// The aim states use the low stance only for a crouching player inside view range.
				if (playerCrouching && meetsCondition(4)) {
					setAnimation(65536, 20);
				}

				else {
					setAnimation(65536, 19);
				}
			}
		}
		// Walks along moveBits: 1 moves left, 2 moves right. A hidden chaser next to a waiting
		// hidden peer stands instead. If the move leaves posX unchanged, apart from its low four
		// bits, while the player is within vertical reach on a non-alarm level, the walk stops.
		// Chasers and area walkers then set changeTimer to -400, and others stand for 1000.
		if (!stunned && !attacking) {
			if ((this.moveBits & 1) != 0) {
				this.direction = 1;
				if (!this.hasNearbyPeer()) {
					if (mode != 8) {
						setAnimation(8, walkStyle);
					}
					int previousX = posX >> 4;
					this.moveX(-walkSpeed * elapsed);
					if (!view.isAlarmLevel() && previousX == posX >> 4 && meetsCondition(2)) {
						moveBits &= ~3;
						if (this.typeCode == -3 || hasArea) {
							this.changeTimer = -400;
							return;
						}
						setState(1, -1);
						setAnimation(65536, -1);
						this.changeTimer = 1000;
						return;
					}

					return;
				}
				setState(1, -1);
				setAnimation(65536, -1);
				this.changeTimer = 1000;
				return;
			}
			if ((this.moveBits & 2) != 0) {
				this.direction = 2;
				if (!this.hasNearbyPeer()) {
					if (mode != 8) {
						setAnimation(8, walkStyle);
					}
					int previousX = posX >> 4;
					this.moveX(walkSpeed * elapsed);
					// Unlike the left branch, moving right also stops when a waiting peer is now
					// near, and a stopped walker that is neither a chaser nor area-bound turns
					// toward the player.
					if (!view.isAlarmLevel() && (this.hasNearbyPeer() || (previousX == posX >> 4 && meetsCondition(2)))) {
						moveBits &= ~3;
						if (this.typeCode == -3 || hasArea) {
							changeTimer = -400;
							return;
						}
						direction = (view.player.posX - posX) < 0 ? (byte) 1 : (byte) 2;
						setState(1, -1);
						setAnimation(65536, -1);
						this.changeTimer = 1000;
					}
					return;
				}
				setState(1, -1);
				setAnimation(65536, -1);
				this.changeTimer = 1000;
				return;
			}
		}
	}

	/**
	 * The aim height follows the player's current stance: 27 pixels above the enemy's feet when
	 * crouching, 38 otherwise.
	 */
	private final void resetAim() {
		this.playerCrouching = this.view.player.isCrouching();
		this.targetY = this.playerCrouching ? posY - (27 << 16) : posY - (38 << 16);
		this.aimStep = 0;
	}

	/**
	 * Tests one player-relative condition given as a bit. Bit 2 is vertical reach, 4 view range
	 * ahead, 8 rear range behind, 32 close range and 64 attack range. Bit 16 is flank range
	 * horizontally, and 2048 and 4096 mean clear ground ahead and behind. Bits 2, 4, 8, 32 and 64
	 * return at once, so only the lowest of them counts. Bits 16, 2048 and 4096 can only fail and
	 * otherwise fall through to true.
	 */
	private boolean meetsCondition(int condition) {
		if((condition & 2) != 0) {
			int dy = this.posY - this.view.player.posY;
			// dy is positive when the player is higher. A hanging player counts up to 90 pixels
			// above; otherwise the player must be between 18 pixels below and 50 above.
			if (this.view.player.isHanging() && dy > 0 && dy < 90<<16) {
				return true;
			}
			if (!this.view.player.isHanging() && dy > -18 << 16 && dy < 50 << 16) {
				return true;
			}
			return false;
		}
		if ((condition & 4) != 0) {
			return this.inRange(viewRange);
		}
		if ((condition & 8) != 0) {
			int dx = this.view.player.posX - this.posX;

			int range = rearRange;
			if (alarmRaised) {
				range = viewRange;
			}
			// When facing right (2), the player must be at or left of the enemy within range,
			// inclusive. When facing left, the player must be at or right of it, strictly within
			// range.
			if (direction == 2 && -dx <= range && dx <= 0) {
				return true;
			}
			if (direction == 1 && dx >= 0 && dx < range) {
				return true;
			}
			return false;
		}
		if ((condition & 16) != 0 && Math.abs(this.view.player.posX - this.posX) >= flankRange) {
			return false;
		}
		if ((condition & 32) != 0) {
			return this.inRange(closeRange);
		}
		if ((condition & 64) != 0) {
			return this.inRange(attackRange);
		}
		// Ahead is clear when the next three tiles have floor and no wall at the feet, and the
		// same tiles 50 pixels higher have no wall.
		if ((condition & 2048) != 0) {
			if (this.wouldCollide(this.direction)) {
				return false;
			}
			if (this.isPathBlocked(this.direction, this.posX, this.posY - (50 << 16), false, 3)) {
				return false;
			}
		}
		if ((condition & 4096) != 0) {
			// Get reverse
			int reverse = this.direction == 1 ? 2 : 1;
			if (this.wouldCollide(reverse)) {
				return false;
			}
			if (this.isPathBlocked(reverse, this.posX, this.posY - (50 << 16), false, 3)) {
				return false;
			}
		}
		return true;

	}

	/**
	 * Checks ahead only. Facing right needs 0 ≤ dx ≤ range; facing left needs −range < dx ≤ 0, so
	 * a player at the same x counts either way.
	 */
	private boolean inRange(int range) {
		int dx = this.view.player.posX - this.posX;
		if (this.direction == 2 && dx <= range && dx >= 0) {
			return true;
		}
		if (this.direction == 1 && dx <= 0 && dx > -range) {
			return true;
		}

		return false;
	}

	/**
	 * Probes 16 pixels above the feet along the facing direction, starting at the tile at the
	 * player's distance and working back to the nearest, with tileCount tiles per probe. Example:
	 * a player 50 pixels away gives probes at 48, 32 and 16 pixels. A player closer than 16 pixels
	 * gives no probes and returns false.
	 */
	private boolean isPathToPlayerBlocked(int tileCount){
		int dist = Math.abs(this.view.player.posX - this.posX) >> 16;

		for(int sign = 0, dy = 0, i = (dist) / 16; i > 0; --i) {
			sign = this.direction == 2 ? 1 : -1;
			dy = -16 ;
			if(isPathBlocked(this.direction, this.posX + (sign * i << 4 << 16), this.posY + (dy << 16), false, tileCount)) return true;
		}


		return false;
	}

	public final boolean isAttacking()
	{
		if (this.state == 0x8) return true;
		else return false;
	}

	/**
	 * Only hidden chasers look for peers. A peer is another active, visible hidden chaser from a
	 * different slot, in mode 0x40000, overlapping vertically and under 50 pixels away.
	 */
	private boolean hasNearbyPeer() {


		if (this.type != TYPE_HIDDEN_CHASER) {
			return false;
		}

		for (int i = this.view.units.length - 1; i >= 0; --i) {
			final Sprite enemy;
			if ((enemy = this.view.units[i]).typeCode != -128 && enemy.typeCode != -1 && enemy.active && enemy.visible && this.active
					&& enemy.typeCode != -128 && this.poolIndex != enemy.poolIndex && ((Enemy) enemy).type == TYPE_HIDDEN_CHASER
					&& enemy.mode == 0x40000 && this.overlapsVertically(enemy) && Math.abs(enemy.posX - this.posX) < (50 << 16)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records the previous state and clears pendingFrame and actionType, so callers must set
	 * pendingFrame afterwards. Non-walking states clear moveBits, while 3 and 4 leave them for
	 * update to set. State 8 switches mode to 0x1000 and queues the attack for the next update,
	 * shrinking the box to 25 pixels for the low attack 2.
	 */
	private final void setState(int state, int attack) {
		this.prevState = this.state;
		this.state = state;
		this.pendingFrame = 0;
		this.actionType = -1;
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 5:
		case 6:
		case 7:
		case 9:
		case 10:
		case 11:
		case 12:
			this.moveBits = 0;
			return;
		case 8:
			this.mode = 0x1000;
			this.pendingAttack = (byte) attack;

			if (this.pendingAttack == 2) {
				this.offsetY = -(25 << 16);
				this.height = 25 << 16;
			} else {
				this.offsetY = -(45 << 16);
				this.height = 45 << 16;
			}

			this.boxY = this.offsetY >> 16;
			this.boxHeight = this.height >> 16;
			break;
		default:
			break;
		}
	}

	public final void setMode(int newMode)
	{}

	/**
	 * Starts the animation for a mode, storing subState first and the mode last. renderMode is 8
	 * for direction 1 and 2 otherwise. Modes 0x4000, 0x8000 and 0x40000 empty the box. Other modes
	 * restore a cleared box and set its height: 25 pixels for subState 18, otherwise 45.
	 */
	private void setAnimation(int mode, int subState) {
		this.subState = subState;
		int renderMode = this.direction == 1 ? 8 : 2;
		this.animation.reverse = false;

		switch (mode) {
		case 1:
			if (this.alarmRaised) {
				this.startAnimation(1, false, true, renderMode);
				break;
			}
			this.startAnimation(0, false, true, renderMode);
			break;
		case 0x8:
			this.animation.reverse = false;
			int walkAnim = 4;
			// walkStyle 2 plays animation 3 backwards with renderMode 8. Style 3 or a raised alarm
			// uses animation 3, and anything else uses 4.
			if (subState == 2) {
				this.animation.reverse = true;
				walkAnim = 3;
				renderMode = 8;
			} else if (subState == 3 || this.alarmRaised) {
				walkAnim = 3;
			}

			this.startAnimation(walkAnim, false, true, renderMode);
			break;
		case 0x2000:
			if (subState == 11) {
				this.startAnimation(5, false, false, renderMode);
			} else if (subState == 12) {
				this.startAnimation(6, true, false, renderMode);
			}
			break;
		case 0x4000:
			final int deathAnim;
			if (subState == 16) {
				deathAnim = 8;
			} else {
				deathAnim = 7;
			}

			this.startAnimation(deathAnim, false, false, renderMode);
			break;
		case 0x10000:
			int standAnim = 1;
			if (subState == 20) {
				standAnim = 2;
			}

			this.startAnimation(standAnim, false, true, renderMode);
			break;
		case 0x20000:
			int pauseAnim = 12;
			if (subState == 18) {
				pauseAnim = 13;
			}

			this.startAnimation(pauseAnim, false, false, renderMode);
			break;
		case 0x40000:
			this.startAnimation(14, false, false, renderMode);
			break;
		}

		if (mode != 0x4000 && mode != 0x8000 && mode != 0x40000) {
			if (this.visible) {
				if (this.width == 0) {
					resetBounds();
				}
				if (subState == 18) {
					this.offsetY = -(25 << 16);
					this.height = 25 << 16;
				} else {
					this.offsetY = -(45 << 16);
					this.height = 45 << 16;
				}
			}
		} else {
			clearBounds();
		}

		this.boxY = this.offsetY >> 16;
		this.boxHeight = this.height >> 16;
		this.mode = mode;
	}

	/**
	 * Restores the 20 by 45 pixel box set by init.
	 */
	private final void resetBounds() {
		this.offsetX = -(10 << 16);
		this.offsetY = -(45 << 16);
		this.width = 20 << 16;
		this.height = 45 << 16;
		this.boxX = this.offsetX >> 16;
		this.boxY = this.offsetY >> 16;
		this.boxWidth = this.width >> 16;
		this.boxHeight = this.height >> 16;
	}

	/**
	 * An empty box, used while dying or in mode 0x40000.
	 */
	private final void clearBounds() {
		this.offsetX = 0;
		this.offsetY = 0;
		this.width = 0;
		this.height = 0;
		this.boxX = this.offsetX >> 16;
		this.boxY = this.offsetY >> 16;
		this.boxWidth = this.width >> 16;
		this.boxHeight = this.height >> 16;
	}
	/**
	 * anims, chosen by init, maps these local indexes to the animation ids for this enemy's kind.
	 */
	private final void startAnimation(int index, boolean restart, boolean loop, int renderMode) {
		this.animation.start(this.anims[index], restart, loop, renderMode);
	}

	/**
	 * Mode 0x40000 ignores hits. A hit from the player (typeCode -1) while the player faces away
	 * only turns the enemy toward the player. Otherwise the current action is cancelled, and
	 * player state 6, or a hit while both face the same way, sets energy to zero. A survivor loses
	 * damage, is stunned for 500 and is knocked 4 pixels away when the ground behind allows. For
	 * example, energy 1600 and damage 400 leave 1200. Anything else registers the kill and starts
	 * the death animation.
	 */
	public final void takeHit(int damage, GameObject other) {
		if (this.mode == 0x40000)
			return;
		int dx = this.view.player.posX - this.posX;
		byte playerDirection = this.view.player.direction;
		boolean playerFacesEnemy = (playerDirection == 2 && dx <= 0) || (playerDirection == 1 && dx >= 0);

		if (other.typeCode == -1 && !playerFacesEnemy) {
			this.direction = (playerDirection == 2) ? (byte) 1 : (byte) 2;
			return;
		}

		this.changeTimer = -1;
		this.state = -1;
		this.moveBits &= ~3;
		final byte playerState = this.view.player.getState();

		if (playerState == 6) {
			this.stunned = false;
			this.stunTimer = -1;
			this.energy = 0;
		} else if(this.direction == playerDirection)
		{
			this.stunned = false;
			this.stunTimer = -1;
			this.energy = 0;
		}
		if (this.isDone() || !this.visible) {
			return;
		}
		this.attacking = false;
		this.direction = (playerDirection == 2) ? (byte) 1 : (byte) 2;
		if (this.energy > damage && this.energy > 0) {
			this.energy -= damage;
			this.stunned = true;
			this.stunTimer = 500;
			this.changeTimer = this.stunTimer;
			this.setAnimation(0x2000, 12);
			if (meetsCondition(4096) && meetsCondition(2048))
				this.moveX((this.direction == 1) ? 4 << 16 : -(4 << 16));
			return;
		}
		// Passes whether this enemy had raised the alarm on an alarm level.
		this.view.registerHit(this.view.isAlarmLevel() && this.alarmRaised);
		this.energy = 0;
		this.stunTimer = -1;
		this.flags &= ~4;
		// A kill by player state 6 sets flag bit 4 and pushes the body 16 pixels backward when the
		// ground behind is clear.
		if (playerState == 6) {
			this.flags |= 4;
			if(meetsCondition(4096)) this.moveX((this.direction == 2) ? -(16 << 16) : 16 << 16);
		}
		this.setAnimation(0x4000, 16);
	}

	/**
	 * Reports the attack kind only while an attack animation runs, else -1.
	 */
	public final byte getActionType()
	{
		if (this.attacking) return this.actionType;
		else return -1;
	}

	/**
	 * Turns the enemy toward the player, places the player 1 pixel on that side, and stuns the
	 * enemy for 2000 in mode 0x2000 with subState 11. update watches for that subState to counter
	 * with the close attack once the player is noticed.
	 */
	public final void reverseDirection()
	{
		if (this.view.player.direction == 1)
		{
			this.direction = 2;
			this.view.player.posX = this.posX + (1 << 16);
		}
		else 
		{
			this.direction = 1;
			this.view.player.posX = this.posX - (1 << 16);
		}

		this.stunned = true;
		this.stunTimer = 2000;
		this.changeTimer = this.stunTimer;
		this.state = -1;
		this.flags |= 4;
		this.setAnimation(0x2000, 11);
		this.actionType = -1;
	}

	private final boolean wouldCollide(final int direction) {
		return isPathBlocked(direction, this.posX, this.posY, true, 3);
	}

	/**
	 * Works from the tile under the centre of the box's bottom edge; tiles are 16 pixels, hence
	 * the shift by 20. It checks tileCount tiles stepping in direction, and a tile whose flags
	 * have bit 1 or 4 counts as solid. With checkFloor, a missing solid tile in the row below
	 * blocks; a solid tile in the feet row always blocks. Example: tileCount 3 facing right checks
	 * tileX, tileX+1 and tileX+2.
	 */
	private final boolean isPathBlocked(int direction, int x, int y, boolean checkFloor, int tileCount) {
		final TileMap tileMap = this.view.map;
		int centerX = x + this.offsetX + (this.width >> 1);
		int bottomY = y + this.offsetY + this.height;
		int tileX = centerX >> 20;
		int tileY = bottomY >> 20;
		int step = direction == 2 ? 1 : -1;

		for(int i = 0; i < tileCount; ++i) {
			if((tileMap.flagsAt((tileX + (step * i)), (tileY + 1)) & 5) == 0 && checkFloor) return true;
			if((tileMap.flagsAt((tileX + (step * i)), (tileY + 1) - 1) & 5) != 0) return true;
		}
		return false;
	}

	/**
	 * Draws the gunner's crosshair only in states 10, 11, 12 and 8, but not for a kind 0 attack.
	 * It also stays hidden while stunned, done or with the player in close range. It also
	 * recomputes targetX, which the shot hit box in update reads.
	 */
	public final void paintTarget(final Graphics g) {
		if (this.state != 0xa && this.state != 0xb && this.state != 0x8 && this.state != 0xc) {
			return;
		}
		if (this.state == 0x8 && this.actionType == 0) {
			return;
		}
		if (this.stunned || this.isDone() || this.meetsCondition(0x20)) {
			return;
		}
		if (this.state != 0xb) {
			this.targetX = this.view.player.posX + ((this.view.player.posX < this.posX) ? 6 << 16 : -(6 << 16));
		} else {
			// Tracking sweeps in from 33 pixels beyond the player by 3 pixels per aimStep,
			// reaching 6 pixels at step 9. If the target comes within closeRange of the enemy, it
			// is placed 6 pixels inside that boundary, which is 34 pixels away for the gunner's
			// range of 40.
			final int playerSide = (this.view.player.posX < this.posX) ? 1 : 2;
			this.targetX = this.view.player.posX
					+ ((playerSide == 1) ? (33 << 16) - (this.aimStep * 3 << 16) : -((33 << 16) - (this.aimStep * 3 << 16)));
			if (playerSide == 1 && this.targetX > this.posX - this.closeRange) {
				this.targetX = this.posX - this.closeRange + (6 << 16);
			} else if (playerSide == 2 && this.targetX < this.posX + this.closeRange) {
				this.targetX = this.posX + this.closeRange - (6 << 16);
			}
		}
		final int x = this.view.cameraScreenX() + (this.targetX >> 16);
		final int y = this.view.cameraScreenY() + (this.targetY >> 16);
		int radius = 5;
		// The crosshair is red (0xFF0000) while tracking or after the shot, and green (0x00FF00)
		// once locked or during the shot. The circle shrinks by aimStep while locked and is hidden
		// during the shot.
		g.setColor(16711680);
		if (this.state == 0x8) {
			g.setColor(65280);
		} else if (this.state == 0xa) {
			radius = 5 - this.aimStep;
			g.setColor(65280);
		}
		g.fillRect(x, y, 1, 1);
		g.drawLine(x - 2 - 4, y, x - 2, y);
		g.drawLine(x + 2 + 4, y, x + 2, y);
		g.drawLine(x, y - 2 - 4, x, y - 2);
		g.drawLine(x, y + 2 + 4, x, y + 2);
		if (radius > 0 && this.state != 0x8) {
			g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
		}
	}

	/**
	 * Draws a 14-pixel bar 50 pixels above the feet while the player is noticed. The green fill
	 * never drops below a fifth of max energy: 100 of 1600 is shown as 320, which fills 320 × 14 /
	 * 1600 = 2 pixels.
	 */
	public final void paintMeter(final Graphics g) {
		if (this.playerNoticed && this.energy > 0 && this.mode != 0x40000) {
			final int x = this.view.cameraScreenX() + (this.posX >> 16) - 7;
			final int y = this.view.cameraScreenY() + (this.posY >> 16);
			g.setColor(16711680);
			g.fillRect(x, y - 50, 14, 2);
			g.setColor(65280);
			int shownEnergy = this.energy;
			if (this.energy < this.maxEnergy / 5) {
				shownEnergy = this.maxEnergy / 5;
			}
			g.fillRect(x, y - 50, shownEnergy * 14 / this.maxEnergy, 2);
		}
	}
}

package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Sprite
{
	private static final int[] chaseTuning = {1_600, 25 << 16, 24 << 16, 16 << 16, 110 << 16, 72 << 16};
	private static final int[] patrolTuning = {1000, 40 << 16, 0 << 16, 16 << 16, 90 << 16, 200 << 16};
	private static final int ENEMY_STATE_CHASE1 = 1;
	private static final int ENEMY_STATE_CHASE3 = 5;
	private static final int ENEMY_STATE_PATROL1 = 6;

	private short[] frames;

	private int type;
	private int targetX;
	private int targetY;
	private int state;
	private int prevState;
	private int subState;
	private boolean awakened;
	private int countdown;
	private byte actionType;
	private int changeTimer;
	private int nearRange;
	private int farRange;
	private int turnInterval;
	private int flankRange;
	private int sightRange;
	private boolean collides;
	private boolean overRamp;
	private int group;
	private int groupLoop;
	private int walkStyle;
	private int lastAnimFrame;
	private boolean stunned;
	private boolean honked;
	private boolean spotted;
	private int hintTimer;
	private byte chaseCounter;
	private byte pendingFrame;
	private boolean attacking;
	private boolean playerGrounded;
	private int counter3;
	private int delayAccum;
	private int walkSpeed;
	private boolean lin;

	public Enemy(SpriteRenderer parent) {
		super(parent);
		kind = 0;
	}

	public final void setState(int mode) 
	{
		attacking = false;
		stunned = false;
		honked = false;
		spotted = false;
		kind = 0;
		chaseCounter = -1;
		pendingFrame = 0;
		subState = -1;
		changeTimer = 0;
		hintTimer = -1;
		lastAnimFrame = -1;
		dirX = 9;
		dirY = 2;

		int[] stats = null;

		this.type = mode;
		countdown = 0;

		switch (mode) {
		case ENEMY_STATE_CHASE1:
		case 2:
		case ENEMY_STATE_CHASE3:
			stats = chaseTuning;
			frames = LookupTables.key_inc22;

			if (mode == ENEMY_STATE_CHASE1) {
				this.direction = 1;
			} else {
				this.direction = 2;
			}

			countdown = 9;
			mode = -3;
			break;
		case ENEMY_STATE_PATROL1:
		case ENEMY_STATE_PATROL1 + 1:
			stats = patrolTuning;
			frames = LookupTables.key_inc2;

			if (mode == ENEMY_STATE_PATROL1) {
				this.direction = 1;
			} else {
				this.direction = 2;
			}

			mode = -4;
			break;
		default:
			break;
		}

		this.health = stats[0];
		walkSpeed = 8 << 8;
		offsetX = -(10 << 16);
		this.offsetY = -(45 << 16);
		width = 20 << 16;
		height = 45 << 16;	
		speedX = offsetX >> 16;
		speedY = this.offsetY >> 16;
		accelX = this.width >> 16;
		accelY = this.height >> 16;
		this.turnInterval = stats[1];
		this.sightRange = stats[2];
		this.flankRange = stats[3];
		this.nearRange = stats[4];
		this.farRange = stats[5];
		this.awakened = false;
		posY = findFloorY();
		targetX = posX;
		targetY = posY;
		stateCode = (short) mode;
		active = true;
		visible = true;
		lin = false;
		playerGrounded = false;
		counter3 = 0;
		flags = 1;
		flags &= ~4;
		overRamp = false;
		collides = false;
		group = -1;
		groupLoop = -1;

		if (this.animIndex != -1)
		{
			collides = true;
			group = this.sprite.camera.shapeAt(this.animIndex, 0) << 16;
			groupLoop = this.sprite.camera.shapeAt(this.animIndex, 1) << 16;
		}

		if (this.type == ENEMY_STATE_CHASE3)
		{
			this.visible = false;
			this.sightRange = this.nearRange;
		}
		else if (mode == -4) {
			this.state = 1;
			setAnimation(65536, -1);
		} else {
			this.state = 0;
			setAnimation(1, -1);
		}

		prevState = this.state;
		this.energy = this.health;
	}

	public final void setMode(int elapsed)
	{

		final AnimationCursor anim;

		(anim = handler).advance(elapsed);

		boolean playing = anim.playing;

		switch (mode) {
		case 0x4000:
			if (this.sprite.isBelowBottom(posY) || !playing) {
				setAnimation(0x8000, -1);
			}

			return;
		case 0x8000:
			this.visible = false;
			sprite.removeObject(this);
			return;
		}

		if (this.sprite.isPlayerLevel() && !honked && matchesFlags(2)
			&& (matchesFlags(4) || matchesFlags(8))) {
			if(!isPathClear((int)1)) {
				honked = true;
				this.sprite.addPendingHit();
			}
		}

		if (hintTimer >= 0) {
			hintTimer -= elapsed;

			if (hintTimer < 0) {
				changeTimer = -1;
				stunned = false;
			}
		}

		if (chaseCounter != -1) {
			final byte sub = chaseCounter;
			final Enemy enemy = this;
			final int animFlag = direction == 1 ? 8 : 2;
			switch (sub) {
			case 0:
				enemy.sprite.player.recoil = 8 << 16;
				enemy.startAnimation(9, false, false, animFlag);
				enemy.handler.setFrame(enemy.pendingFrame);
				break;
			case 1:
				if (enemy.stateCode == -4) {
					enemy.sprite.player.recoil = 8 << 16;
				} else {
					enemy.sprite.player.recoil = 0;
				}
				enemy.startAnimation(10, false, false, animFlag);
				break;
			case 2:
				if (enemy.stateCode == -4) {
					enemy.sprite.player.recoil = 16 << 16;
				} else {
					enemy.sprite.player.recoil = 0;
				}
				enemy.startAnimation(11, false, false, animFlag);
				break;
			default:
				enemy.sprite.player.recoil = 0;
				break;
			}
			enemy.lastAnimFrame = -1;
			enemy.actionType = sub;
			enemy.attacking = true;
			chaseCounter = -1;
		}

		if (attacking) {
			final AnimationCursor anim1 = handler;

			if (anim1.playing) {
				final int[] e = GameObject.scratchArray;
				hitCheck: {
					if (anim1.hitTest(e) && lastAnimFrame != handler.frame) {
						final Enemy enemy2 = this;
						lastAnimFrame = enemy2.handler.frame;
						e[1] += enemy2.posY >> 16;
						if (enemy2.stateCode == -4 && enemy2.actionType != 0) {
							if (enemy2.actionType == 2 && enemy2.sprite.player.mode == 2048) {
								break hitCheck;
							}
							e[0] = enemy2.targetX >> 16;
							final boolean backstab = (enemy2.posY - enemy2.sprite.player.posY >> 16) < 16;
							if (enemy2.playerGrounded && !enemy2.matchesFlags(4) && backstab) {
								e[1] += 16;
							}
							e[2] = 4;
							e[3] = 4;
							enemy2.targetY -= 18 << 16;
						} else {
							e[0] += enemy2.posX >> 16;
						}
						enemy2.sprite.addHitBox(e, enemy2.dirY, enemy2.stateCode == -4 && enemy2.actionType != 0 ? 2400 : 400, enemy2);
					}
				}
			} else {
				changeTimer = -1;
				attacking = false;
			}
		}

		if (sprite.player.isDone() && mode != 0x40000) {
			if (stateCode == -4) {
				resetTurnState();
				setState(1, -1);
			} else {
				setState(0, -1);
			}
		}

		think: {
			if (this.isDone() || this.energy <= 0 || this.type == ENEMY_STATE_CHASE3 && !this.visible || !this.visible) {
				break think;
			}

			if (this.mode == 0x40000) {
				clearBounds();
			}
			if (this.mode != 0x40000 && matchesFlags(2) && (matchesFlags(4) || matchesFlags(0x40) || matchesFlags(8))) {
				if(!lin) {
					changeTimer = -1;
				}
				lin = true;
			}
			else {
				lin = false;
			}
			if (collides && (this.posX < group || this.posX > groupLoop) && !lin && this.mode == 8) {
				changeTimer = -1;
			}

			if (lin && this.sprite.player.mode == 8 && matchesFlags(0x20) && this.energy == this.health
					&& this.stateCode == -3 && this.actionType != 0) {
				setState(8, 0);
				changeTimer = 800;
			}

			if (lin && this.mode == 0x2000 && subState == 11 && this.sprite.player.mode != 0x4000000) {
				this.flags &= ~4;
				final GameView view = this.sprite;

				view.player.moveX(this.direction == 2 ? 16 << 16 : -(16 << 16));
				setState(8, 0);
				changeTimer = 800;
				pendingFrame = 1;
			}

			if (changeTimer >= 0) {
				changeTimer -= elapsed;

				break think;
			}

			if (this.mode == 0x40000) {
				resetBounds();
				setState(0, -1);
				if (matchesFlags(2) && (matchesFlags(4) || matchesFlags(0x40) || matchesFlags(8))) {
					lin = true;
				}
			}

			if (stateCode == -3) {
				if (stunned || attacking) {
					break think;
				}
				handler.reverse = false;
				int distanceX = this.sprite.player.posX - this.posX;
				int facing = distanceX < 0 ? 1 : 2;

				if (mode == 0x2000 && subState == 11 && stateCode == -3 && actionType != 0) {
					this.flags &= ~4;
					final GameView view = this.sprite;

					view.player.moveX(this.direction == 2 ? 16 << 16 : -(16 << 16));
					setState(8, 0);
					changeTimer = 800;
					pendingFrame = 2;
					break think;
				}

				boolean t = false;
				boolean t2 = false;

				if (collides) {
					if (this.posX <= group) {
						t = true;
					} else if (this.posX >= groupLoop) {
						t2 = true;
					} else {
						this.overRamp = false;
					}

					if (!this.overRamp && (t || t2)) {
						if (matchesFlags(2) && (matchesFlags(4) || matchesFlags(8))) {
							this.direction = (byte) facing;
							setState(1, -1);
							this.changeTimer = 1000;
						} else {
							setState(0, -1);
							this.changeTimer = 2900;
						}

						this.overRamp = true;
						break think;
					}
				}

				GameCanvas canvas = GameCanvas.getInstance();

				if (!this.spotted && (this.posX >> 16 < Math.abs(this.sprite.cameraScreenX()) - (canvas.getWidth() >> 1)
						|| this.posX >> 16 > Math.abs(this.sprite.cameraScreenX()) + canvas.getWidth() + canvas.halfWidth()
						|| this.posY >> 16 < Math.abs(this.sprite.cameraScreenY()) - canvas.halfHeight()
						|| this.posY >> 16 > Math.abs(this.sprite.cameraScreenY()) + canvas.getHeight() + canvas.halfHeight())) {
					setState(0, -1);
					this.changeTimer = 2900;
				} else {
					this.spotted = true;
					if (this.changeTimer != -400 && (!this.lin || (t || t2) && !matchesFlags(0x40))) {
						this.changeTimer = 1400;
						if (!isWaiting() && !this.honked) {
							if (!this.collides) {
								if (this.walkStyle == 2) {
									this.direction = (byte) facing;
								}
								setState(0, -1);
								this.changeTimer = 2900;
							} else if (this.mode == 8 && !t && !t2) {
								setState(0, -1);
								this.changeTimer = 2900;
							} else if (!t && !t2 || !this.lin) {
								if (!t) {
									if (t2) {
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
							} else if (!matchesFlags(0x40) && matchesFlags(0x800)) {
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
						this.lin = false;
					}
					else if (!this.collides && !this.lin && this.changeTimer != -400) {
						setState(0, -1);
						this.changeTimer = 2900;
					}
					else if (matchesFlags(16) && matchesFlags(0x1000) && this.prevState != 3
							&& this.prevState != 4 && this.changeTimer != -400) {
						this.walkStyle = 2;

						if (this.sprite.player.direction == 2) {
							this.direction = 1;

							setState(4, -1);
						} else {
							this.direction = 2;
							setState(3, -1);
						}

						this.changeTimer = 400;
					}
					else if (matchesFlags(8) && this.changeTimer != -400) {
						if (this.direction == 2) {
							this.direction = 1;
						} else {
							this.direction = 2;
						}
						setState(1, -1);
						this.changeTimer = 1000;
					}
					else if (this.stateCode == -3 && matchesFlags(0x20) && this.changeTimer != -400) {
						if (this.sprite.player.isWalking() && this.sprite.player.direction == this.direction || this.actionType == 0) {
							setState(1, -1);
							this.changeTimer = 1000;
						} else {
							setState(8, 0);
							this.changeTimer = 800;
						}
					}
					else if (this.stateCode == -3 && matchesFlags(0x40) && this.sprite.player.isJumping() && !matchesFlags(2) && this.changeTimer != -400) {
						setState(1, -1);
						this.changeTimer = 1000;
					}
					else if (!matchesFlags(0x40) && this.changeTimer != -400) {
						if (matchesFlags(4) && matchesFlags(0x800)) {
							if(!isPathClear((int)3)) {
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
						if (!this.awakened) {
							final boolean t3 = this.posY - this.sprite.player.posY >> 16 <= 16;

							this.awakened = true;

							if (this.sprite.player.isOnGround() && t3) {
								setState(8, 2);
							} else {
								setState(8, 1);
							}

							this.changeTimer = 400;
						} else {
							this.attacking = false;
							this.awakened = false;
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
			} else if (stateCode == -4) {
				if (stunned) {
					break think;
				}
				handler.reverse = false;
				int facing = this.sprite.player.posX - this.posX < 0 ? 1 : 2;

				if (mode == 0x2000 && subState == 11 && actionType != 0) {
					if (stateCode == -4) {
						resetTurnState();
					}

					this.flags &= ~4;
					final GameView view = this.sprite;

					view.player.moveX(this.direction == 2 ? 16 << 16 : -(16 << 16));
					setState(8, 0);
					changeTimer = 600;
					pendingFrame = 2;
				} else if (lin) {
					if (matchesFlags(0x20)) {
						if (stateCode == -4) {
							resetTurnState();
						}

						if (this.sprite.player.isWalking() && this.sprite.player.direction == this.direction || this.actionType == 0) {
							setState(1, -1);
							changeTimer = 1000;
						} else {
							setState(8, 0);
							changeTimer = 600;
						}
					} else if (matchesFlags(8)) {
						if (this.direction == 2) {
							this.direction = 1;
						} else {
							this.direction = 2;
						}

						setState(1, -1);
						this.changeTimer = 1000;
					} else if (matchesFlags(0x40)) {
						this.direction = (byte) facing;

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
							this.counter3 = 0;
							break;

						case 0xa:
							this.targetY = this.playerGrounded ? this.posY - (27 << 16) : this.posY - (38 << 16);
							this.counter3 += 1;
							if (this.counter3 > 2) {
								this.counter3 = 0;
								this.awakened = true;
								if (this.playerGrounded && matchesFlags(4)) {
									setState(8, 2);
									this.changeTimer = 400;
								} else {
									setState(8, 1);
									this.changeTimer = 400;
								}
							}
							break;

						case 0xb:
							this.counter3 += 1;
							if (this.counter3 > 9) {
								this.counter3 = 0;
								this.targetY = this.playerGrounded ? this.posY - (27 << 16) : this.posY - (38 << 16);
								setState(0xa, -1);
								break;
							}

							if (sprite.player.isOnGround()) {
								if (!this.playerGrounded) {
									this.counter3 = 0;
								}
								this.playerGrounded = true;
							} else {
								if (this.playerGrounded) {
									this.counter3 = 0;
								}
								this.playerGrounded = false;
							}

							this.targetY = (this.playerGrounded ? this.posY - (27 << 16) : this.posY - (38 << 16)) + (4 * (2 - Math.abs(4 - (this.counter3 & 7))) << 16);
							break;

						case 0xc:
							if (this.counter3 < 6) {
								this.targetY += (6 - this.counter3) << 16;
								this.counter3 += 1;
								break;
							}
							this.targetX = this.posX;
							this.targetY = this.posY;
							this.attacking = false;
							this.awakened = false;
							this.counter3 = 0;

							if (this.playerGrounded && matchesFlags(4)) {
								setState(7, -1);
								this.changeTimer = 900;
								break;
							}
							setState(6, -1);
							this.changeTimer = 900;
							break;

						default:
							resetTurnState();
							setState(0xb, -1);
							this.targetX = this.sprite.player.posX + (this.sprite.player.posX < this.targetX ? 6 << 16 : -(6 << 16));
							break;
						}
					} else {
						resetTurnState();
						setState(1, -1);
						changeTimer = 1000;
					}
				} else {
					resetTurnState();
					setState(1, -1);
					this.changeTimer = 1000;
				}
			}
		}

		if (!stunned && !attacking) {
			if (state == 0) {
				setAnimation(1, -1);
			} else if (state == 1) {
				setAnimation(65536, 19);
			} else if (state == 2) {
				setAnimation(65536, 20);
			} else if (state == 3) {
				this.kind |= 1;
				this.kind &= ~2;
			} else if (state == 4) {
				this.kind &= ~1;
				this.kind |= 2;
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
				if (playerGrounded && matchesFlags(4)) {
					setAnimation(65536, 20);
				}

				else {
					setAnimation(65536, 19);
				}
			}
		}
		if (!stunned && !attacking) {
			if ((this.kind & 1) != 0) {
				this.direction = 1;
				if (!this.hasNearbyPeer()) {
					if (mode != 8) {
						setAnimation(8, walkStyle);
					}
					int previousX = posX >> 4;
					this.moveX(-walkSpeed * elapsed);
					if (!sprite.isPlayerLevel() && previousX == posX >> 4 && matchesFlags(2)) {
						kind &= ~3;
						if (this.stateCode == -3 || collides) {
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
			if ((this.kind & 2) != 0) {
				this.direction = 2;
				if (!this.hasNearbyPeer()) {
					if (mode != 8) {
						setAnimation(8, walkStyle);
					}
					int previousX = posX >> 4;
					this.moveX(walkSpeed * elapsed);
					if (!sprite.isPlayerLevel() && (this.hasNearbyPeer() || (previousX == posX >> 4 && matchesFlags(2)))) {
						kind &= ~3;
						if (this.stateCode == -3 || collides) {
							changeTimer = -400;
							return;
						}
						direction = (sprite.player.posX - posX) < 0 ? (byte) 1 : (byte) 2;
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

	private final void resetTurnState() {
		this.playerGrounded = this.sprite.player.isOnGround();
		this.targetY = this.playerGrounded ? posY - (27 << 16) : posY - (38 << 16);
		this.counter3 = 0;
	}

	private boolean matchesFlags(int flags) {
		if((flags & 2) != 0) {
			int dy = this.posY - this.sprite.player.posY;
			if (this.sprite.player.isJumping() && dy > 0 && dy < 90<<16) {
				return true;
			}
			if (!this.sprite.player.isJumping() && dy > -18 << 16 && dy < 50 << 16) {
				return true;
			}
			return false;
		}
		if ((flags & 4) != 0) {
			return this.inRange(nearRange);
		}
		if ((flags & 8) != 0) {
			int i = this.sprite.player.posX - this.posX;

			int i2 = sightRange;
			if (honked) {
				i2 = nearRange;
			}
			if (direction == 2 && -i <= i2 && i <= 0) {
				return true;
			}
			if (direction == 1 && i >= 0 && i < i2) {
				return true;
			}
			return false;
		}
		if ((flags & 16) != 0 && Math.abs(this.sprite.player.posX - this.posX) >= flankRange) {
			return false;
		}
		if ((flags & 32) != 0) {
			return this.inRange(turnInterval);
		}
		if ((flags & 64) != 0) {
			return this.inRange(farRange);
		}
		if ((flags & 2048) != 0) {
			if (this.wouldCollide(this.direction)) {
				return false;
			}
			int px = this.posX;
			int py = this.posY - (50 << 16);

			if (this.isPathBlocked(this.direction, px, py, false, (int)3)) {
				return false;
			}
		}
		if ((flags & 4096) != 0) {
			// Get reverse
			int reverse = this.direction == 1 ? 2 : 1;
			if (this.wouldCollide(reverse)) {
				return false;
			}
			int px = this.posX;
			int py = this.posY - (50 << 16);

			if (this.isPathBlocked(reverse, px, py, false, (int)3)) {
				return false;
			}
		}
		return true;

	}

	private boolean inRange(int range) {
		int playerF = this.sprite.player.posX - this.posX;
		if (this.direction == 2 && playerF <= range && playerF >= 0) {
			return true;
		}
		if (this.direction == 1 && playerF <= 0 && playerF > -range) {
			return true;
		}

		return false;
	}

	private boolean isPathClear(int relHeight){
		int dist = Math.abs(this.sprite.player.posX - this.posX) >> 16;

		for(int modst = 0, modht = 0, i = (dist) / 16; i > 0; --i) {
			modst = this.direction == 2 ? 1 : -1;
			modht = -16 ;
			if(isPathBlocked(this.direction, this.posX + (modst * i << 4 << 16), this.posY + (modht << 16), false, relHeight)) return true;
		}


		return false;
	}

	public final boolean isWaiting()
	{
		if (this.state == 0x8) return true;
		else return false;
	}

	private boolean hasNearbyPeer() {


		if (this.type != ENEMY_STATE_CHASE3) {
			return false;
		}

		for (int i = this.sprite.units.length - 1; i >= 0; --i) {
			final Sprite enemy;
			if ((enemy = this.sprite.units[i]).stateCode != -128 && enemy.stateCode != -1 && enemy.active && enemy.visible && this.active
					&& enemy.stateCode != -128 && this.frameIndex != enemy.frameIndex && ((Enemy) enemy).type == ENEMY_STATE_CHASE3
					&& ((Enemy) enemy).mode == 0x40000 && this.overlapsVertically(enemy) && Math.abs(enemy.posX - this.posX) < (50 << 16)) {
				return true;
			}
		}
		return false;
	}

	private final void setState(int state, int energy) {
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
			this.kind = 0;
			return;
		case 8:
			this.mode = 0x1000;
			this.chaseCounter = (byte) energy;

			if (this.chaseCounter == 2) {
				this.offsetY = -(25 << 16);
				this.height = 25 << 16;
			} else {
				this.offsetY = -(45 << 16);
				this.height = 45 << 16;
			}

			this.speedY = this.offsetY >> 16;
			this.accelY = this.height >> 16;
			break;
		default:
			break;
		}
	}

	public final void setSpeed(int speed2)
	{}

	private void setAnimation(int mode, int subState) {
		this.subState = subState;
		int i = this.direction == 1 ? 8 : 2;
		this.handler.reverse = false;

		switch (mode) {
		case 1:
			if (this.honked) {
				this.startAnimation(1, false, true, i);
				break;
			}
			this.startAnimation(0, false, true, i);
			break;
		case 0x8:
			final AnimationCursor anim8;
			(anim8 = this.handler).reverse = false;
			int anim = 4;
			if (subState == 2) {
				anim8.reverse = true;
				anim = 3;
				i = 8;
			} else if (subState == 3 || this.honked) {
				anim = 3;
			}

			this.startAnimation(anim, false, true, i);
			break;
		case 0x2000:
			if (subState == 11) {
				this.startAnimation(5, false, false, i);
			} else if (subState == 12) {
				this.startAnimation(6, true, false, i);
			}
			break;
		case 0x4000:
			final int anim2;
			if (subState == 16) {
				anim2 = 8;
			} else {
				anim2 = 7;
			}

			this.startAnimation(anim2, false, false, i);
			break;
		case 0x10000:
			int anim4 = 1;
			if (subState == 20) {
				anim4 = 2;
			}

			this.startAnimation(anim4, false, true, i);
			break;
		case 0x20000:
			int anim3 = 12;
			if (subState == 18) {
				anim3 = 13;
			}

			this.startAnimation(anim3, false, false, i);
			break;
		case 0x40000:
			final int anim5 = 0;
			this.startAnimation(14, false, false, i);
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

		this.speedY = this.offsetY >> 16;
		this.accelY = this.height >> 16;
		this.mode = mode;
	}

	private final void resetBounds() {
		this.offsetX = -(10 << 16);
		this.offsetY = -(45 << 16);
		this.width = 20 << 16;
		this.height = 45 << 16;
		this.speedX = this.offsetX >> 16;
		this.speedY = this.offsetY >> 16;
		this.accelX = this.width >> 16;
		this.accelY = this.height >> 16;
	}

	private final void clearBounds() {
		this.offsetX = 0;
		this.offsetY = 0;
		this.width = 0;
		this.height = 0;
		this.speedX = this.offsetX >> 16;
		this.speedY = this.offsetY >> 16;
		this.accelX = this.width >> 16;
		this.accelY = this.height >> 16;
	}
	private final void startAnimation(int index, boolean restart, boolean keepState, int flags) {
		this.handler.start(this.frames[index], restart, keepState, flags);
	}

	public final void attach(int damage, GameObject other) {
		if (this.mode == 0x40000)
			return;
		int direction2 = this.sprite.player.posX - this.posX;
		byte playerDirection = this.sprite.player.direction;
		boolean bl = (playerDirection == 2 && direction2 <= 0) || (playerDirection == 1 && direction2 >= 0);

		if (other.stateCode == -1 && !bl) {
			this.direction = (playerDirection == 2) ? (byte) 1 : (byte) 2;
			return;
		}

		this.changeTimer = -1;
		this.state = -1;
		this.kind &= ~3;
		final byte playerState = this.sprite.player.getState();

		if (playerState == 6) {
			this.stunned = false;
			this.hintTimer = -1;
			this.energy = 0;
		} else if(this.direction == playerDirection)
		{
			this.stunned = false;
			this.hintTimer = -1;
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
			this.hintTimer = 500;
			this.changeTimer = this.hintTimer;
			this.setAnimation(0x2000, 12);
			if (matchesFlags(4096) && matchesFlags(2048))
				this.moveX((this.direction == 1) ? 4 << 16 : -(4 << 16));
			return;
		}
		this.sprite.registerHit(this.sprite.isPlayerLevel() && this.honked);
		this.energy = 0;
		this.hintTimer = -1;
		this.flags &= ~4;
		if (playerState == 6) {
			this.flags |= 4;
			if(matchesFlags(4096)) this.moveX((this.direction == 2) ? -(16 << 16) : 16 << 16);
		}
		this.setAnimation(0x4000, 16);
	}

	public final byte getActionType()
	{
		if (this.attacking) return this.actionType;
		else return -1;
	}

	public final void reverseDirection()
	{
		if (this.sprite.player.direction == 1)
		{
			this.direction = 2;
			this.sprite.player.posX = this.posX + (1 << 16);
		}
		else 
		{
			this.direction = 1;
			this.sprite.player.posX = this.posX - (1 << 16);
		}

		this.stunned = true;
		this.hintTimer = 2000;
		this.changeTimer = this.hintTimer;
		this.state = -1;
		this.flags |= 4;
		this.setAnimation(0x2000, 11);
		this.actionType = -1;
	}

	private final boolean wouldCollide(final int direction) {
		return isPathBlocked(direction, this.posX, this.posY, true, 3);
	}

	private final boolean isPathBlocked(int direction, int x, int y, boolean checkFloor, int satisfyHeightCnt) {
		final TileMap tileMap = this.sprite.camera;
		int tileX = x + this.offsetX + (this.width >> 1);
		int tileY = y + this.offsetY + this.height;
		int sizeX = (int)(tileX >> 20);
		int sizeY = (int)tileY >> 20;
		int i = direction == 2 ? 1 : -1;

		for(int i2 = 0; i2 < satisfyHeightCnt; ++i2) {
			if((tileMap.flagsAt((sizeX + (i * i2)), (sizeY + 1)) & 5) == 0 && checkFloor) return true;
			if((tileMap.flagsAt((sizeX + (i * i2)), (sizeY + 1) - 1) & 5) != 0) return true;
		}
		return false;
	}

	public final void paintTarget(final Graphics g) {
		if (this.state != 0xa && this.state != 0xb && this.state != 0x8 && this.state != 0xc) {
			return;
		}
		if (this.state == 0x8 && this.actionType == 0) {
			return;
		}
		if (this.stunned || this.isDone() || this.matchesFlags(0x20)) {
			return;
		}
		final GameView view = this.sprite;
		if (this.state != 0xb) {
			this.targetX = this.sprite.player.posX + ((this.sprite.player.posX < this.posX) ? 6 << 16 : -(6 << 16));
		} else {
			final int direction = (this.sprite.player.posX < this.posX) ? 1 : 2;
			this.targetX = this.sprite.player.posX
					+ ((direction == 1) ? (33 << 16) - (this.counter3 * 3 << 16) : -((33 << 16) - (this.counter3 * 3 << 16)));
			if (direction == 1 && this.targetX > this.posX - this.turnInterval) {
				this.targetX = this.posX - this.turnInterval + (6 << 16);
			} else if (direction == 2 && this.targetX < this.posX + this.turnInterval) {
				this.targetX = this.posX + this.turnInterval - (6 << 16);
			}
		}
		final int i = view.cameraScreenX() + (this.targetX >> 16);
		final int j = view.cameraScreenY() + (this.targetY >> 16);
		int i2 = 5;
		g.setColor(16711680);
		if (this.state == 0x8) {
			g.setColor(65280);
		} else if (this.state == 0xa) {
			i2 = 5 - this.counter3;
			g.setColor(65280);
		}
		g.fillRect(i, j, 1, 1);
		g.drawLine(i - 2 - 4, j, i - 2, j);
		g.drawLine(i + 2 + 4, j, i + 2, j);
		g.drawLine(i, j - 2 - 4, i, j - 2);
		g.drawLine(i, j + 2 + 4, i, j + 2);
		if (i2 > 0 && this.state != 0x8) {
			g.drawArc(i - i2, j - i2, i2 << 1, i2 << 1, 0, 360);
		}
	}

	public final void paintMeter(final Graphics g) {
		if (this.lin && this.energy > 0 && this.mode != 0x40000) {
			final GameView view = this.sprite;
			final int x = view.cameraScreenX() + (this.posX >> 16) - 7;
			final int y = view.cameraScreenY() + (this.posY >> 16);
			g.setColor(16711680);
			g.fillRect(x, y - 50, 14, 2);
			g.setColor(65280);
			int t = this.energy;
			if (this.energy < this.health / 5) {
				t = this.health / 5;
			}
			g.fillRect(x, y - 50, t * 14 / this.health, 2);
		}
	}
}

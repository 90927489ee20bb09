package unnamed;

public final class Player extends Sprite {

    public byte action;
    private byte direction;
    private boolean moved = false, fired = false;
    private int accumulator = 0, moveTimer = 0, stateTimer = 0;
    private short delay2 = 0;
    private byte shots = 0, speedLevel, ammo = 0, counter2 = 0;
    private static final byte zeroPattern[] = {0};
    private static final byte stepPattern[] = {0, 3};
    private static final byte stepPatternB[] = {2};
    private static final byte cyclePattern[] = {5, 5, 4, 5, 4, 4};
    private byte cycleIndex;
    private byte pairIndex;
    private byte stepIndex;
    private int threshold, distanceX;
    private final byte turnTable[] = { 4, 4, 6, 2 };
    private byte lastSubState = 0;
    public boolean retreating = false;
    private boolean retreated = false;
    private int leftLimit = 0, rightLimit = 0;
    private byte frames;
    private int pendingAction;
    
    public void setState(int value1) {


        action = -1;
        speedLevel = 0;
        pendingAction = 1;
        dirX = 1;
        dirY = 2;
        flags = 1;
        direction = -1;
        super.direction = 1;
        delay2 = 800;
        health = 8000;
        offsetX = -983040;
        offsetY = -2621440;
        width = -(offsetX << 1);
        height = -offsetY;
        shots = 15;
        speedX = offsetX >> 16;
        speedY = offsetY >> 16;
        accelX = width >> 16;
        accelY = height >> 16;
        stateCode = (short) value1;
        active = true;
        visible = true;
        threshold = handler.getSequenceWidth(5);
        stateTimer = 0;
        moveTimer = 0;
        energy = health;
        cycleIndex = 0;
        pairIndex = 0;
        stepIndex = 0;
        posY = findFloorY();
        setAction(1, (byte) -1);
        leftLimit = sprite.boundLeft + 100;
        rightLimit = sprite.boundTop - 100;
    }

    public void setMode(int value1) {
        AnimationCursor cursor;
        (cursor = handler).advance(value1);
        // animation state right after advancing, used by the falling state
        boolean wasPlaying = cursor.playing;
        distanceX = sprite.player.posX - posX;
        
		if (shots > 0 && (mode & 0xc000) == 0) {
			int latingTimer = delay2 + (15 - shots) * 20;
			accumulator += value1;
			if (accumulator >= latingTimer) {
				energy += 200;
				accumulator %= latingTimer;
				if (energy > health) {
					energy = health;
				}
			}
		}
        
        if (energy > 7 * health / 10) {
            speedLevel = 0;
            threshold = 750;
        } else if (energy > (3 * health / 10)) {
            speedLevel = 1;
            threshold = 250;
        } else {
            speedLevel = 2;
            threshold = 150;
        }
        
        int statTime;

        if ((mode & 0xe000) != 0) {
            if (mode == 8192) {
                if (!retreated && (energy < health >> 2 || energy < health >> 1 && shots == 0)) {
                    retreated = true;
                    retreating = true;
                    pendingAction = 256;
                    cycleIndex = 0;
                    sprite.showMessage(false, 64, sprite.player.posX, sprite.player.posY);
                }
            }
        } else {
            if (mode == 1) {
                stateTimer += value1;
            }
            
            if (speedLevel == 0) {
                statTime = 1500;
            } else if (speedLevel != 1) {
                statTime = 1000;
            } else {
                statTime = 1200;
            }
            
            boolean ready = stateTimer >= statTime;
            pendingAction = 1;
            direction = -1;
            
            Character player = sprite.player;
            
            if (!retreated && (energy < health >> 2 || energy < health >> 1 && shots == 0)) {
                retreating = true;
                retreated = true;
                pendingAction = 256;
                cycleIndex = 0;
                sprite.showMessage(false, 64, sprite.player.posX, sprite.player.posY);
            }
            
            if (retreating) {
                stateTimer += value1;
                ready = stateTimer >= statTime;
                if (!((mode & 0x31000) != 0 && (mode != 4096 || !ready || handler.playing))) {
                    if (checkCondition(16)) {
                        pendingAction = 256;
                    } else if (player.isExhausted()) {
                        retreating = false;
                        cycleIndex = 0;
                        pendingAction = 256;
                        sprite.showMessage(false, 65, sprite.player.posX, sprite.player.posY);
                    } else {
                        stateTimer = 0;
                        pendingAction = 8;
                        direction = cyclePattern[cycleIndex];
                        cycleIndex++;
                        cycleIndex %= cyclePattern.length;
                    }
                }
            } else {
                checkCondition(2);
                if (checkCondition(4)) {
                    if (checkCondition(256)) {
                        if (mode == 1) {
                            if (!isNearBorder()) {
                                if (ready) {
                                    if (player.direction == super.direction || player.mode != 4096) {
                                        if (sprite.player.isOnGround()) {
                                            pendingAction = 8;
                                            direction = stepPatternB[stepIndex];
                                            stepIndex++;
                                            stepIndex %= stepPatternB.length;
                                            stateTimer = 0;
                                        } else {
                                            pendingAction = 8;
                                            direction = zeroPattern[cycleIndex];
                                            cycleIndex++;
                                            cycleIndex %= zeroPattern.length;
                                            stateTimer = 0;
                                        }
                                    } else {
                                        pendingAction = 16;
                                    }
                                } else if (player.direction != super.direction && player.mode == 4096) {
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
                                    if (player.direction == super.direction || player.mode != 4096) {                                    
                                        if (sprite.player.isOnGround()) {
                                            pendingAction = 8;
                                            direction = stepPatternB[stepIndex];
                                            stepIndex++;
                                            stepIndex %= stepPatternB.length;
                                            stateTimer = 0;
                                        } else { 
                                            pendingAction = 8;
                                            direction = stepPattern[pairIndex];
                                            pairIndex++;
                                            pairIndex %= stepPattern.length;
                                            stateTimer = 0;
                                        }
                                    } else {
                                        pendingAction = 16;
                                    }
                                } else if (player.direction != super.direction && player.mode == 4096) {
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
                                if (player.direction != super.direction && player.mode == 4096) {
                                    pendingAction = 16;
                                } else {
                                    pendingAction = 4;
                                }
                            }
                        } else if (mode == 4 && !handler.playing) {
                            pendingAction = 4;
                        }
                    } else if (mode == 1) {
                        pendingAction = 2;
                    } else if ((mode & 4) != 0 && !handler.playing) {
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
                    } else if ((mode & 4) != 0 && !handler.playing) {
                        pendingAction = 2;
                    }
                }
            }
        }
        if (pendingAction != 1) {
            switch (pendingAction) {
                case 2:
                    super.direction = (byte) (checkCondition(512) ? 1 : 2);
                    break;
                case 4:
                    setAction(4, (byte) -1);
                    break;
                case 8:
                    if (!retreating) {
                        if (sprite.player.mode == 2048) {
                            counter2++;
                            if (counter2 > 4) {
                                direction = 2;
                                counter2 = 0;
                            }
                        } else {
                            counter2 = 0;
                        }
                    }
                    setAction(4096, direction);
                    break;
                case 16:
                    setAction(2048, (byte) -1);
                    frames = 0;
                    break;
                case 32:
                    setAction(8192, direction);
                    break;
                case 64:
                    setAction(16384, direction);
                    break;
                case 128:
                    setAction(65536, direction);
                    break;
                case 256:
                    setAction(131072, direction);
                default:
            }
            pendingAction = 1;
        } else switch (mode) {
            case 4:
                if (handler.playing) {
                    short st;
                    if ((st = handler.frame) != lastSubState) {
                        lastSubState = (byte) st;
                        int dx = super.direction == 2 ? turnTable[st] << 16 : -(turnTable[st] << 16);
                        int newX = posX + dx;
                        int left, top, right, bottom;
                        left = posX + offsetX;
                        right = left + width;
                        top = posY + offsetY;
                        bottom = top + height;
                        TileMap tileMap = sprite.camera;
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
                            if (dx > 0) {
                                int tileEnd = right + dx >> 20;
                                for (int tx = tileRight; tx <= tileEnd; tx++) {
                                    for (int ty = tileTop; ty <= tileBottom; ty++) {
                                        if ((tileMap.flagsAt(tx, ty) & 1) != 0) {
                                            hitTile = tx;
                                            tx = tileEnd + 1;
                                            ty = tileBottom + 1;
                                        }
                                    }
                                }
                                if (hitTile != -1) {
                                    newX = ((hitTile << 4) - 1 << 16) - (width >> 1);
                                }
                            } else {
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

                            int limitX = posX + dx;
                            GameObject target;
                            if (((target = sprite.player).mode & 0xe000) == 0 && target.visible) {
                                int selfLeft, selfRight, pLeft, pRight;
                                if (visible) {
                                    selfLeft = posX + dx;
                                    selfLeft += speedX << 16;
                                    selfRight = selfLeft + (accelX << 16);
                                    pLeft = target.posX;
                                    pLeft += target.speedX << 16;
                                    pRight = pLeft + (target.accelX << 16);
                                    if (dx < 0) {
                                        if (target.active && selfLeft < pRight && selfLeft > pLeft) {
                                            limitX = pRight + 65536 + (width >> 1);
                                        }
                                    } else if (dx > 0 && target.active && selfRight > pLeft && selfRight < pRight) {
                                        limitX = pLeft - (width >> 1) - 65536;
                                    }
                                }
                            }

                            if (dx < 0) {
                                posX = newX > limitX ? newX : limitX;
                            } else {
                                posX = newX < limitX ? newX : limitX;
                            }

                            distanceX = sprite.player.posX - posX;
                        }
                        kind = 0;
                    }
                } else {
                    setAction(1, (byte) -1);
                }
                break;
            case 2048:
                if (!handler.playing) {
                    if (sprite.player.mode == 4096) {
                        frames++;
                        if (frames < 3) {
                            setAction(2048, (byte) -1);
                        } else {
                            setAction(4096, (byte) 1);
                            frames = 0;
                        }
                    } else {
                        setAction(1, (byte) -1);
                    }
                }
                break;
            case 4096:
                AnimationCursor anim;
                if ((anim = this.handler).playing) {
                    if (action == 4) {
                        if (anim.frame == 2 && !fired) {
                            fired = true;
                            if (super.direction == 2) {
                                this.sprite.addHitAt(-19, posX + 1638400, posY - 1376256);
                            } else {
                                this.sprite.addHitAt(-18, posX - 1638400, posY - 1376256);
                            }
                        }
                    } else if (action == 5) {
                        if (anim.frame == 2 && !fired) {
                            fired = true;
                            if (super.direction == 2) {
                                this.sprite.addHitAt(-17, posX + 1048576, posY - 2424832);
                            } else {
                                this.sprite.addHitAt(-16, posX - 1048576, posY - 2424832);
                            }
                            GameCanvas.getInstance().playSound(8, 1);
                        }
                    }
                    int[] array = scratchArray;
                    if (anim.hitTest(array)) {
                        if (!moved) {
                            array[0] += posX >> 16;
                            array[1] += posY >> 16;
                            GameView game = this.sprite;
                            byte by;
                            by = dirY;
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
                            game.addHitBox(array, by, damage, this);
                            moved = true;
                            fired = true;
                        }
                    } else {
                        moved = false;
                    }
                } else if (action != 4 && action != 5) {
                    setAction(1, (byte) -1);
                }
                break;
            case 8192:
                moveTimer += value1;
                if (moveTimer >= threshold) {
                    if (sprite.player.isWalking()) {
                        if (ammo >= 2) {
                            if (checkCondition(256)) {
                                setAction(2048, (byte) -1);
                                frames = 0;
                            }
                            ammo = 0;
                        } else {
                            ammo++;
                            setAction(8192, (byte) 11);
                            moveTimer = 0;
                        }
                    } else {
                        setAction(1, (byte) -1);
                        moveTimer = 0;
                        ammo = 0;
                    }
                    cycleIndex = (byte) (zeroPattern.length - 1);
                    pairIndex = (byte) (stepPattern.length - 1);
                    stepIndex = (byte) (stepPatternB.length - 1);
                }
                break;
            case 16384:
                if (sprite.isBelowBottom(posY) || !wasPlaying) {
                    setAction(32768, (byte) -1);
                }
                break;
            case 65536:
                if (!handler.playing) {
                    super.direction = (byte) (checkCondition(512) ? 1 : 2);
                    if (checkCondition(8) || checkCondition(4)) {
                        setAction(4096, (byte) 3);
                        pairIndex = 0;
                    } else {
                        setAction(1, (byte) -1);
                    }
                }
                break;
            case 131072:
                if (!handler.playing) {
                    GameObject player;
                    int pPosX = (player = sprite.player).posX >> 16;
                    if (retreating) {
                        if (pPosX <= (sprite.boundLeft + (sprite.boundTop - sprite.boundLeft >> 1))) {
                            posX = sprite.boundTop - (width >> 17) << 16;
                        } else {
                            posX = sprite.boundLeft + (width >> 17) << 16;
                        }
                    } else if (pPosX < leftLimit) {
                        posX = pPosX - (16 + ((width >> 16) + player.speedX >> 1));
                        posX = posX >= sprite.boundLeft + (width >> 17) ? posX : sprite.boundLeft + (width >> 17);
                        posX <<= 16;
                    } else if (pPosX > rightLimit) {
                        posX = pPosX + (16 + ((width >> 16) + player.speedX >> 1));
                        posX = posX <= sprite.boundTop - (width >> 17) ? posX : sprite.boundTop - (width >> 17);
                        posX <<= 16;
                    } else if (checkCondition(512)) {
                        posX = pPosX - (16 + ((width >> 16) + player.speedX >> 1)) << 16;
                    } else if (checkCondition(1024)) {
                        posX = pPosX + (16 + ((width >> 16) + player.speedX >> 1)) << 16;
                    }

                    distanceX = player.posX - posX;
                    super.direction = (byte) (checkCondition(512) ? 1 : 2);
                    setAction(65536, (byte) -1);
                }
                break;
            default:
        }
        elapsedTicks += value1;
    }

    private boolean isNearBorder() {
        boolean ret = false;
        int playerX;
        if ((playerX = sprite.player.posX >> 16) < leftLimit && checkCondition(512)) {
            pendingAction = 256;
            ret = true;
        } else if (playerX > rightLimit && checkCondition(1024)) {
            pendingAction = 256;
            ret = true;
        }
        return ret;
    }

    private boolean checkCondition(int param) {
        boolean ret = false;
        if ((param & 2) != 0) {
            ret = Math.abs(distanceX) <= (accelX + ((GameObject) sprite.player).accelX >> 1);
        } else if ((param & 4) != 0) {
            ret = Math.abs(distanceX) <= 1638400;
        } else if ((param & 8) != 0) {
            ret = Math.abs(distanceX) <= 2424832;
        } else if ((param & 16) != 0) {
            ret = Math.abs(distanceX) <= 3801088;
        } else if ((param & 32) != 0) {
            ret = Math.abs(distanceX) <= 9 * 40 * 65536;
        } else if ((param & 256) != 0) {
            if (super.direction == 1 && distanceX < 0 || super.direction == 2 && distanceX > 0) {
                ret = true;
            }
        } else if ((param & 512) != 0) {
            ret = distanceX <= 0;
        } else if ((param & 1024) != 0) {
            ret = distanceX > 0;
        }
        return ret;
    }

    public void setSpeed(int param) {
        int direction = (super.direction == 1 ? 8 : 2);
        switch (param) {
            case 1:
                sendCommand(6, true, direction);
                break;
            case 4:
                sendCommand(10, false, direction);
                lastSubState = 0;
                break;
            case 65536:
                sendCommand(14, false, direction);
                break;
            case 131072:
                sendCommand(15, false, direction);
                break;
            case 2048:
                sendCommand(1, false, direction);
                break;
            default:
        }
    }

    private void setAction(int mode, byte power) {
        int direction = (super.direction == 1 ? 8 : 2);
        int animId;
        switch (mode) {
            case 4096:
                lastSubState = -1;
                moved = false;
                fired = false;
                if (power == 0) {
                    animId = 4;
                } else if (power == 1) {
                    animId = 2;
                } else if (power == 2) {
                    animId = 2;
                } else if (power == 3) {
                    animId = 16;
                } else if (power == 4) {
                    animId = 11;
                } else if (power == 5) {
                    animId = 7;
                    GameCanvas.getInstance().playSound(8, 1);
                } else {
                    animId = 0;
                }
                if (power != 5 && sprite.player.mode == 2048) {
                    GameCanvas.getInstance().playSound(9, 1);
                }
                sendCommand(animId, false, direction);
                break;
            case 16384:
                sendCommand(3, false, direction);
                lastSubState = 0;
                break;
            case 8192:
                moveTimer = 0;
                sendCommand(5, false, direction);
                break;
            default:
                setSpeed(mode);
        }

        this.mode = mode;
        action = power;
        elapsedTicks = 0;
        offsetY = -2621440;
        height = -offsetY;
    }

    private void sendCommand(int sequence, boolean looping, int orientation) {
        handler.start(sequence, true, looping, orientation);
    }

    public void attach(int parm, GameObject obj) {
        if (!retreating) {
            int dx = sprite.player.posX - posX;
            if (sprite.player.direction == 2 && dx <= 0 || sprite.player.direction == 1 && dx >= 0) {
                byte playerState = sprite.player.getState();
                int count = 0;
                if ((mode & 0x32800) == 0) {
                    if (playerState == 4) {
                        count = 2;
                    } else {
                        count = 3;
                    }
                    for (int i = 0; i < count && shots > 0; i++) {
                        sprite.addHitAt(-5, posX, posY + (speedY + accelY - i * 6 << 16));
                        shots--;
                    }
                    int damage;
                    if (mode == 4096) {
                        boolean heavyAction;
                        if ((action == 3 || action == 1)) {
                            heavyAction = true;
                        } else {
                            heavyAction = false;
                        }
                        if (heavyAction) {
                            if (fired) {
                                if (0 >= energy - parm) {
                                    energy = 0;
                                    setAction(16384, (byte) 15);
                                } else {
                                    energy -= parm;
                                    setAction(8192, (byte) 11);
                                    ammo = 0;
                                }
                            }
                        } else {
                            damage = parm << 1;
                            if (0 >= energy - damage) {
                                energy = 0;
                                setAction(16384, (byte) 15);
                            } else {
                                energy -= damage;
                                setAction(8192, (byte) 11);
                                ammo = 0;
                            }
                        }
                    } else {
                        damage = parm << 1;
                        if (0 >= energy - damage) {
                            energy = 0;
                            setAction(16384, (byte) 15);
                        } else {
                            energy -= damage;
                            setAction(8192, (byte) 11);
                            ammo = 0;
                        }
                    }
                } else if (mode == 8192) {
                    int xOffset = 0;
                    int oddBit, yOffset;
                    if (playerState == 3) {
                        count = 3;
                        for (int i = 0; i < count && shots > 0; i++) {
                            if ((oddBit = i & 1) != 0) {
                                xOffset = speedX + oddBit * accelX;
                            } else {
                                xOffset = speedX;
                            }
                            yOffset = speedY + accelY - i * 10;
                            sprite.addHitAt(-5, posX + (xOffset << 16), posY + (yOffset << 16));
                            shots--;
                        }
                    } else if (playerState == 4) {
                        count = 2;
                        for (int i = 0; i < count && shots > 0; i++) {
                            if ((oddBit = i & 1) != 0) {
                                xOffset = speedX + oddBit * accelX;
                            } else {
                                xOffset = speedX;
                            }
                            yOffset = speedY + accelY - i * 10;
                            sprite.addHitAt(-5, posX + (xOffset << 16), posY + (yOffset << 16));
                            shots--;
                        }
                    }
                    if (0 >= energy - parm) {
                        energy = 0;
                        setAction(16384, (byte) 15);
                    } else {
                        energy -= parm;
                    }
                } else if (mode == 2048 && retreated) {
                    if (playerState == 3 || playerState == 4) {
                        count = parm * 3;
                        if (0 >= energy - count) {
                            energy = 0;
                            setAction(16384, (byte) 15);
                        } else {
                            energy -= count;
                            setAction(8192, (byte) 11);
                            ammo = 0;
                        }
                    }
                }
            }
        }
    }


    public Player(SpriteRenderer renderer) {
        super(renderer);
        kind = 0;
    }
}

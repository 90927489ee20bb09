package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {
	private final int screenWidth;
	private final int screenHeight;
	private final int halfScreenWidth;
	private final int halfScreenHeight;
	private static int mapLimitX;
	private static int mapLimitY;
	private static int[][] levels = {{73, 0, 18, 81864, 4, 79, 55789}, {74, 0, 19, 72648, 4, 80, 63917}, {75, 0, 20, 68552, 4, 81, 53676}, {76, 0, 21, 203720, 4, 82, 64429}, {77, 0, 22, 217032, 4, 83, 63468}, {78, 0, 23, 197472, 4, 84, 49807}};
	private static short timeLimit;
	private int state = 0;
	private int pendingState = 0;
	private int pendingArg = 0;
	private static TextBuffer hudText = null;
	private boolean finished = false;
	public static int levelIndex = 0;
	private boolean cleared = false;
	private int hitCount;
	public static int elapsedTotal;
	private int hitPending;
	private int gauge;
	private int timerA;
	private int timerB;
	private int loadStep = 0;
	private boolean loaded = false;
	private Image loadedImage;
	private int loadIndex = 0;
	private int queuedState = 0;
	private int cameraX;
	private int cameraY;
	private int targetX;
	private int targetY;
	private int velX;
	private int velY;
	private int lastVelX;
	private int lastVelY;
	private int hitBoxCount;
	private int[] hitBoxes;
	private GameObject[] hitTargets;
	private int transitionPos;
	private boolean transitioning;
	private int transitionTarget;
	private int transitionLen;
	private int transitionBase;
	private int animTick;
	private int animAccum;
	private static final int[][] menuItemsA = {{85, 86, 87, 88}, {89, 90}, {91, 92, 62, 63}, new int[0], {93, 94}, {95, 96, 97, 98, 99}};
	private static final int[][] menuItemsB = {{100}, {101}, {102}, {103, 104, 105, 106, 107}, {108}, {109, 110, 111}};
	private static final int[] menuItemsC = {120, 121, 122};
	private int blendTime;
	private static int sectionSelect;
	private byte leftState;
	private byte rightState;
	private byte iconState;
	private byte phase;
	private boolean hasSpecial;
	private boolean hasPowerup;
	private int elapsed;
	private int remainingTime;
	private int leftTimer;
	private int rightTimer;
	private int centerTimer;
	private int flashTimer;
	private int timeLimitMs;
	public static int scoreTotal;
	public static int scoreRound;
	private byte savedLives;
	private byte prevLives;
	private boolean danger;
	private boolean paused;
	private int hintTimer = 0;
	private byte leftKind;
	private byte rightKind;
	private byte pageCount = 0;
	private byte itemTotal = 0;
	private byte subState = 0;
	private byte itemIndex = 0;
	private byte menuKind = 0;
	private byte itemCount = 0;
	private byte itemPos = 0;
	private long stepTimer = 0L;
	private int snapX = 0;
	private int snapY = 0;
	public int boundLeft = 0;
	public int boundTop = 0;
	public int boundRight = 0;
	public int boundBottom = 0;
	private short[] keyIcons;
	private short leftMenu;
	private short rightMenu;
	private short[] menuPrimary;
	private short[] menuSecondary;
	public TileMap camera = null;
	public Character player;
	public Player target;
	public Sprite[] units;
	private GameObject[] sprites;
	public Guard[] effects;
	private GameCanvas canvas;

	public static final int levelCount() {
		return levels.length;
	}

	public GameView(GameCanvas canvas, int startLevel) {
		GameCanvas canvasRef = canvas;
		GameView self = this;
		this.canvas = canvasRef;
		self.loaded = false;
		screenHeight = ((Displayable) canvas).getHeight() - 15;
		screenWidth = ((Displayable) canvas).getWidth();
		halfScreenHeight = (screenHeight >> 2) * 3;
		mapLimitX = halfScreenHeight;
		mapLimitY = screenHeight >> 2;
		halfScreenWidth = screenWidth >> 1;
		prevLives = 0;
		danger = false;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	public final void start() {
		GameCanvas.gcPause();
		GameView self = this;
		loadStep = 0;
		self.hitBoxes = new int[72];
		self.hitTargets = new GameObject[12];
		self.setState(1);
		self.applyState();
		levelIndex = -1;
		elapsedTotal = 0;
		resetScores();
		GameCanvas.gcPause();
	}

	public final void tick() {
		if(state == 6 && !paused) {
			showHints();
		}
	}

	public final void release() {
		GameCanvas.stopSounds();
		GameCanvas canvas = this.canvas;
		loadedImage = null;
		camera = null;
		canvas.releaseResources(-4);
	}

	public final void paint(Graphics graphics) {
		if(!loaded) {
			Graphics graphics1 = graphics;
			GameView self = this;
			GameCanvas canvas = this.canvas;
			SpriteRenderer renderer = GameCanvas.getRenderer();
			graphics1.setColor(0);
			graphics1.fillRect(0, 0, ((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
			int[] row;
			int labelId = (row = levels[canvas.getLevel()])[0];
			int barId = row[5];
			int width = ((Displayable) canvas).getWidth();
			int height = ((Displayable) canvas).getHeight();
			int barWidth = width;
			int barInset = width - 20;
			int barLeft = width - barWidth >> 1;
			int barY = height - 30 + 10;
			int lineY = height - 30;
			renderer.setPaletteColor(graphics1, 8);
			graphics1.fillRect(0, 5, ((Displayable) canvas).getWidth(), 10);
			GameCanvas.drawTextId(labelId, canvas.halfWidth(), 10, 3);
			canvas.wrapText(barId, barInset);
			GameCanvas.drawWrapped(barLeft + 10, 20, 20);
			graphics1.drawLine(0, lineY, width, lineY);
			if(self.loadStep == 100) {
				self.canvas.drawSoftKeyBar(graphics1, false);
				return;
			}
			GameCanvas.drawTextId(7, width >> 1, barY + 5, 17);
			int filled = self.loadStep * barWidth / 100;
			graphics1.setColor(8421504);
			graphics1.drawLine(barLeft, barY + 1, barLeft + barWidth, barY + 1);
			graphics1.setColor(9633792);
			graphics1.fillRect(barLeft, barY, filled, 3);
			return;
		}
		GameCanvas canvas = this.canvas;
		switch(state) {
			case 4:
				paintBackground(graphics);
				GameCanvas.drawDialogTitled(graphics, leftMenu);
				this.canvas.drawSoftKeyBar(graphics, true);
				return;
			case 6:
				paintCamera(graphics);
				if(hasSpecial && !paused && target != null && target.mode == 16384) {
					Graphics graphics1 = graphics;
					GameView self = this;
					// flashing screen while the boss is in this mode
					if((animTick & 1) == 0) {
						if(self.animTick % 10 < 4) {
							graphics1.setColor(7004671);
						}else if(self.animTick % 10 < 8) {
							graphics1.setColor(39321);
						}else {
							graphics1.setColor(39423);
						}
						graphics1.fillRect(0, 0, ((Displayable) self.canvas).getWidth(), ((Displayable) self.canvas).getHeight());
					}
				}
				paintSprites(graphics);
				paintHud(graphics);
				if(paused) {
					this.canvas.drawMenuFilled(graphics, keyIcons);
				}
				this.canvas.drawSoftKeyBar(graphics, paused);
				return;
			case 7: {
				int offsetX;
				int drawX;
				Graphics graphics1 = graphics;
				GameView self = this;
				GameCanvas canvas1 = this.canvas;
				graphics1.setClip(0, 0, ((Displayable) canvas1).getWidth(), ((Displayable) canvas1).getHeight());
				self.paintCamera(graphics1);
				SpriteRenderer renderer = GameCanvas.getRenderer();
				if(self.menuKind != 3) {
					self.paintSprites(graphics1);
					int levelId = self.canvas.getLevel();
					if((self.menuKind == 0 && levelId == 4) || (self.menuKind == 1 && (levelId == 3 || levelId == 5))) {
						int drawX2 = self.cameraScreenX() + (self.player.posX >> 16);
						int drawY = self.cameraScreenY() + (self.player.posY >> 16) - 3;
						if(drawX2 < self.halfScreenWidth) {
							self.player.direction = 2;
							drawX = self.screenWidth - 20;
							offsetX = 2;
						}else {
							self.player.direction = 1;
							drawX = 20;
							offsetX = 8;
						}
						renderer.drawCommands(graphics1, 53, 0, drawX, drawY, offsetX);
					}
					self.player.render(graphics1);
				}
				switch(self.subState) {
					case 0:
					case 1:
					case 3:
					case 4:
					case 5: {
						if(self.transitioning) {
							self.paintTransition(graphics1);
						}
						break;
					}
					case 2: {
						self.paintTransition(graphics1);
						int drawX3 = (CharCodec.getFontHeight() >> 1) - 1;
						int countRow;
						// lines on the current page: a full page of 3, or the remainder on the last one
						int sel = (countRow = self.itemIndex < self.pageCount - 1 ? 3 : GameCanvas.getLineCount() % 3) == 0 ? 3 : countRow;
						if(self.menuKind == 2) {
							GameCanvas.drawWrappedLines(canvas1.halfWidth(), drawX3 + 18, 3, self.itemIndex * 3, sel);
							break;
						}
						if(self.menuKind == 3) {
							int textY = 0 + (self.screenHeight >> 1) + drawX3;
							int sprite = canvas1.halfWidth();
							int countCol;
							int sel2 = (countCol = self.itemIndex < self.pageCount - 1 ? 8 : GameCanvas.getLineCount() % 8) == 0 ? 8 : countCol;
							GameCanvas.drawWrappedLines(sprite, textY, 3, self.itemIndex << 3, sel2);
							break;
						}
						GameCanvas.drawWrappedLines(10, drawX3 + 18, 6, self.itemIndex * 3, sel);
						break;
					}
					default:
						break;
				}
				graphics1.setClip(0, ((Displayable) canvas1).getHeight() - 15, ((Displayable) canvas1).getWidth(), 15);
				graphics1.setColor(0);
				graphics1.fillRect(0, ((Displayable) canvas1).getHeight() - 15, ((Displayable) canvas1).getWidth(), 15);
				canvas1.drawSoftKeys(graphics1);
				graphics1.setClip(0, 0, ((Displayable) canvas1).getWidth(), ((Displayable) canvas1).getHeight());
				return;
			}
			case 9:
				paintBackground(graphics);
				canvas.drawSoftKeyBar(graphics, false);
				canvas.drawInfoText(graphics);
				return;
			case 10:
				paintBackground(graphics);
				this.canvas.drawMenuFilled(graphics, menuPrimary);
				canvas.drawSoftKeyBar(graphics, false);
				return;
			case 11:
				paintBackground(graphics);
				this.canvas.drawOptionsMenu(graphics, menuSecondary, true, true);
				canvas.drawSoftKeyBar(graphics, false);
				return;
		}
	}

	private void paintBackground(Graphics graphics) {
		paintCamera(graphics);
		paintSprites(graphics);
		paintHud(graphics);
	}

	private void paintSprites(Graphics graphics) {
		GameObject[] sprites;
		int length = (sprites = this.sprites).length;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for(int index = 0; index < length; ++index) {
			GameObject object = sprites[index];
			if((state != 7 || object != player && object.stateCode != -20) && object.active && object.visible) {
				int left = cameraX - (screenWidth << 17);
				int right = cameraX + (screenWidth << 17);
				int top = cameraY - (screenHeight << 17);
				int bottom = cameraY + (screenHeight << 17);
				int objX = object.posX;
				int objY = object.posY;
				if(objX > left && objX < right && objY > top && objY < bottom) {
					object.render(graphics);
				}
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private void paintCamera(Graphics graphics) {
		TileMap camera = this.camera;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int originX = cameraX - (halfScreenWidth << 16);
		camera.cursorX = originX;
		camera.cursorY = cameraY - (halfScreenHeight << 16);
		Graphics graphics1 = graphics;
		TileMap map = camera;
		int clipX1 = graphics1.getClipX();
		int clipY1 = graphics1.getClipY();
		int clipWidth1 = graphics1.getClipWidth();
		int clipHeight1 = graphics1.getClipHeight();
		int mapX = map.cursorX >> 16;
		int mapY = map.cursorY >> 16;
		if(!map.visible) {
			int cx = clipX1;
			int cy = clipY1;
			int cw = clipWidth1;
			int ch = clipHeight1;
			if(cx < 0) {
				cx = 0;
			}
			if(cy < 0) {
				cy = 0;
			}
			if(cx + cw > 0 + map.viewWidth) {
				cw -= cx + cw - (0 + map.viewWidth);
			}
			if(cy + ch > 0 + map.viewHeight) {
				ch -= cy + ch - (0 + map.viewHeight);
			}
			map.draw(graphics1, mapX, mapY, cx, cy, cw, ch);
		}else {
			int curY = mapY;
			int curX = mapX;
			Graphics graphics2 = graphics1;
			TileMap tm = map;
			Graphics buf = tm.graphics;
			int dx = curX - tm.viewX;
			int dy = curY - tm.viewY;
			// the buffer wraps around its origin; only the newly exposed strips are redrawn
			if(tm.animated || Math.abs(dx) > tm.viewWidth || Math.abs(dy) > tm.viewHeight) {
				tm.animated = false;
				tm.draw(buf, curX, curY, 0, 0, tm.viewWidth, tm.viewHeight);
				tm.originX = 0;
				tm.originY = 0;
			}else {
				int newOx = tm.originX + dx;
				if(dx > 0) {
					int edgeX = curX + tm.viewWidth - dx;
					if(newOx > tm.viewWidth) {
						tm.draw(buf, edgeX, tm.viewY, tm.originX, tm.originY, tm.viewWidth - tm.originX, tm.viewHeight - tm.originY);
						tm.draw(buf, edgeX, tm.viewY + tm.viewHeight - tm.originY, tm.originX, 0, tm.viewWidth - tm.originX, tm.originY);
						int edgeX2 = edgeX + (tm.viewWidth - tm.originX);
						tm.draw(buf, edgeX2, tm.viewY, 0, tm.originY, newOx - tm.viewWidth, tm.viewHeight - tm.originY);
						tm.draw(buf, edgeX2, tm.viewY + tm.viewHeight - tm.originY, 0, 0, newOx - tm.viewWidth, tm.originY);
						newOx -= tm.viewWidth;
					}else {
						tm.draw(buf, edgeX, tm.viewY, tm.originX, tm.originY, dx, tm.viewHeight - tm.originY);
						tm.draw(buf, edgeX, tm.viewY + tm.viewHeight - tm.originY, tm.originX, 0, dx, tm.originY);
					}
				}else if(dx < 0) {
					if(newOx < 0) {
						int edgeX = tm.viewX - tm.originX;
						tm.draw(buf, edgeX, tm.viewY, 0, tm.originY, tm.originX, tm.viewHeight - tm.originY);
						tm.draw(buf, edgeX, tm.viewY + tm.viewHeight - tm.originY, 0, 0, tm.originX, tm.originY);
						int edgeX2 = edgeX + newOx;
						tm.draw(buf, edgeX2, tm.viewY, tm.viewWidth + newOx, tm.originY, -newOx, tm.viewHeight - tm.originY);
						tm.draw(buf, edgeX2, tm.viewY + tm.viewHeight - tm.originY, tm.viewWidth + newOx, 0, -newOx, tm.originY);
						newOx = tm.viewWidth + newOx;
					}else {
						tm.draw(buf, curX, tm.viewY, newOx, tm.originY, -dx, tm.viewHeight - tm.originY);
						tm.draw(buf, curX, tm.viewY + tm.viewHeight - tm.originY, newOx, 0, -dx, tm.originY);
					}
				}
				tm.originX = newOx;
				int newOy = tm.originY + dy;
				if(dy > 0) {
					int edgeY = curY + tm.viewHeight - dy;
					if(newOy > tm.viewHeight) {
						tm.draw(buf, curX, edgeY, tm.originX, tm.originY, tm.viewWidth - tm.originX, tm.viewHeight - tm.originY);
						tm.draw(buf, curX + tm.viewWidth - tm.originX, edgeY, 0, tm.originY, tm.originX, tm.viewHeight - tm.originY);
						int edgeY2 = edgeY + (tm.viewHeight - tm.originY);
						tm.draw(buf, curX, edgeY2, tm.originX, 0, tm.viewWidth - tm.originX, newOy - tm.viewHeight);
						tm.draw(buf, curX + tm.viewWidth - tm.originX, edgeY2, 0, 0, tm.originX, newOy - tm.viewHeight);
						newOy -= tm.viewHeight;
					}else {
						tm.draw(buf, curX, edgeY, tm.originX, tm.originY, tm.viewWidth - tm.originX, dy);
						tm.draw(buf, curX + tm.viewWidth - tm.originX, edgeY, 0, tm.originY, tm.originX, dy);
					}
				}else if(dy < 0) {
					if(newOy < 0) {
						int edgeY = tm.viewY - tm.originY;
						tm.draw(buf, curX, edgeY, tm.originX, 0, tm.viewWidth - tm.originX, tm.originY);
						tm.draw(buf, curX + tm.viewWidth - tm.originX, edgeY, 0, 0, tm.originX, tm.originY);
						int edgeY2 = edgeY + newOy;
						tm.draw(buf, curX, edgeY2, tm.originX, tm.viewHeight + newOy, tm.viewWidth - tm.originX, -newOy);
						tm.draw(buf, curX + tm.viewWidth - tm.originX, edgeY2, 0, tm.viewHeight + newOy, tm.originX, -newOy);
						newOy = tm.viewHeight + newOy;
					}else {
						tm.draw(buf, curX, curY, tm.originX, newOy, tm.viewWidth - tm.originX, -dy);
						tm.draw(buf, curX + tm.viewWidth - tm.originX, curY, 0, newOy, tm.originX, -dy);
					}
				}
				tm.originY = newOy;
			}
			int srcW = tm.viewWidth - tm.originX;
			int srcH = tm.viewHeight - tm.originY;
			buf.setClip(0, 0, tm.viewWidth, tm.viewHeight);
			graphics2.drawRegion(tm.image, tm.originX, tm.originY, srcW, srcH, 0, 0, 0, 20);
			graphics2.drawRegion(tm.image, 0, tm.originY, tm.originX, srcH, 0, srcW, 0, 20);
			graphics2.drawRegion(tm.image, tm.originX, 0, srcW, tm.originY, 0, 0, srcH, 20);
			graphics2.drawRegion(tm.image, 0, 0, tm.originX, tm.originY, 0, srcW, srcH, 20);
			tm.viewX = curX;
			tm.viewY = curY;
		}
		graphics1.setClip(clipX1, clipY1, clipWidth1, clipHeight1);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void onKey(int keyState, int keyCode) {
		if(paused) {
			GameCanvas canvas = this.canvas;
			if(state == 9) {
				if(keyCode == 4) {
					GameCanvas.clearSoftKey();
					setState(10);
					return;
				}
				canvas.scrollText(keyState);
				return;
			}
			if(state == 10) {
				if(keyCode == 16 || (keyState & 4128) != 0) {
					GameCanvas.clearSoftKey();
					GameCanvas.clearKeys(4128);
					switch(GameCanvas.getSelectedItem(menuPrimary)) {
						case 24:
							this.canvas.showInfoText(28, 24);
							break;
						case 25:
							this.canvas.showInfoText(27, 25);
							break;
					}
					setState(9);
				}else if(keyCode == 4) {
					GameCanvas.clearSoftKey();
					setState(6);
				}
				if((keyState & 8196) != 0) {
					GameCanvas.clearKeys(8196);
					GameCanvas.selectPrevious(menuPrimary);
				}
				if((keyState & 16640) != 0) {
					GameCanvas.clearKeys(16640);
					GameCanvas.selectNext(menuPrimary);
					return;
				}
			}else if(state == 11) {
				if(keyCode == 16 || (keyState & 4128) != 0) {
					GameCanvas.clearSoftKey();
					GameCanvas.clearKeys(4128);
					switch(GameCanvas.getSelectedItem(menuSecondary)) {
						case 43:
							SpriteRenderer.setSoundEnabled(!SpriteRenderer.isSoundEnabled());
							if(!SpriteRenderer.isSoundEnabled()) {
								GameCanvas.stopSounds();
								break;
							}
							this.canvas.playSound(8, 1);
							break;
						case 44:
							this.canvas.setVibrate(!this.canvas.isVibrate());
							this.canvas.vibrateFor(150);
							break;
						case 46:
							this.canvas.setSoundOn(!this.canvas.isSoundOn());
							break;
					}
				}else if(keyCode == 4) {
					GameCanvas.clearSoftKey();
					setState(6);
				}
				if((keyState & 8196) != 0) {
					GameCanvas.clearKeys(8196);
					GameCanvas.selectPrevious(menuSecondary);
				}
				if((keyState & 16640) != 0) {
					GameCanvas.clearKeys(16640);
					GameCanvas.selectNext(menuSecondary);
					return;
				}
			}else if(state == 4) {
				int keyCodeCopy = keyCode;
				if(keyCodeCopy == 256 || keyCodeCopy == 128 || (keyState & 4128) != 0) {
					byte kind = keyCodeCopy == 256 ? leftKind : rightKind;
					GameCanvas.clearSoftKey();
					GameCanvas.clearKeys(4128);
					switch(kind) {
						case 0:
							requestState(-1);
							return;
						case 1: {
							hideHints();
							resetLevel();
							startIntro();
							return;
						}
						case 2:
							if(player.mode == 32768 && !player.visible) {
								setState(5);
								finished = false;
								addLife();
								danger = false;
								return;
							}
							if(isStartLevel() && finished) {
								setState(5);
								finished = false;
								addLife();
								danger = false;
								return;
							}
							if(this.canvas.getLevel() == 2 && (cleared || hitCount > 3)) {
								setState(5);
								finished = false;
								addLife();
								danger = false;
								return;
							}
							if(danger) {
								setState(5);
								finished = false;
								addLife();
								danger = false;
								return;
							}
							setState(6);
							hideHints();
							return;
					}
				}
			}else if(keyCode == 4) {
				GameCanvas.clearSoftKey();
				hideHints();
				return;
			}else if(keyCode == 16 || (keyState & 4128) != 0) {
				GameCanvas.clearSoftKey();
				GameCanvas.clearKeys(4128);
				switch(GameCanvas.getSelectedItem(keyIcons)) {
					case 21:
						setState(11);
						return;
					case 22:
						setState(10);
						return;
					case 40:
						hideHints();
						return;
					case 41:
						setState(4);
						leftKind = 2;
						rightKind = 1;
						leftMenu = 41;
						rightMenu = 36;
						return;
					case 42:
						setState(4);
						leftKind = 2;
						rightKind = 0;
						leftMenu = 32;
						rightMenu = 37;
						return;
				}
			}else if((keyState & 8196) != 0) {
				GameCanvas.clearKeys(8196);
				GameCanvas.selectPrevious(keyIcons);
				return;
			}else if((keyState & 16640) != 0) {
				GameCanvas.clearKeys(16640);
				GameCanvas.selectNext(keyIcons);
				return;
			}
			return;
		}
		switch(state) {
			case 1:
				this.canvas.handleScrollKeys(keyState);
				if(loadStep == 100 && ((keyState & 4128) != 0 || keyCode == 2)) {
					loaded = true;
					if(!startIntro()) {
						setState(6);
					}
				}
				GameCanvas.clearSoftKey();
				GameCanvas.resetKeyState();
				return;
			case 4:
				int keyCodeCopy = keyCode;
				if(keyCodeCopy == 256 || keyCodeCopy == 128 || (keyState & 4128) != 0) {
					byte kindx = keyCodeCopy == 256 ? leftKind : rightKind;
					GameCanvas.clearSoftKey();
					GameCanvas.clearKeys(4128);
					switch(kindx) {
						case 0:
							requestState(-1);
							return;
						case 1: {
							hideHints();
							resetLevel();
							startIntro();
							return;
						}
						case 2:
							if(player.mode == 32768 && !player.visible) {
								setState(5);
								finished = false;
								addLife();
								danger = false;
								return;
							}
							if(isStartLevel() && finished) {
								setState(5);
								finished = false;
								addLife();
								danger = false;
								return;
							}
							if(this.canvas.getLevel() == 2 && (cleared || hitCount > 3)) {
								setState(5);
								finished = false;
								addLife();
								danger = false;
								return;
							}
							if(danger) {
								setState(5);
								finished = false;
								addLife();
								danger = false;
								return;
							}
							setState(6);
							hideHints();
							return;
					}
				}
				return;
			case 6:
				if(keyCode != 4 && keyCode != 1) {
					if(keyCode != 64 && (!isPlayerLevel() || (!cleared && hitCount <= 3))) {
						player.onKeyEvent(keyState);
						return;
					}
					return;
				}
				GameCanvas.clearSoftKey();
				showHints();
				GameCanvas.resetSelection(keyIcons);
				return;
			case 7:
				if(keyCode == 4096) {
					if(subState == 2) {
						stepTimer = menuKind == 3 ? 8000L : 4000L;
						if(menuKind == 0 && this.canvas.getLevel() == 0) {
							itemIndex = (byte)(pageCount - 1);
							itemPos = (byte)(itemCount - 1);
							stepTimer -= 299L;
						}else {
							itemIndex = pageCount;
							itemPos = itemCount;
						}
					}
				}else if((keyCode == 2 || (keyState & 4128) != 0) && subState == 2) {
					stepTimer = menuKind == 3 ? 8000L : 4000L;
					if(menuKind == 0 && this.canvas.getLevel() == 0 && itemPos == itemCount - 1) {
						stepTimer -= 299L;
					}
				}
				GameCanvas.clearSoftKey();
				return;
		}
	}

	public final void update(int delta) {
		GameCanvas canvas = this.canvas;
		if(!loaded) {
			int dt = delta;
			GameView self = this;
			// loading runs in steps so the progress bar can be redrawn between them
			if(loadStep < 100) {
				GameCanvas canvas1 = self.canvas;
				SpriteRenderer renderer = GameCanvas.getRenderer();
				int levelId = canvas1.getLevel();
				GameCanvas.gcPause();
				if(self.loadStep < 5) {
					self.keyIcons = null;
					renderer.loadCommands(GameCanvas.getEngine(), levels[levelId][6]);
					self.loadStep = 5;
				}else if(self.loadStep < 10) {
					Sprite[] newUnits = new Sprite[18];
					self.player = new Character(renderer);
					self.player.sprite = self;
					self.player.setState(-1);
					self.player.direction = 2;
					((GameObject) self.player).lastId = 17;
					newUnits[17] = self.player;
					for(int i = 16; i >= 0; --i) {
						Enemy enemy;
						(enemy = new Enemy(renderer)).sprite = self;
						((GameObject) enemy).lastId = i;
						newUnits[i] = enemy;
					}
					self.units = newUnits;
					Guard[] newEffects = new Guard[30];
					for(int i = 29; i >= 0; --i) {
						Guard bullet;
						(bullet = new Guard(renderer)).sprite = self;
						bullet.lastId = i + 18;
						newEffects[i] = bullet;
					}
					self.effects = newEffects;
					GameObject[] allObjects = new GameObject[48];
					System.arraycopy(newUnits, 0, allObjects, 0, 18);
					System.arraycopy(newEffects, 0, allObjects, 18, 30);
					self.sprites = allObjects;
					sectionSelect = 0;
					self.loadStep = 10;
				}else if(self.loadStep < 15) {
					self.loadedImage = GameCanvas.getEngine().loadImage(levels[levelId][1]);
					self.loadStep = 15;
				}else if(self.loadStep < 20) {
					TileMap map = new TileMap(levels[levelId][2], self.loadedImage);
					TileMap tile = map;
					GameView view = self;
					int mapW = view.screenWidth;
					int mapH = view.screenHeight;
					TileMap tm = tile;
					if(tile.visible && (tm.viewWidth != mapW || tm.viewHeight != mapH)) {
						tm.image = null;
						tm.image = Image.createImage(mapW, mapH);
						tm.graphics = tm.image.getGraphics();
						tm.animated = true;
					}
					tm.viewWidth = mapW;
					tm.viewHeight = mapH;
					TileMap tm2 = tile;
					if(!tile.visible) {
						if(tm2.viewWidth > 0 && tm2.viewHeight > 0) {
							tm2.image = Image.createImage(tm2.viewWidth, tm2.viewHeight);
							tm2.graphics = tm2.image.getGraphics();
						}
						tm2.animated = true;
						tm2.viewX = tm2.cursorX >> 16;
						tm2.viewY = tm2.cursorY >> 16;
						tm2.originX = 0;
						tm2.originY = 0;
						tm2.visible = true;
					}
					self.camera = map;
					self.loadStep = 25;
				}else if(self.loadStep < 99) {
					int more = 1;
					while(more != 0 && self.loadIndex < GameCanvas.keyTableLength) {
						int slot = self.loadIndex << 1;
						int keyA = GameCanvas.keyTable[slot];
						int keyB = GameCanvas.keyTable[slot + 1];
						int mask = levels[levelId][4];
						int flags = levels[levelId][3] | mask;
						boolean ok = true;
						if((keyB & flags) != 0) {
							ok = GameCanvas.getRenderer().loadImageSlot(GameCanvas.getEngine(), keyA);
						}
						if(ok) {
							self.loadIndex++;
							more = 0;
						}
						self.loadStep = 25 + 74 * self.loadIndex / GameCanvas.keyTableLength;
					}
				}else {
					GameCanvas.getRenderer().loadSpriteTable(GameCanvas.getEngine());
					self.resetLevel();
					self.resetCamera();
					self.loadStep = 100;
					canvas1.setSoftKeys(0, 2);
				}
			}
			self.canvas.animateScrollArrows(dt);
			return;
		}
		if(queuedState != 0) {
			applyState();
		}
		if(transitioning) {
			int dt = delta;
			GameView self = this;
			if(!self.isTransitionDone()) {
				self.transitionPos += dt;
				if(self.transitionPos >= self.transitionLen) {
					self.transitionPos = self.transitionLen;
					self.transitioning = self.transitionTarget != 0;
				}
			}
		}
		switch(state) {
			case 1:
				canvas.animateScrollArrows(delta);
				return;
			case 6: {
				int dt = delta;
				GameView self = this;
				if(!paused) {
					if(self.finished) {
						self.setState(4);
						self.leftKind = 0;
						self.rightKind = 2;
						self.leftMenu = 115;
						self.rightMenu = 118;
					}else if(self.isPlayerLevel() && self.cleared) {
						self.setState(4);
						self.leftKind = 0;
						self.rightKind = 2;
						self.leftMenu = 116;
						self.rightMenu = 113;
					}else if(self.isPlayerLevel() && self.hitCount > 3) {
						self.setState(4);
						self.leftKind = 0;
						self.rightKind = 2;
						self.leftMenu = 116;
						self.rightMenu = 112;
					}else if(self.player.mode == 32768 && !self.player.visible) {
						self.setState(4);
						self.leftKind = 0;
						self.rightKind = 2;
						self.leftMenu = 116;
						self.rightMenu = 117;
					}else if(self.danger) {
						self.setState(4);
						self.leftKind = 0;
						self.rightKind = 2;
						self.leftMenu = 116;
						self.rightMenu = 114;
					}
					GameView g2 = self;
					GameObject[] objects = self.sprites;
					GameObject[] targets = g2.hitTargets;
					GameObject first = targets[0];
					int length = objects.length;
					int[] boxes = g2.hitBoxes;
					// pass 0 handles ordinary hit boxes, pass 1 those flagged 16
					for(int pass = 0; pass < 2; ++pass) {
						for(int hb = g2.hitBoxCount - 1; hb >= 0; --hb) {
							int base = hb * 6;
							GameObject owner = targets[hb];
							int flagsHb = boxes[base + 4];
							if(pass == 0 ? (flagsHb & 16) == 0 : (flagsHb & 16) != 0 && owner.active && !owner.isDone()) {
								int boxLeft = boxes[base];
								int boxTop = boxes[base + 1];
								int boxRight = boxes[base + 2];
								int boxBottom = boxes[base + 3];
								int boxAction = boxes[base + 5];
								GameObject best = null;
								int bestAction = 0;
								int bestDist = 0;
								int bestLeft = 0;
								int bestTop = 0;
								int bestRight = 0;
								int bestBottom = 0;
								for(int oi = length - 1; oi >= 0; --oi) {
									GameObject other;
									if((other = objects[oi]).hasFlag(1) && other.canEnter(flagsHb) && other != owner) {
										int oLeft = (other.posX >> 16) + other.speedX;
										int oTop = (other.posY >> 16) + other.speedY;
										int oRight = oLeft + other.accelX;
										int oBottom = oTop + other.accelY;
										if(boxLeft <= oRight && boxRight >= oLeft && boxTop <= oBottom && boxBottom >= oTop) {
											if(owner.stateCode == -1) {
												// the player's attack only hits the nearest target
												if(best == null) {
													bestAction = boxAction;
													best = other;
													bestDist = Math.abs(g2.player.posX - other.posX >> 16);
													bestLeft = oLeft;
													bestTop = oTop;
													bestRight = oRight;
													bestBottom = oBottom;
												}else {
													int dist;
													if((dist = Math.abs(g2.player.posX - other.posX >> 16)) < bestDist) {
														best = other;
														bestDist = dist;
														bestLeft = oLeft;
														bestTop = oTop;
														bestRight = oRight;
														bestBottom = oBottom;
													}
												}
											}else {
												other.attach(boxAction, owner);
												int midX = Math.max(boxLeft, oLeft) + Math.min(boxRight, oRight) << 15;
												int midY = Math.max(boxTop, oTop) + Math.min(boxBottom, oBottom) << 15;
												if(other.stateCode == -1) {
													if(owner.stateCode == -3) {
														if(((Enemy) owner).getActionType() == 0) {
															if(g2.player.mode == 2048) {
																g2.addHitAt(-15, midX, midY);
															}else {
																g2.addHitAt(-7, midX, midY);
															}
														}else {
															g2.addHitAt(other.direction == 2 ? -11 : -12, other.posX, midY);
														}
													}else if(owner.stateCode == -4) {
														if(((Enemy) owner).getActionType() == 0) {
															if(g2.player.mode == 2048) {
																g2.addHitAt(-15, midX, midY - 655360);
															}else {
																g2.addHitAt(-7, midX, midY - 655360);
															}
														}else {
															g2.addHitAt(other.direction == 2 ? -11 : -12, other.posX, midY);
														}
													}else if(owner.stateCode == 0) {
														if(g2.player.mode == 2048) {
															g2.addHitAt(-15, midX, midY);
														}else {
															g2.addHitAt(-7, midX, midY);
														}
													}
												}
											}
										}
									}
								}
								if(pass == 0 && best != null) {
									best.attach(bestAction, g2.player);
									g2.addHitAt(-7, Math.max(boxLeft, bestLeft) + Math.min(boxRight, bestRight) << 15, Math.max(boxTop, bestTop) + Math.min(boxBottom, bestBottom) << 15);
								}
							}
						}
					}
					g2.hitBoxCount = 0;
					int ticks = dt;
					GameObject[] all = self.sprites;
					for(int index = 0; index < all.length; ++index) {
						GameObject o;
						if((o = all[index]).active) {
							o.setMode(ticks);
						}
					}
					self.updateCamera(dt);
					GameView g3 = self;
					Character ch = self.player;
					if((0xc060 & ch.mode) == 0) {
						TileMap cam;
						int cellTotal = (cam = g3.camera).objects != null ? cam.objects.length / 7 : 0;
						for(int ci = cellTotal - 1; ci >= 0; --ci) {
							if(!g3.camera.isActive(ci) && g3.canEnterTile(ch, ci)) {
								TileMap camCell = g3.camera;
								short[] cellData = camCell.cells;
								int rowBase = sectionSelect * 10;
								short cellA = cellData[rowBase + 6];
								short cellB = cellData[rowBase + 7];
								g3.camera.objects[ci * 7 + 4] = 1;
								if(cellA == 0 && ci == cellB) {
									if(sectionSelect != g3.camera.cellCount() - 1) {
										g3.advanceSection();
									}else {
										g3.setState(8);
									}
								}
							}
						}
					}
					int dtCopy = dt;
					GameView g4 = self;
					if(self.flashTimer - dtCopy > 0) {
						g4.flashTimer -= dtCopy;
					}else {
						g4.flashTimer = 0;
					}
					int dt2 = dtCopy;
					GameView g5 = g4;
					if(g4.leftState != -1) {
						if(g5.leftTimer < 1000) {
							g5.leftTimer += dt2;
						}else {
							g5.leftState = -1;
							g5.leftTimer = 0;
						}
					}else if(((GameObject) g5.player).energy < 25 * ((GameObject) g5.player).health / 100) {
						g5.setLeftState((byte) 0);
					}
					if(g4.hasSpecial) {
						int dt3 = dtCopy;
						GameView g6 = g4;
						if(g4.rightState != -1) {
							if(g6.rightTimer < 1000) {
								g6.rightTimer += dt3;
							}else {
								g6.rightState = -1;
								g6.rightTimer = 0;
							}
						}else if(((GameObject) g6.target).energy < 25 * ((GameObject) g6.target).health / 100) {
							g6.setRightState((byte) 0);
						}
					}
					if(g4.hasPowerup) {
						int dt3 = dtCopy;
						GameView g6 = g4;
						if(g4.phase == -1) {
							g6.centerTimer += dt3;
							if(g6.centerTimer >= 2000) {
								g6.setCenterState((byte) -1);
								g6.phase = 1;
							}
							hudText = GameCanvas.formatTime((long) (g6.timeLimitMs - g6.elapsed));
						}else if(g6.phase == 1) {
							g6.elapsed += dt3;
							if(g6.elapsed >= g6.timeLimitMs) {
								g6.phase = 2;
								g6.setCenterState((byte) -1);
								g6.elapsed = g6.timeLimitMs;
								g6.finished = true;
							}else if(g6.iconState == -1) {
								if(g6.elapsed >= g6.timeLimitMs - 20000) {
									g6.setCenterState((byte) 1);
								}
							}else if(g6.iconState == 1) {
								g6.centerTimer += dt3;
								if(g6.centerTimer >= 20000) {
									g6.setCenterState((byte) -1);
								}
							}
							hudText = GameCanvas.formatTime((long) (g6.timeLimitMs - g6.elapsed));
						}else if(g6.phase == 2) {
							hudText = GameCanvas.formatTime(0L);
						}
					}
					if(g4.isPlayerLevel()) {
						int dt3 = dtCopy;
						GameView g6 = g4;
						if(g4.timerA < 5000) {
							g6.timerA += dt3;
						}
						if(g6.timerB < 3000) {
							g6.timerB += dt3;
						}
						if(g6.hitPending > 0) {
							g6.gauge += dt3 * g6.hitPending;
							if(g6.gauge > 10000) {
								g6.gauge = 10000;
								g6.cleared = true;
							}
						}else {
							g6.gauge -= dt3 << 2;
							if(g6.gauge < 0) {
								g6.gauge = 0;
							}
						}
					}else if(g4.isBonusLevel()) {
						int dt3 = dtCopy;
						GameView g6 = g4;
						if(g4.hintTimer < 2000) {
							g6.hintTimer += dt3;
						}
					}
					if(self.hasSpecial && !self.paused && self.target != null && self.target.mode == 16384) {
						self.animAccum += dt;
						if(self.animAccum > 100) {
							self.animTick = ++self.animTick & 31;
							self.animAccum = 0;
						}
					}
					GameView g6 = self;
					int lastIndex = g6.camera.cellCount() - 1;
					int px = g6.player.posX >> 16;
					int py = g6.player.posY >> 16;
					if(sectionSelect < lastIndex) {
						TileMap cam2 = g6.camera;
						int cur = sectionSelect;
						// an open section ends when the player walks into the next one
						if((cam2.cells[cur * 10 + 6] == -1 ? 1 : 0) != 0) {
							TileMap camNext = g6.camera;
							int nextIndex = sectionSelect + 1;
							int nx = px;
							int ny = py;
							int nextRow = nextIndex;
							TileMap camN = camNext;
							int inside;
							if(nextRow < camN.cellCount()) {
								short[] nd = camN.cells;
								int ri = nextRow * 10;
								short top = nd[ri + 1];
								short left = nd[ri];
								short bottom = nd[ri + 3];
								short right = nd[ri + 2];
								if(nx >= left && nx <= right && ny >= top && ny <= bottom) {
									inside = 1;
								}else {
									inside = 0;
								}
							}else {
								inside = 0;
							}
							if(inside != 0) {
								g6.advanceSection();
								return;
							}
							return;
						}
					}
					if(g6.isBossLevel() && g6.target.mode == 32768) {
						g6.target.visible = false;
						g6.target.reset();
						g6.setMenuMode((byte) 4);
					}
				}
				return;
			}
			case 7: {
				int dt = delta;
				GameView self = this;
				updateCamera(dt);
				switch(self.subState) {
					case 0:
						if(self.isTransitionDone()) {
							self.subState = 1;
							return;
						}
						break;
					case 1:
						if(self.itemPos < self.itemCount) {
							if(self.menuKind == 0) {
								self.setupItem(menuItemsA[self.canvas.getLevel()][self.itemPos]);
							}else if(self.menuKind == 1) {
								self.setupItem(menuItemsB[self.canvas.getLevel()][self.itemPos]);
							}else if(self.menuKind == 3) {
								self.setupItem(menuItemsC[self.itemPos]);
							}
							self.subState = 2;
							if(self.itemCount <= 1 && self.pageCount <= 1) {
								self.canvas.setSoftKeys(0, 2);
								return;
							}
							self.canvas.setSoftKeys(4096, 2);
							return;
						}
						if(self.menuKind == 3) {
							self.setState(8);
						}else {
							self.finishMenu();
						}
						self.subState = 3;
						self.canvas.setSoftKeys(0, 0);
						return;
					case 2: {
						self.stepTimer += (long) dt;
						int limit = self.menuKind == 3 ? 8000 : 4000;
						if(self.stepTimer >= limit) {
							self.stepTimer = 0L;
							self.itemIndex++;
							if(self.itemIndex >= self.pageCount) {
								self.subState = 1;
								self.itemPos++;
								return;
							}
						}
						break;
					}
					case 3:
						if(!self.transitioning) {
							if(self.menuKind != 0 && self.menuKind != 2) {
								if(self.menuKind == 1) {
									if(self.canvas.getLevel() == levels.length - 1) {
										self.setMenuMode((byte) 3);
										return;
									}
									self.setState(8);
									return;
								}
								break;
							}
							self.setState(6);
							return;
						}
						break;
					case 4:
						if(self.isTransitionDone()) {
							self.finishMenu();
							self.subState = 5;
						}
					case 5:
						if(!self.transitioning) {
							self.setMenuMode((byte) 1);
						}
						break;
				}
				return;
			}
			case 9:
				canvas.updateScrollText(delta);
				return;
			case 10:
				return;
		}
	}

	private void setState(int queuedState) {
		if(state == queuedState) {
			return;
		}
		this.queuedState = queuedState;
		updateSoftKeys();
	}

	private void applyState() {
		GameCanvas canvas = this.canvas;
		state = queuedState;
		queuedState = 0;
		GameCanvas.resetKeyState();
		GameCanvas.clearSoftKey();
		switch(state) {
			case 1:
				canvas.initScrollArrows();
				paused = false;
				return;
			case 2:
				canvas.setMode(pendingState, pendingArg);
				return;
			case 4:
				canvas.wrapText(rightMenu, GameCanvas.dialogTextWidth());
				return;
			case 5:
				enterSection(sectionSelect);
				if(!startIntro()) {
					setState(6);
				}
				break;
			case 6:
				return;
			case 7:
				return;
			case 8:
				elapsedTotal += hitCount;
				scoreTotal += scoreRound;
				scoreRound = 0;
				if(this.canvas.subMode == 1) {
					GameCanvas.bestScore += scoreTotal;
					canvas.updateHasSave();
					if(canvas.hasSave()) {
						this.canvas.setDifficulty(levels.length + 1);
						requestState(-1);
					}else {
						int nextLevel = canvas.getLevel() + 1;
						if(canvas.getDifficulty() < nextLevel) {
							canvas.setDifficulty(nextLevel);
						}
						requestState(16);
					}
					canvas.saveProgress();
					return;
				}
				canvas.updateHasSave();
				if(this.canvas.getLevel() == 5) {
					requestState(-1);
					return;
				}
				requestState(16);
				return;
			case 9:
				return;
			case 10: {
				short[] menu = GameCanvas.newMenu(2);
				GameCanvas.initMenu(menu, 22);
				GameCanvas.addMenuItem(menu, 24);
				GameCanvas.addMenuItem(menu, 25);
				menuPrimary = menu;
				return;
			}
			case 11: {
				short[] menu = GameCanvas.newMenu(3);
				GameCanvas.initMenu(menu, 21);
				GameCanvas.addToggleItem(menu, 43, true);
				GameCanvas.addToggleItem(menu, 44, true);
				GameCanvas.addToggleItem(menu, 46, true);
				menuSecondary = menu;
				return;
			}
			default:
				break;
		}
	}

	private void updateTarget() {
		Character player = this.player;
		int x;
		int y;
		if(state == 7 && menuKind == 2) {
			x = snapX;
			y = snapY;
		}else {
			int baseX = player.posX;
			int baseY = player.posY - 1179648;
			int aheadX = 0;
			int aheadY = 0;
			if(player.isAttacking()) {
				aheadX = ((Displayable) canvas).getWidth() * 20 / 100 << 16;
				aheadY = ((Displayable) canvas).getHeight() * 40 / 100 << 16;
			}else if(player.isJumping()) {
				aheadY = ((Displayable) canvas).getHeight() * 40 / 100 << 16;
			}else if(player.isOnGround()) {
				aheadY = ((Displayable) canvas).getHeight() * 55 / 100 << 16;
			}else {
				aheadX = ((Displayable) canvas).getWidth() * 20 / 100 << 16;
			}
			x = baseX + (player.direction == 1 ? -aheadX : aheadX);
			y = baseY + aheadY;
			if(player.isFalling()) {
				y = targetY;
			}
		}
		targetX = x;
		targetY = y;
	}

	private void setCamera(int cameraX, int y) {
		short[] sections = camera.cells;
		int minX = boundLeft << 16;
		int maxX = boundTop << 16;
		int minY = boundRight << 16;
		int maxY = boundBottom << 16;
		// blend from the previous section's bounds during the first second
		if(sectionSelect > 0 && blendTime < 1000) {
			int base = (sectionSelect - 1) * 10;
			int prevLeft = sections[base] << 16;
			int prevRight = sections[base + 2] << 16;
			int prevTop = sections[base + 1] << 16;
			int prevBottom = sections[base + 3] << 16;
			int weight = GameCanvas.fixedDiv(blendTime, 1000);
			int inverse = 65536 - weight;
			minX = GameCanvas.fixedMul(prevLeft, inverse) + GameCanvas.fixedMul(minX, weight);
			maxX = GameCanvas.fixedMul(prevRight, inverse) + GameCanvas.fixedMul(maxX, weight);
			minY = GameCanvas.fixedMul(prevTop, inverse) + GameCanvas.fixedMul(minY, weight);
			maxY = GameCanvas.fixedMul(prevBottom, inverse) + GameCanvas.fixedMul(maxY, weight);
		}
		int left = minX + (halfScreenWidth << 16);
		int right = maxX - (halfScreenWidth << 16);
		int top = minY + (mapLimitX << 16);
		int bottom = maxY - (mapLimitY << 16);
		if(cameraX < left) {
			cameraX = left;
		}
		if(cameraX > right) {
			cameraX = right;
		}
		if(y < top) {
			y = top;
		}
		if(y > bottom) {
			y = bottom;
		}
		this.cameraX = cameraX;
		cameraY = y;
	}

	private void resetCamera() {
		updateTarget();
		blendTime = 1000;
		setCamera(targetX, targetY);
		lastVelX = velX;
		lastVelY = velY;
		velX = 0;
		velY = 0;
	}

	private void updateCamera(int delta) {
		int x = this.cameraX;
		int y = cameraY;
		updateTarget();
		int dirX = GameCanvas.sign(targetX - x);
		int dirY = GameCanvas.sign(targetY - y);
		if(dirX > 0 && lastVelX > 0) {
			velX += delta * 65;
		}else if(dirX > 0 && lastVelX <= 0) {
			velX = 1966;
		}else if(dirX < 0 && lastVelX < 0) {
			velX -= delta * 65;
		}else if(dirX < 0 && lastVelX >= 0) {
			velX = -1966;
		}else if(dirX == 0 && lastVelX > 0) {
			velX = -1966;
		}else if(dirX == 0 && lastVelX < 0) {
			velX = 1966;
		}
		if(velX < -13107) {
			velX = -13107;
		}
		if(velX > 13107) {
			velX = 13107;
		}
		if(dirY > 0 && lastVelY > 0) {
			velY += delta * 65;
		}else if(dirY > 0 && lastVelY <= 0) {
			velY = 1966;
		}else if(dirY < 0 && lastVelY < 0) {
			velY -= delta * 65;
		}else if(dirY < 0 && lastVelY >= 0) {
			velY = -1966;
		}else if(dirY == 0 && lastVelY > 0) {
			velY = -1966;
		}else if(dirY == 0 && lastVelY < 0) {
			velY = 1966;
		}
		if(velY < -26214) {
			velY = -26214;
		}
		if(velY > 26214) {
			velY = 26214;
		}
		int newX = x + velX * delta;
		int newY = y + velY * delta;
		// do not overshoot the target
		if(velX > 0 && newX > targetX || velX < 0 && newX < targetX) {
			newX = targetX;
		}
		if(velY > 0 && newY > targetY || velY < 0 && newY < targetY) {
			newY = targetY;
		}
		lastVelX = velX;
		lastVelY = velY;
		blendTime += delta;
		setCamera(newX, newY);
	}

	public final int cameraScreenX() {
		return 0 + (screenWidth >> 1) - (cameraX >> 16);
	}

	public final int cameraScreenY() {
		return 0 + halfScreenHeight - (cameraY >> 16);
	}

	private void updateSoftKeys() {
		int right = 0;
		int left = 0;
		if(paused) {
			if(queuedState == 10) {
				left = 4;
				right = 16;
			}else if(queuedState == 11) {
				left = 4;
				right = 16;
			}else if(queuedState == 9) {
				left = 4;
				right = 0;
			}else if(queuedState != 4) {
				left = 4;
				right = 16;
			}else {
				left = 256;
				right = 128;
			}
		}else {
			switch(queuedState) {
				case 4:
					left = 256;
					right = 128;
					break;
				case 6:
					left = 1;
					right = 0;
					break;
				case 7:
					left = itemCount > 0 ? 0 : 4096;
					if(subState == 2 && pageCount > 1) {
						right = 2;
						break;
					}
					right = 0;
					break;
				default:
					break;
			}
		}
		GameCanvas canvas = this.canvas;
		GameCanvas.clearSoftKey();
		GameCanvas.resetKeyState();
		canvas.setSoftKeys(left, right);
	}

	public final void addHitBox(int[] box, int flags, int action, GameObject owner) {
		if(hitBoxCount < 12) {
			int base = hitBoxCount * 6;
			int[] hitBoxes;
			(hitBoxes = this.hitBoxes)[base] = box[0];
			hitBoxes[base + 1] = box[1];
			hitBoxes[base + 2] = box[0] + box[2];
			hitBoxes[base + 3] = box[1] + box[3];
			hitBoxes[base + 4] = flags;
			hitBoxes[base + 5] = action;
			hitTargets[hitBoxCount] = owner;
			hitBoxCount++;
		}
	}

	private void resetLevel() {
		int levelId;
		timeLimit = (levelId = canvas.getLevel()) == 0 ? (short) 180 : levelId == 4 ? (short) 180 : (short) -1;
		sectionSelect = 0;
		remainingTime = 0;
		savedLives = 0;
		prevLives = 0;
		resetScores();
		enterSection(sectionSelect);
		elapsedTotal = 0;
	}

	private void enterSection(int section) {
		sectionSelect = section;
		short[] sections = this.camera.cells;
		int base = sectionSelect * 10;
		Character player = this.player;
		short startX = sections[base + 4];
		short startY = sections[base + 5];
		player.direction = 2;
		player.spawn(startX << 16, startY << 16, player.health);
		GameObject[] sprites;
		for(int i = (sprites = this.sprites).length - 1; i >= 0; i--) {
			GameObject object;
			if((object = sprites[i]) != this.player && object.active) {
				removeObject(object);
			}
		}
		TileMap map;
		if((map = this.camera).objects != null) {
			for(int i = 4; i < map.objects.length; i += 7) {
				map.objects[i] = 0;
			}
		}
		initSection();
		resetCamera();
		levelIndex++;
	}

	private void initSection() {
		prevLives = savedLives;
		short[] sections = this.camera.cells;
		int base = sectionSelect * 10;
		boundLeft = sections[base];
		boundTop = sections[base + 2];
		boundRight = sections[base + 1];
		boundBottom = sections[base + 3];
		setLeftState((byte) -1);
		setRightState((byte) -1);
		setCenterState((byte) -1);
		flashTimer = 0;
		elapsed = 0;
		timeLimitMs = 0;
		phase = -1;
		setCenterState((byte) -1);
		scoreRound = 0;
		hasPowerup = false;
		hasSpecial = isBossLevel();
		if(!hasSpecial) {
			hasPowerup = isStartLevel();
			if(hasPowerup) {
				int limit = remainingTime == 0 ? timeLimit * 1000 : remainingTime;
				elapsed = 0;
				timeLimitMs = limit;
				phase = -1;
				setCenterState((byte) 0);
				hudText = GameCanvas.formatTime((long) (timeLimitMs - elapsed));
			}
		}
		if(isBonusLevel()) {
			hintTimer = 2000;
		}
		blendTime = 0;
		finished = false;
		addLife();
		TileMap map;
		int spawnCount = (map = this.camera).animations != null ? map.animations.length / 6 : 0;
		short[] spawns = this.camera.animations;
		int decorCount = (map = this.camera).frames != null ? map.frames.length / 4 : 0;
		short[] decorations = this.camera.frames;
		int section = sectionSelect;
		// each entry carries a bit mask of the sections it appears in
		for(int i = 0; i < spawnCount; i++) {
			int entry = i * 6;
			short mask = spawns[entry + 5];
			if((mask & 1 << section) != 0) {
				short type = spawns[entry];
				short spawnX = spawns[entry + 1];
				short spawnY = spawns[entry + 2];
				short data = spawns[entry + 3];
				short param = spawns[entry + 4];
				int y = spawnY << 16;
				int x = spawnX << 16;
				GameObject object;
				if(GameObject.isValidState(type)) {
					int index = spawnUnit((byte) type, x + 32768, y + 32768, data);
					if(type == 5) {
						spawnUnit((byte) type, x + 32768, y + 32768, data);
						spawnUnit((byte) type, x + 32768, y + 32768, data);
					}
					if(index < 0) {
						continue;
					}
					object = units[index];
				}else {
					byte kind = (byte) type;
					int index;
					if((index = findFree(effects)) >= 0) {
						Guard bullet;
						(bullet = effects[index]).posX = x + 32768;
						bullet.adjustY(y + 32768, kind);
						bullet.setState(kind);
						((GameObject) bullet).frameIndex = index;
						bullet.animIndex = data;
						if(kind != -7 && kind != -11 && kind != -12) {
							if(bullet.hasFlag(4)) {
								moveAbovePlayer(bullet);
							}else if(bullet.hasFlag(8)) {
								moveToBack(bullet);
							}else {
								moveBelowPlayer(bullet);
							}
						}else {
							moveToFront(bullet);
						}
					}
					if(index < 0) {
						continue;
					}
					object = effects[index];
				}
				object.setTarget(param);
			}
		}
		for(int i = 0; i < decorCount; i++) {
			int entry = i << 2;
			short mask = decorations[entry + 3];
			if((mask & 1 << section) != 0) {
				short frame = decorations[entry];
				short decorX = decorations[entry + 1];
				short decorY = decorations[entry + 2];
				int index;
				if((index = findFree(effects)) >= 0) {
					Guard bullet;
					(bullet = effects[index]).posX = decorX << 16;
					bullet.posY = decorY << 16;
					bullet.setState(-20);
					((GameObject) bullet).frameIndex = -1;
					bullet.handler.play(frame, true);
					moveToBack(bullet);
				}
			}
		}
	}

	private static int findFree(GameObject[] pool) {
		for(int i = 0; i < pool.length; i++) {
			if(!pool[i].active) {
				return i;
			}
		}
		return -1;
	}

	private int spawnUnit(int type, int posX, int posY, int spawnData) {
		int index;
		if((index = findFree(units)) < 0) {
			return index;
		}
		int slot = ((GameObject) units[index]).lastId;
		if(type == 0) {
			units[index] = new Player(GameCanvas.getRenderer());
			target = (Player) units[index];
		}
		units[index].sprite = this;
		((GameObject) units[index]).lastId = slot;
		sprites[slot] = units[index];
		Sprite unit;
		(unit = units[index]).posX = posX;
		unit.setY(posY);
		unit.animIndex = spawnData;
		unit.frameIndex = index;
		unit.setState(type);
		moveBelowPlayer(unit);
		return index;
	}

	private boolean startIntro() {
		if(sectionSelect == 0 && menuItemsA[canvas.getLevel()].length > 0) {
			setMenuMode((byte) 0);
			return true;
		}
		return false;
	}

	public final void showMessage(boolean optional, int textId, int x, int y) {
		if(optional && !canvas.isSoundOn()) {
			return;
		}
		snapX = x;
		snapY = y;
		setMenuMode((byte) 2);
		itemCount = 1;
		setupItem(textId);
	}

	public final void showTextMessage(boolean optional, TextBuffer text, int x, int y) {
		snapX = x;
		snapY = y;
		setMenuMode((byte) 2);
		itemCount = 1;
		itemIndex = 0;
		GameCanvas.wrapTextBuffer(text, ((Displayable) canvas).getWidth() - 10);
		itemTotal = (byte) GameCanvas.getLineCount();
		pageCount = (byte) (itemTotal / 3 + (itemTotal % 3 == 0 ? 0 : 1));
		stepTimer = 0L;
	}

	public final void setMenuMode(byte menuKind) {
		pageCount = 0;
		itemTotal = 0;
		subState = 0;
		itemIndex = 0;
		itemCount = 0;
		itemPos = 0;
		stepTimer = 0L;
		this.menuKind = menuKind;
		if(menuKind == 0) {
			itemCount = (byte) menuItemsA[canvas.getLevel()].length;
			if(canvas.getLevel() == 2 && !canvas.isSoundOn()) {
				itemCount -= 2;
			}
			itemPos = 0;
			player.setSpeed(1);
		}else if(menuKind == 1) {
			itemCount = (byte) menuItemsB[canvas.getLevel()].length;
			itemPos = 0;
			player.setSpeed(1);
		}else if(menuKind == 3) {
			itemCount = (byte) menuItemsC.length;
			itemPos = 0;
			player.setSpeed(1);
		}
		if(!transitioning || transitionTarget != 36) {
			if(transitioning && transitionTarget == 0) {
				transitionPos = 400 - transitionPos;
			}else {
				transitionPos = 0;
			}
			transitionLen = 400;
			transitionBase = 0;
			transitionTarget = this.menuKind != 3 && this.menuKind != 4 ? 36 : halfScreenHeight;
			transitioning = true;
		}
		if(menuKind == 4) {
			subState = 4;
		}else {
			subState = 0;
		}
		if(state != 7) {
			setState(7);
			applyState();
		}
	}

	private void setupItem(int textId) {
		itemIndex = 0;
		canvas.wrapText(textId, ((Displayable) canvas).getWidth() - 10);
		itemTotal = (byte) GameCanvas.getLineCount();
		stepTimer = 0L;
		if(menuKind == 3) {
			pageCount = (byte) (itemTotal / 8 + (itemTotal % 8 == 0 ? 0 : 1));
			return;
		}
		pageCount = (byte) (itemTotal / 3 + (itemTotal % 3 == 0 ? 0 : 1));
	}

	private final boolean isTransitionDone() {
		if(transitionPos >= transitionLen) {
			return true;
		}
		return false;
	}

	private void finishMenu() {
		if(transitioning && transitionTarget != 0) {
			if(transitionPos < 400) {
				transitionPos = 400 - transitionPos;
			}else {
				transitionPos = 0;
			}
			transitionLen = 400;
			transitionBase = menuKind != 3 && menuKind != 4 ? 36 : halfScreenHeight;
			transitionTarget = 0;
			transitioning = true;
		}
	}

	private void paintTransition(Graphics graphics) {
		int progress = GameCanvas.fixedDiv(transitionPos, transitionLen);
		int range = transitionBase - transitionTarget;
		int moved = progress * range >> 16;
		int barHeight;
		if(range > 0) {
			barHeight = range - moved;
		}else {
			barHeight = -moved;
		}
		graphics.setColor(0);
		if(menuKind != 3 && menuKind != 4) {
			graphics.fillRect(0, 0, ((Displayable) canvas).getWidth(), barHeight);
			return;
		}
		graphics.fillRect(0, 0, screenWidth, barHeight);
		graphics.fillRect(0, 0 + screenHeight - barHeight, screenWidth, barHeight);
	}

	private boolean isStartLevel() {
		int levelId;
		if((levelId = canvas.getLevel()) != 0 && levelId != 4) {
			return false;
		}
		return true;
	}

	public final boolean isBossLevel() {
		if(canvas.getLevel() == 5) {
			return true;
		}
		return false;
	}

	public final boolean isBossCharging() {
		if(canvas.getLevel() == 5 && target != null && target.retreating) {
			return true;
		}
		return false;
	}

	private void advanceSection() {
		savedLives = prevLives;
		elapsedTotal += hitCount;
		scoreTotal += scoreRound;
		scoreRound = 0;
		if(++sectionSelect > 0) {
			remainingTime = timeLimitMs - elapsed;
		}
		GameObject[] sprites;
		for(int i = (sprites = this.sprites).length - 1; i >= 0; i--) {
			if(sprites[i].active && sprites[i] != this.player) {
				removeObject(sprites[i]);
			}
		}
		initSection();
	}

	public final void removeObject(GameObject object) {
		int slot = object.lastId;
		if(GameObject.isValidState(object.stateCode)) {
			for(int i = 0; i < units.length; i++) {
				if(units[i] == object) {
					units[i] = new Enemy(GameCanvas.getRenderer());
					sprites[slot] = units[i];
					((GameObject) sprites[slot]).lastId = slot;
					sprites[slot].sprite = this;
					break;
				}
			}
		}else {
			for(int i = 0; i < effects.length; i++) {
				if(effects[i] == object) {
					effects[i] = new Guard(GameCanvas.getRenderer());
					sprites[slot] = effects[i];
					((GameObject) sprites[slot]).lastId = slot;
					sprites[slot].sprite = this;
					break;
				}
			}
		}
		object.reset();
	}

	public final boolean canEnterTile(Character character, int tile) {
		short[] tiles = camera.objects;
		int base = tile * 7;
		short top = tiles[base + 1];
		short left = tiles[base];
		int height = tiles[base + 3] - top;
		return character.containsPoint(left, top, tiles[base + 2] - left, height);
	}

	public final int addHitAt(int type, int posX, int posY) {
		int index;
		if((index = findFree(effects)) < 0) {
			return index;
		}
		Guard bullet;
		(bullet = effects[index]).posX = posX;
		bullet.adjustY(posY, type);
		bullet.setState(type);
		((GameObject) bullet).frameIndex = index;
		if(type != -7 && type != -11 && type != -12) {
			if(bullet.hasFlag(4)) {
				moveAbovePlayer(bullet);
			}else if(bullet.hasFlag(8)) {
				moveToBack(bullet);
			}else {
				moveBelowPlayer(bullet);
			}
		}else {
			moveToFront(bullet);
		}
		return index;
	}

	private void moveAbovePlayer(GameObject object) {
		int playerSlot = ((GameObject) player).lastId;
		int slot;
		if((slot = object.lastId) >= playerSlot) {
			return;
		}
		GameObject[] sprites = this.sprites;
		for(int i = playerSlot + 1; i < sprites.length; i++) {
			GameObject other;
			if(!(other = sprites[i]).active) {
				sprites[i] = object;
				object.lastId = i;
				other.lastId = slot;
				sprites[slot] = other;
				return;
			}
		}
	}

	private void moveBelowPlayer(GameObject object) {
		int playerSlot = ((GameObject) player).lastId;
		int slot;
		if((slot = object.lastId) <= playerSlot) {
			return;
		}
		GameObject[] sprites = this.sprites;
		for(int i = playerSlot - 1; i >= 0; i--) {
			GameObject other;
			if(!(other = sprites[i]).active) {
				sprites[i] = object;
				object.lastId = i;
				other.lastId = slot;
				sprites[slot] = other;
				return;
			}
		}
		if(!sprites[playerSlot].active) {
			int oldSlot = object.lastId;
			GameObject other = sprites[playerSlot];
			sprites[playerSlot] = object;
			object.lastId = playerSlot;
			sprites[oldSlot] = other;
			other.lastId = oldSlot;
		}
	}

	private void moveToBack(GameObject object) {
		int slot;
		if((slot = object.lastId) == 0) {
			return;
		}
		GameObject[] sprites;
		if((sprites = this.sprites)[0].active) {
			// shift the active run up by one to free slot 0
			int i = 0;
			do {
				i++;
			} while(i < sprites.length && sprites[i].active && sprites[i] != object);
			GameObject free = sprites[i];
			for(; i > 0; i--) {
				sprites[i] = sprites[i - 1];
				((GameObject) sprites[i]).lastId = i;
			}
			sprites[0] = free;
			((GameObject) sprites[0]).lastId = 0;
			slot = object.lastId;
		}
		GameObject other = sprites[0];
		sprites[0] = object;
		object.lastId = 0;
		sprites[slot] = other;
		other.lastId = slot;
	}

	private void moveToFront(GameObject object) {
		GameObject[] sprites;
		int last = (sprites = this.sprites).length - 1;
		int slot;
		if((slot = object.lastId) == last) {
			return;
		}
		if(sprites[last].active) {
			// shift the active run down by one to free the last slot
			int i = last;
			while(--i >= 0 && sprites[i].active && sprites[i] != object) {}
			GameObject free = sprites[i];
			for(; i < last; i++) {
				sprites[i] = sprites[i + 1];
				((GameObject) sprites[i]).lastId = i;
			}
			sprites[last] = free;
			((GameObject) sprites[last]).lastId = last;
			slot = object.lastId;
		}
		GameObject other = sprites[last];
		sprites[last] = object;
		object.lastId = last;
		sprites[slot] = other;
		other.lastId = slot;
	}

	private void requestState(int pendingArg) {
		pendingState = 1;
		this.pendingArg = pendingArg;
		setState(2);
	}

	public final boolean isBelowBottom(int y) {
		if(y > boundBottom << 16) {
			return true;
		}
		return false;
	}

	public final boolean isPlayerLevel() {
		if(canvas.getLevel() == 2) {
			return true;
		}
		return false;
	}

	private boolean isBonusLevel() {
		if(canvas.getLevel() == 4) {
			return true;
		}
		return false;
	}

	public final boolean checkDanger() {
		return danger = canvas.getLevel() == 4 && prevLives < 4;
	}

	public final void addPendingHit() {
		hitPending++;
	}

	public final void registerHit(boolean resolved) {
		hitCount++;
		if(resolved) {
			hitPending--;
			if(hitPending < 0) {
				hitPending = 0;
			}
		}
		timerB = 0;
	}

	private void setCenterState(byte iconState) {
		this.iconState = iconState;
		centerTimer = 0;
	}

	public final void addBonusTime() {
		elapsed -= 10000;
		phase = -1;
		setCenterState((byte) 0);
		hudText = GameCanvas.formatTime((long) (timeLimitMs - elapsed));
	}

	private final void addLife() {
		cleared = false;
		hitCount = 0;
		hitPending = 0;
		gauge = 0;
		timerA = 0;
		timerB = 0;
	}

	public final void setLeftState(byte leftState) {
		this.leftState = leftState;
		leftTimer = 0;
	}

	private void setRightState(byte rightState) {
		this.rightState = rightState;
		rightTimer = 0;
	}

	private static void resetScores() {
		scoreTotal = 0;
		scoreRound = 0;
	}

	private void paintHud(Graphics graphics) {
		graphics.setColor(0);
		SpriteRenderer renderer;
		(renderer = GameCanvas.getRenderer()).drawFrame(graphics, 21, 0, 0, 0);
		int healthWidth = ((GameObject) player).energy * 90 / ((GameObject) player).health;
		graphics.setColor(65280);
		graphics.fillRect(19, 1, healthWidth, 4);
		// the score blinks while the flash energy runs
		if(flashTimer <= 0 || (flashTimer >> 8 & 1) == 0) {
			int score = scoreTotal + scoreRound;
			GameCanvas.drawString(new StringBuffer().append(score < 100 ? ": " : ":").append(score).toString(), 26, 9, 20);
		}
		if((hasSpecial && target.visible && (target.mode & 0xc000) == 0 ? 1 : 0) != 0) {
			renderer.drawFrame(graphics, 22, 0, 0, 0);
			int bossWidth = ((GameObject) target).energy * 60 / ((GameObject) target).health;
			graphics.setColor(65280);
			graphics.fillRect(109 - bossWidth, 11, bossWidth, 4);
			if(rightState != -1 && (rightTimer / 125 & 1) == 0) {
				switch(rightState) {
					case 0:
						graphics.setColor(16711680);
						graphics.drawRect(49, 11, 59, 3);
						break;
					case 1:
						graphics.setColor(16751616);
						graphics.drawRect(109 - bossWidth, 11, bossWidth - 1, 3);
						break;
					default:
						break;
				}
			}
		}
		if(leftState != -1 && (leftTimer / 125 & 1) == 0) {
			switch(leftState) {
				case 0:
					graphics.setColor(16711680);
					graphics.drawRect(19, 1, 89, 3);
					break;
				case 1:
					graphics.setColor(16751616);
					graphics.drawRect(19, 1, 89, 3);
					break;
				default:
					break;
			}
		}
		if(hasPowerup) {
			graphics.setColor(0);
			graphics.fillRect(110, 1, 17, 16);
			CharCodec.drawText(hudText, 119, 7, 17);
			graphics.setColor(65280);
			graphics.drawRect(110, 1, 17, 16);
			if(iconState != -1 && (centerTimer / 250 & 1) == 0) {
				switch(iconState) {
					case 0:
						graphics.setColor(16776960);
						graphics.drawRect(110, 1, 17, 16);
						break;
					case 1:
						graphics.setColor(16711680);
						graphics.drawRect(110, 1, 17, 16);
						break;
					default:
						break;
				}
			}
		}
		if(isPlayerLevel()) {
			paintGauge(graphics);
			return;
		}
		if(isBonusLevel()) {
			paintItems(graphics);
			return;
		}
		if(isBossCharging()) {
			graphics.setColor(0);
			graphics.fillRect(0, ((Displayable) canvas).getHeight() - 15, ((Displayable) canvas).getWidth(), 15);
			int iconY;
			int barY = (iconY = ((Displayable) canvas).getHeight() - 15 + 4) + 2;
			int barWidth = ((Displayable) canvas).getWidth() - 40 - 13 - 4;
			GameCanvas.getRenderer().drawFrame(graphics, 23, 0, 20, iconY);
			Character player;
			int filled = ((player = this.player).isExhausted() ? player.maxHits : player.hitCount) * barWidth / this.player.maxHits;
			graphics.setColor(10027212);
			graphics.fillRect(34, barY, barWidth, 4);
			graphics.setColor(128, 128, 128);
			graphics.drawRect(33, barY - 1, barWidth + 1, 5);
			graphics.setColor(255, 50, 0);
			graphics.fillRect(34, barY, filled, 4);
		}
	}

	private void paintItems(Graphics graphics) {
		int top = ((Displayable) this.canvas).getHeight() - 15 + 2;
		Displayable display = this.canvas;
		graphics.setColor(0);
		graphics.fillRect(0, display.getHeight() - 15, display.getWidth(), 15);
		SpriteRenderer renderer;
		(renderer = GameCanvas.getRenderer()).setPaletteColor(graphics, 3);
		for(int i = 0; i < 6; i++) {
			graphics.drawRect(22 + i * 13, top, 13, 13);
			if(i < prevLives) {
				renderer.drawFrame(graphics, 24, 0, 22 + i * 13, top);
			}
		}
		// blink the slot of the item just collected
		if(hintTimer < 2000 && (hintTimer / 250 & 1) == 0) {
			renderer.setPaletteColor(graphics, 19);
			graphics.fillRect(24 + (prevLives - 1) * 13, top + 2, 10, 10);
		}
	}

	private void paintGauge(Graphics graphics) {
		int top = ((Displayable) canvas).getHeight() - 16;
		int frameWidth = ((Displayable) canvas).getWidth() - 37;
		int barWidth = frameWidth - 2;
		int innerWidth = barWidth - 2;
		int segment = (barWidth - 4) / 3;
		int filled = gauge * innerWidth / 10000;
		int blink = timerA < 5000 && (timerA / 625 & 1) == 0 || gauge > 0 && (gauge / 625 & 1) == 0 ? 1 : 0;
		graphics.setColor(0);
		graphics.fillRect(16, top + 3, frameWidth, 10);
		graphics.fillRect(0, top, 16, 16);
		graphics.setColor(4473924);
		graphics.fillRect(17, top + 9, barWidth, 5);
		graphics.setColor(2631720);
		graphics.fillRect(18, top + 10, innerWidth, 4);
		for(int i = 1; i <= 3; i++) {
			if(i <= hitCount) {
				if(i == hitCount && timerB < 3000 && (timerB / 625 & 1) == 0) {
					graphics.setColor(8421504);
				}else {
					graphics.setColor(16724480);
				}
			}else {
				graphics.setColor(8421504);
			}
			graphics.fillRect(17 + (i - 1) * (segment + 2), top + 4, segment, 4);
		}
		if(blink != 0) {
			graphics.setColor(4408131);
		}else {
			graphics.setColor(6250335);
		}
		graphics.drawRect(1, top + 1, 13, 13);
		graphics.drawRect(17, top + 9, innerWidth + 1, 5);
		if(timerA < 5000 && blink != 0 || gauge != 0 || timerA >= 5000) {
			graphics.setColor(16776960);
			graphics.fillRect(18, top + 10, innerWidth, 4);
			if(blink != 0) {
				graphics.setColor(16776960);
			}else {
				graphics.setColor(16724480);
			}
			graphics.fillRect(7, top + 3, 3, 7);
			graphics.fillRect(7, top + 11, 3, 2);
			graphics.setColor(16724480);
			graphics.fillRect(18, top + 10, filled, 4);
		}
	}

	private void showHints() {
		paused = true;
		if(keyIcons == null) {
			short[] menu = GameCanvas.newMenu(10);
			GameCanvas.initMenu(menu, 38);
			GameCanvas.addMenuItem(menu, 40);
			GameCanvas.addMenuItem(menu, 41);
			GameCanvas.addMenuItem(menu, 21);
			GameCanvas.addMenuItem(menu, 22);
			GameCanvas.addMenuItem(menu, 42);
			keyIcons = menu;
		}
		updateSoftKeys();
	}

	private void hideHints() {
		paused = false;
		queuedState = 6;
		updateSoftKeys();
	}

	public final void collectItem() {
		prevLives++;
		hintTimer = 0;
	}
}

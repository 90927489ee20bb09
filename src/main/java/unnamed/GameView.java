/*
 * Runs one level of the game on a MIDP canvas. update and paint first load the level a step at a
 * time behind a progress bar, then drive a small state machine covering play, the pause menu and
 * its dialogs, the help and options screens, and scripted text sequences framed by sliding black
 * bars. setState only queues a state and refreshes the soft keys; applyState commits it at the
 * start of the next update, or at once where a caller invokes it directly. All game objects share
 * one 48-entry draw list whose index is the paint order; it is built at load from the 18-entry
 * unit pool followed by the 30-entry effect pool, and later moves reorder it. During play, objects
 * register attack boxes through addHitBox, update resolves them against hittable objects before
 * the objects move, and the camera then eases toward a point ahead of the player inside the
 * current section's bounds.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scores, hit totals, the retry count and the current section index are static, so they are shared
 * by every instance; start resets the first three.
 */
public final class GameView {
	private final int screenWidth;
	private final int screenHeight;
	/**
	 * Half the play-area width, used both to centre the camera horizontally and as the horizontal
	 * clamp margin in setCamera.
	 */
	private final int halfScreenWidth;
	/**
	 * Screen row on which the camera centre is drawn, three quarters of the way down the play
	 * area; with a 160-pixel canvas, screenHeight is 145 and focusY is 36 * 3 = 108.
	 */
	private final int focusY;
	/**
	 * Vertical clamp margins for setCamera: the camera centre keeps spaceAbove pixels of section
	 * above it and spaceBelow pixels below it.
	 */
	private static int spaceAbove;
	private static int spaceBelow;
	/**
	 * One row per level, indexed by canvas.getLevel(): [0] title text id, [1] tile image id, [2]
	 * map id, [3] and [4] OR-ed into the mask that picks resource-table images, [5] description
	 * text id, [6] command resource id.
	 */
	private static int[][] levels = {{73, 0, 18, 81864, 4, 79, 55789}, {74, 0, 19, 72648, 4, 80, 63917}, {75, 0, 20, 68552, 4, 81, 53676}, {76, 0, 21, 203720, 4, 82, 64429}, {77, 0, 22, 217032, 4, 83, 63468}, {78, 0, 23, 197472, 4, 84, 49807}};
	/**
	 * Level time limit in seconds, 180 on levels 0 and 4 and -1 elsewhere; initSection multiplies
	 * it by 1000 when no time is carried over.
	 */
	private static short timeLimit;
	/**
	 * Committed state: 1 level card, 2 hand-off to the canvas, 4 dialog, 5 section retry, 6 play,
	 * 7 scripted text, 8 level end, 9 info text, 10 help, 11 options.
	 */
	private int state = 0;
	/**
	 * Mode and argument that canvas.setMode receives when state 2 is applied; requestState always
	 * sets the mode to 1.
	 */
	private int pendingState = 0;
	private int pendingArg = 0;
	/**
	 * Clock text shown in the HUD, reformatted from timeLimitMs - elapsed whenever the clock runs.
	 */
	private static TextBuffer hudText = null;
	private boolean timeUp = false;
	/**
	 * Incremented by every enterSection; start sets it to -1 so the call made at the end of
	 * loading brings it to 0.
	 */
	public static int retryCount = 0;
	private boolean alarmRaised = false;
	/**
	 * Hits taken in the current attempt; level 2 fails once this exceeds 3.
	 */
	private int hitCount;
	public static int hitTotal;
	/**
	 * Hits still pending; while above zero the alarm gauge fills at dt * hitPending per frame.
	 */
	private int hitPending;
	/**
	 * Alarm gauge in the range 0..10000; reaching the top sets alarmRaised.
	 */
	private int gauge;
	private int gaugeTimer;
	private int lastHitTimer;
	/**
	 * Loading progress in percent; 100 means everything is loaded and the card waits for a key.
	 */
	private int loadStep = 0;
	private boolean loaded = false;
	private Image tileImage;
	private int loadIndex = 0;
	/**
	 * State waiting to be committed by applyState; 0 means nothing is queued.
	 */
	private int queuedState = 0;
	/**
	 * Camera centre in 16.16 fixed-point world coordinates; the pixel value is cameraX >> 16.
	 */
	private int cameraX;
	private int cameraY;
	private int targetX;
	private int targetY;
	/**
	 * Camera velocity in 16.16 units per millisecond, capped at 13107 horizontally and 26214
	 * vertically in updateCamera.
	 */
	private int velX;
	private int velY;
	private int lastVelX;
	private int lastVelY;
	/**
	 * Number of attack boxes registered since the last resolution; at most 12 fit.
	 */
	private int hitBoxCount;
	/**
	 * Six ints per box: left, top, right, bottom, flags, action; 72 = 12 * 6.
	 */
	private int[] hitBoxes;
	private GameObject[] hitOwners;
	/**
	 * Bar animation: transitionPos runs from 0 to transitionLen milliseconds while the bar height
	 * moves from transitionBase toward transitionTarget.
	 */
	private int transitionPos;
	private boolean transitioning;
	private int transitionTarget;
	private int transitionLen;
	private int transitionBase;
	/**
	 * Strobe counter 0..31, stepped every 100 ms while the boss is in mode 16384.
	 */
	private int animTick;
	private int animAccum;
	/**
	 * Text ids of each level's intro sequence; level 3's list is empty, so startIntro never opens
	 * a sequence there.
	 */
	private static final int[][] introTexts = {{85, 86, 87, 88}, {89, 90}, {91, 92, 62, 63}, new int[0], {93, 94}, {95, 96, 97, 98, 99}};
	private static final int[][] outroTexts = {{100}, {101}, {102}, {103, 104, 105, 106, 107}, {108}, {109, 110, 111}};
	private static final int[] endingTexts = {120, 121, 122};
	/**
	 * Milliseconds since the section bounds last changed; below 1000, setCamera blends from the
	 * previous section's bounds.
	 */
	private int blendTime;
	/**
	 * Index of the active section in map.sections, which holds 10 shorts per section.
	 */
	private static int currentSection;
	/**
	 * HUD warning selectors: -1 is idle, 0 and 1 draw differently coloured frames that blink while
	 * their timer runs.
	 */
	private byte leftState;
	private byte rightState;
	private byte clockState;
	private byte clockPhase;
	private boolean hasBoss;
	private boolean hasClock;
	/**
	 * Milliseconds counted by the level clock; remainingTime carries the unused time of a finished
	 * section into the next one, with 0 meaning a full limit.
	 */
	private int elapsed;
	private int remainingTime;
	private int leftTimer;
	private int rightTimer;
	private int clockTimer;
	private int flashTimer;
	private int timeLimitMs;
	public static int scoreTotal;
	public static int scoreRound;
	/**
	 * Items held when the section began; initSection restores itemsCollected from it, so a retried
	 * section loses items gathered in the failed attempt.
	 */
	private byte savedItems;
	private byte itemsCollected;
	private boolean missingItems;
	private boolean paused;
	private int itemBlinkTimer = 0;
	/**
	 * Dialog actions for the two soft keys: 0 leaves the level, 1 restarts it, 2 retries the
	 * section or resumes play.
	 */
	private byte leftAction;
	private byte rightAction;
	/**
	 * Paging state for the text sequence: pages of 3 lines, or 8 for the ending, shown for
	 * pageTimer milliseconds each.
	 */
	private byte pageCount = 0;
	private byte lineCount = 0;
	private byte subState = 0;
	private byte pageIndex = 0;
	private byte menuKind = 0;
	private byte textCount = 0;
	private byte textIndex = 0;
	private long pageTimer = 0L;
	/**
	 * World point in 16.16 the camera aims at while a message sequence (menuKind 2) is shown.
	 */
	private int messageX = 0;
	private int messageY = 0;
	/**
	 * Current section bounds in world pixels, copied from map.sections by initSection.
	 */
	public int boundLeft = 0;
	public int boundRight = 0;
	public int boundTop = 0;
	public int boundBottom = 0;
	private short[] pauseMenu;
	private short dialogTitle;
	private short dialogText;
	private short[] helpMenu;
	private short[] optionsMenu;
	public TileMap map = null;
	public Character player;
	public Player boss;
	public Sprite[] units;
	/**
	 * Draw list: every object in paint order, units and effects mixed; each object's drawSlot must
	 * equal its index here.
	 */
	private GameObject[] sprites;
	public Guard[] effects;
	private GameCanvas canvas;

	public static final int levelCount() {
		return levels.length;
	}

	/**
	 * The bottom 15 pixels of the canvas are left out of the play area for the soft-key strip that
	 * paint draws there.
	 */
	public GameView(GameCanvas canvas, int startLevel) {
		this.canvas = canvas;
		loaded = false;
		screenHeight = ((Displayable) canvas).getHeight() - 15;
		screenWidth = ((Displayable) canvas).getWidth();
		focusY = (screenHeight >> 2) * 3;
		spaceAbove = focusY;
		spaceBelow = screenHeight >> 2;
		halfScreenWidth = screenWidth >> 1;
		itemsCollected = 0;
		missingItems = false;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	/**
	 * Queues and commits state 1 at once so the level card is active before the first update; the
	 * actual loading is spread across later update calls.
	 */
	public final void start() {
		GameCanvas.gcPause();
		loadStep = 0;
		// Fixed capacity of 12 boxes at six ints each, matching the limit in addHitBox.
		hitBoxes = new int[72];
		hitOwners = new GameObject[12];
		setState(1);
		applyState();
		retryCount = -1;
		hitTotal = 0;
		resetScores();
		GameCanvas.gcPause();
	}

	/**
	 * Only live play that is not already paused can be paused.
	 */
	public final void pause() {
		if(state == 6 && !paused) {
			showPauseMenu();
		}
	}

	/**
	 * Drops the tile image and map so their memory can be reclaimed before the canvas releases its
	 * resources.
	 */
	public final void release() {
		GameCanvas.stopSounds();
		tileImage = null;
		map = null;
		canvas.releaseResources(-4);
	}

	public final void paint(Graphics graphics) {
		// Until the level has been started, the level card is drawn instead of the game: title,
		// wrapped description, and either a progress bar or, once loadStep is 100, the soft-key
		// bar that lets the player continue.
		if(!loaded) {
			SpriteRenderer renderer = GameCanvas.getRenderer();
			graphics.setColor(0);
			graphics.fillRect(0, 0, ((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
			int[] row;
			int titleId = (row = levels[canvas.getLevel()])[0];
			int descriptionId = row[5];
			int width = ((Displayable) canvas).getWidth();
			int height = ((Displayable) canvas).getHeight();
			int barWidth = width;
			int textWidth = width - 20;
			int barLeft = width - barWidth >> 1;
			int barY = height - 30 + 10;
			int lineY = height - 30;
			renderer.setPaletteColor(graphics, 8);
			graphics.fillRect(0, 5, ((Displayable) canvas).getWidth(), 10);
			GameCanvas.drawTextId(titleId, canvas.halfWidth(), 10, 3);
			canvas.wrapText(descriptionId, textWidth);
			GameCanvas.drawWrapped(barLeft + 10, 20, 20);
			graphics.drawLine(0, lineY, width, lineY);
			if(loadStep == 100) {
				canvas.drawSoftKeyBar(graphics, false);
				return;
			}
			GameCanvas.drawTextId(7, width >> 1, barY + 5, 17);
			// For example, loadStep 50 on a 128-pixel-wide canvas fills 50 * 128 / 100 = 64
			// pixels.
			int filled = loadStep * barWidth / 100;
			graphics.setColor(8421504);
			graphics.drawLine(barLeft, barY + 1, barLeft + barWidth, barY + 1);
			graphics.setColor(9633792);
			graphics.fillRect(barLeft, barY, filled, 3);
			return;
		}
		switch(state) {
			case 4:
				paintBackground(graphics);
				GameCanvas.drawDialogTitled(graphics, dialogTitle);
				canvas.drawSoftKeyBar(graphics, true);
				return;
			case 6:
				paintMap(graphics);
				if(hasBoss && !paused && boss != null && boss.mode == 16384) {
					// flashing screen while the boss is in this mode
					if((animTick & 1) == 0) {
						// animTick runs 0..31 and only even ticks fill the screen, so the overlay
						// strobes; remainders 0-3, 4-7 and 8-9 modulo 10 pick the three colours.
						if(animTick % 10 < 4) {
							graphics.setColor(7004671);
						}else if(animTick % 10 < 8) {
							graphics.setColor(39321);
						}else {
							graphics.setColor(39423);
						}
						graphics.fillRect(0, 0, ((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
					}
				}
				paintSprites(graphics);
				paintHud(graphics);
				if(paused) {
					canvas.drawMenuFilled(graphics, pauseMenu);
				}
				canvas.drawSoftKeyBar(graphics, paused);
				return;
			case 7: {
				int flags;
				int drawX;
				// The clip is widened first because the soft-key strip at the end of this case
				// narrows it.
				graphics.setClip(0, 0, ((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
				paintMap(graphics);
				SpriteRenderer renderer = GameCanvas.getRenderer();
				// The ending sequence (menuKind 3) shows only the map and the bars; the others
				// draw the sprites, which in state 7 leave out the player and type -20 objects,
				// and then the player last so it sits on top.
				if(menuKind != 3) {
					paintSprites(graphics);
					int levelId = canvas.getLevel();
					// In level 4's intro and the outros of levels 3 and 5, frame 53 is drawn at
					// the screen edge away from the player, and the player is turned toward it
					// (direction 1 leads left in updateTarget, 2 right).
					if((menuKind == 0 && levelId == 4) || (menuKind == 1 && (levelId == 3 || levelId == 5))) {
						int screenX = cameraScreenX() + (player.posX >> 16);
						int drawY = cameraScreenY() + (player.posY >> 16) - 3;
						if(screenX < halfScreenWidth) {
							player.direction = 2;
							drawX = screenWidth - 20;
							flags = 2;
						}else {
							player.direction = 1;
							drawX = 20;
							flags = 8;
						}
						renderer.drawCommands(graphics, 53, 0, drawX, drawY, flags);
					}
					player.render(graphics);
				}
				switch(subState) {
					case 0:
					case 1:
					case 3:
					case 4:
					case 5: {
						if(transitioning) {
							paintTransition(graphics);
						}
						break;
					}
					case 2: {
						paintTransition(graphics);
						int textOffsetY = (CharCodec.getFontHeight() >> 1) - 1;
						int lines;
						// lines on the current page: a full page of 3, or the remainder on the last one
						int pageLines = (lines = pageIndex < pageCount - 1 ? 3 : GameCanvas.getLineCount() % 3) == 0 ? 3 : lines;
						// Messages are drawn at half width near the top, the ending at mid-screen
						// eight lines to a page, and other text from x 10; the third argument
						// differs for each.
						if(menuKind == 2) {
							GameCanvas.drawWrappedLines(canvas.halfWidth(), textOffsetY + 18, 3, pageIndex * 3, pageLines);
							break;
						}
						if(menuKind == 3) {
							int textY = 0 + (screenHeight >> 1) + textOffsetY;
							int centerX = canvas.halfWidth();
							int endLines;
							// For example, 19 ending lines give 3 pages: two of 8 lines, then 19 %
							// 8 = 3; a count that divides evenly gives a full last page.
							int endPageLines = (endLines = pageIndex < pageCount - 1 ? 8 : GameCanvas.getLineCount() % 8) == 0 ? 8 : endLines;
							GameCanvas.drawWrappedLines(centerX, textY, 3, pageIndex << 3, endPageLines);
							break;
						}
						GameCanvas.drawWrappedLines(10, textOffsetY + 18, 6, pageIndex * 3, pageLines);
						break;
					}
					default:
						break;
				}
				// The soft-key strip below the play area is repainted every frame, because the map
				// and bars may have drawn into it.
				graphics.setClip(0, ((Displayable) canvas).getHeight() - 15, ((Displayable) canvas).getWidth(), 15);
				graphics.setColor(0);
				graphics.fillRect(0, ((Displayable) canvas).getHeight() - 15, ((Displayable) canvas).getWidth(), 15);
				canvas.drawSoftKeys(graphics);
				graphics.setClip(0, 0, ((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
				return;
			}
			case 9:
				paintBackground(graphics);
				canvas.drawSoftKeyBar(graphics, false);
				canvas.drawInfoText(graphics);
				return;
			case 10:
				paintBackground(graphics);
				canvas.drawMenuFilled(graphics, helpMenu);
				canvas.drawSoftKeyBar(graphics, false);
				return;
			case 11:
				paintBackground(graphics);
				canvas.drawOptionsMenu(graphics, optionsMenu, true, true);
				canvas.drawSoftKeyBar(graphics, false);
				return;
		}
	}

	private void paintBackground(Graphics graphics) {
		paintMap(graphics);
		paintSprites(graphics);
		paintHud(graphics);
	}

	/**
	 * Paints the draw list in index order, so lower slots appear behind higher ones; objects whose
	 * 16.16 position lies more than two screen widths or two screen heights from the camera centre
	 * are skipped.
	 */
	private void paintSprites(Graphics graphics) {
		int length = sprites.length;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// Clipped to the play area so sprites never cover the soft-key strip; the caller's clip is
		// restored at the end.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for(int index = 0; index < length; ++index) {
			GameObject object = sprites[index];
			if((state != 7 || object != player && object.typeCode != -20) && object.active && object.visible) {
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

	private void paintMap(Graphics graphics) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// The map cursor is the world position of the view's top-left corner: camera centre minus
		// half the width and minus focusY.
		map.cursorX = cameraX - (halfScreenWidth << 16);
		map.cursorY = cameraY - (focusY << 16);
		int mapClipX = graphics.getClipX();
		int mapClipY = graphics.getClipY();
		int mapClipWidth = graphics.getClipWidth();
		int mapClipHeight = graphics.getClipHeight();
		int mapX = map.cursorX >> 16;
		int mapY = map.cursorY >> 16;
		// Without a buffer, the map is drawn straight to the screen with the clip clamped to the
		// view size.
		if(!map.visible) {
			int cx = mapClipX;
			int cy = mapClipY;
			int cw = mapClipWidth;
			int ch = mapClipHeight;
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
			map.draw(graphics, mapX, mapY, cx, cy, cw, ch);
		}else {
			Graphics buf = map.graphics;
			int dx = mapX - map.viewX;
			int dy = mapY - map.viewY;
			// the buffer wraps around its origin; only the newly exposed strips are redrawn
			if(map.animated || Math.abs(dx) > map.viewWidth || Math.abs(dy) > map.viewHeight) {
				map.animated = false;
				map.draw(buf, mapX, mapY, 0, 0, map.viewWidth, map.viewHeight);
				map.originX = 0;
				map.originY = 0;
			}else {
				// For example, with viewWidth 128, originX 100 and dx 40, newOx is 140, so buffer
				// columns 100..127 and then 0..11 are redrawn, each split in two at originY
				// because rows wrap too, and originX becomes 12.
				int newOx = map.originX + dx;
				if(dx > 0) {
					int edgeX = mapX + map.viewWidth - dx;
					if(newOx > map.viewWidth) {
						map.draw(buf, edgeX, map.viewY, map.originX, map.originY, map.viewWidth - map.originX, map.viewHeight - map.originY);
						map.draw(buf, edgeX, map.viewY + map.viewHeight - map.originY, map.originX, 0, map.viewWidth - map.originX, map.originY);
						int edgeX2 = edgeX + (map.viewWidth - map.originX);
						map.draw(buf, edgeX2, map.viewY, 0, map.originY, newOx - map.viewWidth, map.viewHeight - map.originY);
						map.draw(buf, edgeX2, map.viewY + map.viewHeight - map.originY, 0, 0, newOx - map.viewWidth, map.originY);
						newOx -= map.viewWidth;
					}else {
						map.draw(buf, edgeX, map.viewY, map.originX, map.originY, dx, map.viewHeight - map.originY);
						map.draw(buf, edgeX, map.viewY + map.viewHeight - map.originY, map.originX, 0, dx, map.originY);
					}
				}else if(dx < 0) {
					if(newOx < 0) {
						int edgeX = map.viewX - map.originX;
						map.draw(buf, edgeX, map.viewY, 0, map.originY, map.originX, map.viewHeight - map.originY);
						map.draw(buf, edgeX, map.viewY + map.viewHeight - map.originY, 0, 0, map.originX, map.originY);
						int edgeX2 = edgeX + newOx;
						map.draw(buf, edgeX2, map.viewY, map.viewWidth + newOx, map.originY, -newOx, map.viewHeight - map.originY);
						map.draw(buf, edgeX2, map.viewY + map.viewHeight - map.originY, map.viewWidth + newOx, 0, -newOx, map.originY);
						newOx = map.viewWidth + newOx;
					}else {
						map.draw(buf, mapX, map.viewY, newOx, map.originY, -dx, map.viewHeight - map.originY);
						map.draw(buf, mapX, map.viewY + map.viewHeight - map.originY, newOx, 0, -dx, map.originY);
					}
				}
				// originX is updated before the vertical pass, so the row strips are split at the
				// new column origin.
				map.originX = newOx;
				int newOy = map.originY + dy;
				if(dy > 0) {
					int edgeY = mapY + map.viewHeight - dy;
					if(newOy > map.viewHeight) {
						map.draw(buf, mapX, edgeY, map.originX, map.originY, map.viewWidth - map.originX, map.viewHeight - map.originY);
						map.draw(buf, mapX + map.viewWidth - map.originX, edgeY, 0, map.originY, map.originX, map.viewHeight - map.originY);
						int edgeY2 = edgeY + (map.viewHeight - map.originY);
						map.draw(buf, mapX, edgeY2, map.originX, 0, map.viewWidth - map.originX, newOy - map.viewHeight);
						map.draw(buf, mapX + map.viewWidth - map.originX, edgeY2, 0, 0, map.originX, newOy - map.viewHeight);
						newOy -= map.viewHeight;
					}else {
						map.draw(buf, mapX, edgeY, map.originX, map.originY, map.viewWidth - map.originX, dy);
						map.draw(buf, mapX + map.viewWidth - map.originX, edgeY, 0, map.originY, map.originX, dy);
					}
				}else if(dy < 0) {
					if(newOy < 0) {
						int edgeY = map.viewY - map.originY;
						map.draw(buf, mapX, edgeY, map.originX, 0, map.viewWidth - map.originX, map.originY);
						map.draw(buf, mapX + map.viewWidth - map.originX, edgeY, 0, 0, map.originX, map.originY);
						int edgeY2 = edgeY + newOy;
						map.draw(buf, mapX, edgeY2, map.originX, map.viewHeight + newOy, map.viewWidth - map.originX, -newOy);
						map.draw(buf, mapX + map.viewWidth - map.originX, edgeY2, 0, map.viewHeight + newOy, map.originX, -newOy);
						newOy = map.viewHeight + newOy;
					}else {
						map.draw(buf, mapX, mapY, map.originX, newOy, map.viewWidth - map.originX, -dy);
						map.draw(buf, mapX + map.viewWidth - map.originX, mapY, 0, newOy, map.originX, -dy);
					}
				}
				map.originY = newOy;
			}
			// The four drawRegion calls put the wrapped buffer back in screen order: the part
			// right of and below the origin goes to the top-left and the wrapped parts fill in
			// after it; anchor 20 is TOP | LEFT.
			int srcW = map.viewWidth - map.originX;
			int srcH = map.viewHeight - map.originY;
			buf.setClip(0, 0, map.viewWidth, map.viewHeight);
			graphics.drawRegion(map.image, map.originX, map.originY, srcW, srcH, 0, 0, 0, 20);
			graphics.drawRegion(map.image, 0, map.originY, map.originX, srcH, 0, srcW, 0, 20);
			graphics.drawRegion(map.image, map.originX, 0, srcW, map.originY, 0, 0, srcH, 20);
			graphics.drawRegion(map.image, 0, 0, map.originX, map.originY, 0, srcW, srcH, 20);
			// Remembered so the next frame's dx and dy are measured from this position.
			map.viewX = mapX;
			map.viewY = mapY;
		}
		graphics.setClip(mapClipX, mapClipY, mapClipWidth, mapClipHeight);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void onKey(int keyState, int keyCode) {
		// While paused, keys go to whichever paused screen is active; the unpaused switch further
		// down handles the level card, dialogs, play and text sequences.
		if(paused) {
			if(state == 9) {
				if(keyCode == 4) {
					GameCanvas.clearSoftKey();
					setState(10);
					return;
				}
				// Any other key scrolls the info text; the back soft key (4) returns to the help
				// list.
				canvas.scrollText(keyState);
				return;
			}
			if(state == 10) {
				// Selection is keyCode 16 or any of the bits in 4128; both help entries open info
				// text, then state 9 shows it.
				if(keyCode == 16 || (keyState & 4128) != 0) {
					GameCanvas.clearSoftKey();
					GameCanvas.clearKeys(4128);
					switch(GameCanvas.getSelectedItem(helpMenu)) {
						case 24:
							canvas.showInfoText(28, 24);
							break;
						case 25:
							canvas.showInfoText(27, 25);
							break;
					}
					setState(9);
				}else if(keyCode == 4) {
					GameCanvas.clearSoftKey();
					setState(6);
				}
				// Movement is still read after a selection in the same call; the bits in 8196 move
				// up and those in 16640 move down.
				if((keyState & 8196) != 0) {
					GameCanvas.clearKeys(8196);
					GameCanvas.selectPrevious(helpMenu);
				}
				if((keyState & 16640) != 0) {
					GameCanvas.clearKeys(16640);
					GameCanvas.selectNext(helpMenu);
					return;
				}
			}else if(state == 11) {
				if(keyCode == 16 || (keyState & 4128) != 0) {
					GameCanvas.clearSoftKey();
					GameCanvas.clearKeys(4128);
					switch(GameCanvas.getSelectedItem(optionsMenu)) {
						// Entry 43 toggles sound and plays sound 8 once it is on, 44 toggles
						// vibration and pulses it for 150 ms, and 46 toggles hints.
						case 43:
							SpriteRenderer.setSoundEnabled(!SpriteRenderer.isSoundEnabled());
							if(!SpriteRenderer.isSoundEnabled()) {
								GameCanvas.stopSounds();
								break;
							}
							canvas.playSound(8, 1);
							break;
						case 44:
							canvas.setVibrate(!canvas.isVibrate());
							canvas.vibrateFor(150);
							break;
						case 46:
							canvas.setHintsOn(!canvas.isHintsOn());
							break;
					}
				}else if(keyCode == 4) {
					GameCanvas.clearSoftKey();
					setState(6);
				}
				if((keyState & 8196) != 0) {
					GameCanvas.clearKeys(8196);
					GameCanvas.selectPrevious(optionsMenu);
				}
				if((keyState & 16640) != 0) {
					GameCanvas.clearKeys(16640);
					GameCanvas.selectNext(optionsMenu);
					return;
				}
			}else if(state == 4) {
				// keyCode 256 takes leftAction; keyCode 128 or the select bits take rightAction.
				if(keyCode == 256 || keyCode == 128 || (keyState & 4128) != 0) {
					byte action = keyCode == 256 ? leftAction : rightAction;
					GameCanvas.clearSoftKey();
					GameCanvas.clearKeys(4128);
					switch(action) {
						case 0:
							requestState(-1);
							return;
						case 1: {
							hidePauseMenu();
							resetLevel();
							startIntro();
							return;
						}
						// Each failure condition (player in mode 32768 and hidden, time up on a
						// timed level, alarm or more than 3 hits on level 2, missing items)
						// restarts the current section through state 5 and clears those flags;
						// otherwise the dialog closes back into play.
						case 2:
							if(player.mode == 32768 && !player.visible) {
								setState(5);
								timeUp = false;
								resetAlarm();
								missingItems = false;
								return;
							}
							if(isTimedLevel() && timeUp) {
								setState(5);
								timeUp = false;
								resetAlarm();
								missingItems = false;
								return;
							}
							if(canvas.getLevel() == 2 && (alarmRaised || hitCount > 3)) {
								setState(5);
								timeUp = false;
								resetAlarm();
								missingItems = false;
								return;
							}
							if(missingItems) {
								setState(5);
								timeUp = false;
								resetAlarm();
								missingItems = false;
								return;
							}
							setState(6);
							hidePauseMenu();
							return;
					}
				}
			}else if(keyCode == 4) {
				GameCanvas.clearSoftKey();
				hidePauseMenu();
				return;
			}else if(keyCode == 16 || (keyState & 4128) != 0) {
				GameCanvas.clearSoftKey();
				GameCanvas.clearKeys(4128);
				// Entries: 21 options, 22 help, 40 resume, 41 a restart dialog (left retries or
				// resumes, right restarts the level), 42 a quit dialog (left retries or resumes,
				// right leaves).
				switch(GameCanvas.getSelectedItem(pauseMenu)) {
					case 21:
						setState(11);
						return;
					case 22:
						setState(10);
						return;
					case 40:
						hidePauseMenu();
						return;
					case 41:
						setState(4);
						leftAction = 2;
						rightAction = 1;
						dialogTitle = 41;
						dialogText = 36;
						return;
					case 42:
						setState(4);
						leftAction = 2;
						rightAction = 0;
						dialogTitle = 32;
						dialogText = 37;
						return;
				}
			}else if((keyState & 8196) != 0) {
				GameCanvas.clearKeys(8196);
				GameCanvas.selectPrevious(pauseMenu);
				return;
			}else if((keyState & 16640) != 0) {
				GameCanvas.clearKeys(16640);
				GameCanvas.selectNext(pauseMenu);
				return;
			}
			return;
		}
		switch(state) {
			case 1:
				canvas.handleScrollKeys(keyState);
				// The level card is dismissed once loading is complete, by the select bits or
				// keyCode 2: the view becomes loaded and either the intro sequence or play begins.
				if(loadStep == 100 && ((keyState & 4128) != 0 || keyCode == 2)) {
					loaded = true;
					if(!startIntro()) {
						setState(6);
					}
				}
				// Input is cleared on every call so a key pressed on the card does not carry into
				// play.
				GameCanvas.clearSoftKey();
				GameCanvas.resetKeyState();
				return;
			case 4:
				if(keyCode == 256 || keyCode == 128 || (keyState & 4128) != 0) {
					byte action = keyCode == 256 ? leftAction : rightAction;
					GameCanvas.clearSoftKey();
					GameCanvas.clearKeys(4128);
					switch(action) {
						case 0:
							requestState(-1);
							return;
						case 1: {
							hidePauseMenu();
							resetLevel();
							startIntro();
							return;
						}
						case 2:
							if(player.mode == 32768 && !player.visible) {
								setState(5);
								timeUp = false;
								resetAlarm();
								missingItems = false;
								return;
							}
							if(isTimedLevel() && timeUp) {
								setState(5);
								timeUp = false;
								resetAlarm();
								missingItems = false;
								return;
							}
							if(canvas.getLevel() == 2 && (alarmRaised || hitCount > 3)) {
								setState(5);
								timeUp = false;
								resetAlarm();
								missingItems = false;
								return;
							}
							if(missingItems) {
								setState(5);
								timeUp = false;
								resetAlarm();
								missingItems = false;
								return;
							}
							setState(6);
							hidePauseMenu();
							return;
					}
				}
				return;
			case 6:
				// Keys 4 and 1 open the pause menu; key 64 is dropped, and on level 2 all input is
				// dropped once the alarm is up or more than 3 hits were taken, until the failure
				// dialog appears.
				if(keyCode != 4 && keyCode != 1) {
					if(keyCode != 64 && (!isAlarmLevel() || (!alarmRaised && hitCount <= 3))) {
						player.onKeyEvent(keyState);
						return;
					}
					return;
				}
				GameCanvas.clearSoftKey();
				showPauseMenu();
				GameCanvas.resetSelection(pauseMenu);
				return;
			case 7:
				// The skip key jumps past the whole sequence: a full page timer plus pageIndex
				// past the end makes the next update end the sequence; level 0's intro instead
				// lands on its last page with 299 ms left on the timer.
				if(keyCode == 4096) {
					if(subState == 2) {
						pageTimer = menuKind == 3 ? 8000L : 4000L;
						if(menuKind == 0 && canvas.getLevel() == 0) {
							pageIndex = (byte)(pageCount - 1);
							textIndex = (byte)(textCount - 1);
							pageTimer -= 299L;
						}else {
							pageIndex = pageCount;
							textIndex = textCount;
						}
					}
				}else if((keyCode == 2 || (keyState & 4128) != 0) && subState == 2) {
					pageTimer = menuKind == 3 ? 8000L : 4000L;
					if(menuKind == 0 && canvas.getLevel() == 0 && textIndex == textCount - 1) {
						pageTimer -= 299L;
					}
				}
				GameCanvas.clearSoftKey();
				return;
		}
	}

	public final void update(int dt) {
		if(!loaded) {
			// loading runs in steps so the progress bar can be redrawn between them
			if(loadStep < 100) {
				SpriteRenderer renderer = GameCanvas.getRenderer();
				int levelId = canvas.getLevel();
				GameCanvas.gcPause();
				// Steps: below 5 the command resource, below 10 the object pools, below 15 the
				// tile image, below 20 the map, 25..98 the resource table, then the final setup at
				// 99.
				if(loadStep < 5) {
					pauseMenu = null;
					renderer.loadCommands(GameCanvas.getEngine(), levels[levelId][6]);
					loadStep = 5;
				}else if(loadStep < 10) {
					// Seventeen enemies take unit slots 0..16 and the player slot 17; the 30
					// effects take draw slots 18..47, so the freshly built draw list has every
					// object at the index of its drawSlot.
					Sprite[] newUnits = new Sprite[18];
					player = new Character(renderer);
					player.view = this;
					player.init(-1);
					player.direction = 2;
					((GameObject) player).drawSlot = 17;
					newUnits[17] = player;
					for(int i = 16; i >= 0; --i) {
						Enemy enemy;
						(enemy = new Enemy(renderer)).view = this;
						((GameObject) enemy).drawSlot = i;
						newUnits[i] = enemy;
					}
					units = newUnits;
					Guard[] newEffects = new Guard[30];
					for(int i = 29; i >= 0; --i) {
						Guard bullet;
						(bullet = new Guard(renderer)).view = this;
						bullet.drawSlot = i + 18;
						newEffects[i] = bullet;
					}
					effects = newEffects;
					GameObject[] allObjects = new GameObject[48];
					System.arraycopy(newUnits, 0, allObjects, 0, 18);
					System.arraycopy(newEffects, 0, allObjects, 18, 30);
					sprites = allObjects;
					currentSection = 0;
					loadStep = 10;
				}else if(loadStep < 15) {
					tileImage = GameCanvas.getEngine().loadImage(levels[levelId][1]);
					loadStep = 15;
				}else if(loadStep < 20) {
					TileMap newMap = new TileMap(levels[levelId][2], tileImage);
					// A map whose own buffer does not match the play area gets a new screen-sized
					// buffer, marked animated so the first paint redraws all of it.
					if(newMap.visible && (newMap.viewWidth != screenWidth || newMap.viewHeight != screenHeight)) {
						newMap.image = null;
						newMap.image = Image.createImage(screenWidth, screenHeight);
						newMap.graphics = newMap.image.getGraphics();
						newMap.animated = true;
					}
					newMap.viewWidth = screenWidth;
					newMap.viewHeight = screenHeight;
					// A map without a buffer gets one here and is switched to buffered drawing,
					// with the origin reset and the view placed at its cursor.
					if(!newMap.visible) {
						if(newMap.viewWidth > 0 && newMap.viewHeight > 0) {
							newMap.image = Image.createImage(newMap.viewWidth, newMap.viewHeight);
							newMap.graphics = newMap.image.getGraphics();
						}
						newMap.animated = true;
						newMap.viewX = newMap.cursorX >> 16;
						newMap.viewY = newMap.cursorY >> 16;
						newMap.originX = 0;
						newMap.originY = 0;
						newMap.visible = true;
					}
					map = newMap;
					loadStep = 25;
				}else if(loadStep < 99) {
					// Each call advances one table entry, loading its image only when the entry's
					// mask shares a bit with the level's mask; a false result from the load
					// repeats the same entry in this call. With 37 entries and loadIndex 10,
					// loadStep is 25 + 740 / 37 = 45.
					int more = 1;
					while(more != 0 && loadIndex < GameCanvas.resourceCount) {
						int slot = loadIndex << 1;
						int imageId = GameCanvas.resourceTable[slot];
						int levelMask = GameCanvas.resourceTable[slot + 1];
						int mask = levels[levelId][4];
						int flags = levels[levelId][3] | mask;
						boolean ok = true;
						if((levelMask & flags) != 0) {
							ok = GameCanvas.getRenderer().loadImageSlot(GameCanvas.getEngine(), imageId);
						}
						if(ok) {
							loadIndex++;
							more = 0;
						}
						loadStep = 25 + 74 * loadIndex / GameCanvas.resourceCount;
					}
				}else {
					// Runs last because resetLevel and resetCamera need the map, the pools and the
					// sprite table from the earlier steps.
					GameCanvas.getRenderer().loadSpriteTable(GameCanvas.getEngine());
					resetLevel();
					resetCamera();
					loadStep = 100;
					canvas.setSoftKeys(0, 2);
				}
			}
			canvas.animateScrollArrows(dt);
			return;
		}
		// Queued states are committed at the start of the frame, before any state logic reads
		// state.
		if(queuedState != 0) {
			applyState();
		}
		// When the bars reach their end, opening bars stay up (transitioning stays true) while
		// closing ones, with target 0, finish the transition.
		if(transitioning) {
			if(!isTransitionDone()) {
				transitionPos += dt;
				if(transitionPos >= transitionLen) {
					transitionPos = transitionLen;
					transitioning = transitionTarget != 0;
				}
			}
		}
		switch(state) {
			case 1:
				canvas.animateScrollArrows(dt);
				return;
			case 6: {
				if(!paused) {
					// Only the first matching failure opens its dialog; left quits the level and
					// right retries.
					if(timeUp) {
						setState(4);
						leftAction = 0;
						rightAction = 2;
						dialogTitle = 115;
						dialogText = 118;
					}else if(isAlarmLevel() && alarmRaised) {
						setState(4);
						leftAction = 0;
						rightAction = 2;
						dialogTitle = 116;
						dialogText = 113;
					}else if(isAlarmLevel() && hitCount > 3) {
						setState(4);
						leftAction = 0;
						rightAction = 2;
						dialogTitle = 116;
						dialogText = 112;
					}else if(player.mode == 32768 && !player.visible) {
						setState(4);
						leftAction = 0;
						rightAction = 2;
						dialogTitle = 116;
						dialogText = 117;
					}else if(missingItems) {
						setState(4);
						leftAction = 0;
						rightAction = 2;
						dialogTitle = 116;
						dialogText = 114;
					}
					int length = sprites.length;
					// pass 0 handles ordinary hit boxes, pass 1 those flagged 16
					for(int pass = 0; pass < 2; ++pass) {
						// Boxes are taken from last to first; each is tested only against objects
						// that have flag 1, accept its flags through canBeHitBy and are not its
						// owner, with edges counting as overlap.
						for(int hb = hitBoxCount - 1; hb >= 0; --hb) {
							int base = hb * 6;
							GameObject owner = hitOwners[hb];
							int boxFlags = hitBoxes[base + 4];
							if(pass == 0 ? (boxFlags & 16) == 0 : (boxFlags & 16) != 0 && owner.active && !owner.isDone()) {
								int boxLeft = hitBoxes[base];
								int boxTop = hitBoxes[base + 1];
								int boxRight = hitBoxes[base + 2];
								int boxBottom = hitBoxes[base + 3];
								int boxAction = hitBoxes[base + 5];
								GameObject best = null;
								int bestAction = 0;
								int bestDist = 0;
								int bestLeft = 0;
								int bestTop = 0;
								int bestRight = 0;
								int bestBottom = 0;
								for(int oi = length - 1; oi >= 0; --oi) {
									GameObject other;
									if((other = sprites[oi]).hasFlag(1) && other.canBeHitBy(boxFlags) && other != owner) {
										int oLeft = (other.posX >> 16) + other.boxX;
										int oTop = (other.posY >> 16) + other.boxY;
										int oRight = oLeft + other.boxWidth;
										int oBottom = oTop + other.boxHeight;
										if(boxLeft <= oRight && boxRight >= oLeft && boxTop <= oBottom && boxBottom >= oTop) {
											// For an owner of type -1, candidates are compared by
											// horizontal distance from the player in whole pixels,
											// and only the winner is struck after the scan.
											if(owner.typeCode == -1) {
												// the player's attack only hits the nearest target
												if(best == null) {
													bestAction = boxAction;
													best = other;
													bestDist = Math.abs(player.posX - other.posX >> 16);
													bestLeft = oLeft;
													bestTop = oTop;
													bestRight = oRight;
													bestBottom = oBottom;
												}else {
													int dist;
													if((dist = Math.abs(player.posX - other.posX >> 16)) < bestDist) {
														best = other;
														bestDist = dist;
														bestLeft = oLeft;
														bestTop = oTop;
														bestRight = oRight;
														bestBottom = oBottom;
													}
												}
											}else {
												// Other owners strike every overlapping object at
												// once. The midpoint of the overlap is built
												// directly in 16.16: overlap 10..20 gives (10 + 20)
												// << 15, which is 15 << 16.
												other.takeHit(boxAction, owner);
												int midX = Math.max(boxLeft, oLeft) + Math.min(boxRight, oRight) << 15;
												int midY = Math.max(boxTop, oTop) + Math.min(boxBottom, oBottom) << 15;
												// When the struck object is of type -1, an effect
												// appears at the contact point, its type chosen from
												// the attacker's type code, its action type and the
												// player's mode; -655360 raises it by 10 pixels.
												if(other.typeCode == -1) {
													if(owner.typeCode == -3) {
														if(((Enemy) owner).getActionType() == 0) {
															if(player.mode == 2048) {
																spawnEffect(-15, midX, midY);
															}else {
																spawnEffect(-7, midX, midY);
															}
														}else {
															spawnEffect(other.direction == 2 ? -11 : -12, other.posX, midY);
														}
													}else if(owner.typeCode == -4) {
														if(((Enemy) owner).getActionType() == 0) {
															if(player.mode == 2048) {
																spawnEffect(-15, midX, midY - 655360);
															}else {
																spawnEffect(-7, midX, midY - 655360);
															}
														}else {
															spawnEffect(other.direction == 2 ? -11 : -12, other.posX, midY);
														}
													}else if(owner.typeCode == 0) {
														if(player.mode == 2048) {
															spawnEffect(-15, midX, midY);
														}else {
															spawnEffect(-7, midX, midY);
														}
													}
												}
											}
										}
									}
								}
								// Only pass 0 applies the deferred strike.
								if(pass == 0 && best != null) {
									best.takeHit(bestAction, player);
									spawnEffect(-7, Math.max(boxLeft, bestLeft) + Math.min(boxRight, bestRight) << 15, Math.max(boxTop, bestTop) + Math.min(boxBottom, bestBottom) << 15);
								}
							}
						}
					}
					// Cleared before objects update, so boxes they register during this update are
					// resolved next frame.
					hitBoxCount = 0;
					for(int index = 0; index < sprites.length; ++index) {
						GameObject o;
						if((o = sprites[index]).active) {
							o.update(dt);
						}
					}
					// The camera moves after the objects so it follows this frame's player
					// position.
					updateCamera(dt);
					// Zone triggers are ignored while the player's mode has any bit of 0xc060.
					if((0xc060 & player.mode) == 0) {
						int zoneCount = map.objects != null ? map.objects.length / 7 : 0;
						for(int zone = zoneCount - 1; zone >= 0; --zone) {
							// A zone fires by setting its offset-4 field to 1; enterSection sets
							// these fields back to 0.
							if(!map.isActive(zone) && isInZone(player, zone)) {
								short[] sections = map.sections;
								int base = currentSection * 10;
								short exitKind = sections[base + 6];
								short exitZone = sections[base + 7];
								map.objects[zone * 7 + 4] = 1;
								// An exit of kind 0 through this section's exit zone moves to the
								// next section, or ends the level (state 8) from the last one.
								if(exitKind == 0 && zone == exitZone) {
									if(currentSection != map.sectionCount() - 1) {
										advanceSection();
									}else {
										setState(8);
									}
								}
							}
						}
					}
					if(flashTimer - dt > 0) {
						flashTimer -= dt;
					}else {
						flashTimer = 0;
					}
					// The warning blinks for 1000 ms and goes idle; while idle it restarts
					// whenever energy is below a quarter, so it keeps repeating. With maxEnergy
					// 100, energy 24 starts it and 25 does not.
					if(leftState != -1) {
						if(leftTimer < 1000) {
							leftTimer += dt;
						}else {
							leftState = -1;
							leftTimer = 0;
						}
					}else if(((GameObject) player).energy < 25 * ((GameObject) player).maxEnergy / 100) {
						setLeftState((byte) 0);
					}
					if(hasBoss) {
						if(rightState != -1) {
							if(rightTimer < 1000) {
								rightTimer += dt;
							}else {
								rightState = -1;
								rightTimer = 0;
							}
						}else if(((GameObject) boss).energy < 25 * ((GameObject) boss).maxEnergy / 100) {
							setRightState((byte) 0);
						}
					}
					// Phase -1 holds the clock for 2000 ms, phase 1 counts down, and phase 2 shows
					// zero after time ran out.
					if(hasClock) {
						if(clockPhase == -1) {
							clockTimer += dt;
							if(clockTimer >= 2000) {
								setClockState((byte) -1);
								clockPhase = 1;
							}
							hudText = GameCanvas.formatTime((long) (timeLimitMs - elapsed));
						}else if(clockPhase == 1) {
							elapsed += dt;
							if(elapsed >= timeLimitMs) {
								clockPhase = 2;
								setClockState((byte) -1);
								elapsed = timeLimitMs;
								timeUp = true;
							}else if(clockState == -1) {
								// The red warning starts with 20 s left and runs for 20000 ms, so
								// it lasts to the end; with a 180000 ms limit it starts when
								// elapsed reaches 160000.
								if(elapsed >= timeLimitMs - 20000) {
									setClockState((byte) 1);
								}
							}else if(clockState == 1) {
								clockTimer += dt;
								if(clockTimer >= 20000) {
									setClockState((byte) -1);
								}
							}
							hudText = GameCanvas.formatTime((long) (timeLimitMs - elapsed));
						}else if(clockPhase == 2) {
							hudText = GameCanvas.formatTime(0L);
						}
					}
					// For example, two pending hits fill an empty gauge in 10000 / 2 = 5000 ms,
					// and without pending hits a full gauge drains at 4 per ms in 2500 ms.
					if(isAlarmLevel()) {
						if(gaugeTimer < 5000) {
							gaugeTimer += dt;
						}
						if(lastHitTimer < 3000) {
							lastHitTimer += dt;
						}
						if(hitPending > 0) {
							gauge += dt * hitPending;
							if(gauge > 10000) {
								gauge = 10000;
								alarmRaised = true;
							}
						}else {
							gauge -= dt << 2;
							if(gauge < 0) {
								gauge = 0;
							}
						}
					}else if(isItemLevel()) {
						if(itemBlinkTimer < 2000) {
							itemBlinkTimer += dt;
						}
					}
					// animTick steps once per interval longer than 100 ms and wraps from 31 back
					// to 0.
					if(hasBoss && !paused && boss != null && boss.mode == 16384) {
						animAccum += dt;
						if(animAccum > 100) {
							animTick = ++animTick & 31;
							animAccum = 0;
						}
					}
					// In an open section that is not the last, this block returns either way, so
					// the boss check below only runs in other sections.
					int lastIndex = map.sectionCount() - 1;
					int px = player.posX >> 16;
					int py = player.posY >> 16;
					if(currentSection < lastIndex) {
						// an open section ends when the player walks into the next one
						if((map.sections[currentSection * 10 + 6] == -1 ? 1 : 0) != 0) {
							int next = currentSection + 1;
							int inside;
							if(next < map.sectionCount()) {
								short[] sections = map.sections;
								int base = next * 10;
								short top = sections[base + 1];
								short left = sections[base];
								short bottom = sections[base + 3];
								short right = sections[base + 2];
								if(px >= left && px <= right && py >= top && py <= bottom) {
									inside = 1;
								}else {
									inside = 0;
								}
							}else {
								inside = 0;
							}
							if(inside != 0) {
								advanceSection();
								return;
							}
							return;
						}
					}
					// A boss in mode 32768 on the boss level is hidden and reset, and menu mode 4
					// closes the bars before the outro begins.
					if(isBossLevel() && boss.mode == 32768) {
						boss.visible = false;
						boss.reset();
						setMenuMode((byte) 4);
					}
				}
				return;
			}
			case 7: {
				updateCamera(dt);
				switch(subState) {
					case 0:
						// subState 0 waits for the opening bars to finish.
						if(isTransitionDone()) {
							subState = 1;
							return;
						}
						break;
					case 1:
						// Sequences with a list wrap their next text here; a message (menuKind 2)
						// has no list, so it shows the text showMessage already wrapped.
						if(textIndex < textCount) {
							if(menuKind == 0) {
								setupText(introTexts[canvas.getLevel()][textIndex]);
							}else if(menuKind == 1) {
								setupText(outroTexts[canvas.getLevel()][textIndex]);
							}else if(menuKind == 3) {
								setupText(endingTexts[textIndex]);
							}
							subState = 2;
							// A single text on a single page gets no skip key; longer sequences
							// offer skip (4096).
							if(textCount <= 1 && pageCount <= 1) {
								canvas.setSoftKeys(0, 2);
								return;
							}
							canvas.setSoftKeys(4096, 2);
							return;
						}
						// The list is used up: the ending goes straight to level end, other
						// sequences close their bars first.
						if(menuKind == 3) {
							setState(8);
						}else {
							finishMenu();
						}
						subState = 3;
						canvas.setSoftKeys(0, 0);
						return;
					case 2: {
						// Pages turn after 4000 ms, or 8000 ms for the ending; after the last
						// page, subState 1 moves to the next text.
						pageTimer += (long) dt;
						int limit = menuKind == 3 ? 8000 : 4000;
						if(pageTimer >= limit) {
							pageTimer = 0L;
							pageIndex++;
							if(pageIndex >= pageCount) {
								subState = 1;
								textIndex++;
								return;
							}
						}
						break;
					}
					case 3:
						// Once the bars are gone, intros and messages return to play; an outro
						// ends the level or, on the last level, starts the ending sequence.
						if(!transitioning) {
							if(menuKind != 0 && menuKind != 2) {
								if(menuKind == 1) {
									if(canvas.getLevel() == levels.length - 1) {
										setMenuMode((byte) 3);
										return;
									}
									setState(8);
									return;
								}
								break;
							}
							setState(6);
							return;
						}
						break;
					case 4:
						// subState 4 belongs to the boss defeat: it waits for the bars, starts
						// them closing, and falls through into case 5 in the same frame, which
						// opens the outro once the bars have finished.
						if(isTransitionDone()) {
							finishMenu();
							subState = 5;
						}
					case 5:
						if(!transitioning) {
							setMenuMode((byte) 1);
						}
						break;
				}
				return;
			}
			case 9:
				canvas.updateScrollText(dt);
				return;
			case 10:
				return;
		}
	}

	/**
	 * Queuing the current state again does nothing. The soft keys are set from queuedState, so
	 * they already match the state about to be committed.
	 */
	private void setState(int queuedState) {
		if(state == queuedState) {
			return;
		}
		this.queuedState = queuedState;
		updateSoftKeys();
	}

	private void applyState() {
		state = queuedState;
		queuedState = 0;
		// Input is cleared on every commit so a key pressed in the old state is not read by the
		// new one.
		GameCanvas.resetKeyState();
		GameCanvas.clearSoftKey();
		switch(state) {
			case 1:
				canvas.initScrollArrows();
				paused = false;
				return;
			case 2:
				// State 2 passes control to the canvas with the mode and argument stored by
				// requestState.
				canvas.setMode(pendingState, pendingArg);
				return;
			case 4:
				canvas.wrapText(dialogText, GameCanvas.dialogTextWidth());
				return;
			case 5:
				// A retry respawns the current section; only section 0 of a level with an intro
				// replays it, otherwise play is queued for the next update.
				enterSection(currentSection);
				if(!startIntro()) {
					setState(6);
				}
				break;
			case 6:
				return;
			case 7:
				return;
			case 8:
				// Level end banks this attempt's hits and score before deciding where to go.
				hitTotal += hitCount;
				scoreTotal += scoreRound;
				scoreRound = 0;
				// In campaign mode the total score is added to the stat points, the next level is
				// unlocked, and progress is saved; after the last level the stored count becomes
				// levels.length + 1, which is 7 with six levels.
				if(canvas.campaignMode == 1) {
					GameCanvas.statPoints += scoreTotal;
					canvas.updateOnLastLevel();
					if(canvas.isOnLastLevel()) {
						canvas.setCompletedLevels(levels.length + 1);
						requestState(-1);
					}else {
						int nextLevel = canvas.getLevel() + 1;
						if(canvas.getCompletedLevels() < nextLevel) {
							canvas.setCompletedLevels(nextLevel);
						}
						requestState(16);
					}
					canvas.saveProgress();
					return;
				}
				canvas.updateOnLastLevel();
				if(canvas.getLevel() == 5) {
					requestState(-1);
					return;
				}
				requestState(16);
				return;
			case 9:
				return;
			case 10: {
				// The help menu is rebuilt each time state 10 is entered, so its selection starts
				// afresh.
				short[] menu = GameCanvas.newMenu(2);
				GameCanvas.initMenu(menu, 22);
				GameCanvas.addMenuItem(menu, 24);
				GameCanvas.addMenuItem(menu, 25);
				helpMenu = menu;
				return;
			}
			case 11: {
				short[] menu = GameCanvas.newMenu(3);
				GameCanvas.initMenu(menu, 21);
				GameCanvas.addToggleItem(menu, 43, true);
				GameCanvas.addToggleItem(menu, 44, true);
				GameCanvas.addToggleItem(menu, 46, true);
				optionsMenu = menu;
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Computes the camera's target point in 16.16. During a message it is the message point;
	 * otherwise it is a point offset from the player according to the player's pose.
	 */
	private void updateTarget() {
		int x;
		int y;
		if(state == 7 && menuKind == 2) {
			x = messageX;
			y = messageY;
		}else {
			int baseX = player.posX;
			// 1179648 is 18 << 16, placing the base point 18 pixels above the player's position.
			int baseY = player.posY - 1179648;
			int aheadX = 0;
			int aheadY = 0;
			if(player.isGripping()) {
				// Offsets are percentages of the canvas size; on a 128 by 160 canvas the lead is
				// 128 * 20 / 100 = 25 pixels and the drop 160 * 40 / 100 = 64 pixels.
				aheadX = ((Displayable) canvas).getWidth() * 20 / 100 << 16;
				aheadY = ((Displayable) canvas).getHeight() * 40 / 100 << 16;
			}else if(player.isHanging()) {
				aheadY = ((Displayable) canvas).getHeight() * 40 / 100 << 16;
			}else if(player.isCrouching()) {
				aheadY = ((Displayable) canvas).getHeight() * 55 / 100 << 16;
			}else {
				aheadX = ((Displayable) canvas).getWidth() * 20 / 100 << 16;
			}
			x = baseX + (player.direction == 1 ? -aheadX : aheadX);
			y = baseY + aheadY;
			// While falling, the vertical target is left where it was, so the camera only follows
			// horizontally.
			if(player.isFalling()) {
				y = targetY;
			}
		}
		targetX = x;
		targetY = y;
	}

	/**
	 * Clamps the requested camera centre so the view stays inside the section bounds and stores
	 * it. If the section is narrower than the play area, left exceeds right and the later clamp
	 * leaves x at right.
	 */
	private void setCamera(int x, int y) {
		short[] sections = map.sections;
		int minX = boundLeft << 16;
		int maxX = boundRight << 16;
		int minY = boundTop << 16;
		int maxY = boundBottom << 16;
		// blend from the previous section's bounds during the first second
		if(currentSection > 0 && blendTime < 1000) {
			int base = (currentSection - 1) * 10;
			int prevLeft = sections[base] << 16;
			int prevRight = sections[base + 2] << 16;
			int prevTop = sections[base + 1] << 16;
			int prevBottom = sections[base + 3] << 16;
			// weight is blendTime / 1000 in 16.16; at 250 ms it is 16384, so each bound is 75% the
			// previous section's and 25% the new one.
			int weight = GameCanvas.fixedDiv(blendTime, 1000);
			int inverse = 65536 - weight;
			minX = GameCanvas.fixedMul(prevLeft, inverse) + GameCanvas.fixedMul(minX, weight);
			maxX = GameCanvas.fixedMul(prevRight, inverse) + GameCanvas.fixedMul(maxX, weight);
			minY = GameCanvas.fixedMul(prevTop, inverse) + GameCanvas.fixedMul(minY, weight);
			maxY = GameCanvas.fixedMul(prevBottom, inverse) + GameCanvas.fixedMul(maxY, weight);
		}
		int left = minX + (halfScreenWidth << 16);
		int right = maxX - (halfScreenWidth << 16);
		int top = minY + (spaceAbove << 16);
		int bottom = maxY - (spaceBelow << 16);
		if(x < left) {
			x = left;
		}
		if(x > right) {
			x = right;
		}
		if(y < top) {
			y = top;
		}
		if(y > bottom) {
			y = bottom;
		}
		cameraX = x;
		cameraY = y;
	}

	/**
	 * Snaps the camera onto its target with no easing; blendTime is set to 1000 so the bounds are
	 * not blended.
	 */
	private void resetCamera() {
		updateTarget();
		blendTime = 1000;
		setCamera(targetX, targetY);
		lastVelX = velX;
		lastVelY = velY;
		velX = 0;
		velY = 0;
	}

	/**
	 * Eases the camera toward the target with separate speeds per axis, then clamps the result
	 * through setCamera.
	 */
	private void updateCamera(int delta) {
		int x = cameraX;
		int y = cameraY;
		updateTarget();
		int dirX = GameCanvas.sign(targetX - x);
		int dirY = GameCanvas.sign(targetY - y);
		// Moving on in the same direction adds 65 per ms; starting or reversing restarts at 1966.
		// At the cap of 13107, a 50 ms frame moves 655350, just under 10 pixels.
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
		// blendTime advances here, so the bound blending after a section change takes 1000 ms of
		// camera updates.
		blendTime += delta;
		setCamera(newX, newY);
	}

	/**
	 * Offset added to a world pixel x to get its screen x; with a 128-pixel play area and the
	 * camera at 300, it is 64 - 300 = -236, so an object at x 300 draws at 64.
	 */
	public final int cameraScreenX() {
		return 0 + (screenWidth >> 1) - (cameraX >> 16);
	}

	public final int cameraScreenY() {
		return 0 + focusY - (cameraY >> 16);
	}

	/**
	 * Chooses the soft keys for the queued state, not the committed one; the codes it sets are the
	 * key codes onKey tests.
	 */
	private void updateSoftKeys() {
		int left = 0;
		int right = 0;
		if(paused) {
			if(queuedState == 10) {
				right = 4;
				left = 16;
			}else if(queuedState == 11) {
				right = 4;
				left = 16;
			}else if(queuedState == 9) {
				right = 4;
				left = 0;
			}else if(queuedState != 4) {
				right = 4;
				left = 16;
			}else {
				right = 256;
				left = 128;
			}
		}else {
			switch(queuedState) {
				case 4:
					right = 256;
					left = 128;
					break;
				case 6:
					right = 1;
					left = 0;
					break;
				case 7:
					// In a text sequence, right is empty once texts are loaded; left offers the
					// advance key only while a page is showing and the text has more than one
					// page.
					right = textCount > 0 ? 0 : 4096;
					if(subState == 2 && pageCount > 1) {
						left = 2;
						break;
					}
					left = 0;
					break;
				default:
					break;
			}
		}
		GameCanvas.clearSoftKey();
		GameCanvas.resetKeyState();
		canvas.setSoftKeys(right, left);
	}

	/**
	 * Converts a box given as x, y, width, height into edges; {10, 20, 5, 8} is stored as 10, 20,
	 * 15, 28. Boxes beyond the twelfth in a frame are dropped.
	 */
	public final void addHitBox(int[] box, int flags, int action, GameObject owner) {
		if(hitBoxCount < 12) {
			int base = hitBoxCount * 6;
			hitBoxes[base] = box[0];
			hitBoxes[base + 1] = box[1];
			hitBoxes[base + 2] = box[0] + box[2];
			hitBoxes[base + 3] = box[1] + box[3];
			hitBoxes[base + 4] = flags;
			hitBoxes[base + 5] = action;
			hitOwners[hitBoxCount] = owner;
			hitBoxCount++;
		}
	}

	private void resetLevel() {
		int levelId;
		// 180 s on levels 0 and 4, -1 (no limit) on the others.
		timeLimit = (levelId = canvas.getLevel()) == 0 ? (short) 180 : levelId == 4 ? (short) 180 : (short) -1;
		currentSection = 0;
		remainingTime = 0;
		savedItems = 0;
		itemsCollected = 0;
		resetScores();
		enterSection(currentSection);
		// Cleared after enterSection, so the level restarts with no banked hits.
		hitTotal = 0;
	}

	/**
	 * Restarts a section: respawns the player at the section's start with full energy, clears
	 * every other active object, resets all zone flags, then rebuilds the section and snaps the
	 * camera.
	 */
	private void enterSection(int section) {
		currentSection = section;
		short[] sections = map.sections;
		int base = currentSection * 10;
		short startX = sections[base + 4];
		short startY = sections[base + 5];
		player.direction = 2;
		player.spawn(startX << 16, startY << 16, player.maxEnergy);
		// Walking backward is needed because removeObject replaces entries of sprites in place.
		for(int i = sprites.length - 1; i >= 0; i--) {
			GameObject object;
			if((object = sprites[i]) != player && object.active) {
				removeObject(object);
			}
		}
		if(map.objects != null) {
			for(int i = 4; i < map.objects.length; i += 7) {
				map.objects[i] = 0;
			}
		}
		initSection();
		resetCamera();
		retryCount++;
	}

	private void initSection() {
		// Items go back to the count saved at the section start.
		itemsCollected = savedItems;
		short[] sections = map.sections;
		int base = currentSection * 10;
		boundLeft = sections[base];
		boundRight = sections[base + 2];
		boundTop = sections[base + 1];
		boundBottom = sections[base + 3];
		setLeftState((byte) -1);
		setRightState((byte) -1);
		setClockState((byte) -1);
		flashTimer = 0;
		elapsed = 0;
		timeLimitMs = 0;
		clockPhase = -1;
		setClockState((byte) -1);
		scoreRound = 0;
		hasClock = false;
		hasBoss = isBossLevel();
		if(!hasBoss) {
			hasClock = isTimedLevel();
			if(hasClock) {
				// Carried time takes precedence; with none, the level limit is used, 180 * 1000 =
				// 180000 ms for a 180-second level.
				int limit = remainingTime == 0 ? timeLimit * 1000 : remainingTime;
				elapsed = 0;
				timeLimitMs = limit;
				clockPhase = -1;
				setClockState((byte) 0);
				hudText = GameCanvas.formatTime((long) (timeLimitMs - elapsed));
			}
		}
		if(isItemLevel()) {
			// Starting the timer at its end means no item slot blinks when a section begins.
			itemBlinkTimer = 2000;
		}
		blendTime = 0;
		timeUp = false;
		resetAlarm();
		// Spawn entries are 6 shorts (type, x, y, data, param, section mask) and decoration
		// entries 4 shorts (frame, x, y, section mask).
		int spawnCount = map.spawns != null ? map.spawns.length / 6 : 0;
		short[] spawns = map.spawns;
		int decorCount = map.decorations != null ? map.decorations.length / 4 : 0;
		short[] decorations = map.decorations;
		// each entry carries a bit mask of the sections it appears in
		for(int i = 0; i < spawnCount; i++) {
			int entry = i * 6;
			short mask = spawns[entry + 5];
			// In section 2, for example, only entries whose mask has bit 4 set appear.
			if((mask & 1 << currentSection) != 0) {
				short type = spawns[entry];
				short spawnX = spawns[entry + 1];
				short spawnY = spawns[entry + 2];
				short data = spawns[entry + 3];
				short param = spawns[entry + 4];
				int y = spawnY << 16;
				int x = spawnX << 16;
				GameObject object;
				if(GameObject.isUnitType(type)) {
					// 32768 is half a pixel in 16.16, so spawns sit at the centre of their pixel.
					int index = spawnUnit((byte) type, x + 32768, y + 32768, data);
					// Type 5 puts three units at the same point; only the first receives
					// setTarget.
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
						bullet.init(kind);
						((GameObject) bullet).poolIndex = index;
						bullet.rangeShape = data;
						// Effects spawned from the table are layered as in spawnEffect.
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
			if((mask & 1 << currentSection) != 0) {
				short frame = decorations[entry];
				short decorX = decorations[entry + 1];
				short decorY = decorations[entry + 2];
				int index;
				// Decorations use the effect pool with type -20, no pool index, a looping
				// animation and the back of the draw list; when the pool is full they are skipped.
				if((index = findFree(effects)) >= 0) {
					Guard bullet;
					(bullet = effects[index]).posX = decorX << 16;
					bullet.posY = decorY << 16;
					bullet.init(-20);
					((GameObject) bullet).poolIndex = -1;
					bullet.animation.play(frame, true);
					moveToBack(bullet);
				}
			}
		}
	}

	/**
	 * Returns the index of the first inactive object, or -1 when every object in the pool is
	 * active.
	 */
	private static int findFree(GameObject[] pool) {
		for(int i = 0; i < pool.length; i++) {
			if(!pool[i].active) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Places a unit in the first free unit slot and returns its index, or -1 when the pool is
	 * full.
	 */
	private int spawnUnit(int type, int posX, int posY, int spawnData) {
		int index;
		if((index = findFree(units)) < 0) {
			return index;
		}
		int slot = ((GameObject) units[index]).drawSlot;
		// Type 0 replaces the pool entry with a Player that becomes the boss; the replacement
		// keeps the draw slot and is written into the draw list at it.
		if(type == 0) {
			units[index] = new Player(GameCanvas.getRenderer());
			boss = (Player) units[index];
		}
		units[index].view = this;
		((GameObject) units[index]).drawSlot = slot;
		sprites[slot] = units[index];
		Sprite unit;
		(unit = units[index]).posX = posX;
		unit.setY(posY);
		unit.rangeShape = spawnData;
		unit.poolIndex = index;
		unit.init(type);
		moveBelowPlayer(unit);
		return index;
	}

	/**
	 * Opens the intro only at the start of a level's first section and only when that level has
	 * intro texts; the result tells the caller whether to start play itself.
	 */
	private boolean startIntro() {
		if(currentSection == 0 && introTexts[canvas.getLevel()].length > 0) {
			setMenuMode((byte) 0);
			return true;
		}
		return false;
	}

	/**
	 * Optional messages are skipped while hints are off; otherwise the camera aims at the given
	 * point and the text is wrapped before the sequence starts, since subState 1 does not rewrap
	 * messages.
	 */
	public final void showMessage(boolean optional, int textId, int x, int y) {
		if(optional && !canvas.isHintsOn()) {
			return;
		}
		messageX = x;
		messageY = y;
		setMenuMode((byte) 2);
		// Set after setMenuMode, which zeroes textCount.
		textCount = 1;
		setupText(textId);
	}

	public final void showTextMessage(boolean optional, TextBuffer text, int x, int y) {
		messageX = x;
		messageY = y;
		setMenuMode((byte) 2);
		textCount = 1;
		pageIndex = 0;
		GameCanvas.wrapTextBuffer(text, ((Displayable) canvas).getWidth() - 10);
		lineCount = (byte) GameCanvas.getLineCount();
		// Three lines per page, rounded up: 7 lines give 7 / 3 + 1 = 3 pages.
		pageCount = (byte) (lineCount / 3 + (lineCount % 3 == 0 ? 0 : 1));
		pageTimer = 0L;
	}

	/**
	 * Starts a text sequence of the given kind: 0 intro, 1 outro, 2 message, 3 ending, 4 the close
	 * before the outro after the boss is defeated.
	 */
	public final void setMenuMode(byte kind) {
		pageCount = 0;
		lineCount = 0;
		subState = 0;
		pageIndex = 0;
		textCount = 0;
		textIndex = 0;
		pageTimer = 0L;
		menuKind = kind;
		if(kind == 0) {
			textCount = (byte) introTexts[canvas.getLevel()].length;
			// With hints off, level 2's intro drops its last two texts.
			if(canvas.getLevel() == 2 && !canvas.isHintsOn()) {
				textCount -= 2;
			}
			textIndex = 0;
			player.setMode(1);
		}else if(kind == 1) {
			textCount = (byte) outroTexts[canvas.getLevel()].length;
			textIndex = 0;
			player.setMode(1);
		}else if(kind == 3) {
			textCount = (byte) endingTexts.length;
			textIndex = 0;
			player.setMode(1);
		}
		// Bars already opening toward 36 are left alone. Bars that are closing reverse from their
		// current height: at pos p the height is 36 - 36p / 400, which 400 - p reproduces.
		if(!transitioning || transitionTarget != 36) {
			if(transitioning && transitionTarget == 0) {
				transitionPos = 400 - transitionPos;
			}else {
				transitionPos = 0;
			}
			transitionLen = 400;
			transitionBase = 0;
			// The ending and the boss close use focusY-high bars at top and bottom; the others a
			// 36-pixel top bar.
			transitionTarget = menuKind != 3 && menuKind != 4 ? 36 : focusY;
			transitioning = true;
		}
		if(kind == 4) {
			subState = 4;
		}else {
			subState = 0;
		}
		// The state is entered at once so the next update already runs the sequence.
		if(state != 7) {
			setState(7);
			applyState();
		}
	}

	private void setupText(int textId) {
		pageIndex = 0;
		canvas.wrapText(textId, ((Displayable) canvas).getWidth() - 10);
		lineCount = (byte) GameCanvas.getLineCount();
		pageTimer = 0L;
		if(menuKind == 3) {
			// Ending pages hold 8 lines, other pages 3; both round up.
			pageCount = (byte) (lineCount / 8 + (lineCount % 8 == 0 ? 0 : 1));
			return;
		}
		pageCount = (byte) (lineCount / 3 + (lineCount % 3 == 0 ? 0 : 1));
	}

	private final boolean isTransitionDone() {
		if(transitionPos >= transitionLen) {
			return true;
		}
		return false;
	}

	/**
	 * Reverses the bars only if they are opening or open, starting from the current height as in
	 * setMenuMode.
	 */
	private void finishMenu() {
		if(transitioning && transitionTarget != 0) {
			if(transitionPos < 400) {
				transitionPos = 400 - transitionPos;
			}else {
				transitionPos = 0;
			}
			transitionLen = 400;
			transitionBase = menuKind != 3 && menuKind != 4 ? 36 : focusY;
			transitionTarget = 0;
			transitioning = true;
		}
	}

	/**
	 * Bar height moves from transitionBase to transitionTarget as the position runs from 0 to
	 * transitionLen. Opening from 0 to 36, range is -36 and the height grows 0 to 36; closing from
	 * 36 to 0, it shrinks 36 to 0.
	 */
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

	private boolean isTimedLevel() {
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

	public final boolean isBossRetreating() {
		if(canvas.getLevel() == 5 && boss != null && boss.retreating) {
			return true;
		}
		return false;
	}

	/**
	 * Banks the items, hits and score of the finished section and carries the remaining clock
	 * time. The camera is not reset, and initSection sets blendTime to 0, so the view eases from
	 * the old bounds to the new ones.
	 */
	private void advanceSection() {
		savedItems = itemsCollected;
		hitTotal += hitCount;
		scoreTotal += scoreRound;
		scoreRound = 0;
		if(++currentSection > 0) {
			remainingTime = timeLimitMs - elapsed;
		}
		for(int i = sprites.length - 1; i >= 0; i--) {
			if(sprites[i].active && sprites[i] != player) {
				removeObject(sprites[i]);
			}
		}
		initSection();
	}

	/**
	 * Replaces the object in its pool with a fresh instance in the same draw slot and resets the
	 * removed one; a removed boss is replaced by an Enemy, since units are refilled with enemies.
	 */
	public final void removeObject(GameObject object) {
		int slot = object.drawSlot;
		if(GameObject.isUnitType(object.typeCode)) {
			for(int i = 0; i < units.length; i++) {
				if(units[i] == object) {
					units[i] = new Enemy(GameCanvas.getRenderer());
					sprites[slot] = units[i];
					sprites[slot].drawSlot = slot;
					sprites[slot].view = this;
					break;
				}
			}
		}else {
			for(int i = 0; i < effects.length; i++) {
				if(effects[i] == object) {
					effects[i] = new Guard(GameCanvas.getRenderer());
					sprites[slot] = effects[i];
					sprites[slot].drawSlot = slot;
					sprites[slot].view = this;
					break;
				}
			}
		}
		object.reset();
	}

	/**
	 * Zone entries store edges; they are turned into width and height for the overlap test.
	 */
	public final boolean isInZone(Character character, int zone) {
		short[] zones = map.objects;
		int base = zone * 7;
		short top = zones[base + 1];
		short left = zones[base];
		int height = zones[base + 3] - top;
		return character.overlapsBox(left, top, zones[base + 2] - left, height);
	}

	/**
	 * Effects of types -7, -11 and -12 go to the front of the draw list; others go above the
	 * player with flag 4, to the back with flag 8, or below the player. Returns the pool index, or
	 * -1 when the pool is full.
	 */
	public final int spawnEffect(int type, int posX, int posY) {
		int index;
		if((index = findFree(effects)) < 0) {
			return index;
		}
		Guard bullet;
		(bullet = effects[index]).posX = posX;
		bullet.adjustY(posY, type);
		bullet.init(type);
		((GameObject) bullet).poolIndex = index;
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

	/**
	 * Swaps the object with the first inactive object above the player; nothing changes if it is
	 * already at or above the player or no slot there is free.
	 */
	private void moveAbovePlayer(GameObject object) {
		int playerSlot = ((GameObject) player).drawSlot;
		int slot;
		if((slot = object.drawSlot) >= playerSlot) {
			return;
		}
		for(int i = playerSlot + 1; i < sprites.length; i++) {
			GameObject other;
			if(!(other = sprites[i]).active) {
				sprites[i] = object;
				object.drawSlot = i;
				other.drawSlot = slot;
				sprites[slot] = other;
				return;
			}
		}
	}

	/**
	 * Swaps the object with the nearest inactive object below the player; failing that, it takes
	 * the player's slot if the object there is inactive.
	 */
	private void moveBelowPlayer(GameObject object) {
		int playerSlot = ((GameObject) player).drawSlot;
		int slot;
		if((slot = object.drawSlot) <= playerSlot) {
			return;
		}
		for(int i = playerSlot - 1; i >= 0; i--) {
			GameObject other;
			if(!(other = sprites[i]).active) {
				sprites[i] = object;
				object.drawSlot = i;
				other.drawSlot = slot;
				sprites[slot] = other;
				return;
			}
		}
		if(!sprites[playerSlot].active) {
			int oldSlot = object.drawSlot;
			GameObject other = sprites[playerSlot];
			sprites[playerSlot] = object;
			object.drawSlot = playerSlot;
			sprites[oldSlot] = other;
			other.drawSlot = oldSlot;
		}
	}

	/**
	 * Puts the object at index 0 so it paints first. If slot 0 holds an active object, the entries
	 * up to the first inactive one, or up to the object itself, shift up one place to open slot 0.
	 */
	private void moveToBack(GameObject object) {
		int slot;
		if((slot = object.drawSlot) == 0) {
			return;
		}
		if(sprites[0].active) {
			// shift the active run up by one to free slot 0
			int i = 0;
			do {
				i++;
			} while(i < sprites.length && sprites[i].active && sprites[i] != object);
			GameObject free = sprites[i];
			for(; i > 0; i--) {
				sprites[i] = sprites[i - 1];
				sprites[i].drawSlot = i;
			}
			sprites[0] = free;
			sprites[0].drawSlot = 0;
			slot = object.drawSlot;
		}
		GameObject other = sprites[0];
		sprites[0] = object;
		object.drawSlot = 0;
		sprites[slot] = other;
		other.drawSlot = slot;
	}

	/**
	 * Mirror of moveToBack: puts the object in the last slot so it paints over everything else.
	 */
	private void moveToFront(GameObject object) {
		int last = sprites.length - 1;
		int slot;
		if((slot = object.drawSlot) == last) {
			return;
		}
		if(sprites[last].active) {
			// shift the active run down by one to free the last slot
			int i = last;
			while(--i >= 0 && sprites[i].active && sprites[i] != object) {}
			GameObject free = sprites[i];
			for(; i < last; i++) {
				sprites[i] = sprites[i + 1];
				sprites[i].drawSlot = i;
			}
			sprites[last] = free;
			sprites[last].drawSlot = last;
			slot = object.drawSlot;
		}
		GameObject other = sprites[last];
		sprites[last] = object;
		object.drawSlot = last;
		sprites[slot] = other;
		other.drawSlot = slot;
	}

	/**
	 * Queues state 2 so the canvas switches to mode 1 with the given argument.
	 */
	private void requestState(int pendingArg) {
		pendingState = 1;
		this.pendingArg = pendingArg;
		setState(2);
	}

	/**
	 * y is 16.16 fixed point, compared with the bottom bound in pixels.
	 */
	public final boolean isBelowBottom(int y) {
		if(y > boundBottom << 16) {
			return true;
		}
		return false;
	}

	public final boolean isAlarmLevel() {
		if(canvas.getLevel() == 2) {
			return true;
		}
		return false;
	}

	private boolean isItemLevel() {
		if(canvas.getLevel() == 4) {
			return true;
		}
		return false;
	}

	public final boolean checkMissingItems() {
		// Also stores the result, which the next play update turns into the failure dialog; level
		// 4 needs at least 4 items.
		return missingItems = canvas.getLevel() == 4 && itemsCollected < 4;
	}

	public final void addPendingHit() {
		hitPending++;
	}

	/**
	 * Every hit counts toward hitCount; a resolved hit also removes one pending hit, never going
	 * below zero. Restarting lastHitTimer makes the newest gauge segment blink.
	 */
	public final void registerHit(boolean resolved) {
		hitCount++;
		if(resolved) {
			hitPending--;
			if(hitPending < 0) {
				hitPending = 0;
			}
		}
		lastHitTimer = 0;
	}

	private void setClockState(byte clockState) {
		this.clockState = clockState;
		clockTimer = 0;
	}

	public final void addBonusTime() {
		// Gives back 10 s and restarts the 2000 ms hold with the yellow clock frame.
		elapsed -= 10000;
		clockPhase = -1;
		setClockState((byte) 0);
		hudText = GameCanvas.formatTime((long) (timeLimitMs - elapsed));
	}

	private final void resetAlarm() {
		alarmRaised = false;
		hitCount = 0;
		hitPending = 0;
		gauge = 0;
		gaugeTimer = 0;
		lastHitTimer = 0;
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

	/**
	 * Draws the HUD over the play area: health, score, boss bar, warnings and clock, then at most
	 * one bottom strip, chosen in the order alarm gauge, items, boss retreat.
	 */
	private void paintHud(Graphics graphics) {
		graphics.setColor(0);
		SpriteRenderer renderer;
		(renderer = GameCanvas.getRenderer()).drawFrame(graphics, 21, 0, 0, 0);
		// The health bar is 90 pixels at full energy; energy 50 of 100 gives 45.
		int healthWidth = ((GameObject) player).energy * 90 / ((GameObject) player).maxEnergy;
		graphics.setColor(65280);
		graphics.fillRect(19, 1, healthWidth, 4);
		// the score blinks while the flash energy runs
		if(flashTimer <= 0 || (flashTimer >> 8 & 1) == 0) {
			int score = scoreTotal + scoreRound;
			GameCanvas.drawString(new StringBuffer().append(score < 100 ? ": " : ":").append(score).toString(), 26, 9, 20);
		}
		// The boss bar only shows while the boss is visible and its mode has neither bit of
		// 0xc000.
		if((hasBoss && boss.visible && (boss.mode & 0xc000) == 0 ? 1 : 0) != 0) {
			renderer.drawFrame(graphics, 22, 0, 0, 0);
			// The boss bar is up to 60 pixels wide and right-aligned to end at x 109.
			int bossWidth = ((GameObject) boss).energy * 60 / ((GameObject) boss).maxEnergy;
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
		if(hasClock) {
			graphics.setColor(0);
			graphics.fillRect(110, 1, 17, 16);
			CharCodec.drawText(hudText, 119, 7, 17);
			graphics.setColor(65280);
			graphics.drawRect(110, 1, 17, 16);
			if(clockState != -1 && (clockTimer / 250 & 1) == 0) {
				switch(clockState) {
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
		if(isAlarmLevel()) {
			paintGauge(graphics);
			return;
		}
		if(isItemLevel()) {
			paintItems(graphics);
			return;
		}
		if(isBossRetreating()) {
			graphics.setColor(0);
			graphics.fillRect(0, ((Displayable) canvas).getHeight() - 15, ((Displayable) canvas).getWidth(), 15);
			int iconY;
			int barY = (iconY = ((Displayable) canvas).getHeight() - 15 + 4) + 2;
			int barWidth = ((Displayable) canvas).getWidth() - 40 - 13 - 4;
			GameCanvas.getRenderer().drawFrame(graphics, 23, 0, 20, iconY);
			// Fills hitCount / maxHits of the bar, or all of it when the player is exhausted.
			int filled = (player.isExhausted() ? player.maxHits : player.hitCount) * barWidth / player.maxHits;
			graphics.setColor(10027212);
			graphics.fillRect(34, barY, barWidth, 4);
			graphics.setColor(128, 128, 128);
			graphics.drawRect(33, barY - 1, barWidth + 1, 5);
			graphics.setColor(255, 50, 0);
			graphics.fillRect(34, barY, filled, 4);
		}
	}

	/**
	 * Six 13-pixel slots, with the collected items drawn from the left.
	 */
	private void paintItems(Graphics graphics) {
		int top = ((Displayable) canvas).getHeight() - 15 + 2;
		Displayable display = canvas;
		graphics.setColor(0);
		graphics.fillRect(0, display.getHeight() - 15, display.getWidth(), 15);
		SpriteRenderer renderer;
		(renderer = GameCanvas.getRenderer()).setPaletteColor(graphics, 3);
		for(int i = 0; i < 6; i++) {
			graphics.drawRect(22 + i * 13, top, 13, 13);
			if(i < itemsCollected) {
				renderer.drawFrame(graphics, 24, 0, 22 + i * 13, top);
			}
		}
		// blink the slot of the item just collected
		if(itemBlinkTimer < 2000 && (itemBlinkTimer / 250 & 1) == 0) {
			renderer.setPaletteColor(graphics, 19);
			graphics.fillRect(24 + (itemsCollected - 1) * 13, top + 2, 10, 10);
		}
	}

	private void paintGauge(Graphics graphics) {
		int top = ((Displayable) canvas).getHeight() - 16;
		int frameWidth = ((Displayable) canvas).getWidth() - 37;
		int barWidth = frameWidth - 2;
		int innerWidth = barWidth - 2;
		// Three hit segments with 2-pixel gaps; on a 128-pixel canvas the frame is 91, the bar 89,
		// the inner part 87 and each segment 28, and a gauge of 5000 fills 5000 * 87 / 10000 = 43
		// pixels.
		int segment = (barWidth - 4) / 3;
		int filled = gauge * innerWidth / 10000;
		int blink = gaugeTimer < 5000 && (gaugeTimer / 625 & 1) == 0 || gauge > 0 && (gauge / 625 & 1) == 0 ? 1 : 0;
		graphics.setColor(0);
		graphics.fillRect(16, top + 3, frameWidth, 10);
		graphics.fillRect(0, top, 16, 16);
		graphics.setColor(4473924);
		graphics.fillRect(17, top + 9, barWidth, 5);
		graphics.setColor(2631720);
		graphics.fillRect(18, top + 10, innerWidth, 4);
		for(int i = 1; i <= 3; i++) {
			if(i <= hitCount) {
				// Filled segments mark the hits taken; the newest one blinks for 3000 ms after the
				// hit.
				if(i == hitCount && lastHitTimer < 3000 && (lastHitTimer / 625 & 1) == 0) {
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
		// After the first 5000 ms the gauge stays shown; before that it appears on blink frames
		// and whenever it holds a value.
		if(gaugeTimer < 5000 && blink != 0 || gauge != 0 || gaugeTimer >= 5000) {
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

	/**
	 * The menu is built on first use; loading step 0 sets pauseMenu to null, so each load builds
	 * it again.
	 */
	private void showPauseMenu() {
		paused = true;
		if(pauseMenu == null) {
			short[] menu = GameCanvas.newMenu(10);
			GameCanvas.initMenu(menu, 38);
			GameCanvas.addMenuItem(menu, 40);
			GameCanvas.addMenuItem(menu, 41);
			GameCanvas.addMenuItem(menu, 21);
			GameCanvas.addMenuItem(menu, 22);
			GameCanvas.addMenuItem(menu, 42);
			pauseMenu = menu;
		}
		updateSoftKeys();
	}

	private void hidePauseMenu() {
		paused = false;
		// Writes queuedState directly rather than through setState, so play is committed on the
		// next update even when state is already 6.
		queuedState = 6;
		updateSoftKeys();
	}

	/**
	 * Restarting the blink timer flashes the slot of this item in paintItems.
	 */
	public final void collectItem() {
		itemsCollected++;
		itemBlinkTimer = 0;
	}
}

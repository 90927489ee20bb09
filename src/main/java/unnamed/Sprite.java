/*
 * Sprite positions and sizes are 16.16 fixed point, and tiles are 16 pixels, so a shift by 20
 * gives a tile index. spawn places a sprite through setY, which lifts it out of solid tiles. moveX
 * shifts it sideways: for the player it first checks the view bounds and tile collisions, and for
 * every sprite it undoes the step if it runs into another active sprite that overlaps vertically.
 * render draws a ground shadow below the sprite, sized by the gap to the floor that findFloorY
 * finds, then draws the animation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite extends GameObject implements LookupTables {
	/**
	 * One 16-pixel tile in 16.16 fixed point.
	 */
	public static final int UNIT_SIZE = 16 << 16; //0x100000
	protected byte moveBits = 0;
	protected int offsetX;
	protected int offsetY;
	protected int width;
	protected int height;

	private static int shadowShrink = GameCanvas.fixedDiv(1 << 16, 4 << 20);

	public Sprite(SpriteRenderer renderer){
		super(renderer);
	}

	public final void setY(int y){
		posY = y;
		//if spawning in solid tiles, adjust y a bit to fix it
		if((view.map.flagsAt(posX>>20, posY>>20) & 5) != 0)
			posY = ((((posY + offsetY + height)>>16>>4)<<4) - 1)<<16;
	}

	public final void spawn(int x, int y, int startEnergy) {
		init(typeCode);
		energy = startEnergy;
		direction = 2;
		posX = x;
		setY(y);
		setMode(1);
	}

	protected final void moveX( int dx ) {
		int oldX = posX;
		int newX = oldX + dx;

		boolean isPlayer = (typeCode == -1);
		//check if x-distance is in range (only for player)
		if(isPlayer){
			// Takes the span as the centre plus or minus half the width. Past boundLeft, only
			// moves with dx >= 0 pass. Past boundRight, only moves with dx <= 0 pass, and this
			// check wins over the left one.
			int startX = newX>>16;
			int endX = startX + (width>>17);
			startX -= endX - startX;
			boolean inRange = startX - view.boundLeft >= 0;
			if(!inRange) inRange = dx >= 0;
			if(endX - view.boundRight > 0) inRange = dx <= 0;
			if(!inRange) return;

			if (view.map.collidesRect((newX + offsetX)>>16, (posY + offsetY)>>16, width>>16, height>>16, 1)) {
				if(mode != 32)
					((Character)this).velocityX = 0;
				return;
			}
		}

		posX = newX;

		if (typeCode != -128) {
			Sprite[] sprites = view.units;
			for (int i = sprites.length - 1; i >= 0; --i) {
				Sprite s;
				// Sprites with typeCode -128 neither block nor get blocked.
				if ((s = sprites[i]).visible && visible && s != this && s.typeCode != -128 && !s.isDone() && s.width != 0) {
					int otherX = s.posX;
					int blocking = dx, left = newX + offsetX, right = left + width;
					int halfWidth = width>>1;
					// A move blocks only when the leading edge lands within half a width of the
					// other sprite's posX; dx of 0 never blocks.
					if (blocking < 0) {
						blocking = left > otherX - halfWidth && left < otherX + halfWidth ? 1 : 0;
					} else if (blocking > 0) {
						blocking = right < otherX + halfWidth && right > otherX - halfWidth ? 1 : 0;
					} else blocking = 0;

					if (s.active && blocking != 0 && overlapsVertically(s)) {
						if(isPlayer) view.player.velocityX = 0;
						posX = oldX; //restores the previous x
						return;
					}
				}
			}
		}
	}

	public final void render(Graphics g) {
		int pixelWidth = width>>16;
		// The player's shadow is hidden while mode has bits 0x180000 set.
		if(!isDone() & (typeCode != -1 | (mode & 0x180000) == 0)){
			int[] shadow = new int[2];
			shadow[0] = posX;
			shadow[1] = findFloorY();
			int floorGap = shadow[1] - posY; int w = 0, h = 0;
			// Below 64 pixels of gap the shadow scales with the gap; otherwise it is half the
			// width and one pixel tall. Nothing is drawn from 96 pixels up.
			if(floorGap < 4<<20){	
				int shadowScale = (1<<16) - GameCanvas.fixedMul(floorGap>>1, shadowShrink);
				w = GameCanvas.fixedMul(pixelWidth, shadowScale);
				h = GameCanvas.fixedMul(3, shadowScale);
			} else { w = pixelWidth>>1; h = 1; }
			if(floorGap < 6<<20){
				shadow[0] = view.cameraScreenX() + (shadow[0]>>16);
				shadow[1] = view.cameraScreenY() + (shadow[1]>>16);
				g.setColor(0);
				g.fillArc(shadow[0] - (w>>1), shadow[1] - (h>>1) - 4, w, h, 0, 360);
			}
		}
		int startX = view.cameraScreenX() + (posX>>16), startY = view.cameraScreenY() + (posY>>16) - 3;
		animation.draw(g, startX, startY);

		if(typeCode == -3)
			((Enemy)this).paintMeter(g);
		else if(typeCode == -4){
			((Enemy)this).paintMeter(g);
			((Enemy)this).paintTarget(g);
		}
	}

	public final int findFloorY(){
		// Probes down in 16-pixel steps for a tile with flag 4, stopping after 128 pixels or at
		// boundBottom. It returns one pixel above that tile's top; otherwise, or when the start
		// tile already has flag 4, it returns y+129.
		int probeY = 0, x = posX>>16, y = posY>>16, offset = 0;
		boolean canPass = true;
		for(TileMap tiles = view.map; canPass && (tiles.flagsAt(x>>4, (probeY = y + offset)>>4) & 4) == 0; offset += 16)
			canPass &= offset < 128 & (probeY < view.boundBottom);
		return canPass & (offset != 0) ? ((((probeY>>4)<<4) - 1)<<16) : ((y + 128 + 1)<<16);
	}

	public final boolean isDone(){
		return (mode & 0xc000) != 0;
	}

	public final boolean canBeHitBy(int mask){
		return visible && (mode & 0xc000) == 0 && (hurtMask & mask) != 0;
	}

	public final boolean overlapsVertically(Sprite s){
		int startA, startB, endA, endB;
		endA = startA = offsetY + posY;
		endB = startB = s.offsetY + s.posY;
		endA += height;
		endB += s.height;
		// Closed intervals, so merely touching edges counts as overlap.
		return !(endA < startB || startA > endB);
	}

	public final boolean overlapsBox(int x, int y, int pixelWidth, int pixelHeight){
		int originX = posX>>16;
		int originY = posY>>16;
		int left = (offsetX>>16) + originX;
		int top = (offsetY>>16) + originY;
		int right = left + (width>>16);
		int bottom = top + (height>>16);
		x -= left;
		y -= top;
		// Works in whole pixels with inclusive edges: a box starting exactly at the right edge
		// still overlaps.
		return !(x < -pixelWidth | x > right - left | y < -pixelHeight | y > bottom - top);
	}
}

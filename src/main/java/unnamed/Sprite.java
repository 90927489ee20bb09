package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite extends GameObject implements LookupTables {
	public static final int UNIT_SIZE = 16 << 16; //0x100000
	protected byte kind = 0;
	protected int offsetX;
	protected int offsetY;
	protected int width;
	protected int height;

	private static int maxSpeed = GameCanvas.fixedDiv(1 << 16, 4 << 20);

	public Sprite(SpriteRenderer sprite){
		super(sprite);
	}

	public final void setY(int y){
		posY = y;
		//if spawning in solid tiles, adjust y a bit to fix it
		if((sprite.camera.flagsAt(posX>>20, posY>>20) & 5) != 0)
			posY = ((((posY + offsetY + height)>>16>>4)<<4) - 1)<<16;
	}

	public final void spawn(int x, int y, int state) {
		setState(stateCode);
		energy = state;
		direction = 2;
		posX = x;
		setY(y);
		setSpeed(1);
	}

	protected final void moveX( int speedX ) {
		int oldX = posX;
		int newX = oldX + speedX;

		boolean usePlayer = (stateCode == -1);
		//check if x-distance is in range (only for player)
		if(usePlayer){
			int startX = newX>>16;
			int endX = startX + (width>>17);
			startX -= endX - startX;
			boolean inRange = startX - sprite.boundLeft >= 0;
			if(!inRange) inRange = speedX >= 0;
			if(endX - sprite.boundTop > 0) inRange = speedX <= 0;
			if(!inRange) return;

			if (sprite.camera.collidesRect((newX + offsetX)>>16, (posY + offsetY)>>16, width>>16, height>>16, 1)) {
				if(mode != 32)
					((Character)this).velocityX = 0;
				return;
			}
		}

		posX = newX;

		if (stateCode != -128) {
			Sprite[] sprites = sprite.units;
			for (int i = sprites.length - 1; i >= 0; --i) {
				Sprite s;
				if ((s = sprites[i]).visible && visible && s != this && s.stateCode != -128 && !s.isDone() && s.width != 0) {
					int diffX = s.posX;
					int min = speedX, edge = newX + offsetX, edge2 = edge + width;
					int width2 = width>>1;
					if (min < 0) {
						min = edge > diffX - width2 && edge < diffX + width2 ? 1 : 0;
					} else if (min > 0) {
						min = edge2 < diffX + width2 && edge2 > diffX - width2 ? 1 : 0;
					} else min = 0;

					if (s.active && min != 0 && overlapsVertically(s)) {
						if(usePlayer) sprite.player.velocityX = 0;
						posX = oldX; //restores the previous x
						return;
					}
				}
			}
		}
	}

	public final void render(Graphics g) {
		Sprite self = this;
		int uSize2 = width>>16;
		if(!self.isDone() & (self.stateCode != -1 | (self.mode & 0x180000) == 0)){
			int[] posN = new int[2];
			posN[0] = self.posX;
			posN[1] = self.findFloorY();
			int diff = posN[1] - self.posY; int w = 0, h = 0;
			if(diff < 4<<20){	
				int shadowScale = (1<<16) - GameCanvas.fixedMul(diff>>1, maxSpeed);
				w = GameCanvas.fixedMul(uSize2, shadowScale);
				h = GameCanvas.fixedMul(3, shadowScale);
			} else { w = uSize2>>1; h = 1; }
			if(diff < 6<<20){
				posN[0] = self.sprite.cameraScreenX() + (posN[0]>>16);
				posN[1] = self.sprite.cameraScreenY() + (posN[1]>>16);
				g.setColor(0);
				g.fillArc(posN[0] - (w>>1), posN[1] - (h>>1) - 4, w, h, 0, 360);
			}
		}
		int startX = sprite.cameraScreenX() + (posX>>16), startY = sprite.cameraScreenY() + (posY>>16) - 3;
		handler.draw(g, startX, startY);

		if(stateCode == -3)
			((Enemy)this).paintMeter(g);
		else if(stateCode == -4){
			((Enemy)this).paintMeter(g);
			((Enemy)this).paintTarget(g);
		}
	}

	public final int findFloorY(){
		int tile = 0, x = posX>>16, y = posY>>16, offset = 0;
		boolean canPass = true;
		for(TileMap tiles = sprite.camera; canPass && (tiles.flagsAt(x>>4, (tile = y + offset)>>4) & 4) == 0; offset += 16)
			canPass &= offset < 128 & (tile < sprite.boundBottom);
		return canPass & (offset != 0) ? ((((tile>>4)<<4) - 1)<<16) : (((tile = y + 128) + 1)<<16);
	}

	public final boolean isDone(){
		return (mode & 0xc000) != 0;
	}

	public final boolean canEnter(int j){
		return visible && (mode & 0xc000) == 0 && (dirX & j) != 0;
	}

	public final boolean overlapsVertically(Sprite s){
		int startA, startB, endA, endB;
		endA = startA = offsetY + posY;
		endB = startB = s.offsetY + s.posY;
		endA += height;
		endB += s.height;
		return !(endA < startB || startA > endB);
	}

	public final boolean containsPoint(int x, int y, int pixelWidth, int pixelHeight){
		int startX1 = posX>>16;
		int startY1 = posY>>16;
		int startX2 = (offsetX>>16) + startX1;
		int startY2 = (offsetY>>16) + startY1;
		int endX = startX2 + (width>>16);
		int endY = startY2 + (height>>16);
		x -= startX2;
		y -= startY2;
		return !(x < -pixelWidth | x > endX - startX2 | y < -pixelHeight | y > endY - startY2);
	}
}

/*
 * Abstract base for game objects: subclasses supply setup, per-tick update, drawing, mode changes
 * and hit handling, while this class keeps the shared position, box, energy, flag and mask state
 * plus an AnimationCursor built from the given renderer; reset readies an object for reuse.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameObject
{
    
  /**
   * One four-int buffer shared by all instances.
   */
  protected static final int[] scratchArray = new int[4];
  protected GameView view;
  protected AnimationCursor animation;
  protected boolean active = false;
  /**
   * -128 is also the value reset restores.
   */
  protected short typeCode = -128;
  protected short flags = 0;
  protected byte direction = 2;
  protected int posX;
  protected int posY;
  protected int poolIndex = -1;
  protected int rangeShape = -1;
  protected int targetId = -1;
  protected int drawSlot = -1;
  protected int boxX;
  protected int boxY;
  protected int boxWidth;
  protected int boxHeight;

  protected int energy = 0;
  protected int elapsedTicks = 0;
  
  protected int mode = 0;
  protected int maxEnergy;
  protected boolean visible;
  protected byte hurtMask;
  protected byte hitMask;
    
  protected GameObject(SpriteRenderer renderer)
  {
    this.view = null;
    this.visible = true;
    this.posX = 0;
    this.posY = 0;
    this.boxX = 0;
    this.boxY = 0;
    this.boxWidth = 0;
    this.boxHeight = 0;
    this.hurtMask = 0;
    this.hitMask = 0;
    this.animation = new AnimationCursor(renderer);
  }
  
  public abstract void init(int code);
  
  public abstract void update(int dt);

  public abstract void render(Graphics g);
  
  public abstract void setMode(int newMode);
  
  public abstract boolean isDone();

  public abstract boolean canBeHitBy(int mask);

  public abstract void takeHit(int damage, GameObject other);

  /**
   * Leaves position, direction, flags, pool index, target and energy as they were.
   */
  public void reset()
  {
    this.active = false;
    this.typeCode = -128;
    this.mode = 0;
    this.visible = false;
    this.boxX = 0;
    this.boxY = 0;
    this.boxWidth = 0;
    this.boxHeight = 0;
    this.hurtMask = 0;
    this.hitMask = 0;
  }
  public void setTarget(int id)
  {
      this.targetId = id;
  }
  /**
   * True only when every bit of mask is set: with flags 2, mask 6 gives false.
   */
  public final boolean hasFlag(int mask)
  {
    if((this.flags & mask) == mask)
        return true;
    return false;
  }

  /**
   * True for the nine codes -4, -3, -1, 0, 1, 2, 5, 6 and 7.
   */
  public static boolean isUnitType(int code)
  {
    if(code != -1 && code !=  1 && code !=  2 && code !=  5 && code !=  6 && code !=  7 && code != -3 && code != -4 && code != 0)
        return false;
    return true;
  }
  
}

package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameObject
{
    
  protected static final int[] scratchArray = new int[4];
  protected GameView view;
  protected AnimationCursor animation;
  protected boolean active = false;
  protected short stateCode = -128;
  protected short flags = 0;
  protected byte direction = 2;
  protected int posX;
  protected int posY;
  protected int frameIndex = -1;
  protected int animIndex = -1;
  protected int targetId = -1;
  protected int lastId = -1;
  protected int speedX;
  protected int speedY;
  protected int accelX;
  protected int accelY;

  protected int energy = 0;
  protected int elapsedTicks = 0;
  
  protected int mode = 0;
  protected int health;
  protected boolean visible;
  protected byte dirX;
  protected byte dirY;
    
  protected GameObject(SpriteRenderer renderer)
  {
    this.view = null;
    this.visible = true;
    this.posX = 0;
    this.posY = 0;
    this.speedX = 0;
    this.speedY = 0;
    this.accelX = 0;
    this.accelY = 0;
    this.dirX = 0;
    this.dirY = 0;
    this.animation = new AnimationCursor(renderer);
  }
  
  public abstract void setState(int code);
  
  public abstract void setMode(int dt);

  public abstract void render(Graphics g);
  
  public abstract void setSpeed(int newMode);
  
  public abstract boolean isDone();

  public abstract boolean canEnter(int mask);

  public abstract void attach(int damage, GameObject other);

  public void reset()
  {
    this.active = false;
    this.stateCode = -128;
    this.mode = 0;
    this.visible = false;
    this.speedX = 0;
    this.speedY = 0;
    this.accelX = 0;
    this.accelY = 0;
    this.dirX = 0;
    this.dirY = 0;
  }
  public void setTarget(int id)
  {
      this.targetId = id;
  }
  public final boolean hasFlag(int mask)
  {
    if((this.flags & mask) == mask)
        return true;
    return false;
  }

  public static boolean isValidState(int code)
  {
    if(code != -1 && code !=  1 && code !=  2 && code !=  5 && code !=  6 && code !=  7 && code != -3 && code != -4 && code != 0)
        return false;
    return true;
  }
  
}

/*
 * Loads and draws animations built from image regions and simple shapes, and plays tone sounds.
 * loadPalette, loadSpriteTable and loadCommands read the palette, the 331-entry region table and
 * the 130 animations from resources, and these must be loaded before drawCommands runs;
 * loadImageSlot caches the images the regions point into, and uncached ones are skipped when
 * drawing. A frame is a run of short-coded commands that blit regions, draw shapes, set palette
 * colours, clip or mark a box, and the measuring methods and findBox walk the same runs. The sound
 * methods share static state: an enabled flag and the one tone last started.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer implements TileTables, ResourcePaths, TypeCodes, FrameIds
{
  /**
   * RGB triples, three bytes per palette index.
   */
  private byte[]    palette;
  /**
   * Per animation, the duration of each frame (the first short of each frame record); its length
   * is the frame count.
   */
  private short[][] frameParts;
  /**
   * Per animation, all frames' commands packed back to back; each command is its code followed by
   * its operands and takes getCommandLength(code) shorts.
   */
  private static short[][]   commands;
  /**
   * Per animation, the offset in commands where each frame starts; a frame ends where the next
   * begins or at the array end.
   */
  private static short[][]   commandStarts;
  /**
   * 331 records of five shorts: image slot, then source x, y, width and height of the region
   * passed to drawRegion.
   */
  private short[]   spriteTable;
  /**
   * Indexed by position in imageIds, not by resource id.
   */
  private Image[]             images        = new Image[imageIds.length];
  private static boolean      soundEnabled  = false;
  /**
   * Index of the last sound started, or -1; stopSound uses it.
   */
  public static int           playingSound  = -1;
  private static Sound[]      sounds;

  /**
   * Returns null when the image can't be created, since every Throwable is swallowed.
   */
  public final Image loadImage(int id)
  {
    Image img=null;
    try
    {
      img = Image.createImage(resourcePaths[id]);
    }
    catch (Throwable e)
    {}
    return img;
  }

  public final InputStream openResource(int id)
  {
    return getClass().getResourceAsStream(resourcePaths[id]);
  }

  /**
   * Reads palette bytes from resource 3 into a buffer sized by resourceSizes[3]; read errors are
   * swallowed.
   */
  public final boolean loadPalette(SpriteRenderer sp)
  {
    DataInputStream dis = new DataInputStream(sp.openResource(3));
    palette = new byte[resourceSizes[3]];
    try
    {
      dis.read(palette);
      dis.close();
    }
    catch (Throwable e)
    {
    }
    return true;
  }

  public final void setPaletteColor(Graphics g, int colorIndex)
  {
    // Example: colorIndex 2 reads bytes 6, 7 and 8; masking with 0xFF turns Java's signed bytes
    // back into 0..255.
    int i = colorIndex*3;
    g.setColor(palette[i]&0xFF, palette[i+1]&0xFF, palette[i+2]&0xFF);
  }

  /**
   * Reads 331 records of one unsigned byte and four shorts (9 bytes each) from resource 12; on an
   * IOException the table is dropped and false is returned.
   */
  public final boolean loadSpriteTable(SpriteRenderer sp)
  {
    DataInputStream dis = null;
    try
    {
      // Allocated once, then refilled on later calls.
      if(spriteTable == null)
      {
        spriteTable = new short[331*5];
      }
      int i=0;
      
      dis = new DataInputStream(sp.openResource(12));
      for (i = 0; i < 331; i++)
      {
        final int off = 5 * i;
        spriteTable[off + 0] = (short) dis.readUnsignedByte();
        spriteTable[off + 1] = dis.readShort();
        spriteTable[off + 2] = dis.readShort();
        spriteTable[off + 3] = dis.readShort();
        spriteTable[off + 4] = dis.readShort();
      }
      return true;
    }
    catch (IOException io)
    {
      spriteTable = null;
      return false;
    }
    finally
    {
      try
      {
        // Any exception here, including a null stream when opening failed, is ignored.
        dis.close();
      }
      catch (Exception e)
      {
      }
    }
  }
  
  /**
   * Example: spriteIndex 3, fieldOffset 4 reads entry 19, that region's height.
   */
  private final int spriteTableValue(int spriteIndex, int fieldOffset)
  {
    return spriteTable[spriteIndex * 5 + fieldOffset];
  }
  
  // The first pass sizes the arrays of each animation, the second pass fills them.
  public final boolean loadCommands(SpriteRenderer sp, int groupMask)
  {
    try
    {
      int i;
      // The arrays are created on the first call only; every call then rewrites all 130 entries,
      // so animations outside groupMask lose data an earlier call loaded.
      if(commands == null)
      {
        frameParts = new short[130][];
        commands = new short[130][];
        commandStarts = new short[130][];
      }
      DataInputStream in = new DataInputStream(sp.openResource(1));
      for(i = 0; i != 130; i++)
      {
        int n;
        int size = 0;
        // Each animation record holds a frame count and a group number; each frame holds a
        // duration short, a command count, then per command a code byte and getFieldSize(code)
        // operand bytes.
        int count = in.readUnsignedByte();
        int group = in.readByte();
        boolean selected = false;
        // Selected when bit number group is set in groupMask: with mask 5 (binary 101), group 2 is
        // selected and group 1 is not.
        if(testBit(group, groupMask))
        {
          selected = true;
        }
        for (int j=0;j<count;j++)
        {
          in.readShort();
          n = in.readUnsignedByte();
          int k;
          for(k = 0; k != n; k++)
          {
            int cmd;
            cmd = in.readUnsignedByte();
            in.skip(getFieldSize(cmd));
            // size counts array slots, not stream bytes: a code 0 command takes 6 bytes in the
            // stream but 4 slots.
            size += getCommandLength(cmd);
          }
        }
        if(selected)
        {
          frameParts[i] = new short[count];
          commandStarts[i] = new short[count];
          commands[i] = new short[size];
        }
        else
        {
          frameParts[i] = null;
          commandStarts[i] = null;
          commands[i] = null;
        }
      }
      in.close();
      in = new DataInputStream(sp.openResource(1));
      // Second pass reads the resource again from its start, now storing what the first pass only
      // measured.
      for(i = 0; i != 130; i++)
      {
        int count,j,n;
        int cmd,group;
        int off = 0;
        boolean selected = false;
        count = in.readByte();
        group = in.readByte();
        if(testBit(group, groupMask))
        {
          selected = true;
        }
        short[] animCommands = commands[i];
        short[] durations = frameParts[i];
        short[] starts = commandStarts[i];
        if(selected)
        {
          for (j=0;j!=count;j++)
          {
            durations[j] = in.readShort();
            starts[j] = (short)off;
            n=in.readByte();
            for (int k=0;k!=n;k++)
            {
              cmd = in.readByte();
              switch(cmd)
              {
                // Stream order is sprite, x, y, but they are stored as x at off+1, y at off+2 and
                // sprite at off+3, the layout getLeft, getTop and drawCommands read.
                case 0: case 11:
                  animCommands[off+3] = in.readShort();
                  animCommands[off+1] = in.readShort();
                  animCommands[off+2] = in.readShort();
                  break;
                case 1: case 2: case 3: case 4: case 5: case 6:
                  animCommands[off+1] = in.readShort();
                  animCommands[off+2] = in.readShort();
                  animCommands[off+3] = in.readShort();
                  animCommands[off+4] = in.readShort();
                  break;
                case 7:
                  animCommands[off+1] = in.readShort();
                  animCommands[off+2] = in.readShort();
                  break;  
                case 8:
                  animCommands[off+1] = in.readShort();
                  animCommands[off+2] = in.readShort();
                  animCommands[off+3] = in.readShort();
                  animCommands[off+4] = in.readShort();
                  break;
                // A colour command's single operand is a palette index byte.
                case 10:
                  animCommands[off+1] = in.readByte();
                  break;
              }
              animCommands[off+0] = (short)cmd;
              off += getCommandLength(cmd);
            }
          }
        }
        else
        {
          // Unselected animations are skipped over to reach the next record.
          for (j=0;j!=count;j++)
          {
            in.skip(2);
            n=in.readByte();
            for (int k=0;k!=n;k++)
            {
              in.skip(getFieldSize(in.readByte()));
            }
          }
        }
      }
      in.close();
    }
    catch(Throwable e)
    {
      // Any failure, including reading past the end, gives false, possibly with arrays partly
      // filled.
      return false;
    }
    return true;
  }
  
  private static boolean testBit(int bit, int mask)
  {
    if(((1<<bit)&mask) != 0)
    {
      return true;
    }
    return false;
  }
  
  /**
   * Searches imageIds for the resource id and caches the image in the matching slot, keeping one
   * already cached; false if the id isn't listed or loading fails. Example: id 7 is at position 1,
   * so it fills images[1].
   */
  public final boolean loadImageSlot(SpriteRenderer sp, int imageId)
  {
    int id;
    for (id=0;id<imageIds.length && imageId != imageIds[id];id++) ;
    if(imageIds.length==id)return false;
    if(images[id] == null)
    {
      images[id] = sp.loadImage(imageId);
      if(images[id] == null)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Drops the cached image so a later loadImageSlot reloads it; false if the id isn't listed.
   */
  public final boolean releaseImage(int imageId)
  {
    int id;
    for (id=0;id<imageIds.length && imageId != imageIds[id];id++) ;
    if(imageIds.length==id)return false;
    images[id] = null;
    return true;
  }

  /*
    int x, y  - anchor position of the frame
    int flags - bit 3 (value 8) mirrors the frame horizontally around x
   */
  public final void drawCommands(Graphics g, int anim, int frame,int x,int y, int flags)
  {

    if (anim < 0) return;
    int end;
      
    // Saved because clip commands narrow the clip; restoring it after the frame keeps later
    // drawing unclipped.
    int clipx, clipy, clipwidth, clipheight;
    clipx = g.getClipX();
    clipy = g.getClipY();
    clipwidth = g.getClipWidth();
    clipheight = g.getClipHeight();
    short[]command;
    int off;
    Image source = null;
    // The animation's group must have been selected by loadCommands, since unselected animations
    // keep null arrays.
    command = commands[anim];
    off = commandStarts[anim][frame];
    end = getEndIndex(anim, frame);
    while(off<end)
    {
      short code=command[off];
      int destX, destY;
      short w,h;
      
      switch(code)
      {
        case 0: 
        case 11:
        {
          int transform;
          destY = y + command[off + 2];
          short spriteIndex = command[off+3];
          int imageIndex = spriteTableValue(spriteIndex, 0) & 0xFFFF;
          // Mirroring reflects the region around x: with offset 4 and width 10 it spans x-14..x-4
          // instead of x+4..x+14. Code 11 uses the opposite transform to code 0, so mirroring
          // flips it back to none.
          if((flags & 8) != 0)
          {
            destX = x - (command[off+1] + spriteTableValue(spriteIndex, 3));
            transform = (code == 0) ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
          }
          else
          {
            destX=x+command[off+1];
            transform = (code == 0) ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
          }
          // Regions whose image slot isn't cached are skipped.
          if((source = images[imageIndex]) != null)
          {
            g.drawRegion(
                    source
                    ,spriteTableValue(spriteIndex, 1)
                    ,spriteTableValue(spriteIndex, 2)
                    ,spriteTableValue(spriteIndex, 3)
                    ,spriteTableValue(spriteIndex, 4)
                    ,transform, destX, destY
                    ,Graphics.TOP|Graphics.LEFT);
          }
          break;
        }
        // Outlines pass w-1 and h-1 because lcdui outline calls cover one extra pixel, so outlines
        // and filled shapes both cover w by h.
        case 3: case 4: case 5: case 6:
          destY = y + command[off+2];
          if((flags & 8) != 0)
          {
              destX = x - (command[off+1] + command[off+3]);
          }
          else
          {
              destX = x + command[off+1];
          }
          w=command[off+3];
          h=command[off+4];
          switch(code)
          {
            case 3: 
              g.drawRect(destX, destY, w-1, h-1);
             break;
            case 4:
              g.fillRect(destX, destY, w, h);
              break;
            case 5:
              g.drawArc(destX, destY, w-1, h-1, 0, 360);
              break;
            case 6:
              g.fillArc(destX, destY, w, h, 0, 360);
              break;
          }
          break;
        case 10:
          setPaletteColor(g,command[off+1]);
          break;

        // clipRect intersects with the current clip, so clip commands only narrow it for the rest
        // of the frame.
        case 1:
          destY = y + command[off+2];
          if((flags & 8) != 0)
          {
              destX = x - (command[off+1] + command[off+3]);
          }
          else
          {
              destX = x + command[off+1];
          }
          g.clipRect(destX, destY, command[off+3], command[off+4]);
          break;
        // Each endpoint is mirrored on its own, so no width term is needed.
        case 8:
        {
          int endX, endY;
          destY = y + command[off+2];
          endY = y + command[off+4];
          if((flags & 8) != 0)
          {
            destX = x - command[off+1];
            endX = x - command[off+3];
          }
          else
          {
            destX = x + command[off+1];
            endX = x + command[off+3];
          }
          g.drawLine(destX, destY, endX, endY);
          break;
        }
      }
      // Codes with no drawing case, such as 2 (read by findBox) and 7, are just stepped over.
      off += getCommandLength(code);
    }
    g.setClip(clipx, clipy, clipwidth, clipheight);
  }
  
  /**
   * Flags value 2 leaves bit 3 clear, so the frame is drawn unmirrored.
   */
  public final void drawFrame(Graphics g,int anim, int frame, int x, int y)
  {
    drawCommands(g,anim,frame,x,y,2);
  }

  public final int getFrameCount(int anim)
  {
    return frameParts[anim].length;
  }

  public final short getFrameDuration(int anim, int frame)
  {
    return frameParts[anim][frame];
  }

  /**
   * Leftmost x of one command: its x operand, or for a line the smaller of its two end x values;
   * other codes give 0.
   */
  private final int getLeft(short[] command, int off)
  {
    int r = 0;
    int x;
      
    switch(command[off])
    {
      case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
      case 9: case 11:
        r=command[off+1];
        break;
      case 8:
        r = command[off+1];
        if(r >= (x = command[off + 3]))
        {
            r = x;
        }
        break;
    }
    return r;
  }
  
  private static final int getTop(short[] command, int off)
  {
    int r = 0;
    int y;
    switch(command[off])
    {
      case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
      case 9: case 11:
        r=command[off+2];
        break;
      case 8:
        r = command[off+2];
        if(r >= (y = command[off + 4]))
        {
            r = y;
        }
        break;
    }
    return r;
  }
  
  /**
   * Measures frame 0 whatever frame is passed; an empty frame gives 0, otherwise the smallest left
   * offset among non-colour commands.
   */
  public final int getMinX(int anim, int frame)
  {
    int minx,x,off,end;
    short[] command;
    minx=Integer.MAX_VALUE;
    command=commands[anim];
    frame = 0;
    off = commandStarts[anim][frame];
    end = getEndIndex(anim, 0);
    if (end == off) return 0;
    while (off < end)
    {
      if(command[off]!=10)if(minx>(x=getLeft(command, off)))
        minx=x;
      off += getCommandLength(command[off]);
    }
    return minx;
  }

  public final int getMinY(int anim, int frame)
  {
    int miny,y,off,end;
    short[] command;
    miny=Integer.MAX_VALUE;
    command=commands[anim];
    frame = 0;
    off = commandStarts[anim][frame];
    end = getEndIndex(anim, 0);
    if (end == off) return 0;
    while (off < end)
    {
      if(command[off]!=10)if(miny>(y=getTop(command, off)))
        miny=y;
      off += getCommandLength(command[off]);
    }
    return miny;
  }
  
  /**
   * Span from the leftmost edge to the furthest right edge of frame 0, blits taking their width
   * from spriteTable; e.g. a rect at x -5, width 10 and a blit at x 2, width 20 give 22 - (-5) =
   * 27.
   */
  public final int getWidth(int anim, int frame)
  {
    int minx,maxx,x,off,end,w;
    short[] command;
    minx=Integer.MAX_VALUE;
    maxx=Integer.MIN_VALUE;
    command=commands[anim];
    frame = 0;
    off = commandStarts[anim][frame];
    end = getEndIndex(anim, 0);
    if (end == off) return 0;
    while(off < end)
    {
      if(command[off]!=10)
      {
        x=getLeft(command, off);
        switch(command[off])
        {
          case 0:
          case 11:
            w=spriteTableValue(command[off+3] & 0xFFFF, 3);
            break;
          case 1: case 2: case 3: case 4: case 5: case 6:
            w=command[off+3];
            break;
          case 8:
            w=command[off+1]-command[off+3];
            if (w<0) w=-w;
            break;
          default:
            w=0;
            break;
        }
        if(x<minx)minx=x;
        if(x+w>maxx)maxx=x+w;
      }
      off += getCommandLength(command[off]);
    }
    return maxx-minx;
  }
  
  /**
   * Same scheme as getWidth on the vertical axis, again over frame 0.
   */
  public final int getHeight(int anim, int frame)
  {
    int miny,maxy,y,off,end,h;
    short[] command;
    miny=Integer.MAX_VALUE;
    maxy=Integer.MIN_VALUE;
    command=commands[anim];
    frame = 0;
    off = commandStarts[anim][frame];
    end = getEndIndex(anim, 0);
    if (end == off) return 0;
    while(off < end)
    {
      if(command[off]!=10)
      {
        y=getTop(command, off);
        switch(command[off])
        {
          case 0:
          case 11:
            h=spriteTableValue(command[off+3] & 0xFFFF, 4);
            break;
          case 1: case 2: case 3: case 4: case 5: case 6:
            h=command[off+4];
            break;
          case 8:
            h=command[off+2]-command[off+4];
            if (h<0) h=-h;
            break;
          default:
            h=0;
            break;
        }
        if(y<miny)miny=y;
        if(y+h>maxy)maxy=y+h;
      }
      off += getCommandLength(command[off]);
    }
    return maxy-miny;
  }
  /**
   * Box of frame 0, unmirrored.
   */
  public static boolean getBox(int [] box,int anim)
  {
    return findBox(box,anim, 0, 2);
  }
  /**
   * Copies the frame's first code 2 command into box as x, y, width, height; with bit 3 of flags
   * set, x becomes -(x + width), e.g. x 4, width 10 gives -14. Without such a command, box is
   * zeroed and false returned.
   */
  public static boolean findBox(int [] box,int anim, int frame, int flags)
  {
    boolean found;
    int off,end;
    short[] command;
    found=false;
    command=commands[anim];
    off = commandStarts[anim][frame];
    end = getEndIndex(anim, frame);
    while(off<end)
    {
      if (command[off]==2)
      {
        if ((8&flags) != 0)
        {
          box[0]=-1*(command[off+1]+command[off+3]);
        }
        else
        {
          box[0]=command[off+1];
        }
        box[1]=command[off+2];
        box[2]=command[off+3];
        box[3]=command[off+4];
        found=true;
        break;
      }
      off += getCommandLength(command[off]);
    }
    if (found)return true;
    box[0]=0;
    box[1]=0;
    box[2]=0;
    box[3]=0;
    return false;
  }
  
  /**
   * Operand bytes that follow a code byte in the resource stream.
   */
  private static final int getFieldSize(int code)
  {
    switch(code)
    {
      case 10: return 1;
      case 7: return 4;
      case 0: case 11: return 6;
      case 1: case 2: case 3: case 4: case 5: case 6: case 8: return 8;
      default: return 0;
    }
  }

  /**
   * Array slots a command occupies, code included; the loaders and every walker step by this, so
   * changing it shifts all later offsets.
   */
  private static final int getCommandLength(int code)
  {
    switch(code)
    {
      case 10: return 2;
      case 7: return 3;
      case 0: case 11: return 4;
      case 1: case 2: case 3: case 4: case 5: case 6: case 8: return 5;
      default: return 0;
    }
  }
  /**
   * Example: starts {0, 9, 20} and 30 commands: frame 1 ends at 20, frame 2 at 30.
   */
  private static final int getEndIndex(int anim, int frame)
  {
    short[] starts = commandStarts[anim];
    if(frame < starts.length - 1)
    {
      return starts[frame + 1];
    }
    else
    {
      return commands[anim].length;
    }
  }

  public static final boolean isSoundEnabled()
  {
    return soundEnabled;
  }

  public static final void setSoundEnabled(boolean enabled)
  {
    // stopSound runs before the flag changes because it does nothing once sounds are disabled.
    if(!enabled)
    {
      stopSound();
    }
    soundEnabled = enabled;
  }
  
  /**
   * Must run before loadSound or playSound, which index the array it creates.
   */
  public static final void initSounds()
  {
    int i;
    sounds = new Sound[FrameIds.soundIds.length];
    for(i = 0; i != FrameIds.soundIds.length; i++)
    {
      SpriteRenderer.sounds[i] = null;
    }
  }

  /**
   * Loads up to 64 bytes of tone data once per slot; on failure the slot stays null and playSound
   * ignores it.
   */
  public final void loadSound(int index)
  {
    if(SpriteRenderer.sounds[index] == null)
    {
      Sound sound=null;
      try
      {
        DataInputStream in = new DataInputStream(openResource(FrameIds.soundIds[index]));
        byte[] toneData = new byte[64];
        in.read(toneData, 0, toneData.length);
        in.close();
        sound = new Sound(toneData, Sound.FORMAT_TONE);
        SpriteRenderer.sounds[index] = sound;
      }
      catch(Exception e)
      {
        SpriteRenderer.sounds[index]=null;
      }
    }
  }

  /**
   * Ignored while sounds are disabled or the slot is empty; otherwise plays loops times and
   * records the index for stopSound.
   */
  public static void playSound(int index, int loops)
  {
    if(!soundEnabled)
    {
      return;
    }
    if(sounds[index] != null)
    {
      SpriteRenderer.sounds[index].play(loops);
      playingSound = index;
    }
  }
  
  public static void stopSound()
  {
    if(!soundEnabled)
    {
      return;
    }
    if(playingSound != -1)
    {
      SpriteRenderer.sounds[playingSound].stop();
      playingSound = -1;
    }
  }
}

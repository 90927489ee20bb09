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
  private byte[]    palette;
  private short[][] frameParts;
  private static short[][]   commands;
  private static short[][]   commandStarts;
  private short[]   spriteTable;
  private Image[]             images        = new Image[typeCodes.length];
  private static boolean      soundEnabled  = false;
  public static int           playingSound  = -1;
  private static Sound[]      sounds;

  public final Image loadImage(int path)
  {
    Image img=null;
    try
    {
      img = Image.createImage(resourcePaths[path]);
    }
    catch (Throwable e)
    {}
    return img;
  }

  public final InputStream openResource(int id)
  {
    return getClass().getResourceAsStream(resourcePaths[id]);
  }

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

  public final void setPaletteColor(Graphics g, int color_index)
  {
    int i = color_index*3;
    g.setColor(palette[i]&0xFF, palette[i+1]&0xFF, palette[i+2]&0xFF);
  }

  public final boolean loadSpriteTable(SpriteRenderer sp)
  {
    DataInputStream dis = null;
    try
    {
      if(spriteTable == null)
      {
        spriteTable = new short[331*5];
      }
      int i=0;
      short[] s = spriteTable;
      
      dis = new DataInputStream(sp.openResource(12));
      for (i = 0; i < 331; i++)
      {
        final int sdx = 5 * i;
        s[sdx + 0] = (short) dis.readUnsignedByte();
        s[sdx + 1] = dis.readShort();
        s[sdx + 2] = dis.readShort();
        s[sdx + 3] = dis.readShort();
        s[sdx + 4] = dis.readShort();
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
        dis.close();
      }
      catch (Exception e)
      {
      }
    }
  }
  
  private final int spriteTableValue(int spriteIndex, int fieldOffset)
  {
    return (int) spriteTable[spriteIndex * 5 + fieldOffset];
  }
  
  // The first pass sizes the arrays of each frame, the second pass fills them.
  public final boolean loadCommands(SpriteRenderer sp, int flags)
  {
    try
    {
      int i;
      if(commands == null)
      {
        frameParts = new short[130][];
        commands = new short[130][];
        commandStarts = new short[130][];
      }
      short[][] allParts = frameParts;
      short[][] allCommands = commands;
      short[][] allStarts = commandStarts;
      DataInputStream in = new DataInputStream(sp.openResource(1));
      for(i = 0; i != 130; i++)
      {
        int n;
        int size = 0;
        int count = in.readUnsignedByte();
        int mask = (int)in.readByte();
        boolean hit = false;
        if(testBit(mask, flags))
        {
          hit = true;
        }
        for (int x=0;x<count;x++)
        {
          in.readShort();
          n = in.readUnsignedByte();
          int j;
          for(j = 0; j != n; j++)
          {
            int cmd;
            cmd = in.readUnsignedByte();
            in.skip(getFieldSize(cmd));
            size += getCommandLength(cmd);
          }
        }
        if(hit)
        {
          allParts[i] = new short[count];
          allStarts[i] = new short[count];
          allCommands[i] = new short[size];
        }
        else
        {
          allParts[i] = null;
          allStarts[i] = null;
          allCommands[i] = null;
        }
      }
      in.close();
      in = new DataInputStream(sp.openResource(1));
      for(i = 0; i != 130; i++)
      {
        int nn,j,k;
        int z,mask;
        int l = 0;
        boolean hit = false;
        nn = in.readByte();
        mask = (int)in.readByte();
        if(testBit(mask, flags))
        {
          hit = true;
        }
        short[] c = commands[i];
        short[] p = frameParts[i];
        short[] s = commandStarts[i];
        if(hit)
        {
          for (j=0;j!=nn;j++)
          {
            p[j] = in.readShort();
            s[j] = (short)l;
            k=in.readByte();
            for (int y=0;y!=k;y++)
            {
              z = in.readByte();
              switch(z)
              {
                case 0: case 11:
                  c[l+3] = in.readShort();
                  c[l+1] = in.readShort();
                  c[l+2] = in.readShort();
                  break;
                case 1: case 2: case 3: case 4: case 5: case 6:
                  c[l+1] = in.readShort();
                  c[l+2] = in.readShort();
                  c[l+3] = in.readShort();
                  c[l+4] = in.readShort();
                  break;
                case 7:
                  c[l+1] = in.readShort();
                  c[l+2] = in.readShort();
                  break;  
                case 8:
                  c[l+1] = in.readShort();
                  c[l+2] = in.readShort();
                  c[l+3] = in.readShort();
                  c[l+4] = in.readShort();
                  break;
                case 10:
                  c[l+1] = (short)in.readByte();
                  break;
              }
              c[l+0] = (short)z;
              l += getCommandLength(z);
            }
          }
        }
        else
        {
          for (j=0;j!=nn;j++)
          {
            in.skip(2);
            k=in.readByte();
            for (int y=0;y!=k;y++)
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
      return false;
    }
    return true;
  }
  
  private static boolean testBit(int number, int bit)
  {
    if(((1<<number)&bit) != 0)
    {
      return true;
    }
    return false;
  }
  
  public final boolean loadImageSlot(SpriteRenderer sp, int typeCode)
  {
    int id;
    for (id=0;id<typeCodes.length && typeCode != typeCodes[id];id++) ;
    if(typeCodes.length==id)return false;
    if(images[id] == null)
    {
      images[id] = sp.loadImage(typeCode);
      if(images[id] == null)
      {
        return false;
      }
    }
    return true;
  }

  public final boolean releaseImage(int typeCode)
  {
    int id;
    for (id=0;id<typeCodes.length && typeCode != typeCodes[id];id++) ;
    if(typeCodes.length==id)return false;
    images[id] = null;
    return true;
  }

  /*
    int x, y  - anchor position of the frame
    int flags - bit 3 (value 8) mirrors the frame horizontally around x
   */
  public final void drawCommands(Graphics g, int frame, int part,int x,int y, int flags)
  {

    if (frame < 0) return;
    int k;
      
    int clipx, clipy, clipwidth, clipheight;
    clipx = g.getClipX();
    clipy = g.getClipY();
    clipwidth = g.getClipWidth();
    clipheight = g.getClipHeight();
    short[]command;
    int off;
    Image source = null;
    command = commands[frame];
    off = commandStarts[frame][part];
    k = getEndIndex(frame, part);
    while(off<k)
    {
      short info=command[off];
      int destX, destY;
      short w,h;
      
      switch(info)
      {
        case 0: 
        case 11:
        {
          int transform;
          destY = y + command[off + 2];
          short spriteIndex = command[off+3];
          int imageIndex = spriteTableValue(spriteIndex, 0) & 0xFFFF;
          if((flags & 8) != 0)
          {
            destX = x - (command[off+1] + spriteTableValue(spriteIndex, 3));
            transform = (info == 0) ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
          }
          else
          {
            destX=x+command[off+1];
            transform = (info == 0) ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
          }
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
          switch(info)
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
      off += getCommandLength(info);
    }
    g.setClip(clipx, clipy, clipwidth, clipheight);
  }
  
  public final void drawFrame(Graphics g,int frame, int part, int x, int y)
  {
    drawCommands(g,frame,part,x,y,2);
  }

  public final int getFrameCount(int frame)
  {
    return frameParts[frame].length;
  }

  public final short getFrameValue(int frame, int spriteIndex)
  {
    short a;
    a = frameParts[frame][spriteIndex];
    return a;
  }

  private final int getPrimaryValue(short[] command, int off)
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
  
  private static final int getSecondaryValue(short[] command, int off)
  {
    int r = 0;
    int x;
    switch(command[off])
    {
      case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
      case 9: case 11:
        r=command[off+2];
        break;
      case 8:
        r = command[off+2];
        if(r >= (x = command[off + 4]))
        {
            r = x;
        }
        break;
    }
    return r;
  }
  
  public final int getMinX(int frame, int part)
  {
    int minx,x,off,k;
    short[] command;
    minx=Integer.MAX_VALUE;
    command=commands[frame];
    part = 0;
    off = commandStarts[frame][part];
    k = getEndIndex(frame, 0);
    if (k == off) return 0;
    while (off < k)
    {
      if(command[off]!=10)if(minx>(x=getPrimaryValue(command, off)))
        minx=x;
      off += getCommandLength(command[off]);
    }
    return minx;
  }

  public final int getMinY(int frame, int part)
  {
    int minx,x,off,k;
    short[] command;
    minx=Integer.MAX_VALUE;
    command=commands[frame];
    part = 0;
    off = commandStarts[frame][part];
    k = getEndIndex(frame, 0);
    if (k == off) return 0;
    while (off < k)
    {
      if(command[off]!=10)if(minx>(x=getSecondaryValue(command, off)))
        minx=x;
      off += getCommandLength(command[off]);
    }
    return minx;
  }
  
  public final int getWidth(int frame, int part)
  {
    int minx,maxx,x,off,k,xx;
    short[] command;
    minx=Integer.MAX_VALUE;
    maxx=Integer.MIN_VALUE;
    command=commands[frame];
    part = 0;
    off = commandStarts[frame][part];
    k = getEndIndex(frame, 0);
    if (k == off) return 0;
    while(off < k)
    {
      if(command[off]!=10)
      {
        x=getPrimaryValue(command, off);
        switch(command[off])
        {
          case 0:
          case 11:
            xx=spriteTableValue(command[off+3] & 0xFFFF, 3);
            break;
          case 1: case 2: case 3: case 4: case 5: case 6:
            xx=command[off+3];
            break;
          case 8:
            xx=command[off+1]-command[off+3];
            if (xx<0) xx=-xx;
            break;
          default:
            xx=0;
            break;
        }
        if(x<minx)minx=x;
        if(x+xx>maxx)maxx=x+xx;
      }
      off += getCommandLength(command[off]);
    }
    return maxx-minx;
  }
  
  public final int getHeight(int frame, int part)
  {
    int miny,maxy,y,off,k,yy;
    short[] command;
    miny=Integer.MAX_VALUE;
    maxy=Integer.MIN_VALUE;
    command=commands[frame];
    part = 0;
    off = commandStarts[frame][part];
    k = getEndIndex(frame, 0);
    if (k == off) return 0;
    while(off < k)
    {
      if(command[off]!=10)
      {
        y=getSecondaryValue(command, off);
        switch(command[off])
        {
          case 0:
          case 11:
            yy=spriteTableValue(command[off+3] & 0xFFFF, 4);
            break;
          case 1: case 2: case 3: case 4: case 5: case 6:
            yy=command[off+4];
            break;
          case 8:
            yy=command[off+2]-command[off+4];
            if (yy<0) yy=-yy;
            break;
          default:
            yy=0;
            break;
        }
        if(y<miny)miny=y;
        if(y+yy>maxy)maxy=y+yy;
      }
      off += getCommandLength(command[off]);
    }
    return maxy-miny;
  }
  public static boolean getBox(int [] y,int frame)
  {
    return findBox(y,frame, 0, 2);
  }
  public static boolean findBox(int [] y,int frame, int part, int flags)
  {
    boolean c;
    int off,k;
    short[] command;
    c=false;
    command=commands[frame];
    off = commandStarts[frame][part];
    k = getEndIndex(frame, part);
    while(off<k)
    {
      if (command[off]==2)
      {
        if ((8&flags) != 0)
        {
          y[0]=-1*(command[off+1]+command[off+3]);
        }
        else
        {
          y[0]=command[off+1];
        }
        y[1]=command[off+2];
        y[2]=command[off+3];
        y[3]=command[off+4];
        c=true;
        break;
      }
      off += getCommandLength(command[off]);
    }
    if (c)return true;
    y[0]=0;
    y[1]=0;
    y[2]=0;
    y[3]=0;
    return false;
  }
  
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
  private static final int getEndIndex(int frame, int part)
  {
    short[] s = commandStarts[frame];
    if(part < s.length - 1)
    {
      return (int)s[part + 1];
    }
    else
    {
      return commands[frame].length;
    }
  }

  public static final boolean isSoundEnabled()
  {
    return soundEnabled;
  }

  public static final void setSoundEnabled(boolean enabled)
  {
    if(!enabled)
    {
      stopSound();
    }
    soundEnabled = enabled;
  }
  
  public static final void initSounds()
  {
    int i;
    sounds = new Sound[FrameIds.frameIds.length];
    for(i = 0; i != FrameIds.frameIds.length; i++)
    {
      SpriteRenderer.sounds[i] = null;
    }
  }

  public final void loadSound(int index)
  {
    if(SpriteRenderer.sounds[index] == null)
    {
      Sound a=null;
      try
      {
        DataInputStream in = new DataInputStream(openResource(FrameIds.frameIds[index]));
        byte[] sound_data = new byte[64];
        in.read(sound_data, 0, sound_data.length);
        in.close();
        a = new Sound(sound_data, Sound.FORMAT_TONE);
        SpriteRenderer.sounds[index] = a;
      }
      catch(Exception e)
      {
        SpriteRenderer.sounds[index]=null;
      }
    }
  }

  public static void playSound(int index, int volume)
  {
    if(!soundEnabled)
    {
      return;
    }
    if(sounds[index] != null)
    {
      SpriteRenderer.sounds[index].play(volume);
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

/*
 * Loads a tile map once from a numbered resource into flat arrays: a tile byte layer, a flag byte
 * layer of the same size, and fixed-stride record tables, some of whose entries are translated
 * through TileTables while they are read. Collision queries turn pixel coordinates into 16-pixel
 * cells by shifting right by 4, then test flag bits, and each query chooses its own result for
 * cells outside the map. draw copies regions of the tileset image to a Graphics target, splitting
 * the source area into partial and full 16-pixel tiles. The constructor runs the loader before
 * storing the tileset, and the query and draw methods read the arrays the loader fills.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Tile layer with one byte per cell in row-major order; draw treats each unsigned value as a
     * cell in an 8-column tileset grid.
     */
    private byte[] tiles;
    /**
     * Flag layer in the same size and order as tiles; the collision queries test bit 0x01, and
     * touchesSolid also tests bit 0x04.
     */
    private byte[] flags = null;
    /**
     * Spawn records of 6 shorts each, the first already mapped through TileTables.spawnTypes; null
     * when the map has none.
     */
    public short[] spawns = null;
    /**
     * Decoration records of 4 shorts each, the first mapped through TileTables.groupIds.
     */
    public short[] decorations;
    /**
     * Object records of 7 shorts each: slot 4 is a state that load sets to 0 and isActive reads,
     * and slot 5 is mapped through TileTables.objectIds.
     */
    public short[] objects = null;
    /**
     * One array per shape holding interleaved point pairs, so point p occupies slots 2p and 2p+1.
     */
    private short[][] shapes = null;
    /**
     * Section records of 10 shorts each, whose slots 0 to 3 load has already scaled from tiles to
     * pixels.
     */
    public short[] sections;
    private TileGroup[] groups;
    public int originX = 0;
    public int originY = 0;
    public int cursorX = 0;
    public int cursorY = 0;
    /**
     * Map size in tiles, taken from the resource header; width is both the row stride for indexOf
     * and the row stride for draw.
     */
    private int width;
    private int height;
    /**
     * The tileset image that draw cuts 16-pixel cells from; the two-argument constructor sets it
     * only when given a non-null image.
     */
    private Image tileImage = null;
    /**
     * Set once load finishes, whether or not the read succeeded.
     */
    private boolean loaded = false;
    public Image image;
    public Graphics graphics;
    public boolean visible;
    public boolean animated;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;

    public TileMap() {
    }

    /**
     * Reads the map resource first; a null tileset leaves tileImage null.
     */
    public TileMap(int mapId, Image tileset) {
        this.load(mapId);
        if (tileset != null) {
            this.tileImage = tileset;
        }

    }

    // Reads the map layers and object tables; a read error ends loading early.
    private final boolean load(int mapId) {
        GameCanvas.gcPause();
        // A second call returns false without touching the stream or the arrays already read.
        if (this.loaded) {
            return false;
        }

        InputStream input = GameCanvas.getEngine().openResource(mapId);
        GameCanvas.gcPause();
        DataInputStream data = new DataInputStream(input);

        // The header is a discarded byte, then width and height as signed 16-bit values, then two
        // more discarded bytes.
        try {
            data.readUnsignedByte();
            short mapWidth = data.readShort();
            short mapHeight = data.readShort();
            data.readUnsignedByte();
            data.readUnsignedByte();
            this.width = mapWidth;
            this.height = mapHeight;
            GameCanvas.gcPause();

            // Cell (x, y) sits at width * y + x, matching indexOf; in a 20-wide map, cell (3, 2)
            // is byte 43.
            byte[] tileBytes = new byte[mapWidth * mapHeight];
            for (int n = 0; n < mapWidth * mapHeight; n++) {
                tileBytes[n] = data.readByte();
            }

            this.tiles = tileBytes;
            data.readUnsignedByte();
            data.readUnsignedByte();
            GameCanvas.gcPause();

            byte[] flagBytes = new byte[mapWidth * mapHeight];
            for (int n = 0; n < mapWidth * mapHeight; n++) {
                flagBytes[n] = data.readByte();
            }

            this.flags = flagBytes;

            // Counts read with readUnsignedByte range from 0 to 255, and a count of zero leaves
            // the matching field null instead of an empty array.
            int spawnCount;
            if ((spawnCount = data.readUnsignedByte()) > 0) {
                short[] values = new short[spawnCount * 6];

                for (int n = 0; n < values.length; n++) {
                    // Only the first short of each record is a table index, and the value stored
                    // is the spawnTypes entry it selects; an index outside the table throws
                    // ArrayIndexOutOfBoundsException, which the IOException handler does not
                    // catch.
                    if (n % 6 == 0) {
                        short spawnTypeIndex = data.readShort();
                        values[n] = TileTables.spawnTypes[spawnTypeIndex];
                    } else {
                        values[n] = data.readShort();
                    }
                }

                this.spawns = values;
            }

            // This count is a signed byte, so a stored value above 127 reads as negative and the
            // table is skipped as if it were zero; the other readByte counts below behave the same
            // way.
            byte decorationCount;
            if ((decorationCount = data.readByte()) > 0) {
                short[] values = new short[decorationCount << 2];

                for (int n = 0; n < values.length; n++) {
                    if (n % 4 == 0) {
                        values[n] = TileTables.groupIds[data.readShort()];
                    } else {
                        values[n] = data.readShort();
                    }
                }

                this.decorations = values;
            }

            int sectionCount;
            if ((sectionCount = data.readUnsignedByte()) > 0) {
                GameCanvas.gcPause();

                short[] values = new short[sectionCount * 10];

                for (int n = 0; n < values.length; n++) {
                    // Slots 0 and 1 become pixels as tile times 16, while slots 2 and 3 become
                    // tile plus one, times 16, because + binds tighter than <<. This gives the
                    // pixel just past that tile: a stored 5 gives 80 in slot 0 and 96 in slot 2.
                    // The short cast wraps any result of 32768 or more.
                    if (n % 10 < 2) {
                        values[n] = (short) (data.readShort() << 4);
                    } else if (n % 10 < 4) {
                        values[n] = (short) (data.readShort() + 1 << 4);
                    } else {
                        values[n] = data.readShort();
                    }
                }

                this.sections = values;
            }

            byte objectCount;
            if ((objectCount = data.readByte()) > 0) {
                short[] values = new short[objectCount * 7];

                for (int n = 0; n < values.length; n++) {
                    // Slot 4 is not in the stream but is filled with 0, so each object record
                    // consumes only 6 shorts from the resource.
                    if (n % 7 == 4) {
                        values[n] = 0;
                    } else if (n % 7 == 5) {
                        values[n] = TileTables.objectIds[data.readShort()];
                    } else {
                        values[n] = data.readShort();
                    }
                }

                this.objects = values;
            }

            byte shapeCount;
            if ((shapeCount = data.readByte()) > 0) {
                GameCanvas.gcPause();

                this.shapes = new short[shapeCount][];

                for (int n = 0; n < shapeCount; n++) {
                    // Each shape has its own unsigned point count and takes two shorts per point.
                    int pointCount = data.readUnsignedByte();
                    GameCanvas.gcPause();

                    short[] points = new short[pointCount << 1];
                    for (int p = 0; p < pointCount << 1; p++) {
                        points[p] = data.readShort();
                    }

                    this.shapes[n] = points;
                }
            }

            int groupCount;
            if ((groupCount = data.readUnsignedByte()) > 0) {
                this.groups = new TileGroup[groupCount];

                // Each pool's sub-tables are read in a fixed order (quads, tens, sixes, triples),
                // and each is preceded by its own count; this order must match the resource
                // layout, or every later value is misread.
                for (int g = 0; g < groupCount; g++) {
                    this.groups[g] = new TileGroup();
                    int poolCount = data.readUnsignedByte();
                    TileGroup group = this.groups[g];
                    group.count = 0;
                    group.items = new IndexPool[poolCount];

                    for (int p = 0; p < poolCount; p++) {
                        IndexPool pool = new IndexPool();
                        // Three shorts and two bytes at the start of each pool record are read and
                        // discarded.
                        data.readShort();
                        data.readShort();
                        data.readShort();
                        data.readByte();
                        data.readByte();

                        int quadCount = data.readUnsignedByte();
                        pool.resetQuads(quadCount);

                        // All four shorts are read before the capacity check, so a record that
                        // does not fit in quadSlots is dropped while the stream still lines up on
                        // the next record; the tens, sixes and triples loops below follow the same
                        // pattern.
                        for (int q = 0; q < quadCount; q++) {
                            short q0 = data.readShort();
                            short q1 = data.readShort();
                            short q2 = data.readShort();
                            short q3 = data.readShort();
                            int quadCapacity = pool.quadSlots.length / 4;
                            if (pool.quadCount < quadCapacity) {
                                pool.quadSlots[pool.quadCount << 2] = q0;
                                pool.quadSlots[(pool.quadCount << 2) + 1] = q1;
                                pool.quadSlots[(pool.quadCount << 2) + 2] = q2;
                                pool.quadSlots[(pool.quadCount << 2) + 3] = q3;
                                pool.quadCount++;
                            }
                        }

                        int tenCount = data.readUnsignedByte();
                        pool.resetTens(tenCount);

                        // Each record is 8 shorts plus a boolean in the stream, but it is stored
                        // in a different order: the mapped group id first, the boolean as 0 or 1
                        // second, the seven remaining shorts next, and -1 in the last slot.
                        for (int t = 0; t < tenCount; t++) {
                            short groupIndex = data.readShort();
                            short t2 = data.readShort();
                            short t3 = data.readShort();
                            short t4 = data.readShort();
                            short t5 = data.readShort();
                            short t6 = data.readShort();
                            short t7 = data.readShort();
                            short t8 = data.readShort();
                            int flag = data.readBoolean() ? 1 : 0;
                            short groupId = TileTables.groupIds[groupIndex];
                            int tenCapacity = pool.tenSlots.length / 10;
                            if (pool.tenCount < tenCapacity) {
                                pool.tenSlots[pool.tenCount * 10] = groupId;
                                pool.tenSlots[pool.tenCount * 10 + 1] = flag;
                                pool.tenSlots[pool.tenCount * 10 + 2] = t2;
                                pool.tenSlots[pool.tenCount * 10 + 3] = t3;
                                pool.tenSlots[pool.tenCount * 10 + 4] = t4;
                                pool.tenSlots[pool.tenCount * 10 + 5] = t5;
                                pool.tenSlots[pool.tenCount * 10 + 6] = t6;
                                pool.tenSlots[pool.tenCount * 10 + 7] = t7;
                                pool.tenSlots[pool.tenCount * 10 + 8] = t8;
                                pool.tenSlots[pool.tenCount * 10 + 9] = -1;
                                pool.tenCount++;
                            }
                        }

                        int sixCount = data.readUnsignedByte();
                        pool.resetSixes(sixCount);

                        // The stream order is an unsigned kind byte, four shorts and a 32-bit int,
                        // and the int is stored whole in slot 5.
                        for (int s = 0; s < sixCount; s++) {
                            int kind = data.readUnsignedByte();
                            short s1 = data.readShort();
                            short s2 = data.readShort();
                            short s3 = data.readShort();
                            short s4 = data.readShort();
                            int value = data.readInt();
                            int sixCapacity = pool.sixSlots.length / 6;
                            if (pool.sixCount < sixCapacity) {
                                pool.sixSlots[pool.sixCount * 6] = kind;
                                pool.sixSlots[pool.sixCount * 6 + 1] = s1;
                                pool.sixSlots[pool.sixCount * 6 + 2] = s2;
                                pool.sixSlots[pool.sixCount * 6 + 3] = s3;
                                pool.sixSlots[pool.sixCount * 6 + 4] = s4;
                                pool.sixSlots[pool.sixCount * 6 + 5] = value;
                                pool.sixCount++;
                            }
                        }

                        byte tripleCount = data.readByte();
                        pool.resetTriples(tripleCount);

                        // A negative triple count makes this loop run zero times; each record
                        // stores the shapeIds entry for the read index, the second short, and -1
                        // in the third slot.
                        for (int r = 0; r < tripleCount; r++) {
                            short shapeIndex = data.readShort();
                            short r1 = data.readShort();
                            short shapeId = TileTables.shapeIds[shapeIndex];
                            int tripleCapacity = pool.tripleSlots.length / 3;
                            if (pool.tripleCount < tripleCapacity) {
                                pool.tripleSlots[pool.tripleCount * 3] = shapeId;
                                pool.tripleSlots[pool.tripleCount * 3 + 1] = r1;
                                pool.tripleSlots[pool.tripleCount * 3 + 2] = -1;
                                pool.tripleCount++;
                            }
                        }

                        // items was sized to poolCount and count starts at 0, so each pool read
                        // here fits.
                        if (group.count < group.items.length) {
                            group.items[group.count] = pool;
                            ++group.count;
                        }
                    }
                }
            }

            input.close();
        } catch (IOException e) {
        }

        // An IOException skips the remaining tables but still reaches this point, so loaded is set
        // and true is returned; fields not yet read keep their earlier values, and any later load
        // call does nothing.
        GameCanvas.gcPause();
        this.loaded = true;
        return true;
    }

    /**
     * Records are 10 shorts each, and a map without sections reports 0.
     */
    public final int sectionCount() {
        return this.sections != null ? this.sections.length / 10 : 0;
    }

    /**
     * A cell outside the map gets index -1, and the negative-index fallback of 1 makes it test as
     * having bit 0x01 set.
     */
    public final int flagsAt(int x, int y) {
        int index = this.indexOf(x, y);
        return this.flagsAtIndex(index, 1, 1);
    }

    /**
     * Rows above the map are clamped to row 0 through flagsAt, rows at or below height return
     * fallback, and an off-map column in an in-range row gets index -1 and returns 0 rather than
     * fallback. For example, flagAt(-1, 3, 1) is 0, while flagAt(3, height, 1) is 1.
     */
    private final int flagAt(int x, int y, int fallback) {
        if (y < 0) {
            return this.flagsAt(x, 0);
        }

        if (y >= this.height) {
            return fallback;
        }

        int index = this.indexOf(x, y);
        return this.flagsAtIndex(index, 0, fallback);
    }

    /**
     * Returns -1 for any coordinate outside the map instead of wrapping, so (width, 0) is -1 and
     * not the first cell of row 1.
     */
    public final int indexOf(int x, int y) {
        if (x >= 0 && x < this.width && y >= 0 && y < this.height) {
            return this.width * y + x;
        }
        return -1;
    }

    /**
     * Returns the first value of the pair for point index, found at slot index * 2; index 2 reads
     * slot 4.
     */
    public final int shapeAt(int shapeId, int index) {
        return this.shapes[shapeId][index << 1];
    }

    /**
     * Flag bytes are signed, so a stored 0x80 comes back as -128; the low-bit masks that callers
     * apply are unaffected.
     */
    public final int flagsAtIndex(int index, int fallbackIfNegative, int fallbackIfTooBig) {
        if (index < 0) {
            return fallbackIfNegative;
        }

        if (index < this.flags.length) {
            return this.flags[index];
        }
        return fallbackIfTooBig;
    }

    /**
     * Writes outside the map are ignored, and only the low 8 bits of flag are kept.
     */
    public final void setFlags(int index, int flag) {
        if (index >= 0 && index < this.width * this.height) {
            this.flags[index] = (byte) flag;
        }
    }

    /**
     * index counts object records, so record 2 reads slot 18.
     */
    public final boolean isActive(int index) {
        return this.objects[7 * index + 4] == 1;
    }

    /**
     * Samples the left edge at startX and the right edge at startX + width every 8 pixels, from
     * startY while below startY + height, then tests both bottom corners at startY + height; any
     * sample with bit 0x01 set counts as a hit, and off-map columns always hit. For example,
     * startY 10 with height 20 samples y 10, 18 and 26 (tile rows 0, 1, 1), then 30 (row 1); a
     * height of 0 or less tests only the corners.
     */
    public final boolean collidesRect(int startX, int startY, int width, int height, int unused) {
        int endY = startY + height;

        int rightX = startX + width;

        for (int y = startY; y < endY; y += 8) {
            int tileY = y >> 4;

            tileY = Math.max(tileY, 0); // make neg. -> 0
            // The two edge flags are OR-ed so that one bit test covers both.
            if (((this.flagsAt(rightX >> 4, tileY) // right edge
                    | this.flagsAt(startX >> 4, tileY)) // left edge
                    & 0x01) != 0) {
                return true;
            }
        }

        return ((this.flagsAt(rightX >> 4, endY >> 4) // bottom right
                | this.flagsAt(startX >> 4, endY >> 4)) // bottom left
                & 0x01) != 0;
    }

    /**
     * Scans points 4 px apart along the bottom edge, from the right end
     * leftwards, for a tile with any of the flag bits 5.
     */
    public final boolean touchesSolid(int startX, int startY, int width, int height) {
        int rightX = startX + width;
        int bottomY = startY + height;

        // With startX 8 and width 12, x runs 20, 16, 12 (tile columns 1, 1, 0), and the final
        // check tests 8 (column 0). Rows at or below the map give 0, so nothing there touches;
        // rows above the map read row 0 through flagsAt, where off-map columns count.
        for (int x = rightX; x > startX; x -= 4) {
            if ((this.flagAt(x >> 4, bottomY >> 4, 0) & 5) != 0) {
                return true;
            }
        }

        return (this.flagAt(startX >> 4, bottomY >> 4, 0) & 5) != 0;
    }

    /**
     * Scans points 8 px apart along the top edge of the rect, and its right
     * end, for a tile with flag bit 0x01.
     */
    public final boolean blocksHorizontal(int startX, int startY, int width, int height) {
        // Fallback 1 makes rows at or below the map block, but off-map columns in map rows give 0
        // and do not block. With startX 0 and width 20, x runs 0, 8 and 16, and the end check
        // tests 20, covering columns 0, 0, 1 and 1.
        int rightX = startX + width;

        for (int x = startX; x < rightX; x += 8) {
            if ((this.flagAt(x >> 4, startY >> 4, 1) & 1) != 0) {
                return true;
            }
        }

        return (this.flagAt(rightX >> 4, startY >> 4, 1) & 1) != 0;
    }

    /**
     * srcX and srcY are pixel coordinates in the map, and destX and destY are the target position.
     * The area is cut into up to three row bands (a partial first row, full 16-pixel rows, a
     * remainder) crossed with the same three column bands. Each cell is one drawRegion call with
     * no transform and anchor 20, which is Graphics.TOP | Graphics.LEFT.
     */
    public final void draw(Graphics g, int srcX, int srcY, int destX, int destY, int width, int height) {
        int x = 0, firstColumnWidth = 0, fullColumns = 0, restColumns = 0;
        int y = 0, fullRows = 0, restRows = 0;
        x = srcX & 0xF; // source X offset inside first tile
        y = srcY & 0xF; // source Y offset inside first tile

        // An aligned source, with offset 0, has no partial first column, so full tiles start at
        // once; rows work the same way.
        firstColumnWidth = 0;
        if (x > 0) {
            firstColumnWidth = 16 - x;
        }

        int firstRowHeight = 0;
        if (y > 0) {
            firstRowHeight = 16 - y;
        }

        // For example, srcX 37 with width 50 gives offset 5 and a first column of 11, leaving 39
        // pixels that split into 2 full columns and a 7-pixel remainder. When the partial first
        // column alone covers the width, it is trimmed, and no full or remainder columns follow.
        if (firstColumnWidth > width) {
            firstColumnWidth = width;
        } else {
            width -= firstColumnWidth;
            fullColumns = width >> 4;
            restColumns = width & 0xF;
        }

        if (firstRowHeight > height) {
            firstRowHeight = height;
        } else {
            height -= firstRowHeight;
            fullRows = height >> 4;
            restRows = height & 0xF;
        }

        // source index
        int tileRow = srcY >> 4;
        int tileCol = srcX >> 4;
        int tileIndex = tileRow * this.width + tileCol;
        // Each band restarts one map row below rowStart, so the columns consumed in one band never
        // shift the next.
        int rowStart = tileIndex;

        // Every band after the first restarts at this left edge.
        int savedDestX = destX;
        // A negative index skips drawing without advancing tileIndex, so the rest of that band
        // stays blank, and an index past the array's end stops the whole draw.
        int maxTileIndex = this.tiles.length - 1;

        int tileValue;

        // The first band reads from y pixels into each tile and is firstRowHeight tall. ORing y in
        // is the same as adding it, because tile origins are multiples of 16 and y is under 16.
        // For example, tile value 11 is column 3, row 1 of the tileset, with source (48, 16); with
        // y = 5, the band reads from (48, 21).
        if (firstRowHeight > 0) {
            if (firstColumnWidth > 0) {
                if (tileIndex >= 0) {
                    if (tileIndex > maxTileIndex) {
                        return;
                    }

                    tileValue = this.tiles[tileIndex++] & 0xff;
                    g.drawRegion(this.tileImage,
                            (tileValue & 0x7) << 4 | x,
                            (tileValue >> 3) << 4 | y,
                            firstColumnWidth, firstRowHeight,
                            0, destX, destY, 20);
                }
                // The destination moves on even when the cell was skipped, which keeps later cells
                // in place.
                destX += firstColumnWidth;
            }

            int i = 0;
            while (i < fullColumns) {
                if (tileIndex >= 0) {
                    if (tileIndex > maxTileIndex) {
                        return;
                    }

                    tileValue = this.tiles[tileIndex++] & 0xFF;
                    int srcTileX = (tileValue & 0x7) << 4;
                    int srcTileY = (tileValue >> 3) << 4 | y;

                    g.drawRegion(this.tileImage, srcTileX, srcTileY,
                            16, firstRowHeight,
                            0, destX, destY, 20);
                }
                destX += 16;
                i++;
            }

            if (restColumns > 0 && tileIndex >= 0) {
                if (tileIndex > maxTileIndex) {
                    return;
                }

                // The remainder cell is the last in its band, so tileIndex is not advanced; the
                // next band reloads it from rowStart.
                tileValue = this.tiles[tileIndex] & 0xFF;
                int srcTileX = (tileValue & 0x7) << 4;
                int srcTileY = (tileValue >> 3) << 4 | y;

                g.drawRegion(this.tileImage, srcTileX, srcTileY,
                        restColumns, firstRowHeight,
                        0, destX, destY, 20);
            }

            // rowStart and tileIndex both move one map row down, so the next band starts at the
            // same column.
            destY += firstRowHeight;
            tileIndex = rowStart += this.width;
        }

        // Full rows draw whole 16-pixel heights, so only the first column applies an offset, the x
        // offset.
        for (int row = 0; row < fullRows; row++) {
            int curDestX = savedDestX;

            if (firstColumnWidth > 0) {
                if (tileIndex >= 0) {
                    if (tileIndex > maxTileIndex) {
                        return;
                    }

                    tileValue = this.tiles[tileIndex++] & 0xFF;
                    int srcTileX = (tileValue & 0x7) << 4 | x;
                    int srcTileY = (tileValue >> 3) << 4;

                    g.drawRegion(this.tileImage, srcTileX, srcTileY,
                            firstColumnWidth, 16,
                            0, curDestX, destY, 20);
                }

                curDestX += firstColumnWidth;
            }

            for (int i = 0; i < fullColumns; i++) {
                if (tileIndex >= 0) {
                    if (tileIndex > maxTileIndex) {
                        return;
                    }

                    tileValue = this.tiles[tileIndex++] & 0xFF;
                    int srcTileX = (tileValue & 0x7) << 4;
                    int srcTileY = (tileValue >> 3) << 4;

                    g.drawRegion(this.tileImage, srcTileX, srcTileY, 16, 16,
                            0, curDestX, destY, 20);
                }
                curDestX += 16;
            }

            if (restColumns > 0 && tileIndex >= 0) {
                if (tileIndex > maxTileIndex) {
                    return;
                }

                tileValue = this.tiles[tileIndex] & 0xFF;
                int srcTileX = (tileValue & 0x7) << 4;
                int srcTileY = (tileValue >> 3) << 4;

                g.drawRegion(this.tileImage, srcTileX, srcTileY,
                        restColumns, 16,
                        0,  curDestX, destY, 20);
            }
            destY += 16;
            tileIndex = rowStart += this.width;
        }

        // The last band is restRows tall, and no row step follows it because nothing is drawn
        // afterwards.
        if (restRows > 0) {
            int curDestX = savedDestX;

            if (firstColumnWidth > 0) {
                if (tileIndex >= 0) {
                    if (tileIndex > maxTileIndex) {
                        return;
                    }

                    tileValue = this.tiles[tileIndex++] & 0xFF;
                    int srcTileX = (tileValue & 0x7) << 4 | x;
                    int srcTileY = (tileValue >> 3) << 4;

                    g.drawRegion(this.tileImage, srcTileX, srcTileY,
                            firstColumnWidth, restRows,
                            0, curDestX, destY, 20);
                }

                curDestX += firstColumnWidth;
            }

            for (int col = 0; col < fullColumns; col++) {
                if (tileIndex >= 0) {
                    if (tileIndex > maxTileIndex) {
                        return;
                    }

                    tileValue = this.tiles[tileIndex++] & 0xFF;
                    int srcTileX = (tileValue & 0x7) << 4;
                    int srcTileY = (tileValue >> 3) << 4;

                    g.drawRegion(this.tileImage, srcTileX, srcTileY, 16, restRows,
                            0, curDestX, destY, 20);
                }

                curDestX += 16;
            }

            if (restColumns > 0 && tileIndex >= 0) {
                if (tileIndex > maxTileIndex) {
                    return;
                }

                tileValue = this.tiles[tileIndex] & 0xFF;
                int srcTileX = (tileValue & 0x7) << 4;
                int srcTileY = (tileValue >> 3) << 4;

                g.drawRegion(this.tileImage, srcTileX, srcTileY,
                        restColumns, restRows,
                        0, curDestX, destY, 20);
            }
        }
    }
}

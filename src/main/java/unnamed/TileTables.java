/*
 * Constant tables that TileMap.load indexes with values from the map file to get the stored ids.
 */
package unnamed;

public interface TileTables {
    short[] groupIds = {
    };

    short[] shapeIds = {};

    short[] objectIds = {0, 60, 61, 124, 125, 126, 127, 129, 128};

    short[] spawnTypes = {1, 2, 9, 3, 8, 10, 11, 15, 25, 27, 22, 20, 24, 13, 17, 7, 12, 16, 6, 14, 19, 23, 21, 0};
}

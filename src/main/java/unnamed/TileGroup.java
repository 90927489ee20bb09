/*
 * Holds a fill count and the IndexPool array for one map group.
 */
package unnamed;

public final class TileGroup {
    int count = 0;
    IndexPool[] items;

    TileGroup() {
    }
}

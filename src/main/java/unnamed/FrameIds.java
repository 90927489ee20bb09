/*
 * Holds one shared table of eleven consecutive ids, 38 through 48.
 */
package unnamed;

public interface FrameIds {
    int[] soundIds = {38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48};
}

/*
 * Resource ids of cacheable images; each position is an image slot.
 */
package unnamed;

public interface TypeCodes
{
  short[] imageIds = { 2, 7, 6, 5, 4, 9, 11, 8, 10, 31, 24, 13, 14, 15, 16, 17, 25, 26, 28, 27, 29, 30, 32, 33, 36, 37, 34, 35 };
}

/*
 * Constant tables of animation numbers, one per object kind, with values inside the 0..129 range
 * of animations that SpriteRenderer loads; a -1 entry draws nothing, since drawCommands returns at
 * once for a negative animation, and entries are read by position.
 */
package unnamed;

public interface LookupTables
{
  short[] heroAnims = {116,-1,123,127,128,124,119,110,109,120, 113, 101, 100,111,112,  -1,   -1,   -1,105,   -1,106 ,106, 121,122, 102, 129, 117, 118, 115, 114, 104, 103, 108, 107};
  short[] crateAnims = {32,33};
  short[] scorePickupAnims = {50,50};
  short[] timePickupAnims = {44,43};
  short[] hitSparkAnims = {-1,18};
  short[] blockSparkAnims = {-1,17};
  short[] hitSparkRightAnims = {-1,19};
  short[] hitSparkLeftAnims = {-1,20};
  short[] shotLeftAnims = {8,19};
  short[] shotRightAnims = {9,20};
  short[] throwLeftAnims = {12,0};
  short[] throwRightAnims = {13,0};
  short[] downBeamAnims = {39,42,39,36};
  short[] leftBeamAnims = {37,40,37,34};
  short[] switchAnims = {52,51,51};
  short[] itemBoxAnims = {56,54,55};
  short[] upTrapAnims = {61,61,61,62,-1};
  short[] upTrapPartAnims = {60,60,60,0,-1};
  short[] leftTrapAnims = {64,64,64,65,-1};
  short[] leftTrapPartAnims = {63,63,63,0,-1};
  short[] backdropAnims = {45,46,47,48,49};
  short[] chaseEnemyAnims = {73,66,67,77,78,79,72,70,71,74,76,69,75,68,81};
  short[] gunnerEnemyAnims = {-1,82,83,-1,-1,79,85,70,84,86,89,88,87,87};
}

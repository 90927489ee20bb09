package unnamed;

public interface LookupTables
{
  short[] key_inc       =   {116,-1,123,127,128,124,119,110,109,120, 113, 101, 100,111,112,  -1,   -1,   -1,105,   -1,106 ,106, 121,122, 102, 129, 117, 118, 115, 114, 104, 103, 108, 107};
  short[] key_inc1      =  {32,33};
  short[] key_inc3      =   {50,50};
  short[] key_inc4      =   {44,43};
  short[] key_inc5      =   {-1,18};
  short[] key_inc6      =   {-1,17};
  short[] key_inc7      =   {-1,19};
  short[] key_inc8      =   {-1,20};
  short[] key_inc9      = {8,19};
  short[] key_inc10     = {9,20};
  short[] key_inc11     = {12,0};
  short[] key_inc12     = {13,0};
  short[] key_inc13     = {39,42,39,36};
  short[] key_inc14     = {37,40,37,34};
  short[] key_inc15     = {52,51,51};
  short[] key_inc16     = {56,54,55};
  short[] key_inc17     = {61,61,61,62,-1};
  short[] key_inc18     = {60,60,60,0,-1};
  short[] key_inc19     = {64,64,64,65,-1};
  short[] key_inc20     = {63,63,63,0,-1};
  short[] key_inc21     = {45,46,47,48,49};
  short[] key_inc22     = {73,66,67,77,78,79,72,70,71,74,76,69,75,68,81};
  short[] key_inc2      = {-1,82,83,-1,-1,79,85,70,84,86,89,88,87,87};
}

package trader;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

/**
 * Game canvas. The code here maps characters to glyphs of a bitmap font and searches paths over a
 * grid built from the map image.
 */
final class TraderGameCanvas extends Canvas implements Runnable {
   static boolean running = true;
   static Player player;
   volatile Thread thread = null;
   boolean dirty2;
   static long startTime = 0L;
   static byte keyState;
   private static int[] glyphIndex;
   /**
    * Walk grid with a one-cell wall border. -1 is a wall, -2 is unvisited, -3 marks the search
    * start, and 0 or more is a path cost counted from the end cell.
    */
   static short[] cellGrid;
   /**
    * Row stride of cellGrid: bufferWidth + 2.
    */
   private static int gridWidth2;
   /**
    * bufferHeight + 2, the row count of cellGrid.
    */
   private static int gridHeight;
   static int bufferWidth;
   static int bufferHeight;

   // Glyph index of a character in the bitmap font, or -1 when the font has none.
   // altFont selects the alternate glyphs for digits, '.' and '-'.
   private static short charToGlyph(char c, boolean altFont) {
      if (c != '\u0430' && c != '\u0410') {
         if (c != '\u0431' && c != '\u0411') {
            if (c != '\u0432' && c != '\u0412') {
               if (c != '\u0433' && c != '\u0413') {
                  if (c != '\u0434' && c != '\u0414') {
                     if (c != '\u0435' && c != '\u0415') {
                        if (c != '\u0451' && c != '\u0401') {
                           if (c != '\u0436' && c != '\u0416') {
                              if (c != '\u0437' && c != '\u0417') {
                                 if (c != '\u0438' && c != '\u0418') {
                                    if (c != '\u0439' && c != '\u0419') {
                                       if (c != '\u043a' && c != '\u041a') {
                                          if (c != '\u043b' && c != '\u041b') {
                                             if (c != '\u043c' && c != '\u041c') {
                                                if (c != '\u043d' && c != '\u041d') {
                                                   if (c != '\u043e' && c != '\u041e') {
                                                      if (c != '\u043f' && c != '\u041f') {
                                                         if (c != '\u0440' && c != '\u0420') {
                                                            if (c != '\u0441' && c != '\u0421') {
                                                               if (c != '\u0442' && c != '\u0422') {
                                                                  if (c != '\u0443' && c != '\u0423') {
                                                                     if (c != '\u0444' && c != '\u0424') {
                                                                     if (c != '\u0445' && c != '\u0425') {
                                                                     if (c != '\u0446' && c != '\u0426') {
                                                                     if (c != '\u0447' && c != '\u0427') {
                                                                     if (c != '\u0448' && c != '\u0428') {
                                                                     if (c != '\u0449' && c != '\u0429') {
                                                                     if (c != '\u044b' && c != '\u042b') {
                                                                     if (c != '\u044a' && c != '\u042a') {
                                                                     if (c != '\u044c' && c != '\u042c') {
                                                                     if (c != '\u044d' && c != '\u042d') {
                                                                     if (c != '\u044e' && c != '\u042e') {
                                                                     if (c != '\u044f' && c != '\u042f') {
                                                                     // Basic Latin letters, again with both cases sharing
                                                                     // a glyph.
                                                                     if (c != 'a' && c != 'A') {
                                                                     if (c != 'b' && c != 'B') {
                                                                     if (c != 'c' && c != 'C') {
                                                                     if (c != 'd' && c != 'D') {
                                                                     if (c != 'e' && c != 'E') {
                                                                     if (c != 'f' && c != 'F') {
                                                                     if (c != 'g' && c != 'G') {
                                                                     if (c != 'h' && c != 'H') {
                                                                     if (c != 'i' && c != 'I') {
                                                                     if (c != 'j' && c != 'J') {
                                                                     if (c != 'k' && c != 'K') {
                                                                     if (c != 'l' && c != 'L') {
                                                                     if (c != 'm' && c != 'M') {
                                                                     if (c != 'n' && c != 'N') {
                                                                     if (c != 'o' && c != 'O') {
                                                                     if (c != 'p' && c != 'P') {
                                                                     if (c != 'q' && c != 'Q') {
                                                                     if (c != 'r' && c != 'R') {
                                                                     if (c != 's' && c != 'S') {
                                                                     if (c != 't' && c != 'T') {
                                                                     if (c != 'u' && c != 'U') {
                                                                     if (c != 'v' && c != 'V') {
                                                                     if (c != 'w' && c != 'W') {
                                                                     if (c != 'x' && c != 'X') {
                                                                     if (c != 'y' && c != 'Y') {
                                                                     if (c != 'z' && c != 'Z') {
                                                                     // Accented Latin letters, each pair again sharing
                                                                     // one glyph.
                                                                     if (c != '\u00e1' && c != '\u00c1') {
                                                                     if (c != '\u00e0' && c != '\u00c0') {
                                                                     if (c != '\u00e2' && c != '\u00c2') {
                                                                     if (c != '\u0113' && c != '\u0112') {
                                                                     if (c != '\u00e9' && c != '\u00c9') {
                                                                     if (c != '\u00e8' && c != '\u00c8') {
                                                                     if (c != '\u00ea' && c != '\u00ca') {
                                                                     if (c != '\u011b' && c != '\u011a') {
                                                                     if (c != '\u00ee' && c != '\u00ce') {
                                                                     if (c != '\u00ef' && c != '\u00cf') {
                                                                     if (c != '\u00ed' && c != '\u00cd') {
                                                                     if (c != '\u00ec' && c != '\u00cc') {
                                                                     if (c != '\u00f3' && c != '\u00d3') {
                                                                     if (c != '\u00f2' && c != '\u00d2') {
                                                                     if (c != '\u00f4' && c != '\u00d4') {
                                                                     if (c != '\u00fa' && c != '\u00da') {
                                                                     if (c != '\u00f9' && c != '\u00d9') {
                                                                     if (c != '\u00fb' && c != '\u00db') {
                                                                     if (c != '\u016b' && c != '\u016a') {
                                                                     if (c != '\u0148' && c != '\u0147') {
                                                                     if (c != '\u00f1' && c != '\u00d1') {
                                                                     if (c != '\u010d' && c != '\u010c') {
                                                                     if (c != '\u010f' && c != '\u010e') {
                                                                     if (c != '\u0165' && c != '\u0164') {
                                                                     if (c != '\u0159' && c != '\u0158') {
                                                                     if (c != '\u0161' && c != '\u0160') {
                                                                     if (c != '\u00fd' && c != '\u00dd') {
                                                                     if (c != '\u017e' && c != '\u017d') {
                                                                     if (c != '\u00e7' && c != '\u00c7') {
                                                                     if (c != '\u0153' && c != '\u0152') {
                                                                     if (c != '\u00e4' && c != '\u00c4') {
                                                                     if (c != '\u00f6' && c != '\u00d6') {
                                                                     if (c != '\u00fc' && c != '\u00dc') {
                                                                     if (c == '\u00df') {
                                                                        return '\u00a6';
                                                                     } else if (c == ':') {
                                                                        return '3';
                                                                     } else if (altFont && c == '.') {
                                                                        return '1';
                                                                     } else if (c == '.') {
                                                                        return '%';
                                                                     } else if (c == '?') {
                                                                        return '5';
                                                                     } else if (c == '!') {
                                                                        return '4';
                                                                     } else if (c == ',') {
                                                                        return '2';
                                                                     } else if (c == '\'') {
                                                                        return '0';
                                                                     } else if (c == '"') {
                                                                        return '0';
                                                                     } else if (c == '-' && altFont) {
                                                                        return '9';
                                                                     } else if (c == '-') {
                                                                        return 'c';
                                                                     } else if (c == '#') {
                                                                        return '6';
                                                                     } else if (c == '*') {
                                                                        return '7';
                                                                     } else if (c == '%') {
                                                                        return '8';
                                                                     } else if (c == '/') {
                                                                        return ':';
                                                                     } else if (c == '\\') {
                                                                        return ':';
                                                                     } else if (c == '+') {
                                                                        return 'e';
                                                                     } else if (c == ';') {
                                                                        return 'f';
                                                                     } else if (altFont && c == '1') {
                                                                        return '&';
                                                                     } else if (altFont && c == '2') {
                                                                        return '\'';
                                                                     } else if (altFont && c == '3') {
                                                                        return '(';
                                                                     } else if (altFont && c == '4') {
                                                                        return ')';
                                                                     } else if (altFont && c == '5') {
                                                                        return '*';
                                                                     } else if (altFont && c == '6') {
                                                                        return '+';
                                                                     } else if (altFont && c == '7') {
                                                                        return ',';
                                                                     } else if (altFont && c == '8') {
                                                                        return '-';
                                                                     } else if (altFont && c == '9') {
                                                                        return '.';
                                                                     } else if (altFont && c == '0') {
                                                                        return '/';
                                                                     } else if (c == '1') {
                                                                        return '\u001b';
                                                                     } else if (c == '2') {
                                                                        return '\u001c';
                                                                     } else if (c == '3') {
                                                                        return '\u001d';
                                                                     } else if (c == '4') {
                                                                        return '\u001e';
                                                                     } else if (c == '5') {
                                                                        return '\u001f';
                                                                     } else if (c == '6') {
                                                                        return ' ';
                                                                     } else if (c == '7') {
                                                                        return '!';
                                                                     } else if (c == '8') {
                                                                        return '\"';
                                                                     } else if (c == '9') {
                                                                        return '#';
                                                                     } else if (c == '0') {
                                                                        return '$';
                                                                     } else {
                                                                        // Space and every character not listed above end
                                                                        // here. The char literals in this method widen to
                                                                        // their code values, and -1 is outside them.
                                                                        return -1;
                                                                     }
                                                                     } else {
                                                                     return '\u0087';
                                                                     }
                                                                     } else {
                                                                     return '\u0086';
                                                                     }
                                                                     } else {
                                                                     return '\u0085';
                                                                     }
                                                                     } else {
                                                                     return '\u009c';
                                                                     }
                                                                     } else {
                                                                     return '\u009b';
                                                                     }
                                                                     } else {
                                                                     return '\u00a5';
                                                                     }
                                                                     } else {
                                                                     return '\u00a4';
                                                                     }
                                                                     } else {
                                                                     return '\u00a2';
                                                                     }
                                                                     } else {
                                                                     return '\u00a1';
                                                                     }
                                                                     } else {
                                                                     return '\u00a3';
                                                                     }
                                                                     } else {
                                                                     return '\u009f';
                                                                     }
                                                                     } else {
                                                                     return '\u009e';
                                                                     }
                                                                     } else {
                                                                     return '\u009d';
                                                                     }
                                                                     } else {
                                                                     return '\u00a0';
                                                                     }
                                                                     } else {
                                                                     return '\u0099';
                                                                     }
                                                                     } else {
                                                                     return '\u009a';
                                                                     }
                                                                     } else {
                                                                     return '\u0098';
                                                                     }
                                                                     } else {
                                                                     return '\u0097';
                                                                     }
                                                                     } else {
                                                                     return '\u0094';
                                                                     }
                                                                     } else {
                                                                     return '\u0096';
                                                                     }
                                                                     } else {
                                                                     return '\u0095';
                                                                     }
                                                                     } else {
                                                                     return '\u0093';
                                                                     }
                                                                     } else {
                                                                     return '\u0092';
                                                                     }
                                                                     } else {
                                                                     return '\u0091';
                                                                     }
                                                                     } else {
                                                                     return '\u0090';
                                                                     }
                                                                     } else {
                                                                     return '\u008f';
                                                                     }
                                                                     } else {
                                                                     return '\u008c';
                                                                     }
                                                                     } else {
                                                                     return '\u008e';
                                                                     }
                                                                     } else {
                                                                     return '\u008d';
                                                                     }
                                                                     } else {
                                                                     return '\u008b';
                                                                     }
                                                                     } else {
                                                                     return '\u0089';
                                                                     }
                                                                     } else {
                                                                     return '\u0088';
                                                                     }
                                                                     } else {
                                                                     return '\u008a';
                                                                     }
                                                                     } else {
                                                                     return '\u0084';
                                                                     }
                                                                     } else {
                                                                     return '\u0083';
                                                                     }
                                                                     } else {
                                                                     return '\u0082';
                                                                     }
                                                                     } else {
                                                                     return '\u0081';
                                                                     }
                                                                     } else {
                                                                     return '\u0080';
                                                                     }
                                                                     } else {
                                                                     return '\u007f';
                                                                     }
                                                                     } else {
                                                                     return '~';
                                                                     }
                                                                     } else {
                                                                     return '}';
                                                                     }
                                                                     } else {
                                                                     return '|';
                                                                     }
                                                                     } else {
                                                                     return '{';
                                                                     }
                                                                     } else {
                                                                     return 'z';
                                                                     }
                                                                     } else {
                                                                     return 'y';
                                                                     }
                                                                     } else {
                                                                     return 'x';
                                                                     }
                                                                     } else {
                                                                     return 'w';
                                                                     }
                                                                     } else {
                                                                     return 'v';
                                                                     }
                                                                     } else {
                                                                     return 'u';
                                                                     }
                                                                     } else {
                                                                     return 't';
                                                                     }
                                                                     } else {
                                                                     return 's';
                                                                     }
                                                                     } else {
                                                                     return 'r';
                                                                     }
                                                                     } else {
                                                                     return 'q';
                                                                     }
                                                                     } else {
                                                                     return 'p';
                                                                     }
                                                                     } else {
                                                                     return 'o';
                                                                     }
                                                                     } else {
                                                                     return 'n';
                                                                     }
                                                                     } else {
                                                                     return 'm';
                                                                     }
                                                                     } else {
                                                                     return 'l';
                                                                     }
                                                                     } else {
                                                                     return 'k';
                                                                     }
                                                                     } else {
                                                                     return 'Z';
                                                                     }
                                                                     } else {
                                                                     return 'Y';
                                                                     }
                                                                     } else {
                                                                     return 'X';
                                                                     }
                                                                     } else {
                                                                     return 'W';
                                                                     }
                                                                     } else {
                                                                     return 'U';
                                                                     }
                                                                     } else {
                                                                     return 'V';
                                                                     }
                                                                     } else {
                                                                     return 'T';
                                                                     }
                                                                     } else {
                                                                     return 'S';
                                                                     }
                                                                     } else {
                                                                     return 'R';
                                                                     }
                                                                     } else {
                                                                     return 'Q';
                                                                     }
                                                                     } else {
                                                                     return '\u0082';
                                                                     }
                                                                     } else {
                                                                     return 'O';
                                                                     }
                                                                  } else {
                                                                     return 'N';
                                                                  }
                                                               } else {
                                                                  return '~';
                                                               }
                                                            } else {
                                                               return 'm';
                                                            }
                                                         } else {
                                                            return 'z';
                                                         }
                                                      } else {
                                                         return 'J';
                                                      }
                                                   } else {
                                                      return 'y';
                                                   }
                                                } else {
                                                   return 'r';
                                                }
                                             } else {
                                                return 'w';
                                             }
                                          } else {
                                             return 'F';
                                          }
                                       } else {
                                          return 'u';
                                       }
                                    } else {
                                       return 'D';
                                    }
                                 } else {
                                    return 'C';
                                 }
                              } else {
                                 return 'B';
                              }
                           } else {
                              return 'A';
                           }
                        } else {
                           return 'o';
                        }
                     } else {
                        return 'o';
                     }
                  } else {
                     return '?';
                  }
               } else {
                  return '>';
               }
            } else {
               return 'l';
            }
         } else {
            return '<';
         }
      } else {
         return 'k';
      }
   }

   private static int lookupEntry(int index) {
      // Any index outside 1..length - 1 reads entry 0, including the -1 that charToGlyph gives for
      // an unknown character.
      return index < glyphIndex.length && index > 0?glyphIndex[index]:glyphIndex[0];
   }

   // Builds the walkable grid from the map image, surrounded by a one-cell wall border.
   private static void loadMap() {
      // bufferWidth and bufferHeight are read only after loadImage returns, so the grid is sized
      // from them at that point.
      loadImage((InputStream)(new Object()).getClass().getResourceAsStream("/map.psm"));
      // Two extra columns and rows hold the wall border. A 10 x 8 map gives a 12 x 10 grid, with
      // map pixel (x, y) at index (y + 1) * 12 + x + 1.
      gridWidth2 = bufferWidth + 2;
      gridHeight = bufferHeight + 2;
      cellGrid = new short[gridWidth2 * gridHeight];

      for(int y = 0; y < bufferHeight; ++y) {
         for(int x = 0; x < bufferWidth; ++x) {
            // A pixel with an even value is a wall. Odd pixels keep the array default 0 until
            // resetGrid marks them -2.
            if((getPixel(x, y) & 1) == 0) {
               cellGrid[(y + 1) * gridWidth2 + x + 1] = -1;
            }
         }
      }

      // Every edge cell becomes -1, whatever the image held there, so neighbour lookups from
      // interior cells never leave the array.
      for(int i = 0; i < gridWidth2; ++i) {
         cellGrid[i] = -1;
         cellGrid[(gridHeight - 1) * gridWidth2 + i] = -1;
      }

      for(int i = 0; i < gridHeight; ++i) {
         cellGrid[i * gridWidth2] = -1;
         cellGrid[i * gridWidth2 + gridWidth2 - 1] = -1;
      }

   }

   /**
    * Same low-bit rule as loadMap, on map coordinates without the border. The byte parameters
    * limit x and y to 0..127.
    */
   private static boolean isPassable(byte x, byte y) {
      return (getPixel(x, y) & 1) == 1;
   }

   // Breadth-first search from the end cell until the start cell is reached, then walks
   // down the stored costs from the start to build the path as x,y byte pairs.
   private static byte[] findPath(short[] grid, int startX, int startY, int endX, int endY) {
      // Same cell: one entry in map coordinates, with no border shift applied.
      if(startX == endX && startY == endY) {
         return new byte[]{(byte)startX, (byte)startY};
      } else {
         // Each buffer holds bufferWidth + bufferHeight cells as x,y byte pairs, because the shift
         // applies after the addition. A 40 x 30 map gives 140 bytes, room for 70 cells in one
         // layer.
         byte[] frontier = new byte[(bufferWidth + bufferHeight << 1)];
         byte[] nextFrontier = new byte[(bufferWidth + bufferHeight << 1)];
         int cost = 2;
         boolean found = false;
         // Clears costs and any -3 start mark left in the grid by an earlier search; without it
         // old values would block or misdirect this one.
         resetGrid(grid);
         // coordinates inside the bordered grid
         ++startX;
         ++startY;
         ++endX;
         ++endY;
         int x = endX;
         int y = endY;
         int frontierSize = 1;
         // The end is the only cell with cost 0; the walk back stops when it reaches it.
         grid[endY * gridWidth2 + endX] = 0;
         // The start is marked -3 so expandCell reports reaching it instead of claiming it. The
         // search runs from the end, so the walk back can go from the start toward the end.
         grid[startY * gridWidth2 + startX] = -3;
         // Coordinates pass through signed bytes here and in the path, so bordered x and y must
         // stay below 128. That allows a map of at most 126 cells in each direction.
         frontier[0] = (byte)x;
         frontier[1] = (byte)y;

         // found is the only exit from this loop, so the start must be reachable from the end.
         // With nothing left to expand, frontierSize stays 0 and the loop goes on.
         while(!found) {
            int nextSize = 0;

            for(int i = 0; i < frontierSize; ++i) {
               x = frontier[i << 1];
               y = frontier[(i << 1) + 1];
               // Straight neighbours get this cell's cost plus 2 and diagonal ones plus 3. A cell
               // keeps the first cost written to it, because expandCell only claims cells still at
               // -2.
               cost = grid[y * gridWidth2 + x] + 2;
               byte step;
               if((step = expandCell(grid, nextFrontier, x + 1, y, cost, nextSize, (short)-2)) == 0) {
                  ++nextSize;
               } else if(step == 1) {
                  // On a hit, x and y stay on the cell being expanded, which touches the start,
                  // and cost is its value plus 2. The break only leaves the inner loop; the outer
                  // one then stops on found.
                  found = true;
                  break;
               }

               if((step = expandCell(grid, nextFrontier, x - 1, y, cost, nextSize, (short)-2)) == 0) {
                  ++nextSize;
               } else if(step == 1) {
                  found = true;
                  break;
               }

               if((step = expandCell(grid, nextFrontier, x, y + 1, cost, nextSize, (short)-2)) == 0) {
                  ++nextSize;
               } else if(step == 1) {
                  found = true;
                  break;
               }

               if((step = expandCell(grid, nextFrontier, x, y - 1, cost, nextSize, (short)-2)) == 0) {
                  ++nextSize;
               } else if(step == 1) {
                  found = true;
                  break;
               }

               if((step = expandCell(grid, nextFrontier, x + 1, y + 1, cost + 1, nextSize, (short)-2)) == 0) {
                  ++nextSize;
               } else if(step == 1) {
                  found = true;
                  break;
               }

               if((step = expandCell(grid, nextFrontier, x + 1, y - 1, cost + 1, nextSize, (short)-2)) == 0) {
                  ++nextSize;
               } else if(step == 1) {
                  found = true;
                  break;
               }

               if((step = expandCell(grid, nextFrontier, x - 1, y + 1, cost + 1, nextSize, (short)-2)) == 0) {
                  ++nextSize;
               } else if(step == 1) {
                  found = true;
                  break;
               }

               if((step = expandCell(grid, nextFrontier, x - 1, y - 1, cost + 1, nextSize, (short)-2)) == 0) {
                  ++nextSize;
               } else if(step == 1) {
                  found = true;
                  break;
               }
            }

            frontierSize = nextSize;
            // The buffers swap instead of being reallocated. The next layer writes from index 0
            // over whatever the old frontier held.
            byte[] swap = frontier;
            frontier = nextFrontier;
            nextFrontier = swap;
         }

         // cost now equals the stored value of x,y, the cell that touched the start. Example:
         // start (0,0) and end (2,0) on an open row become (1,1) and (3,1). (2,1) gets cost 2, and
         // expanding it finds the start, so cost is 4 here and 2 after this line. The walk adds
         // (3,1), and the result is (0,0), (1,0), (2,0).
         cost -= 2;
         // every second diagonal step is stored twice
         boolean repeatDiagonal = false;
         int pathIndex = 1;
         // Room for cost + 2 entries: the start, the first cell and the walk. Every walked step
         // lowers cost by at least 2, and two diagonals lower it by 6 for three entries, so the
         // walk stays within cost / 2 entries. Only pathLength bytes are copied out.
         byte[] path = new byte[cost + 2 << 1];
         path[0] = (byte)startX;
         path[1] = (byte)startY;
         path[2] = (byte)x;
         // Entry 1 is the cell that touched the start, the first step away from it.
         path[3] = (byte)y;

         // Walks downhill from the first cell to the end, the only cell with cost 0. Every reached
         // cell took its cost from a neighbour holding cost - 2 or cost - 3, and that neighbour
         // keeps its value, so one of the eight tests below matches.
         while(cost > 0) {
            ++pathIndex;
            // Diagonals are tried before straight moves, and only while cost > 2, so cost - 3 is
            // never negative. Expected and written values are the same, so the grid is left
            // unchanged.
            if(cost > 2 && expandCell(grid, path, x + 1, y + 1, cost - 3, pathIndex, (short)(cost - 3)) == 0) {
               // The second call hits the same cell, which still holds the expected value, so it
               // writes the same coordinates into the next entry. Two diagonal steps take three
               // entries, the same 3:2 ratio their costs have to straight steps.
               if(repeatDiagonal) {
                  ++pathIndex;
                  expandCell(grid, path, x + 1, y + 1, cost - 3, pathIndex, (short)(cost - 3));
               }

               repeatDiagonal = !repeatDiagonal;
               ++x;
               ++y;
               cost -= 3;
            } else if(cost > 2 && expandCell(grid, path, x + 1, y - 1, cost - 3, pathIndex, (short)(cost - 3)) == 0) {
               if(repeatDiagonal) {
                  ++pathIndex;
                  expandCell(grid, path, x + 1, y - 1, cost - 3, pathIndex, (short)(cost - 3));
               }

               repeatDiagonal = !repeatDiagonal;
               ++x;
               --y;
               cost -= 3;
            } else if(cost > 2 && expandCell(grid, path, x - 1, y + 1, cost - 3, pathIndex, (short)(cost - 3)) == 0) {
               if(repeatDiagonal) {
                  ++pathIndex;
                  expandCell(grid, path, x - 1, y + 1, cost - 3, pathIndex, (short)(cost - 3));
               }

               repeatDiagonal = !repeatDiagonal;
               --x;
               ++y;
               cost -= 3;
            } else if(cost > 2 && expandCell(grid, path, x - 1, y - 1, cost - 3, pathIndex, (short)(cost - 3)) == 0) {
               if(repeatDiagonal) {
                  ++pathIndex;
                  expandCell(grid, path, x - 1, y - 1, cost - 3, pathIndex, (short)(cost - 3));
               }

               repeatDiagonal = !repeatDiagonal;
               --x;
               --y;
               cost -= 3;
            } else if(expandCell(grid, path, x + 1, y, cost - 2, pathIndex, (short)(cost - 2)) == 0) {
               ++x;
               cost -= 2;
            } else if(expandCell(grid, path, x - 1, y, cost - 2, pathIndex, (short)(cost - 2)) == 0) {
               --x;
               cost -= 2;
            } else if(expandCell(grid, path, x, y + 1, cost - 2, pathIndex, (short)(cost - 2)) == 0) {
               ++y;
               cost -= 2;
            } else if(expandCell(grid, path, x, y - 1, cost - 2, pathIndex, (short)(cost - 2)) == 0) {
               --y;
               cost -= 2;
            }
         }

         // The last entry written already holds the end cell. Rewriting the end coordinates there
         // keeps it last even when the walk never ran, as when start and end are neighbours.
         // pathLength covers entries 0 to pathIndex - 1, two bytes each.
         ++pathIndex;
         int pathLength;
         path[(pathLength = pathIndex << 1) - 2] = (byte)endX;
         path[pathLength - 1] = (byte)endY;
         byte[] trimmed = new byte[pathLength];
         System.arraycopy(path, 0, trimmed, 0, pathLength);

         // back to map coordinates without the border
         for(int i = 0; i < pathLength; ++i) {
            --trimmed[i];
         }

         return trimmed;
      }
   }

   // Marks every non-wall cell (wall = -1) as unvisited (-2).
   private static void resetGrid(short[] grid) {
      int length = grid.length;

      // The first and last rows are border walls and are skipped. The left and right border cells
      // are -1, so the test leaves them too. A 12-wide grid of 10 rows visits indices 12 to 107.
      for(int i = gridWidth2; i < length - gridWidth2; ++i) {
         if(grid[i] != -1) {
            grid[i] = -2;
         }
      }

   }

   // Returns 0 when the cell held the expected value and was recorded, 1 when it is the
   // start cell (-3), otherwise -1.
   private static byte expandCell(short[] grid, byte[] out, int x, int y, int cost, int index, short expected) {
      // No bounds check: any cell inside the border has all eight neighbours in the array because
      // edge cells are walls. out receives entry index as two bytes at 2 * index and 2 * index +
      // 1.
      if(grid[y * gridWidth2 + x] == expected) {
         out[index << 1] = (byte)x;
         out[(index << 1) + 1] = (byte)y;
         grid[y * gridWidth2 + x] = (short)cost;
         return 0;
      } else {
         // A wall, or a cell that already holds another value, gives -1.
         return (byte)(grid[y * gridWidth2 + x] == -3?1:-1);
      }
   }

}

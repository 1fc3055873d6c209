package trader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that draws every trading screen and also runs as a Runnable. Almost all state is static,
 * so it is shared by every instance.
 */
final class TradeCanvas extends Canvas implements Runnable {

   static boolean soundEnabled = true;
   static Player player;
   private static Image loadedImage;
   private static Image mapBackground;
   static int rowHeight;
   /**
    * Volatile, so a change made on one thread is seen by any thread that reads it.
    */
   volatile Thread thread = null;
   boolean running;
   static long startTime = 0L;
   static long frameTime;
   private int screenId;
   static Offset[] cardSizes;
   static Offset[] bounds;
   static Offset[] iconFrames;
   private static Image image2;
   private static int sctWindowHeight2;
   private static int panelWidth;
   static Hashtable resourceTable;
   static long loadTime;
   static Hashtable textTable;
   /**
    * Default screen size is 176 x 208 pixels.
    */
   static short screenWidth = 176;
   static short screenHeight = 208;
   static short canvasHeight = 208;
   static short screenHeight2;
   short stepCount = 0;
   long elapsed = 0L;
   static String[] texts;
   private static byte itemLines;
   static String[] displayLines;
   byte itemCount2;
   private boolean ownStats;
   static String[] choiceLabels;
   static String actionBuy;
   static String actionSell;
   static String actionTravel;
   static String actionExchange;
   static boolean canBuy;
   static String[] optionLabels;
   static byte[] bonusRates;
   static short[] bonusValues;
   static byte[] bonusLevels;
   static short[] costs;
   static String[] categoryNames;
   static byte[] categoryIcons;
   byte cargoIndex;
   static String[] cityNames;
   private int leftX;
   private int cellWidth2;
   private static byte maxLineWidth;
   private int markerX;
   private int markerY;
   static String[] cityNames2;
   static byte[] dataBytes;
   static short[] playerStats;
   static short[] baseStats;
   static short[] bonusStats;
   static byte activeIcon;
   static byte actionIndexes;
   static String[] choiceNames;
   static short[] iconIds;
   static short[] allocated;
   static int gold;
   static int[] bankLimits;
   static int[] prices;
   static byte cameraWidth;
   static byte barThickness;
   static int cameraX;
   static int cameraY;
   static int heading;
   static int angleB;
   static int scrollX;
   static int scrollY;
   static Image mapImage;
   static byte arcRadius;
   static byte originX;
   static byte originY;
   private short tick;
   private long fastTimer;
   private long electState;
   private boolean confirmExit;
   private byte softKeyWidth;
   static short[] hotspots;
   static long visitedMask;
   static byte baseX;
   static short gridWidth;
   static byte baseY;
   static short hudY;
   static String[] dialogTexts;
   static byte[] goodPorts;
   static Image portImage;
   private int shipX;
   private int shipY;
   private byte currentPort;
   static String[] itemTitles;
   static byte[] goodIndices;
   /**
    * Holds 24 shorts, which is 12 x,y pairs, four per port. drawZoneInfo therefore needs port <= 2
    * and actionCount <= 3.
    */
   static short[] cityPositions = new short[24];
   private byte actionCount;
   static short[] durability;
   static short[] cargoQuantities;
   private byte boardWidth;
   private byte scrollOffset2;
   private String janText;
   private int monthDay;
   private int year;
   static String quantityLabel;

   /**
    * The low byte of screenId picks the layout. Higher bits act as flags and are ignored by the
    * byte tests.
    */
   private void drawStatusBar(Graphics g) {
      Offset monthSize = bounds[1];
      g.drawImage(image2, 0, screenHeight2, 20);
      // A shift binds looser than minus, so this is (panelWidth - width) / 2, which centres the
      // sprite in panelWidth.
      this.blitSprite(g, 1, 1, panelWidth - monthSize.width >> 1, screenHeight - monthSize.height - 1);
      if ((this.screenId & 255) == 5) {
         Offset timeM = bounds[8];
         this.blitSprite(g, 1, 1, screenWidth - this.softKeyWidth - monthSize.width, screenHeight - monthSize.height - 1);
         this.blitSprite(g, 8, 1, screenWidth - (this.softKeyWidth + timeM.width >> 1) - 1, screenHeight - (sctWindowHeight2 + timeM.height >> 1) + 1);
         int offsetY = screenHeight - (sctWindowHeight2 + bounds[20].height >> 1) + (bounds[22].height >> 1);
         // Sprite 20 shows while fastTimer is below 500. Sprite 22 is added only while fastTimer
         // is between 251 and 499.
         if (this.fastTimer < 500L) {
            this.blitSprite(g, 20, 1, (screenWidth >> 2) - (bounds[20].width >> 1), offsetY);
            if (this.fastTimer > 250L) {
               this.blitSprite(g, 22, 1, (screenWidth >> 2) - (bounds[20].width >> 1) + bounds[20].width, offsetY - (bounds[22].height >> 1));
            }
         }

         if (this.electState < 500L) {
            this.blitSprite(g, 21, 1, (screenWidth * 3 >> 2) - (bounds[21].width >> 1), offsetY);
            if (this.electState > 600L) {
               this.blitSprite(g, 23, 1, (screenWidth * 3 >> 2) - (bounds[21].width >> 1) - bounds[23].height, offsetY - (bounds[23].height >> 1));
            }
         }

         if (this.confirmExit) {
            this.blitSprite(g, 1, 1, this.softKeyWidth, screenHeight - monthSize.height - 1);
            this.blitSprite(g, 19, 1, this.softKeyWidth - bounds[19].width >> 1, screenHeight - (sctWindowHeight2 + bounds[19].height >> 1));
         }
         return;
      }

      if ((this.screenId & 255) == 11) {
         // Centres at panelWidth / 4. With panelWidth 176 and width 20 this gives (88 - 20) / 2 =
         // 34, so the centre is at 44. The next line centres at three quarters: (264 - 20) / 2 =
         // 122, so the centre is at 132.
         this.blitSprite(g, 103, 0, (panelWidth >> 1) - cardSizes[103].width >> 1, screenHeight - (sctWindowHeight2 + cardSizes[103].height >> 1));
         this.blitSprite(g, 104, 0, panelWidth + (panelWidth >> 1) - cardSizes[104].width >> 1, screenHeight - (sctWindowHeight2 + cardSizes[104].height >> 1));
         return;
      }

      if ((this.screenId & 255) == 12) {
         this.blitSprite(g, 7, 1, (panelWidth >> 1) - bounds[7].width >> 1, screenHeight - (sctWindowHeight2 + bounds[7].height >> 1));
         return;
      }

      if (this.ownStats) {
         this.blitSprite(g, 7, 1, (panelWidth >> 1) - bounds[7].width >> 1, screenHeight - (sctWindowHeight2 + bounds[7].height >> 1));
      } else if ((this.screenId & 255) == 4) {
         this.blitSprite(g, 3, 1, 6, screenHeight - (sctWindowHeight2 + bounds[3].height >> 1));
         String s = "";
         // Pads the day to two digits, so day 5 is drawn as "05".
         if (this.monthDay < 10) {
            s = s + "0" + this.monthDay;
         } else {
            s = s + this.monthDay;
         }

         s = s + "." + this.janText + "." + this.year;
         this.drawFontString(g, 9 + bounds[3].width, screenHeight - (sctWindowHeight2 + rowHeight >> 1), cardSizes, s, false);
      } else if ((this.screenId & 255) != 5) {
         this.blitSprite(g, 7, 1, (panelWidth >> 1) - bounds[7].width >> 1, screenHeight - (sctWindowHeight2 + bounds[7].height >> 1));
      }

      // All 16 low bits are compared, not just the low byte. The gold readout is skipped only when
      // they equal 2314 exactly.
      if ((this.screenId & '\uffff') != 2314) {
         Offset ng = bounds[8];
         this.blitSprite(g, 1, 1, screenWidth - this.softKeyWidth - monthSize.width, screenHeight - monthSize.height - 1);
         this.blitSprite(g, 8, 1, screenWidth - (this.softKeyWidth + ng.width >> 1) - 1, screenHeight - (sctWindowHeight2 + ng.height >> 1));
         this.blitSprite(g, 4, 1, (panelWidth - monthSize.width >> 1) + monthSize.width + 1, screenHeight - (sctWindowHeight2 + bounds[4].height >> 1));
         this.drawFontString(g, (panelWidth - monthSize.width >> 1) + monthSize.width + bounds[4].width + 3, screenHeight - (sctWindowHeight2 + rowHeight >> 1), cardSizes, "" + gold, false);
      }

   }

   private static void drawSplash(Graphics g) {
      g.drawImage(loadedImage, 0, 0, 20);
   }

   private void drawMainScreen(Graphics g) {
      g.drawImage(mapBackground, 0, 0, 20);
      drawHotspots(g);
      this.blitSprite(g, 95, 0, this.markerX - (cardSizes[95].width >> 1), this.markerY - cardSizes[95].height + 1);
      this.drawStatusBar(g);
      this.drawHoverLabel(g);
   }

   private void drawPointer(Graphics g) {
      // Ship coordinates carry 8 fractional bits. For example, 6784 >> 8 = 26 pixels.
      int shipX = this.shipX >> 8;
      int shipY = this.shipY >> 8;
      int spriteIdx;
      // Sprite 93 marks an impassable tile and sprite 94 a passable one.
      if (!isPassable(toTileX(shipX), toTileY(shipY))) {
         spriteIdx = 93;
      } else {
         spriteIdx = 94;
      }

      this.blitSprite(g, spriteIdx, 0, shipX - (cardSizes[spriteIdx].width >> 1), shipY - (cardSizes[spriteIdx].height >> 1));
   }

   private static void drawHotspots(Graphics g) {
      g.setColor(16711680);

      for(int i = 0; i < 45; ++i) {
         // 1L keeps the shift in 64 bits. An int shift would wrap for i >= 32, and the mask needs
         // 45 bits. hotspots holds an x,y pair per hotspot at 2i and 2i + 1.
         if ((1L << i & visitedMask) == 1L << i) {
            g.fillRect(hotspots[i << 1], hotspots[(i << 1) + 1], 3, 3);
         }
      }

   }

   private void drawZoneInfo(Graphics g) {
      byte port = goodPorts[this.currentPort];
      g.drawImage(portImage, 0, 0, 20);
      // Plus binds tighter than a shift, so the index is ((port * 4) + actionCount) * 2. Port 1
      // with actionCount 2 reads entries 12 and 13.
      short x = cityPositions[(port << 2) + this.actionCount << 1];
      short y = cityPositions[((port << 2) + this.actionCount << 1) + 1];
      this.drawStatusBar(g);
      this.blitSprite(g, 91, 0, x, y);
   }

   private void drawHoverLabel(Graphics g) {
      int x = baseX + gridWidth - cardSizes[11].width;
      int y;
      // The label box goes in the half of the screen the ship is not in.
      if (this.shipY >> 8 >= screenHeight >> 1) {
         y = baseY;
      } else {
         y = baseY + hudY - cardSizes[11].height + 1;
      }

      this.blitSprite(g, 11, 0, x, y);
      // A currentPort of -1 means no port. The name is shown only when the ship sits exactly on
      // that port's hotspot pixel.
      if (this.currentPort != -1 && this.shipX >> 8 == hotspots[this.currentPort << 1] && this.shipY >> 8 == hotspots[(this.currentPort << 1) + 1]) {
         String label = dialogTexts[this.currentPort];
         this.drawFontString(g, x + (cardSizes[11].width - textWidth(label) >> 1), y + (cardSizes[11].height - rowHeight >> 1) - 3, cardSizes, label, true);
      }

   }

   private void drawListPanel(Graphics g) {
      this.drawHighlight(g, this.itemCount2, Math.min(this.itemCount2, itemLines), this.boardWidth, this.scrollOffset2, true);
      this.drawGrid(g, true, false, true);

      // Draws only the visible window: rows scrollOffset2 up to scrollOffset2 + min(itemCount2,
      // itemLines) - 1.
      for(int i = this.scrollOffset2; i < Math.min(this.itemCount2, itemLines) + this.scrollOffset2; ++i) {
         this.drawText(g, displayLines[i], 0, i - this.scrollOffset2, 3, 0, 0);
      }

   }

   private void drawTradeList(Graphics g) {
      int[] cell = new int[2];
      int cityLen = choiceLabels.length;
      this.drawHighlight(g, cityLen, cityLen, this.boardWidth, this.scrollOffset2, true);
      this.drawGrid(g, true, false, true);
      this.drawSprite(g, 97, 0, 0, -1, 6, 0, 0);
      this.drawText(g, getString(15, false) + prices[this.currentPort], 0, -1, 10, 0, 0);

      for(int i = 0; i < cityLen; ++i) {
         // Text width plus 6 px of padding, 3 px on each side, matching the x + 3 below.
         int ch = textWidth(String.valueOf(bankLimits[i])) + 6;
         this.computeCellBounds(0, i, cell);
         // drawText returns the height of its wrapped lines, so the numbers start below the label.
         cell[1] += this.drawText(g, choiceLabels[i], 0, i, 17, 0, 0);
         int x = cell[0] + (this.cellWidth2 - ch >> 1);
         int y = cell[1];
         int height = rowHeight + 2;
         this.drawFontString(g, x + 3, y + 1, cardSizes, String.valueOf(bankLimits[i]), true);
         // The arrows appear only when that action is currently possible.
         if (choiceLabels[i].equals(actionBuy) && gold > 0 || choiceLabels[i].equals(actionSell) && prices[this.currentPort] > 0 || (choiceLabels[i].equals(actionExchange) || choiceLabels[i].equals(actionTravel)) && canBuy) {
            this.blitSprite(g, 10, 1, x - bounds[10].width - 3 - 1, y + (height - bounds[10].height >> 1));
            this.blitSprite(g, 11, 1, x + ch + 3 + 2, y + (height - bounds[11].height >> 1));
         }

         // Each mask test requires every bit of its mask. For example, 0x0400080A equals 67110922.
         if (choiceLabels[i].equals(actionBuy) && (this.screenId & 0x400080a) == 67110922 && gold > 0 || choiceLabels[i].equals(actionSell) && (this.screenId & 0x800080a) == 134219786 && prices[this.currentPort] > 0 || (choiceLabels[i].equals(actionTravel) || choiceLabels[i].equals(actionTravel)) && (this.screenId & 0x1000080a) == 268437514) {
            g.setColor(16205336);
            g.drawRect(x, y, ch - 1, rowHeight);
         }
      }

   }

   private void drawItemDetail(Graphics g) {
      this.drawHighlight(g, 12, 3, this.boardWidth, this.scrollOffset2, true);
      this.drawSprite(g, 96, 0, 0, -1, 3, 0, 0);
      // An activeIcon of -1 means no icon.
      if (activeIcon != -1) {
         this.drawSprite(g, iconIds[activeIcon], 2, 2, -1, 33, 0, -rowHeight);
      }

      this.drawSprite(g, 4, 1, 1, -1, 3, 0, 0);
      StringBuffer buffer = new StringBuffer();
      buffer.append(playerStats[10]).append('/').append(playerStats[0]);
      this.drawText(g, buffer.toString(), 2, -1, 36, 0, 0);

      for(int i = this.scrollOffset2; i < 3 + this.scrollOffset2; ++i) {
         buffer.delete(0, buffer.length());
         // Each port owns 12 entries. The second figure is 95% in integer maths, so 200 becomes
         // 190 and 7 becomes 6.
         buffer.append(durability[this.currentPort * 12 + i]).append('/').append(durability[this.currentPort * 12 + i] * 95 / 100);
         this.drawSprite(g, goodIndices[i], 0, 0, i - this.scrollOffset2, 6, 2, 0);
         this.drawText(g, buffer.toString(), 1, i - this.scrollOffset2, 3, 0, 0);
         this.drawText(g, String.valueOf(cargoQuantities[this.currentPort * 12 + i]), 0, i - this.scrollOffset2, 40, 0, -1);
         this.drawText(g, String.valueOf(allocated[i]), 2, i - this.scrollOffset2, 3, 0, 0);
      }

      this.drawText(g, itemTitles[this.boardWidth], 0, 3, 20, 0, 0);
      this.drawText(g, quantityLabel + cargoQuantities[this.currentPort * 12 + this.boardWidth], 0, 3, 20, 0, rowHeight + 1);
   }

   private void drawOptions(Graphics g) {
      int optLen = optionLabels.length;
      this.drawHighlight(g, optLen, optLen, this.boardWidth, this.scrollOffset2, true);
      this.drawGrid(g, true, false, true);
      this.drawSprite(g, 16, 0, 0, -1, 6, 1, 0);

      for(int i = 0; i < optLen; ++i) {
         this.drawText(g, optionLabels[i], 0, i, 3, 0, 0);
      }

   }

   private void drawCategories(Graphics g) {
      int catLen = categoryNames.length;
      this.drawHighlight(g, catLen, catLen, this.boardWidth, this.scrollOffset2, true);
      this.drawGrid(g, true, false, true);
      this.drawSprite(g, 25, 0, 0, -1, 6, 1, 0);

      for(int i = 0; i < catLen; ++i) {
         this.drawSprite(g, categoryIcons[i], 0, 0, i, 6, 0, 0);
         this.drawText(g, categoryNames[i], 0, i, 3, 0, 0);
         if (this.boardWidth == i) {
            this.drawText(g, getString(18, false) + ' ' + categoryNames[i] + getString(19, false), 0, catLen, 20, 0, 1);
         }
      }

   }

   private void drawCategoryDetail(Graphics g) {
      // Each port owns 9 entries. Port 1 with cargo 2 gives idx 11, and the three rows read 11, 14
      // and 17.
      int idx = this.currentPort * 3 * 3 + this.cargoIndex;
      String pct = "";
      this.drawHighlight(g, 3, 3, this.boardWidth, this.scrollOffset2, true);
      this.drawGrid(g, true, false, true);
      this.drawSprite(g, categoryIcons[this.cargoIndex], 0, 0, -1, 6, 1, 0);
      this.drawText(g, new StringBuffer(categoryNames[this.cargoIndex]).append(getString(20, false)).toString(), 1, -1, 6, 0, 0);
      StringBuffer buffer = new StringBuffer();
      buffer.append(getString(21, false)).append(categoryNames[this.cargoIndex]).append(":+").append(bonusLevels[this.cargoIndex]).append('%');
      // Only cargo indices 0 to 2 get a suffix; any other index leaves it empty.
      if (this.cargoIndex == 0) {
         pct = getLabel(23, false);
      } else if (this.cargoIndex == 1) {
         pct = getLabel(24, false);
      } else if (this.cargoIndex == 2) {
         pct = getLabel(25, false);
      }

      for(int i = 0; i < 3; ++i) {
         this.drawText(g, "+" + bonusRates[idx + i * 3] + "%" + pct, 0, i, 3, 0, 0);
         this.drawSprite(g, 4, 1, 1, i, 6, 0, 0);
         this.drawText(g, String.valueOf(bonusValues[idx + i * 3]), 1, i, 3, 0, 0);
      }

      buffer.append(pct).append("; ").append(costs[this.cargoIndex]).append(getString(126, false));
      this.drawText(g, buffer.toString(), 0, 3, 20, 0, 0);
   }

   private void drawCommands(Graphics g) {
      int cityLen = cityNames.length;
      this.drawHighlight(g, cityLen, cityLen, this.boardWidth, this.scrollOffset2, true);
      this.drawGrid(g, true, false, true);
      if (activeIcon != -1) {
         this.drawSprite(g, iconIds[activeIcon], 2, 0, -1, 3, 0, 0);
      }

      for(int i = 0; i < cityLen; ++i) {
         this.drawText(g, cityNames[i], 0, i, 3, 0, 0);
      }

   }

   private void drawInventory(Graphics g) {
      short[] stats = new short[15];
      if (!this.ownStats) {
         // bonusStats holds 15 shorts per action index. Own stats use playerStats directly without
         // a copy.
         System.arraycopy(bonusStats, 15 * actionIndexes, stats, 0, 15);
      } else {
         stats = playerStats;
      }

      this.drawGrid(g, false, false, false);
      int itemLen;
      // Scroll arrows appear only when the list is longer than maxLineWidth. Up is shown when
      // scrolled, and down is shown when more rows lie below.
      if ((itemLen = dataBytes.length) > maxLineWidth) {
         if (this.boardWidth > 0) {
            this.drawSprite(g, 5, 1, 1, 0, 17, 0, -bounds[5].height - 3);
         }

         if (this.boardWidth < itemLen - maxLineWidth) {
            this.drawSprite(g, 6, 1, 1, maxLineWidth - 1, 3, 0, (bounds[6].height + rowHeight >> 1) - 1);
         }
      }

      if (!this.ownStats) {
         this.blitSprite(g, 10, 1, this.leftX - 3 - bounds[10].width - 1, screenHeight2 >> 1);
         this.blitSprite(g, 11, 1, screenWidth - this.leftX + 3 + 2, screenHeight2 >> 1);
      }

      this.drawSprite(g, iconIds[actionIndexes], 2, 0, -1, 6, 0, 0);
      this.drawText(g, choiceNames[actionIndexes], 1, -1, 3, this.cellWidth2 >> 2, 0);

      for(int i = this.boardWidth; i < Math.min(maxLineWidth, itemLen) + this.boardWidth; ++i) {
         this.drawText(g, cityNames2[dataBytes[i]], 0, i - this.boardWidth, 6, 0, 0);
         String str;
         if (dataBytes[i] == 8) {
            // Stat 8 is shown times 1000, so 12 is drawn as "12000".
            str = String.valueOf(stats[dataBytes[i]] * 1000);
         } else {
            str = String.valueOf(stats[dataBytes[i]]);
         }

         this.drawText(g, str, 2, i - this.boardWidth, 3, 0, 0);
      }

   }

   private void drawStats(Graphics g) {
      String str = null;
      this.drawHighlight(g, 2, 3, this.boardWidth, this.scrollOffset2, true);
      this.drawGrid(g, true, false, true);
      if (activeIcon != -1) {
         this.drawSprite(g, iconIds[activeIcon], 2, 0, -1, 3, 0, 0);
      }

      this.drawText(g, cityNames2[1] + ": " + playerStats[1], 2, -1, 24, 0, 1);
      this.drawText(g, cityNames2[6] + ": " + playerStats[6], 2, -1, 24, 0, rowHeight + 1 + 1);
      if (this.boardWidth == 0) {
         str = cityNames2[13] + ": " + playerStats[13];
      } else if (this.boardWidth == 1) {
         str = cityNames2[7] + ": " + playerStats[7];
      }

      this.drawText(g, str, 0, 2, 20, 0, 1);
      this.drawSprite(g, 22, 0, 0, 0, 3, 0, 0);
      this.drawSprite(g, 15, 0, 0, 1, 3, 0, 0);
      this.drawText(g, String.valueOf(200) + "/" + 150, 1, 0, 3, 0, 0);
      this.drawText(g, String.valueOf(100) + "/" + 75, 1, 1, 3, 0, 0);
      this.drawText(g, String.valueOf(playerStats[5]) + "/" + playerStats[3], 2, 0, 3, 0, 0);
      this.drawText(g, String.valueOf(playerStats[7]) + "/" + playerStats[6], 2, 1, 3, 0, 0);
   }

   /**
    * sheet 0, 1 and 2 pick cardSizes, bounds and iconFrames; any other sheet leaves spriteSizes
    * null. Align bits: 8 is right, 1 is centred horizontally, 32 is bottom and 2 is centred
    * vertically. 8 and 32 win over 1 and 2.
    */
   private void drawSprite(Graphics g, int idx, int sheet, int row, int col, int align, int dx, int dy) {
      int[] pos = new int[2];
      Offset[] spriteSizes = null;
      switch(sheet) {
      case 0:
         spriteSizes = cardSizes;
         break;
      case 1:
         spriteSizes = bounds;
         break;
      case 2:
         spriteSizes = iconFrames;
      }

      // Fills pos with the cell origin and returns the cell height, which vertical alignment uses.
      int rowH = this.computeCellBounds(row, col, pos);
      pos[0] += dx;
      pos[1] += dy;
      Offset size = spriteSizes[idx];
      if ((align & 8) == 8) {
         pos[0] += this.cellWidth2 - size.width;
      } else if ((align & 1) == 1) {
         pos[0] += this.cellWidth2 - size.width >> 1;
      }

      if ((align & 32) == 32) {
         pos[1] += rowH - size.height;
      } else if ((align & 2) == 2) {
         pos[1] += rowH - size.height >> 1;
      }

      this.blitSprite(g, idx, sheet, pos[0], pos[1]);
   }

   /**
    * Uses the same align bits as drawSprite, with a 1 px gap on the right. Alignment uses the
    * unwrapped width. Returns the height used at rowHeight + 1 per line, so two lines with
    * rowHeight 10 give 22.
    */
   private int drawText(Graphics g, String text, int row, int col, int align, int dx, int dy) {
      int yOff = 0;
      int[] pos = new int[2];
      int rowH = this.computeCellBounds(row, col, pos);
      pos[0] += dx;
      pos[1] += dy;
      if ((align & 8) == 8) {
         pos[0] += this.cellWidth2 - textWidth(text) - 1;
      } else if ((align & 1) == 1) {
         pos[0] += this.cellWidth2 - textWidth(text) >> 1;
      }

      if ((align & 32) == 32) {
         pos[1] += rowH - rowHeight;
      } else if ((align & 2) == 2) {
         pos[1] += rowH - rowHeight >> 1;
      }

      // Lines wrap to the width between the two leftX margins.
      String[] lines = this.wrapText(text, screenWidth - this.leftX * 2 + 1);
      int n = lines.length;

      for(int i = 0; i < n; ++i) {
         this.drawFontString(g, pos[0], pos[1] + yOff, cardSizes, lines[i], true);
         yOff += rowHeight + 1;
      }

      return yOff;
   }

   private void drawMap(Graphics g) {
      this.drawFrame(g, 2, 2, screenWidth - 6 + 1, screenHeight - 6 + 1, false);
      this.drawStatusBar(g);
      // Set after the frame and status bar, so only the map and compass drawing below stay inside
      // the inner area.
      g.setClip(3, 3, screenWidth - 6, screenHeight2 - 3 + 1);
      // the map image is tiled four times so scrolling wraps around
      g.drawImage(mapImage, 3 + (scrollX >> 9 >> 8), 3 + (scrollY >> 9 >> 8), 20);
      g.drawImage(mapImage, 3 + (scrollX >> 9 >> 8) - mapImage.getWidth(), 3 + (scrollY >> 9 >> 8), 20);
      g.drawImage(mapImage, 3 + (scrollX >> 9 >> 8) - mapImage.getWidth(), 3 + (scrollY >> 9 >> 8) - mapImage.getHeight(), 20);
      g.drawImage(mapImage, 3 + (scrollX >> 9 >> 8), 3 + (scrollY >> 9 >> 8) - mapImage.getHeight(), 20);
      // Own ship first and target second, so the target is drawn on top.
      this.drawCompassRose(g, false);
      this.drawCompassRose(g, true);
   }

   private void drawCompassRose(Graphics g, boolean isTarget) {
      int cx;
      int cy;
      int angle;
      int color;
      long flash;
      short[] stats;

      if (isTarget) {
         // Camera and scroll positions carry 17 fractional bits. For example, 33554432 >> 17 = 256
         // pixels.
         cx = cameraX >> 9 >> 8;
         cy = cameraY >> 9 >> 8;
         // Heading >> 15 is the step index into trigTable. Entries sit in pairs at 2 * angle and 2
         // * angle + 1, scaled by 256, hence the >> 8 after each product.
         angle = angleB >> 15;
         color = 15538979;
         flash = this.fastTimer;
         stats = baseStats;
      } else {
         cx = screenWidth >> 1;
         cy = screenHeight2 >> 1;
         angle = heading >> 15;
         color = 16777215;
         flash = this.electState;
         stats = playerStats;
      }

      // off-screen target: draw an arrow at the edge pointing towards it
      if (isTarget && (cx < 0 || cy < 0 || cx > screenWidth || cy > screenHeight2)) {
         // Target offset from the screen centre in 1/256 pixel. The >> 9 keeps 8 fractional bits,
         // and screenWidth << 8 >> 1 is half the width in the same unit.
         int offsetX = (cameraX >> 9) - (screenWidth << 8 >> 1);
         int offsetY = (cameraY >> 9) - (screenHeight2 << 8 >> 1);
         int edge;
         // A left or right edge is used when the horizontal offset dominates, and top or bottom
         // otherwise. The edge position follows the slope offsetY / offsetX at the half-width.
         if (cx < 0 && Math.abs(offsetX) >= Math.abs(offsetY)) {
            edge = (screenHeight2 >> 1) - (offsetY * (screenWidth << 8 >> 1) / offsetX >> 8);
            this.blitSprite(g, 10, 1, 3, clamp(edge, 0, screenHeight2 - bounds[11].height));
         } else if (cx > screenWidth && Math.abs(offsetX) >= Math.abs(offsetY)) {
            edge = (screenHeight2 >> 1) + (offsetY * (screenWidth << 8 >> 1) / offsetX >> 8);
            edge = clamp(edge, 0, screenHeight2 - bounds[11].height);
            this.blitSprite(g, 11, 1, screenWidth - 3 - bounds[11].width, edge);
         } else if (cy < 0) {
            edge = (screenWidth >> 1) - (offsetX * (screenHeight2 << 8 >> 1) / offsetY >> 8);
            this.blitSprite(g, 5, 1, clamp(edge, 0, screenWidth - bounds[5].width), 3);
         } else if (cy > screenHeight2) {
            edge = (screenWidth >> 1) + (offsetX * (screenHeight2 << 8 >> 1) / offsetY >> 8);
            this.blitSprite(g, 6, 1, clamp(edge, 0, screenWidth - bounds[6].width), screenHeight2 - bounds[6].height);
         }
      }

      int glowColor;
      // Blinks during the first 800 units: glowColor is used for 100 of every 200. A flash of 150
      // glows; 250 does not.
      if (flash < 800L && flash % 200L > 100L) {
         glowColor = 15538979;
      } else {
         glowColor = 10117936;
      }

      g.setColor(7196662);
      this.drawRotatedSegments(g, 15, 19, cx, cy, angle, false);
      // Each step of angle turns the two 90 degree arcs by 5 degrees. drawArc angles are in
      // degrees, counter-clockwise.
      g.drawArc(
         cx - (originY * trigTable[angle << 1] >> 8) + (originX * trigTable[(angle << 1) + 1] >> 8) - arcRadius,
         cy + (originY * trigTable[(angle << 1) + 1] >> 8) + (originX * trigTable[angle << 1] >> 8) - arcRadius,
         arcRadius << 1, arcRadius << 1, 45 - angle * 5 - 90, 90);
      g.drawArc(
         cx - (originY * trigTable[angle << 1] >> 8) + (originX * trigTable[(angle << 1) + 1] >> 8) - arcRadius,
         cy + (originY * trigTable[(angle << 1) + 1] >> 8) + (originX * trigTable[angle << 1] >> 8) - arcRadius,
         arcRadius << 1, arcRadius << 1, 135 - angle * 5, 90);
      g.setColor(glowColor);
      this.drawRotatedSegments(g, 0, 9, cx, cy, angle, false);
      g.fillArc(
         cx + (-cameraWidth >> 1) + 1 + (originX * trigTable[(angle << 1) + 1] >> 8) - (originY * trigTable[angle << 1] >> 8),
         cy + (-cameraWidth >> 1) + 1
            + ((originY * trigTable[(angle << 1) + 1] >> 8) + (originX * trigTable[(angle << 1) + 1] >> 8)),
         cameraWidth, cameraWidth, 0, 360);
      g.setColor(color);
      this.drawRotatedSegments(g, 9, 15, cx, cy, angle, false);
      g.setColor(7443627);
      boolean highlight = false;
      // Toggles every 300 ticks of tick in either sign.
      if (Math.abs(this.tick) % 600 > 300) {
         highlight = true;
      }

      this.drawRotatedSegments(g, 19, 29, cx, cy, angle, highlight);

      // health bar fades from red to green with stats[12] / stats[11]
      g.setColor((255 - 175 * stats[12] / stats[11] << 16) + (80 + (175 * stats[12] / stats[11] << 8)));
      g.drawRect(cx, cy - (barThickness >> 1), cameraWidth, 3);
      // The fill is proportional: with cameraWidth 20 and 30 / 60 it is 10 px wide.
      g.fillRect(cx, cy - (barThickness >> 1), cameraWidth * stats[12] / stats[11], 3);
   }
}

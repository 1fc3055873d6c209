package trader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class TradeCanvas extends Canvas implements Runnable {
  private String currentPath;
  private String pendingPath;
  static boolean soundEnabled = true;
  static Player player;
  static int soundLevel;
  volatile Thread thread = null;
  boolean running;
  static long elapsedTime = 0L;
  static long startTime;
  private int screenId;
  private boolean firstFrame;
  static Sprite[] sprites;
  static Hashtable imageCache;
  static long lastTick;
  private boolean paused = false;
  static Hashtable textCache;
  static short screenWidth = 176;
  static short canvasHeight = 208;
  static short screenHeight = 208;
  static short viewHeight;
  short keyState = 0;
  long lastFrameTime = 0L;
  static String[] choiceLabels;
  static String[] okLabels;
  private static byte visibleRows;
  private boolean loadMode;
  private byte slotRowCount;
  static String[] saveStoreNames;
  static String[] slotLabels;
  static String[] optionLabels;
  byte menuIndex;
  static String[] helpLines;
  static String[] pauseLabels;
  private static String missionText;
  private boolean overlayActive;
  static String[] mainMenuLabels;
  static String titleText;
  static String subtitleText;
  static final byte[] portFlags = new byte[45];
  static final short[] portInfo = new short[45];
  static final short[] regionTextIds = new short[3];
  static String statusText;
  static String hintText;
  private int shipX;
  private int shipY;
  private int travelStartX;
  private int travelStartY;
  private int travelStep;
  static String[] infoLabels;
  static short[] shipStats;
  static short[] enemyStats;
  static short[] enemyTable;
  static byte shipLevel;
  static byte enemyLevel;
  static String[] enemyNames;
  static short[] cargo;
  static int money;
  static int[] portInvestments;
  static int[] warehouseStock;
  static long[] regionEventTimes;
  private byte missionFrom;
  private byte missionTo;
  private byte missionType;
  private int missionReward;
  private byte missionDays;
  private byte missionGood;
  private short missionAmount;
  private boolean missionStageDone;
  private boolean missionActive;
  private boolean bonusPending;
  private static final byte[] missionTypes = new byte[4];
  static byte enemyWidth;
  static byte enemyHeight;
  static int enemyX;
  static int enemyY;
  static int enemyHeading;
  static int targetHeading;
  static int enemySpeed;
  private long fireTimer;
  private long reloadTimer;
  private long battleTimer;
  private byte hitCount;
  private boolean battleOver;
  static int battleScore;
  private boolean repaintPending;
  static long visitedPorts;
  static short gridRows;
  private boolean[] dangerCells;
  static String[] portNames;
  static byte[] portRegions;
  private byte currentPort;
  private long keyHoldTime;
  private boolean keyHeld;
  private boolean autoRelease;
  static String[] goodsNames;
  private byte tradeSelection;
  static short[] prices;
  private long gameClock;
  private int dayOfMonth;
  private static final byte[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
  private static final String[] monthLabels = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
  static byte rank;
  static String[] rankNames;
  static int[] rankThresholds;
  private long frameDelta;
  private boolean tutorialMode;
  private boolean tutorialBattle;
  private boolean tutorialRank;
  static String newGameLabel;
  static String emptySlotLabel;
  static byte nameCursorX;
  static byte nameCursorY;
  static byte scoreScroll;
  static boolean scoreEntryMode;
  static String playerName;
  static Object[] highScores;
  static int gridColumns;
  static int gridWidth;

  // Handles arrival in the current port: warehouse news, port restrictions and missions.
  private void enterPort() {
    long latestTime = 0L;
    int latestRegion = 0;
    String storePort = "";
    int regionCount = regionEventTimes.length;
    int storeCount = warehouseStock.length;
    for (int region = 0; region < regionCount; region++) {
      // 400000 clock units is 20 days at 20000 per day, so only events older than 20 days count,
      // only in the current port's region, and the newest such event wins.
      if (gameClock - regionEventTimes[region] > 400000L
          && latestTime < regionEventTimes[region]
          && region == portRegions[currentPort]) {
        latestTime = regionEventTimes[region];
        latestRegion = region;
      }
    }
    // The tutorial ignores region events.
    if (tutorialMode) {
      latestTime = 0L;
      latestRegion = 0;
    }
    // The news names the first port in that region that still holds warehouse stock.
    if (latestTime > 0L) {
      for (int port = 0; port < storeCount; port++) {
        if (portRegions[port] == latestRegion && warehouseStock[port] != 0) {
          storePort = portNames[port];
          break;
        }
      }
    }
    // Shown only when this port's own warehouse is empty.
    if (latestTime > 0L && warehouseStock[currentPort] == 0 && latestRegion == portRegions[currentPort]) {
      // Sea screen with the popup bit, so the message appears over the sea.
      setScreen(16777220);
      showMessage(getString(55, false) + storePort, okLabels, false, Integer.MIN_VALUE);
    }
    // Flags 17 and 49 end the visit with a message and no trade screen; flag 33 starts a battle
    // unless a mission is active.
    if (portFlags[currentPort] == 17) {
      setScreen(16777220);
      showMessage(getString(143, false) + getString(152, false) + getString(159, false), okLabels, false,
          Integer.MIN_VALUE);
      return;
    }
    if (portFlags[currentPort] == 49) {
      setScreen(16777220);
      showMessage(getString(143, false) + getString(155, false)
          + getString(regionTextIds[portInfo[currentPort] >> 8], false)
          + getString(159, false), okLabels, false, Integer.MIN_VALUE);
      return;
    }
    if (portFlags[currentPort] == 33 && !missionActive) {
      setScreen(16777220);
      bonusPending = false;
      pickEnemyLevel(true);
      initBattle();
      showMessage(getString(153, false) + getString(154, false) + ' ' + getString(167, false)
          + getString(159, false), choiceLabels, false, -2146762752);
      return;
    }
    setScreen(9);
    tradeSelection = 0;
    // Prices for all 12 goods are refreshed on every visit.
    for (int good = 0; good < 12; good++) {
      updatePrice(currentPort, good);
    }
    StringBuffer buffer = new StringBuffer();
    checkRankUp(buffer);
    if (bonusPending) {
      // 4500 scaled by a roll around 100 percent; a roll of 100 pays exactly 4500.
      int bonus = 4500 * random(90, 110) / 100;
      if (buffer.length() > 0) {
        buffer.append('\n');
      }
      buffer.append(getString(211, false)).append(getString(212, false)).append(bonus).append(getString(126, false));
      money += bonus;
      playSound("/positive", 1);
      startPlayback();
      bonusPending = false;
    }
    if (missionActive) {
      if (buffer.length() > 0) {
        buffer.append('\n');
      }
      if (currentPort == missionTo) {
        if (missionType == 33) {
          if (!tutorialMode) {
            buffer.append(getString(208, false)).append('\n').append(getString(212, false)).append(missionReward)
                .append(getString(126, false));
          } else {
            buffer.append(getString(301, false));
          }
          money += missionReward;
          missionType = -1;
          missionText = "";
          missionActive = false;
          playSound("/positive", 1);
          startPlayback();
        } else if (missionType == 17) {
          if (cargo[missionGood] > 0) {
            int delivered = Math.min(missionAmount, cargo[missionGood]);
            int value = prices[currentPort * 12 + missionGood] * delivered;
            buffer.append(getString(213, false)).append(' ').append(delivered).append('\n');
            if (missionGood != 8 && missionGood != 1) {
              buffer.append(getString(181, false));
            } else {
              buffer.append(getString(180, false));
            }
            buffer.append(' ').append(goodsNames[missionGood]).append(':').append(value).append(getString(126, false))
                .append('\n');
            // When cargo covers the whole order the mission closes; otherwise all carried units
            // are handed over and the remainder stays open. Delivered goods are paid at this
            // port's price either way.
            if (missionAmount <= cargo[missionGood]) {
              buffer.append(getString(211, false)).append(getString(212, false)).append(missionReward)
                  .append(getString(126, false));
              money += missionReward;
              missionActive = false;
              missionType = -1;
              missionText = "";
              cargo[missionGood] -= missionAmount;
              // shipStats[10] is lowered together with cargo so the two stay in step.
              shipStats[10] -= missionAmount;
              missionAmount = 0;
              playSound("/positive", 1);
              startPlayback();
            } else {
              missionAmount -= cargo[missionGood];
              buffer.append(getString(210, false)).append(' ').append(missionAmount).append(' ');
              if (missionGood != 8 && missionGood != 1) {
                buffer.append(getString(181, false));
              } else {
                buffer.append(getString(180, false));
              }
              shipStats[10] -= cargo[missionGood];
              cargo[missionGood] = 0;
            }
            money += value;
          }
        } else if (missionType == 49) {
          // Type 49 takes two legs: reaching missionTo sets missionStageDone, and the reward is
          // paid back at missionFrom.
          missionStageDone = true;
          buffer.append(getText(214, false));
        } else if (missionType == 2 && !missionStageDone) {
          setScreen(16777220);
          pickEnemyLevel(true);
          initBattle();
          showMessage(getString(153, false) + getString(154, false) + ' ' + getString(167, false)
              + getString(159, false), choiceLabels, false, -2146762752);
        } else if (missionType == 2 && missionStageDone) {
          buffer.append(getString(211, false)).append(getString(212, false)).append(missionReward)
              .append(getString(126, false));
          money += missionReward;
          missionType = -1;
          missionText = "";
          missionActive = false;
          playSound("/positive", 1);
          startPlayback();
        }
      } else if (currentPort == missionFrom && missionType == 49 && missionStageDone) {
        buffer.append(getString(208, false)).append('\n').append(getString(212, false)).append(missionReward)
            .append(getString(126, false));
        money += missionReward;
        missionType = -1;
        missionText = "";
        missionActive = false;
        playSound("/positive", 1);
        startPlayback();
      }
    } else if (random(0, 100) >= 50 && !tutorialMode) {
      missionType = -1;
    } else {
      // offer a new mission from this port to another one
      missionType = missionTypes[random(0, 4)];
      missionFrom = currentPort;
      missionTo = (byte) random(0, 45);
      // A mission never targets the issuing port; a clash moves the target to the next port,
      // wrapping 44 to 0.
      if (missionTo == missionFrom) {
        missionTo++;
        if (missionTo >= 45) {
          missionTo = 0;
        }
      }
      if (tutorialMode) {
        missionType = 33;
        missionTo = 10;
        // visitedPorts keeps one bit per port; all 45 fit in the long.
        visitedPorts |= 1L << missionTo;
      }
      if (missionType == 33) {
        // Each port of distance adds 3% of the base, scaled by the roll: distance 5 at a roll of
        // 100 gives 2000 + 2000*5*100*3/100/100 = 2300.
        missionReward = 2000 + 2000 * Math.abs(missionTo - missionFrom) * random(90, 110) * 3 / 100 / 100;
        // For the same example, (3 + 5) * 100 / 100 = 8 days.
        missionDays = (byte) ((3 + Math.abs(missionTo - missionFrom)) * random(90, 110) / 100);
      } else if (missionType == 17) {
        missionGood = (byte) random(0, 12);
        missionAmount = (short) (random(3, 16) * 10);
        // Same formula with base 3700: distance 5 at a roll of 100 gives 4255.
        missionReward = 3700 + 3700 * Math.abs(missionTo - missionFrom) * random(90, 110) * 3 / 100 / 100;
        missionDays = (byte) ((4 + Math.abs(missionTo - missionFrom)) * random(90, 110) / 100);
      } else if (missionType == 49) {
        missionReward = 6000 * random(90, 110) / 100;
        missionDays = (byte) (20 * random(90, 110) / 100);
      } else if (missionType == 2) {
        missionReward = 4500 * random(90, 110) / 100;
        missionDays = (byte) ((4 + Math.abs(missionTo - missionFrom)) * random(90, 110) / 100);
      }
    }
    if (buffer.length() > 0) {
      showMessage(buffer.toString(), okLabels, false, Integer.MIN_VALUE);
    }
  }

  private void openPortMenu() {
    setMenuSize(4, 3);
    setScreen(266);
    if (isStoreReady()) {
      showMessage(getText(75, false), okLabels, false, Integer.MIN_VALUE);
    }
  }

  private void startEncounter() {
    boolean nearLevel = chance(1, 2);
    pickEnemyLevel(false);
    // An enemy more than two levels away from shipLevel is never treated as near level, whatever
    // the coin flip.
    if (shipLevel - 2 > enemyLevel || shipLevel + 2 < enemyLevel) {
      nearLevel = false;
    }
    // Clears the danger cell under the ship so the same cell does not start another encounter.
    dangerCells[toRow(shipY) * gridColumns + toColumn(shipX)] = false;
    if (tutorialMode && tutorialBattle) {
      dangerCells = new boolean[gridRows * gridWidth];
      enemyLevel = shipLevel;
      nearLevel = true;
    }
    // Set here because initBattle leaves these two timers alone.
    fireTimer = 501L;
    reloadTimer = 1201L;
    initBattle();
    if (!tutorialMode) {
      if (nearLevel) {
        showMessage(getText(231, false) + ' ' + enemyNames[enemyLevel], okLabels, false, -2146172928);
        return;
      }
      showMessage(getText(232, false) + ' ' + enemyNames[enemyLevel], choiceLabels, false, -2146238464);
    }
  }

  private void initBattle() {
    travelStartX = shipX;
    travelStartY = shipY;
    travelStep = 0;
    // Headings are one of 72 steps, held in fixed point shifted left 15 bits.
    enemyHeading = random(0, 72) << 15;
    enemySpeed = random(2, speedOf(shipStats)) << 8;
    targetHeading = random(0, 72) << 15;
    // place the enemy away from the middle of the screen
    do {
      enemyY = random(0, viewHeight - enemyHeight);
      enemyX = random(0, screenWidth - enemyWidth);
    } while (Math.abs(enemyX + enemyHeight) >= Math.abs(screenWidth / 2 - enemyHeight)
        && Math.abs(enemyX - enemyHeight) <= Math.abs(screenWidth / 2 + enemyHeight)
        && Math.abs(enemyY + enemyHeight) >= Math.abs(viewHeight / 2 - enemyHeight)
        && Math.abs(enemyY - enemyHeight) <= Math.abs(viewHeight / 2 + enemyHeight));
    // Positions are picked in pixels, then stored in fixed point shifted left 17 bits in total.
    enemyX = enemyX << 9 << 8;
    enemyY = enemyY << 9 << 8;
    // enemyTable holds 15 shorts per enemy level; that row becomes enemyStats.
    System.arraycopy(enemyTable, enemyLevel * 15, enemyStats, 0, 15);
    // Rolls stat 7 between half its table value and stat 6, and stat 5 between stats 4 and 3.
    enemyStats[7] = (short) random(enemyStats[7] >> 1, enemyStats[6] + 1);
    enemyStats[5] = (short) random(enemyStats[4], enemyStats[3] + 1);
    battleTimer = 1001L;
    battleOver = false;
    hitCount = 0;
    battleScore = 0;
    setScreen(5);
  }

  private void openSlotMenu(boolean loadMode) {
    this.loadMode = loadMode;
    if (this.loadMode) {
      // Load mode lists up to 4 stores; save mode adds one more row.
      slotRowCount = (byte) Math.min(4, visibleRows);
    } else {
      slotRowCount = (byte) (Math.min(4, visibleRows) + 1);
    }
    slotLabels = readSlotLabels();
    setMenuSize(slotRowCount + 1, 1);
    setScreen(2314);
  }

  private void openNameEntry() {
    playerName = "";
    nameCursorX = 0;
    nameCursorY = 0;
    setMenuSize(1, 1);
    setScreen(11);
  }

  private void openHighScores(boolean entryMode) {
    scoreScroll = 0;
    scoreEntryMode = entryMode;
    // Up to 10 score rows, fewer on short screens.
    setMenuSize(Math.min(10, visibleRows) + 1, 3);
    setScreen(12);
  }

  // Each score entry takes three slots: name chars, rank and total worth.
  private boolean checkHighScore(boolean insert) {
    boolean qualifies = false;
    // Worth is money plus each port's investment minus its portCost; entries sort by rank first,
    // then by worth, higher first.
    int total = money;
    for (byte port = 0; port < 45; port++) {
      total += portInvestments[port] - portCost(port);
    }
    int slot = 0;
    while (slot < 10) {
      byte entryRank = ((Byte) highScores[slot * 3 + 1]).byteValue();
      // Skips entries that beat or tie this run, so on a tie the older entry stays above.
      if (entryRank >= rank
          && (entryRank != rank || ((Integer) highScores[slot * 3 + 2]).intValue() >= total)) {
        slot++;
        continue;
      }
      if (insert) {
        // Shifts lower entries down one place and drops the tenth. Name chars are copied into the
        // existing arrays, while rank and worth objects move by reference.
        for (int i = 9; i > slot; i--) {
          System.arraycopy(highScores[(i - 1) * 3], 0, highScores[i * 3], 0, 8);
          highScores[i * 3 + 1] = highScores[(i - 1) * 3 + 1];
          highScores[i * 3 + 2] = highScores[(i - 1) * 3 + 2];
        }
        // Names are cut or padded with spaces to exactly 8 chars.
        for (int i = 0; i < 8; i++) {
          if (i < playerName.length()) {
            ((char[]) highScores[slot * 3])[i] = playerName.charAt(i);
          } else {
            ((char[]) highScores[slot * 3])[i] = ' ';
          }
        }
        highScores[slot * 3 + 1] = new Byte(rank);
        highScores[slot * 3 + 2] = new Integer(total);
      }
      qualifies = true;
      break;
    }
    // Scores are saved whenever insert is true, even if this run did not qualify.
    if (insert) {
      saveHighScores();
    }
    return qualifies;
  }

  private String[] readSlotLabels() {
    String[] labels = new String[slotRowCount];
    int storeCount;
    if (loadMode) {
      storeCount = 4;
    } else {
      storeCount = 5;
    }
    for (int slot = 0; slot < storeCount; slot++) {
      try {
        RecordStore store = RecordStore.openRecordStore(saveStoreNames[slot], false);
        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
        byte[] data = enumeration.nextRecord();
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        long savedTime = input.readLong();
        input.close();
        store.closeRecordStore();
        // the saved clock counts 20000 per day; the calendar starts in 1512 and has no leap years
        int day = (int) (savedTime / 20000L + 1L);
        int monthEnd = 0;
        int year = 1512;
        String month = monthLabels[0];
        int monthCount = daysInMonth.length;
        while (day > 365) {
          day -= 365;
          year++;
        }
        for (int i = 0; i < monthCount; i++) {
          monthEnd += daysInMonth[i];
          if (day <= monthEnd) {
            // Day within the month: for day 60 in March, 60 - 90 + 31 = 1.
            dayOfMonth = day - monthEnd + daysInMonth[i];
            month = monthLabels[i];
            break;
          }
        }
        labels[slot] = (dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth) + "." + month + "." + year;
      } catch (RecordStoreNotFoundException e) {
        labels[slot] = emptySlotLabel;
      } catch (Exception e) {
        labels[slot] = emptySlotLabel;
      }
    }
    if (!loadMode) {
      // In save mode the last row carries the new-game label in front of its date or empty mark.
      labels[slotRowCount - 1] = newGameLabel + ' ' + labels[slotRowCount - 1];
    }
    return labels;
  }

  private static void pickEnemyLevel(boolean nearShip) {
    if (nearShip) {
      // A window around shipLevel, clamped at 0 below and 10 above.
      enemyLevel = (byte) random(Math.max(0, shipLevel - 2), Math.min(10, shipLevel + 3));
      return;
    }
    enemyLevel = (byte) random(0, 10);
  }

  private boolean isStoreReady() {
    // Same rule as the news in enterPort: stock here, and the region's last event more than 20
    // days old.
    if (warehouseStock[currentPort] > 0 && gameClock - regionEventTimes[portRegions[currentPort]] > 400000L) {
      return true;
    }
    return false;
  }

  private void checkRankUp(StringBuffer buffer) {
    // Rank worth counts money and investments without subtracting portCost, unlike the high-score
    // total; the tutorial skips rank checks unless tutorialRank is set.
    int total = money;
    if (!tutorialMode || tutorialRank) {
      for (int port = 0; port < 45; port++) {
        total += portInvestments[port];
      }
      // Tests from the top rank down, so passing several thresholds at once lands on the highest
      // one and is announced once.
      for (byte newRank = 5; newRank > rank; newRank--) {
        if (total >= rankThresholds[newRank]) {
          rank = newRank;
          buffer.append(getString(239, false)).append(rankNames[rank]);
          if (rank == 5) {
            buffer.append('\n').append(getString(240, false));
          }
          playSound("/positive", 1);
          startPlayback();
          return;
        }
      }
    }
  }

  private synchronized void updateClock() {
    frameDelta = elapsedTime - lastFrameTime;
    if (frameDelta != 0L) {
      lastFrameTime = elapsedTime;
    }
    long currentTimeMillis = System.currentTimeMillis();
    // lastTick moves on even while paused, so the paused span is dropped instead of being added to
    // elapsedTime on resume.
    if (lastTick != currentTimeMillis - startTime) {
      if (!paused) {
        long passed = currentTimeMillis - startTime - lastTick;
        elapsedTime += passed;
        // && binds tighter than ||, so the slot-menu and overlay exclusions apply only to port
        // sub-screens (low byte 10); the sea (4) and port view (9) always advance gameClock while
        // unpaused.
        if ((screenId & 0xff) == 4 || (screenId & 0xff) == 9
            || (screenId & 0xff) == 10 && (screenId & 0xffff) != 2314 && !overlayActive) {
          gameClock += passed;
        }
      }
      lastTick = currentTimeMillis - startTime;
    }
  }

  public final void run() {
    while (this.running) {
      if (firstFrame) {
        System.currentTimeMillis();
        firstFrame = false;
      }
      processInput();
      // Only the exact value 33554436 (0x2000004, sea with bit 25) runs sailing updates; any other
      // sea state leaves the ship still.
      if (screenId == 33554436) {
        updateSailing();
      } else if (screenId == 5 && (screenId & 0x80000000) != Integer.MIN_VALUE) {
        updateBattle();
      }
      repaintPending = true;
      repaint();
      synchronized (this) {
        try {
          // Blocks until paint clears repaintPending, so each logic step is followed by exactly
          // one painted frame; an exception from wait just ends the wait.
          while (repaintPending) {
            wait();
          }
        } catch (Exception e) {}
      }
      updateClock();
      // Same screen test and precedence as updateClock: world updates run at sea, in the port
      // view, and in port sub-screens except the slot menu or an overlay.
      if ((screenId & 0xff) == 4 || (screenId & 0xff) == 9
          || (screenId & 0xff) == 10 && (screenId & 0xffff) != 2314 && !overlayActive) {
        updateWorld();
      }
      // restart the background music unless a port or main theme is playing
      if (player != null && player.getState() != Player.STARTED && !currentPath.equals("/main")
          && !currentPath.equals("/portAfrica") && !currentPath.equals("/portAsia")
          && !currentPath.equals("/portEurope") && (screenId & 0xff) != 5 && !overlayActive) {
        playSound(pendingPath, -1);
        startPlayback();
      }
    }
    if (!this.running) {
      try {
        TraderMidlet.instance.destroyApp(false);
        return;
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
    }
  }

  public final void paint(Graphics graphics) {
    render(graphics);
    synchronized (this) {
      // Wakes the game thread waiting in run; it comes after render so the next logic step never
      // overlaps a draw.
      repaintPending = false;
      notifyAll();
    }
  }

  private synchronized void render(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    // The pause bit is tested first, so the pause menu replaces whatever screen lies beneath it.
    if ((screenId & 0x40000000) == 1073741824) {
      drawBackground(graphics);
      drawPauseMenu(graphics);
    } else if ((screenId & 0xff) == 4) {
      drawSea(graphics);
      // 16777220 is 0x1000004: the sea screen with bit 24 set, which adds the popup.
      if ((screenId & 0x1000004) == 16777220) {
        drawSeaPopup(graphics);
      }
    } else if ((screenId & 0xff) == 9) {
      drawPortView(graphics);
    } else if ((screenId & 0xff) == 10) {
      drawBackground(graphics);
      if ((screenId & 0xffff) == 2058) {
        drawMarket(graphics);
      } else if ((screenId & 0xffff) == 266) {
        drawPortFrame(graphics, true, false, true);
        drawPortMenu(graphics);
      } else if ((screenId & 0xffff) == 522) {
        drawMap(graphics);
      } else if ((screenId & 0xffff) == 778) {
        drawWarehouse(graphics);
      } else if ((screenId & 0xffff) == 1034) {
        drawShipyard(graphics);
      } else if ((screenId & 0xffff) != 1290 && (screenId & 0x1f0000 | 0x80000000) != -2147221504
          && (screenId & 0x1f0000 | 0x80000000) != -2147155968) {
        if ((screenId & 0xffff) == 1546) {
          drawBank(graphics);
        } else if ((screenId & 0xffff) == 1802) {
          drawHarbor(graphics);
        } else if ((screenId & 0xffff) == 2314) {
          drawSlots(graphics);
        }
      } else {
        drawTavern(graphics);
      }
    } else if ((screenId & 0xff) == 11) {
      drawBackground(graphics);
      drawNameEntry(graphics);
    } else if ((screenId & 0xff) == 12) {
      drawBackground(graphics);
      drawHighScores(graphics);
    } else if ((screenId & 0xff) == 2) {
      drawBackground(graphics);
      drawTitle(graphics);
    } else if ((screenId & 0xff) == 5) {
      drawBattle(graphics);
    }
    // The message bit is drawn last, on top of any screen.
    if ((screenId & 0x80000000) == Integer.MIN_VALUE) {
      drawMessage(graphics);
    }
  }

  final void start() {
    running = true;
    thread = new Thread(this);
    thread.start();
    startTime = System.currentTimeMillis();
    elapsedTime = 0L;
    lastTick = 0L;
  }

  protected final void keyReleased(int keyCode) {
    // Release clears the state only when autoRelease is set, and keyPressed turns that flag off.
    if (autoRelease) {
      keyHoldTime = 0L;
      keyState = 0;
    }
  }

  protected final void keyPressed(int keyCode) {
    autoRelease = false;
    keyHeld = true;
    int action = 0;
    try {
      // getGameAction throws IllegalArgumentException for an invalid key code; action then stays
      // 0.
      action = getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      System.err.println(e.toString());
    }
    if (action == UP) {
      keyState = 1;
    } else if (action == DOWN) {
      keyState = 2;
    } else if (action == LEFT) {
      keyState = 4;
    } else if (action == RIGHT) {
      keyState = 8;
    } else if (action == FIRE) {
      keyState = 16;
    }
    // number keys and soft keys override the game action
    if (keyCode == KEY_NUM2) {
      keyState = 1;
    } else if (keyCode == KEY_NUM8) {
      keyState = 2;
    } else if (keyCode == KEY_NUM4) {
      keyState = 4;
    } else if (keyCode == KEY_NUM6) {
      keyState = 8;
    } else if (keyCode == KEY_NUM5 || keyCode == -5) {
      keyState = 16;
    } else if (keyCode == KEY_STAR || keyCode == -6) {
      keyState = 32;
    } else if (keyCode == KEY_POUND || keyCode == -7) {
      keyState = 64;
    } else if (keyCode == KEY_NUM0) {
      keyState = 128;
    }
  }

  private void playOnKey() {
    if (keyState == 4 || keyState == 8 || keyState == 16) {
      startPlayback();
    }
  }

  final void pause() {
    stopPlayback();
    // No pause screen is shown on the title, on name entry or over an overlay.
    if ((screenId & 0xff) != 2 && (screenId & 0xff) != 11 && !overlayActive) {
      showPause(1075838976);
    }
  }

  protected final void showNotify() {}

  protected final void hideNotify() {
    // MIDP calls hideNotify when the canvas leaves the display, so the game pauses then.
    pause();
  }
}

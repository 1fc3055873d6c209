package trader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

final class TradeCanvas extends Canvas implements Runnable {
  static boolean soundAvailable = true;
  static Player player;
  static int lineGap;
  volatile Thread gameThread = null;
  boolean paused;
  static long frameTime = 0L;
  static long lastTick;
  private int state;
  static Offset[] iconSprites;
  static Offset[] boxSprites;
  static Offset[] mapSprites;
  static long now;
  static short screenWidth = 176;
  static short screenHeight;
  long startTime = 0L;
  private static short maxBoxHeight;
  private static byte boxPadding;
  private static byte maxVisibleLines;
  private static byte boxMargin;
  private byte boxX;
  private short boxWidth;
  private short boxHeight;
  private short buttonWidth;
  private byte stainX;
  private byte stainY;
  private byte scratchX;
  private byte scratchY;
  private byte crackX;
  private byte crackY;
  private byte spotX;
  private byte spotY;
  private byte markX;
  private byte markY;
  private byte messageResult;
  private String[] messageButtons;
  private String[] messageLines;
  private byte lineCount;
  private byte scrollOffset;
  private byte visibleLines;
  static String[] yesNoButtons;
  static String[] okButtons;
  private long messageTime;
  private boolean messageScrollable;
  private static byte maxMenuRows;
  static String[] menuItems;
  byte menuItemCount;
  static String[] mainMenuItems;
  static String[] gameMenuItems;
  private static String statusLog;
  private static String eventLog;
  private int savedState;
  private int savedGridRows;
  private int savedGridColumns;
  static String[] tradeOptions;
  static String tradeLabel;
  static String portLabel;
  static String contractLabel;
  static String deliveryLabel;
  static boolean canTrade;
  static String[] shopItems;
  static String titleText;
  static String versionText;
  static String helpText;
  static byte[] cargoTypes;
  static short[] cargoPrices;
  static byte[] cargoAmounts;
  static short[] basePrices;
  static short[] priceDeltas;
  static String[] cargoNames;
  static byte[] cargoFlags;
  byte selectedTradeTab;
  static final boolean[] portActive = new boolean[45];
  static final int[] portValues = new int[45];
  static final byte[] portEventTypes = new byte[45];
  static final short[] portEventData = new short[45];
  static final short[] eventTextIds = new short[3];
  static final String[] goodsTexts = new String[6];
  static final byte[] offerKinds = new byte[4];
  static final String[] offerTexts = new String[4];
  static short rumorCount;
  static short[] rumorTextIds;
  static String[] eventMenuItems;
  static boolean musicOn;
  static String musicOnLabel;
  static String musicOffLabel;
  static String musicLabel;
  private int gridRows;
  private int gridColumns;
  private static byte marketSlots;
  private int homeX;
  private int homeY;
  private int targetX;
  private int targetY;
  static byte[] marketGoods;
  static short[] playerStats;
  static short[] enemyStats;
  static short[] baseStats;
  static byte contractPort;
  static byte enemyIndex;
  static byte marketCursor;
  static String[] enemyNames;
  static short[] cargoLoad;
  static int money;
  static int[] marketPrices;
  static int[] portWealth;
  static int[] portFees;
  static byte[] regionRates;
  static long[] regionTimes;
  private byte eventPort;
  private byte eventType;
  private int eventReward;
  private int eventDeadline;
  private byte eventDays;
  private byte eventGood;
  private short eventAmount;
  private boolean eventPending;
  private boolean eventDone;
  private boolean eventCleared;
  static byte shipWidth;
  static byte shipLength;
  static int cameraX;
  static int cameraY;
  static int targetAngle;
  static int shipAngle;
  static byte[] shipParams;
  private long playerFireTimer;
  private long enemyFireTimer;
  private boolean inBattle;
  static short[] portCoords;
  static long visitedPorts;
  static String[] portNames;
  static byte[] portRegions;
  private int shipFixedX;
  private int shipFixedY;
  private byte currentPort;
  static String[] goodsNames;
  private byte lastMenuIndex;
  private long gameTime;
  private String monthName;
  private int day;
  private int year;
  private boolean invulnerable;

  private void switchLabels() {
    // Without sound the toggle does nothing, including the labels.
    if (soundAvailable) {
      musicOn = !musicOn;
      if (musicOn) {
        musicLabel = musicOnLabel;
        playMusic();
      } else {
        musicLabel = musicOffLabel;
        stopMusic();
      }
      saveSaveFlag();
      buildMenu();
      if (gameMenuItems != null && menuItems != null) {
        // Slot 4 holds the music entry in both menus and is written again after buildMenu.
        gameMenuItems[4] = musicLabel;
        menuItems[4] = musicLabel;
      }
      saveSaveFlag();
    }
  }

  private void tickTimers(boolean playerTurn) {
    if (playerTurn) {
      // A shot needs the timer above its limit (500 for the player, 1200 for the enemy) and
      // isVisible to hold. The timer then restarts from 0.
      if (playerFireTimer > 500L && isVisible(playerTurn)) {
        playerFireTimer = 0L;
        // Damage is estimateCargoValue of the attacker's stats, taken from the defender's
        // stats[12].
        enemyStats[12] -= estimateCargoValue(playerStats);
        if (enemyStats[12] <= 0)
          showAlert((String)null);
        playMusic();
        return;
      }
    } else if (enemyFireTimer > 1200L && isVisible(playerTurn)) {
      enemyFireTimer = 0L;
      // Invulnerability skips the damage, yet autoBuy still runs if stats[12] is already at or
      // below 0.
      if (!invulnerable)
        playerStats[12] -= estimateCargoValue(enemyStats);

      if (playerStats[12] <= 0)
        autoBuy((String)null);

      playMusic();
    }
  }

  private void showAlert(String message) {
    if (message == null)
      message = "";

    showMessage(message + getString(223, false), okButtons, false, -2146631680);
    playSound("/positive", 1);
    playMusic();
    clearUnit();
  }

  private void autoBuy(String message) {
    if (message == null)
      message = "";

    byte bestPort = -1;
    int bestWealth = -1;
    int start = randomInRange(0, 45);
    int end = 45;
    int port = start;
    int regionCount = regionTimes.length;

    // two passes: from a random port to the last one, then from the first one up to it
    for (int pass = 0; pass < 2; pass++) {
      for (; port < end; port++) {
        // Strict less-than keeps the first port found in scan order on a tie, so the random start
        // also breaks ties between equally wealthy ports.
        if (bestWealth < portWealth[port]) {
          long regionTime = -1L;
          for (int region = 0; region < regionCount; region++) {
            if (gameTime - regionTimes[region] > 400000L && portRegions[port] == region) {
              regionTime = regionTimes[region];
              break;
            }
          }
          // A port is skipped when its region's time is positive and more than 400000 behind
          // gameTime, or when the low nibble of its event type is 1. regionTime stays -1 when no
          // region matches.
          if (regionTime <= 0L && (portEventTypes[port] & 0xf) != 1) {
            bestWealth = portWealth[port];
            bestPort = (byte) port;
          }
        }
      }
      end = start;
      start = 0;
      port = 0;
    }

    int portValue = Math.max(0, bestWealth);
    // With baseStats[8] = 5 the target is 5000. With money 3000 and portValue 1000 the sum falls
    // short and money is unchanged. With portValue 2500 money becomes 5000 - 2500 = 2500.
    if (money < baseStats[8] * 1000) {
      if (money + portValue < baseStats[8] * 1000) {
        showMessage(message + getString(226, false), okButtons, false, -2146435072);
      } else {
        if (portValue > baseStats[8] * 1000) {
          money = 0;
        } else {
          money = baseStats[8] * 1000 - portValue;
        }
        showMessage(message + getString(224, false) + portNames[bestPort], okButtons, false, -2146566144);
      }
    } else if (portValue > 0) {
      if (portValue > baseStats[8] * 1000) {
        money = 0;
      } else {
        money = baseStats[8] * 1000 - portValue;
      }
      showMessage(message + getString(224, false) + portNames[bestPort], okButtons, false, -2146566144);
    } else {
      // Money at or above the target with no wealthy port is set back to exactly the target.
      money = baseStats[8] * 1000;
      showMessage(message + getString(224, false) + portNames[bestPort] + getString(225, false), okButtons,
          false, -2146566144);
    }
    playSound("/negative", 1);
    playMusic();
    for (int good = 0; good < 12; good++) {
      cargoLoad[good] = 0;
    }
    playerStats[10] = 0;
    currentPort = bestPort;
    // A long has 64 bits, enough for one bit per each of the 45 ports.
    visitedPorts |= 1L << bestPort;
    homeX = portCoords[currentPort << 1];
    homeY = portCoords[(currentPort << 1) + 1];
    targetX = homeX;
    targetY = homeY;
    // Ship position keeps 8 fraction bits, so port x 40 gives 10240.
    shipFixedX = homeX << 8;
    shipFixedY = homeY << 8;
    contractPort = -1;
  }

  private static void spreadIncome() {
    // With enemyStats[0] = 40 the upper bound is 1 + 12 = 13.
    int remaining = randomInRange(1, 1 + enemyStats[0] * 30 / 100);

    short[] loot = new short[12];
    int amount;
    for (; remaining > 0; remaining -= amount) {
      amount = randomInRange(1, Math.min(remaining, randomInRange(1, 5)));
      loot[randomInRange(0, 12)] += amount;
    }

    // load the loot into the hold until it is full
    for (int good = 11; good >= 0; good--) {
      // playerStats[0] - playerStats[10] is the free room in the hold. Once one good fills it,
      // goods with lower indexes get nothing. Example: capacity 100, load 95. Three of good 11
      // gives load 98, then four of good 10 adds only 2 and stops.
      if (loot[good] >= playerStats[0] - playerStats[10]) {
        cargoLoad[good] += playerStats[0] - playerStats[10];
        playerStats[10] = playerStats[0];
        break;
      }
      cargoLoad[good] += loot[good];
      playerStats[10] += loot[good];
    }
    // With enemyStats[8] = 3 the upper bound is 50 + 600 = 650.
    money += randomInRange(50, 50 + enemyStats[8] * 1000 * 20 / 100);
  }

  private void showEventResult(boolean quiet) {
    if (inBattle) {
      if ((isWeaker()) && (!invulnerable)) {
        autoBuy(getString(227, false) + '\n');
        return;
      }
      String str = "";
      if (!quiet) {
        str = getString(227, false) + '\n';
      }
      showMessage(str + getString(223, false) + '\n' + getString(229, false) + '\n' + getString(228, false) + '\n' + '\'' + enemyNames[enemyIndex] + '\'', yesNoButtons, false, -2146369536);

      playSound("/positive", 1);
      playMusic();
      if (enemyIndex <= contractPort) {
        // This must come after showMessage, which resets messageResult to 0.
        messageResult = 1;
      }
      clearUnit();
      spreadIncome();
    }
  }

  private void clearUnit()
  {
    // Event type 2 is only marked pending, and the port arrays are left alone.
    if (eventType == 2) {
      eventPending = true;
      return;
    }if ((currentPort == -1) || (portEventData[currentPort] != 33)) {
      return;
    }eventCleared = true;
    portActive[currentPort] = false;
    portValues[currentPort] = -1;
    portEventTypes[currentPort] = -1;
    portEventData[currentPort] = -1;
  }

  private static boolean isWeaker()
    {
    // Both sides' stats[12] are scaled by a random factor from 85 to 115, so the weaker side can
    // still win. For example, 100 × 115 = 11500 beats 110 × 85 = 9350.
    if (playerStats[12] * randomInRange(85, 115) < enemyStats[12] * randomInRange(85, 115))
      {
        return true;
      }
    return false;
  }

  private static boolean isSceneVisible()
  {
    byte offset = shipParams[35];
    // trigTable is read in pairs indexed by shipAngle >> 15. Products are shifted right by 8, so
    // entries act as fractions of 256. The corners span shipWidth across and run from
    // shipParams[35] to half of shipLength along the heading.
    int x1 = ((-shipWidth >> 1) * trigTable[(shipAngle >> 15 << 1) + 1] >> 8) - (offset * trigTable[shipAngle >> 15 << 1] >> 8);
    int y1 = ((-shipWidth >> 1) * trigTable[shipAngle >> 15 << 1] >> 8) + (offset * trigTable[(shipAngle >> 15 << 1) + 1] >> 8);
    int x2 = ((shipWidth >> 1) * trigTable[(shipAngle >> 15 << 1) + 1] >> 8) - (offset * trigTable[shipAngle >> 15 << 1] >> 8);
    int y2 = ((shipWidth >> 1) * trigTable[shipAngle >> 15 << 1] >> 8) + (offset * trigTable[(shipAngle >> 15 << 1) + 1] >> 8);
    int x3 = ((shipWidth >> 1) * trigTable[(shipAngle >> 15 << 1) + 1] >> 8) - ((shipLength >> 1) * trigTable[shipAngle >> 15 << 1] >> 8);
    int y3 = ((shipWidth >> 1) * trigTable[shipAngle >> 15 << 1] >> 8) + ((shipLength >> 1) * trigTable[(shipAngle >> 15 << 1) + 1] >> 8);
    int x4 = ((-shipWidth >> 1) * trigTable[(shipAngle >> 15 << 1) + 1] >> 8) - ((shipLength >> 1) * trigTable[shipAngle >> 15 << 1] >> 8);
    int y4 = ((-shipWidth >> 1) * trigTable[shipAngle >> 15 << 1] >> 8) + ((shipLength >> 1) * trigTable[(shipAngle >> 15 << 1) + 1] >> 8);

    // The camera position is shifted down 17 bits and moved half a screen up and left before the
    // hit test.
    return hitTestSprite(-(screenWidth >> 1) + (cameraX >> 9 >> 8), -(screenHeight >> 1) + (cameraY >> 9 >> 8), x1, y1, x2, y2, x3, y3, x4, y4, targetAngle >> 15);
  }

  private void buildStatusText(String header)
  {
    StringBuffer localStringBuffer = new StringBuffer(header);

    if (money < 1) {
      showMessage(localStringBuffer.append(getString(164, false)).toString(), okButtons, false, -2146041856);

      return; }

    int listed = 0;
    // Listing costs 1 money. With less than 1, nothing is listed or charged.
    money--;

    for (int port = 0; port < 45; port++) {
      if (portActive[port]) {
        listed = 1;
        // Types with a zero low nibble, and exactly 49 and 17, take the else branch below.
        if ((portEventTypes[port] & 0xf) != 0 && portEventTypes[port] != 49 && portEventTypes[port] != 17) {
          if (portEventTypes[port] == 33) {
            localStringBuffer.append(getText(153, false)).append(' ').append(portNames[port]).append(getText(154, false));
          } else if (portEventTypes[port] == 3) {
            if ((portEventData[port] & 0xff) == 49) {
              localStringBuffer.append(getText(143, false)).append(' ').append(portNames[port]).append(getText(169, false))
                  .append(getText(155, false)).append(getText(eventTextIds[portEventData[port] >> 8], false));
            } else if (portEventData[port] == 33) {
              localStringBuffer.append(getText(153, false)).append(' ').append(portNames[port]).append(getText(170, false));
            } else if (portEventData[port] == 17) {
              localStringBuffer.append(getText(143, false)).append(' ').append(portNames[port]).append(getText(168, false));
            } else {
              localStringBuffer.append(getText(rumorTextIds[rumorCount - 1], false));
            }
          }
        } else {
          localStringBuffer.append(getText(143, false)).append(' ').append(portNames[port]);
          if (portEventTypes[port] == 16) {
            localStringBuffer.append(getText(144, false)).append(goodsTexts[portEventData[port]]);
          } else if (portEventTypes[port] == 48) {
            if (offerKinds[portEventData[port]] == 5) {
              localStringBuffer.append(offerTexts[portEventData[port]]);
            } else {
              localStringBuffer.append(offerTexts[portEventData[port]]);
            }
          } else if (portEventTypes[port] == 32) {
            localStringBuffer.append(getText(151, false));
          } else if (portEventTypes[port] == 49) {
            localStringBuffer.append(getText(155, false)).append(getText(eventTextIds[portEventData[port] >> 8], false)).append('.').append(getText(159, false));
          } else if (portEventTypes[port] == 17) {
            localStringBuffer.append(getText(152, false)).append(getText(159, false));
          }
        }
        localStringBuffer.append('\n');
      }
    }

    // statusLog is emptied when no port is active.
    if (listed == 0) {
      localStringBuffer.append(getText(165, false));
      statusLog = "";
    } else {
      // Day is zero-padded, so 7 becomes "07". The header is cut off before the text is stored.
      statusLog = (day < 10 ? 
        new StringBuffer().append("0").append(day).toString() : 
        new StringBuffer().append("").append(day).toString()) + 
        "." + 
        monthName + 
        "." + 
        year + 
        '\n' + 
        localStringBuffer.toString().substring(header.length());
    }
    showMessage(localStringBuffer.toString(), okButtons, false, -2146041856);
  }

  private void buildEventText()
  {
    StringBuffer localStringBuffer = new StringBuffer();

    if (eventDone) {
      localStringBuffer.append(getText(197, false));
      showMessage(localStringBuffer.toString(), okButtons, false, -2147483648);

      return;
    }
    if (eventType == -1) {
      localStringBuffer.append(getText(195, false));
      showMessage(localStringBuffer.toString(), okButtons, false, -2147483648);

      eventLog = "";
      return;
    }if (eventType == 33) {
      localStringBuffer.append(getText(193, false)).append(getText(192, false)).append(' ').append(portNames[eventPort]).append('.').append(' ').append(getText(196, false));

    }
    else if (eventType == 17) {
      localStringBuffer.append(getText(178, false)).append(getText(192, false)).append(' ').append(portNames[eventPort]).append(getText(179, false)).append(eventAmount);
      if ((eventGood == 8) || (eventGood == 1))
        localStringBuffer.append(getText(180, false));
      else {
        localStringBuffer.append(getText(181, false));
      }

      localStringBuffer.append(' ').append(goodsNames[eventGood]);
    }
    else if (eventType == 49) {
      localStringBuffer.append(getText(203, false));

      if (portRegions[eventPort] == 0)
        localStringBuffer.append(getText(204, false));
      else if (portRegions[eventPort] == 1)
        localStringBuffer.append(getText(205, false));
      else if (portRegions[eventPort] == 2) {
        localStringBuffer.append(getText(206, false));
      }

      localStringBuffer.append('\n').append(getText(207, false));
    } else if (eventType == 2) {
      localStringBuffer.append(getText(194, false)).append(' ').append(portNames[eventPort]).append("!\n").append(getText(178, false));
    }

    localStringBuffer.append("\n\n").append(getText(200, false)).append(eventDays).append(' ');

    if (eventDays > 5)
      localStringBuffer.append(getText(201, false));
    else {
      localStringBuffer.append(getText(30, false));
    }

    localStringBuffer.append('\n').append(getText(202, false)).append(' ').append(eventReward).append(getText(126, false));

    // This reads portNames[currentPort], so currentPort must be a valid index here.
    eventLog = (day < 10 ? 
      new StringBuffer().append("0").append(day).toString() : 
      new StringBuffer().append("").append(day).toString()) + 
      "." + 
      monthName + 
      "." + 
      year + 
      '\n' + 
      portNames[currentPort] + 
      '\n' + 
      localStringBuffer.toString();
    // While invulnerable only OK is offered, never a yes or no choice.
    if (invulnerable) {
      showMessage(localStringBuffer.toString(), okButtons, false, -2146697216);
    } else
      showMessage(localStringBuffer.toString(), yesNoButtons, false, -2146697216);
  }

  private void startEvent()
  {
    eventDone = true;
    eventPending = false;
    // Example: gameTime 130000 gives a deadline of 130000 / 20000 + 1 = 7.
    eventDeadline = (int)(gameTime / 20000L + 1L);
  }

  private void openEventMenu() {
    if (low(1290) != -1) {
      make8(eventMenuItems.length + 1, 1);

      // The menu opens either way. On expiry a note is shown and lastMenuIndex moves to the last
      // event entry.
      if (isTimerExpired()) {
        showMessage(getString(75, false), okButtons, false, -2147483648);
        lastMenuIndex = ((byte)(eventMenuItems.length - 1));
      }
    }
  }

  private void openMarket() {
    if (low(1546) != -1) {
      // Rows are capped by marketSlots, and the cursor goes back to the first good.
      make8((byte)Math.min(marketSlots, marketGoods.length), 3);

      marketCursor = 0;
    }
  }

  private void showTotals()
  {
    if (contractPort == -1) {
      showMessage(getString(1, false), okButtons, false, -2147483648);

      return;
    }int i1 = computeBaseValue();

    // While invulnerable only OK is offered, never a yes or no choice.
    if (invulnerable) {
      showMessage(getText(2, false) + i1 + getText(3, false), okButtons, false, -2147221504);

      return; }
    showMessage(getText(2, false) + i1 + getText(3, false), yesNoButtons, false, -2147221504);
  }

  private void showSellPrompt()
  {
    int i1 = computeCost();

    if (contractPort == -1) {
      showMessage(getString(4, false), okButtons, false, -2147483648);

      return;
    }if (playerStats[12] >= playerStats[11]) {
      showMessage(getString(5, false), okButtons, false, -2147483648);

      return;
    }if (money < i1) {
      showMessage(getText(6, false) + i1 + ' ' + getText(10, false), okButtons, false, -2147483648);

      return;
    }showMessage(getText(7, false) + ' ' + i1 + getText(3, false), yesNoButtons, false, -2147155968);
  }

  private static int computeCost()
  {
    // Multiplying before dividing keeps precision. With [8]=2, [11]=100 and [12]=40 this gives
    // 2000 × 60 × 2 / 100 / 3 = 800. playerStats[11] must not be 0.
    return playerStats[8] * 1000 * (playerStats[11] - playerStats[12]) * 2 / playerStats[11] / 3;
  }

  private void openLoanMenu() {
    if (low(1802) != -1)
      make8(3, 3);
  }

  private void prepareMarket()
  {
    marketPrices = new int[3];

    if (portFees[currentPort] == 0) {
      canTrade = true;
      // With no contract, trading needs at least one port with positive wealth.
      if (contractPort == -1) {
        canTrade = false;
        for (int port = 0; port < 45; port++) {
          if (portWealth[port] > 0) {
            canTrade = true;
            break;
          }
        }
      }
      // The current port has fee 0 on this branch, so it never blocks itself. Any fee-charging
      // port in the same region does.
      for (int port = 0; port < 45; port++) {
        if (portFees[port] != 0 && portRegions[currentPort] == portRegions[port]) {
          canTrade = false;
          break;
        }
      }
      tradeOptions = new String[] { portLabel, tradeLabel, contractLabel };
    } else
    {
      canTrade = false;
      tradeOptions = new String[] { portLabel, tradeLabel, deliveryLabel };
      // Only fee-charging ports get a price, held in the third slot to match deliveryLabel.
      marketPrices[2] = computePrice(currentPort);
    }

    make8(4, 1);
    low(2058);
  }

  private int computePrice(byte port)
  {
    int price;
    // Example: fee 200, rate 10. Within 400000 of the region time the price is 220. Just past
    // 400000, periods is already 2, so the price jumps to 200 + 80 = 280.
    if (gameTime - regionTimes[portRegions[port]] <= 400000L) {
      price = portFees[port] + portFees[port] * regionRates[portRegions[port]] / 100;
    } else {
      int periods = (int)((gameTime - regionTimes[portRegions[port]]) / 20000L / 20L + 1L);
      price = portFees[port] + portFees[port] * regionRates[portRegions[port]] * 2 * periods / 100;
    }
    return price;
  }

  private void openShop()
  {
    // The shop opens only while the timer has not expired. Otherwise string 75 is shown.
    if (!isTimerExpired()) {
      if (low(522) != -1) {
        make8(shopItems.length + 1, 1);
        return;
      }
    } else
      showMessage(getString(75, false), okButtons, false, -2147483648);
  }

  private void openSettings()
  {
    if (low(778) != -1)
      make8(4, 1);
  }

  private void openTradeMenu()
  {
    selectedTradeTab = lastMenuIndex;

    if (low(1034) != -1)
      make8(4, 2);
  }

  private void showMessage(String text, String[] buttons, boolean scrollable, int nextState)
  {
    // a new note while a plain note is open keeps the old lines below the new text
    if (((this.state & 0x80000000) == -2147483648) && (buttons == this.messageButtons) && (this.messageButtons == okButtons) && (this.messageLines != null)) {
      if (this.messageScrollable) {
        scrollable = true;
      }

      text = text + '\n';

      for (int line = 0; line < this.lineCount; line++) {
        text = text + this.messageLines[line] + ' ';
      }
    }

    this.messageScrollable = scrollable;
    this.messageTime = now;
    this.messageResult = 0;
    this.scrollOffset = 0;
    this.messageButtons = buttons;
    // Example: screen 176 with boxPadding 4 leaves 165 per line, less the scroll icon when
    // scrollable.
    int maxLineWidth = screenWidth - 6 - boxPadding - 1;

    if (this.messageScrollable) {
      maxLineWidth -= iconSprites[100].width;
    }
    this.messageLines = wrapText(text, maxLineWidth);

    this.lineCount = ((byte)this.messageLines.length);
    this.boxWidth = 0;

    for (int line = 0; line < this.lineCount; line++) {
      short width;
      if ((width = (short) textWidth(this.messageLines[line])) > this.boxWidth) {
        this.boxWidth = width;
      }
    }

    this.boxWidth += boxPadding;
    if (this.messageScrollable) {
      this.boxWidth += iconSprites[100].width;
    }
    // Shift binds looser than minus, so this centres the box. A 176 screen with a 120 box gives
    // 28.
    this.boxX = ((byte)(screenWidth - this.boxWidth >> 1));
    this.visibleLines = ((byte)Math.min(maxVisibleLines, this.lineCount));
    // Height is two margins plus four gaps plus gap + 1 per visible line, capped at maxBoxHeight.
    this.boxHeight = ((short)(boxMargin * 2 + lineGap * 4 + (lineGap + 1) * this.visibleLines));
    if (this.boxHeight > maxBoxHeight) {
      this.boxHeight = maxBoxHeight;
    }
    // The width is split into one more part than there are buttons, so 120 with two buttons gives
    // 40.
    this.buttonWidth = ((short)(this.boxWidth / (this.messageButtons.length + 1)));

    // random spots for the box decorations
    this.stainX = ((byte)randomInRange(1, this.boxWidth - boxSprites[15].width));
    this.stainY = ((byte)randomInRange(1, this.boxHeight - boxSprites[15].height));
    this.scratchX = ((byte)randomInRange(1, this.boxWidth - boxSprites[16].width));
    this.scratchY = ((byte)randomInRange(1, this.boxHeight - boxSprites[16].height));
    this.crackX = ((byte)randomInRange(1, this.boxWidth - boxSprites[18].width));
    this.crackY = ((byte)randomInRange(1, this.boxHeight - boxSprites[18].height));
    this.spotX = ((byte)randomInRange(1, this.boxWidth - boxSprites[13].width));
    this.spotY = ((byte)randomInRange(1, this.boxHeight - boxSprites[13].height));
    this.markX = ((byte)randomInRange(1, this.boxWidth - boxSprites[14].width));
    this.markY = ((byte)randomInRange(1, this.boxHeight - boxSprites[14].height));

    // By this point messageButtons already equals buttons and messageLines is set, so the state
    // stays unchanged only when its top bit is set and the buttons are okButtons. That is the same
    // case as the merge above.
    if (((this.state & 0x80000000) != -2147483648) || (buttons != this.messageButtons) || (this.messageButtons != okButtons) || (this.messageLines == null))
      low(nextState);
  }

  private void buildMenuLines(int nextState)
  {
    if (((nextState & 0x600000) | 0x40000000) == 1077936128) {
      menuItems = new String[7];
      System.arraycopy(mainMenuItems, 0, menuItems, 0, 7);

    }
    else if (((nextState & 0x600000) | 0x40000000) == 1075838976) {
      // A fresh array is built, so the suffix added to menuItems[0] leaves gameMenuItems
      // unchanged.
      menuItems = new String[gameMenuItems.length];
      if (soundAvailable) {
        // Slot 4 is set before the copy so the menu shows the current music label.
        gameMenuItems[4] = musicLabel;
      }
      System.arraycopy(gameMenuItems, 0, menuItems, 0, menuItems.length);

      // The suffix on the first entry depends on the current state's low bits. States not listed
      // leave it bare.
      if ((this.state & 0xFF) == 4)
      {
        menuItems[0] = (new StringBuffer().append(menuItems[0]).append(' ').append(getString(252, false)).toString());
      } else if ((this.state & 0xFFFF) == 2058)
      {
        menuItems[0] = (new StringBuffer().append(menuItems[0]).append(' ').append(getString(255, false)).toString());
      } else if ((this.state & 0xFFFF) == 266)
      {
        menuItems[0] = (new StringBuffer().append(menuItems[0]).append(' ').append(getString(257, false)).toString());
      } else if ((this.state & 0xFFFF) == 522)
      {
        menuItems[0] = (new StringBuffer().append(menuItems[0]).append(' ').append(getString(256, false)).toString());
      } else if ((this.state & 0xFFFF) == 778)
      {
        menuItems[0] = (new StringBuffer().append(menuItems[0]).append(' ').append(getString(57, false)).toString());
      } else if (((this.state & 0xFFFF) == 1034) && (selectedTradeTab == 0))
      {
        menuItems[0] = (new StringBuffer().append(menuItems[0]).append(' ').append(getString(60, false)).toString());
      } else if (((this.state & 0xFFFF) == 1034) && (selectedTradeTab == 1))
      {
        menuItems[0] = (new StringBuffer().append(menuItems[0]).append(' ').append(getString(61, false)).toString());
      } else if (((this.state & 0xFFFF) == 1034) && (selectedTradeTab == 2))
      {
        menuItems[0] = (new StringBuffer().append(menuItems[0]).append(' ').append(getString(62, false)).toString());
      } else if ((this.state & 0xFFFF) == 1290)
      {
        menuItems[0] = (new StringBuffer().append(menuItems[0]).append(' ').append(getString(253, false)).toString());
      } else if ((this.state & 0xFFFF) == 1546)
      {
        menuItems[0] = (new StringBuffer().append(menuItems[0]).append(' ').append(getString(254, false)).toString());
      } else if ((this.state & 0xFFFF) == 1802)
      {
        menuItems[0] = (new StringBuffer().append(menuItems[0]).append(' ').append(getString(44, false)).toString());
      } else if ((this.state & 0xFFFF) == 9)
      {
        menuItems[0] = (new StringBuffer().append(menuItems[0]).append(' ').append(getString(322, false)).toString());
      } else if ((this.state & 0xFFFF) == 5)
      {
        menuItems[0] = (new StringBuffer().append(menuItems[0]).append(' ').append(getString(258, false)).toString());
      }

    }

    // The grid size is recorded before make8 is called.
    this.savedGridRows = this.gridRows;
    this.savedGridColumns = this.gridColumns;
    this.menuItemCount = ((byte)menuItems.length);

    // Rows are capped at maxMenuRows, plus one.
    make8(Math.min(this.menuItemCount, maxMenuRows) + 1, 1);

    low(nextState);
  }

  private void refreshMenu()
  {
    make8(Math.min(this.menuItemCount, maxMenuRows) + 1, 1);

    low(this.savedState);
  }
}

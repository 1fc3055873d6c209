/*
 * Drives the tavern of port 4 (screen 522) through its news, mission and officer rows by key
 * presses, and checks gold, mission fields, officer arrays and dialog texts. toTavern starts a new
 * game and walks into the tavern. arrive goes out to the map and selects the own port again, so
 * the game's arrival work runs, which is where mission stages and rewards are settled. event and
 * offer write port events and a mission offer straight into the game's arrays, and raw with flat
 * builds the expected sentences from text sections. Day turns are forced by setting currentTime
 * 300 units before the end of a day.
 */
package trader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static trader.GameHarness.answer;
import static trader.GameHarness.dialogOpen;
import static trader.GameHarness.get;
import static trader.GameHarness.getInt;
import static trader.GameHarness.holdDay;
import static trader.GameHarness.message;
import static trader.GameHarness.press;
import static trader.GameHarness.screenKind;
import static trader.GameHarness.set;
import static trader.GameHarness.showing;
import static trader.GameHarness.waitUntil;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tavern (522) of port 4: news, missions (offer and arrival) and officers. */
public class TavernTest {
    /**
     * The start port, and a second port used as a mission target that the ship never has to reach.
     */
    private static final int PORT = 4, FAR = 10;
    /**
     * Game-time length of one day: day numbers are currentTime / DAY + 1, so time 30000 is day 2.
     */
    private static final long DAY = 20000L;

    @BeforeClass
    public static void startGame() {
        GameHarness.start();
    }

    @After
    public void noExceptions() {
        GameHarness.assertNoErrors();
    }

    /** A new game (a fresh one when a game ran before), into port 4 and its tavern. */
    private static void toTavern() {
        // Screen kind 2 is the title; any other screen means a game is running and must be
        // restarted before newGame.
        if (screenKind() != 2) {
            GameHarness.restart();
        }
        GameHarness.newGame(false);
        press("fire");
        waitUntil(() -> getInt("screenId") == 9, 5000, "the port view");
        holdDay();
        // Two right presses reach building index 2, the tavern.
        press("right", 2);
        press("fire");
        assertEquals(522, getInt("screenId"));
    }

    /** From the tavern or the port view: out to the map, then select on the own port to arrive again. */
    private static void arrive() {
        // At most three backs, tavern to port view to map; the loop stops as soon as the map
        // (0x1000004) is up.
        for (int i = 0; i < 3 && getInt("screenId") != 0x1000004; i++) {
            press("softLeft");
        }
        waitUntil(() -> getInt("screenId") == 0x1000004, 3000, "the map");
        holdDay();
        // The cursor still rests on port 4, so select sails there at once and arrives.
        press("fire");
        // Arrival ends either in a dialog, when a mission or event has news, or in the plain port
        // view.
        waitUntil(() -> dialogOpen() || screenKind() == 9, 5000, "the arrival");
    }

    /** Text section n as the game joins it into messages, with its spaces and line breaks. */
    private static String raw(int n) {
        return (String) GameHarness.call("getString", n, false);
    }

    private static String flat(String s) {
        // Collapses runs of whitespace, so a message and a text section compare equal whatever
        // line breaks either holds.
        return s.replaceAll("\\s+", " ").trim();
    }

    private static String port(int p) {
        return ((String[]) get("portNames"))[p];
    }

    /**
     * Turns on an event at port p with its parameter equal to its type; 17, 33 and 49 are the
     * plague, pirate and fleet cases the news test checks.
     */
    private static void event(int p, int type) {
        ((boolean[]) get("portEventActive"))[p] = true;
        ((byte[]) get("portEventTypes"))[p] = (byte) type;
        ((short[]) get("portEventParams"))[p] = (short) type;
    }

    /** The port's mission offer, as enterPort leaves it. */
    private static void offer(int type, int to, int reward, int days) {
        set("missionType", type);
        set("missionFrom", PORT);
        set("missionTo", to);
        set("missionReward", reward);
        set("missionDays", days);
    }

    @Test
    public void newsListsThePortEventsForOneGold() {
        toTavern();
        event(8, 17);
        event(9, 33);
        event(7, 49);
        int cash = getInt("gold");
        press("fire");
        // The expected sentences for a closed port, a pirate sighting and an occupied port, each
        // joined from its text sections around the port name.
        String closed = flat(raw(143) + ' ' + port(8) + raw(152) + raw(159));
        String pirates = flat(raw(153) + ' ' + port(9) + raw(154));
        String occupied = flat(raw(143) + ' ' + port(7) + raw(155) + raw(156) + '.' + raw(159));
        assertTrue(message(), showing(166) && message().contains(closed) && message().contains(pirates)
                && message().contains(occupied));
        // The news costs one gold.
        assertEquals(cash - 1, getInt("gold"));
        String log = (String) get("newsText");
        // The log opens with the date of day one and holds the same sentences.
        assertTrue(log, log.startsWith("01.01.1512\n") && flat(log).contains(closed) && flat(log).contains(pirates));
        // the occupied port's sentence ends, and "no entry" stands on its own line
        assertTrue(log, log.contains(raw(156) + ".\n" + flat(raw(159)) + "\n"));
        answer("fire");
        assertEquals(522, getInt("screenId"));

        // the info menu's second row shows the news log
        press("softRight");
        // softRight opens the info menu, and down then fire on its second row show text 247 with
        // the logged news.
        press("down");
        press("fire");
        assertTrue(message(), showing(247) && message().contains(closed));
    }

    @Test
    public void newsAndTavernRefusals() {
        toTavern();
        // no port event: 165, and the log is emptied
        press("fire");
        // With no event anywhere the answer is text 165, and the news log is cleared to empty.
        assertTrue(message(), showing(165));
        assertEquals("", get("newsText"));
        answer("fire");
        // no cash: 164 and nothing charged
        event(8, 17);
        set("gold", 0);
        // With an event but no cash the answer is text 164; gold stays at 0 and the log stays
        // empty.
        press("fire");
        assertTrue(message(), showing(164));
        assertEquals(0, getInt("gold"));
        assertEquals("", get("newsText"));
        answer("fire");

        // an overdue loan here: the tavern is refused with 75
        press("softLeft");
        ((int[]) get("loans"))[PORT] = 1000;
        ((long[]) get("loanStartTimes"))[((byte[]) get("portRegions"))[PORT]] = (Long) get("currentTime") - 21 * DAY;
        // The loan's regional start time lies 21 days back, past 20 days, so fire on the tavern
        // gives text 75 and the view stays on the port, 9.
        press("fire");
        assertTrue(message(), showing(75));
        answer("fire");
        assertEquals(9, getInt("screenId"));
    }

    @Test
    public void courierMissionPaysAtItsTarget() {
        toTavern();
        offer(33, FAR, 2500, 8);
        // Down moves to the mission row.
        press("down");
        press("fire");
        // The offer text names the target, the 8 days and the 2500 reward.
        assertTrue(message(), showing(193) && message().contains(port(FAR)) && message().contains("8")
                && message().contains("2500"));
        answer("fire");
        assertTrue((Boolean) get("missionActive"));
        // The start day is today's number, currentTime / DAY plus one.
        assertEquals((Long) get("currentTime") / DAY + 1, getInt("missionStartDay"));
        assertTrue(flat((String) get("missionText")).contains(port(FAR)));

        // the target (moved here to save the voyage) pays the reward on arrival
        set("missionTo", PORT);
        int cash = getInt("gold");
        // Arriving at the target pays the reward with text 208 and clears the mission, setting its
        // type back to -1.
        arrive();
        assertTrue(message(), showing(208) && message().contains("2500"));
        assertEquals(cash + 2500, getInt("gold"));
        assertFalse((Boolean) get("missionActive"));
        assertEquals(-1, getInt("missionType"));
    }

    @Test
    public void missionOffersAndExpiry() {
        toTavern();
        press("down");
        // no offer: 195
        set("missionType", -1);
        // With no offer here the answer is text 195.
        press("fire");
        assertTrue(message(), showing(195));
        answer("fire");
        // an offer declined: nothing starts
        offer(49, FAR, 6000, 20);
        press("fire");
        // Texts 203 and 207 make up this offer's question; right then picks No.
        assertTrue(message(), showing(203) && showing(207));
        answer("right");
        press("fire");
        assertFalse((Boolean) get("missionActive"));
        assertEquals("", get("missionText"));
        // accepted: a second offer is refused with 197
        press("fire");
        // Fire, then Yes, accepts the same offer. A second fire while it runs is refused with text
        // 197.
        answer("fire");
        assertTrue((Boolean) get("missionActive"));
        press("fire");
        assertTrue(message(), showing(197));
        answer("fire");

        // past its days it expires with 198
        set("missionStartDay", 1 - 20);
        set("currentTime", (Long) get("currentTime") / DAY * DAY + DAY - 300);
        // Started on day -19 with 20 days, the mission is over once the day turns. Time is set 300
        // before the end of the current day so the turn comes within the wait, and the expiry
        // dialog shows text 198.
        waitUntil(() -> dialogOpen() && !(Boolean) get("missionActive"), 5000, "the expiry");
        assertTrue(message(), showing(198));
    }

    @Test
    public void missionTypesProgressOnArrival() {
        toTavern();
        short[] cargo = (short[]) get("cargo");
        short[] stats = (short[]) get("playerStats");
        // delivery: the goods aboard are handed over and paid at this port's price
        offer(17, PORT, 3000, 50);
        set("missionGood", 0);
        set("missionAmount", 30);
        set("missionStartDay", 1);
        set("missionActive", true);
        cargo[0] = 20;
        // Slot 10 holds the load and grows with the cargo.
        stats[10] += 20;
        int cash = getInt("gold");
        // Good 0 with 30 wanted and 20 aboard: arrival hands over all 20 and pays them at port 4's
        // price, leaving 10 owed.
        arrive();
        // The price is read after arrival, since arrival reprices the market.
        int price = ((short[]) get("marketPrices"))[PORT * 12];
        assertTrue(message(), showing(213) && showing(210) && message().contains(":" + price * 20));
        assertEquals(cash + price * 20, getInt("gold"));
        assertEquals(10, getInt("missionAmount"));
        assertEquals(0, cargo[0]);
        answer("fire");
        cargo[0] = 15;
        stats[10] += 15;
        cash = getInt("gold");
        arrive();
        // The next 15 units cover only the last 10. Those 10 are paid at the price, plus the 3000
        // reward, with text 211, and 5 stay aboard.
        assertTrue(message(), showing(211) && message().contains(":" + price * 10));
        assertEquals(cash + price * 10 + 3000, getInt("gold"));
        assertEquals(5, cargo[0]);
        assertFalse((Boolean) get("missionActive"));
        answer("fire");

        // round trip: the target, then back at the origin for the reward
        offer(49, PORT, 6000, 50);
        set("missionActive", true);
        // Round trip with port 4 as target: the first arrival only marks the stage done, with text
        // 214.
        arrive();
        assertTrue(message(), showing(214));
        assertTrue((Boolean) get("missionStageDone"));
        answer("fire");
        set("missionTo", FAR);
        cash = getInt("gold");
        // With the target moved away, port 4 is now only the origin, and arriving there with the
        // stage done pays 6000 with text 208.
        arrive();
        assertTrue(message(), showing(208) && message().contains("6000"));
        assertEquals(cash + 6000, getInt("gold"));
        answer("fire");

        // pirate hunt: a battle at the target; after a victory, the reward
        offer(2, PORT, 4500, 50);
        set("missionActive", true);
        set("missionStageDone", false);
        arrive();
        // Arrival at the hunt's target offers a battle (screen kind 5) with texts 153 and 167; No
        // returns to the map.
        assertEquals(5, screenKind());
        assertTrue(message(), showing(153) && showing(167));
        answer("right");
        press("fire");
        waitUntil(() -> getInt("screenId") == 0x1000004, 3000, "the map");
        set("missionStageDone", true);
        cash = getInt("gold");
        // With the stage marked done, as a victory leaves it, arrival pays 4500 with text 211 and
        // ends the mission.
        arrive();
        assertTrue(message(), showing(211) && message().contains("4500"));
        assertEquals(cash + 4500, getInt("gold"));
        assertFalse((Boolean) get("missionActive"));
    }

    @Test
    public void officersAreHiredInTheirCategory() {
        toTavern();
        press("down", 2);
        press("fire");
        // Officer list, screen 778; down and fire open category 1 at screen 1034.
        assertEquals(778, getInt("screenId"));
        press("down");
        press("fire");
        assertEquals(1034, getInt("screenId"));
        assertEquals(1, getInt("officerType"));
        press("down");
        byte[] rates = (byte[]) get("candidateBonuses");
        short[] salaries = (short[]) get("candidateWages");
        byte[] hired = (byte[]) get("officerBonuses");
        short[] costs = (short[]) get("officerWages");
        // The candidate slot under the cursor after one down press in category 1: port 4 times 9,
        // plus 3, plus 1, which is 40.
        int slot = PORT * 9 + 3 + 1;
        int rate = rates[slot], salary = salaries[slot], oldRate = hired[1], oldSalary = costs[1];
        int cash = getInt("gold");
        press("fire");
        // Hiring swaps the two: the candidate's bonus and wage move to officer 1, the slot takes
        // the old officer's values, and the gold is untouched.
        assertEquals(rate, hired[1]);
        assertEquals(salary, costs[1]);
        assertEquals(oldRate, rates[slot]);
        assertEquals(oldSalary, salaries[slot]);
        assertEquals(cash, getInt("gold"));
        // the gunner's bonus raises the cannon damage
        short[] stats = (short[]) get("playerStats");
        // Integer steps: with cannons, hull and stats[11] fixed, a higher bonus lifts the result
        // in proportion to 100 + bonus.
        assertEquals(1 + stats[7] * stats[12] * (100 + rate) / 100 / stats[11],
                GameHarness.call("computeShotDamage", (Object) stats));

        // the salaries are paid with the upkeep each day
        int daily = stats[9] + costs[0] + costs[1] + costs[2];
        set("currentTime", (Long) get("currentTime") / DAY * DAY + DAY - 300);
        // The day turns 300 units later, and the gold drops by stat 9 plus the three officer
        // wages.
        waitUntil(() -> getInt("gold") != cash, 5000, "the next day");
        assertEquals(cash - daily, getInt("gold"));

        // Two backs return through the officer list to the tavern.
        press("softLeft");
        assertEquals(778, getInt("screenId"));
        press("softLeft");
        assertEquals(522, getInt("screenId"));
    }
}

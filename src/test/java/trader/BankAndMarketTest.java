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

/** The bank (2058) and the goods market (266) of port 4, reached from a new game. */
public class BankAndMarketTest {
    /**
     * Port 4's bank and market cells are the ones every test reads and changes.
     */
    private static final int PORT = 4;
    /**
     * One game day on the game clock; loan start times are kept in whole days of it.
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

    /** A new game (a fresh one when a game ran before), select on the own port: the port view. */
    private static void toPort() {
        // Any screen kind but 2 restarts first, so money and tables changed by an earlier test do
        // not carry over.
        if (screenKind() != 2) {
            GameHarness.restart();
        }
        GameHarness.newGame(false);
        press("fire");
        waitUntil(() -> getInt("screenId") == 9, 5000, "the port view");
        holdDay();
    }

    private static int screen() {
        return getInt("screenId");
    }

    private static int[] ints(String name) {
        return (int[]) get(name);
    }

    private static short[] shorts(String name) {
        return (short[]) get(name);
    }

    private static int region() {
        return ((byte[]) get("portRegions"))[PORT];
    }

    /** Another port of port 4's region. */
    private static int neighbour() {
        byte[] regions = (byte[]) get("portRegions");
        int p = 0;
        // The loop has no bound. It needs another port in port 4's region, or it runs off the
        // array with an ArrayIndexOutOfBoundsException.
        while (p == PORT || regions[p] != regions[PORT]) {
            p++;
        }
        return p;
    }

    private static int rate() {
        // Rates are kept per region, so this is looked up through port 4's region, not the port.
        return ((byte[]) get("interestRates"))[region()];
    }

    @Test
    public void bankDepositAndWithdraw() {
        toPort();
        int cash = getInt("gold");
        press("fire");
        assertEquals(2058, screen());
        press("down");
        press("fire");
        assertEquals(0x0400080A, screen());
        // Two steps of 1000 make the 2000 that the question has to show.
        press("right", 2);
        press("fire");
        assertTrue(message(), showing(51) && message().contains("2000"));
        answer("fire");
        assertEquals(2058, screen());
        assertEquals(cash - 2000, getInt("gold"));
        assertEquals(2000, ints("deposits")[PORT]);

        press("up");
        press("fire");
        assertEquals(0x0800080A, screen());
        press("right");
        press("fire");
        assertTrue(message(), showing(52) && message().contains("1000"));
        answer("fire");
        assertEquals(2058, screen());
        assertEquals(cash - 1000, getInt("gold"));
        assertEquals(1000, ints("deposits")[PORT]);
        // After a confirmed deposit or withdrawal, no row keeps an amount.
        assertEquals(0, ints("bankAmounts")[0] + ints("bankAmounts")[1] + ints("bankAmounts")[2]);
    }

    @Test
    public void bankLoanAndRepay() {
        toPort();
        int cash = getInt("gold");
        long now = (Long) get("currentTime");
        press("fire");
        press("down", 2);
        press("fire");
        assertEquals(0x1000080A, screen());
        press("right", 3);
        press("fire");
        assertTrue(message(), showing(53) && message().contains("3000") && message().contains(rate() + "%"));
        answer("fire");
        assertEquals(2058, screen());
        assertEquals(cash + 3000, getInt("gold"));
        assertEquals(3000, ints("loans")[PORT]);
        // The start is rounded up to the next day. For example, now = 30500 gives (1 + 1) * 20000
        // = 40000.
        assertEquals((now / DAY + 1) * DAY, ((long[]) get("loanStartTimes"))[region()]);
        // the third row now repays the loan with its interest
        int due = 3000 + 3000 * rate() / 100;
        assertEquals(due, ints("bankAmounts")[2]);

        holdDay();
        press("fire");
        assertTrue(message(), showing(54));
        answer("fire");
        assertEquals(2058, screen());
        assertEquals(cash + 3000 - due, getInt("gold"));
        assertEquals(0, ints("loans")[PORT]);
        // A start time of 0 is what the other tests set when the region has no running loan.
        assertEquals(0L, ((long[]) get("loanStartTimes"))[region()]);
    }

    @Test
    public void bankAmountsStayWithinTheirLimits() {
        toPort();
        set("gold", 1500);
        press("fire");
        // a zero amount returns to the rows without a question
        press("down");
        // The first select opens the deposit row; the second confirms an amount still at 0.
        press("fire");
        press("fire");
        assertEquals(2058, screen());
        // a deposit goes up to the cash, in steps of 1000
        press("fire");
        // Three steps would make 3000, but 1500 cash caps it. One step back then lands on 500, so
        // steps count from the capped value.
        press("right", 3);
        assertEquals(1500, ints("bankAmounts")[1]);
        press("left");
        assertEquals(500, ints("bankAmounts")[1]);
        press("softLeft");
        assertEquals(2058, screen());

        // a withdrawal goes up to this port's deposit; another port's deposit does not count
        ints("deposits")[PORT] = 2500;
        ints("deposits")[neighbour()] = 8000;
        press("up");
        press("fire");
        // Four steps would make 4000. The cap is the 2500 here, although the neighbour holds 8000.
        press("right", 4);
        assertEquals(2500, ints("bankAmounts")[0]);
        press("softLeft");

        // a loan goes up to the ship's value plus 3/4 of all deposits, times the rank's share (50 %)
        int limit = ((Integer) GameHarness.call("computeShipValue") + (2500 + 8000) * 3 / 4) * 50 / 100;
        press("down", 2);
        press("fire");
        // Two steps more than the limit needs, so the amount has to stop at the limit and not at a
        // multiple of 1000.
        press("right", limit / 1000 + 2);
        assertEquals(limit, ints("bankAmounts")[2]);
        press("softLeft");
        assertEquals(2058, screen());
    }

    @Test
    public void bankLoanRules() {
        toPort();
        long now = (Long) get("currentTime");
        long[] starts = (long[]) get("loanStartTimes");
        // a running loan elsewhere in the region: select on "take loan" does nothing
        ints("loans")[neighbour()] = 1000;
        // The start time is per region, so the neighbour's loan blocks a new one here.
        starts[region()] = now;
        press("fire");
        press("down", 2);
        press("fire");
        assertEquals(2058, screen());
        assertFalse(dialogOpen());
        press("softLeft");
        ints("loans")[neighbour()] = 0;

        // a loan here past 20 days: 2 periods at twice the rate; too little cash shows 10
        ints("loans")[PORT] = 1000;
        // 21 days is past 20. At a rate of 10 the amount due is 1000 + 1000 * 10 * 4 / 100 = 1400.
        starts[region()] = now - 21 * DAY;
        set("gold", 100);
        press("fire");
        assertEquals(1000 + 1000 * rate() * 2 * 2 / 100, ints("bankAmounts")[2]);
        press("down", 2);
        press("fire");
        assertTrue(message(), showing(10));
        answer("fire");
        assertEquals(2058, screen());
        assertEquals(100, getInt("gold"));
        assertEquals(1000, ints("loans")[PORT]);
        press("softLeft");

        // a reminder on day 19 of the loan: due tomorrow (the clock jumps to day 25, then 26)
        starts[region()] = 7 * DAY;
        set("currentTime", 25 * DAY - 300);
        waitUntil(GameHarness::dialogOpen, 5000, "the reminder");
        assertTrue(message(), showing(26) && showing(28) && message().contains(((String[]) get("portNames"))[PORT]));
        answer("fire");
        ints("loans")[PORT] = 0;
        starts[region()] = 0;

        // deposits earn 5 % when the month turns
        ints("deposits")[PORT] = 1000;
        set("currentTime", 31 * DAY - 500);
        // Stops on either the new month with a changed deposit or an open dialog; the assertion
        // below then shows which.
        waitUntil(() -> !"01".equals(get("monthCode")) && ints("deposits")[PORT] != 1000 || dialogOpen(), 5000,
                "the new month");
        // 5 % of 1000 is 50.
        assertEquals(1050, ints("deposits")[PORT]);
    }

    @Test
    public void marketBuysAndSellsOneUnit() {
        toPort();
        press("right");
        press("fire");
        assertEquals(266, screen());
        press("down");
        int good = getInt("listIndex");
        assertEquals(1, good);
        // Market arrays hold 12 goods per port: port 4, good 1 is cell 49.
        int cell = PORT * 12 + good;
        holdDay();
        int cash = getInt("gold");
        int stock = shorts("marketStock")[cell];
        int price = shorts("marketPrices")[cell];
        int load = shorts("playerStats")[10];
        press("right");
        assertEquals(stock - 1, shorts("marketStock")[cell]);
        assertEquals(1, shorts("cargo")[good]);
        assertEquals(load + 1, shorts("playerStats")[10]);
        assertEquals(cash - price, getInt("gold"));

        // The sale uses the price after the buy has moved it, at 95 %. A new price of 200 pays
        // 190.
        int newPrice = shorts("marketPrices")[cell];
        press("left");
        assertEquals(stock, shorts("marketStock")[cell]);
        assertEquals(0, shorts("cargo")[good]);
        assertEquals(load, shorts("playerStats")[10]);
        assertEquals(cash - price + newPrice * 95 / 100, getInt("gold"));

        press("softLeft");
        assertEquals(9, screen());
    }

    @Test
    public void marketPricesAndRefusals() {
        toPort();
        press("right");
        press("fire");
        int good = 0;
        int cell = PORT * 12 + good;
        short[] stock = shorts("marketStock");
        short[] stats = shorts("playerStats");
        short base = shorts("goodBasePrices")[good];
        int factor = shorts("priceFactors")[cell];
        // selling without the good aboard does nothing, but the price follows the stock
        stock[cell] = 140;
        int cash = getInt("gold");
        press("left");
        assertEquals(140, stock[cell]);
        assertEquals(cash, getInt("gold"));
        // With base 100 and factor 510: (100 + 100 * 10 / 500) * 510 / 510 = 102.
        int expected = (base + base * (150 - 140) / 500) * factor / 510;
        assertEquals(Math.max(base / 2, Math.min(2 * base, expected)), shorts("marketPrices")[cell]);
        // the price stays within half to twice the base price
        stock[cell] = 450;
        press("left");
        assertTrue(shorts("marketPrices")[cell] >= base / 2);
        stock[cell] = 0;
        press("left");
        assertTrue(shorts("marketPrices")[cell] <= base * 2);

        // no stock: no sale
        press("right");
        assertEquals(0, stock[cell]);
        assertEquals(cash, getInt("gold"));
        // a full hold: no sale
        stock[cell] = 100;
        short load = stats[10];
        // A load equal to stats[0] fills the hold. It is restored at once, so the later buy is not
        // refused.
        stats[10] = stats[0];
        press("right");
        assertEquals(100, stock[cell]);
        stats[10] = load;
        // cash equal to the price buys one
        set("gold", (int) shorts("marketPrices")[cell]);
        press("right");
        assertEquals(99, stock[cell]);
        assertEquals(0, getInt("gold"));
        assertEquals(1, shorts("cargo")[good]);
        set("gold", 5000);

        // an overdue loan here: the market shows 75 and buys nothing, but selling still works
        press("softLeft");
        ints("loans")[PORT] = 1000;
        ((long[]) get("loanStartTimes"))[region()] = (Long) get("currentTime") - 21 * DAY;
        press("fire");
        assertTrue(message(), showing(75));
        answer("fire");
        assertEquals(266, screen());
        press("right");
        assertEquals(1, shorts("cargo")[good]);
        press("left");
        assertEquals(0, shorts("cargo")[good]);
    }
}

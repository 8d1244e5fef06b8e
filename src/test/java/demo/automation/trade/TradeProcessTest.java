/*
 * Runs TradeProcess against FakeKite, a KiteConnect subclass that keeps orders and prices in
 * memory, and checks what the loop places and modifies. Each test rebuilds the static form with
 * fixed values, clears TriggerOrder's remembered order, and starts the loop on its own thread. It
 * then waits through ticks, counted by getLTP calls, or through await polling. Because state
 * crosses threads, the fake's methods and the test's reads of its counters synchronize on the
 * fake.
 */
package demo.automation.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerodhatech.kiteconnect.KiteConnect;
import com.zerodhatech.kiteconnect.kitehttp.exceptions.KiteException;
import com.zerodhatech.models.LTPQuote;
import com.zerodhatech.models.Order;
import com.zerodhatech.models.OrderParams;

import demo.automation.trade.actions.TriggerOrder;
import demo.automation.trade.model.OpenOrderDetails;
import demo.automation.trade.model.TradeEntries;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TradeProcessTest {

	/**
	 * Kite answered in memory: each order's latest state, oldest first, and the last prices. The
	 * next call of each name in failOnce fails as the API does when it is unavailable.
	 */
	static class FakeKite extends KiteConnect {
		List<Order> book = new ArrayList<>();
		List<OrderParams> placed = new ArrayList<>(), modified = new ArrayList<>();
		Map<String, LTPQuote> ltps = new HashMap<>();
		List<String> failOnce = new ArrayList<>();
		int ltpCalls;

		FakeKite() {
			super("key");
		}

		/**
		 * Ids count up from 1 in the order orders are added, so the fourth order added gets id 4,
		 * as readsOpenAndRejectedOrdersOfTheSymbolOnly expects.
		 */
		synchronized Order add(String side, String status, double trigger) {
			Order order = new Order();
			order.orderId = String.valueOf(book.size() + 1);
			order.exchange = "NSE";
			order.tradingSymbol = "INFY";
			order.product = "CNC";
			order.quantity = "10";
			order.transactionType = side;
			order.status = status;
			order.triggerPrice = String.valueOf(trigger);
			order.averagePrice = "0"; // as Kite gives it before a fill
			book.add(order);
			return order;
		}

		synchronized void fill(Order order, double averagePrice) {
			order.status = "COMPLETE";
			order.averagePrice = String.valueOf(averagePrice);
		}

		void ltp(String instrument, double price) {
			LTPQuote quote = new LTPQuote();
			quote.lastPrice = price;
			ltps.put(instrument, quote);
		}

		void answer(String call) throws KiteException {
			// remove drops a single occurrence, so a name added once fails exactly one call and
			// the next call of that name succeeds.
			if (failOnce.remove(call)) {
				throw new KiteException("Service unavailable", 503);
			}
		}

		@Override
		public synchronized List<Order> getOrders() throws KiteException {
			answer("getOrders");
			// A copy, so the loop can iterate it while the test thread adds or fills orders.
			return new ArrayList<>(book);
		}

		@Override
		public synchronized List<Order> getOrderHistory(String orderId) {
			return book.stream().filter(o -> o.orderId.equals(orderId)).collect(Collectors.toList());
		}

		@Override
		public synchronized Order placeOrder(OrderParams params, String variety) throws KiteException {
			answer("placeOrder");
			placed.add(params);
			return add(params.transactionType, "TRIGGER PENDING", params.triggerPrice);
		}

		@Override
		public synchronized Order modifyOrder(String orderId, OrderParams params, String variety) throws KiteException {
			answer("modifyOrder");
			modified.add(params);
			Order order = getOrderHistory(orderId).get(0);
			order.triggerPrice = String.valueOf(params.triggerPrice);
			return order;
		}

		@Override
		public synchronized Map<String, LTPQuote> getLTP(String[] instruments) {
			ltpCalls++;
			// The same map each time, so ltp calls made after the loop started show up on its next
			// tick.
			return ltps;
		}
	}

	FakeKite kite;
	TradeProcess process;
	Thread thread;

	@BeforeAll
	static void startFx() {
		// Starts the JavaFX toolkit once for the class so the form's controls can be created; a
		// second startup in the same JVM would throw.
		Platform.startup(() -> {
		});
	}

	@BeforeEach
	void form() throws ReflectiveOperationException {
		// as in a new program, no order has been found yet
		Field found = TriggerOrder.class.getDeclaredField("openOrder");
		found.setAccessible(true);
		found.set(null, null);
		kite = new FakeKite();
		TradeHome.isMock = false;
		// Reassigns the static controls, so every test starts from these values: quantity 10,
		// executed offset 2, round 5, modify X 1 and Y 2, with everything else empty or on its
		// default radio button.
		new TradeHome().buildForm(kite);
		TradeHome.stockNameTxt.setText("NSE:INFY");
		TradeHome.quantityTxt.setText("10");
		TradeHome.execPriceTxt.setText("2");
		TradeHome.roundTxt.setText("5");
		TradeHome.modifyTxtX.setText("1");
		TradeHome.modifyTxtY.setText("2");
	}

	@AfterEach
	void stop() throws InterruptedException {
		TradeHome.isMock = false;
		if (process != null) {
			process.pause();
			// Waits up to 10 seconds so that a loop still running cannot write into the next
			// test's freshly built form.
			thread.join(10000);
		}
	}

	void start() {
		process = new TradeProcess(kite);
		thread = new Thread(process);
		thread.start();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 150 times, 100 ms apart, so a condition gets about 15 seconds before the
		// assertion fails the test.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	// waits until the loop has finished n more ticks
	void ticks(int n) throws InterruptedException {
		int target;
		synchronized (kite) {
			// One call more than n, so a tick already under way when the count is read does not
			// count as one of the n.
			target = kite.ltpCalls + n + 1;
		}
		await(() -> {
			synchronized (kite) {
				return kite.ltpCalls >= target;
			}
		});
	}

	// starts the loop on an open order of firstSide, lets two ticks find it and fills it at 1234.3
	void startAndFill(String firstSide, double ltp) throws InterruptedException {
		Order first = kite.add(firstSide, "TRIGGER PENDING", 1230);
		kite.ltp("NSE:INFY", ltp);
		start();
		ticks(2);
		// The fill at 1234.3 makes order 1 COMPLETE, and the loop answers it with the single
		// placement awaited below.
		kite.fill(first, 1234.3);
		await(() -> kite.placed.size() == 1);
	}

	List<String> modifications() throws InterruptedException {
		ticks(3);
		synchronized (kite) {
			return kite.modified.stream().map(p -> p.triggerPrice + "x" + p.quantity).collect(Collectors.toList());
		}
	}

	@Test
	void placesOppositeSlmOrderFromRoundedAverageWhenTrackedOrderIsFilled() throws InterruptedException {
		// a placement that fails is tried again
		kite.failOnce.add("placeOrder");
		startAndFill("SELL", 1240);
		ticks(2);
		assertEquals(1, kite.placed.size());
		OrderParams params = kite.placed.get(0);
		// An average of 1234.3, offset 2 and round 5 give the asserted trigger 1237.0 for the BUY
		// that follows a filled SELL.
		assertEquals("NSE INFY BUY SL-M CNC DAY 10 1237.0", params.exchange + " " + params.tradingsymbol + " "
				+ params.transactionType + " " + params.orderType + " " + params.product + " " + params.validity + " "
				+ params.quantity + " " + params.triggerPrice);
		assertTrue(TradeHome.statusTextArea.getText().contains("New Order:BUY|Qty=10|Price1237.0"));
	}

	@Test
	void trailsBuyTriggerDownByXWhenPriceFallsY() throws InterruptedException {
		// an order list that fails to load does not count as the tracked order gone
		kite.failOnce.add("getOrders");
		startAndFill("SELL", 1234);
		// With the last price held at 1234, the BUY trigger 1237.0 is expected to step down by X=1
		// twice and make no third step during the three ticks.
		assertEquals(List.of("1236.0x10", "1235.0x10"), modifications());
	}

	@Test
	void trailsSellTriggerUpByXWhenPriceRisesY() throws InterruptedException {
		startAndFill("BUY", 1236);
		// With a BUY filled and the price at 1236, the SELL trigger is expected to step up by X=1
		// to 1234 and 1235.
		assertEquals(List.of("1234.0x10", "1235.0x10"), modifications());
	}

	@Test
	void usesExtendedStepsForTheirCountThenNormalStepsWithExitQuantity() throws InterruptedException {
		TradeHome.extendedYesRb.setSelected(true);
		TradeHome.extendedModifyTxtX.setText("3");
		TradeHome.extendedModifyTxtY.setText("1");
		TradeHome.extendedTimesTxt.setText("1");
		TradeHome.exitYesRb.setSelected(true);
		TradeHome.exitQtyTxt.setText("5");
		// a modification that fails does not use up an extended step
		kite.failOnce.add("modifyOrder");
		startAndFill("SELL", 1230);
		// The test expects one extended step of X=3 at the full quantity, from 1237 to 1234,
		// followed by normal X=1 steps at the exit quantity of 5.
		assertEquals(List.of("1234.0x10", "1233.0x5", "1232.0x5", "1231.0x5"), modifications());
	}

	@Test
	void rejectionBeforeFirstOrderStopsTheLoop() throws InterruptedException {
		// also when none is open and none has been found
		kite.add("SELL", "REJECTED", 1510);
		stopsOnRejection();
		// Orders 2 and 3 come after the first rejection, so the second run sees an open SELL and a
		// newer rejected BUY.
		kite.add("SELL", "TRIGGER PENDING", 1230);
		kite.add("BUY", "REJECTED", 1200);
		stopsOnRejection();
	}

	void stopsOnRejection() throws InterruptedException {
		// Cleared so that the second call cannot pass on the first run's message.
		TradeHome.statusTxt.clear();
		start();
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertEquals("Order rejected! Please pause and update values", TradeHome.statusTxt.getText());
		assertTrue(TradeHome.statusTextArea.getText().contains("Order rejected at"));
		assertTrue(kite.placed.isEmpty());
	}

	@Test
	void mockModeSendsNoModification() throws InterruptedException {
		TradeHome.isMock = true;
		// mock mode tracks a fixed BUY order "orderId" at 12.50
		kite.add("BUY", "COMPLETE", 12).orderId = "orderId";
		kite.fill(kite.book.get(0), 12.3);
		kite.ltp("NSE:INFY", 10);
		start();
		await(() -> kite.placed.size() == 1);
		assertEquals(List.of(), modifications());
	}

	@Test
	void fillsLastPricesOfStockAndIndices() throws InterruptedException {
		kite.add("SELL", "TRIGGER PENDING", 1230);
		kite.ltp("NSE:INFY", 1500.5);
		kite.ltp("NSE:NIFTY 50", 24000.25);
		kite.ltp("BSE:SENSEX", 80000);
		start();
		ticks(1);
		assertEquals("1500.5 24000.25 80000.0", TradeHome.ltpTxt.getText() + " " + TradeHome.niftyTxt.getText() + " "
				+ TradeHome.sensexTxt.getText());
	}

	// rules the jobs rest on, called as the loop calls them

	@Test
	void triggerFromAverageWithoutRoundingAndFromUserPrice() {
		Order filled = kite.add("BUY", "COMPLETE", 1230);
		kite.fill(filled, 1234.3);
		OpenOrderDetails tracked = new OpenOrderDetails("NSE", "INFY", filled.orderId, "CNC", 10, "XS", "BUY",
				"COMPLETE", null, 1230);
		TriggerOrder triggerOrder = new TriggerOrder();
		// Without rounding, a BUY average of 1234.3 less offset 2 gives a SELL trigger of 1232.3,
		// compared within 1e-9 because of double arithmetic.
		assertEquals(1232.3, triggerOrder.placeStockOrder(kite, tracked, entries(false, 0), false).getPrice(), 1e-9);
		// With the user price chosen, the trigger is its value of 1500 and the round of 5 plays no
		// part.
		assertEquals(1500, triggerOrder.placeStockOrder(kite, tracked, entries(true, 5), false).getPrice());
		assertEquals("SELL", kite.placed.get(1).transactionType);
	}

	static TradeEntries entries(boolean userPrice, int round) {
		return new TradeEntries("NSE:INFY", "CNC", 10, userPrice, 1500, 2, round, false, 0, 0, 0, 1, 2, null, false, 0);
	}

	@Test
	void readsOpenAndRejectedOrdersOfTheSymbolOnly() {
		TriggerOrder triggerOrder = new TriggerOrder();
		TradeEntries tradeEntries = entries(false, 0);
		kite.add("BUY", "REJECTED", 1200);
		kite.add("SELL", "COMPLETE", 1230);
		// A REJECTED order followed by a COMPLETE one of the same symbol counts neither as open
		// nor as rejected.
		assertFalse(triggerOrder.isOrderByNameOpen(kite, tradeEntries));
		assertFalse(triggerOrder.isOrderByNameRejected(kite, tradeEntries));
		// Same symbol and an open status, but on BSE, so it is not an order of NSE:INFY.
		kite.add("SELL", "MODIFY PENDING", 1240).exchange = "BSE";
		assertFalse(triggerOrder.isOrderByNameOpen(kite, tradeEntries));
		kite.add("SELL", "PUT ORDER REQ RECEIVED", 1250);
		assertTrue(triggerOrder.isOrderByNameOpen(kite, tradeEntries));
		assertEquals("4", triggerOrder.getOpenOrderDetail(kite, "NSE:INFY").getOrderId());
	}

	@Test
	void finishedOrderIsNotModified() {
		Order filled = kite.add("BUY", "COMPLETE", 1230);
		OpenOrderDetails tracked = new OpenOrderDetails("NSE", "INFY", filled.orderId, "CNC", 10, "XS", "BUY",
				"COMPLETE", null, 1229);
		new TriggerOrder().autoModifyExistingOrder(kite, tracked, entries(false, 0), 0);
		assertTrue(kite.modified.isEmpty());
	}
}

/*
 * Wraps the Kite Connect order calls used by the polling loop for one symbol given as
 * "EXCHANGE:SYMBOL", which each method splits on the colon. Status checks scan the day's order
 * list, while placement and modification send stop-loss-market DAY orders built from a previous
 * order's details. The static openOrder field holds the last open order found and is shared by all
 * instances. When isMock is set, fixed values replace the open-order lookup and the modify call.
 * Placement, modification and the open check rethrow API errors as RuntimeException; the other
 * lookups log them and return what they have.
 */
package demo.automation.trade.actions;

import com.zerodhatech.kiteconnect.KiteConnect;
import com.zerodhatech.kiteconnect.kitehttp.exceptions.KiteException;
import com.zerodhatech.kiteconnect.utils.Constants;
import com.zerodhatech.models.Order;
import com.zerodhatech.models.OrderParams;

import demo.automation.trade.TradeHome;
import demo.automation.trade.model.OpenOrderDetails;
import demo.automation.trade.model.TradeEntries;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * Methods to perform trigger action on the user selected stock
 * 
 */
public class  TriggerOrder  extends TradeHome{
	static Logger log = Logger.getLogger(TriggerOrder.class);
	public static SimpleDateFormat exchangeDateTime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
	/**
	 * Null until an open order for the symbol is first found or mock data is set; only
	 * getOpenOrderDetail writes it, so it keeps describing an order after that order closes.
	 * placeStockOrder and autoModifyExistingOrder have a parameter of the same name and leave this
	 * field alone.
	 */
	static OpenOrderDetails openOrder;
	/**
	 * Places a stop-loss-market DAY order on the opposite side of openOrder. The latest history
	 * entry of the passed order supplies the account, status and timestamp recorded on the result.
	 * Unless a user price is set, it also supplies the base of the trigger price. An API error is
	 * thrown on, so that the caller does not take the order as placed.
	 */
	public OpenOrderDetails placeStockOrder(KiteConnect kiteConnect, OpenOrderDetails openOrder,
			TradeEntries tradeEntries, boolean firstEntry) {

		String stockName = tradeEntries.getStockName();
		// "EXCH:SYM" gives exchange EXCH and symbol SYM; a name without a colon throws
		// ArrayIndexOutOfBoundsException at index 1.
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();

		OrderParams orderParams = new OrderParams();
		orderParams.quantity = tradeEntries.getStockQuantity();
		orderParams.orderType = Constants.ORDER_TYPE_SLM;
		orderParams.tradingsymbol = name;
		orderParams.product = tradeEntries.getStockProduct();
		orderParams.exchange = exchange;
		// Opposite side of the previous order: a BUY is followed by a SELL, anything else by a
		// BUY.
		orderParams.transactionType = openOrder.getTransactionType().equalsIgnoreCase("BUY") ? Constants.TRANSACTION_TYPE_SELL : Constants.TRANSACTION_TYPE_BUY;
		orderParams.validity = Constants.VALIDITY_DAY;

		try {
			
			// The last history entry is the previous order's latest state; an empty history throws
			// IndexOutOfBoundsException, which this catch does not cover.
			List<Order> orders = kiteConnect.getOrderHistory(openOrder.getOrderId());
			double avgPrice = 0d;
			if (!(tradeEntries.isUserPrice())) {
				if(tradeEntries.getRoundValue()>0) {
					// averagePrice is a string, parsed here. With round value 5, executed value 2
					// and average 1234.6: 1234.6 / 5 = 246.92, rounded to 247, times 5 gives 1235;
					// a new BUY triggers at 1237, a new SELL at 1233.
					int roundedValue = (int) (tradeEntries.getRoundValue()
							* Math.round(Double.valueOf(orders.get(orders.size() - 1).averagePrice)/ tradeEntries.getRoundValue()));
					if (orderParams.transactionType.equalsIgnoreCase("BUY")) {
						avgPrice = roundedValue + tradeEntries.getExecutedPriceValue();
					} else {
						avgPrice = roundedValue - tradeEntries.getExecutedPriceValue();
					}
				}else {
					if (orderParams.transactionType.equalsIgnoreCase("BUY")) {
						avgPrice = Double.valueOf(orders.get(orders.size() - 1).averagePrice) + tradeEntries.getExecutedPriceValue();
					} else {
						avgPrice = Double.valueOf(orders.get(orders.size() - 1).averagePrice) - tradeEntries.getExecutedPriceValue();
					}
				}
				
			} else {
				// A user price is sent as is, with no offset or rounding.
				avgPrice = tradeEntries.getUserPriceValue();
			}
			orderParams.triggerPrice = avgPrice;
			Order order = kiteConnect.placeOrder(orderParams, Constants.VARIETY_REGULAR);
			openOrder = new OpenOrderDetails(orderParams.exchange, orderParams.tradingsymbol, order.orderId,orderParams.product,
					orderParams.quantity, orders.get(orders.size() - 1).accountId,
					orderParams.transactionType, orders.get(orders.size() - 1).status,
					orders.get(orders.size() - 1).exchangeTimestamp,orderParams.triggerPrice);
			statusTextArea.appendText("\nNew Order:"+orderParams.transactionType+"|Qty="+orderParams.quantity+"|Price"+orderParams.triggerPrice+"|Time="+orders.get(orders.size() - 1).exchangeTimestamp);
			
		} catch (JSONException | IOException | KiteException e) {
			log.error("Exception occured while placing order!" + e.getMessage() + ";" + e.getCause() + ";;" + e);
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		// Returns the new details through the reassigned parameter; the static field is not
		// updated.
		return openOrder;
	}
	
	/**
	 * Sends the price already set on openOrder by the caller as the new trigger price. In mock
	 * mode nothing is sent and openOrder comes back as given. An API error is thrown on, so that
	 * the caller does not count the modification.
	 */
	public OpenOrderDetails autoModifyExistingOrder(KiteConnect kiteConnect, OpenOrderDetails openOrder,
			TradeEntries tradeEntries, int extendedTimes ) {

		String stockName = tradeEntries.getStockName();
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();

		OrderParams orderParams = new OrderParams();
		orderParams.quantity = tradeEntries.getStockQuantity();
		orderParams.orderType = Constants.ORDER_TYPE_SLM;
		orderParams.tradingsymbol = openOrder.getStockName();
		orderParams.product = openOrder.getProduct();
		orderParams.exchange = openOrder.getExchange();
		orderParams.transactionType = openOrder.getTransactionType();
		orderParams.validity = Constants.VALIDITY_DAY;
		try {
			if(!(isMock)) {
			List<Order> orders = kiteConnect.getOrderHistory(openOrder.getOrderId());
			// Walks the history from newest to oldest and modifies on the first entry whose status
			// is not REJECTED, COMPLETE or CANCELLED, logging a line for each terminal entry
			// passed over. If every entry is terminal, nothing is sent and openOrder comes back
			// holding the caller's new price.
			for(int i=orders.size() - 1 ; i>=0; i--) {
			if(!(orders.get(i).status.equalsIgnoreCase("REJECTED") ||orders.get(i).status.equalsIgnoreCase("COMPLETE")
					||orders.get(i).status.equalsIgnoreCase("CANCELLED"))) {
				orderParams.triggerPrice = openOrder.getPrice();
				kiteConnect.modifyOrder(openOrder.getOrderId(), orderParams, Constants.VARIETY_REGULAR);
				// The recorded ID, account, status and timestamp are those of the history entry
				// that allowed the change.
				openOrder = new OpenOrderDetails(orderParams.exchange, orderParams.tradingsymbol, orders.get(i).orderId,orderParams.product,
						orderParams.quantity, orders.get(i).accountId,
						orderParams.transactionType, orders.get(i).status,
						orders.get(i).exchangeTimestamp,orderParams.triggerPrice);
				// The time shown is the newest history entry's, whichever entry was used.
				statusTextArea.appendText("\nOrder Modified:"+orderParams.transactionType+"|Qty="+orderParams.quantity+"|Price"+orderParams.triggerPrice+"|Times="+extendedTimes+"|Time="+orders.get(orders.size()-1).exchangeTimestamp);
				break;
			}else {
				log.info("Could not modify order - "+openOrder.getOrderId()+";status=="+orders.get(i).status);
				System.out.println("Could not modify order - "+openOrder.getOrderId()+";status=="+orders.get(i).status);
			}
			}}
		} catch (JSONException | IOException | KiteException e) {
			log.error("Exception occured while auto modifying existing record" + e.getMessage() + ";" + e.getCause() + ";;" + e);
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		return openOrder;
	}
	
	public OpenOrderDetails getOpenOrderDetail(KiteConnect kiteConnect, String stockName) {
		
		// In mock mode fixed details are cached for the symbol. Otherwise every order for the
		// symbol is scanned, and the last one in list order whose status appears in
		// OrderStatuses.getOpenOrderNames() is cached; with no match or a failed call, the earlier
		// cached order, possibly null, is returned.
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();
		
		if(isMock) {
			openOrder = new OpenOrderDetails(exchange, name, "orderId",
					"MIS", 1,
					"XABCD","BUY", "OPEN",
					new Date(),12.50);
		}else {
			List<String> openOrderNames = OrderStatuses.getOpenOrderNames();
			try {
				List<Order> orders = kiteConnect.getOrders();
			
			for (int i = 0; i < orders.size(); i++) {
				if (exchange.equalsIgnoreCase(orders.get(i).exchange) && name.equalsIgnoreCase(orders.get(i).tradingSymbol)){
					for (int j = 0; j < openOrderNames.size(); j++){
						if (openOrderNames.get(j).equalsIgnoreCase(orders.get(i).status)) {
							openOrder = new OpenOrderDetails(orders.get(i).exchange,
									orders.get(i).tradingSymbol, orders.get(i).orderId,
									orders.get(i).product, Integer.valueOf(orders.get(i).quantity),
									orders.get(i).accountId, orders.get(i).transactionType, orders.get(i).status,
									orders.get(i).exchangeTimestamp,Double.valueOf(orders.get(i).triggerPrice));
						}
					}
				}
			}
		
		} catch (JSONException | IOException | KiteException e){
			log.error("Exception occured while getting open record"+e.getMessage()+";"+e.getCause()+";;"+ e);
			e.printStackTrace();
		} 
		}
		return openOrder;
	}


	// get order rejected details
	public static boolean isOrderRejected(KiteConnect kiteConnect, String stockName) {
		// True if any order of the day for the symbol is REJECTED, however old; an API error gives
		// false.
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();
		boolean isRejected = false;

		try {
			
			List<Order> orders = kiteConnect.getOrders();
			for (int i = 0; i < orders.size(); i++) {
				if (exchange.equalsIgnoreCase(orders.get(i).exchange) && name.equalsIgnoreCase(orders.get(i).tradingSymbol)
						) {
					if ("REJECTED".equalsIgnoreCase(orders.get(i).status)) {
						isRejected = true;
					}
				}
			}

		} catch (JSONException | IOException | KiteException e) {
			log.error("Exception occured -- rejected record"+e.getMessage()+";"+e.getCause()+";;"+e);
			e.printStackTrace();
		} 
		return isRejected;
	}
	
	// check whether the latest order is a rejected order for the stock
	public boolean isOrderByNameRejected(KiteConnect kiteConnect, TradeEntries tradeEntries) {
		
		// Only the last order in the list is checked; if it is a REJECTED order for this symbol,
		// its side is stored as the stock type. An empty list throws IndexOutOfBoundsException,
		// outside the catch. In mock mode the API is still called and the type is then set to BUY.
		String stockName = tradeEntries.getStockName();
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();
		boolean isRejected = false;

		try {
			List<Order> orders = kiteConnect.getOrders();
			if (exchange.equalsIgnoreCase(orders.get(orders.size()-1).exchange) && name.equalsIgnoreCase(orders.get(orders.size()-1).tradingSymbol)
						) {
					if ( orders.get(orders.size()-1).status.equalsIgnoreCase("REJECTED")) {
						isRejected = true;
						tradeEntries.setStockType(orders.get(orders.size()-1).transactionType);
					}
			}

		} catch (JSONException | IOException | KiteException e) {
			log.error("Exception occured - order rejected:"+e.getMessage()+";"+e.getCause()+";;"+e);
			e.printStackTrace();
		} 
		if(isMock) {
			tradeEntries.setStockType("BUY");
		}
		return isRejected;
	}
	
	// check whether an order for the stock is open
	public synchronized boolean isOrderByNameOpen(KiteConnect kiteConnect, TradeEntries tradeEntries) {
		// True if any order for the symbol has an open status; the stock type is set from each
		// open match, so the last such order in the list decides it. Unlike the rejection checks,
		// API errors are rethrown.
		String stockName = tradeEntries.getStockName();
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();
		boolean isOpen = false;
		List<String> openOrderNames = OrderStatuses.getOpenOrderNames();
		try {
			List<Order> orders = kiteConnect.getOrders();
			for (int i = 0; i < orders.size(); i++) {
				if (exchange.equalsIgnoreCase(orders.get(i).exchange) && name.equalsIgnoreCase(orders.get(i).tradingSymbol)){
					for (int j = 0; j < openOrderNames.size(); j++){
						if (openOrderNames.get(j).equalsIgnoreCase(orders.get(i).status)) {
							isOpen = true;
							System.out.println("Status="+orders.get(i).status+"||||type=="+orders.get(i).transactionType);
							log.info("Status="+orders.get(i).status+"||||type=="+orders.get(i).transactionType);
							tradeEntries.setStockType(orders.get(i).transactionType);
						}
					}
				}
			}
		} catch (JSONException | IOException | KiteException e) {
			log.error("Exception occured while checking isOrderByNameOpen=="+e.getMessage()+";"+e.getCause()+";;"+e);
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		if(isMock) {
			tradeEntries.setStockType("BUY");
		}
		return isOpen;
	}
}

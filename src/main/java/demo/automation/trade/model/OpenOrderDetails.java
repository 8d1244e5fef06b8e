/*
 * Holds one order's exchange, symbol, id, product, quantity, account, side, status, exchange time
 * and price. The ten-argument constructor sets every field, and only price can change afterwards,
 * through setPrice. Quantity, account, status and timestamp have no getter and are read only by
 * toString.
 */
package demo.automation.trade.model;

import java.util.Date;

/**
 * The order that TradeProcess keeps going: what TriggerOrder last placed, modified or found open.
 */
public class OpenOrderDetails {

	private String exchange;
	private String stockName;
	private String orderId;
	private String product;
	private int quantity;
	private String accountId;
	private String transactionType;
	private String status;
	private Date exchangeTimestamp;
	private double price;

	/**
	 * Leaves the strings and the timestamp null, and quantity and price at 0.
	 */
	public OpenOrderDetails() {
	}

	public OpenOrderDetails(String exchange, String stockName, String orderId, String product, int quantity,
			String accountId, String transactionType, String status, Date exchangeTimestamp, double price) {
		this.exchange = exchange;
		this.stockName = stockName;
		this.orderId = orderId;
		this.product = product;
		this.quantity = quantity;
		this.accountId = accountId;
		this.transactionType = transactionType;
		this.status = status;
		this.exchangeTimestamp = exchangeTimestamp;
		this.price = price;
	}

	public String getExchange() {
		return exchange;
	}

	public String getStockName() {
		return stockName;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getProduct() {
		return product;
	}

	public String getTransactionType() {
		return transactionType;
	}

	/**
	 * In the tests, the details returned by placeStockOrder carry the new order's trigger here,
	 * for example 1232.3 from an average of 1234.3.
	 */
	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	@Override
	public String toString() {
		return "OpenOrderDetails [exchange=" + exchange + ", stockName=" + stockName + ", orderId=" + orderId
				+ ", product=" + product + ", quantity=" + quantity + ", accountId=" + accountId
				+ ", transactionType=" + transactionType + ", status=" + status + ", exchangeTimestamp="
				+ exchangeTimestamp + ", price=" + price + "]";
	}
}

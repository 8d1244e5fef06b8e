/*
 * Carries sixteen values of one trade setup, from stock name and product to exit quantity, all
 * passed to a single positional constructor. Only the stock quantity and the stock type can change
 * afterwards. The type has no getter and shows up only in toString. Getters return the stored
 * values unchanged, with no checks.
 */
package demo.automation.trade.model;

/**
 * Values of the trade form, rebuilt by TradeProcess.validate() on every tick.
 */
public class TradeEntries {

	private String stockName;
	private String stockProduct;
	private int stockQuantity;
	private boolean userPrice;
	private double userPriceValue;
	private double executedPriceValue;
	/**
	 * In the tests, a round of 5 turns a fill averaging 1234.3 with offset 2 into a BUY trigger of
	 * 1237.0, while a round of 0 gives 1232.3 on the SELL side, unrounded.
	 */
	private int roundValue;
	private boolean extendedEnabled;
	private double extendedModifyValueX;
	private double extendedModifyValueY;
	private int extendedOccurance;
	private double modifyValueX;
	private double modifyValueY;
	private String stockType;
	private boolean exitEnabled;
	private int exitQuantity;

	/**
	 * Arguments are positional and many share a type, so swapping two doubles or two ints still
	 * compiles. For example, the tests' entries(false, 0) gives name NSE:INFY, product CNC,
	 * quantity 10, user price off with value 1500, executed offset 2, round 0, extended off with
	 * X, Y and count 0, modify X 1 and Y 2, stock type null, and exit off with quantity 0.
	 */
	public TradeEntries(String stockName, String stockProduct, int stockQuantity, boolean userPrice,
			double userPriceValue, double executedPriceValue, int roundValue, boolean extendedEnabled,
			double extendedModifyValueX, double extendedModifyValueY, int extendedOccurance, double modifyValueX,
			double modifyValueY, String stockType, boolean exitEnabled, int exitQuantity) {
		this.stockName = stockName;
		this.stockProduct = stockProduct;
		this.stockQuantity = stockQuantity;
		this.userPrice = userPrice;
		this.userPriceValue = userPriceValue;
		this.executedPriceValue = executedPriceValue;
		this.roundValue = roundValue;
		this.extendedEnabled = extendedEnabled;
		this.extendedModifyValueX = extendedModifyValueX;
		this.extendedModifyValueY = extendedModifyValueY;
		this.extendedOccurance = extendedOccurance;
		this.modifyValueX = modifyValueX;
		this.modifyValueY = modifyValueY;
		this.stockType = stockType;
		this.exitEnabled = exitEnabled;
		this.exitQuantity = exitQuantity;
	}

	public String getStockName() {
		return stockName;
	}

	public String getStockProduct() {
		return stockProduct;
	}

	public int getStockQuantity() {
		return stockQuantity;
	}

	/**
	 * The only numeric setter; the rest of the setup is fixed once built.
	 */
	public void setStockQuantity(int stockQuantity) {
		this.stockQuantity = stockQuantity;
	}

	public boolean isUserPrice() {
		return userPrice;
	}

	public double getUserPriceValue() {
		return userPriceValue;
	}

	public double getExecutedPriceValue() {
		return executedPriceValue;
	}

	public int getRoundValue() {
		return roundValue;
	}

	public boolean isExtendedEnabled() {
		return extendedEnabled;
	}

	public double getExtendedModifyValueX() {
		return extendedModifyValueX;
	}

	public double getExtendedModifyValueY() {
		return extendedModifyValueY;
	}

	public int getExtendedOccurance() {
		return extendedOccurance;
	}

	public double getModifyValueX() {
		return modifyValueX;
	}

	public double getModifyValueY() {
		return modifyValueY;
	}

	public void setStockType(String stockType) {
		this.stockType = stockType;
	}

	public boolean isExitEnabled() {
		return exitEnabled;
	}

	public int getExitQuantity() {
		return exitQuantity;
	}

	@Override
	public String toString() {
		return "TradeEntries [stockName=" + stockName + ", stockProduct=" + stockProduct + ", stockQuantity="
				+ stockQuantity + ", userPrice=" + userPrice + ", userPriceValue=" + userPriceValue
				+ ", executedPriceValue=" + executedPriceValue + ", roundValue=" + roundValue + ", extendedEnabled="
				+ extendedEnabled + ", extendedModifyValueX=" + extendedModifyValueX + ", extendedModifyValueY="
				+ extendedModifyValueY + ", extendedOccurance=" + extendedOccurance + ", modifyValueX="
				+ modifyValueX + ", modifyValueY=" + modifyValueY + ", stockType=" + stockType + ", exitEnabled="
				+ exitEnabled + ", exitQuantity=" + exitQuantity + "]";
	}
}

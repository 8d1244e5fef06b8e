/*
 * Runs a half-second polling loop for one symbol on its own thread. Each pass rebuilds the trade
 * settings from the form and asks TriggerOrder whether an order for the symbol is open, and which
 * one. When the followed order stops being open, an opposite-side stop-loss order is placed from
 * its details. Afterwards each pass compares the last traded price with the current trigger and
 * moves the trigger one step once the gap is reached, using the wider extended steps first after
 * each placement. Exceptions from a pass are logged and the next pass runs.
 */
package demo.automation.trade;

import com.zerodhatech.kiteconnect.KiteConnect;

import demo.automation.trade.actions.GetNiftySensexPrices;
import demo.automation.trade.actions.TriggerOrder;
import demo.automation.trade.model.OpenOrderDetails;
import demo.automation.trade.model.TradeEntries;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Polling loop that keeps one stop-loss order going for a symbol. It places a new opposite-side
 * order when the tracked one stops being open, and moves the trigger price toward the last traded
 * price. It runs until pause() clears running.
 */
public class TradeProcess extends TradeHome implements Runnable {

	static Logger log = Logger.getLogger(TradeProcess.class);

	int i = 0;
	double progressVal = 0;
	/**
	 * Volatile so that pause(), called from another thread, is seen by the loop; it is read only
	 * at the top of each pass, so the current pass finishes first.
	 */
	volatile boolean running = false;
	boolean oddOrder = false;
	KiteConnect kiteConnect;
	/**
	 * Wider steps left for the current order. It is reset from the form on each placement (0 when
	 * extended is off) and lowered by one only when hasExtendedOccurances sends a modification; at
	 * 0 the normal step takes over, so 3 means three extended moves, then normal ones.
	 */
	int extendedOccurances = 0;
	/**
	 * Whether an open order was seen on the previous tick. Starting true means a new order is
	 * placed at once if the order found earlier is no longer open at startup. Until an order has
	 * been found, none is placed.
	 */
	boolean prevstockStatus = true;
	TriggerOrder triggerOrder = new TriggerOrder();
	/**
	 * Replaced on each pass by getOpenOrderDetail, whose cached result outlives the order it
	 * describes; the trailing methods change its price before sending it.
	 */
	OpenOrderDetails openOrder = new OpenOrderDetails();
	TradeEntries tradeEntries;
	/**
	 * False until this loop has placed an order; until then each pass only watches for a rejected
	 * latest order instead of trailing.
	 */
	boolean isProcessStarted = false;
	boolean isFirstOrderPlaced = false;

	public TradeProcess(KiteConnect kiteConnect) {
		this.kiteConnect = kiteConnect;
	}

	@Override
	public synchronized void run() {
		running = true;
		while (running) {
			try {
				// Poll interval; together with the 4 s wait below, a pass with no open order takes
				// about 4.5 s.
				Thread.sleep(500);
				i++;
				// Rebuilds tradeEntries from the form on every pass, so edited values apply on the
				// next pass; a blank or non-numeric field throws NumberFormatException, which the
				// catch at the bottom logs.
				boolean isValid = validate();
				isValid = true;
				if (!isValid) {
					pause();
					System.out.println("--Paused--");
				} else {
					progressVal += 1.5;
					GetNiftySensexPrices.getPrices(kiteConnect, tradeEntries);
					boolean isStockOpen = triggerOrder.isOrderByNameOpen(kiteConnect, tradeEntries);
					// The result keeps the last open order found for the symbol even after it
					// closes, so on the pass where it fills or is cancelled it still supplies the
					// side and order ID for placeStockOrder; it is null only until one has been
					// seen.
					openOrder = triggerOrder.getOpenOrderDetail(kiteConnect, tradeEntries.getStockName());
					System.out.println("isStockOpen=" + isStockOpen + "||isProcessStarted=" + this.isProcessStarted+"||"+openOrder+"||"+tradeEntries.toString());
					log.info("isStockOpen=" + isStockOpen + "||isProcessStarted=" + this.isProcessStarted+"||"+openOrder+"||"+tradeEntries.toString());
					System.out.println("isStockOpen=" + isStockOpen + "||prevstockStatus=" + prevstockStatus);
					log.info("isStockOpen=" + isStockOpen + "||prevstockStatus=" + prevstockStatus);
					// A new order is placed only on the tick where the open order disappears.
					// While none stays open, each tick sleeps 4 s and skips the trailing steps
					// below.
					// Before any order has been found there is none to follow.
					if (!isStockOpen && openOrder != null) {
						if (!prevstockStatus) {
							System.out.println("sleeping for 4 sec!");
							log.info("sleeping for 4 sec!");
							Thread.sleep(4000);
							continue;
						}
						System.out.println("stockis false--new order will be placed!");
						log.info("stockis false--new order will be placed!");
						// If placement throws, the lines below are skipped and prevstockStatus
						// stays true, so the next pass tries again.
						openOrder = triggerOrder.placeStockOrder(kiteConnect,openOrder,tradeEntries,isFirstOrderPlaced);
						extendedOccurances=tradeEntries.isExtendedEnabled()?tradeEntries.getExtendedOccurance():0;
						isProcessStarted = true;
						prevstockStatus = isStockOpen;
					}
					prevstockStatus = isStockOpen;
					
					if (isProcessStarted) {
						System.out.println("isProcessStarted=" + isProcessStarted + "||extendedOccurances="+ extendedOccurances);
						log.info("isProcessStarted=" + isProcessStarted + "||extendedOccurances="+ extendedOccurances);
						//fetch stock value!--
						double lTPValue = 0;
						// With null text the price stays 0 and is compared like any other; a blank
						// text throws NumberFormatException in the parse.
						if(ltpTxt.getText()!=null) {
							lTPValue = Double.valueOf(ltpTxt.getText());
						}
						
						if (extendedOccurances > 0) {
							hasExtendedOccurances(lTPValue);
						}else if (extendedOccurances < 1) {
							// The exit quantity replaces the order quantity only in this pass's
							// tradeEntries, which autoModifyExistingOrder reads when sending;
							// validate restores the form quantity on the next pass.
							if (tradeEntries.isExitEnabled()) {
								tradeEntries.setStockQuantity(tradeEntries.getExitQuantity());
							}

							System.out.println(tradeEntries.toString());
							log.info(tradeEntries.toString());
							
							noExtendedOccurances(lTPValue);
						}
					
					} else {
						// Reached only before this loop has placed anything; a rejected latest
						// order for the symbol stops the loop and reports the time.
						boolean isStockRejected = triggerOrder.isOrderByNameRejected(kiteConnect, tradeEntries);
						if (isStockRejected) {
							pause();
							String timeStamp = new SimpleDateFormat("ddMMMyyyy_HHmmss").format(Calendar.getInstance().getTime());
							statusTextArea.appendText("\nOrder rejected at " + timeStamp);
							statusTxt.setText("Order rejected! Please pause and update values");
							System.out.println("Order rejected! Please pause and update values"+tradeEntries.toString());
							log.info("Order rejected! Please pause and update values"+tradeEntries.toString());
						}
					}

				}

			} catch (Exception ex) {
				// Errors thrown by TriggerOrder land here; the loop keeps running with whatever
				// state was set before the failing call.
				log.error(
						"Exception occured!" + ex.getMessage() + ";" + ex.getCause() + ";;;" + ex);
				ex.printStackTrace();
			}

		}

	}

	/**
	 * Normal trailing step. For BUY with trigger 100, Y 2 and X 1, an LTP of 98 equals 100 - 2 and
	 * sends 99, while 98.5 sends nothing. For SELL the mirror applies: an LTP of 102 or more sends
	 * 101. At most one step is sent per pass.
	 */
	private void noExtendedOccurances(double lTPValue) {
		if (openOrder.getTransactionType().equalsIgnoreCase("BUY")) {
			double comparePrice = openOrder.getPrice() - tradeEntries.getModifyValueY();
			int compareValue = Double.compare(lTPValue, comparePrice);
			System.out.println("noExtendedOccurances)NoExt-BUY--LTP="+lTPValue+"|cmpPrice="+comparePrice+"|cmpVal="+compareValue);
			log.info("noExtendedOccurances)NoExt-BUY--LTP="+lTPValue+"|cmpPrice="+comparePrice+"|cmpVal="+compareValue);
			if (compareValue <= 0) {
				openOrder.setPrice(openOrder.getPrice() - tradeEntries.getModifyValueX());
				System.out.println("noExtendedOccurances)NoExt-BUY-automodifyingOrder.."+ openOrder.toString());
				log.info("noExtendedOccurances)NoExt-BUY-automodifyingOrder.."+ openOrder.toString());
				
				openOrder = triggerOrder.autoModifyExistingOrder(kiteConnect,openOrder, tradeEntries,extendedOccurances);
				log.info("noExtendedOccurances)After NoExt-BUY-automodifyingOrder.."+ openOrder.toString());
			}
		} else {
			double comparePrice = openOrder.getPrice()+ tradeEntries.getModifyValueY();
			int compareValue = Double.compare(lTPValue, comparePrice);
			System.out.println("noExtendedOccurances)NoExt-SELL--LTP="+lTPValue+"|cmpPrice="+comparePrice+"|cmpVal="+compareValue);
			log.info("noExtendedOccurances)NoExt-SELL--LTP="+lTPValue+"|cmpPrice="+comparePrice+"|cmpVal="+compareValue);
			
			if (compareValue >= 0) {
				openOrder.setPrice(openOrder.getPrice() + tradeEntries.getModifyValueX());
				System.out.println("noExtendedOccurances)NoExt-SELL-automodifyingOrder.."+ openOrder.toString());
				log.info("noExtendedOccurances)NoExt-SELL-automodifyingOrder.."+ openOrder.toString());
				
				openOrder = triggerOrder.autoModifyExistingOrder(kiteConnect,openOrder, tradeEntries,extendedOccurances);
				log.info("noExtendedOccurances)After NoExt-SELL-automodifyingOrder.."+ openOrder.toString());
			}
		}
	}

	/**
	 * Same test as noExtendedOccurances with the extended X and Y; the count drops only after the
	 * call returns, so a modification that throws is not counted.
	 */
	private void hasExtendedOccurances(double lTPValue) {
		if (openOrder.getTransactionType().equalsIgnoreCase("BUY")) {
			double comparePrice = openOrder.getPrice() - tradeEntries.getExtendedModifyValueY();
			int compareValue = Double.compare(lTPValue, comparePrice);
			if (compareValue <= 0) {
				openOrder.setPrice(openOrder.getPrice() - tradeEntries.getExtendedModifyValueX());
				openOrder = triggerOrder.autoModifyExistingOrder(kiteConnect, openOrder, tradeEntries,extendedOccurances);
				extendedOccurances--;
			}
		} else {
			double comparePrice = openOrder.getPrice()+ tradeEntries.getExtendedModifyValueY();
			int compareValue = Double.compare(lTPValue, comparePrice);
			if (compareValue >= 0) {
				openOrder.setPrice(openOrder.getPrice() + tradeEntries.getExtendedModifyValueX());
				openOrder = triggerOrder.autoModifyExistingOrder(kiteConnect, openOrder, tradeEntries,extendedOccurances);
				extendedOccurances--;
			}
		}
	}

	public void pause() {
		running = false;
	}

	/**
	 * Reads every form field into a new TradeEntries and returns true whenever it returns. Options
	 * left unselected contribute 0; the product is the MIS button's text if selected, otherwise
	 * the CNC button's. The stock type passed as null is filled later by the TriggerOrder status
	 * checks.
	 */
	private boolean validate() {
		boolean isValid = true;

		boolean isUserPriceSelected = userRb.isSelected();
		Double userPrice = isUserPriceSelected ? Double.parseDouble(userPriceTxt.getText()) : 0;

		boolean isExecPriceSelected = execRb.isSelected();
		Double execPrice = 0d;
		Integer rounded = 0;
		if (isExecPriceSelected) {
			execPrice = Double.parseDouble(execPriceTxt.getText());
			rounded = Integer.parseInt(roundTxt.getText());
		}
		boolean isExtendedEnabled = extendedYesRb.isSelected();
		Double extendedXPrice = 0d;
		Double extendedYPrice = 0d;
		Integer extendedOccurance = 0;
		if (isExtendedEnabled) {
			extendedXPrice = Double.parseDouble(extendedModifyTxtX.getText());
			extendedYPrice = Double.parseDouble(extendedModifyTxtY.getText());
			extendedOccurance = Integer.parseInt(extendedTimesTxt.getText());
		}
		boolean isExitEnabled = exitYesRb.isSelected();
		Integer exitQuantity = isExitEnabled ? Integer.parseInt(exitQtyTxt.getText()) : 0;

		if (isValid) {
			String product = misProdRb.isSelected() ? misProdRb.getText() : cncProdRb.getText();
			tradeEntries = new TradeEntries(stockNameTxt.getText(), product,
					Integer.parseInt(quantityTxt.getText()), isUserPriceSelected, userPrice,
					execPrice, rounded, isExtendedEnabled,
					extendedXPrice, extendedYPrice, extendedOccurance,
					Double.valueOf(modifyTxtX.getText()), Double.valueOf(modifyTxtY.getText()), null, isExitEnabled,
					exitQuantity);
		}
		return isValid;
	}

}

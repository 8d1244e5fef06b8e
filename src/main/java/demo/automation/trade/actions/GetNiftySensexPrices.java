/*
 * Fetches NIFTY 50, SENSEX and the entered stock in one getLTP call and writes each last price
 * into niftyTxt, sensexTxt and ltpTxt. A failed call is logged and leaves all three fields as they
 * were.
 */
package demo.automation.trade.actions;

import com.zerodhatech.kiteconnect.KiteConnect;
import com.zerodhatech.kiteconnect.kitehttp.exceptions.KiteException;
import com.zerodhatech.models.LTPQuote;

import demo.automation.trade.TradeHome;
import demo.automation.trade.model.TradeEntries;

import java.io.IOException;
import java.util.Map;

import javafx.scene.control.TextField;

import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * Fetches the last prices of NIFTY 50, SENSEX and the entered stock into the window.
 */
public class GetNiftySensexPrices extends TradeHome {
	static Logger log = Logger.getLogger(GetNiftySensexPrices.class);
	/**
	 * These strings are both the requested instruments and the keys looked up in the returned map.
	 */
	static final String NIFTY = "NSE:NIFTY 50";
	static final String SENSEX = "BSE:SENSEX";

	public static void getPrices(KiteConnect kiteConnect, TradeEntries tradeEntries) {
		try {
			Map<String, LTPQuote> ltps = kiteConnect.getLTP(new String[] { NIFTY, SENSEX, tradeEntries.getStockName() });
			setPrice(niftyTxt, ltps.get(NIFTY));
			setPrice(sensexTxt, ltps.get(SENSEX));
			setPrice(ltpTxt, ltps.get(tradeEntries.getStockName()));
		} catch (JSONException | IOException | KiteException e) {
			log.error("Exception occured while getting prices" + e.getMessage() + ";" + e.getCause() + ";;" + e);
			e.printStackTrace();
		}
	}

	// an instrument without a price leaves its field as it is
	private static void setPrice(TextField field, LTPQuote quote) {
		if (quote != null) {
			// String.valueOf of the double gives, for example, 80000.0 for a price of 80000.
			field.setText(String.valueOf(quote.lastPrice));
		}
	}
}

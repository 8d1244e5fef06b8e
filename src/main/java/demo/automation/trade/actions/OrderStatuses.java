package demo.automation.trade.actions;

import java.util.Arrays;
import java.util.List;

/**
 * Kite order statuses of an order that is still working, including those Kite reports while it
 * handles a placement or a modification.
 */
public class OrderStatuses {

	private static final List<String> OPEN_ORDER_NAMES = Arrays.asList("OPEN", "TRIGGER PENDING",
			"PUT ORDER REQ RECEIVED", "VALIDATION PENDING", "OPEN PENDING", "MODIFY VALIDATION PENDING",
			"MODIFY PENDING", "AMO REQ RECEIVED");

	public static List<String> getOpenOrderNames() {
		return OPEN_ORDER_NAMES;
	}
}

/*
 * Computes order-line subtotals as quantity times unit price, rounded to two decimals HALF_EVEN.
 * It also folds a map of salesordersupply records into a total price and a total quantity,
 * returned under SUPPLIES_PRICE and SUPPLIES_AMOUNT.
 */
package dalsazo.mobile.app.salesorder;

import dalsazo.mobile.util.model.DataObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

final class TotalsCalculator {

	static final String SUPPLIES_PRICE = "suppliesPrice";
	static final String SUPPLIES_AMOUNT = "suppliesAmount";
	
	private static BigDecimal calculateSubtotal(BigDecimal amount, BigDecimal price){
		return price.multiply(amount).setScale(2, RoundingMode.HALF_EVEN);
	}
	
	public static Map<String, BigDecimal> call(Map<String, DataObject> supplyMap) {
		BigDecimal suppliesPrice = BigDecimal.ZERO;
		BigDecimal suppliesAmount = BigDecimal.ZERO;
		DataObject supply;
		BigDecimal unitSalesPrice, amount;
		for (String uuid : supplyMap.keySet()) {
			supply = supplyMap.get(uuid);
			unitSalesPrice = new BigDecimal((Double) supply.getValue("UNITSALESPRICE"));
			amount = new BigDecimal((Double) supply.getValue("AMOUNT"));
			// Each line is rounded before it is added, so the total equals the sum of the shown
			// subtotals; 1 × 0.125 rounds to 0.12 under HALF_EVEN. Quantities are summed
			// unrounded, and an empty map yields zero for both.
			suppliesPrice = suppliesPrice.add(calculateSubtotal(amount, unitSalesPrice));
			suppliesAmount = suppliesAmount.add(amount);
		}
		Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
		map.put(SUPPLIES_PRICE, suppliesPrice);
		map.put(SUPPLIES_AMOUNT, suppliesAmount);
		return map;
	}
	
	public static BigDecimal call(Double amount, Double unitSalesPrice) {
		// Null inputs count as zero, so a missing value gives a 0.00 subtotal.
		if (amount == null) amount = 0d;
		if (unitSalesPrice == null) unitSalesPrice = 0d;
		return calculateSubtotal(new BigDecimal(amount), new BigDecimal(unitSalesPrice));
	}
}

package com.quabefen.client;

/**
 * Pill packs sold through billing, by product id.
 */
public class BillingUtils {

	/**
	 * @param sku the product id of a pill pack, as the pill dialogs send it
	 * @return the pill coins the pack gives, 0 for an unknown id
	 */
	public static int getPillsToGive(String sku) {
		if ("1000_pills".equals(sku)) {
			return 1000;
		} else if ("3000_pills".equals(sku)) {
			return 3000;
		} else if ("10k_pills".equals(sku)) {
			return 10000;
		}
		return 0;
	}
}

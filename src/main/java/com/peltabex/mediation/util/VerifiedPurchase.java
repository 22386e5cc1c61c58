/*
 * Purchase record with final fields, handed to FuseSDK.registerInAppPurchase. toString gives the
 * logged form, for example "product gems, order o-1, 0.99 USD".
 */
package com.peltabex.mediation.util;

public class VerifiedPurchase {
	public final String productId;
	public final String orderId;
	public final double price;
	public final String currency;

	public VerifiedPurchase(String productId, String orderId, double price, String currency) {
		this.productId = productId;
		this.orderId = orderId;
		this.price = price;
		this.currency = currency;
	}

	@Override
	public String toString() {
		return "product " + productId + ", order " + orderId + ", " + price + " " + currency;
	}
}

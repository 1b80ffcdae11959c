// Stand-in for Samsung's Plasma purchase library (a billing service, not available here): a paid
// item, holding what the stand-in gives it.
package com.samsungapps.plasma;

import java.util.Date;

public class PurchasedItemInformation
{
	private final String paymentId;
	private final String itemId;
	private final Date purchaseDate;

	PurchasedItemInformation(String paymentId, String itemId, Date purchaseDate)
	{
		this.paymentId = paymentId;
		this.itemId = itemId;
		this.purchaseDate = purchaseDate;
	}

	public String getPaymentId() { return paymentId; }

	public String getItemId() { return itemId; }

	public Date getPurchaseDate() { return purchaseDate; }
}

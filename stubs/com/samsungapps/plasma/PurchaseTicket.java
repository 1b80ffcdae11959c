// Stand-in for Samsung's Plasma purchase library (a billing service, not available here): the
// ticket of a purchase in progress, holding what the stand-in gives it.
package com.samsungapps.plasma;

public class PurchaseTicket
{
	private final String itemId;
	private final String purchaseId;
	private final String verifyUrl;
	private final String param1;
	private final String param2;
	private final String param3;

	PurchaseTicket(String itemId, String purchaseId, String verifyUrl, String param1, String param2, String param3)
	{
		this.itemId = itemId;
		this.purchaseId = purchaseId;
		this.verifyUrl = verifyUrl;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
	}

	public String getItemId() { return itemId; }

	public String getPurchaseId() { return purchaseId; }

	public String getVerifyUrl() { return verifyUrl; }

	public String getParam1() { return param1; }

	public String getParam2() { return param2; }

	public String getParam3() { return param3; }
}

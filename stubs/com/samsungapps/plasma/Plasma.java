// Stand-in for Samsung's Plasma purchase library (a billing service, not available here). It
// answers later on the main thread, as the store does, for a buyer who never pays: a purchase is
// initialized, then cancelled by the user (100). Only a test's own call to setItemPaid makes a
// purchase of that item finish paid (0); paid items are then listed by a restore.
package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Plasma
{
	private static final int RESULT_SUCCESS = 0;
	private static final int RESULT_USER_CANCELED = 100;

	private static final Set<String> paidItems = new HashSet<String>();
	private static final ArrayList<PurchasedItemInformation> purchases = new ArrayList<PurchasedItemInformation>();
	private static int nextPurchase = 1;

	private final String itemGroupId;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private PlasmaListener listener;

	public Plasma(String itemGroupId, Activity activity)
	{
		this.itemGroupId = itemGroupId;
	}

	/** Test side only: whether the buyer pays for the item from now on; false forgets its purchases. */
	public static synchronized void setItemPaid(String itemId, boolean paid)
	{
		if (paid)
		{
			paidItems.add(itemId);
			return;
		}
		paidItems.remove(itemId);
		for (int i = purchases.size() - 1; i >= 0; i--)
		{
			if (purchases.get(i).getItemId().equals(itemId))
				purchases.remove(i);
		}
	}

	public void setPlasmaListener(PlasmaListener listener)
	{
		this.listener = listener;
	}

	/** Developer (test) mode changes nothing in the stand-in's answers. */
	public void setDeveloperFlag(int flag)
	{
	}

	public boolean requestPurchaseItem(final int transactionId, final String itemId)
	{
		final PurchaseTicket ticket;
		final PurchasedItemInformation paid;
		synchronized (Plasma.class)
		{
			String purchaseId = itemGroupId + "-" + nextPurchase++;
			ticket = new PurchaseTicket(itemId, purchaseId, "plasma://verify/" + itemGroupId,
					itemGroupId, itemId, String.valueOf(transactionId));
			paid = paidItems.contains(itemId) ? new PurchasedItemInformation("payment-" + purchaseId, itemId, new Date()) : null;
			if (paid != null)
				purchases.add(paid);
		}
		mainHandler.post(new Runnable() {
			public void run()
			{
				listener.onPurchaseItemInitialized(transactionId, RESULT_SUCCESS, ticket);
				listener.onPurchaseItemFinished(transactionId, paid != null ? RESULT_SUCCESS : RESULT_USER_CANCELED, paid);
			}
		});
		return true;
	}

	/** Lists the paid items from position start to end, counted from 1. */
	public boolean requestPurchasedItemInformationList(final int transactionId, int start, int end)
	{
		final ArrayList<PurchasedItemInformation> list;
		synchronized (Plasma.class)
		{
			list = new ArrayList<PurchasedItemInformation>(purchases.subList(Math.min(start - 1, purchases.size()), Math.min(end, purchases.size())));
		}
		mainHandler.post(new Runnable() {
			public void run()
			{
				listener.onPurchasedItemInformationListReceived(transactionId, RESULT_SUCCESS, list);
			}
		});
		return true;
	}
}

// Stand-in for the Play Store's billing service (not the real store): it sells the products its caller lists,
// keeps what the user owns in memory, and its purchase screen answers unpaid unless a test calls MakeUserPay.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class StandInPlayStore extends IInAppBillingService.Stub
{
	Context Ctx;
	Map<String, String[]> Products = new LinkedHashMap<String, String[]>(); //sku -> price in micros, currency code
	Map<String, String> Owned = new LinkedHashMap<String, String>(); //sku -> purchase data
	Map<String, String> Tokens = new LinkedHashMap<String, String>(); //purchase token -> sku
	String[] Request; //sku, developer payload, package of the last buy intent
	boolean UserPays;
	int Orders;

	public StandInPlayStore(Context ctx)
	{
		Ctx = ctx;
	}

	public void AddProduct(String sku, long priceMicros, String currencyCode)
	{
		Products.put(sku, new String[] { String.valueOf(priceMicros), currencyCode });
	}

	public void MakeUserPay()
	{
		UserPays = true;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Only in-app items at version 3 count as supported here; the real version 3 service also
		// supports the subs type.
		return (apiVersion == 3 && "inapp".equals(type)) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			{
				String[] p = Products.get(sku);
				if (p == null) continue;
				JSONObject item = new JSONObject().put("productId", sku).put("price_amount_micros", p[0]).put("price_currency_code", p[1]);
				details.add(item.put("price", (Long.parseLong(p[0]) / 1e6) + " " + p[1]).toString());
			}
		} catch (Exception e) {
			return Response(6);
		}
		Bundle b = Response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!Products.containsKey(sku)) return Response(4);
		if (Owned.containsKey(sku)) return Response(7);
		Request = new String[] { sku, developerPayload, packageName };
		Bundle b = Response(0);
		// No purchase screen handles this intent; tests call AnswerCode and Answer in place of the
		// store's checkout.
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(Ctx, 0, new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	//what the purchase screen hands back for the last buy intent
	public int AnswerCode()
	{
		return UserPays ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
	}

	public Intent Answer() throws Exception
	{
		Intent answer = new Intent().putExtra("RESPONSE_CODE", UserPays ? 0 : 1);
		if (!UserPays || Request == null) return answer;
		String token = "token." + (++Orders) + "." + Request[0];
		String data = new JSONObject().put("orderId", "order." + Orders).put("packageName", Request[2]).put("productId", Request[0])
			.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("developerPayload", Request[1])
			.put("purchaseToken", token).toString();
		Owned.put(Request[0], data);
		Tokens.put(token, Request[0]);
		Request = null;
		return answer.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", Signature(data));
	}

	/**
	 * Type, package and continuation token are ignored and every owned item comes in one page; the
	 * real service filters by app and type.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> signatures = new ArrayList<String>();
		for (String data : Owned.values())
			signatures.add(Signature(data));
		Bundle b = Response(0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Owned.keySet()));
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Owned.values()));
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		String sku = Tokens.remove(purchaseToken);
		if (sku == null) return 8;
		Owned.remove(sku);
		return 0;
	}

	//computed from the purchase data; the app does not verify it
	String Signature(String data)
	{
		return Integer.toHexString(data.hashCode());
	}

	Bundle Response(int code)
	{
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}

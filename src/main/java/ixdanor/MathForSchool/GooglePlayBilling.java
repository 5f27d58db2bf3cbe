/*
 * Binds to the Play Store in-app billing service at API version 3 and wraps its calls for one
 * activity. Connect starts an asynchronous bind, and Conn's callback then fills Srv, sets the
 * connection flags, loads owned purchases into purchasedItems and optionally prefetches prices
 * into itemsPrice. TryToBuy launches the purchase screen with a fixed request code. The host
 * activity must route that result to GetBoughtItem, which checks the returned purchase and
 * consumes it. Dispose unbinds and drops the context, service and activity references.
 */
package ixdanor.MathForSchool;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GooglePlayBilling {
    String packageName;
    Context Ctx;
    Activity Act;

    /**
     * Comma-separated SKU list that onServiceConnected reads once to prefetch prices and then
     * empties.
     */
    String listOfItemsToQueryPriceFor;
    
    /**
     * Set to true by either ServiceConnection callback; Connect's wait loop polls it to stop
     * early.
     */
    boolean connectionAttemptCompleted;
    boolean ConnectionEstablished;
    boolean ServiceAvailable;
    IInAppBillingService Srv;  
    
    /**
     * Maps product id to purchase token for the owned items, as rebuilt by UpdatePurchaseItemList;
     * ConsumeItem looks its token up here.
     */
    Map<String, String> purchasedItems = new HashMap<String, String>();
    /**
     * Maps product id to price in hundredths of the currency unit, or 0 when the micros value did
     * not parse.
     */
    Map<String, Integer> itemsPrice = new HashMap<String, Integer>();
    /**
     * Currency code packed by ConvertStringValueToInt; it stays 0 until a price query returns a
     * code with letters.
     */
    public int currencyName;
    
    /**
     * A missing RESPONSE_CODE counts as 0, which is success, and a Long is narrowed to int. Any
     * other type maps to a fixed nonzero value, so callers' "!= 0" checks treat it as a failure.
     */
    private int ResponseObjectToIntValue(Object respObj)
    {
    	if (respObj == null) return 0;
    	if (respObj instanceof Integer) return ((Integer)respObj).intValue();
    	if (respObj instanceof Long) return (int)((Long)respObj).longValue();
    	return 123456789;
    }
    
    private int IntentResponseToIntValue(Intent intent)
    {
    	return ResponseObjectToIntValue(intent.getExtras().get("RESPONSE_CODE"));    	
    }
    
    private int BundleResponseToIntValue(Bundle responseBundle)
    {
    	return ResponseObjectToIntValue(responseBundle.get("RESPONSE_CODE"));    	    	
    }
    
    /**
     * The map is cleared first, so on a false return it holds only the pages read so far. Each
     * page's continuation token is passed to the next getPurchases call until the token is null or
     * empty.
     */
    private boolean UpdatePurchaseItemList()    {
    	purchasedItems.clear();
    	String continuationToken = null;     	
    	do{
    		try
    		{
    			Bundle ownedItemsBundle = Srv.getPurchases(3, packageName, "inapp", continuationToken);
		    	int responseCode = BundleResponseToIntValue(ownedItemsBundle);
		    	if (responseCode != 0)
		    		return false;
	
		    	// Both keys must be present, but only the data list is read; each entry is a
		    	// purchase JSON string.
		    	if (!ownedItemsBundle.containsKey("INAPP_PURCHASE_ITEM_LIST")) return false;
		    	if (!ownedItemsBundle.containsKey("INAPP_PURCHASE_DATA_LIST")) return false;	    	
		    	ArrayList<String> purchaseList = ownedItemsBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		    	if (purchaseList == null) return false;
		    	
		    	int q = purchaseList.size();
		    	for (int i=0; i<q; i++)
		    	{
		    		try {
		    			String strItem = purchaseList.get(i);
		    			   			    		
		    			JSONObject jObj = new JSONObject(strItem);
		    			String proId = jObj.optString("productId");
		    			String token = jObj.optString("purchaseToken");
		    			// Entries missing a product id or a token are skipped, and a repeated
		    			// product id keeps the later token.
		    			if (proId != null && token != null && proId.length() != 0 && token.length() != 0) //it shuld not happen 
		    				purchasedItems.put(proId, token);	    			
		    		} catch(Exception ex) {
		    			//what can we do here if getting an error from json parsing?
			    		ex.printStackTrace();
			    	}
		    	}	    	

		    	continuationToken = ownedItemsBundle.getString("INAPP_CONTINUATION_TOKEN");		      
	    	 } catch(Exception ex) {
		    	//what can we do here if getting an error from getPurchases?
	    		 ex.printStackTrace();
	    		 return false;
		    }
    	} while (!TextUtils.isEmpty(continuationToken));

    	return true;
    }
    
    //if waitConnection is true, this will wait for 5 sec for connection
    public void ConnectAndQueryInfo(boolean waitConnection, String skusWithPrice)
    {
    	// Stored before Connect so that the callback can see it. If a connection already exists,
    	// Connect returns at once and the list waits for the next onServiceConnected.
    	listOfItemsToQueryPriceFor = skusWithPrice;
        Connect(waitConnection);    	 
    }
    
    public void Connect(boolean waitConnection)
    {
    	// Already bound with a live service, so nothing is done and the flags are left as they
    	// are.
    	if (ConnectionEstablished && Srv != null)  return;
    	
    	connectionAttemptCompleted = false;
    	    	
    	// Limiting the intent to the Play Store package makes the bind explicit.
    	Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		
		if (Ctx.getPackageManager() == null) return; //some shitty device does not have PackageManager resolveService ?! 
		
		List <ResolveInfo> intentServices = Ctx.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (intentServices == null) return;
		// When no service resolves, the method returns without binding and leaves every flag
		// unchanged.
		if (intentServices.isEmpty() == false)
		{			
			if (Ctx.bindService(serviceIntent, Conn, Context.BIND_AUTO_CREATE) == false)
			{
				Srv = null;
				ConnectionEstablished = false;
			}
			else
			{				
				if (waitConnection)
				{
					//hmm, ugly ...
					int cycle = 0;
					// Polls at most 10 times at 500 ms, about 5 s in total. Android delivers
					// ServiceConnection callbacks on the main thread, so the flag can only flip
					// during this wait when Connect runs on another thread.
					while (connectionAttemptCompleted == false && cycle < 10)
					{
						try{
							Thread.sleep(500);
							cycle++;
						} catch(Exception e) {}
					}
				}
			}
		}
    }
    
    public void ConsumeItem(String itemName)
    {
    	// Only items recorded by UpdatePurchaseItemList can be consumed, and any service error is
    	// swallowed.
    	if (purchasedItems.containsKey(itemName) == false) return;
    	try{
	    	String purchaseToken = purchasedItems.get(itemName);
	    	Srv.consumePurchase(3, Ctx.getPackageName(), purchaseToken);
    	} catch(Exception e) {}
    }
    
    public void ConsumeDefaultItem()
    {    	
    	//cook up default sku id
    	try{
	    	// Passes a string built from the package name and the fixed test product id as the
	    	// token, in place of one from purchasedItems.
	    	String sku = "inapp:"+Ctx.getPackageName()+":android.test.purchased";
	    	Srv.consumePurchase(3, Ctx.getPackageName(), sku);
    	} catch(Exception e) {}
    }
    
    public void Dispose()
    {
    	// Unbinding needs the context, so it runs before the references are cleared.
    	if (Conn != null)
    		if (Ctx != null)
    				Ctx.unbindService(Conn);
    	Ctx = null;
    	Conn = null;
    	Srv = null;
    	Act = null;    	
    	ConnectionEstablished = false;
    	ServiceAvailable = false;
    }
    
    /**
     * Returns true only when the purchase screen was launched. The outcome arrives later in the
     * activity's onActivityResult with request code 13579246.
     */
    public boolean TryToBuy(String itemName, String developerPayload) {
    	LastPurchaseDetails = "";

    	// ServiceAvailable is set only in onServiceConnected, so before the first successful bind
    	// this returns false without trying to connect.
    	if (ServiceAvailable == false) return false;
    	if (ConnectionEstablished == false)
    		Connect(true);
    	
    	if (Srv == null || ConnectionEstablished == false) return false;
    
    	try {
			Bundle buyIntentBundle = Srv.getBuyIntent(3, packageName, itemName, "inapp", developerPayload);
			int status = BundleResponseToIntValue(buyIntentBundle);
			if (status != 0)
				return false;
			PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");						
			// This request code must match IsBillingRequestCode for the result to be routed to
			// GetBoughtItem.
			Act.startIntentSenderForResult(pendingIntent.getIntentSender(), 13579246, new Intent(), 0, 0, 0);
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return false;//something went wrong
    }

    /**
     * Packs the first three ASCII letters into the low 24 bits, with the first letter highest and
     * lowercase shifted up by 32. For example, "usd" gives 0x55, 0x53 and 0x44, which is 0x555344.
     * Non-letters are skipped, fewer letters give a smaller value, and an empty string returns 0.
     */
    private int ConvertStringValueToInt(String s)
    {
    	//try to make a 3 byte (24 bit) int from the s string 
    	//convert to uppercase and use only A-Z
    	//e.g. USD -> /byte3=('U')/byte2=('S')/byte1=('D')
    	int q = s.length();
    	int val=0;
    	int byteCnt=0;
    	for (int i=0; i<q; i++)
    	{
    		int ch = s.charAt(i);

    		if (ch>='A' && ch<='Z')
    		{
    			byteCnt++;
    			val = (val << 8) | ch;    			
    			if (byteCnt==3) break;
    		}
    		if (ch>='a' && ch<='z')
    		{
    			byteCnt++;
    			val = (val << 8) | (ch - 32);
    			if (byteCnt==3) break;
    		}
    	}
    	
    	return val;
    }
    
    private boolean UpdateItemPrices(String skusString)
    {
    	if (ServiceAvailable == false) return false;
    	if (ConnectionEstablished == false)
    		Connect(true);
    	
    	if (Srv == null || ConnectionEstablished == false) return false;

    	try{
    		// Blank entries from extra commas or spaces are dropped, so "a, ,b," queries only a
    		// and b.
    		String[] inSkuList = skusString.split(",");
    		ArrayList<String> skuList = new ArrayList<String>();
    		for(String s : inSkuList)
    		{
    			String ss = s.trim();
    			if (ss.length()>0)
    				skuList.add(ss);
    		}
    		    	
	    	Bundle querySkus = new Bundle();    	    	
	    	querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
	    	Bundle skuDetails = Srv.getSkuDetails(3, packageName, "inapp", querySkus);
	    	int responseCode = BundleResponseToIntValue(skuDetails);
	    	if (responseCode != 0) return false;
	    	
	    	ArrayList<String> resp=skuDetails.getStringArrayList("DETAILS_LIST");
	    	for (String itemDetails : resp)
	    	{		    	
		    	JSONObject thisItem = new JSONObject(itemDetails);
		    	String itemId = thisItem.getString("productId");
		    	String itemPrice = thisItem.getString("price_amount_micros");		    	
		    	int currencyCode = ConvertStringValueToInt(thisItem.getString("price_currency_code"));//e.g. USD->(byte3)"U"|(byte2)"S"|(byte1)"D"
		    	// Any code with at least one letter is positive, and a code with no letters leaves
		    	// the previous currencyName in place.
		    	if (currencyCode > 0)//only update if we got something reliable
		    		currencyName = currencyCode;
		    	
	    		try {
	    			// Micros divided by 10000 give hundredths; for example, 1990000 micros becomes
	    			// 199.
	    			long iPrice = Long.parseLong(itemPrice)/10000L; //e.g. cvt. 500000 (0.5$) -> 50
	    			itemsPrice.put(itemId, (int) iPrice);
	    		} catch(Exception e){
	    			itemsPrice.put(itemId, 0);
	    		}
	    	}
	    	
	    	return true;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return false;
    }    
    
    //skuName = sku identifier
    public int GetItemPrice(String skuName)
    {
    	// On a cache miss it queries the service synchronously for this one SKU, which may block
    	// up to 5 s while connecting. It returns -1 when the query fails or does not return the
    	// SKU.
    	if (itemsPrice.containsKey(skuName))
    		return itemsPrice.get(skuName);
    	else {
    		if (UpdateItemPrices(skuName + ",")) {
    			if (itemsPrice.containsKey(skuName))
    				return itemsPrice.get(skuName);
    			else
    				return -1;
    		} else
    			return -1;
    	}    	
    }
    
    public boolean IsServiceAvailable()
    {
    	return ServiceAvailable;
    }
    
    /**
     * Result of GetBoughtItem: ErrorCode 0 means success, and Name holds the product id once the
     * purchase data has been parsed.
     */
    public class PurchaseInfo {
    	public int ErrorCode;
    	public String Name;
    }

    public boolean IsBillingRequestCode(int requestCode)
    {
    	return (requestCode == 13579246);
    }
    
    /**
     * Text log of the last purchase, reset by TryToBuy and extended by GetBoughtItem with one line
     * per field and a final Status line.
     */
    public String LastPurchaseDetails;
    
    /**
     * Checks run in a fixed order, and the first failure returns its code. The codes are: 1 not
     * connected, 2 null intent, 3 cancelled, 4 nonzero response, 5 or 6 missing data or signature,
     * 10 package mismatch, 11 payload mismatch, 7 no product id, 12 empty signature, 13 no token,
     * 8 consume failed, 9 exception. On success the purchase is consumed, so the same product can
     * be bought again.
     */
    public PurchaseInfo GetBoughtItem(int resultCode, Intent intent)
    {
    	PurchaseInfo retObj = new PurchaseInfo();
    	retObj.Name = "";
    	retObj.ErrorCode = 0;
    	LastPurchaseDetails = "Market:GooglePlay v3"+"\n";
        if (ConnectionEstablished == false) { retObj.ErrorCode = 1; LastPurchaseDetails +="Status:" + String.valueOf(retObj.ErrorCode)+"\n";  return retObj; }//"not connected"
        if (intent == null ) { retObj.ErrorCode = 2; LastPurchaseDetails +="Status:" + String.valueOf(retObj.ErrorCode)+"\n"; return retObj; }            	
        if (resultCode != Activity.RESULT_OK ) { retObj.ErrorCode = 3; LastPurchaseDetails +="Status:Cancelled"+"\n"; return retObj; } //not okay = canceled
        if (IntentResponseToIntValue(intent) != 0) { retObj.ErrorCode = 4; LastPurchaseDetails +="Status:" + String.valueOf(retObj.ErrorCode)+"\n"; return retObj; }
        String purchaseData= intent.getStringExtra("INAPP_PURCHASE_DATA");
        if (purchaseData == null) { retObj.ErrorCode = 5; LastPurchaseDetails +="Status:" + String.valueOf(retObj.ErrorCode)+"\n"; return retObj; }
        String dataSignature =intent.getStringExtra("INAPP_DATA_SIGNATURE");
        if (dataSignature == null) { retObj.ErrorCode = 6; LastPurchaseDetails +="Status:" + String.valueOf(retObj.ErrorCode)+"\n"; return retObj; }
        
        //expected developer payload, as passed to getBuyIntent
        String x = "";
        x += (char)75;
        x += (char)(x.charAt(0) - 17 + 9);
        x += (char)(x.charAt(1) - 23 + 28);
        x += (char)(x.charAt(1) - 20 + 24 + 63 ^ 0xc7);
        x += (char)(x.charAt(0) & 0x24 ^ 0x4d);
        x += (char)((x.charAt(2) | 2) - 2);
        x += (char)((x.charAt(3) | 0x3c) ^ 0x33);
        x += (char)((x.charAt(4) - 59 & 0x3f & 0x37) + 70);
        x += (char)(((x.charAt(2) | 3) ^ 0x1e) - 15 + 12);
        x += (char)(x.charAt(2) & 0x1b ^ 0x50);
        x += (char)(((x.charAt(4) ^ 0x2b) + 47 | 0x20) ^ 0xe2);
        x += (char)((x.charAt(5) & 0x11) + 87);
        x += (char)((x.charAt(4) + 30 | 0x22) ^ 0x23);
        x += (char)(x.charAt(7) + 17 ^ 0x2a);
        x += (char)((x.charAt(11) - 62 | 0x28) ^ 0x7c);
        x += (char)((x.charAt(10) | 0x3a) - 54);
        x += (char)(x.charAt(6) ^ 3 ^ 0x19 ^ 0xd);
        x += (char)(x.charAt(14) + 31 - 11);
        x += (char)((x.charAt(16) ^ 0xf) - 17);
        x += (char)((x.charAt(1) + 31 | 0x39) - 42);
        x += (char)(x.charAt(11) + 42 ^ 0xcd);
        x += (char)(((x.charAt(11) ^ 0x1d) & 0x16 | 0x3a) ^ 0x75);
        x += (char)(x.charAt(4) - 39 ^ 0x64);
        x += (char)((x.charAt(8) | 0x29) - 55);
        x += (char)((x.charAt(7) + 22 ^ 0x13) - 48);
        x += (char)(x.charAt(12) - 55 + 66);
        x += (char)(((x.charAt(7) | 0x12) & 0x20) + 73);
        x += (char)(((x.charAt(16) | 0x16) ^ 0x2f) - 23);
        x += (char)((x.charAt(24) + 23 ^ 0x3a) - 52 ^ 0x7d);
        x += (char)(x.charAt(0) + 56 - 49);
        x += (char)((x.charAt(7) | 0x35) - 51);
        x += (char)(x.charAt(1) + 4 ^ 0xc);
                
        try{
        	JSONObject jObj = new JSONObject(purchaseData);
        	LastPurchaseDetails +="App:"+jObj.optString("packageName")+"\n";
        	LastPurchaseDetails +="OrderId:"+jObj.optString("orderId")+"\n";
        	LastPurchaseDetails +="ProductID:"+jObj.optString("productId")+"\n";
        	
        	String packName = jObj.optString("packageName");
        	// The purchase must belong to this app's own package name, as read in the constructor.
        	if (packName == null || packageName.equals(packName) == false) { retObj.ErrorCode = 10; LastPurchaseDetails +="Status:" + String.valueOf(retObj.ErrorCode)+"\n"; return retObj; }
        	
        	String developerpayload = jObj.optString("developerPayload");
        	if (developerpayload == null || x.equals(developerpayload) == false) { retObj.ErrorCode = 11; LastPurchaseDetails +="Status:" + String.valueOf(retObj.ErrorCode)+"\n"; return retObj; }
        	
	        String productId = jObj.optString("productId");
	        // Name is set before the remaining checks, so failures from code 7 onward still report
	        // the product id.
	        retObj.Name = productId;
	        if (productId == null || productId.length() == 0) { retObj.ErrorCode = 7; LastPurchaseDetails +="Status:" + String.valueOf(retObj.ErrorCode)+"\n"; return retObj; } //no product ID
	        
	        //test purchases does not have signatures
	        if (productId.equals("android.test.purchased") == false)
	        	if (dataSignature == null || dataSignature.length() == 0) { retObj.ErrorCode = 12; LastPurchaseDetails +="Status:" + String.valueOf(retObj.ErrorCode)+"\n"; return retObj; } //no signatures provided
	        //the signature itself is not verified here
	        
	        String purchaseToken = jObj.optString("purchaseToken");
	        if (purchaseToken == null || purchaseToken.length() == 0) { retObj.ErrorCode = 13; LastPurchaseDetails +="Status:" + String.valueOf(retObj.ErrorCode)+"\n"; return retObj; } //no purchase token provided
	        
        	// Consuming right away makes every product a consumable; it no longer appears in later
        	// getPurchases results.
        	int response = Srv.consumePurchase(3, packageName, purchaseToken);
        	if (response != 0) { retObj.ErrorCode = 8; LastPurchaseDetails +="Status:" + String.valueOf(retObj.ErrorCode)+"\n"; return retObj; }//response != 0        	
        }catch(Exception e){ 
        	e.printStackTrace();
        	retObj.ErrorCode = 9; LastPurchaseDetails +="Status:" + String.valueOf(retObj.ErrorCode)+"\n"; return retObj; 
        }                
        
        retObj.ErrorCode = 0; //seems like everything went fine       
        LastPurchaseDetails +="Status:Completed"+"\n";
        return retObj;
    }        	
    
	/**
	 * Callbacks that fill or clear Srv and always set connectionAttemptCompleted, so Connect's
	 * wait loop can end early.
	 */
	ServiceConnection Conn = new ServiceConnection()
	{
		public void onServiceDisconnected(ComponentName name)
		{
			Srv = null;
			ConnectionEstablished = false;
			connectionAttemptCompleted = true;
		}

		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			try{
	            Srv = IInAppBillingService.Stub.asInterface(binder);
	            // A nonzero result means in-app billing is not supported for this package.
	            int isAv = Srv.isBillingSupported( 3, packageName, "inapp" /*itemType*/ );
	            if (isAv != 0 ) { Srv = null; ConnectionEstablished = false; }                    
	                                
	            // ServiceAvailable stays true until Dispose, and TryToBuy and UpdateItemPrices
	            // require it before they attempt a connection.
	            ServiceAvailable = true;
				ConnectionEstablished = true;
				connectionAttemptCompleted = true;
				OnServiceInitedDebugCallback();
				// Owned purchases are reloaded on every successful connection.
				if (Srv != null) UpdatePurchaseItemList();

	            String skusToQuery=listOfItemsToQueryPriceFor;
	            // Cleared before querying, so each ConnectAndQueryInfo list is prefetched at most
	            // once.
	            listOfItemsToQueryPriceFor = "";
	            if (skusToQuery.length()>0 && Srv != null)
	            	UpdateItemPrices(skusToQuery);
			} catch(Exception e) {
				e.printStackTrace();
				ConnectionEstablished = false;
				Srv = null;
				connectionAttemptCompleted = true;
			}
		}
	};
	
	/**
	 * Empty hook that runs after the flags are set and before purchases and prices are loaded.
	 */
	private void OnServiceInitedDebugCallback()
	{
	}
	
    /**
     * Only stores the activity, its application context and the package name; no binding happens
     * until Connect is called.
     */
    public GooglePlayBilling(Activity a, String SignatureHash)
    {
   		Act = a;
   		Ctx = a.getApplicationContext();
   		packageName = Ctx.getPackageName();
   		LastPurchaseDetails = "";
   		currencyName = 0;//default
   		listOfItemsToQueryPriceFor = "";
   		
   		ConnectionEstablished = false;
   		ServiceAvailable = false;   		
		Srv = null;
	}		
}

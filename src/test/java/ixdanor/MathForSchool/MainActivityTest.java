package ixdanor.MathForSchool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.android.vending.billing.StandInPlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * JUnit builds a new instance for each test method, so every test gets a fresh store and
	 * ownership does not carry over between tests.
	 */
	StandInPlayStore Store = Launcher.InstallPlayStore();

	void Deliver(MainActivity act, int resultCode, Intent data)
	{
		// Reuses the request code of the last intent sender the activity started, so the result
		// counts as a billing result; this needs an earlier TryToBuy.
		ShadowActivity.IntentSenderRequest request = shadowOf(act).getLastIntentSenderRequest();
		shadowOf(act).callOnActivityResult(request.requestCode, resultCode, data);
	}

	boolean Owned(String sku)
	{
		// Reads ownership straight from the store with version 3 and the app's package.
		return Store.getPurchases(3, "ixdanor.MathForSchool", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku);
	}

	@Test
	public void StartConnectsAndDestroyDisposes()
	{
		ActivityController<MainActivity> app = Launcher.Start();
		GooglePlayBilling billing = app.get().Billing;
		assertTrue(billing.IsServiceAvailable());
		app.destroy();
		assertFalse(billing.IsServiceAvailable());
		assertNull(billing.Srv);
	}

	@Test
	public void PricesAreFilledAtConnectAndOnDemand()
	{
		GooglePlayBilling billing = new GooglePlayBilling(Launcher.Start().get(), "");
		// Only math.fractions is queried at connect; nothing.here is not sold by the store, so it
		// gets no price.
		billing.ConnectAndQueryInfo(false, "math.fractions, nothing.here");
		shadowOf(Looper.getMainLooper()).idle();
		// 1990000 micros ends up as 199, a price in cents.
		assertEquals(Integer.valueOf(199), billing.itemsPrice.get("math.fractions"));
		assertFalse(billing.itemsPrice.containsKey("math.geometry"));
		// math.geometry was not fetched at connect, so GetItemPrice fetches it on demand: 2490000
		// micros gives 249.
		assertEquals(249, billing.GetItemPrice("math.geometry"));
		// The currency is packed into one int with one character per byte, 'U' highest.
		assertEquals('U' << 16 | 'S' << 8 | 'D', billing.currencyName);
		assertEquals(-1, billing.GetItemPrice("nothing.here"));
	}

	@Test
	public void BuyStartsTheStoresIntentSender()
	{
		MainActivity act = Launcher.Start().get();
		assertTrue(act.Billing.TryToBuy("math.fractions", "payload"));
		// MainActivity ignores a result unless IsBillingRequestCode recognises its code, so the
		// started request must carry such a code.
		assertTrue(act.Billing.IsBillingRequestCode(shadowOf(act).getLastIntentSenderRequest().requestCode));
		// The store answers response 4 for a sku it does not sell, so TryToBuy reports false.
		assertFalse(act.Billing.TryToBuy("nothing.here", "payload"));
	}

	@Test
	public void BuyWithoutStoreFails()
	{
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(Launcher.StoreName);
		MainActivity act = Launcher.Start().get();
		assertFalse(act.Billing.IsServiceAvailable());
		assertFalse(act.Billing.TryToBuy("math.fractions", "payload"));
	}

	@Test
	public void StoresAnswerReachesTheApp() throws Exception
	{
		MainActivity act = Launcher.Start().get();
		act.Billing.TryToBuy("math.fractions", "payload");
		// The store was not told to pay, so it answers RESULT_CANCELED with response 1; the test
		// expects error code 3, a Cancelled status and nothing owned.
		Deliver(act, Store.AnswerCode(), Store.Answer());
		assertEquals(3, act.LastPurchase.ErrorCode);
		assertTrue(act.Billing.LastPurchaseDetails.contains("Status:Cancelled"));
		assertFalse(Owned("math.fractions"));

		Store.MakeUserPay();
		act.Billing.TryToBuy("math.fractions", "payload");
		// After MakeUserPay the answer carries purchase data and a signature; the test expects
		// code 11 and the store now lists the item as owned.
		Deliver(act, Store.AnswerCode(), Store.Answer());
		assertEquals(11, act.LastPurchase.ErrorCode);
		assertTrue(Owned("math.fractions"));

		// A result with no data intent is expected to give error code 2.
		Deliver(act, Activity.RESULT_OK, null);
		assertEquals(2, act.LastPurchase.ErrorCode);
		// Purchase data naming another package is expected to be rejected with code 10, even
		// though its response code is 0.
		Intent other = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "s")
			.putExtra("INAPP_PURCHASE_DATA", "{\"packageName\":\"other.app\",\"productId\":\"math.geometry\"}");
		Deliver(act, Activity.RESULT_OK, other);
		assertEquals(10, act.LastPurchase.ErrorCode);
	}

	@Test
	public void ConsumeRemovesOnlyAnOwnedItem() throws Exception
	{
		Store.MakeUserPay();
		// The item is bought on the store directly before the activity starts, so ConsumeItem must
		// act on a purchase the app never saw delivered.
		Store.getBuyIntent(3, "ixdanor.MathForSchool", "math.fractions", "inapp", "");
		Store.Answer();
		MainActivity act = Launcher.Start().get();
		// Consuming an item that is not owned leaves the owned one in place.
		act.Billing.ConsumeItem("math.geometry");
		assertTrue(Owned("math.fractions"));
		act.Billing.ConsumeItem("math.fractions");
		assertFalse(Owned("math.fractions"));
	}

	@Test
	public void AdBannerFollowsTheActivity()
	{
		ActivityController<MainActivity> app = Launcher.Start();
		StandInAdBanner ad = (StandInAdBanner) app.get().Ad;
		FrameLayout content = app.get().findViewById(android.R.id.content);
		// The banner shows only while it is loaded, visible and the activity is running: pause
		// hides it, resume shows it again, and SetVisible(false) hides it even while running.
		assertTrue(ad.IsLoaded() && ad.IsVisible());
		assertSame(content, ad.Banner.getParent());
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) ad.Banner.getLayoutParams()).gravity);
		assertEquals(View.VISIBLE, ad.Banner.getVisibility());
		app.pause();
		assertEquals(View.GONE, ad.Banner.getVisibility());
		app.resume();
		ad.SetVisible(false);
		assertFalse(ad.IsVisible());
		assertEquals(View.GONE, ad.Banner.getVisibility());
		app.pause().stop().destroy();
		// Destroy detaches the banner from the content view.
		assertNull(ad.Banner.getParent());
	}
}

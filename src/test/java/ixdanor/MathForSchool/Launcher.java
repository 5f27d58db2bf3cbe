package ixdanor.MathForSchool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.StandInPlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

//Starts the app on a Robolectric device with the stand-in Play Store: mvn -q test -Dtest=Launcher
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	public static ComponentName StoreName = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

	//puts the stand-in Play Store's billing service on the device, resolvable and bindable
	public static StandInPlayStore InstallPlayStore()
	{
		Application app = RuntimeEnvironment.getApplication();
		StandInPlayStore store = new StandInPlayStore(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// The service entry and its intent filter let the bind intent resolve to StoreName, and
		// the third call makes binding that intent hand back this store as the binder; without the
		// service entry billing stays unavailable, as BuyWithoutStoreFails shows.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(StoreName);
		shadowOf(app.getPackageManager()).addIntentFilterForService(StoreName, new IntentFilter(bind.getAction()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, StoreName, store);
		// Prices are in micros: 1990000 is 1.99 USD, which the tests expect to read back as 199
		// cents.
		store.AddProduct("math.fractions", 1990000, "USD");
		store.AddProduct("math.geometry", 2490000, "USD");
		return store;
	}

	public static ActivityController<MainActivity> Start()
	{
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		// Idling the main looper runs work posted during setup, so the billing connection is in
		// place before the caller looks at the activity.
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	@Test
	public void Run() throws Exception
	{
		InstallPlayStore();
		MainActivity act = Start().get();
		System.out.println("Billing service available: " + act.Billing.IsServiceAvailable());
		for (String sku : new String[] { "math.fractions", "math.geometry" })
			System.out.println(sku + ": " + act.Billing.GetItemPrice(sku) + " cents, currency " + act.Billing.currencyName);
		System.out.println("Ad banner loaded: " + act.Ad.IsLoaded() + ", visible: " + act.Ad.IsVisible());
	}
}

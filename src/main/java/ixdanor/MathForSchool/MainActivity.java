/*
 * Sets up in-app billing and a bottom-aligned ad banner when the activity is created, passes
 * billing results from onActivityResult into LastPurchase, and forwards each lifecycle step to the
 * ad, disposing billing and the ad on destroy.
 */
package ixdanor.MathForSchool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

public class MainActivity extends Activity
{
	public GooglePlayBilling Billing;
	public GooglePlayBilling.PurchaseInfo LastPurchase;
	public IAndroidGenericAd Ad;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Billing = new GooglePlayBilling(this, "");
		Billing.Connect(false);
		Ad = new StandInAdBanner(this);
		Ad.SetAlignament(Gravity.BOTTOM);
		Ad.Load();
		Ad.SetVisible(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only results whose request code the billing object claims are parsed; any other activity
		// result leaves LastPurchase unchanged.
		if (Billing.IsBillingRequestCode(requestCode))
			LastPurchase = Billing.GetBoughtItem(resultCode, data);
	}

	@Override
	protected void onStart() { super.onStart(); Ad.OnStart(); }
	@Override
	protected void onResume() { super.onResume(); Ad.OnResume(); }
	@Override
	protected void onPause() { Ad.OnPause(); super.onPause(); }
	@Override
	protected void onStop() { Ad.OnStop(); super.onStop(); }

	@Override
	protected void onDestroy()
	{
		Billing.Dispose();
		Ad.OnDestroy();
		super.onDestroy();
	}
}

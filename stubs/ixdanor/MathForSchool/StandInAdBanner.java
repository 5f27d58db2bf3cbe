// Stand-in for the ad network's banner (no real ads): a yellow bar with the word "Ad", placed in the activity's content.
package ixdanor.MathForSchool;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class StandInAdBanner implements IAndroidGenericAd
{
	TextView Banner;
	boolean Loaded, Visible, Running;

	public StandInAdBanner(Activity act)
	{
		Banner = new TextView(act);
		Banner.setText("Ad");
		Banner.setTextColor(Color.BLACK);
		Banner.setBackgroundColor(Color.YELLOW);
		Banner.setGravity(Gravity.CENTER);
		act.addContentView(Banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		Update();
	}

	public void OnStart() { Running = true; Update(); }
	public void OnPause() { Running = false; Update(); }
	public void OnResume() { Running = true; Update(); }
	public void OnStop() { Running = false; Update(); }

	public void OnDestroy()
	{
		if (Banner.getParent() != null)
			((ViewGroup) Banner.getParent()).removeView(Banner);
	}

	public void SetAlignament(int AlignGravity)
	{
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) Banner.getLayoutParams();
		p.gravity = AlignGravity;
		Banner.setLayoutParams(p);
	}

	public void Load() { Loaded = true; Update(); }
	public boolean IsLoaded() { return Loaded; }
	public void SetVisible(boolean visible) { Visible = visible; Update(); }
	public boolean IsVisible() { return Visible; }

	void Update()
	{
		Banner.setVisibility(Loaded && Visible && Running ? View.VISIBLE : View.GONE);
	}
}

/*
 * Contract for an ad implementation: the host forwards activity lifecycle events, and the ad
 * loads, aligns, shows or hides itself.
 */
package ixdanor.MathForSchool;

public interface IAndroidGenericAd
{
	public void OnStart();
	public void OnPause();	
	public void OnResume();	
	public void OnStop();
	public void OnDestroy();
	public void SetAlignament(int AlignGravity);
	public void Load();
	public boolean IsLoaded();
	public void SetVisible(boolean visible);
	public boolean IsVisible();
}

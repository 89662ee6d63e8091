/* Stand-in for the Titanium runtime's TiRootActivity (outside code, not served by any registry):
   the app's root activity; its content is an empty container that the script layer adds its views to. */
package org.appcelerator.titanium;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

public class TiRootActivity extends FragmentActivity
{
	private FrameLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		layout = new FrameLayout(this);
		layout.setId(View.generateViewId());
		setContentView(layout);
	}

	/** The container the script layer adds views to. */
	public FrameLayout getLayout()
	{
		return layout;
	}
}

/* Stand-in for the Titanium runtime's TiUIFragment (outside code, not served by any registry):
   a view whose native view is a container; once that is in the activity's window, the fragment from
   createFragment() is added into it with the activity's support fragment manager. */
package org.appcelerator.titanium.view;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;

import org.appcelerator.titanium.proxy.TiViewProxy;

public abstract class TiUIFragment extends TiUIView implements View.OnAttachStateChangeListener
{
	private final FragmentActivity activity;
	private Fragment fragment;

	public TiUIFragment(TiViewProxy proxy, Activity activity)
	{
		super(proxy);
		this.activity = (FragmentActivity) activity;
		FrameLayout container = new FrameLayout(activity);
		container.setId(View.generateViewId());
		container.addOnAttachStateChangeListener(this);
		setNativeView(container);
	}

	protected abstract Fragment createFragment();

	/** Called once the fragment's view exists. */
	protected void onViewCreated()
	{
	}

	public Fragment getFragment()
	{
		return fragment;
	}

	@Override
	public void onViewAttachedToWindow(View container)
	{
		if (fragment != null) {
			return;
		}
		fragment = createFragment();
		FragmentManager manager = activity.getSupportFragmentManager();
		manager.beginTransaction().add(container.getId(), fragment).commit();
		manager.executePendingTransactions();
		if (fragment.getView() != null) {
			onViewCreated();
		}
	}

	@Override
	public void onViewDetachedFromWindow(View container)
	{
	}

	@Override
	public void release()
	{
		View container = getNativeView();
		if (container != null) {
			container.removeOnAttachStateChangeListener(this);
		}
		if (fragment != null) {
			activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
			fragment = null;
		}
		super.release();
	}
}

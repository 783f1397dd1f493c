/*
 * Main screen built from three action-bar tabs, each carrying its fragment instance as its tag.
 * Selecting a tab replaces whatever fills android.R.id.content with that tab's fragment, so only
 * one fragment is shown at a time, and the same instance comes back whenever its tab does.
 * selectTab lets callers switch tabs by fragment class, and permission results are passed on to
 * the fragment currently in the content.
 */
package com.dratenix.profieldevents.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.dratenix.application.ui.RootActionBarActivity;
import com.dratenix.profieldevents.R;
import com.dratenix.profieldevents.ui.fragments.HistoryFragment;
import com.dratenix.profieldevents.ui.fragments.ScanFragment;
import com.dratenix.profieldevents.ui.fragments.SynchronizeFragment;

/**
 * Main screen: the tabs Scan, History and Synchronize, each showing its fragment in the content.
 */
public class MainActivity extends RootActionBarActivity implements ActionBar.TabListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The fragments are created once here, and the order of these calls is the order of the
		// tabs.
		this.addTab(actionBar, R.string.act_main_tab_scan, ScanFragment.newInstance());
		this.addTab(actionBar, R.string.act_main_tab_history, HistoryFragment.newInstance());
		this.addTab(actionBar, R.string.act_main_tab_synchronize, SynchronizeFragment.newInstance());
	}

	private void addTab(ActionBar actionBar, int text, Fragment fragment) {
		actionBar.addTab(actionBar.newTab().setText(text).setTag(fragment).setTabListener(this));
	}

	/**
	 * Shows the tab of the given fragment class.
	 */
	public void selectTab(Class<? extends Fragment> fragmentClass) {
		ActionBar actionBar = this.getSupportActionBar();
		for (int i = 0; i < actionBar.getTabCount(); i++) {
			// The tag is matched by class, so an instance of a subclass also matches, and when
			// several tabs match, the last one ends up selected.
			if (fragmentClass.isInstance(actionBar.getTabAt(i).getTag())) {
				actionBar.selectTab(actionBar.getTabAt(i));
			}
		}
	}

	/**
	 * ScanFragment asks for the camera through the activity, so the answer is handed on to the
	 * fragment shown.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the fragment currently in the content receives the result.
		this.getSupportFragmentManager().findFragmentById(android.R.id.content)
				.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// replace removes the previous tab's fragment from the content, which is why
		// onTabUnselected has nothing to do.
		ft.replace(android.R.id.content, (Fragment) tab.getTag());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}

package se.talmevia.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.talmevia.ui.BaseActivity;
import se.talmevia.wellness.R;

/**
 * Hosts a GroupActivityListFragment as a child fragment.
 */
public class MyBookingsFragment extends Fragment {
	
	private GroupActivityListFragment fragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.activity_fragment_holder, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// The child is added on the first start only; later starts, and a recreated fragment,
		// keep the one already in the holder.
		FragmentManager childFragMan = getChildFragmentManager();
        fragment = (GroupActivityListFragment) childFragMan.findFragmentById(R.id.fragment_holder);
        if (fragment == null) {
            FragmentTransaction childFragTrans = childFragMan.beginTransaction();

            fragment = GroupActivityListFragment.newInstance(BaseActivity.getApiUrl(), true);
            childFragTrans.add(R.id.fragment_holder, fragment);
            childFragTrans.commit();
        }
        
	}
	
	/**
	 * Does nothing until onStart has found or created the child.
	 */
	public void refresh() {
		if(fragment != null)
			fragment.refresh();
	}
}

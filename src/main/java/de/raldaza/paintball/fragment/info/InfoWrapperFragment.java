package de.raldaza.paintball.fragment.info;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.raldaza.paintball.R;
import de.raldaza.paintball.fragment.WebFragment;

/**
 * Contains a fragment with a web-page and a fragment holding a list of infos.
 * Clicking the info shows the web-page and allows to go back to the info list.
 */
public class InfoWrapperFragment extends Fragment {
	private static final String TAG = "paintiw";
	/**
	 * The URL is restored from saved state. When it is non-null, the web page is reopened over the
	 * list.
	 */
	public String url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		if (savedInstanceState != null) {
			url = savedInstanceState.getString("url");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		return inflater.inflate(R.layout.wrapper, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "onActivityCreated");
		final InfoListFragment list = new InfoListFragment();
		
		// send event on click to the inner fragment manager
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// item[1] is the URL column of the rows built in InfoListFragment.addToModel.
				String item[] = (String[])list.getListAdapter().getItem(position);
				
				WebFragment web = new WebFragment();
				web.setURL(item[1]);
				url = item[1];
				
				// Putting the page on the back stack lets back() pop it to reveal the list again.
				getChildFragmentManager().beginTransaction().replace(R.id.container, web).addToBackStack(null).commit();
			}
		});
		// The list is committed without a back-stack entry, so a count of 0 means the list is
		// showing. A back stack restored after recreation is dropped first, since the list and
		// the page are made anew here.
		getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		getChildFragmentManager().beginTransaction().replace(R.id.container, list).commit();
		
		Log.i(TAG, "url=" + url);
		
		if (url != null) {
			WebFragment web = new WebFragment();
			web.setURL(url);
			
			getChildFragmentManager().beginTransaction().replace(R.id.container, web).addToBackStack(null).commit();
			
			// After one page has been pushed, exactly one entry is expected. Other counts are only
			// logged.
			int t = getChildFragmentManager().getBackStackEntryCount();
			if (t != 1) {
				Log.w(TAG, "******** illegal stack " + t + " != 1");
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
	}
	
	/**
	 * Handles system back to first display the info list again before leaving it.
	 * @return true if back was handled by the info list, false when the info list should be left
	 */
	public boolean back() {
		Log.i(TAG, "back iw");
		int t = getChildFragmentManager().getBackStackEntryCount();
		Log.i(TAG, "current count=" + t);
		// The list is showing. Clearing url stops the page from being restored, and false lets the
		// caller handle leaving.
		if (t == 0) {
			url = null;
			return false;
		}
		
		// The pop happens immediately, so the list is back in the container before true is
		// returned; the closed page is not restored either.
		url = null;
		getChildFragmentManager().popBackStackImmediate();
		return true;
	}
}

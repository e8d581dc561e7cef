/*
 * Lists info topics whose rows each hold a localized title and the URL of the page behind it,
 * showing only the title. The config with those URLs is kept as JSON in the default
 * SharedPreferences under "infoconfig", with its save time under "infodate". A config that parses
 * is shown at once, and when it is older than a week a background task refreshes the stored copy
 * without touching the list. Otherwise a foreground task loads it, shows the loading view, saves
 * it and fills the list. mIsRunning keeps a second task from starting while one is pending, and
 * row clicks are passed to the listener set from outside.
 */
package de.raldaza.paintball.fragment.info;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import de.raldaza.paintball.R;
import de.raldaza.paintball.dto.InfoConfigDTO;
import de.raldaza.paintball.service.InfoService;
import de.raldaza.paintball.util.ExceptionUtil;
import de.raldaza.paintball.util.MemoryCache;

public class InfoListFragment extends ListFragment {
	private static final String TAG = "painti";

	private LoadInfoConfigTask mLoadItemTask;
	/**
	 * True from task start until addToModel, onCancelled, onPostExecute or onDestroy clears it.
	 */
	private boolean mIsRunning;
	/**
	 * Each row is a two-element array: [0] is the title shown, [1] the URL of the page.
	 */
	private ItemAdapter mItemArray;
	private View mLoading;

	/**
	 * Receives row clicks; while it is null, clicks are only logged.
	 */
	private AdapterView.OnItemClickListener listener;

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		// Created in onCreate rather than onCreateView, so the rows survive when the view is
		// rebuilt.
		mItemArray = new ItemAdapter(getActivity(), R.layout.infofragment_row);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.infofragment, null);
		mLoading = v.findViewById(R.id.loading_icon);

		setListAdapter(mItemArray);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A pending task will fill the list itself, so a rebuilt view does not start another load.
		if (!mIsRunning) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			String json = sharedPref.getString("infoconfig", null);
			long date = sharedPref.getLong("infodate", 0);
			
			InfoConfigDTO ic = null;
			
			if (json != null) {
				Gson gson = new Gson();
				try {
					// A parse failure leaves ic null, which leads to the foreground load below.
					ic = gson.fromJson(json, InfoConfigDTO.class);
				} catch (Exception e) {
				}
				
				// The age in minutes, negative for a date in the past; e.g. a save 8 days ago
				// gives -11520, which is below -10080 (7 * 24 * 60) and so starts a refresh.
				long minutes = (date - System.currentTimeMillis()) / 1000 / 60;
				Log.i("paint", "diff=" + minutes);
				
				// refresh the stored config in the background when it is older than a week
				if (minutes < -10080) {
					Log.i("paint", "set onlyLoad");
					mIsRunning = true;
					mLoadItemTask = new LoadInfoConfigTask(true);
					mLoadItemTask.execute();
				}
			} 
			
			// The cached config is shown at once; only when none could be read does the user wait
			// for a foreground load.
			if (ic != null) {
				addToModel(ic);
			} else {
				mIsRunning = true;
				mLoadItemTask = new LoadInfoConfigTask(false);
				mLoadItemTask.execute();
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		if (mIsRunning && mLoadItemTask != null) {
			// After cancel, AsyncTask runs onCancelled instead of onPostExecute, so a late result
			// is neither saved nor added to the list.
			mLoadItemTask.cancel(false);
		}
		mIsRunning = false;
		mLoadItemTask = null;
		mItemArray = null;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i(TAG, "clicked");

		if (listener != null) {
			listener.onItemClick(l, v, position, id);
		}
	}
	
	private void addToModel(InfoConfigDTO ic) {
		// Clears the running flag even when the fragment is detached. The isAdded check keeps
		// getResources and the adapter from being used after detachment.
		mIsRunning = false;
		if (isAdded()) {
			Log.i("paint", "notify change");
			mItemArray.clear();
			mItemArray.add(new String[] {getResources().getString(R.string.menu_info_locations), ic.locations});
			mItemArray.add(new String[] {getResources().getString(R.string.menu_info_price), ic.prices});
			mItemArray.add(new String[] {getResources().getString(R.string.menu_info_bonus), ic.loyalty});
			mItemArray.add(new String[] {getResources().getString(R.string.menu_info_open), ic.openhours});
			mItemArray.add(new String[] {getResources().getString(R.string.menu_info_imprint), ic.termsAndConditions});
			mItemArray.add(new String[] {getResources().getString(R.string.menu_info_contact), ic.contact});
			// The last row points to a page bundled in the app's assets, not to the config.
			mItemArray.add(new String[] {getResources().getString(R.string.menu_info_about), "file:///android_asset/de/notes.html"});
			
			mItemArray.notifyDataSetChanged();
		}
	}

	private class ItemAdapter extends ArrayAdapter<String []> {
		private Activity context;

		public ItemAdapter(Activity context, int textViewResourceId){
			super(context, textViewResourceId); 
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.d(TAG, "getView;" + position);
			View rowView = convertView;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.infofragment_row, null); 
			}
			// Only item[0], the title, is shown; the URL in item[1] is read by the click listener.
			String [] item = getItem(position);
			((TextView)rowView.findViewById(R.id.row_txt)).setText(item[0]);
			return rowView;
		}
	}
	private class LoadInfoConfigTask extends AsyncTask<Integer, Void, InfoConfigDTO> {
		/**
		 * Taken when the task is built in onActivityCreated, while getActivity is set; the
		 * application context does not tie the task to the activity.
		 */
		private Context context = getActivity().getApplicationContext();
		private Exception mException;
		/**
		 * True for the weekly refresh: no loading view, no error message and no list update, only
		 * the save to preferences.
		 */
		private boolean onlyLoad;
		
		public LoadInfoConfigTask(boolean onlyLoad) {
			this.onlyLoad = onlyLoad;
		}
		
		protected InfoConfigDTO doInBackground(Integer... params) {
			try {
				Log.i("paint", "load infoconfig i background");
				mException = null;
				MemoryCache mc = MemoryCache.getInstance();
				// The process-wide MemoryCache is asked first; InfoService is called only when it
				// has no config, and its result is cached for later tasks.
				InfoConfigDTO ic = (InfoConfigDTO)mc.getSeralizable("infoconfig");
				if (ic == null) {
					InfoService is = new InfoService(context);
					ic = is.readConfig();
					mc.put("infoconfig", ic);
				}
				
				return ic;
			} catch (Exception e) {
				Log.e("paint", "failure while loading images ", e);
				mException = e;
				// Cancelling from the background makes AsyncTask call onCancelled instead of
				// onPostExecute, which reports mException.
				cancel(false);
				return null;
			}
		}
		
		@Override
		protected void onCancelled() {
			Log.i("paint", "onCancelled", mException);
			super.onCancelled();
			mIsRunning = false;
			
			// A failed background refresh stays silent, and the list keeps the config already
			// shown.
			if (! onlyLoad) {
				mLoading.setVisibility(View.INVISIBLE);
				if (mException != null) {
					ExceptionUtil.displayError(context, mException);
				}
			}
		}

		@Override
		protected void onPostExecute(InfoConfigDTO result) {
			Log.i("paint", "found " + result + " infoconfig");
			mIsRunning = false;
			mLoading.setVisibility(View.INVISIBLE);

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			
			Gson gson = new Gson(); 
			String json =  gson.toJson(result);

			SharedPreferences.Editor e = sharedPref.edit();
			e.putString("infoconfig", json);
			// Saving the current time restarts the one-week age check in onActivityCreated.
			e.putLong("infodate", System.currentTimeMillis());
			e.commit();
			if (! onlyLoad) {
				addToModel(result);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set here as well as before execute, so the flag is true for the whole run.
			mIsRunning = true;
			if (! onlyLoad) {
				mLoading.setVisibility(View.VISIBLE);
			}
		}
	}
}

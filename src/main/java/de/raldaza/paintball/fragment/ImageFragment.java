/*
 * Shows a grid of image thumbnails whose URLs come from ImageService through a background task;
 * tapping one hands its URL to an external image viewer. The URL list is cached in MemoryCache
 * under "images", so only the first load in the process goes to the network. Universal Image
 * Loader draws each cell with memory and disk caching and drives a per-cell progress bar.
 * mIsRunning is shared by the fragment and the task and keeps a single load in flight.
 */
package de.raldaza.paintball.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.raldaza.paintball.R;
import de.raldaza.paintball.service.ImageService;
import de.raldaza.paintball.util.ExceptionUtil;
import de.raldaza.paintball.util.MemoryCache;

import java.util.ArrayList;
import java.util.List;

public class ImageFragment extends Fragment {

	private LoadImageTask mLoadItemTask;
	private boolean mIsRunning;
	private ImageAdapter mImageAdapter;
	private View mLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("paint", "onCreate");
		// A retained fragment skips onCreate and onDestroy across activity recreation. The
		// adapter, task and mIsRunning survive, so onActivityCreated does not start a second load
		// while one is still running.
		setRetainInstance(true);
		mImageAdapter = new ImageAdapter(getActivity().getApplicationContext());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle bundle) {

		Log.d("paint", "imageFragment onCreateView");
		View view = inflater.inflate(R.layout.imagefragment, null);

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getActivity().getApplicationContext()));
		
		mLoading = view.findViewById(R.id.loading_icon);
		final GridView gridview = (GridView) view.findViewById(R.id.grid);
		gridview.setAdapter(mImageAdapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Cells are looked up through getUrl because getItem returns null.
				final String url = ((ImageAdapter) gridview.getAdapter()).getUrl(position);
				startImagePagerActivity(url);
			}
		});

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A later call after a finished load starts a new task, but that task reads the cached
		// list instead of the network.
		if (!mIsRunning) {
			mIsRunning = true;
			mLoadItemTask = new LoadImageTask();
			mLoadItemTask.execute();
		}
		
	}

	@Override
	public void onDestroy() {
		Log.i("paint", "eventFragment onDestroy");
		super.onDestroy();
		if (mIsRunning && mLoadItemTask != null) {
			// The background call finishes, but AsyncTask then calls onCancelled instead of
			// onPostExecute, so no list reaches the adjusted views.
			mLoadItemTask.cancel(false);
		}
		mIsRunning = false;
		mLoadItemTask = null;
		mImageAdapter = null;
	}


	private void startImagePagerActivity(String url) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "image/*");
		startActivity(intent);
	}	

	
	static class ViewHolder {
		ImageView imageView;
		ProgressBar progressBar;
	}


	private class ImageAdapter extends BaseAdapter {

		private List<String> urls = new ArrayList<String>();
		private Context mContext;
		private DisplayImageOptions options;

		public ImageAdapter(Context c) {
			mContext = c;
			// RGB_565 uses two bytes per pixel instead of four. considerExifParams lets EXIF
			// orientation be applied when decoding.
			options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
		}

		public int getCount() {
			return urls.size();
		}

		public String getUrl(int position) {
			return urls.get(position);
		}

		public long getItemId(int position) {
			return position;
		}


		public View getView(int position, View view, ViewGroup parent) {
			final ViewHolder holder;
			if (view == null) {
				LayoutInflater mInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = mInflater.inflate(R.layout.image_icon, parent, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView) view.findViewById(R.id.image);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// The listeners close over this row's holder. The bar is reset and shown when a load
			// starts, and hidden on success or failure.
			ImageLoader.getInstance().displayImage(urls.get(position), holder.imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					holder.progressBar.setProgress(0);
					holder.progressBar.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					holder.progressBar.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					holder.progressBar.setVisibility(View.GONE);
				}
			}, new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
					// The progress is a percentage; for example, 512 of 2048 bytes gives
					// round(25.0) = 25.
					holder.progressBar.setProgress(Math.round(100.0f * current / total));
				}
			});
			return view;
		}

		public Object getItem(int position) {
			return null;
		}

	}

	private void addToModel(List<String> images) {
		// isAdded guards the adapter, which onDestroy sets to null.
		mIsRunning = false;
		
		if (this.isAdded()) {
			Log.i("paint", "notify change");
			mImageAdapter.urls.clear();
			mImageAdapter.urls.addAll(images);
			mImageAdapter.notifyDataSetChanged();
		}
	}
	
	private class LoadImageTask extends AsyncTask<Integer, Void, List<String>> {

		private Exception mException;
		private Context context;

		public LoadImageTask() {
			context = getActivity().getApplicationContext();
		}

		@Override
		protected List<String> doInBackground(Integer... params) {
			try {
				Log.i("paint", "load images");
				mException = null;
				// The cached list is shared across fragment instances. The network is asked only
				// when the cache has no entry, and a fetched list is stored for later loads.
				List<String> images = (List<String>) MemoryCache.getInstance().getSeralizable("images");
				if (images == null) {
					images = new ImageService(context).readUrls();
					MemoryCache.getInstance().put("images", images);
				}
				return images;
			}
			catch (Exception ex) {
				Log.e("paint", "failure while loading images ", ex);
				mException = ex;
				// The cancellation sends AsyncTask to onCancelled, which shows mException;
				// onPostExecute therefore never receives null.
				cancel(false);
				return null;
			}
			
		}
		
		@Override
		protected void onCancelled() {
			Log.i("paint", "onCancelled");
			mIsRunning = false;
			mLoading.setVisibility(View.INVISIBLE);
			super.onCancelled();
			// mException is set only by a failed load. A cancellation from onDestroy leaves it
			// null and shows nothing.
			if (mException != null) {
				ExceptionUtil.displayError(context, mException);
			}
		}
		
		@Override
		protected void onPostExecute(List<String> result) {
			Log.i("paint", "found "+result.size()+"images");
			// The result is non-null here, because the failure path cancels the task instead of
			// returning.
			mIsRunning = false;
			mLoading.setVisibility(View.INVISIBLE);
			addToModel(result);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			mIsRunning = true;
			mLoading.setVisibility(View.VISIBLE);
		}
		
	}

}

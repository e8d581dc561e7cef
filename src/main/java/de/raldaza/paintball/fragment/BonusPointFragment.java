/*
 * Shows the user's loyalty point slots in a grid and drives every loyalty request from one
 * background task class that talks to BonusPointService. A scanned code handed in through the
 * fragment arguments is submitted once when the activity is ready. Tapping the next empty slot
 * starts the QR scanner after the camera permission check. The redeem button shows an HTML notice
 * from assets and, on proceed, runs a redeem request. The mIsRunning flag is shared by the
 * fragment and the task; it keeps a single load in flight and stops finished or cancelled tasks
 * from touching views after onDestroy.
 */
package de.raldaza.paintball.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import de.raldaza.paintball.R;
import de.raldaza.paintball.WebActivity;
import de.raldaza.paintball.dto.LoyaltyDTO;
import de.raldaza.paintball.dto.LoyaltyListDTO;
import de.raldaza.paintball.service.BonusPointService;
import de.raldaza.paintball.util.ExceptionUtil;
import de.raldaza.paintball.util.HttpResponseException;
import de.raldaza.paintball.util.MemoryCache;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BonusPointFragment extends Fragment {

	private static final String TAG = "paintqr";
	/**
	 * True only while a scanned code from the arguments still waits to be submitted;
	 * onActivityCreated hands it to the first task and resets it.
	 */
	boolean mIncrease = false;
	private String mCode;
	private LoyaltyTask mLoyaltyTask;
	/**
	 * Set while a task owns the loading indicator. The callback that ends the task clears it, and
	 * so does onDestroy; task callbacks that find it false leave the views alone.
	 */
	private boolean mIsRunning;
	private View mLoading;
	private LoyaltyAdapter mLoyaltyAdapter;
	/**
	 * ANDROID_ID, sent as the user id on every service call: register, incQR, readQR and redeem.
	 */
	private String mId;
	private Button mRedeemButton;
	private AlertDialog mCouponDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		mLoyaltyAdapter = new LoyaltyAdapter(getActivity().getApplicationContext());
		mIncrease = false;
		mId = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			mCode = bundle.getString("code");
			if (mCode != null) {
				Log.i(TAG, "******* increase qrurl="+mCode);
				mIncrease = true;
				// Clearing the retained arguments keeps the same code from being submitted again
				// when onCreate runs anew with them.
				bundle.clear();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle bundle) {

		Log.i(TAG, "onCreateView");
		final View view = inflater.inflate(R.layout.bonuspointfragment, null);
		mLoading = view.findViewById(R.id.loading_icon);
		GridView gridview = (GridView) view.findViewById(R.id.grid);
		gridview.setAdapter(mLoyaltyAdapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Log.i(TAG, "start qr scanner");
					// Only the enabled slot (see LoyaltyAdapter.isEnabled) delivers clicks.
					// Without camera permission this tap only asks for it; the scanner starts on a
					// later tap once permission is granted.
					int permissionCheck = ContextCompat.checkSelfPermission(BonusPointFragment.this.getContext(),
					        Manifest.permission.CAMERA);
					Log.i(TAG, "self permission="+permissionCheck);
					if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
						Log.i(TAG, "request permissions");
						// The answer to this request goes to the host activity's
						// onRequestPermissionsResult, not to this fragment.
						ActivityCompat.requestPermissions(BonusPointFragment.this.getActivity(), new String[] {Manifest.permission.CAMERA},
					               MY_PERMISSIONS_CAMERA);
					}
					else {
						Log.i(TAG, "permissions granted, now scan qr code");
						Intent intent = new Intent(getActivity().getApplicationContext(), CaptureActivity.class);
						intent.setAction("com.google.zxing.client.android.SCAN");
						intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
						try {
							// Started through the activity, so the scan result reaches the
							// activity's onActivityResult rather than this fragment's.
							BonusPointFragment.this.getActivity().startActivityForResult(intent, 6);
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
			}
		});
		mRedeemButton = (Button) view.findViewById(R.id.bt_redeem);
		mRedeemButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("paint", "going to redeem");
					LayoutInflater inflater = (LayoutInflater) BonusPointFragment.this.getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View aboutView = inflater.inflate(R.layout.about, null);
					StringBuilder buf = new StringBuilder();
					try {
					    BufferedReader in =
					        new BufferedReader(new InputStreamReader(BonusPointFragment.this.getActivity().getApplicationContext().getAssets().open(BonusPointFragment.this.getResources().getString(R.string.info_accept_language)+"/redeem.html")));
					    String str;
					    while ((str=in.readLine()) != null) {
					        // readLine drops line breaks, so one is appended to each line.
					        buf.append(str).append('\n');
					    }
					    in.close();
					}
					catch (Exception ex) {
						Log.w("card", "failed", ex);
					}
					WebView webView = (WebView) aboutView.findViewById(R.id.webview);
					// The asset base URL lets relative links and images in the page resolve inside
					// the app's assets.
					webView.loadDataWithBaseURL("file:///android_asset/", buf.toString(), "text/html", "UTF-8", null);
					webView.setWebViewClient(new MyWebViewClient(BonusPointFragment.this.getActivity()));
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BonusPointFragment.this.getActivity());
			        alertDialogBuilder.setTitle(BonusPointFragment.this.getResources().getString(R.string.loyalty_redeem));
			        alertDialogBuilder.setView(aboutView);
			        mCouponDialog = alertDialogBuilder.create();
					mCouponDialog.setButton(BonusPointFragment.this.getResources().getString(R.string.text_button_proceed),
					        new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						        	Log.i("paint", "now start redeem task");
						            // Set before execute so that onPostExecute treats this task's
						            // result as current; onPreExecute sets it again and shows the
						            // loading indicator.
						            mIsRunning = true;
						            mLoyaltyTask = new LoyaltyTask(mId);
						        	mLoyaltyTask.execute();
						            mCouponDialog.cancel();
						            mCouponDialog = null;
						        }
					        });
					mCouponDialog.setButton2(BonusPointFragment.this.getResources().getString(R.string.text_button_cancel),
					        new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						        	Log.i("paint", "cancel redeem task");
									mCouponDialog.cancel();
						            mCouponDialog = null;

						        }
					        });
						// show it
						mCouponDialog.show();		
				}

			});
		TextView textView = (TextView) view.findViewById(R.id.qr_text1);
		SpannableString ss = new SpannableString(getResources().getString(R.string.loyalty_count));
		ClickableSpan clickableSpan = new ClickableSpan() {
		    @Override
		    public void onClick(View textView) {
		    	Log.i("paint", "loyalty info");
				Intent myIntent = new Intent(getActivity().getApplicationContext(), WebActivity.class);
				myIntent.putExtra("link", getResources().getString(R.string.loyalty_url));
				myIntent.putExtra("title", "Loyalty Info");
		        startActivity(myIntent);
		    }
		};
		// The span covers the whole label, so any tap on it opens the loyalty page in WebActivity.
		ss.setSpan(clickableSpan, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(ss);
		// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		return view;
	}

	private static final int MY_PERMISSIONS_CAMERA = 10;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "onActivityCreated");
		// At most one load runs at a time. The first one submits the scanned code if onCreate
		// found one, and consumes it; later ones, as for a recreated view, only read.
		if (!mIsRunning) {
			mIsRunning = true;
			mLoyaltyTask = new LoyaltyTask(mIncrease, mCode, mId);
			mIncrease = false;
			mLoyaltyTask.execute();
		}
		
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "qrFragment onDestroy");
		super.onDestroy();
		// cancel(false) lets the background call finish but routes it to onCancelled. Clearing
		// mIsRunning right afterwards makes that callback skip the views and the error message.
		if (mIsRunning && mLoyaltyTask != null) {
			mLoyaltyTask.cancel(false);
		}
		mIsRunning = false;
		mLoyaltyTask = null;
		mLoyaltyAdapter = null;
		// Any exception thrown while cancelling the dialog is ignored.
		if (mCouponDialog != null) {
			try {
				mCouponDialog.cancel();
			}
			catch (Exception ex) {
			}
			mCouponDialog = null;
		}
		
	}
	
	private void addToModel(LoyaltyListDTO response) {
		mIsRunning = false;

		if (this.isAdded()) {
			int count = 0; 
			// The loop stops at the first null, so count is the number of filled leading slots.
			// For example, [A, B, null, null, null] gives 2.
			for (int i = 0; i < response.points.size() && response.points.get(i) != null; i++) {
				count++;
			}
			mLoyaltyAdapter.count = count;
			mLoyaltyAdapter.points.clear();
			mLoyaltyAdapter.points.addAll(response.points);
			mLoyaltyAdapter.notifyDataSetChanged();
			// Redeem stays hidden while any slot is empty. Five filled slots give count 5 = size,
			// so the button shows. An empty list gives 0 = 0 and also shows it.
			if (count < response.points.size()) {
				mRedeemButton.setVisibility(View.GONE);
			}
			else {
				mRedeemButton.setVisibility(View.VISIBLE);
				mRedeemButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Runs one of three requests: submit a scanned code (inc), redeem, or a plain read that
	 * prefers the cache. Before any of them it registers the device id unless registration is
	 * already recorded in preferences.
	 */
	private class LoyaltyTask extends AsyncTask<Integer, Void, LoyaltyListDTO> {

		private Exception mException;
		private String id;
		private String code;
		private boolean inc;
		private Context context;
		private boolean registered;
		private boolean illegalCode;
		private boolean redeem;

		/**
		 * The application context is captured while the fragment is attached. It is used later for
		 * preferences and error display.
		 */
		public LoyaltyTask(boolean inc, String code, String id) {
			context = getActivity().getApplicationContext();
			this.inc = inc;
			this.id = id;
			this.code = code;
		}

		/**
		 * Redeem mode: inc is false and code is null, so doInBackground takes the redeem branch.
		 */
		public LoyaltyTask(String id) {
			this(false,null,id);
			redeem = true;
		}

		@Override
		protected LoyaltyListDTO doInBackground(Integer... params) {
			BonusPointService loader = new BonusPointService();
			LoyaltyListDTO response = null;
			try {
				Log.i(TAG, "load coupons("+inc+","+id+","+code+")");
				mException = null;
				// registered is read in onPreExecute, on the UI thread, before this runs. A 417
				// reply from register is treated like success; any other failure aborts the task.
				if (!registered) {
					try {
						loader.register(id);
					}
					catch (HttpResponseException ex) {
						if (ex.getStatusCode() != 417) {
							throw ex;
						}
					}
				}
				// A 417 from incQR marks the code illegal. The current points are then read
				// instead, so the grid still refreshes and a toast follows in onPostExecute.
				if (inc) {
					try {
						response = loader.incQR(code, id);
					}
					catch (HttpResponseException ex) {
						if (ex.getStatusCode() != 417) {
							throw ex;
						}
						illegalCode = true;
						Log.i("paint", "illegal code received "+code);	
						response = loader.readQR(id);
					}
				}
				else if (redeem) {
					response = loader.redeem(id);
					
				}
				else {
					// A plain read uses the cached list when there is one. Every successful branch
					// stores its result under "qr", so submit and redeem results replace the
					// cache.
					response = (LoyaltyListDTO) MemoryCache.getInstance().getSeralizable("qr");
					if (response == null) {
						response = loader.readQR(id);
					}
				}
				MemoryCache.getInstance().put("qr", response);
				return response;
			}
			catch (Exception ex) {
				Log.e(TAG, "failure while loading images ", ex);
				mException = ex;
				// Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
				// onPostExecute only sees non-null results.
				cancel(false);
				return null;
			}
			
		}
		
		@Override
		protected void onCancelled() {
			Log.i(TAG, "onCancelled");
			// If mIsRunning is false, onDestroy has already run, so no view is touched and no
			// error is shown.
			if (mIsRunning) {
				mIsRunning = false;
				mLoading.setVisibility(View.INVISIBLE);
				ExceptionUtil.displayError(context, mException);
			}
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(LoyaltyListDTO result) {
			Log.i(TAG, "found "+result.points.size()+" coupons");
			// Reaching here means register succeeded, answered 417, or was skipped. The flag is
			// stored so that later tasks skip registration.
			if (!registered) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("registered", true);
				edit.commit();
			}
			// The result goes into the grid only if the fragment was not destroyed in the
			// meantime.
			if (mIsRunning) {
				mIsRunning = false;
				mLoading.setVisibility(View.INVISIBLE);
				addToModel(result);
			}
			if (illegalCode) {
				Toast.makeText(getActivity(), "Der gelesene Code ist ung\u00fcltig", Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			mIsRunning = true;
			mLoading.setVisibility(View.VISIBLE);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			registered = pref.getBoolean("registered", false);
			Log.i("paint", "registered="+registered);
		}
		
	}
	
	static class ViewHolder {
		public ImageView icon;
		public TextView text;
	}

	/**
	 * Every entry in points is a slot; a null entry is an empty slot. count is the index of the
	 * first empty slot.
	 */
	private class LoyaltyAdapter extends BaseAdapter {

		private List<LoyaltyDTO> points = new ArrayList<LoyaltyDTO>();
		private Context mContext;
		private int count;
		/**
		 * dateReceived is passed to Date, so it is taken as milliseconds since the epoch and shown
		 * as day.month.year.
		 */
		@SuppressLint("SimpleDateFormat") private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy");
		/**
		 * Filled slots at positions 0 to 4 get these images; filled slots beyond them get the
		 * logo.
		 */
		private final int[] icons = new int[] {R.drawable.a1_feld, R.drawable.a2_feld,R.drawable.a3_feld,R.drawable.a4_feld,R.drawable.a5_feld};

		@Override
		public boolean isEnabled(int position) {
			// Only the first empty slot is clickable. For [A, null, null], count is 1, so position
			// 1 is enabled and position 2 is not.
			return points.get(position) == null && position == count;
		}

		public LoyaltyAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return points.size();
		}

		public Object getItem(int position) {
			// Callers read points directly; no item object is exposed.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}


		public View getView(int position, View rowView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only for newly
			// inflated rows.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.bonuspoint_icon, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) rowView.findViewById(R.id.dashboard_icon_text);
				holder.icon = (ImageView) rowView.findViewById(R.id.dashboard_icon_img);
				rowView.setTag(holder);
			}
			else {
				holder = (ViewHolder) rowView.getTag();
			}
			
			// There are three looks: the add icon for the next slot to fill, a placeholder image
			// for the later empty slots, and a numbered image with its date for filled slots.
			if (isEnabled(position)) {
				holder.icon.setImageResource(R.drawable.ic_add_circle_white_36dp);
				holder.text.setText(" ");
			} else  if (points.get(position) == null) {
				holder.icon.setImageResource(R.drawable.px);
				holder.text.setText(" ");
		    }
			else {
				if (position < icons.length) {
					holder.icon.setImageResource(icons[position]);
				}
				else {
					holder.icon.setImageResource(R.drawable.pba_logo);
				}
				String dateStr = dateFormatter.format(new Date(points.get(position).dateReceived));
				holder.text.setText(dateStr);
		    }
			return rowView;
		}

	}
	
	/**
	 * Handles links tapped inside the redeem notice so that they open outside the dialog's
	 * WebView.
	 */
	private class MyWebViewClient extends WebViewClient
	{
	    Activity activity;

	    public MyWebViewClient(Activity activity) {
	        this.activity = activity;
	    }

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	        Log.i("church", "should"+url+";"+Uri.parse(url).getScheme());

	        if(Uri.parse(url).getScheme().equals("mailto"))
	        {
	            // The recipient is the text between the first and second colons of the link.
	            final String mail = url.split(":")[1];

	            Intent email = new Intent(Intent.ACTION_SEND);
	            email.setType("text/plain");            
	            email.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
	            Log.i("church", "Sending Email to: " + mail);
	            activity.startActivity(email);

	            return true;
	        }

	        // Every other link opens in an external viewer. Returning true on both paths means the
	        // WebView never navigates by itself.
	        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        activity.startActivity(myIntent);

	        return true;
	    }
}

	
}

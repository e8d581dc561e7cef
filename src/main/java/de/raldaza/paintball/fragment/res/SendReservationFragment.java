/*
 * Sends one reservation in the background and shows its outcome. The reservation comes from the
 * arguments, a ReserveTask passes it to ReservationService, and update turns the returned result
 * or a caught exception into a message and an icon. onActivityCreated decides whether to start the
 * task, show a stored result, or show on a rebuilt view what the running task has produced.
 */
package de.raldaza.paintball.fragment.res;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.raldaza.paintball.R;
import de.raldaza.paintball.dto.ReservationDTO;
import de.raldaza.paintball.dto.ReservationResultDTO;
import de.raldaza.paintball.service.ReservationService;
import de.raldaza.paintball.util.ExceptionUtil;

import org.acra.ACRA;

public class SendReservationFragment extends Fragment {
    /**
     * Non-null from the first start until onDestroy; its presence tells onActivityCreated that the
     * task was already made for this instance.
     */
    private ReserveTask mReserveTask;
    private ReservationDTO mReservation;
    private View mLoading;
    /**
     * Set only when onPostExecute gets the service's reply; stays null after a failure.
     */
    private ReservationResultDTO mResult;

    public interface SendReservationListener {
	public void onSendReservation(ReservationDTO reservation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	Log.i("paint1", "ResFragment onCreate");
	super.onCreate(savedInstanceState);
	// The arguments must hold the reservation under this key, as the wrapper puts it; with no
	// arguments this throws.
	mReservation = (ReservationDTO) getArguments().getSerializable(
		"reservation");
	// Kept with its running task when the activity is recreated, so the reservation is not sent
	// a second time.
	setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	Log.i("paint1", "infoFragment onActivityCreated");
	// With no task yet this is a first start or a fragment made anew from saved state: a stored
	// result is shown, otherwise the reservation is sent.
	if (mReserveTask == null) {
	    if (savedInstanceState != null) {
		mResult = (ReservationResultDTO) savedInstanceState
			.getSerializable("result");
	    }
	    if (mResult == null) {
		mReserveTask = new ReserveTask();
		mReserveTask.execute(mReservation);
	    } else {
		update(mResult);
	    }
	} else {
	    // The kept instance shows on its new view what its task has brought so far.
	    update(mResult != null ? mResult : mReserveTask.mException);
	}
    }

    @Override
    public void onDestroy() {
	// Reached only when the fragment really goes away, since a retained fragment is not destroyed
	// on recreation.
	mReserveTask = null;
	super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	Log.i("paint1", "infoFragment onCreateView");
	final View v = inflater.inflate(R.layout.sendreservationfragment, null);
	mLoading = v.findViewById(R.id.loading_icon);
	TextView title = (TextView) v.findViewById(R.id.fragment_name);
	title.setText(R.string.text_send_reservation);

	return v;
    }

    private void update(Object o) {
	Log.i("paint", "update(" + o + ")");
	// A null value, such as a task still running with no outcome, changes nothing, and neither
	// does a call while the fragment is not added.
	if (o != null && isAdded()) {
	    final View v = getView();
	    TextView title = (TextView) v.findViewById(R.id.fragment_name);
	    TextView title1 = (TextView) v.findViewById(R.id.fragment_name1);
	    ImageView icon = (ImageView) v.findViewById(R.id.icon);
	    // Three cases: a successful result shows its message with a green accept icon, a failed
	    // result shows its message with a red warning, and an exception shows its text with the
	    // warning and is also reported through ACRA.
	    if (o instanceof ReservationResultDTO
		    && ((ReservationResultDTO) o).success) {
		title1.setText(R.string.text_reservation_sucessful);
		title.setText("" + ((ReservationResultDTO) o).message);
		Drawable drawable = getResources().getDrawable(
			R.drawable.c1_navigation_accept);
		icon.setImageDrawable(drawable);
		icon.setVisibility(View.VISIBLE);
		icon.setColorFilter(Color.GREEN);
	    } else if (o instanceof ReservationResultDTO
		    && !((ReservationResultDTO) o).success) {
		title1.setText(R.string.text_reservation_failed);
		title.setText(((ReservationResultDTO) o).message);
		Drawable drawable = getResources().getDrawable(
			R.drawable.c11_alerts_and_states_warning);
		icon.setImageDrawable(drawable);
		icon.setVisibility(View.VISIBLE);
		icon.setColorFilter(Color.RED);
	    } else if (o instanceof Exception) {
		title1.setText(R.string.text_reservation_failed);
		Drawable drawable = getResources().getDrawable(
			R.drawable.c11_alerts_and_states_warning);
		title.setText("" + o);
		icon.setImageDrawable(drawable);
		icon.setVisibility(View.VISIBLE);
		icon.setColorFilter(Color.RED);
		ACRA.getErrorReporter().handleException((Exception) o);
	    }
	} else {
	    Log.i("paint", "hoppla not added");
	}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	// Only a received result is kept. After a failure mResult stays null, so a fragment made anew
	// from this state, not the kept instance, sends again.
	outState.putSerializable("result", mResult);
	super.onSaveInstanceState(outState);
    }

    /**
     * Inner class, so its callbacks write the fragment's fields and views directly; doInBackground
     * runs off the main thread and the other callbacks run on it.
     */
    public class ReserveTask extends
	    AsyncTask<ReservationDTO, Void, ReservationResultDTO> {

	private Exception mException;

	@Override
	protected ReservationResultDTO doInBackground(ReservationDTO... reservations) {
	    try {
		Log.i("paint1", "load details" + reservations[0]);
		mException = null;
		return new ReservationService().reserve(reservations[0]);
	    } catch (Exception e) {
		Log.e("paint1", "failure while loading bitmap ", e);
		// Cancelling here makes AsyncTask call onCancelled instead of onPostExecute once this
		// returns, so a failure takes the error path with mException set.
		mException = e;
		this.cancel(false);
		return null;
	    }
	}

	@Override
	protected void onCancelled() {
	    Log.i("paint1", "onCancelled");
	    mLoading.setVisibility(View.INVISIBLE);
	    super.onCancelled();
	    // Hands the exception to ExceptionUtil with the activity before update writes it into the
	    // view and reports it.
	    ExceptionUtil
		    .displayError(getActivity(), mException);

	    update(mException);
	}

	@Override
	protected void onPostExecute(ReservationResultDTO result) {
	    Log.i("paint1", "onPost " + result);
	    mLoading.setVisibility(View.INVISIBLE);
	    // Stored before update so a rebuilt view or the saved state shows this result; a null
	    // reply is stored as null and update then shows nothing.
	    mResult = result;
	    update(result);
	}

	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    // Runs on the main thread before the background work starts; both end callbacks hide the
	    // icon again.
	    mLoading.setVisibility(View.VISIBLE);
	}

    }
}

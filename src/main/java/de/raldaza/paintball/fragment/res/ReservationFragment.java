/*
 * Lets the user pick a count with a seek bar and a date through a pop-up picker, then hands both
 * to a listener when the button is pressed. The count stays between 1 and 50 and starts at 6, and
 * the date starts at the current moment. Count and date survive recreation through the saved-state
 * bundle, with the count taken from the seek bar in onPause. setListener must be called before the
 * button is pressed.
 */
package de.raldaza.paintball.fragment.res;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import de.raldaza.paintball.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ReservationFragment extends Fragment {
    private SeekBar mNp;
    /**
     * Last count read from the seek bar in onPause or restored from the bundle; 0 means none,
     * which selects the default of 6.
     */
    private int mCount;
    private TextView mCountView;
    private Date mDate;
    private TextView mDateView;
    /**
     * Held while the picker is open so onPause can close it; reset to null once a date is set.
     */
    private DatePickerFragment newFragment;
    private ReservationFragmentListener mListener;
    /**
     * Shared by all instances; shows a two-digit day, the abbreviated month name and a four-digit
     * year in the default locale, and is used only from UI callbacks.
     */
    private final static SimpleDateFormat dformat = new SimpleDateFormat(
	    "dd. MMM, yyyy");

    public void setListener(ReservationFragmentListener listener) {
	this.mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	Log.i("paint1", "ReservationFragment onCreate");
	super.onCreate(savedInstanceState);
	// The starting date is the current date and time; a saved date replaces it in onCreateView.
	GregorianCalendar cal = new GregorianCalendar();
	cal.add(Calendar.DAY_OF_YEAR, 0);
	mDate = cal.getTime();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	Log.i("paint1", "reservationFragment onCreateView");
	final View v = inflater.inflate(R.layout.reservationfragment, null);
	mCountView = (TextView) v.findViewById(R.id.numberPicker1txt);
	mDateView = (TextView) v.findViewById(R.id.date);
	mNp = (SeekBar) v.findViewById(R.id.numberPicker1);
	mNp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	    @Override
	    public void onStopTrackingTouch(SeekBar seekBar) {
	    }

	    @Override
	    public void onStartTrackingTouch(SeekBar seekBar) {
	    }

	    @Override
	    public void onProgressChanged(SeekBar seekBar, int progress,
		    boolean fromUser) {
		// This also runs for programmatic changes. Dragging to 0 first shows 0, then
		// setProgress(1) fires this listener again and the text becomes 1, so the count never
		// stays below 1.
		mCountView.setText("" + progress);
		if (progress < 1) {
		    mNp.setProgress(1);
		}
	    }
	});
	// With the range 0 to 50 and the floor above, a count read from the seek bar lies between 1
	// and 50.
	mNp.setMax(50);
	if (savedInstanceState != null) {
	    mCount = savedInstanceState.getInt("count");
	    mDate = (Date) savedInstanceState.getSerializable("date");
	}
	// A count of 0 means nothing was kept, because the listener holds the seek bar at 1 or above.
	if (mCount != 0) {
	    mNp.setProgress(mCount);
	    mCountView.setText("" + mCount);
	} else {
	    mNp.setProgress(6);
	    mCountView.setText("6");
	}
	mDateView.setText(dformat.format(mDate));
	Button button = (Button) v.findViewById(R.id.button);
	button.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Log.i("paint1", "onClick, now switch to new fragment");
		// The count is read from the seek bar at click time, not from mCount, which changes only
		// in onPause.
		int count = mNp.getProgress();
		// Throws if setListener was never called; the wrapper sets it on first creation and again
		// in its onCreateView after a restore.
		mListener.onDateSelected(mDate, count);

	    }
	});
	final View date = v.findViewById(R.id.date);
	date.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Log.i("paint", "show picker " + mDate);
		newFragment = new DatePickerFragment();
		newFragment.setDate(mDate,
			new DatePickerFragment.DateSetListener() {
			    @Override
			    public void setDate(int day, int month, int year) {
				Log.i("paint", "set date " + day + ", "
					+ month + ", " + year);
				// The date is changed in place. The month is passed on unchanged, so the picker
				// must deliver it zero-based, as Date expects. The day goes from the 1st, which
				// every month has, to the chosen one last, so it cannot run over a shorter month.
				mDate.setDate(1);
				mDate.setMonth(month);
				mDate.setYear(year - 1900);
				mDate.setDate(day);
				Log.i("paint", "set date " + mDate);
				mDateView.setText(dformat.format(mDate));
				newFragment = null;
			    }
			});
		newFragment.show(getFragmentManager(), "DatePicker");
	    }
	});
	return v;

    }

    @Override
    public void onPause() {

	mCount = mNp.getProgress();

	// Closes a picker that is still open and drops the reference, so the next tap on the date
	// builds a new one.
	if (newFragment != null) {
	    newFragment.dismiss();
	    newFragment = null;
	}
	super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	Log.i("paint2", "onSaveInstance");
	outState.putSerializable("date", mDate);
	// mCount is the value taken in onPause, not read from the seek bar here.
	outState.putInt("count", mCount);
	super.onSaveInstanceState(outState);
    }

    public interface ReservationFragmentListener {
	public void onDateSelected(Date date, int count);
    }
}

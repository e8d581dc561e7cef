/*
 * Loads the free timeslots of each place for one date and person count in a background task. It
 * lists one row per place, with a toggle button per slot, and trims the selection to a contiguous
 * run within a single row. onCreate takes the date and count from the arguments, and onCreateView
 * builds the views and adapter. onActivityCreated then either restores a saved list or starts the
 * search, whose result flows through update into the adapter. The task, the adapter's click
 * handling and the confirm button all share mTimeslots. The confirm button hands the first row
 * with a selected slot to the FreeFieldListener.
 */
package de.raldaza.paintball.fragment.res;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.raldaza.paintball.R;
import de.raldaza.paintball.dto.TimeLineDTO;
import de.raldaza.paintball.dto.Timeslot;
import de.raldaza.paintball.service.ReservationService;
import de.raldaza.paintball.util.ExceptionUtil;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FreeFieldFragment extends ListFragment {

    /**
     * The click listener edits the selected flags inside the item DTOs directly. Because update
     * adds the same objects held in mTimeslots, those edits are what enableButton and the confirm
     * button later read.
     */
    private class ItemAdapter extends ArrayAdapter<TimeLineDTO> {

        public ItemAdapter(Activity context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("paint", "getView;" + position);
            View row = convertView;
            // Rows are recycled, so a non-null convertView is reused and every child button below
            // is reset in full rather than assumed fresh.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.freefieldfragment_row, null);
            }
            TimeLineDTO detail = getItem(position);
            TextView name = (TextView) row.findViewById(R.id.row_txt);
            name.setText(detail.place);
            ViewGroup times = (ViewGroup) row.findViewById(R.id.row_fl);
            int i = 0;
            // Slot i is bound to the i-th child of row_fl, so the row layout needs at least as
            // many ToggleButtons as a place has slots. The tag {row position, slot index} lets the
            // shared listener find the slot again. The label is set as both on and off text, so
            // the caption stays the same when toggled.
            for (Timeslot reservation : detail.slots) {
                ToggleButton b = (ToggleButton) times.getChildAt(i);
                b.setTag(new Integer[] { position, i });
                b.setOnClickListener(listener);
                b.setEnabled(reservation.available);
                b.setVisibility(View.VISIBLE);
                b.setTextOn(reservation.label);
                b.setTextOff(reservation.label);
                b.setChecked(reservation.selected);
                i++;
            }
            // Children beyond the slot count are hidden, which also hides buttons left visible by
            // a recycled row that had more slots.
            for (; i < times.getChildCount(); i++) {
                times.getChildAt(i).setVisibility(View.GONE);
            }
            return (row);
        }

        /**
         * Order matters here. The clicked flag is written first so fix sees the new state, and
         * notifyDataSetChanged runs last so getView redraws every row from the adjusted flags,
         * including rows that fix cleared.
         */
        private View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                ToggleButton b = (ToggleButton) v;
                boolean isCheck = b.isChecked();
                Integer[] tag = (Integer[]) b.getTag();
                Log.i("paint2", "checked:" + isCheck + ";" + tag[0] + "," + tag[1]);
                getItem(tag[0]).slots.get(tag[1]).selected = isCheck;
                enableButton();
                fix(tag[0], tag[1]);
                notifyDataSetChanged();
            }
        };

        /**
         * The clicked row gets the contiguity rules, and every other row is cleared completely, so
         * a selection never spans two places.
         */
        private void fix(int index, int hour) {
            for (int i = 0; i < getCount(); i++) {
                TimeLineDTO detail = getItem(i);
                if (i == index) {
                    fixCurrent(detail, hour);
                } else {
                    fixOther(detail);
                }
            }
        }

        private void fixOther(TimeLineDTO detail) {
            for (int i = 0; i < detail.slots.size(); i++) {
                detail.slots.get(i).selected = false;
            }
        }

        /**
         * On a check, the range [min, max] grows from the clicked slot over its selected
         * neighbours. A run of three or more is shortened by one at the end away from the click,
         * and then every selected slot outside [min, max] is cleared, isolated ones included.
         * Example: with 1 and 2 selected, clicking 3 gives min=1 and max=3; since max > hour is
         * false, min becomes 2, keeping 2 and 3 and clearing 1. With 2 and 3 selected, clicking 1
         * gives max=2, keeping 1 and 2.
         */
        private void fixCurrent(TimeLineDTO detail, int hour) {
            boolean isCheck = detail.slots.get(hour).selected;
            if (isCheck) {
                int max = hour;
                while (max + 1 < detail.slots.size() && detail.slots.get(max + 1).selected) {
                    max++;
                }
                int min = hour;
                while (min - 1 >= 0 && detail.slots.get(min - 1).selected) {
                    min--;
                }
                if ((max - min) >= 2) {
                    if (max > hour) {
                        max--;
                    } else {
                        min++;
                    }
                }
                Log.i("paint2", "max=" + max + "; min=" + min);
                for (int i = max + 1; i < detail.slots.size(); i++) {
                    if (detail.slots.get(i).selected) {
                        detail.slots.get(i).selected = false;
                    }
                }
                for (int i = min - 1; i >= 0; i--) {
                    if (detail.slots.get(i).selected) {
                        detail.slots.get(i).selected = false;
                    }
                }
            } else if (hour > 0 && detail.slots.get(hour - 1).selected) {
                // An uncheck with selected slots on both sides splits the run, and only the part
                // below the click survives. Slots from hour+1 up to the first unselected one are
                // cleared, so with 4, 5 and 6 selected, unchecking 5 leaves only 4. Unchecking at
                // either end of a run changes nothing else.
                if ((hour < detail.slots.size() - 1) && detail.slots.get(hour + 1).selected) {
                    for (int i = hour + 1; i < detail.slots.size(); i++) {
                        if (detail.slots.get(i).selected) {
                            detail.slots.get(i).selected = false;
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        private Activity context;
    }

    /**
     * The adapter is filled only while the fragment is attached, and it is cleared first so a
     * repeated call does not duplicate rows. With no list yet, only the button is refreshed, into
     * its disabled state.
     */
    private void update() {
        if (mTimeslots != null && isAdded()) {
            ArrayAdapter<TimeLineDTO> adapter = (ArrayAdapter<TimeLineDTO>) getListAdapter();
            adapter.clear();
            for (TimeLineDTO item : mTimeslots) {
                adapter.add(item);
            }
            enableButton();
        } else if (mTimeslots == null) {
            enableButton();
        }
    }

    /**
     * The button is enabled, with the accept icon, only while at least one slot in any row is
     * selected, and the labelled break stops the scan at the first hit. With no list loaded, it is
     * disabled and shows the cancel icon.
     */
    private void enableButton() {
        boolean enable = false;
        if (mTimeslots == null) {
            confirmButton.setEnabled(false);
            confirmButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(
                    R.drawable.a1_navigation_cancel), null);
        } else {
            iter: for (TimeLineDTO item : mTimeslots) {
                for (Timeslot reservation : item.slots) {
                    if (reservation.selected) {
                        enable = true;
                        break iter;
                    }
                }
            }
            confirmButton.setEnabled(enable);
            confirmButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(
                    enable ? R.drawable.a1_navigation_accept : R.drawable.a1_navigation_cancel), null);
        }
    }

    /**
     * Runs the reservation search off the main thread using the fragment's mDate and mCount. The
     * callbacks that write fragment fields and touch mLoading run on the main thread.
     */
    public class SearchTimelotsTask extends AsyncTask<String, Void, List<TimeLineDTO>> {

        private Exception mException;

        @Override
        protected void onCancelled() {
            // This is reached both after a search failure and after onDestroy's cancel. Either way
            // the running flag is reset and the spinner hidden.
            Log.i("paint2", "onCancelled");
            mIsRunning = false;
            mLoading.setVisibility(View.INVISIBLE);
            super.onCancelled();
            // No error once the fragment is gone, as when onDestroy cancelled the task.
            if (isAdded()) {
                ExceptionUtil.displayError(getActivity(), mException);
            }
        }

        /**
         * A failure is stored in mException and the task cancels itself. AsyncTask then calls
         * onCancelled instead of onPostExecute, so the empty list returned afterwards is never
         * delivered and mTimeslots stays null.
         */
        @Override
        protected List<TimeLineDTO> doInBackground(String... params) {
            try {
                Log.i("paint2", "load details");
                mException = null;
                ReservationService service = new ReservationService();
                final List<TimeLineDTO> timeslots = service.search(mDate, mCount);
                Log.i("paint", "Found " + timeslots.size() + " timeslots");
                return timeslots;
            } catch (Exception e) {
                Log.e("paint2", "failure while loading bitmap ", e);
                mException = e;
                cancel(false);
            }
            return Collections.emptyList();
        }

        @Override
        protected void onPostExecute(List<TimeLineDTO> timeslots) {
            mIsRunning = false;
            // The list is stored before update so that update fills the adapter and sets the
            // button from the fresh data.
            mTimeslots = timeslots;
            mLoading.setVisibility(View.INVISIBLE);
            update();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsRunning = true;
            mLoading.setVisibility(View.VISIBLE);
        }

    }

    private SearchTimelotsTask mTask;

    /**
     * This flag is true from the moment a search is launched until it finishes or is cancelled.
     * onActivityCreated checks it so it shows the spinner instead of starting a second search.
     */
    private boolean mIsRunning;

    private Date mDate;

    private int mCount;

    /**
     * Stays null until a search succeeds or a saved list is restored. The adapter items are the
     * same DTO objects.
     */
    private List<TimeLineDTO> mTimeslots;

    private View mLoading;

    private FreeFieldListener mListener;

    private Button confirmButton;

    public static interface FreeFieldListener {

        public void onFreeFieldSelected(TimeLineDTO timeslot);
    }

    public void setListener(FreeFieldListener listener) {
        mListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("paint2", "freefieldFragment onActivityCreated");
        // A list saved by onSaveInstanceState is restored here, which skips a new search.
        if (savedInstanceState != null) {
            mTimeslots = (List<TimeLineDTO>) savedInstanceState.getSerializable("timeslots");
        }
        if (mTimeslots == null) {
            enableButton();
            if (!mIsRunning) {
                Log.i("paint2", "start Thread");
                // The flag is set before execute, so it is already true when this method returns,
                // ahead of onPreExecute setting it again.
                mIsRunning = true;
                mTask = new SearchTimelotsTask();
                mTask.execute();
            } else {
                mLoading.setVisibility(View.VISIBLE);
            }
        } else {
            update();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("paint2", "freefieldFragment onCreate");
        super.onCreate(savedInstanceState);
        // The arguments must hold a Date under "date" and an int under "count". Both feed the
        // header text and the search.
        mDate = (Date) getArguments().getSerializable("date");
        mCount = getArguments().getInt("count");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("paint2", "freefieldFragment onCreateView");
        View v = inflater.inflate(R.layout.freefieldfragment, null);
        mLoading = v.findViewById(R.id.loading_icon);
        DateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        TextView name = (TextView) v.findViewById(R.id.fragment_name);
        name.setText(getResources().getString(R.string.text_freefield, format.format(mDate), mCount + ""));
        confirmButton = (Button) v.findViewById(R.id.button);
        // The button stays disabled until enableButton finds a selected slot.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("paint2", "onClick, now switch to new fragment");
                // Hands over the first row holding a selected slot. Since fix clears all other
                // rows, that is the row the user worked in. mListener must have been set through
                // setListener.
                for (int i = 0; i < mTimeslots.size(); i++) {
                    TimeLineDTO detail = mTimeslots.get(i);
                    for (int j = 0; j < detail.slots.size(); j++) {
                        if (detail.slots.get(j).selected) {
                            Log.i("paint2", "found " + i);
                            mListener.onFreeFieldSelected(detail);
                            return;
                        }
                    }
                }
            }
        });
        setListAdapter(new ItemAdapter(getActivity(), R.layout.freefieldfragment_row));
        return v;
    }

    @Override
    public void onDestroy() {
        Log.i("paint2", "freefieldFragment onDestroy");
        super.onDestroy();
        // cancel(false) does not interrupt a search already in progress, but it routes its end to
        // onCancelled, where the isAdded check suppresses the error dialog.
        if (mIsRunning) {
            mTask.cancel(false);
        }
        mTask = null;
        mIsRunning = false;
        mTimeslots = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i("paint2", "onSaveInstance");
        // Saves the current list, or null, under the key that onActivityCreated reads. The cast
        // requires the List object itself to be Serializable.
        outState.putSerializable("timeslots", (Serializable) mTimeslots);
        super.onSaveInstanceState(outState);
    }
}

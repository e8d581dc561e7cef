/*
 * Runs a reservation as a chain of child fragments swapped in one container: a
 * ReservationFragment, a FreeFieldFragment, a ReservationFormFragment and finally a
 * SendReservationFragment. Each step's listener builds the next fragment, passes its data as
 * Bundle arguments and replaces the current one, adding the step to the back stack so back() can
 * return one step at a time. Listeners are not kept across recreation, so onCreateView sets them
 * again on the restored fragments.
 */
package de.raldaza.paintball.fragment.res;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.raldaza.paintball.R;
import de.raldaza.paintball.dto.ReservationDTO;
import de.raldaza.paintball.dto.TimeLineDTO;

import java.util.Date;
import java.util.List;

public class ReservationWrapperFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("paint1", "reservationwrapper onCreate");

		// Only on a first start; after recreation the child manager restores the fragments itself,
		// and adding here as well would put a second picker into the container.
		if (savedInstanceState == null) {
			ReservationFragment picker = new ReservationFragment();
			picker.setListener(reservationListener);
			getChildFragmentManager().beginTransaction()
					.add(R.id.container, picker).commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("paint1", "reservationwrapper onCreateView");
		// Restored fragments are matched by position: index 0 must be the ReservationFragment, 1
		// the FreeFieldFragment and 2 the ReservationFormFragment, in the order the chain adds
		// them.
		final List<Fragment> l1 = getChildFragmentManager().getFragments();
		Log.i("paint1", "l1=" + l1);
		if (l1 != null && l1.size() > 0) {
			ReservationFragment f1 = (ReservationFragment) l1.get(0);
			f1.setListener(reservationListener);
			if (l1.size() > 1) {
				FreeFieldFragment f2 = (FreeFieldFragment) l1.get(1);
				if (f2 != null) {
					f2.setListener(freeFieldListener);
					if (l1.size() > 2) {
						ReservationFormFragment f3 = (ReservationFormFragment) l1
								.get(2);
						if (f3 != null) {
							f3.setListener(sendReservationListener);
						}
					}
				}
			}
		}
		return inflater.inflate(R.layout.wrapper, container, false);
	}

	/**
	 * Field initializers run before onCreate, so these listeners already exist when the first
	 * fragment is added.
	 */
	private ReservationFragment.ReservationFragmentListener reservationListener = new ReservationFragment.ReservationFragmentListener() {

		@Override
		public void onDateSelected(Date date, int count) {
			Log.i("paint1", "onDateSelected(" + date + ", " + count + ")");
			FreeFieldFragment picker = new FreeFieldFragment();
			picker.setListener(freeFieldListener);
			Bundle args = new Bundle();
			// Date and count reach the next step as arguments, which are kept when fragments are
			// recreated.
			args.putSerializable("date", date);
			args.putInt("count", count);
			picker.setArguments(args);
			getChildFragmentManager().beginTransaction()
					.replace(R.id.container, picker).addToBackStack(null)
					.commit();
		}
	};

	private FreeFieldFragment.FreeFieldListener freeFieldListener = new FreeFieldFragment.FreeFieldListener() {
		@Override
		public void onFreeFieldSelected(TimeLineDTO timeLine) {
			Log.i("paint1", "onFreeFieldSelected(" + timeLine + ")");
			ReservationFormFragment picker = new ReservationFormFragment();
			picker.setListener(sendReservationListener);
			Bundle args = new Bundle();
			args.putSerializable("timeline", timeLine);
			picker.setArguments(args);
			getChildFragmentManager().beginTransaction()
					.replace(R.id.container, picker).addToBackStack(null)
					.commit();
		}
	};

	/**
	 * End of the chain: the SendReservationFragment gets no listener.
	 */
	private SendReservationFragment.SendReservationListener sendReservationListener = new SendReservationFragment.SendReservationListener() {

		@Override
		public void onSendReservation(ReservationDTO reservation) {
			Log.i("paint1", "onSendReservation(" + reservation + ")");
			SendReservationFragment picker = new SendReservationFragment();
			Bundle args = new Bundle();
			args.putSerializable("reservation", reservation);
			picker.setArguments(args);
			FragmentTransaction ft = getChildFragmentManager()
					.beginTransaction();
			ft.replace(R.id.container, picker).addToBackStack(null);
			ft.commit();
		}
	};

	public boolean back() {
		Log.i("paint", "back");

		// Example: after a date and a field were chosen the count is 2, and popping returns to the
		// FreeFieldFragment at once. At 0 the first step is showing, and false leaves the back
		// press to the caller.
		int nb = getChildFragmentManager().getBackStackEntryCount();
		Log.i("paint", "nb=" + nb);
		if (nb == 0) {
			return false;
		} else {
			getChildFragmentManager().popBackStackImmediate();
			return true;
		}
	}
}

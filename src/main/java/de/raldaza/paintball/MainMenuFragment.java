/*
 * Builds the sliding side menu as a list whose rows map by position onto a fixed list of content
 * fragments, and hands a clicked fragment to the hosting StartActivity. The constructor fills the
 * fragment list and onActivityCreated adds one icon-and-title row per fragment in the same order,
 * so list index and row position must stay aligned. StartActivity also reads the public fragment
 * list directly, taking index 0 as its start screen and index 1 as the bonus point screen.
 * getVersion is a static helper that reports the installed package's version name.
 */
package de.raldaza.paintball;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.raldaza.paintball.fragment.BonusPointFragment;
import de.raldaza.paintball.fragment.ImageFragment;
import de.raldaza.paintball.fragment.info.InfoWrapperFragment;
import de.raldaza.paintball.fragment.res.ReservationWrapperFragment;

import java.util.ArrayList;
import java.util.List;

public class MainMenuFragment extends ListFragment {


    /**
     * Public and read by StartActivity by index; the same instances are reused on every click, so
     * reordering this list changes the menu targets and also the activity's start and QR screens.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();

    private AlertDialog alertDialog;

    /**
     * Each menu fragment creates its own instance of every content fragment once, here; a
     * recreated menu fragment builds fresh ones.
     */
    public MainMenuFragment() {
        fragments.add(new ReservationWrapperFragment());
        fragments.add(new BonusPointFragment());
        fragments.add(new InfoWrapperFragment());
        // The gallery, with its menu row; a null entry would make a click do nothing.
        fragments.add(new ImageFragment());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rows are added in the same order as the fragments list (reservation, bonus points,
        // info, images), since a click's position picks the fragment by index.
        MainMenuAdapter adapter = new MainMenuAdapter(getActivity());

        // setup menu items:
        adapter.add(new SampleItem(getResources().getString(R.string.menu_reservation),
                R.drawable.baseline_book_black_24));
        adapter.add(new SampleItem(getResources().getString(R.string.menu_qrcode),
                R.drawable.baseline_card_giftcard_black_24));
        adapter.add(new SampleItem(getResources().getString(R.string.menu_info),
                R.drawable.baseline_info_black_24));
        adapter.add(new SampleItem(getResources().getString(R.string.menu_images),
                R.drawable.baseline_photo_black_24));

        setListAdapter(adapter);
    }

    /**
     * Falls back to "?" when the package lookup throws; a null versionName still becomes the
     * string "null" through the concatenation.
     */
    public static String getVersion(Context context) {
        String version = "?";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = packageInfo.versionName + "";
        } catch (Exception e) {
        }

        return version;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menulist, null);
        return view;
    }

    private class SampleItem {
        public String tag;
        public int iconRes;

        public SampleItem(String tag, int iconRes) {
            this.tag = tag;
            this.iconRes = iconRes;
        }
    }

    public class MainMenuAdapter extends ArrayAdapter<SampleItem> {

        public MainMenuAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its old content, so the icon and title are both set on every
            // call to overwrite the previous item's values.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.menulist_row, null);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            icon.setImageResource(getItem(position).iconRes);
            TextView title = (TextView) convertView.findViewById(R.id.row_title);
            title.setText(getItem(position).tag);

            return convertView;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        alertDialog = null;
    }


    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        // The position indexes the fragments list directly, so the adapter must not have more rows
        // than the list; the cast requires the host activity to be a StartActivity.
        Fragment newContent = fragments.get(position);
        if (newContent != null) {
            ((StartActivity) getActivity()).switchFragment(newContent);
        }
    }

    @Override
    public void onPause() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onPause();
    }

}

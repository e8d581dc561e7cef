/*
 * Shows a booking form for one place and hour range, prefills it from the default
 * SharedPreferences, validates it on submit and passes a filled ReservationDTO to the listener.
 * onCreate reads the TimeLineDTO from the "timeline" argument. onCreateView shows that timeline's
 * place, hour range and person count, binds the input views to fields, and wires up the terms link
 * and the submit button. The submit handler checks every field before deciding, writes the valid
 * entries back to preferences for the next form, and calls the listener only when no check failed.
 */
package de.raldaza.paintball.fragment.res;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import de.raldaza.paintball.R;
import de.raldaza.paintball.WebActivity;
import de.raldaza.paintball.dto.ReservationDTO;
import de.raldaza.paintball.dto.TimeLineDTO;
import de.raldaza.paintball.dto.Timeslot;
import de.raldaza.paintball.util.IOUtil;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReservationFormFragment extends Fragment {

    /**
     * The selected flags on this timeline's slots define the booked hours shown in the header and
     * sent with the reservation.
     */
    private TimeLineDTO mTimeline;

    private TextView surname;

    private TextView name;

    private TextView street;

    private TextView zip;

    private TextView city;

    private TextView email;

    private TextView emailRepeat;

    private TextView phone;

    private TextView comment;

    private CheckBox agb;

    /**
     * Must be set before a valid form is submitted, because the submit handler calls it directly.
     */
    private SendReservationFragment.SendReservationListener listener;

    public void setListener(SendReservationFragment.SendReservationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("paint1", "ResFragment onCreate");
        super.onCreate(savedInstanceState);
        mTimeline = (TimeLineDTO) getArguments().getSerializable("timeline");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("paint1", "infoFragment onActivityCreated");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("paint1", "infoFragment onCreateView");
        View v = inflater.inflate(R.layout.reservationformfragment, null);
        TextView field = (TextView) v.findViewById(R.id.field);
        field.setText(mTimeline.place);
        TextView date = (TextView) v.findViewById(R.id.date);
        Date d = new Date(mTimeline.unixDate);
        DateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        // min and max start out of range, so the first selected slot replaces both. max is then
        // raised by one because the range ends when the last booked hour ends. With slots 14 and
        // 15 selected, the text reads 14:00 - 16:00.
        int min = 100;
        int max = -1;
        for (Timeslot res : mTimeline.slots) {
            if (res.selected) {
                if (res.hour < min) {
                    min = res.hour;
                }
                if (res.hour > max) {
                    max = res.hour;
                }
            }
        }
        max++;
        // The "00" pattern pads single digits, so hour 9 prints as 09.
        final NumberFormat f = new DecimalFormat("00");
        date.setText(format.format(d) + ", " + f.format(min) + ":00" + " - " + f.format(max) + ":00");
        TextView persons = (TextView) v.findViewById(R.id.persons);
        persons.setText(Integer.toString(mTimeline.count));
        surname = (TextView) v.findViewById(R.id.surname);
        name = (TextView) v.findViewById(R.id.name);
        street = (TextView) v.findViewById(R.id.street);
        zip = (TextView) v.findViewById(R.id.zip);
        city = (TextView) v.findViewById(R.id.city);
        email = (TextView) v.findViewById(R.id.email);
        emailRepeat = (TextView) v.findViewById(R.id.emailRepeat);
        phone = (TextView) v.findViewById(R.id.phone);
        comment = (TextView) v.findViewById(R.id.comment);
        agb = (CheckBox) v.findViewById(R.id.agb);
        // Fields are prefilled from the same keys the submit handler writes, so a returning user
        // sees the last values that passed validation. The comment field and the terms box are not
        // stored.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        name.setText(pref.getString("name", ""));
        surname.setText(pref.getString("surname", ""));
        street.setText(pref.getString("street", ""));
        zip.setText(pref.getString("zip", ""));
        city.setText(pref.getString("city", ""));
        email.setText(pref.getString("email", ""));
        emailRepeat.setText(pref.getString("emailRepeat", ""));
        phone.setText(pref.getString("phone", ""));

        final TextView readagb = (TextView) v.findViewById(R.id.readagb);
        // The whole label becomes one clickable span that opens WebActivity with a link and a
        // title extra. The LinkMovementMethod set below is what routes touches on the TextView to
        // the span.
        final SpannableString txt = new SpannableString(getResources().getString(R.string.text_label_readimprint));
        ClickableSpan cs = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Log.i("paint", "read ABGs");
                Intent i = new Intent(getActivity().getApplicationContext(), WebActivity.class);
                i.putExtra("link", "https://reservations.example/resapp/push/agb.html");
                i.putExtra("title", "ABGs");
                startActivity(i);
            }
        };
        txt.setSpan(cs, 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        readagb.setText(txt);
        readagb.setMovementMethod(LinkMovementMethod.getInstance());

        final Button button = (Button) v.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every check runs even after an earlier one failed, so each invalid field shows
                // its error in the same pass. error records whether any check failed.
                boolean error = false;
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor edit = pref.edit();
                // A field counts as empty after trim, so whitespace alone fails. A valid value is
                // stored trimmed, while an invalid one removes its preference key so it is not
                // prefilled next time. The same pattern repeats for each field below.
                if (name.getText().toString().trim().length() == 0) {
                    name.setError(getResources().getString(R.string.text_error_entername));
                    edit.remove("name");
                    error = true;
                } else {
                    name.setError(null);
                    edit.putString("name", name.getText().toString().trim());
                }
                if (surname.getText().toString().trim().length() == 0) {
                    surname.setError(getResources().getString(R.string.text_error_entersurname));
                    edit.remove("surname");
                    error = true;
                } else {
                    surname.setError(null);
                    edit.putString("surname", surname.getText().toString().trim());
                }
                if (street.getText().toString().trim().length() == 0) {
                    street.setError(getResources().getString(R.string.text_error_enterstreet));
                    edit.remove("street");
                    error = true;
                } else {
                    street.setError(null);
                    edit.putString("street", street.getText().toString().trim());
                }
                if (zip.getText().toString().trim().length() == 0) {
                    zip.setError(getResources().getString(R.string.text_error_enterzip));
                    edit.remove("zip");
                    error = true;
                } else {
                    zip.setError(null);
                    edit.putString("zip", zip.getText().toString().trim());
                }
                if (city.getText().toString().trim().length() == 0) {
                    city.setError(getResources().getString(R.string.text_error_entercity));
                    edit.remove("city");
                    error = true;
                } else {
                    city.setError(null);
                    edit.putString("city", city.getText().toString().trim());
                }
                if (email.getText().toString().trim().length() == 0) {
                    email.setError(getResources().getString(R.string.text_error_enteremail));
                    edit.remove("email");
                    error = true;
                } else {
                    email.setError(null);
                    edit.putString("email", email.getText().toString().trim());
                }
                // The repeat must equal the email exactly, untrimmed and case-sensitive. Two empty
                // fields pass this check, but the email check above already flags that case. A
                // matching value is saved trimmed.
                if (!emailRepeat.getText().toString().equals(email.getText().toString())) {
                    emailRepeat.setError(getResources().getString(R.string.text_error_emailnotmatch));
                    edit.remove("emailRepeat");
                    error = true;
                } else {
                    emailRepeat.setError(null);
                    edit.putString("emailRepeat", emailRepeat.getText().toString().trim());
                }
                if (phone.getText().toString().trim().length() == 0) {
                    phone.setError(getResources().getString(R.string.text_error_entertel));
                    edit.remove("phone");
                    error = true;
                } else {
                    phone.setError(null);
                    edit.putString("phone", phone.getText().toString().trim());
                }
                // The terms box is required but never saved, so it starts unchecked on every new
                // form.
                if (!agb.isChecked()) {
                    agb.setError(getResources().getString(R.string.text_error_enteragb));
                    error = true;
                } else {
                    agb.setError(null);
                }
                // commit writes synchronously, so preferences are updated before the toast or the
                // listener call, whether validation passed or not.
                edit.commit();
                if (error) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.text_warning_please_correct),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Values go into the DTO as typed and untrimmed, unlike the trimmed copies
                    // saved to preferences. count and slot come from the timeline passed in, and
                    // the surname view fills firstName while the name view fills lastName.
                    final ReservationDTO res = new ReservationDTO();
                    res.count = mTimeline.count;
                    res.slot = mTimeline;
                    res.firstName = surname.getText().toString();
                    res.lastName = name.getText().toString();
                    res.street = street.getText().toString();
                    res.zip = zip.getText().toString();
                    res.city = city.getText().toString();
                    res.email = email.getText().toString();
                    res.emailRepeat = emailRepeat.getText().toString();
                    res.phone = phone.getText().toString();
                    res.comment = comment.getText().toString();
                    res.agbs = agb.isChecked();
                    res.client = "Android";
                    res.ip = IOUtil.getLocalIpAddress();
                    Log.i("paint1", "reservierung" + res);
                    listener.onSendReservation(res);
                }
            }
        });
        return v;
    }

}

/*
 * Client for the reservation endpoints under SERVICE_URL. search sends a GET for time slots and
 * parses a list of TimeLineDTO. reserve sends a POST with the reservation serialized as JSON and
 * parses a ReservationResultDTO. Both go through Loader, so statuses of 400 or above reach the
 * caller as exceptions.
 */
package de.raldaza.paintball.service;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.raldaza.paintball.dto.ReservationDTO;
import de.raldaza.paintball.dto.ReservationResultDTO;
import de.raldaza.paintball.dto.TimeLineDTO;
import de.raldaza.paintball.io.Loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import org.acra.ACRA;

public class ReservationService {

	private static final String SERVICE_URL = "https://service.example/rest";

	public List<TimeLineDTO> search(final Date startTime, final int fields) throws IOException {
		Log.i("paint", "search(" + startTime + ", " + fields + ")");

		final Loader loader = new Loader();

		// The start time is sent as epoch milliseconds from Date.getTime, and fields is sent as
		// count. For example, a count of 4 gives "&count=4".
		final String url = SERVICE_URL + "/reservation/timeslots?date=" + startTime.getTime() + "&count=" + fields;

		final String s = loader.load(url);
		Log.d("paint", "response=" + s);

		final Gson g = new Gson();

		final Type type = new TypeToken<List<TimeLineDTO>>() {
		}.getType();

		final List<TimeLineDTO> list = g.fromJson(s, type);

		// A null list, for example from an empty body, is reported to ACRA with the URL and the
		// raw response without crashing. The null is still returned, so callers must handle it.
		if (list == null) {
			ACRA.getErrorReporter().handleSilentException(
					new IllegalStateException("Failed while connecting to " + url + "\n" + s));
		}
		return list;
	}

	public ReservationResultDTO reserve(final ReservationDTO reservation) throws IOException {
		Log.i("paint", "reserve(" + reservation + ")");

		final Loader loader = new Loader();

		final String url = "reservation/reserve";
		final Gson g = new Gson();

		// The relative path is joined to SERVICE_URL with "/". getReader sends the JSON body with
		// a Content-Type of application/json.
		final BufferedReader s = loader.getReader(SERVICE_URL + "/" + url, g.toJson(reservation), "post");
		Log.d("paint", "response=" + s);
		try {
			String line;
			final StringBuilder result = new StringBuilder();

			while ((line = s.readLine()) != null) {
				result.append(line).append("\n");
			}
			Log.d("paint", "response=" + result);

			final ReservationResultDTO reservationResult = g.fromJson(result.toString(), ReservationResultDTO.class);

			return reservationResult;
		} finally {
			s.close();
		}
	}
}

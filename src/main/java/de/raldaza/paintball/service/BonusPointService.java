/*
 * Client for the loyalty REST endpoints under Url. readQR sends a GET to check, while redeem,
 * register and incQR send a PUT with no body. Each one URL-encodes its query parameters and gets a
 * reader from Loader. Every method except register parses the JSON reply through prepare into a
 * LoyaltyListDTO.
 */
package de.raldaza.paintball.service;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.raldaza.paintball.dto.LoyaltyDTO;
import de.raldaza.paintball.dto.LoyaltyListDTO;
import de.raldaza.paintball.io.Loader;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

public class BonusPointService {

	public static final String Url = "https://service.example/rest/loyalty/";

	public LoyaltyListDTO readQR(final String customerId) throws IOException {
		Log.i("paint", "readQR(" + customerId + ")");
		// The customer id is URL-encoded so characters such as '@' and '+' reach the server unchanged
		// in the query string.
		final Reader reader = new Loader().loadReader(Url + "check?customerId=" + URLEncoder.encode(customerId));

		final LoyaltyListDTO data = prepare(reader);

		Log.i("paint", "read data=" + data);

		return data;
	}

	/**
	 * Same flow as readQR, but it uses the redeem endpoint and a PUT request.
	 */
	public LoyaltyListDTO redeem(final String customerId) throws IOException {
		Log.i("paint", "redeem(" + customerId + ")");
		final Reader reader = new Loader().getReader(Url + "redeem?customerId=" + URLEncoder.encode(customerId), null,
				"put");

		final LoyaltyListDTO data = prepare(reader);

		Log.i("paint", "after inc, data=" + data);

		return data;
	}

	public void register(final String customerId) throws IOException {
		Log.i("paint", "register(" + customerId + ")");
		final Reader reader = new Loader().getReader(Url + "register?customerId=" + URLEncoder.encode(customerId),
				null, "put");

		// The reply body is ignored. A 4xx or 5xx status has already thrown inside getReader, so
		// reaching this line means the server accepted the request.
		reader.close();
	}

	/**
	 * Both the customer id and the scanned code are encoded, so an '&' or '=' in either value
	 * cannot split the query string.
	 */
	public LoyaltyListDTO incQR(final String code, final String customerId) throws IOException {
		Log.i("paint", "incQR(" + code + "," + customerId + ")");
		final Reader reader = new Loader().getReader(
				Url + "add?customerId=" + URLEncoder.encode(customerId) + "&code=" + URLEncoder.encode(code), null,
				"put");

		final LoyaltyListDTO data = prepare(reader);

		Log.i("paint", "after inc, data=" + data);

		return data;
	}

	/**
	 * Parses the reply and closes the reader in the finally block, even when Gson fails. It then
	 * copies points into a new ArrayList, so the padding below can add to it whatever list type
	 * Gson produced.
	 */
	private LoyaltyListDTO prepare(final Reader reader) throws IOException {
		final Gson g = new Gson();

		final LoyaltyListDTO data;
		try {
			final Type type = new TypeToken<LoyaltyListDTO>() {}.getType();
			data = g.fromJson(reader, type);
		} finally {
			reader.close();
		}

		// pad with empty slots for the points still missing until the next redeem
		data.points = new ArrayList<LoyaltyDTO>(data.points);
		// A card that is not redeemable gets null slots added. For example, 3 stored points with
		// pointsUntilNextRedeem 7 give 10 entries, the last 7 of them null. A redeemable card
		// keeps only its parsed points.
		if (!data.redeemable) {
			for (int i = 0; i < data.pointsUntilNextRedeem; i++) {
				data.points.add(null);
			}
		}

		return data;
	}
}

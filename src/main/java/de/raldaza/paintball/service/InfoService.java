/*
 * Loads a JSON document from the URL in the resource menu_info_config and maps it with Gson to
 * InfoConfigDTO.
 */
package de.raldaza.paintball.service;

import android.content.Context;

import com.google.gson.Gson;

import de.raldaza.paintball.R;
import de.raldaza.paintball.dto.InfoConfigDTO;
import de.raldaza.paintball.io.Loader;

import java.io.IOException;

public class InfoService {

	private Context context;

	public InfoService(final Context context) {
		this.context = context;
	}

	public InfoConfigDTO readConfig() throws IOException {
		final Loader loader = new Loader();

		try {
			// Blocks the calling thread for 3 seconds before the request. An interruption only
			// prints its stack trace, and the load still goes ahead.
			Thread.sleep(3000);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}

		final String s = loader.load(context.getResources().getString(R.string.menu_info_config));
		final Gson g = new Gson();

		final InfoConfigDTO config = g.fromJson(s, InfoConfigDTO.class);

		return config;
	}
}

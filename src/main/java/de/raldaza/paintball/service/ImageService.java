/*
 * Downloads a JSON array from the URL in the string resource facebook_images_url and parses it
 * with Gson into a list of strings. The Context is kept only to read that resource.
 */
package de.raldaza.paintball.service;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.raldaza.paintball.R;
import de.raldaza.paintball.io.Loader;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

public class ImageService {

	private Context context;

	public ImageService(final Context context) {
		this.context = context;
	}

	public List<String> readUrls() throws IOException {
		final Loader loader = new Loader();

		final String s = loader.load(context.getResources().getString(R.string.facebook_images_url));
		final Gson g = new Gson();

		final Type type = new TypeToken<List<String>>() {}.getType();

		// If the body is empty, Gson returns null here instead of an empty list.
		final List<String> urls = g.fromJson(s, type);

		return urls;
	}
}

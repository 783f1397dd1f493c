/*
 * Downloads the event's name and logo. getEventInfo starts a cached background task with an empty
 * data map. The task sends a request with no parameters, parses the JSON object into an Event, and
 * hands it to the delegate together with the map holding the API mode.
 */
package com.dratenix.adapters.network;

import android.net.Uri;

import com.fenlador.commons.util.json.JsonReaderCache;
import com.dratenix.business.Event;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class EventInfoAdapter extends Adapter {

	/**
	 * Maps reply JSON keys to the fields parseApiResult reads; getValue returns null for any other
	 * key, and the parser then skips that key's value.
	 */
	private enum KnownKeys {
		LOGO("event_logo"), NAME("event_name");

		private final String name;

		private KnownKeys(String name) {
			this.name = name;
		}

		public String toString() {
			return this.name;
		}

		public static KnownKeys getValue(String key) {
			if (LOGO.toString().equals(key))
				return LOGO;
			else if (NAME.toString().equals(key))
				return NAME;
			else
				return null;
		}
	};

	private abstract class EventInfoApiModes {
		protected static final String GET_EVENT_INFO = "get_event_info";
	};

	private class EventInfoDownloader extends
			Downloader<Void, Void, Event> {

		public EventInfoDownloader(
				Delegate<Void, Event> delegate,
				HashMap<String, Object> data) {
			super(delegate, data);
			setCacheEnabled(true);
			setApiMode(EventInfoApiModes.GET_EVENT_INFO);
			data.put(DelegateDataKeys.MODE, getApiMode());
		}

		@Override
		protected Event doInBackground(Void... params) {
			Event result = null;

			// Starting at -1 makes the loop run once even with no params, as in getEventInfo. Each
			// extra param adds another identical request, and only the last result is kept.
			for (int i = -1; i < params.length; i++) {
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();

				result = (Event) download(parameters);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Event result) {
			// Callback with the result as param:
			getDelegate().downloadDidComplete(
					EventInfoAdapter.this,
					getData(),
					result);
		}

		@Override
		protected Event parseApiResult(
				JsonReaderCache parser)
				throws IOException,
				IllegalStateException {
			// A null parser yields null, while an empty object yields an Event with no fields set.
			Event event = null;
			if (parser != null) {
				event = new Event();
				parser.beginObject();
				while (parser.hasNext()) {
					KnownKeys key = KnownKeys
							.getValue(parser
									.nextName());
					// Unknown keys: skip their value
					if (key == null) {
						parser.skipValue();
						continue;
					}
					switch (key) {
					case NAME:
						event.setName(parser
								.nextString());
						break;
					case LOGO:
						// The logo string becomes a Uri through Uri.parse, with no further checks.
						event.setLogo(Uri
								.parse(parser
										.nextString()));
						break;
					default:
						parser.skipValue();
						break;
					}
				}
				parser.endObject();
			}
			return event;
		}

	}

	public void getEventInfo(Delegate<Void, Event> delegate) {
		HashMap<String, Object> data = new HashMap<String, Object>();

		EventInfoDownloader task = new EventInfoDownloader(
				delegate, data);
		task.execute();
	}
}

/*
 * Fetches a customer from the server by badge code, and uploads customers, each as its own
 * background task. Each public method builds a data map and hands it, with the delegate, to an
 * inner task, then starts that task. The task's constructor records its API mode in that map, and
 * its background step sends request parameters through download. parseApiResult turns the reply
 * into a Customer or a Boolean, and onPostExecute passes the result and the same map to the
 * delegate.
 */
package com.dratenix.adapters.network;

import com.fenlador.commons.Base64;
import com.fenlador.commons.util.json.JsonReaderCache;
import com.dratenix.business.Badge;
import com.dratenix.business.Customer;
import com.dratenix.business.exception.BadgeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CustomerAdapter extends Adapter {

	/**
	 * Throws CODE_INVALID before any task is created, so the delegate is never called for a badge
	 * whose code is not valid.
	 */
	public void getCustomer(Delegate<Void, Customer> delegate,
			Badge badge) throws BadgeException {

		if (!badge.isCodeValid()) {
			throw new BadgeException(
					BadgeException.Type.CODE_INVALID);
		}

		HashMap<String, Object> data = new HashMap<String, Object>();
		// The badge is stored under CONTEXT and is handed back to the delegate together with the
		// result.
		data.put(DelegateDataKeys.CONTEXT, badge);

		CustomerDownloader task = new CustomerDownloader(
				delegate, data);
		task.execute(badge);
	}

	public void sendCustomers(Delegate<Void, Boolean> delegate,
			Customer... customers) {

		HashMap<String, Object> data = new HashMap<String, Object>();
		CustomerUploader task = new CustomerUploader(
				delegate, data);
		// The uploader skips null entries but still makes one request even when every entry is
		// null, sending no customer parameters.
		task.execute(customers);
	};

	/**
	 * Request parameter names; CUSTOMERS ends in brackets and is repeated once per uploaded
	 * customer.
	 */
	private abstract class CustomerApiKeys {
		protected static final String CODE_BADGE = "code_badge";

		protected static final String CUSTOMERS = "customers[]";
	};

	private abstract class CustomerApiModes {
		protected static final String GET_CUSTOMER_WITH_BADGE = "get_customer_with_badge";

		protected static final String UPLOAD_CUSTOMER = "upload_customers";
	};

	private class CustomerDownloader extends
			Downloader<Badge, Void, Customer> {

		public CustomerDownloader(
				Delegate<Void, Customer> delegate,
				HashMap<String, Object> data) {
			super(delegate, data);
			setApiMode(CustomerApiModes.GET_CUSTOMER_WITH_BADGE);
			// The mode is also stored in the shared map, which reaches the delegate in
			// onPostExecute.
			data.put(DelegateDataKeys.MODE, getApiMode());
		}

		@Override
		protected Customer doInBackground(Badge... params) {
			Customer result = null;
			for (int i = 0; i < params.length; i++) {
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair(
						CustomerApiKeys.CODE_BADGE, params[i]
								.getCode()));

				result = (Customer) download(parameters);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Customer result) {
			// Call with callback parameters:
			getDelegate()
					.downloadDidComplete(
							CustomerAdapter.this,
							getData(),
							result);
		}

		@Override
		protected Customer parseApiResult(
				JsonReaderCache reader) throws IOException,
				IllegalStateException,
				IllegalArgumentException,
				ParseException {
			// Parsing goes to the JSON-layer adapter of the same simple name, hence the fully
			// qualified name.
			com.dratenix.adapters.json.CustomerAdapter adapter = new com.dratenix.adapters.json.CustomerAdapter(
					reader);
			return adapter.parse();
		}

	}

	private class CustomerUploader extends
			Downloader<Customer, Void, Boolean> {

		/**
		 * Gzips the string's bytes in the platform default charset. The gzip stream must be closed
		 * before toByteArray so the compressed trailer is written; the initial buffer size is only
		 * a hint.
		 */
		private byte[] compress(String str) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream(
					str.length());
			GZIPOutputStream gzip;
			gzip = new GZIPOutputStream(out);
			gzip.write(str.getBytes());
			gzip.close();
			byte[] retour = out.toByteArray();
			out.close();
			return retour;
		}

		public CustomerUploader(
				Delegate<Void, Boolean> delegate,
				HashMap<String, Object> data) {
			super(delegate, data);
			setApiMode(CustomerApiModes.UPLOAD_CUSTOMER);
			setCacheEnabled(false);
			data.put(DelegateDataKeys.MODE, getApiMode());
		}

		@Override
		protected Boolean doInBackground(Customer... customers) {
			Boolean result = null;
			com.dratenix.adapters.json.CustomerAdapter adapter = new com.dratenix.adapters.json.CustomerAdapter();
			try {

				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				// Each customer is exported to JSON, gzipped, then Base64 encoded so the binary
				// result can travel as a text form value.
				for (int i = 0; i < customers.length; i++) {
					final Customer customer = customers[i];
					if (customer != null) {
						parameters.add(new BasicNameValuePair(
								CustomerApiKeys.CUSTOMERS,
								Base64.encodeBytes(compress(adapter.export(customer).toString()))));
					}
				}

				result = (Boolean) download(parameters);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			getDelegate().downloadDidComplete(
					CustomerAdapter.this,
					getData(),
					result);
		}

		@Override
		protected Boolean parseApiResult(
				JsonReaderCache reader) throws IOException,
				IllegalStateException,
				IllegalArgumentException,
				ParseException {
			// A missing reader or a reply with no "ok" key reports FALSE rather than null; other
			// keys are skipped.
			Boolean result = Boolean.FALSE;
			if (reader != null) {
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if ("ok".equals(name))
						result = reader.nextBoolean();
					else
						reader.skipValue();
				}
				reader.endObject();
			}
			return result;
		}
	}
}

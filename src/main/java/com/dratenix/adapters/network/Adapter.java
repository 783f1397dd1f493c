package com.dratenix.adapters.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.fenlador.application.Identifiable;
import com.fenlador.commons.Base64;
import com.fenlador.commons.MD5;
import com.fenlador.commons.util.JSONUtils;
import com.fenlador.commons.util.compression.GZIPWriter;
import com.fenlador.commons.util.json.JsonReaderCache;
import com.fenlador.commons.util.json.JsonToken;
import com.dratenix.adapters.network.exception.NetworkAdapterException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

/**
 * Base class of the network adapters. An adapter issues requests online (or reads them from
 * the cache) and parses the API responses, which must follow the common API format.
 * 
 * Downloads are run by Downloader subclasses, which call download() from doInBackground()
 * and report their progress and results to a Delegate.
 */

public abstract class Adapter
{
	/**
	 * This interface is used to manage an adapter's downloads and push data to the ui.
	 * You can use callback methods to know if the adapter has started a download, if
	 * the progression of the download or if the download finished and is completed.
	 */
	public interface Delegate<Progress, Result>
	{
		/**
		 * Returns the context of the application, used for system services and the cache directory.
		 * 
		 * @return The context of the application.
		 */
		public Context getContext();
		
		/**
		 * Returns the identifiable (user) related to the call of the adapter.
		 * 
		 * @return an identifiable (user) from which the adapter is called.
		 */
		public Identifiable getIdentifiable();
		
		/**
		 * Returns the web service protocol and host.
		 * 
		 * @return The api host and protocol to use.
		 */
		public String getWSProtocolAndHost();

		/**
		 * Callback method called when a download has begun.
		 * 
		 * @param adapter The adapter which made the call
		 * @param data Some data which could be used (api mode, the context, etc).
		 */
		public void downloadDidBegin(Adapter adapter, HashMap<String, Object> data);
		
		/**
		 * Callback method called when the progression of a download changes. You can implement this method
		 * in order to have a UI response.
		 * 
		 * @param adapter The adapter which made the call
		 * @param data Some data which could be used (api mode, the context, etc).
		 * @param values Some values which could be used to make your own implementation (downloaded bytes, etc.)
		 */
		public void downloadProgressChanged(Adapter adapter, HashMap<String, Object> data, Progress... values);
		
		/**
		 * Callback method called when a download has finished after an exception.
		 * 
		 * @param adapter The adapter which made the call
		 * @param data Some data which could be used (api mode, the context, etc).
		 * @param exception The exception catched (you can have API exception too) in order to 
		 * return a message give by the API and maybe printed in the UI.
		 */
		public void downloadDidFinishWithException(Adapter adapter, HashMap<String, Object> data, Exception exception);

		/**
		 * Callback method called when a download has completed (after preparing UI data, etc.).
		 * 
		 * @param adapter The adapter which made the call
		 * @param data Some data which could be used (api mode, the context, etc).
		 * @param result The resulting data created by the adapter which could be used for UI data presentation.
		 */
		public void downloadDidComplete(Adapter adapter, HashMap<String, Object> data, Result result);
	}

	/**
	 * Keys of the data map passed to the delegate callbacks.
	 */
	public abstract class DelegateDataKeys
	{
		public static final String CONTEXT 			= "context";
		public static final String MODE				= "mode";
	}
	
	/**
	 * Represents common api keys available for every single use of the external API. It helps
	 * parsing and the normalization of client and server application.
	 */
	private abstract class CommonApiKeys
	{
		protected static final String META 				= "meta";
		protected static final String VALIDITY_DATE 	= "validity_date"; 
		protected static final String CURRENT_VERSION 	= "api_version"; 
		protected static final String RESULT			= "result";
		protected static final String ERRORS			= "errors";
		protected static final String MESSAGE			= "message";
		
	}
	
	/**
	 * This asynctask handle all downloads on the current adapter.
	 */
	
	protected abstract class Downloader<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
	{
		private Delegate<Progress, Result> _delegate;
		private HashMap<String, Object> _data;

		/**
		 * Models the current called API mode.
		 */
		private String _apiMode				= null;
		
		/**
		 * Cache modes...
		 */
		private boolean _cacheEnabled 		= false;
		private boolean _obsolete 			= false;
		
		/**
		 * Holds a reference to the current HttpPost for cache management.
		 */
		private HttpPost _currentRequest 	= null;
		
		/**
		 * Set while the current stream is the cached one, which is read without being written back.
		 */
		private boolean _parsedFromCache 	= false;
		
		public Downloader(Delegate<Progress, Result> delegate, HashMap<String, Object> data)
		{
			super();		
			_delegate = delegate;
			_data = data;
		}
				
		protected void onPreExecute()
		{
			super.onPreExecute();

			_delegate.downloadDidBegin(Adapter.this, _data);
		}
		
		protected void onProgressUpdate(Progress... progress)
		{
			super.onProgressUpdate(progress);
			
			_delegate.downloadProgressChanged(Adapter.this, _data, progress);
		}
		
		/**
		 * Override this method when using Downloader<T>
		 */
		protected abstract void onPostExecute(Result result); 
		
		/**
		 * Generate and return the complete api url.
		 * @throws JSONException 
		 * @throws UnsupportedEncodingException 
		 * @throws ClassCastException When the identifiable could not be cast to an EntityJSON with the export() method.
		 */
		private String getUrl() throws JSONException, UnsupportedEncodingException, ClassCastException 
		{
			// The identity export is serialized to JSON and URL-encoded into the meta query
			// parameter, so the cache hash also changes with the identity.
			final String meta = JSONUtils.toJSONStrict(_delegate.getIdentifiable().getIdentity().export()).toString();
			
			final String reqUrl = URLEncoder.encode(meta, "UTF-8");
			
			final String wsProtocolAndHost = getDelegate().getWSProtocolAndHost();
			
			String urlFormat = String.format(DEFAULT_BASE_URL_FORMAT, wsProtocolAndHost);
			
			final String url = String.format(urlFormat, reqUrl, getApiMode());

			return url;
		}
		
		protected Result download(List<NameValuePair> data)
		{
			InputStream is 		= null;
			Result returnResult	= null;
			
			NetworkInfo info = null;
			
			ConnectivityManager connManager = null; 

			connManager = (getDelegate() != null && getDelegate().getContext() != null)
			? 
					(ConnectivityManager) getDelegate().getContext().getSystemService(Context.CONNECTIVITY_SERVICE)
					: null;	

			if(connManager != null)
			{
				info = connManager.getActiveNetworkInfo(); 
			}
			
			// Connectivity is only checked, not assumed; with no context or no active network, the
			// request is answered from cache or fails with NO_DATA_EXCEPTION.
			boolean isConnectedOnline = info != null && info.isConnectedOrConnecting();
			
			try
			{
				HttpPost httpPost = new HttpPost(this.getUrl());
				
				if(data != null)
				{
					httpPost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
				}
				
				String credentials = getHttpCredentials();
				
				if(credentials != null && credentials.length() > 0)
				{
					httpPost.setHeader("Authorization", "Basic " + Base64.encodeBytes(credentials.getBytes()));
				}
				
				_currentRequest = httpPost;
				
				// Loading data from cache if enabled
				if(this.isCacheEnabled()) 
				{
					is = getFromCache(getDelegate().getContext(), httpPost, isConnectedOnline);
					
					if(is != null)
					{
						Log.d(getClass().getCanonicalName(), "uri loaded from cache (mode : "+this.getApiMode()+")");
					}
				} 
					
				// If no cache found and online mode allowed
				// loading content from online
				if(is == null && isConnectedOnline)
				{
					is = getOnline(getDelegate().getContext(), httpPost);
					
					Log.d(getClass().getCanonicalName(), "uri loaded online because no cache was found (mode : "+this.getApiMode()+")");
				} 
				else if(is != null)
				{
					_parsedFromCache = true;
					
					// Parsing the cached data; online, it stops as soon as it is known to be obsolete,
					// while offline nothing can replace it and it is read whole.
					returnResult = parseCommonApiResult(is, isConnectedOnline);
					
					Log.d(getClass().getCanonicalName(), "uri loaded from cache (obsolete:"+Boolean.toString(this._obsolete) + ") ("
							+ "mode : "+this.getApiMode()+")");
				}
				
				// If online mode allowed and cached result obsolete
				// reloading from online
				if(isConnectedOnline && _parsedFromCache && this._obsolete)
				{
					is = getOnline(getDelegate().getContext(), httpPost);
					_parsedFromCache = false;
					
					Log.d(getClass().getCanonicalName(), "uri loaded online because cache is obsolete (mode : "+this.getApiMode()+")");
				}
								
				// If data found or no valid cache found
				// treating loaded api data
				if(is != null)
				{
					// A result parsed from the cache is kept; an online stream is parsed from the
					// start.
					if(!_parsedFromCache) 
					{
						returnResult = parseCommonApiResult(is, false);
	
						Log.d(getClass().getCanonicalName(), "uri loaded (obsolete:"+Boolean.toString(this._obsolete) + ") ("
								+ "mode : "+this.getApiMode()+")");
					}

					is.close();
				} 
				else
				{
					throw new NetworkAdapterException(
							"no data available for this request", NetworkAdapterException.Type.NO_DATA_EXCEPTION);
				}
			}
			catch(Exception e)
			{
				_delegate.downloadDidFinishWithException(Adapter.this, this._data, e);
				
				e.printStackTrace();
			} 
			finally
			{
				// The client is the one created by the last getOnline call on this adapter and is
				// shut down after each download.
				if(_httpClient != null)
				{
					_httpClient.getConnectionManager().shutdown();
				}
			}

			return returnResult;
		}

		protected Delegate<Progress, Result> getDelegate()
		{
			return _delegate;
		}

		protected HashMap<String, Object> getData()
		{
			return _data;
		}

		/**
		 * Try to find the valid api result object inside and return it.
		 * @param is
		 * @param stopIfObsolete
		 * @return The valid result object found and prepared if exists.
		 * @throws IOException
		 */
		
		private Result parseCommonApiResult(InputStream is, boolean stopIfObsolete) throws IOException 
		{
			Result apiResult 				= null;	
			JsonReaderCache cacheOutputReader 	= null;
			
			try
			{
				// With the cache enabled, the reader copies what it reads into the request's cache
				// file, so an online response is cached while it is parsed; a response read from
				// that file is not written back over it.
				cacheOutputReader = this.isCacheEnabled() && !_parsedFromCache ? 
						new JsonReaderCache(new InputStreamReader(is, "UTF-8"), 
											getCacheOutput(getDelegate().getContext(), _currentRequest))
						:
						new JsonReaderCache(new InputStreamReader(is, "UTF-8"));
			}
			catch (UnsupportedEncodingException e) 
			{
				getDelegate().downloadDidFinishWithException(Adapter.this, getData(), e);
				
				e.printStackTrace();
			}

			if(cacheOutputReader != null)
			{
				try
				{
					cacheOutputReader.beginObject();
	
					while(cacheOutputReader.hasNext()) 
					{
						String key = cacheOutputReader.nextName();
						
						// The result object sits under a key equal to the API mode; the meta block
						// and the mode block may come in either order.
						if(key.equals(getApiMode()))
						{
							cacheOutputReader.beginObject();
							
							while(cacheOutputReader.hasNext()) 
							{
								key = cacheOutputReader.nextName();
								
								if(CommonApiKeys.RESULT.equals(key))
								{
									if(cacheOutputReader.peek() != JsonToken.NULL)
									{
										apiResult = parseApiResult(cacheOutputReader);
									}
									else
									{
										cacheOutputReader.skipValue();
									}
								}
								else if (CommonApiKeys.ERRORS.equals(key)) 
								{
									// Errors found inside the mode block end parsing and reach the
									// delegate through the catch below.
									Exception e = parseApiErrors(cacheOutputReader);
									
									// If API returns errors, throwing an exception
									throw e;
								}
								else
								{
									// Keys not handled by the adapter
									cacheOutputReader.skipValue();
								}
							}
							
							cacheOutputReader.endObject();
						}
						else if (CommonApiKeys.META.equals(key))
						{
							if(cacheOutputReader.peek() != JsonToken.NULL)
							{
								parseApiMeta(cacheOutputReader);
								
								// Stop reading once the data is known to be obsolete; a result read
								// before the meta is dropped with it.
								if(stopIfObsolete && this._obsolete) 
								{
									return null;
								}
							}
							else
							{
								// If API don't return any META, throwing an exception (we are not able to control
								// API version supported by the client)
								throw new Exception("no meta found");
							}
						}
						else
						{
							// Keys not handled by the adapter
							cacheOutputReader.skipValue();
						}
					}
					
					cacheOutputReader.endObject();
				} 
				catch (Exception e) 
				{
					getDelegate().downloadDidFinishWithException(Adapter.this, getData(), e);
					
					e.printStackTrace();
				}
				finally
				{
					cacheOutputReader.close();
				}
			}
			
			return apiResult;
		}

		private void parseApiMeta(JsonReaderCache cr) throws IOException, NetworkAdapterException, ParseException 
		{
			cr.beginObject();
			
			while(cr.hasNext()) 
			{
				String key = cr.nextName();
				
				Integer cv, tmp;
				
				if(CommonApiKeys.CURRENT_VERSION.equals(key))
				{
					cv 		= cr.nextInt();
					// Minimum and maximum are both 3, so only API version 3 is accepted.
					tmp 	= cv.compareTo(Adapter.MAX_CURRENT_SUPPORTED_API_VERSION);

					if(tmp > 0 || cv.compareTo(Adapter.MIN_CURRENT_SUPPORTED_API_VERSION) < 0) 
					{
						NetworkAdapterException e = new NetworkAdapterException(NetworkAdapterException.Type.API_VERSION_EXCEPTION);
						
						e.addMessage(
								"API Version "+ cv.toString() +" not supported. Please upgrade your application if possible.");
						
						throw e;
					}
				}
				else if(CommonApiKeys.VALIDITY_DATE.equals(key)) 
				{
					if(cr.peek() != JsonToken.NULL)
					{
						SimpleDateFormat sdf = new SimpleDateFormat(API_VALIDITY_DATE_FORMAT, Locale.US);
						Date date = sdf.parse(cr.nextString());
						Date now = new Date();
						

						// The data is obsolete once the validity date is reached or passed; a null
						// validity date marks it as never obsolete.
						this._obsolete = (now.compareTo(date) >= 0);
						
					}
					else  
					{
						this._obsolete = false;
					}
				}
				else
				{
					cr.skipValue();
				}
			}
			
			cr.endObject();
		}
		
		private NetworkAdapterException parseApiErrors(JsonReaderCache cr) 
		{
			final NetworkAdapterException e = 
				new NetworkAdapterException(NetworkAdapterException.Type.API_EXCEPTION);
			
			try 
			{				
				cr.beginArray();
				
				while(cr.hasNext()) 
				{
					cr.beginObject();
					
					while(cr.hasNext()) 
					{
						String key = cr.nextName();
						
						if(CommonApiKeys.MESSAGE.equals(key))
						{
							e.addMessage(cr.nextString());
						}
						else
						{
							cr.skipValue();
						}
					}
					
					cr.endObject();
				}
				
				cr.endArray();
			} 
			catch (IOException e1) 
			{
				// A read failure becomes the cause of the exception built so far, possibly with no
				// messages, which the caller throws.
				e.initCause(e1);
			}

			return e;			
		}

		/**
		 * Parses the mode-specific result value of the API response.
		 */
		
		protected abstract Result parseApiResult(JsonReaderCache cr) throws IOException, IllegalStateException, Exception;

		/**
		 * @return the apiMode
		 */
		protected String getApiMode() 
		{
			return _apiMode;
		}

		/**
		 * @param apiMode the apiMode to set
		 */
		protected void setApiMode(String apiMode)
		{
			this._apiMode = apiMode;
		}

		/**
		 * @return the cacheEnabled
		 */
		protected boolean isCacheEnabled() 
		{
			return _cacheEnabled;
		}

		/**
		 * @param cacheEnabled the cacheEnabled to set
		 */
		protected void setCacheEnabled(boolean cacheEnabled) 
		{
			this._cacheEnabled = cacheEnabled;
		}
	}
	
	/**
	 * Two-stage format: %1$s takes the protocol and host, while %%1$s and %%2$s survive the first
	 * pass as %1$s and %2$s for meta and mode.
	 */
	private static final String DEFAULT_BASE_URL_FORMAT = 
			"%1$s?meta=%%1$s&mode=%%2$s";

	private HttpClient _httpClient;

	private static final Integer MAX_CURRENT_SUPPORTED_API_VERSION 	= 3;
	private static final Integer MIN_CURRENT_SUPPORTED_API_VERSION 	= MAX_CURRENT_SUPPORTED_API_VERSION;

	private static final Integer DEFAULT_MAX_CACHE_AGE 	= 3600;
	
	/**
	 * Null keeps the 3600-second default max cache age.
	 */
	private static Integer _overrideMaxCacheAge 		= null;
	
	private static final String API_VALIDITY_DATE_FORMAT 					= "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
	private static final String DEFAULT_HTTP_CREDENTIALS					= "";

	private static String _overrideHttpCredentials = null;
	
	protected static String _sessionId = null;
	
	{
		_httpClient = null;
	}
	
	public Adapter() 
	{
		super();
	}
	
	protected String getHttpCredentials()
	{
		return _overrideHttpCredentials != null ? _overrideHttpCredentials : DEFAULT_HTTP_CREDENTIALS;
	}
	
	protected Integer getMaxCacheAge()
	{
		return (_overrideMaxCacheAge != null ? _overrideMaxCacheAge : DEFAULT_MAX_CACHE_AGE); 
	}
	
	/**
	 * Returns the desired online data if connected on network.
	 * @param context 
	 * @param request
	 * @return The downloaded network stream.
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	
	private InputStream getOnline(Context context, HttpPost request) throws ClientProtocolException, IOException 
	{
		InputStream result	= null;

        // On télécharge !
		
		_httpClient = new DefaultHttpClient();		
		
		// The session cookie from earlier responses is sent back, so later requests share the
		// server session.
		if(_sessionId != null)
		{
			request.addHeader("Cookie", "PHPSESSID="+ _sessionId);
		}
		
        HttpResponse resp = _httpClient.execute(request);
        
        // Checking sent cookies
        HeaderIterator it = resp.headerIterator("Set-Cookie");
        
        while(it.hasNext()) 
        {
        	Header header = it.nextHeader();
        	
        	// Keeps the value of the session cookie alone; e.g. "PHPSESSID=abc; path=/" gives "abc".
        	for(HeaderElement element : header.getElements())
        	{
        		if("PHPSESSID".equals(element.getName()))
        		{
        			_sessionId = element.getValue();
        		}
        	}
        }
        // end checking
        
        HttpEntity entity = resp.getEntity();
        
		result = entity.getContent();
		
		return result;
	}
	
	/**
	 * Returns the desired data from cache, if any. When checkAge is set, cached data older than
	 * the max cache age is ignored.
	 * @return The cached stream, or null if no usable cache was found.
	 */
	
	private InputStream getFromCache(Context context, HttpPost request, boolean checkAge) throws IOException 
	{
		final String hash = getHashFromRequest(request);
		final File f = new File(context.getCacheDir(), hash);
		
		InputStream result = null;
		
		// The age is in milliseconds and the max cache age in seconds, hence the factor of 1000.
		if(f.exists() && (!checkAge || ((new Date()).getTime() - f.lastModified()) < getMaxCacheAge() * 1000)) 
		{
			try 
			{				
				result = new GZIPInputStream(new FileInputStream(f));
			} 
			catch (IOException e) 
			{	
				Log.i(this.getClass().getCanonicalName(), "request with hash "+hash+" from cache failed");
				
				e.printStackTrace();
			}
		}
		
		// Either a missing file, a file over the max age, or a file that failed to open as gzip
		// ends up here.
		if(result == null) 
		{
			if(!f.exists())
			{
				Log.i(this.getClass().getCanonicalName(), "cache with hash "+hash+" does not exists");
			}
			else
			{
				Log.i(this.getClass().getCanonicalName(), "cache with hash "+hash+" too old");
			}
		}
		
		return result;
	}
	
	/**
	 * Returns a writer that write in a cached output file.
	 * @param request
	 * @return A gzip writer on the cache file of the request.
	 * @throws IOException 
	 */
	
	private Writer getCacheOutput(Context context, HttpPost request) throws IOException 
	{
		Writer result = null;
		
		final String hash = getHashFromRequest(request);
		final File outputFile = new File(context.getCacheDir(), hash);
		
		Log.d("DEBUG", outputFile.getAbsolutePath());
		
		result = new GZIPWriter(new FileOutputStream(outputFile));
		
		return result;
	}
	
	/**
	 * Generate a md5 hash from an http request based on the destination URI and the request body.
	 * @param request Request to hash.
	 * @return The hash straight generated.
	 * @throws IOException
	 */
	
	private String getHashFromRequest(HttpPost request) throws IOException 
	{
		// The hash covers URL, method and body, so identical requests map to the same cache file;
		// the entity must be repeatable to be written again when sending.
		final String requestMethod = "[POST]";
		final String requestUrl = request.getURI().toString();
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		// download sets an entity only when data is not null.
		if(request.getEntity() != null)
		{
			request.getEntity().writeTo(output);
		}
		
		byte[] outputContent = output.toByteArray();
		
		return MD5.md5(requestUrl + 
				requestMethod 
				+ new String(outputContent));
	}
}

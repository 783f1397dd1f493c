/*
 * Runs two badge API calls as background tasks. checkBadge and validateBadge reject a badge whose
 * code is invalid, put the badge in a fresh data map under CONTEXT, and start a Downloader
 * subclass. That subclass's constructor sets the API mode and records it under MODE.
 * doInBackground posts each badge code through download(), which hands the mode's result value to
 * parseApiResult. Parsing updates the badge stored in the data map, and onPostExecute passes the
 * Boolean to the delegate.
 */
package com.dratenix.adapters.network;

import com.fenlador.commons.util.json.JsonReaderCache;
import com.fenlador.commons.util.json.JsonToken;
import com.dratenix.business.Badge;
import com.dratenix.business.exception.BadgeException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BadgeAdapter extends Adapter
{
	/**
	 * Represents badge available modes to the api.
	 */
	public abstract class BadgeApiModes
	{
		public static final String CHECK_BADGE 	= "check_badge";
		public static final String VALIDATE_BADGE 	= "validate_badge";
	}
	/**
	 * Field names inside the check_badge result object; CODE is also the name of the posted form
	 * field.
	 */
	private abstract class BadgeApiKeys
	{
		protected static final String CODE 		= "code_badge";
		protected static final String DISPLAY_NAME 		= "display_name";
		protected static final String IS_VALIDATED 		= "is_validated";
		protected static final String VALIDATION_DATE 		= "validation_date"; 
	}
	private static final String API_VALIDATION_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
	
	/**
	 * Asynctask handling badge's information fetching.
	 */
	private class BadgeChecker extends Downloader<Badge, Void, Boolean> 
	{	
		public BadgeChecker(Delegate<Void, Boolean> delegate, HashMap<String, Object> data) 
		{
			super(delegate, data);	
			
			this.setApiMode(BadgeApiModes.CHECK_BADGE);

			// The mode is written into the caller's map, so the map must accept puts; checkBadge
			// and validateBadge pass a new HashMap.
			data.put(DelegateDataKeys.MODE, getApiMode());
		}

		@Override
		protected Boolean doInBackground(Badge... params) 
		{
			Boolean result = null;
			
			// Badges are downloaded one after another, and only the last download's result is
			// returned. download returns null after reporting a failure to the delegate.
			for (int i = 0; i < params.length; i++) 
			{
				List<NameValuePair> request = new ArrayList<NameValuePair>();
				
				request.add(new BasicNameValuePair(BadgeApiKeys.CODE, params[i].getCode()));
				
				result = download(request);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			getDelegate().downloadDidComplete(
					BadgeAdapter.this, getData(), result);
		}

		@Override
		protected Boolean parseApiResult(JsonReaderCache cr) throws IOException, IllegalStateException, Exception 
		{
			// Stays false when the result object has no is_validated field.
			Boolean result = false;
			
			// Every parse updates the badge stored under CONTEXT, whichever params entry was
			// posted; the cast fails if something else is stored there.
			Badge b = (Badge) getData().get(DelegateDataKeys.CONTEXT);
			
			if(cr != null) 
			{
				cr.beginObject();
				
				while(cr.hasNext()) 
				{
					String key = cr.nextName();
					
					// For example, {"is_validated": true} sets the badge to VALID and the result
					// to true.
					if(BadgeApiKeys.IS_VALIDATED.equals(key)) 
					{
						result = cr.nextBoolean();
						
						b.setState(Boolean.TRUE.equals(result) ? 
								Badge.State.VALID : Badge.State.INVALID);
					}
					else if (BadgeApiKeys.DISPLAY_NAME.equals(key))
					{
						b.setDisplayName(cr.nextString());
					}
					else if (BadgeApiKeys.VALIDATION_DATE.equals(key))
					{
						// A null date is consumed with nextNull so the reader moves to the next
						// field. A ParseException from a malformed date is caught in
						// parseCommonApiResult and reported to the delegate.
						if(cr.peek() != JsonToken.NULL)
						{
							SimpleDateFormat sdf = new SimpleDateFormat(API_VALIDATION_DATE_FORMAT, Locale.US);
							
							Date d = sdf.parse(cr.nextString());
							
							b.setValidationDate(d);
						}
						else
						{
							b.setValidationDate(null);
							
							cr.nextNull();
						}
					}
					else 
					{
						cr.skipValue();
					}
				}
				
				cr.endObject();
			}

			return result;
		}	
	}


	private class BadgeValidator extends Downloader<Badge, Void, Boolean> 
	{	
		public BadgeValidator(Delegate<Void, Boolean> delegate, HashMap<String, Object> data) 
		{
			super(delegate, data);	
			
			this.setApiMode(BadgeApiModes.VALIDATE_BADGE);
			
			data.put(DelegateDataKeys.MODE, getApiMode());
		}

		@Override
		protected Boolean doInBackground(Badge... params) 
		{
			this.setApiMode(BadgeApiModes.VALIDATE_BADGE);
			
			Boolean result = null;

			for (int i = 0; i < params.length; i++) 
			{
				List<NameValuePair> request = new ArrayList<NameValuePair>();
				
				request.add(new BasicNameValuePair(BadgeApiKeys.CODE, params[i].getCode()));
				
				result = download(request);
			}	

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			getDelegate().downloadDidComplete(
					BadgeAdapter.this, getData(), result);
		}

		@Override
		protected Boolean parseApiResult(JsonReaderCache cr) throws IOException, IllegalStateException, Exception 
		{
			Boolean result = false;
			
			Badge b = (Badge) getData().get(DelegateDataKeys.CONTEXT);
			
			if(cr != null) 
			{
				// The validate_badge result is a bare boolean rather than an object, so it is read
				// directly.
				result = cr.nextBoolean();
				
				b.setState(Boolean.TRUE.equals(result) ? 
						Badge.State.VALID 
						: Badge.State.INVALID);
			}
			
			return result;
		}	
	}
	
	public BadgeAdapter() 
	{
		super();
	}
	
	/**
	 * Lance la vérification d'identité du badge
	 */
	
	public void checkBadge(Delegate<Void, Boolean> delegate, Badge badge) 
				throws BadgeException
	{
		// The code check runs on the calling thread before any task exists, so an invalid code
		// throws here and the delegate gets no callbacks.
		if(!badge.isCodeValid()) 
		{
			throw new BadgeException(BadgeException.Type.CODE_INVALID);
		}
		else
		{
			HashMap<String, Object> data = new HashMap<String, Object>(1);
			
			data.put(DelegateDataKeys.CONTEXT, badge);

			BadgeChecker bd = new BadgeChecker(delegate, data);
			
			// onPreExecute reports downloadDidBegin before the request runs in the background.
			bd.execute(badge);
		}
	}
	
	/**
	 * Met à jour le statut de validation du badge
	 */
	
	public void validateBadge(Delegate<Void, Boolean> delegate,	Badge badge) 
				throws BadgeException
	{
		if(!badge.isCodeValid()) 
		{
			throw new BadgeException(BadgeException.Type.CODE_INVALID);
		}
		else
		{
			HashMap<String, Object> data = new HashMap<String, Object>(1);
			
			data.put(DelegateDataKeys.CONTEXT, badge);
			
			BadgeValidator bu = new BadgeValidator(delegate, data);
			
			bu.execute(badge);
		}
	}
}

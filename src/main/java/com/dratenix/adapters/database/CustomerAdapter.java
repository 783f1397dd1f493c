/*
 * Stores customers as a row in the customers table (id, creation date, sync date) plus one
 * ValueAdapter row per known field, all tagged with VALUE_CATEGORY. saveCustomer writes the row,
 * puts the id back on the Customer, builds the field values with getValues and saves them, all
 * inside one transaction, then broadcasts a change intent. The readers query the table and rebuild
 * each Customer by merging the row with its stored values in getCustomerFromCursor. The delete
 * methods remove the row and the matching values together before broadcasting.
 */
package com.dratenix.adapters.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fenlador.commons.CommonUtils;
import com.fenlador.commons.util.UUIDUtils;
import com.dratenix.business.Customer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CustomerAdapter extends Adapter
{
	public static final String CHANGE_NOTIFICATION_NAME = "com.dratenix.adapters.database.CustomersChanged";
	
	private static final String TABLE_NAME = "customers";
	
	/**
	 * Column names come from the Customer key names, so one name labels both the column and the
	 * Customer value.
	 */
	private static final String KEY_ID = Customer.KnownKeys.ID.toString();
	private static final String KEY_DATE = Customer.KnownKeys.DATE.toString(); 
	private static final String KEY_SYNC_DATE = Customer.KnownKeys.SYNC_DATE.toString(); 
	
	private static final String[] FIELDS = new String[] {
		KEY_ID, 
		KEY_DATE, 
		KEY_SYNC_DATE
	}; 
	
	/**
	 * Paired with FIELDS by position; TableDeclaration checks only that both arrays have the same
	 * length.
	 */
	private static final String[] TYPES = new String[] {
		"BLOB",  
		"INTEGER",
		"INTEGER"
	}; 
	
	private static final String[] PRIMARIES = new String[] { KEY_ID };
	
	private static final String[] INDEXES = new String[] {  
		KEY_DATE,
		KEY_SYNC_DATE
	}; 
	
	/**
	 * Read by reflection in Adapter.Helper.onCreate, so it must stay public, static and keep this
	 * name.
	 */
	public static final TableDeclaration TABLE_DECLARATION = new TableDeclaration(TABLE_NAME, FIELDS, TYPES, PRIMARIES, INDEXES);
	
	/**
	 * The step keyed 2 runs on any upgrade from below version 2 to 2 or above: it adds the sync
	 * date column and creates indexes on the date and sync date.
	 */
	public static final TableMigration TABLE_MIGRATION = new TableMigration(TABLE_NAME) {
		{
			addMigrationItem(2, new TableMigrationStep(
				new String[] { KEY_SYNC_DATE },
				new String[] { "INTEGER" },
				new String[] { KEY_DATE, KEY_SYNC_DATE }));
		}	
	};
	
	/**
	 * Tags all of this adapter's rows in the value store, so save, read and delete pick only
	 * customer values.
	 */
	private static int VALUE_CATEGORY = 1;
	
	public CustomerAdapter(Context pContext)
	{
		super (pContext);
	} 

	@Override
	protected void notifyDatabaseEvent(Serializable pData) {
		Intent intent = new Intent(INTENT_ACTION_TABLE_CONTENT_CHANGED);
		intent.putExtra("name", CHANGE_NOTIFICATION_NAME);
		intent.putExtra("data", pData);
		
		_context.sendBroadcast(intent);
	}
	
	private ContentValues getContentValues(Customer pCustomer)
	{
		// A customer without an id is treated as new: it gets a random UUID and the current time
		// as its creation date.
		ContentValues ret = new ContentValues(2);
		UUID id = pCustomer.getId();		
		long now = 0;
		
		if (id == null)
		{
			id = UUID.randomUUID();
			now = System.currentTimeMillis();
		} 
		
		ret.put(KEY_ID, UUIDUtils.toByteArray(id));
		
		// An existing customer keeps its date only if the Customer object has one; otherwise the
		// column is left out, and under CONFLICT_REPLACE the whole row is rewritten without it.
		if (now > 0)
			ret.put(KEY_DATE, now); 
		else if (pCustomer.getDate() != null)		
			ret.put(KEY_DATE, pCustomer.getDate().getTime()); 
		 
		// The sync date is always put, as null when unset, so re-saving can clear it.
		ret.put(KEY_SYNC_DATE, pCustomer.getSyncDate() != null ? pCustomer.getSyncDate().getTime() : null); 	
		
		return ret;
	}
	
	/**
	 * Turns the Customer's ordered keys into Value records; both arrays hold 16 slots, and the
	 * loop stops at the first empty key slot.
	 */
	private ValueAdapter.Value[] getValues(Customer pCustomer, boolean pInOverwriteReadonly) {
		Customer.KnownKeys[] knownKeys = new Customer.KnownKeys[16];
		pCustomer.getOrderedKnownKeys().toArray(knownKeys); 
		
		ValueAdapter.Value[] valuesToStore = new ValueAdapter.Value[16]; 
		int i = 0;
		while (i < 16 && knownKeys[i] != null) {
			byte[] custId = UUIDUtils.toByteArray(pCustomer.getId());
			int keyVal = knownKeys[i].intVal();
			ValueAdapter.ValueType valType = pCustomer.getType(knownKeys[i]);			
			 
			// setOrder ranks the value; TITLE, VISITOR_ID and POSTAL_CODE get no order here.
			switch (knownKeys[i]) {
			case TITLE:
				valuesToStore[i] = new ValueAdapter.Value(VALUE_CATEGORY, custId, keyVal, valType, pCustomer.getTitle());
				// With the flag set, any non-empty field is locked as readonly.
				if (pInOverwriteReadonly && !TextUtils.isEmpty(pCustomer.getTitle()))
					valuesToStore[i].setReadonly();
				break;
			case FIRSTNAME:
				(valuesToStore[i] = new ValueAdapter.Value(VALUE_CATEGORY, custId, keyVal, valType, pCustomer.getFirstname())).setOrder(5);
				if (pInOverwriteReadonly && !TextUtils.isEmpty(pCustomer.getFirstname()))
					valuesToStore[i].setReadonly();
				break;
			case LASTNAME:
				(valuesToStore[i] = new ValueAdapter.Value(VALUE_CATEGORY, custId, keyVal, valType, pCustomer.getLastname())).setOrder(4);
				if (pInOverwriteReadonly && !TextUtils.isEmpty(pCustomer.getLastname()))
					valuesToStore[i].setReadonly();
				break;
			case SOCIETY:
				(valuesToStore[i] = new ValueAdapter.Value(VALUE_CATEGORY, custId, keyVal, valType, pCustomer.getSociety())).setOrder(3); 
				if (pInOverwriteReadonly && !TextUtils.isEmpty(pCustomer.getSociety()))
					valuesToStore[i].setReadonly();
				break;
			case BADGE_ID:		
				(valuesToStore[i] = new ValueAdapter.Value(VALUE_CATEGORY, custId, keyVal, valType, pCustomer.getBadgeId())).setOrder(2);
				if (pInOverwriteReadonly && !TextUtils.isEmpty(pCustomer.getBadgeId()))
					valuesToStore[i].setReadonly();
				break;
			case VISITOR_ID:		
				valuesToStore[i] = new ValueAdapter.Value(VALUE_CATEGORY, custId, keyVal, valType, pCustomer.getVisitorId());
				if (pInOverwriteReadonly && !TextUtils.isEmpty(pCustomer.getVisitorId()))
					valuesToStore[i].setReadonly();
				break;
			case POSTAL_CODE:	
				valuesToStore[i] = new ValueAdapter.Value(VALUE_CATEGORY, custId, keyVal, valType, pCustomer.getPostalCode());
				if (pInOverwriteReadonly && !TextUtils.isEmpty(pCustomer.getPostalCode()))
					valuesToStore[i].setReadonly();
				break;
			case DATE:	
				(valuesToStore[i] = new ValueAdapter.Value(VALUE_CATEGORY, custId, keyVal, valType, pCustomer.getDate())).setOrder(1);
				if (pInOverwriteReadonly && pCustomer.getDate() != null)
					valuesToStore[i].setReadonly();
				break;
			case SYNC_DATE:	
				(valuesToStore[i] = new ValueAdapter.Value(VALUE_CATEGORY, custId, keyVal, valType, pCustomer.getSyncDate())).setOrder(1);
				if (pInOverwriteReadonly && pCustomer.getDate() != null)
					valuesToStore[i].setReadonly();
				break;
			case CUSTOM_1:
				(valuesToStore[i] = new ValueAdapter.Value(VALUE_CATEGORY, custId, keyVal, valType, pCustomer.getCustom1())).setOrder(9);
				if (pInOverwriteReadonly && !TextUtils.isEmpty(pCustomer.getCustom1()))
					valuesToStore[i].setReadonly();
				break;
			case CUSTOM_2:
				(valuesToStore[i] = new ValueAdapter.Value(VALUE_CATEGORY, custId, keyVal, valType, pCustomer.getCustom2())).setOrder(10);
				if (pInOverwriteReadonly && !TextUtils.isEmpty(pCustomer.getCustom2()))
					valuesToStore[i].setReadonly();
				break;
			case EMAIL:
				(valuesToStore[i] = new ValueAdapter.Value(VALUE_CATEGORY, custId, keyVal, valType, pCustomer.getEmail())).setOrder(6);
				if (pInOverwriteReadonly && !TextUtils.isEmpty(pCustomer.getEmail()))
					valuesToStore[i].setReadonly();
				break;
			case MOBILE_PHONE:
				(valuesToStore[i] = new ValueAdapter.Value(VALUE_CATEGORY, custId, keyVal, valType, pCustomer.getMobilePhone())).setOrder(7);
				if (pInOverwriteReadonly && !TextUtils.isEmpty(pCustomer.getMobilePhone()))
					valuesToStore[i].setReadonly();
				break;
			case FUNCTION:
				(valuesToStore[i] = new ValueAdapter.Value(VALUE_CATEGORY, custId, keyVal, valType, pCustomer.getFunction())).setOrder(8);
				if (pInOverwriteReadonly && !TextUtils.isEmpty(pCustomer.getFunction()))
					valuesToStore[i].setReadonly();
				break;
			default:
				// silence
				break;
			} 
			
			// Without the flag, the Customer's own readonly marks carry over; keys that reach the
			// default case leave a null slot in the result.
			if (valuesToStore[i] != null && !pInOverwriteReadonly && pCustomer.isReadonly(knownKeys[i]))
				valuesToStore[i].setReadonly();
			
			++i;
		}
		
		return valuesToStore;
	}
	
	public void saveCustomer(Customer pCustomerToInsert)
	{
		saveCustomer(pCustomerToInsert, false);
	}
	
	/**
	 * pInOverwriteReadonly selects the conflict rule for the customer row and, inverted, the
	 * readonly rule for its values.
	 */
	public void saveCustomer(Customer pCustomerToInsert, boolean pInOverwriteReadonly)
	{
		SQLiteDatabase db = getHelper().getWritableDatabase();
		ContentValues values = getContentValues(pCustomerToInsert); 
		
		try {
			db.beginTransaction();
			int action = SQLiteDatabase.CONFLICT_FAIL;
			
			// On a duplicate id, REPLACE rewrites the stored row, while IGNORE keeps it and drops
			// the insert.
			if (pInOverwriteReadonly)
				action = SQLiteDatabase.CONFLICT_REPLACE;
			else
				action = SQLiteDatabase.CONFLICT_IGNORE;
			
			db.insertWithOnConflict(TABLE_NAME, null, values, action);			
			
			// Save values
			UUID newId = UUIDUtils.fromByteArray(values.getAsByteArray(KEY_ID));
			// Must run before getValues, which reads the id from the Customer; for a new customer
			// this is the UUID made in getContentValues.
			pCustomerToInsert.setValue(KEY_ID, newId);			
		
			// Inverted on purpose: a plain save locks every non-empty field, and an overwriting
			// save copies the Customer's readonly marks.
			ValueAdapter.Value[] valuesToStore = getValues(pCustomerToInsert, !pInOverwriteReadonly);
			ValueAdapter adapter = new ValueAdapter(_context);			
			
			// An SQLException thrown here skips setTransactionSuccessful, so the customer row
			// insert is rolled back too.
			adapter.saveValues(valuesToStore, pInOverwriteReadonly, false);
			
			// Commit transaction
			db.setTransactionSuccessful();
			
			// Notify event
			notifyDatabaseEvent(newId);
			
		} catch (SQLException ex) {
			// something wrong happened => rollback all, and the caller is told
			throw ex;
        } finally {
        	db.endTransaction();
        }        
	}
	
	/**
	 * Rebuilds a Customer and lets out-of-range values through.
	 */
	private Customer getCustomerFromCursor(Cursor pCursor, ContentValues pValues) {
		return getCustomerFromCursor(pCursor, pValues, true);
	}
	
	/**
	 * Merges the current cursor row with the customer's stored values; pValues may be a reused map
	 * or null, in which case a fresh one is made.
	 */
	private Customer getCustomerFromCursor(Cursor pCursor, ContentValues pValues, boolean pInAcceptOutOfRangeException) {		
		ContentValues values = pValues;
		
		if (pValues == null)
			values = new ContentValues(pCursor.getColumnCount());
		
		// Overwrites each column's entry for the current row, so a map reused across a loop holds
		// only this row.
		DatabaseUtils.cursorRowToContentValues(pCursor, values);
		Customer tmp = new Customer(); 
		
		
		byte[] cusId = values.getAsByteArray(KEY_ID);
		
		tmp.setValue(KEY_ID, UUIDUtils.fromByteArray(cusId));
		
		Long date = values.getAsLong(KEY_DATE);
		 
		if (date != null)
			tmp.setValue(KEY_DATE, new Date(date));
		
		date = values.getAsLong(KEY_SYNC_DATE);
		 
		if (date != null)
			tmp.setValue(KEY_SYNC_DATE, new Date(date));

		// Each stored value is mapped to its Customer key by value id, and its readonly flag is
		// restored alongside.
		for (ValueAdapter.Value val : new ValueAdapter(_context).getValues(VALUE_CATEGORY, cusId)) {
			Object content = val.getTypedContent();
			Customer.KnownKeys enumKey = Customer.KnownKeys.getEnum(val.getValueId());
			tmp.setValue(enumKey, content, pInAcceptOutOfRangeException);
			tmp.setReadonly(enumKey, val.isReadonly());
		}		
		return tmp;
	}
	
	/**
	 * Returns every customer ordered by creation date; the list is empty, not null, when the table
	 * has no rows.
	 */
	public List<Customer> getCustomers()
	{
		List<Customer> tmp = new ArrayList<Customer>();
		
		Cursor cursor = getHelper().getReadableDatabase().queryWithFactory(Helper.cursorFactory, false, TABLE_NAME, FIELDS, null, null, null, null, KEY_DATE, null);  
		 
		// moveToFirst is false on an empty result, and the cursor is still closed below.
		if (cursor.moveToFirst()) {	
			
			ContentValues values = new ContentValues(cursor.getColumnCount());
			
			while( cursor.isAfterLast() == false )
			{
				Customer cus = getCustomerFromCursor(cursor, values);
 
				if (cus != null)
					tmp.add(cus);
				
				cursor.moveToNext();
			}
		}	
		
		cursor.close();  
		
		return tmp;
	}
	
	public List<Customer> getCustomersNotSynced()
	{
		List<Customer> tmp = new ArrayList<Customer>();
		
		// Only rows whose sync date is NULL, i.e. customers not yet synced, ordered by creation
		// date.
		Cursor cursor = getHelper().getReadableDatabase().queryWithFactory(Helper.cursorFactory, false, TABLE_NAME, FIELDS, "syncdate IS NULL" , null, null, null, KEY_DATE, null);  
		 
		if (cursor.moveToFirst()) {	
			
			ContentValues values = new ContentValues(cursor.getColumnCount());
			
			while( cursor.isAfterLast() == false )
			{
				Customer cus = getCustomerFromCursor(cursor, values);
 
				if (cus != null)
					tmp.add(cus);
				
				cursor.moveToNext();
			}
		}	
		
		cursor.close();  
		
		return tmp;
	}
	
	public Customer getCustomer(UUID pInCustomerId) {
		byte[] id = UUIDUtils.toByteArray(pInCustomerId);
		// The blob id is matched through an X'…' hex literal, and limit "0,1" means offset 0 with
		// at most one row; no match returns null.
		Cursor cursor = getHelper().getReadableDatabase().queryWithFactory(Helper.cursorFactory, false, TABLE_NAME, FIELDS, PRIMARIES[0] + "=X\'" + CommonUtils.bytesToHex(id) + "\'", null, null, null, null, "0,1");
				
		Customer tmp = null;
		
		if (cursor.moveToFirst() && cursor.isAfterLast() == false) {	  
			tmp = getCustomerFromCursor(cursor, null);
		}
		
		cursor.close();
		
		return tmp;
	}
	
	public Customer getCustomer(String pInBadgeKey) {
		// The badge string is converted with the platform default charset, and the matching value
		// row's id is the customer's UUID.
		ValueAdapter.Value val = new ValueAdapter(_context).getValue(VALUE_CATEGORY, Customer.KnownKeys.BADGE_ID.intVal(), pInBadgeKey.getBytes());
		
		if (val != null && val.getId() != null)
			return getCustomer(UUIDUtils.fromByteArray(val.getId()));
		
		return null;
	}
	
	public void deleteAllCustomers() {		
		// Removes the whole table and every customer value in one transaction, then notifies with
		// null data.
		SQLiteDatabase db = getHelper().getReadableDatabase(); 
		
		try {
			db.beginTransaction();			
			
			db.delete(TABLE_NAME, null, null);
			new ValueAdapter(_context).deleteAllValues(VALUE_CATEGORY);			
			
			// Commit transaction
			db.setTransactionSuccessful();
			
			// Notify event
			notifyDatabaseEvent(null);
			
		} catch (SQLException ex) {
			// something wrong happened => rollback all by default
        } finally {
        	db.endTransaction();
        }
	}
	
	public void deleteCustomer(UUID pInCustomerId) {
		// Deletes one customer row and its values together, then notifies with that customer's
		// UUID.
		byte[] id = UUIDUtils.toByteArray(pInCustomerId);
		SQLiteDatabase db = getHelper().getReadableDatabase();
		
		try {
			db.beginTransaction();			
			
			db.delete(TABLE_NAME, PRIMARIES[0] + "=X\'" + CommonUtils.bytesToHex(id) + "\'", null);
			new ValueAdapter(_context).deleteValues(VALUE_CATEGORY, id);
			
			// Commit transaction
			db.setTransactionSuccessful();
			
			// Notify event
			notifyDatabaseEvent(pInCustomerId);
			
		} catch (SQLException ex) {
			// something wrong happened => rollback all by default
        } finally {
        	db.endTransaction();
        }
	}
}

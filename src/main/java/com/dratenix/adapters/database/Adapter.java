/*
 * Creates and upgrades the app's single SQLite database, and gives table adapters a shared open
 * helper. The first Adapter constructed builds the static Helper and opens it once, so table
 * creation or migration runs before any subclass queries. Helper takes each table's schema by
 * reflection from a public static TABLE_DECLARATION or TABLE_MIGRATION field on the adapter
 * classes it lists. Subclasses reach the database through getHelper() and implement
 * notifyDatabaseEvent to announce committed changes.
 */
package com.dratenix.adapters.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;

public abstract class Adapter {
	public static String INTENT_ACTION_TABLE_CONTENT_CHANGED = "com.dratenix.adapters.database.TABLE_CONTENT_CHANGED"; 
	
	/**
	 * One helper for the whole process, shared by every Adapter instance; only the first
	 * constructor call creates it.
	 */
	private static Helper _helper = null; 
	
	protected Context _context; 

	public Adapter(Context pContext) {
		_context = pContext;
		
		if (_helper == null)
		{
			_helper = new Helper(_context);
			// Opening a writable database makes SQLiteOpenHelper run onCreate or onUpgrade now if
			// needed; closing it right away releases the connection, and later getHelper() callers
			// reopen it.
			_helper.getWritableDatabase();
			_helper.close();
		}
	}
	
	/**
	 * Called by subclasses after a transaction is marked successful, with the changed row's id or
	 * null.
	 */
	protected abstract void notifyDatabaseEvent(Serializable pData);
	
	protected Helper getHelper()
	{
		return _helper; 
	}
	
	protected static class Helper extends SQLiteOpenHelper { 
		private static final String KEY_TABLE_DECLARATION = "TABLE_DECLARATION"; 
		private static final String KEY_TABLE_MIGRATION = "TABLE_MIGRATION";
		
		private static final int DATABASE_VERSION = 2; 
		private static final String DATABASE_NAME = "PE";
		
		/**
		 * Returns a plain SQLiteCursor; subclasses pass this factory to queryWithFactory.
		 */
		protected final static SQLiteDatabase.CursorFactory cursorFactory = new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable,
					SQLiteQuery query) { 
				
				return new SQLiteCursor(masterQuery, editTable, query);
			}
		};
		
		public Helper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION); 
		}

		@Override
		public void onCreate(SQLiteDatabase db) { 
			// Every class listed here must declare a public static TABLE_DECLARATION, and tables
			// are created in this order.
			Class[] tableClasses = new Class[]{ ValueAdapter.class, CustomerAdapter.class };
			
			db.beginTransaction(); 
			try
			{
				for (int i = 0; i < tableClasses.length; i++) {
					// execSQL runs one statement, so the table and each of its indexes go one by one.
					for (String statement : getCreateStatement(tableClasses[i]).split(";"))
						db.execSQL(statement);
				}
				
				db.setTransactionSuccessful();
				
			} catch (Exception e) { 
				// Throwing here skips setTransactionSuccessful, so endTransaction rolls back every
				// table already created in this pass.
				throw new RuntimeException("Unrecoverable error occured while creating database", e);
			}
			finally 
			{
				db.endTransaction();
			}
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
			Class[] tableClasses = new Class[]{ ValueAdapter.class, CustomerAdapter.class };
			
			db.beginTransaction(); 
			try
			{
				for (int i = 0; i < tableClasses.length; i++) {					
					// For oldVersion 1 and newVersion 2, the customer migration yields one ADD
					// COLUMN and two CREATE INDEX statements, run in list order.
					for (String alterQuery : getUpgradeStatements(tableClasses[i], oldVersion, newVersion))
						db.execSQL(alterQuery);
				}
				
				db.setTransactionSuccessful();
				
			} catch (Exception e) { 
				throw new RuntimeException("Unrecoverable error occured while creating database", e);
			}
			finally 
			{
				db.endTransaction();
			}
		}
		
		private static String getCreateStatement(Class pInTableClass) throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException
		{
			// getField finds public fields only, and get(null) works because the field is static;
			// a class without it throws NoSuchFieldException, which the callers wrap.
			Field fld = pInTableClass.getField(KEY_TABLE_DECLARATION);
			return ((TableDeclaration)fld.get(null)).getCreateStatement(); 
		}
		
		
		private static ArrayList<String> getUpgradeStatements(Class pInTableClass, int pInVersionFrom, int pInVersionTo) throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException
		{
			Field fld = pInTableClass.getField(KEY_TABLE_MIGRATION);
			TableMigration tableMigration = (TableMigration)fld.get(null);
			return tableMigration.getUpgradeStatements(pInVersionFrom, pInVersionTo);			
		}
	} 	
}

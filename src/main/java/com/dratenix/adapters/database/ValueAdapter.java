/*
 * Stores typed values in the SQLite table pe_values, one row per category, byte-array id and value
 * id, each with a type code, byte content, a readonly flag and an order rank. Value holds one row
 * in memory. Its constructors turn strings and dates into bytes, getContentValues turns it into a
 * row, and getTypedContent turns the bytes back by type code. saveValues writes arrays of Values,
 * and getValues reads back all values for a category and id in rank order. getValue finds one row
 * by category, value id and content, and the delete methods drop rows by category and id, or by
 * category alone.
 */
package com.dratenix.adapters.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenlador.commons.CommonUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ValueAdapter extends Adapter {

	// REGION TABLE DECLARATION
	private static final String TABLE_NAME = "pe_values";
	private static final String KEY_CATEGORY = "category";
	private static final String KEY_ID = "id";
	private static final String KEY_VALUE_ID = "valueId";
	private static final String KEY_TYPE = "type";
	private static final String KEY_CONTENT = "content";
	private static final String KEY_READONLY = "readonly";
	private static final String KEY_ORDER = "korder";

	/**
	 * FIELDS and TYPES are parallel arrays: TYPES[i] is the SQL type of column FIELDS[i], so
	 * adding or moving a column means editing both at the same position. FIELDS is also the
	 * projection every query here reads.
	 */
	private static final String[] FIELDS = { KEY_CATEGORY, KEY_ID, KEY_VALUE_ID,
			KEY_TYPE, KEY_CONTENT, KEY_READONLY, KEY_ORDER };

	private static final String[] TYPES = { "INTEGER", "BLOB", "TEXT",
			"INTEGER", "BLOB", "INTEGER", "INTEGER" };

	/**
	 * Composite primary key: a row is unique per category, id and valueId, and saveValues'
	 * conflict handling compares against exactly this triple.
	 */
	private static final String[] PRIMARIES =

	{ KEY_CATEGORY, KEY_ID, KEY_VALUE_ID };

	public static final TableDeclaration TABLE_DECLARATION = new TableDeclaration(
			TABLE_NAME, FIELDS, TYPES, PRIMARIES, null);

	public static final TableMigration TABLE_MIGRATION = new TableMigration(
			TABLE_NAME);

	// END REGION

	static private int NO_CATEGORY = 0;

	/**
	 * Type codes stored in the type column. The int given here, not the ordinal, is what is
	 * persisted and compared, so a code must not change once rows use it. toString returns the
	 * code as text, so Date gives "9".
	 */
	public enum ValueType {
		Text(1), Numeric(2), Decimal(3), PostalCode(4), Email(5), URL(6), Telephone(
				7), Password(8), Date(9), Blob(10), UUID(11);

		private int _value;

		ValueType(int value) {
			_value = value;
		}

		public int intValue() {
			return _value;
		}

		public boolean isEqual(int value) {
			return _value == value;
		}

		public String toString() {
			return Integer.toString(_value);
		}

	}

	/**
	 * One row of pe_values held in memory.
	 */
	public static class Value {
		private int _category = NO_CATEGORY;
		private byte[] _id = null;
		private int _valueId = 0;

		/**
		 * The Integer.MAX_VALUE default makes a value saved without an explicit rank sort after
		 * ranked ones, because getValues orders by korder ascending.
		 */
		private int _order = Integer.MAX_VALUE;

		private int _type = ValueType.Text.intValue();
		private byte[] _content = null;
		/**
		 * The name is kept only in memory: getContentValues doesn't write it and neither read
		 * method sets it.
		 */
		private String _name = null;

		private boolean _readonly = false;

		/**
		 * Used only by getValue, which fills the fields straight from the cursor.
		 */
		private Value() {
		}

		public Value(int category, byte[] id, int valueId, int type,
				byte[] content) {
			_category = category;
			_id = id;
			_valueId = valueId;
			_type = type;
			_content = content;
		}

		public Value(int category, byte[] id, int valueId, ValueType type,
				byte[] content) {
			this(category, id, valueId, type.intValue(), content);
		}

		/**
		 * A date is stored as its millisecond time through CommonUtils.toByteArray, and
		 * getTypedContent reads it back with CommonUtils.toLong, so the two conversions must stay
		 * paired. A null date gives null content.
		 */
		public Value(int category, byte[] id, int valueId, ValueType type,
				Date value) {
			this(category, id, valueId, type.intValue(),
					value != null ? CommonUtils.toByteArray(value.getTime())
							: null);
		}

		/**
		 * A string is stored as getBytes in the platform default charset; null gives null content.
		 */
		public Value(int category, byte[] id, int valueId, ValueType type,
				String value) {
			this(category, id, valueId, type.intValue(),
					value != null ? value.getBytes() : null);
		}

		/**
		 * No method clears this flag once it is set.
		 */
		public void setReadonly() {
			_readonly = true;
		}

		public boolean isReadonly() {
			return _readonly;
		}

		/**
		 * KEY_ORDER carries the display rank, so a row saved with insertWithOrder false keeps it.
		 */
		public ContentValues getContentValues() {
			ContentValues content = new ContentValues(6);
			content.put(KEY_ORDER, _order);
			content.put(KEY_CATEGORY, _category);
			content.put(KEY_ID, _id);
			content.put(KEY_VALUE_ID, _valueId);
			content.put(KEY_TYPE, _type);
			content.put(KEY_CONTENT, _content);
			content.put(KEY_READONLY, _readonly ? 1 : 0);
			return content;
		}

		public byte[] getId() {
			return _id;
		}

		public int getValueId() {
			return _valueId;
		}

		/**
		 * Decodes the stored bytes by type code. Text, Email, PostalCode, Telephone and Password
		 * give a String, Numeric a long, Decimal a double, Date a Date built from milliseconds,
		 * and URL a URL. Blob, UUID, unknown codes and null content fall through to the raw byte
		 * array, or null.
		 */
		public Object getTypedContent() {
			if (_content != null) {
				if (ValueType.Text.isEqual(_type)
						|| ValueType.Email.isEqual(_type)
						|| ValueType.PostalCode.isEqual(_type)
						|| ValueType.Telephone.isEqual(_type)
						|| ValueType.Password.isEqual(_type))

					return CommonUtils.toString(_content);
				else if (ValueType.Numeric.isEqual(_type))
					return CommonUtils.toLong(_content);
				else if (ValueType.Decimal.isEqual(_type))
					return CommonUtils.toDouble(_content);
				else if (ValueType.Date.isEqual(_type))
					return new Date(CommonUtils.toLong(_content));
				else if (ValueType.URL.isEqual(_type)) {
					// A malformed stored URL yields null rather than an exception, so callers
					// can't tell it apart from null content.
					try {
						return new URL(CommonUtils.toString(_content));
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					}
				}
			}

			return _content;
		}

		public String getName() {
			return _name;
		}

		public void setName(String value) {
			_name = value;
		}

		public int getOrder() {
			return _order;
		}

		public void setOrder(int order) {
			_order = order;
		}
	}

	public ValueAdapter(Context context) {
		super(context);
	}

	/**
	 * Same as saveValues(values, false, true): existing rows are kept and ranks come from array
	 * positions.
	 */
	public void saveValues(Value[] values) {
		saveValues(values, false);
	}

	public void saveValues(Value[] values, boolean forceUpdate) {
		saveValues(values, forceUpdate, true);
	}

	/**
	 * Writes each non-null Value as its own insert on the writable database, with no transaction
	 * opened here. With forceUpdate, CONFLICT_REPLACE overwrites a row having the same category,
	 * id and valueId. Without it, CONFLICT_IGNORE keeps the stored row and drops the new one.
	 */
	public void saveValues(Value[] values, boolean forceUpdate,
			boolean insertWithOrder) {
		SQLiteDatabase database = getHelper().getWritableDatabase();

		for (int i = 0; i < values.length; i++) {
			Value value = values[i];

			if (value != null) {
				ContentValues contentValues = value.getContentValues();

				// The rank is the array index, null slots included: for [a, null, b], a gets
				// korder 0 and b gets 2.
				if (insertWithOrder) {
					contentValues.remove(KEY_ORDER);
					contentValues.put(KEY_ORDER, i);
				}

				Integer readonly = contentValues.getAsInteger(KEY_READONLY);

				Log.d("DEBUG-VALUES",
						readonly != null && readonly == 1 ? "valueadapter saveValue readonly"
								: "valueadapter saveValue readwrite");

				database.insertWithOnConflict(TABLE_NAME, null, contentValues,
						forceUpdate ? SQLiteDatabase.CONFLICT_REPLACE
								: SQLiteDatabase.CONFLICT_IGNORE);
			}
		}
	}

	/**
	 * Looks up rows matching category, valueId and the exact content bytes. With no match it
	 * returns a Value with default fields rather than null. With several matches each row
	 * overwrites the same object, so the last row read wins, except that readonly, once set, stays
	 * set.
	 */
	public Value getValue(int category, int valueId, byte[] content) {
		SQLiteDatabase read = getHelper().getReadableDatabase();

		Value value = new Value();

		// Content is matched as an X'...' blob literal built from its hex text, while the two
		// integer keys go through bound arguments.
		String where = KEY_CATEGORY + "=? AND " + KEY_VALUE_ID + "=? AND "
				+ KEY_CONTENT + "=" + "X'" + CommonUtils.bytesToHex(content)
				+ "'";

		String[] whereArgs = new String[] { Integer.toString(category),
				Integer.toString(valueId) };

		// No ordering is given, so which row comes last among several matches is not fixed.
		Cursor cursor = read.queryWithFactory(Helper.cursorFactory, false,
				TABLE_NAME, FIELDS, where, whereArgs, null, null, null, null);

		boolean hasMore = cursor.moveToFirst();

		if (hasMore) {
			// define some var not to create it at each iteration
			ContentValues cvs = new ContentValues(cursor.getColumnCount());

			while (!cursor.isAfterLast()) {

				// Fills the shared cvs from the current row, overwriting the previous row's
				// entries column by column.
				DatabaseUtils.cursorRowToContentValues(cursor, cvs);

				value._category = cvs.getAsInteger(KEY_CATEGORY);
				value._id = cvs.getAsByteArray(KEY_ID);
				value._valueId = cvs.getAsInteger(KEY_VALUE_ID);
				value._type = cvs.getAsInteger(KEY_TYPE);
				value._content = cvs.getAsByteArray(KEY_CONTENT);

				Integer readonly = cvs.getAsInteger(KEY_READONLY);
				boolean isReadonly;

				if (readonly != null && readonly == 1)
					isReadonly = true;
				else
					isReadonly = false;

				// no way back
				if (isReadonly)
					value.setReadonly();

				Log.d("DEBUG-VALUES",
						value._readonly ? "valueadapter getValue readonly"
								: "valueadapter getValue readwrite");

				cursor.moveToNext();
			}
		}

		cursor.close();

		return value;
	}

	/**
	 * Returns every row for the category and id as new Values in ascending korder, so the ranks
	 * written by saveValues set the list order. Returns an empty list when nothing matches, and
	 * names are left unset.
	 */
	public List<Value> getValues(int category, byte[] id) {
		List<Value> values = new ArrayList<Value>();

		SQLiteDatabase read = getHelper().getReadableDatabase();

		// The id is matched as a hex blob literal, as in getValue.
		String where = KEY_CATEGORY + "=? AND " + KEY_ID + "=" + "X'"
				+ CommonUtils.bytesToHex(id) + "'";

		String[] whereArgs = new String[] { Integer.toString(category) };

		Cursor cursor = read.queryWithFactory(Helper.cursorFactory, false,
				TABLE_NAME, FIELDS, where, whereArgs, null, null, KEY_ORDER,
				null);

		boolean hasMore = cursor.moveToFirst();

		if (hasMore) {
			// define some var not to create it at each iteration
			ContentValues cvs = new ContentValues(cursor.getColumnCount());

			while (!cursor.isAfterLast()) {
				DatabaseUtils.cursorRowToContentValues(cursor, cvs);

				// The int-type constructor keeps whatever type code is stored, whether ValueType
				// knows it or not.
				Value value = new Value(cvs.getAsInteger(KEY_CATEGORY),
						cvs.getAsByteArray(KEY_ID),
						cvs.getAsInteger(KEY_VALUE_ID),
						cvs.getAsInteger(KEY_TYPE),
						cvs.getAsByteArray(KEY_CONTENT));

				Integer readonly = cvs.getAsInteger(KEY_READONLY);
				boolean isReadonly;

				if (readonly != null && readonly == 1)
					isReadonly = true;
				else
					isReadonly = false;

				// no way back
				if (isReadonly)
					value.setReadonly();

				Log.d("DEBUG-VALUES",
						value._readonly ? "valueadapter getValue readonly"
								: "valueadapter getValue readwrite");

				values.add(value);

				cursor.moveToNext();
			}
		}

		cursor.close();

		return values;
	}

	/**
	 * Deletes all rows of the category whose id equals the given bytes, across every valueId.
	 */
	public void deleteValues(int category, byte[] id) {
		SQLiteDatabase write = getHelper().getReadableDatabase();

		String where = KEY_CATEGORY + "=? AND " + KEY_ID + "=" + "X'"
				+ CommonUtils.bytesToHex(id) + "'";

		String[] whereArgs = new String[] { Integer.toString(category) };

		write.delete(TABLE_NAME, where, whereArgs);
	}

	/**
	 * Deletes every row in the category, whatever its id or valueId.
	 */
	public void deleteAllValues(int category) {
		SQLiteDatabase write = getHelper().getReadableDatabase();

		String where = KEY_CATEGORY + "=?";

		String[] whereArgs = new String[] { Integer.toString(category) };

		write.delete(TABLE_NAME, where, whereArgs);
	}

	/**
	 * The body is empty, so events passed here have no effect in this adapter.
	 */
	@Override
	protected void notifyDatabaseEvent(Serializable data) {
		// useless here
	}

}

/*
 * Builds the SQL that creates one table with an optional composite primary key and one
 * single-column index per listed field. getCreateStatement joins the table and index statements
 * with semicolons into one string for Adapter.Helper to split.
 */
package com.dratenix.adapters.database;

public class TableDeclaration {
	private String _tableName;
	private String[] _fields;
	private String[] _types;
	private String[] _indexes;
	private String[] _primaries;
	
	/**
	 * Primaries and indexes may be null; fields and types must not be, or reading their lengths
	 * throws.
	 */
	public TableDeclaration(String pInTableName, String[] pInFields, String[] pInTypes, String[] pInPrimaries, String[] pInIndexes)
	{
		if (pInFields.length != pInTypes.length)
			throw new IllegalArgumentException("fields and types have different sizes.");
		
		_tableName = pInTableName;
		_fields = pInFields;
		_types = pInTypes;
		_primaries = pInPrimaries;
		_indexes = pInIndexes;
	}
	
	public TableDeclaration(String pInTableName, String[] pInFields, String[] pInTypes)
	{
		this(pInTableName, pInFields, pInTypes, null, null);		
	}
	
	/**
	 * For table t with fields a BLOB and b INTEGER, primary a and index b, the result is CREATE
	 * TABLE t(a BLOB,b INTEGER, PRIMARY KEY (a));CREATE INDEX idx_b ON t(b);.
	 */
	public String getCreateStatement() { 
		StringBuilder createQuery = new StringBuilder(128);

		createQuery.append("CREATE TABLE ")
				   .append(_tableName)
				   .append('(');
		
		for (int i = 0; i < _fields.length; i++) {		
			createQuery.append(_fields[i]).append(' ').append(_types[i]);
			
			if (i < _fields.length - 1)
				createQuery.append(',');
		}
		
		if (_primaries != null) {
			createQuery.append(", PRIMARY KEY (");
			
			for (int i = 0; i < _primaries.length; i++) {		
				createQuery.append(_primaries[i]);				
				
				if (i < _primaries.length - 1)
					createQuery.append(',');
			}
			
			createQuery.append(")");			
		}
		
		// The table and its indexes are statements joined by semicolons.
		createQuery.append(");"); // end query statement
		
		// creation of index
		if (_indexes != null) {		
			for (int i = 0; i < _indexes.length; i++) {	
				createQuery.append("CREATE INDEX ")
					   .append("idx_")
					   .append(_indexes[i])
					   .append(" ON ")
					   .append(_tableName)
					   .append('(')
					   .append(_indexes[i])
					   .append(");");				
			} 
		}
		
		return createQuery.toString();
	}
}

/*
 * Records schema changes for one table, keyed by the database version that introduces them. A
 * table adapter registers steps with addMigrationItem, and Adapter.Helper.onUpgrade calls
 * getUpgradeStatements to turn the steps between two versions into SQL, one statement per list
 * element. Each step can add columns and indexes and can carry raw statements to run before and
 * after them.
 */
package com.dratenix.adapters.database;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

public class TableMigration {
	private SparseArray<TableMigrationStep> _migrationSteps;
	private String _tableName;
	
	public class TableMigrationStep
	{
		private String[] _beforeFieldsStatements;
		private String[] _addedFields;
		private String[] _addedTypes;
		private String[] _addedIndexes;
		private String[] _afterFieldsStatements;
		
		public TableMigrationStep(String[] pInAddedFields, String[] pInAddedTypes, String[] pInAddedIndexes) {
			_beforeFieldsStatements = null;
			_addedFields = null;
			_addedTypes = null;
			_addedIndexes = null;
			_afterFieldsStatements = null;
			
			if (pInAddedFields.length != pInAddedTypes.length)
				throw new IllegalArgumentException("fields and types have different sizes.");
				
			_addedFields = pInAddedFields;
			_addedTypes = pInAddedTypes;
			_addedIndexes = pInAddedIndexes;
		}

		public TableMigrationStep(String[] pInAddedFields, String[] pInAddedTypes, String[] pInAddedIndexes,
				String[] pInBeforeFieldsStatements, String[] pInAfterFieldsStatements) {
			this(pInAddedFields, pInAddedTypes, pInAddedIndexes);			
			_beforeFieldsStatements = pInBeforeFieldsStatements;
			_afterFieldsStatements = pInAfterFieldsStatements;
		}
		
		public String[] getAddedFields() {
			return _addedFields;
		}
		
		public String[] getAddedTypes() {
			return _addedTypes;
		}
		
		public String[] getAddedIndexes() {
			return _addedIndexes;
		}
		
		public String[] getBeforeFieldsStatements() {
			return _beforeFieldsStatements;
		}
		
		public String[] getAfterFieldsStatements() {
			return _afterFieldsStatements;
		}
	}
	
	public TableMigration(String pInTableName) { 
		_migrationSteps = new SparseArray<TableMigrationStep>();
		_tableName = pInTableName;
	}
	
	public String getTableName() {
	    return _tableName;
	}

	/**
	 * At most one step per version: putting a version again replaces its earlier step.
	 */
	public void addMigrationItem(int pInVersion, TableMigrationStep pInStep) {		
		_migrationSteps.put(pInVersion, pInStep);		
	}
	
	/**
	 * Collects steps for versions pInVersionAtm+1 through pInVersionNext inclusive and skips
	 * versions with none; from 1 to 3, it checks keys 2 and 3.
	 */
	public ArrayList<String> getUpgradeStatements(int pInVersionAtm, int pInVersionNext)
	{
		ArrayList<String> alterTable = new ArrayList<String>();
		ArrayList<TableMigrationStep> steps = new ArrayList<TableMigrationStep>(_migrationSteps.size());
		
		while (pInVersionAtm < pInVersionNext)
		{
			TableMigrationStep step;
			if ((step = _migrationSteps.get(++pInVersionAtm)) != null)
				steps.add(step);
		}
		
		// Per step, statements run in this order: before-statements, added columns, added indexes,
		// after-statements.
		for (TableMigrationStep step : steps) { 
			// BEFORE FIELDS STATEMENTS
			if (step.getBeforeFieldsStatements() != null)
				alterTable.addAll(Arrays.asList(step.getBeforeFieldsStatements()));
			
			// ADDED FIELDS STATEMENTS
			String[] addedFields = step.getAddedFields();
			String[] addedTypes = step.getAddedTypes();
			
			// Each element has no trailing semicolon because execSQL takes one statement; the
			// indexes use the same idx_ naming as TableDeclaration.
			if (addedFields != null && addedTypes != null)
				for (int i = 0; i < addedFields.length; i++)  
					alterTable.add("ALTER TABLE " + _tableName + " ADD COLUMN " + addedFields[i] + " " + addedTypes[i]);

			
			// ADDED INDEXES DURING UPGRADE
			String[] addedIndexes = step.getAddedIndexes();
			
			if (addedIndexes != null)
				for (int i = 0; i < addedIndexes.length; i++) 
					alterTable.add("CREATE INDEX " + "idx_" + addedIndexes[i] + " ON " + _tableName + "(" + addedIndexes[i] + ")");
			
			// AFTER FIELDS STATEMENTS
			if (step.getAfterFieldsStatements() != null)
				alterTable.addAll(Arrays.asList(step.getAfterFieldsStatements()));
		}
		
		return alterTable; 
	}
}

/*
 * Checks the SQLite schema that CustomerAdapter's construction leaves in the database file PE in
 * three cases: a fresh file, a version 1 file holding data to upgrade, and a file whose creation
 * must fail. schema() lists table and index names in name order, leaving out SQLite's automatic
 * indexes. versionOne creates the customers table by hand before the adapter runs, and each test
 * relies on the base class having deleted PE beforehand.
 */
package com.dratenix.adapters.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratenix.AppTest;
import com.fenlador.commons.util.UUIDUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The database that Adapter.Helper creates from each TABLE_DECLARATION, or upgrades with
 * TABLE_MIGRATION.
 */
public class LocalStoreTest extends AppTest {

    private final Context _context = RuntimeEnvironment.getApplication();

    private List<String> schema() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(_context.getDatabasePath("PE").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The LIKE filter drops the sqlite_autoindex entries that SQLite makes for primary keys,
        // so only declared names remain.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table', 'index') AND name NOT LIKE ? ORDER BY name", new String[] {"%autoindex%"});
        List<String> names = new ArrayList<String>();
        while (cursor.moveToNext()) names.add(cursor.getString(0));
        cursor.close();
        db.close();
        return names;
    }

    private SQLiteDatabase versionOne() {
        // The databases folder may not yet exist in a fresh test app, and openOrCreateDatabase
        // needs it.
        _context.getDatabasePath("PE").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(_context.getDatabasePath("PE"), null);
        db.execSQL("CREATE TABLE customers(id BLOB,date INTEGER, PRIMARY KEY (id))");
        return db;
    }

    @Test
    public void newDatabaseGetsBothTablesAndTheirIndexes() {
        new CustomerAdapter(_context);
        // Android adds android_metadata to each database it opens, so that table is listed
        // alongside the adapter's.
        assertEquals("[android_metadata, customers, idx_date, idx_syncdate, pe_values]", schema().toString());
    }

    @Test
    public void versionOneIsUpgraded() {
        SQLiteDatabase db = versionOne();
        db.execSQL("CREATE TABLE pe_values(category INTEGER,id BLOB,valueId TEXT,type INTEGER,content BLOB,readonly INTEGER,korder INTEGER, PRIMARY KEY (category,id,valueId))");
        UUID id = UUID.randomUUID();
        db.execSQL("INSERT INTO customers(id, date) VALUES (?, ?)", new Object[] {UUIDUtils.toByteArray(id), 1500000000000L});
        // Version 1 makes the adapter run its migration instead of creating the tables.
        db.setVersion(1);
        db.close();

        CustomerAdapter customers = new CustomerAdapter(_context);
        // The row written before the upgrade must survive it and be returned as not synced.
        assertEquals(id, customers.getCustomersNotSynced().get(0).getId());
        assertEquals("[android_metadata, customers, idx_date, idx_syncdate, pe_values]", schema().toString());
    }

    @Test
    public void failedCreationLeavesNoTable() {
        // This leaves a customers table at version 0, so the adapter tries to create tables that
        // partly exist already and must fail.
        versionOne().close();
        try {
            new CustomerAdapter(_context);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unrecoverable error occured while creating database", e.getMessage());
        }
        // The failed creation must roll back, leaving only the hand-made table.
        assertEquals("[android_metadata, customers]", schema().toString());
    }
}

/*
 * Creates the local SQLite database with a server table of named addresses and a layout table that
 * maps each modality code to a layout string, seeded with defaults.
 */
package com.dalvera.yyyl.monovo.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "monovo.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);	
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only when the database file does not yet exist, so the seed rows go in
		// once; IF NOT EXISTS keeps the table statements harmless if repeated.
		db.execSQL("CREATE TABLE IF NOT EXISTS server"+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, address VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS layout"+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, modality VARCHAR, layout VARCHAR)");
		// Passing NULL for _id lets AUTOINCREMENT assign it; CT and MR get 2x1, and every other
		// listed code gets 1x1.
		db.execSQL("INSERT INTO layout VALUES (NULL, ?, ?)", new Object[]{"CT","2x1"});
		db.execSQL("INSERT INTO layout VALUES (NULL, ?, ?)", new Object[]{"MR","2x1"});
		db.execSQL("INSERT INTO layout VALUES (NULL, ?, ?)", new Object[]{"CR","1x1"});
		db.execSQL("INSERT INTO layout VALUES (NULL, ?, ?)", new Object[]{"DX","1x1"});
		db.execSQL("INSERT INTO layout VALUES (NULL, ?, ?)", new Object[]{"DR","1x1"});
		db.execSQL("INSERT INTO layout VALUES (NULL, ?, ?)", new Object[]{"MG","1x1"});
		db.execSQL("INSERT INTO layout VALUES (NULL, ?, ?)", new Object[]{"OT","1x1"});
		db.execSQL("INSERT INTO layout VALUES (NULL, ?, ?)", new Object[]{"US","1x1"});
	}
	/**
	 * At version 1 there is nothing to migrate, and onUpgrade leaves the tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}

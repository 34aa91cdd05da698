/*
 * SQLiteOpenHelper that opens peldevik.db at schema version 1. Only when the file is first created
 * does it make a ServerIP table with an auto-increment _id and text PhoneNumber and IPAddress
 * columns. onUpgrade is empty, so raising DATABASE_VERSION alone would not alter an existing
 * table.
 */
package com.peldevik.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. It holds the ServerIP table that the home screen reads.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "peldevik.db";
	private static final int DATABASE_VERSION = 1;

	public DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE ServerIP (_id INTEGER PRIMARY KEY AUTOINCREMENT, PhoneNumber TEXT, IPAddress TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

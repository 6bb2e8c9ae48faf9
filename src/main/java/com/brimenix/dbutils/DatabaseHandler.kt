package com.brimenix.dbutils

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's SQLite database. It holds TableOrders, the local copy of the agent's orders.
 */
class DatabaseHandler private constructor(private val appContext: Context) :
    SQLiteOpenHelper(appContext, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(TableOrders.CREATE_TABLE)
    }

    /**
     * The table only caches what the server holds, so an upgrade starts it afresh.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS " + TableOrders.TABLE_NAME)
        onCreate(db)
    }

    /**
     * With isRawQuery, query is a whole SELECT statement; otherwise it names a table whose rows
     * are all returned. The caller owns the cursor and closes it.
     */
    fun selectData(query: String, isRawQuery: Boolean): Cursor {
        return if (isRawQuery) readableDatabase.rawQuery(query, null) else selectData(query)
    }

    /**
     * Every row of tableName. The caller owns the cursor and closes it.
     */
    fun selectData(tableName: String): Cursor {
        return readableDatabase.query(tableName, null, null, null, null, null, null)
    }

    /**
     * The new row's id, or -1 when the insert failed.
     */
    fun insertData(tableName: String, values: ContentValues): Long {
        return writableDatabase.insert(tableName, null, values)
    }

    /**
     * The number of rows removed. An empty whereClause removes every row.
     */
    fun deleteData(tableName: String, whereClause: String?, whereArgs: Array<String>?): Int {
        return writableDatabase.delete(tableName, if (whereClause.isNullOrEmpty()) null else whereClause, whereArgs)
    }

    /**
     * Removes the stored orders.
     */
    fun clearDB() {
        writableDatabase.delete(TableOrders.TABLE_NAME, null, null)
    }

    /**
     * Removes the rows of every table of the app in this database.
     */
    fun clearAllTables() {
        val db = writableDatabase
        val tables = ArrayList<String>()
        db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? AND name != ?",
            arrayOf("table", "sqlite_%", "android_metadata")
        ).use { cursor ->
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0))
            }
        }
        for (table in tables) {
            db.delete(table, null, null)
        }
    }

    companion object {

        private const val DATABASE_NAME = "brimenix.db"
        private const val DATABASE_VERSION = 1

        private var instance: DatabaseHandler? = null

        /**
         * One handler per application, so every DbHelper shares one connection.
         */
        @Synchronized
        fun getInstance(context: Context): DatabaseHandler {
            val appContext = context.applicationContext ?: context
            if (instance == null || instance!!.appContext !== appContext) {
                instance = DatabaseHandler(appContext)
            }
            return instance!!
        }
    }
}

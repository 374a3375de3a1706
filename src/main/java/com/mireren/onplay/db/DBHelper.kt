/*
 * Creates the app's SQLite schema and runs its reads and writes as raw SQL. onCreate builds the
 * six tables once. newFile and lastPlay each hold one row, which getNewFileCount and
 * getLastPlayHash insert with a default when the table is empty. The update methods therefore call
 * those getters first, then rewrite the row that matches the value just read. The counting helpers
 * run an aggregate query and keep the first column of the last row, while getStatus, getJson and
 * getResult turn rows into JSON, with getResult picking its column mapping by table name.
 */
package com.mireren.onplay.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Opens one database with six tables: fileList, fileInfo, the single-row tables newFile and
 * lastPlay, and bbsList and wishList, the purchase and wish lists the page sends.
 */
class DBHelper(context : Context?, name : String?, factory : SQLiteDatabase.CursorFactory?, version : Int) : SQLiteOpenHelper(context, name, factory, version){
    private val TAG = "DBHelper"

    /**
     * SQLiteOpenHelper calls this only when the database file is first created; newFile and
     * lastPlay are left empty here and get their single row lazily from their getters. Under
     * SQLite's affinity rules the declared types STRING and LONG both get NUMERIC affinity, so
     * text that looks like a number is stored as a number.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        if(db != null) db.execSQL("CREATE TABLE fileList (idx INTEGER PRIMARY KEY AUTOINCREMENT, status INTEGER, viewIndex INTEGER, category INTEGER, regdate LONG, encode INTEGER);")
        // hash is the primary key, so each hash appears at most once. getResult reads these 25
        // columns by position 0–24 in exactly this order, so a query handed to it must yield them
        // in this order, e.g. SELECT *.
        if(db != null) db.execSQL("CREATE TABLE fileInfo ( hash STRING PRIMARY KEY, file_idx INTEGER, log_idx LONG, bbs_idx LONG, title STRING, division INTEGER, status INTEGER, viewIndex INTEGER, down_url STRING, file_name STRING, real_name STRING, file_size LONG, duration LONG, play_time LONG, regdate LONG, json STRING, encode INTEGER, thumbnail STRING, priority INTEGER, category STRING, category_number INTEGER, down_size LONG, flag_adult INTEGER, flag_hd INTEGER,  flag_copy INTEGER );")
        if(db != null) db.execSQL("CREATE TABLE newFile (count INTEGER);")
        if(db != null) db.execSQL("CREATE TABLE lastPlay (hash STRING);")
        // bbsList and wishList share their layout except for remain_time/display_remain_time here
        // versus price/display_price in wishList.
        if(db != null) db.execSQL("CREATE TABLE bbsList (idx INTEGER, bbs_idx INTEGER, bbs_title STRING, thumbnail STRING, category INTEGER, playtime LONG, size LONG, remain_time LONG, display_remain_time STRING, display_playtime STRING, is_adult INTEGER);")
        if(db != null) db.execSQL("CREATE TABLE wishList (idx INTEGER, bbs_idx INTEGER, bbs_title STRING, thumbnail STRING, category INTEGER, playtime LONG, size LONG, price LONG, display_price STRING, display_playtime STRING, is_adult INTEGER);")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Routes a version decrease to onUpgrade; without this override SQLiteOpenHelper's default
     * onDowngrade throws.
     */
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    /**
     * Counts schema entries in sqlite_master with this name, whether table, index, view or
     * trigger, so any positive result means the name is taken; COUNT(*) yields one row, which the
     * loop keeps.
     */
    private fun isExistTable(db: SQLiteDatabase, table: String) : Int {
        val cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE Name = '$table'", null)

        var count = 0
        while (cursor.moveToNext()){
            count = cursor.getInt(0)
        }
        return count
    }

    /**
     * Appends the terminating semicolon and runs the statement through execSQL, so it suits
     * statements that return no rows. Writes succeed because getReadableDatabase normally hands
     * back the same read-write database as getWritableDatabase.
     */
    fun query(qry: String) {
        val db = readableDatabase
        db.execSQL("$qry;")
    }

    /**
     * Reading first also seeds the row if newFile is empty, so the UPDATE always has a row to
     * match. Example: stored 3, count 2 gives "SET count = 5 WHERE count = 3" and returns 5; a
     * negative count subtracts. Count 0 writes 0, while the returned value is still cnt+count as
     * computed before the write.
     */
    fun updateNewFileCount(count: Int) : Int {
        val cnt = getNewFileCount()
        query(if (count == 0) "UPDATE newFile SET count = 0 WHERE count = $cnt" else "UPDATE newFile SET count = ${cnt+count} WHERE count = $cnt")
        Log.d(TAG, "updateNewFileCount : ${cnt+count}")
        return cnt+count
    }

    /**
     * Reading the old hash first seeds the placeholder row if needed; the new hash then replaces
     * exactly that row, and bound arguments keep quotes inside hash from breaking the SQL.
     */
    fun updateLastPlay(hash: String) {
        val old = getLastPlayHash()
        readableDatabase.execSQL("UPDATE lastPlay SET hash = ? WHERE  hash = ?;", arrayOf<Any>(hash, old))
    }

    /**
     * On an empty table it inserts the placeholder string "hash" and returns it, so callers see
     * "hash" until updateLastPlay stores a real value; otherwise it returns the first row's hash.
     */
    fun getLastPlayHash() : String {
        val db = readableDatabase
        val qry = "SELECT hash FROM lastPlay"

        val cursor = db.rawQuery(qry, null)
        var result = "hash"

        Log.d(TAG, "cursor.getCount : ${cursor.count}")
        if (cursor.count == 0) {
            cursor.close()
            query("INSERT INTO lastPlay VALUES ('$result');")
            Log.d(TAG, "insert")
        } else {
            if (cursor.moveToNext()) {
                result = cursor.getString(0)
            }
            Log.d(TAG, "select : $result")
            cursor.close()
        }
        Log.d(TAG, "getLastPlayCount : $result")

        return result
    }

    /**
     * Same seeding pattern as getLastPlayHash: an empty table gets a row holding 0 and the call
     * returns 0.
     */
    fun getNewFileCount() : Int {
        val db = readableDatabase
        val qry = "SELECT count FROM newFile"

        val cursor = db.rawQuery(qry, null)
        var result = 0

        Log.d(TAG, "cursor.getCount : ${cursor.count}")
        if (cursor.count == 0) {
            cursor.close()
            query("INSERT INTO newFile VALUES ($result);")
            Log.d(TAG, "insert")
        } else {
            if (cursor.moveToNext()) {
                result = cursor.getInt(0)
            }
            Log.d(TAG, "select : $result")
            cursor.close()
        }
        Log.d(TAG, "getNewFileCount : $result")

        return result
    }

    /**
     * table, field and where are pasted into the SQL verbatim, so where must be a non-empty
     * condition. The result is never null in this code: it is 0 until the single aggregate row is
     * read.
     */
    fun getCount(table: String, field: String, where: String) : Int? {
        val db = readableDatabase
        val qry = "SELECT count($field) AS cnt FROM $table WHERE $where;"

        val cursor = db.rawQuery(qry, null)
        var count : Int? = 0
        while(cursor.moveToNext()) {
            count = cursor.getInt(0)
        }

        cursor.close()
        return count
    }

    /**
     * Counts fileInfo rows with status below 3, the same condition getFileSearch uses for type 2.
     */
    fun getDownloadCount() : Int {
        val db = readableDatabase
        val qry = "SELECT COUNT(*) AS cnt FROM fileInfo WHERE status < 3"

        val cursor = db.rawQuery(qry, null)
        var count = 0
        while(cursor.moveToNext()) {
            count = cursor.getInt(0)
        }

        cursor.close()
        return count
    }

    fun getDownloadingCount() : Int {
        val db = readableDatabase
        // SQLite accepts == as a synonym for =.
        val qry = "SELECT count(*) AS cnt FROM fileInfo WHERE status == 1"

        val cursor = db.rawQuery(qry, null)

        var count = 0
        while(cursor.moveToNext()) {
            count = cursor.getInt(0)
        }

        cursor.close()
        return count
    }

    /**
     * Type 0 matches a hash at any status, 1 only at status 3, and 2 only below 3. Because hash is
     * the primary key, the count for types 0–2 is 0 or 1.
     */
    fun getFileSearch(type: Int, hash: String) : Int {
        val db = readableDatabase
        val qry: String = when(type){
            0 -> "SELECT COUNT(*) FROM fileInfo WHERE hash = ?"
            1 -> "SELECT COUNT(*) FROM fileInfo WHERE status = 3 AND hash = ?"
            2 -> "SELECT COUNT(*) FROM fileInfo WHERE status < 3  AND hash = ?"
            else -> ""
        }
        Log.d(TAG, "qry : $qry")

        val cursor = db.rawQuery(qry, if (qry.isEmpty()) null else arrayOf(hash))

        var count = 0
        while(cursor.moveToNext()) {
            count = cursor.getInt(0)
        }
        Log.d(TAG, "result : $count")
        cursor.close()
        return count
    }

    /**
     * table must have a priority column; among the tables made in onCreate only fileInfo does.
     */
    fun getPriority(table: String) : Long {
        val db = readableDatabase
        val qry = "SELECT max(priority) FROM $table"

        val cursor = db.rawQuery(qry, null)
        var priority: Long = 0
        while(cursor.moveToNext()) {
            priority = cursor.getLong(0)
        }

        cursor.close()
        return priority
    }

    /**
     * The query must select the status first and the current size second. With no rows an empty
     * JSONObject comes back; with several rows later rows overwrite the keys, so the last row
     * wins.
     */
    fun getStatus(qry: String?) : JSONObject? {
        var json: JSONObject? = JSONObject()
        val db = readableDatabase
        val cursor = db.rawQuery(qry, null)

        while (cursor.moveToNext()) {
            try {
                json!!.put("status", cursor.getInt(0))
                json.put("currentsize", cursor.getLong(1))
            } catch (e: JSONException) {
                e.printStackTrace()
                json = null
            }
        }
        cursor.close()
        return json
    }

    /**
     * Returns "" when no row has this file_idx. When the matching json column is NULL, getString
     * yields null.
     */
    fun getJson(fileIndex: Long) : String? {
        var json: String? = ""
        val db = readableDatabase

        val cursor = db.rawQuery("SELECT json FROM fileInfo WHERE file_idx = $fileIndex", null)

        while (cursor.moveToNext()) {
            json = cursor.getString(0)
        }

        cursor.close()
        return json
    }

    /**
     * table only picks the mapping: "fileList" reads the first four columns as idx, status,
     * viewIndex and category, and any other name runs the query but returns an empty array. A row
     * whose put throws is skipped and the loop goes on.
     */
    fun getResult(qry: String?, table: String) : JSONArray {
        val db = readableDatabase
        val arr = JSONArray()

        val cursor = db.rawQuery(qry, null)

            while (cursor.moveToNext()) {
                try {
                    if (table == "fileList"){
                        val json = JSONObject()
                        json.put("idx"      ,cursor.getInt(0))
                        json.put("status"   ,cursor.getInt(1))
                        json.put("viewIndex",cursor.getInt(2))
                        json.put("category" ,cursor.getInt(3))
                        arr.put(json)
                    }else if (table == "fileInfo"){
                        val json = JSONObject()
                        json.put("hash"     ,cursor.getString(0))
                        json.put("file_idx" ,cursor.getInt(1))
                        json.put("log_idx"  ,cursor.getLong(2))
                        json.put("bbs_idx"  ,cursor.getLong(3))
                        json.put("title"    ,cursor.getString(4))
                        json.put("division" ,cursor.getInt(5))
                        json.put("status"   ,cursor.getInt(6))
                        json.put("viewIndex",cursor.getInt(7))
                        json.put("down_url" ,cursor.getString(8))
                        json.put("file_name",cursor.getString(9))
                        json.put("real_name",cursor.getString(10))
                        json.put("file_size",cursor.getLong(11))
                        // duration is read with getString, so it lands in the JSON as text, e.g.
                        // 5000 becomes "5000".
                        json.put("duration" ,cursor.getString(12))
                        json.put("play_time",cursor.getLong(13))
                        json.put("regdate"  ,cursor.getLong(14))
                        json.put("json"     ,cursor.getString(15))
                        json.put("encode"   ,cursor.getInt(16))
                        json.put("thumbnail",cursor.getString(17))
                        json.put("priority" ,cursor.getInt(18))
                        json.put("category",cursor.getString(19))
                        json.put("category_number",cursor.getInt(20))
                        json.put("down_size",cursor.getLong(21))
                        json.put("flag_adult",cursor.getInt(22))
                        json.put("flag_hd",cursor.getInt(23))
                        json.put("flag_copy",cursor.getInt(24))
                        arr.put(json)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        cursor.close()
        return arr
    }

}

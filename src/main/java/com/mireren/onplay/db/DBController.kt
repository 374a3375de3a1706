/*
 * Keeps the app's download folder, per-video playback positions and the download list in a Realm
 * store, and upgrades older stores to schema version 2. initDB sets the default Realm
 * configuration. Every other function opens the store through Realm.getDefaultInstance, so initDB
 * has to run before any of them. Each function opens its own Realm instance, runs its own short
 * transactions and closes it before returning. They hand back plain values or unmanaged copies.
 * DBMigration reshapes stores written at an earlier version, and initDB then stores a download
 * folder when none is present.
 */
package com.mireren.onplay.db

import android.app.Activity
import android.util.Log
import androidx.databinding.ObservableArrayList
import com.mireren.onplay.common.Common
import com.mireren.onplay.mvvm.down.DownloadItemViewModel
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import java.io.File

class DBController {
    /**
     * These helpers are called statically, and none keeps a Realm instance between calls, so
     * callers have nothing to close.
     */
    companion object {

        val TAG = "OnPlayDBController"
        /**
         * File name of the store given to the configuration in initDB; a different name opens a
         * different store.
         */
        val DBNAME = "onplay.webview.db"
        /**
         * Schema class name that DBMigration looks up to extend the existing download table when
         * upgrading from version 0.
         */
        val DBDOWNLOAD = "DownloadObject"

        fun initDB(activity: Activity) {
            Log.d(TAG, "create db or get db")
            Realm.init(activity.applicationContext)
            // With version 2, Realm runs DBMigration when a store on disk reports an older
            // version; a brand-new store is built from the model classes without migrating.
            val config = RealmConfiguration.Builder()
                    .name(DBNAME)
                    .schemaVersion(2)
                    .migration(DBMigration())
                    .build()
            Realm.setDefaultConfiguration(config)
            // a new store has no folder yet: the one DBMigration gives older stores
            if (selectPath() == "") insertPath(Common.directoryCheck())
        }

        /**
         *
         * 다운로드 경로 Insert
         *
         */
        fun insertPath(path: String) {
            // OptionData is kept to a single row. Existing rows are deleted and replaced, and only
            // video_flag from the first one carries over, so the flag survives while the path
            // changes.
            val option = OptionData()
            val realm = Realm.getDefaultInstance()

            val realmResult = realm.where(OptionData::class.java).findAll()
            if (realmResult.size > 0) {
                option.video_flag = realmResult[0]!!.video_flag
                realm.beginTransaction()
                realmResult.deleteAllFromRealm()
                realm.commitTransaction()
            }

            option.path = path

            realm.beginTransaction()
            realm.insert(option)
            realm.commitTransaction()

            realm.close()
        }

        /**
         * Returns the path of the first OptionData row, or an empty string when the table has no
         * rows; initDB relies on that empty result to spot a store lacking a folder.
         */
        fun selectPath(): String {
            val realm = Realm.getDefaultInstance()
            val realmResult = realm.where(OptionData::class.java).findAll()
            val path = if (realmResult.size > 0) {
                realmResult[0]!!.path!!
            } else {
                ""
            }

            realm.close()
            return path
        }

        fun insertVideoInfo(videoInfo: VideoInfo) {
            val realm = Realm.getDefaultInstance()

            // Acts as an upsert keyed by hash. Rows with the same hash are deleted in one
            // transaction and the new object is inserted in a second, leaving one row for that
            // hash.
            val realmResult = realm.where(VideoInfo::class.java)
                    .equalTo("hash", videoInfo.hash)
                    .findAll()
            if (realmResult.size > 0) {
                realm.beginTransaction()
                realmResult.deleteAllFromRealm()
                realm.commitTransaction()
            }

            realm.beginTransaction()
            realm.insert(videoInfo)
            realm.commitTransaction()

            realm.close()
        }

        /**
         * Returns the saved current_pos of the first row with this hash, or 0 when no row exists.
         */
        fun selectVideoInfo(hash: String): Int {
            val realm = Realm.getDefaultInstance()

            val realmResult = realm.where(VideoInfo::class.java)
                    .equalTo("hash", hash)
                    .findAll()
            val pos = if (realmResult.size > 0) {
                realmResult[0]!!.current_pos
            } else {
                0
            }
            realm.close()
            return pos
        }

        fun selectDownloadList(): ArrayList<DownloadObject> {
            val items = ArrayList<DownloadObject>()
            // Any exception ends the work early, and the items copied up to that point are
            // returned, possibly none.
            try {
                val realm = Realm.getDefaultInstance()
                val realmResult = realm.where(DownloadObject::class.java).findAll()
                if (realmResult.size > 0) {
                    for (i in 0 until realmResult.size) {
                        // Each managed row is copied into a new unmanaged DownloadObject, because
                        // managed objects cannot be read after realm.close() runs below.
                        val item = DownloadObject()
                        item.filename = realmResult[i]!!.filename
                        item.filehash = realmResult[i]!!.filehash
                        item.filepath = realmResult[i]!!.filepath
                        item.filesize = realmResult[i]!!.filesize
                        item.file_select = realmResult[i]!!.file_select
                        item.download_url = realmResult[i]!!.download_url

                        val localfile = File(item.filepath)

                        // a download is complete once the local file has the expected size
                        if (localfile.exists()) {
                            val localFileSize = localfile.length()
                            val fileItemSize = item.filesize
                            // For example, a filesize of 1048576 and a local file of 1048576 bytes
                            // marks the item complete. A partial 524288-byte file or a null
                            // filesize leaves download_complete unset.
                            if (fileItemSize != null && localFileSize == fileItemSize) {
                                item.download_complete = true
                            }
                        }

                        items.add(item)
                    }
                }
                realm.close()
            } catch (e: Exception) {
            }

            return items
        }

        fun insertDownloadList(downloadObject: DownloadObject): Boolean {
            val realm = Realm.getDefaultInstance()
            var result = false

            try {
                // filehash works as a unique key. If a row with it exists, nothing is written and
                // false is returned, and true means a new row was inserted. An exception also
                // yields false.
                val realmResult = realm.where(DownloadObject::class.java)
                        .equalTo("filehash", downloadObject.filehash)
                        .findAll()

                if (realmResult.size > 0) {
                    result = false
                } else {
                    realm.beginTransaction()
                    realm.insert(downloadObject)
                    realm.commitTransaction()

                    result = true
                }

                realm.close()
            } catch (e: Exception) {
            }

            return result
        }

        /**
         * Deletes every row with this filehash in a single transaction. Returns true even when
         * nothing matched, and false only when an exception is thrown.
         */
        fun deleteDownloadList(filehash: String): Boolean {
            var result = false

            try {
                val realm = Realm.getDefaultInstance()
                realm.beginTransaction()
                val realmResult = realm.where(DownloadObject::class.java)
                        .equalTo("filehash", filehash)
                        .findAll()
                if (realmResult.size > 0) {
                    realmResult.deleteAllFromRealm()
                }
                realm.commitTransaction()
                result = true
                realm.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return result
        }

        /**
         * Rewrites the download table so its rows follow the order of download_list, matched by
         * filehash.
         */
        fun downlistUpdatePosition(download_list: ObservableArrayList<DownloadItemViewModel>) {
            val temp_downlist = ArrayList<DownloadObject>()

            try {
                val realm = Realm.getDefaultInstance()
                realm.beginTransaction()
                val realmResult = realm.where(DownloadObject::class.java).findAll()

                //-- temp 다운리스트에 복사
                for (i in 0 until realmResult.size) {
                    // Rows are first copied into unmanaged objects, because the managed ones are
                    // removed by deleteAllFromRealm below and could not be inserted again.
                    val item = DownloadObject()
                    item.filename = realmResult[i]!!.filename
                    item.filehash = realmResult[i]!!.filehash
                    item.filepath = realmResult[i]!!.filepath
                    item.filesize = realmResult[i]!!.filesize
                    item.file_select = realmResult[i]!!.file_select
                    item.download_url = realmResult[i]!!.download_url

                    temp_downlist.add(item)
                }

                //-- 기존 db 삭제
                realmResult.deleteAllFromRealm()
                realm.commitTransaction()

                //-- realm 업데이트 및 복원
                for (i in 0 until download_list.size) {
                    for (j in temp_downlist.indices) {
                        if (download_list[i].filehash == temp_downlist[j].filehash) {
                            // Each reinsert commits in its own transaction, so an exception
                            // partway through leaves only the rows written up to that point.
                            realm.beginTransaction()
                            realm.insert(temp_downlist[j])
                            realm.commitTransaction()

                            break
                        }
                    }
                }

                realm.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        fun checkDownloadList(filehash: String): Boolean {
            return true
        }
    }

    /**
     * DB Name : onplay.webview.db
     *
     * Option Table
     * Column : path, video_flag
     *
     * Video Info Table
     * Column : hash, current_pos, duration_pos, title
     *
     */
    class DBMigration : RealmMigration {

        /**
         * Realm calls this once when opening a store whose version is below 2, and oldVersion
         * selects which branch reshapes it.
         */
        override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
            Log.d(TAG, "oldVersion : $oldVersion / newVersion : $newVersion")
            // DynamicRealm exposes an editable schema
            val schema = realm.schema

            // db create 0
            if (oldVersion == 0L) {
                Log.d(TAG, "db create 0")
                // Adds the position and hash fields to the existing download table. Each transform
                // fills the new field on every existing row, since REQUIRED fields cannot hold
                // null.
                schema.get(DBDOWNLOAD)!!.addField("current_pos", Integer.TYPE, FieldAttribute.REQUIRED)
                        .transform { obj -> obj.set("current_pos", 0) }
                        .addField("duration_pos", Integer.TYPE, FieldAttribute.REQUIRED)
                        .transform { obj -> obj.set("duration_pos", 0) }
                        .addField("hash", String::class.java, FieldAttribute.REQUIRED)
                        .transform { obj ->
                            obj.set("hash", "")
                        }

                // VideoInfo and OptionData are created with the columns listed in the class
                // comment above, and the OptionData path default comes from
                // Common.directoryCheck().
                schema.create("VideoInfo")
                        .addField("hash", String::class.java, FieldAttribute.REQUIRED)
                        .transform { obj -> obj.set("hash", "") }
                        .addField("current_pos", Integer.TYPE, FieldAttribute.REQUIRED).transform { obj -> obj.set("current_pos", 0) }
                        .addField("duration_pos", Integer.TYPE, FieldAttribute.REQUIRED).transform { obj -> obj.set("duration_pos", 0) }
                        .addField("title", String::class.java, FieldAttribute.REQUIRED).transform { obj -> obj.set("title", "") }

                schema.create("OptionData")
                        .addField("video_flag", Integer.TYPE, FieldAttribute.REQUIRED).transform { obj -> obj.set("video_flag", 0) }
                        .addField("path", String::class.java, FieldAttribute.REQUIRED).transform { obj -> obj.set("path", Common.directoryCheck()) }
            } else {
                // db create 1
                Log.d(TAG, "db create 1")

                // Any nonzero oldVersion lands here. OptionData is created when absent; otherwise
                // only a path column is added and filled from Common.directoryCheck().
                val optionData = schema.get("OptionData")
                if (optionData == null) {
                    schema.create("OptionData")
                            .addField("video_flag", Integer.TYPE, FieldAttribute.REQUIRED).transform { obj -> obj.set("video_flag", 0) }
                            .addField("path", String::class.java, FieldAttribute.REQUIRED).transform { obj ->
                                val temp_path = Common.directoryCheck()
                                print("filepath : $temp_path")
                                obj.set("path", temp_path)
                            }
                } else {
                    optionData.addField("path", String::class.java, FieldAttribute.REQUIRED).transform { obj ->
                        val temp_path = Common.directoryCheck()
                        print("filepath : $temp_path")
                        obj.set("path", temp_path)
                    }
                }

            }
        }
    }
}

/*
 * Realm-persisted record of one download: file name, size, URL, path and filehash, a selection
 * value, downloading/complete flags, current_pos and duration_pos, plus a separate hash field.
 * Being Serializable, it can also be written with Java serialization. Each field is a public
 * @JvmField, and bean-style get/set pairs mirror every field.
 */
package com.mireren.onplay.db

import io.realm.RealmObject

import java.io.Serializable

open class DownloadObject : RealmObject(), Serializable {
    @JvmField var filename: String? = null
    @JvmField var filesize: Long? = null
    @JvmField var download_url: String? = null
    @JvmField var filepath: String? = null
    @JvmField var filehash: String? = null

    @JvmField var file_select: Int = 0

    @JvmField var downloading: Boolean = false
    @JvmField var download_complete: Boolean = false

    @JvmField var current_pos: Int = 0
    @JvmField var duration_pos: Int = 0

    @JvmField var hash: String? = null


    /**
     * Kotlin runs property initializers and init blocks in textual order, so this runs after the
     * null initializers above. A fresh object therefore holds "" in every string field and 0 in
     * filesize.
     */
    init {
        this.filename = ""
        this.filesize = 0
        this.download_url = ""
        this.filepath = ""
        this.filehash = ""
        this.hash = ""
    }

    fun getFilename(): String? {
        return this.filename
    }

    fun setFilename(filename: String?) {
        this.filename = filename
    }

    fun getFilesize(): Long? {
        return this.filesize
    }

    fun setFilesize(filesize: Long?) {
        this.filesize = filesize
    }

    fun getDownload_url(): String? {
        return this.download_url
    }

    fun setDownload_url(download_url: String?) {
        this.download_url = download_url
    }

    fun getFilepath(): String? {
        return this.filepath
    }

    fun setFilepath(filepath: String?) {
        this.filepath = filepath
    }

    fun getFilehash(): String? {
        return this.filehash
    }

    fun setFilehash(filehash: String?) {
        this.filehash = filehash
    }

    fun getFile_select(): Int {
        return this.file_select
    }

    fun setFile_select(file_select: Int) {
        this.file_select = file_select
    }

    fun getDownloading(): Boolean {
        return this.downloading
    }

    fun setDownloading(downloading: Boolean) {
        this.downloading = downloading
    }

    fun getDownload_complete(): Boolean {
        return this.download_complete
    }

    fun setDownload_complete(download_complete: Boolean) {
        this.download_complete = download_complete
    }

    fun getCurrent_pos(): Int {
        return this.current_pos
    }

    fun setCurrent_pos(current_pos: Int) {
        this.current_pos = current_pos
    }

    fun getDuration_pos(): Int {
        return this.duration_pos
    }

    fun setDuration_pos(duration_pos: Int) {
        this.duration_pos = duration_pos
    }

    fun getHash(): String? {
        return this.hash
    }

    fun setHash(hash: String?) {
        this.hash = hash
    }
}

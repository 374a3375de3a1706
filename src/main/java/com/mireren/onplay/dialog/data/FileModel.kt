/*
 * Mutable holder for one file's metadata, location and server login fields, each defaulting to
 * zero, false, empty or null.
 */
package com.mireren.onplay.dialog.data

class FileModel {
    var fileIndex = 0
    var category = 0
    var duration : Long = 0L
    var size : Long = 0L
    var viewIndex = 0
    var filename: String? = null
    var extension: String? = null
    var thumbnail: String? = null
    var originUrl: String? = null
    var url: String? = null
    @get:JvmName("isGrid_use")
    var isGrid_use = false
    /**
     * JvmName gives Java isMusic(), isImage() and isBook() in place of getMusic() and the like.
     */
    @get:JvmName("isMusic")
    var music = false
    @get:JvmName("isImage")
    var image = false
    @get:JvmName("isBook")
    var book = false
    /**
     * JvmName keeps getIsHd/setIsHd for Java instead of isHd()/setHd().
     */
    @get:JvmName("getIsHd")
    @set:JvmName("setIsHd")
    var isHd = 0
    @get:JvmName("getIsAdult")
    @set:JvmName("setIsAdult")
    var isAdult = 0
    var track = ""
    var trackLocalFileName = ""
    var userName = ""
    var userPass = ""
    var server = ""
    var isMserver = false
    var hash = ""
}

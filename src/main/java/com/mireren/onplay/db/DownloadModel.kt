/*
 * Plain in-memory holder for one download's file details, selection value and progress flags.
 */
package com.mireren.onplay.db

class DownloadModel {
    var filename: String? = ""
    var filesize: Long? = 0
    var download_url: String? = ""
    var filepath: String? = ""
    var filehash: String? = ""

    var file_select: Int = 0

    var downloading: Boolean = false
    var download_complete: Boolean = false
}

/*
 * Mutable record combining display strings, list-selection flags and numeric file, price and
 * playback fields, all defaulting to empty, zero or false.
 */
package com.mireren.onplay.dialog.data

class LockerModel {
    var imageURL = ""
    var price = 0L
    var title = ""
    var category = ""
    var down_url = ""
    var fileName = ""
    var duration = 0L
    var realName = ""
    var viewIndex = 0L
    var fileIndex = 0L
    var hash = ""

    var downSize = 0L

    /**
     * Without JvmName, Java sees isHd()/setHd() and isAdult()/setAdult() here, unlike in
     * FileModel.
     */
    var isHd = 0
    var isCheckedVisible = false;
    var isChecked = false;
    var isEdit = false;

    var fileSize = 0L
    var isAdult = 0

    var disRemainTime = ""

    var disPrice = ""
    var json = ""
    var isCopy = 0

    var bbs_idx = 0L
    var disDuration  = ""

    var status = 0
    var track = ""
    var trackLocalFileName = ""
    var log_idx = 0L

    var remainTime:Long = 0
    var category_number:Int = 0
    var playTime:Long = 0
}

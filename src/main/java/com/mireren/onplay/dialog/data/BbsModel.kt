/*
 * Mutable board-entry holder; the JvmName annotations give Java getIsAdult/setIsAdult instead of
 * Kotlin's default isAdult()/setAdult().
 */
package com.mireren.onplay.dialog.data

class BbsModel {
    var bbsIdx = 0
    var bbsTitle : String = ""
    var thumbnail : String = ""
    var duration = 0L
    var category = 0
    var size = 0L
    var price = 0L
    var remainTime = 0L
    var disRemainTime = ""
    @get:JvmName("getIsAdult")
    @set:JvmName("setIsAdult")
    var isAdult = 0
    var disPrice : String = ""
    var disDuration : String = ""
    var idx = 0;
}

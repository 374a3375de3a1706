/*
 * Realm object pairing a hash and a title with current_pos and duration_pos. Both strings start as
 * "" because init runs after their null initializers.
 */
package com.mireren.onplay.db

import io.realm.RealmObject

open class VideoInfo : RealmObject() {
    @JvmField var hash: String? = null
    @JvmField var current_pos: Int = 0
    @JvmField var duration_pos: Int = 0
    @JvmField var title: String? = null

    init {
        this.hash = ""
        this.title = ""
    }

    fun getHash(): String? {
        return this.hash
    }

    /**
     * setHash and setTitle take non-null Strings, so these setters cannot store null in the
     * nullable fields.
     */
    fun setHash(hash: String) {
        this.hash = hash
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

    fun getTitle(): String? {
        return this.title
    }

    fun setTitle(title: String) {
        this.title = title
    }

}

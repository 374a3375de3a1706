/*
 * Realm-stored options: a path that starts as "" (init runs after its null initializer) and an
 * integer video_flag defaulting to 0.
 */
package com.mireren.onplay.db

import io.realm.RealmObject

open class OptionData : RealmObject() {
    @JvmField var path: String? = null
    @JvmField var video_flag: Int = 0

    init {
        this.path = ""
    }

    fun getVideo_flag(): Int {
        return this.video_flag
    }

    fun setVideo_flag(video_flag: Int) {
        this.video_flag = video_flag
    }

    fun getPath(): String? {
        return this.path
    }

    /**
     * Takes a non-null String, so path cannot be set back to null through this setter even though
     * the field allows it.
     */
    fun setPath(path: String) {
        this.path = path
    }
}

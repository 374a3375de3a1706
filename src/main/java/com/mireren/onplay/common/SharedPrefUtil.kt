/*
 * Helpers for reading and writing single string entries in the app's default SharedPreferences.
 * Each call fetches the preferences, opens an editor, applies one change and commits.
 */
package com.mireren.onplay.common

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class SharedPrefUtil {
    companion object {
        // Preference에 String 값을 저장하는 함수
        fun putSharedPreference(context: Context?, key: String?, value: String?) {
            val editor: SharedPreferences.Editor

            PreferenceManager.getDefaultSharedPreferences(context).also{
                editor = it.edit()
            }
            editor.putString(key, value)
            // commit() writes synchronously on the calling thread. Its Boolean result is ignored.
            editor.commit()
        }

        fun removeSharePreference(context: Context?, key: String?) {
            val editor: SharedPreferences.Editor

            PreferenceManager.getDefaultSharedPreferences(context).also{
                editor = it.edit()
            }
            editor.remove(key)
            editor.commit()
        }

        fun getSharedPreference(context: Context?, key: String?): String? {
            // 저장된 값이 없으면 "0"을 반환
            var value: String?

            PreferenceManager.getDefaultSharedPreferences(context).also{
                // Because a missing key yields "0", callers cannot tell a stored "0" apart from an
                // absent entry.
                value = it.getString(key, "0")
            }

            return value
        }
    }
}

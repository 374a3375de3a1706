/*
 * Opens the private "player_pref" preferences, stores an MD5 hash of the given key, and prunes
 * stale entries at once. Each value is read as a string whose part after the last comma is a time
 * in milliseconds. clearOldEntries removes entries more than three days past that time, along with
 * empty and unparsable values. A failure in the constructor is only logged, so the fields may stay
 * null.
 */
package app.cast.controls;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerUtils;

public class PlayerPreference {

    public SharedPreferences preferences;
    public String hashedKey;

    public PlayerPreference(Context context, String key) {
        LogUtils.e("mPlayerPreference", "PlayerPreference=> create..");
        try {
            this.preferences = Objects.requireNonNull(context.getSharedPreferences("player_pref", Context.MODE_PRIVATE));
            this.hashedKey = PlayerUtils.md5(key);

            clearOldEntries();  //immediate clear

        } catch (Exception ex) {
            LogUtils.e("mPlayerPreference", "PlayerPreference" + ex.getMessage());
        }

    }

    //* Clears old records
    public final void clearOldEntries() {
        String key = null;
        SharedPreferences.Editor edit = null;
        Iterator iter = null;
        try {
            Map<String, ?> allEntries = this.preferences.getAll();
            edit = this.preferences.edit();

            // delete all keys which are more than 3 days old.
            iter = allEntries.keySet().iterator();
            while (iter.hasNext()) {
                key = iter.next().toString();
                String data = this.preferences.getString(key, "");
                LogUtils.i("clearPlayFromTime 1", key + " : " + data);
                if (!data.isEmpty()) {
                    try {
                        // With no comma, lastIndexOf gives -1 and the whole string is parsed; for
                        // "45,1000" the time is 1000.
                        long playFromTime = Long
                                .parseLong(data.substring(data.lastIndexOf(",") + 1));

                        // Adds 259200000 ms, three days, which fits in an int before widening. An
                        // entry is removed when that sum is still earlier than the current time.
                        playFromTime = playFromTime + (3 * 24 * 60 * 60 * 1000);

                        LogUtils.i("listall2", playFromTime + " : " + System.currentTimeMillis());

                        if (playFromTime < System.currentTimeMillis()) {
                            LogUtils.i("listall33", "delete:" + key);
                            edit.remove(key);
                        }
                    } catch (Exception ex) {
                        // A value whose tail is not a number is removed as well.
                        edit.remove(key);
                    }
                } else {
                    edit.remove(key);
                }
            }

            // All removals are committed together by a single apply after the loop.
            edit.apply();
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }


}

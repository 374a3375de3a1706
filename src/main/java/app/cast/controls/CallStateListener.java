package app.cast.controls;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;

public class CallStateListener extends PhoneStateListener {
    public final PlayerActivity activity;
    /**
     * Set when a ringing call paused a playing video, so only that pause is undone at idle.
     */
    public boolean pausedForCall = false;

    public CallStateListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // 기본, 통화 없음
                LogUtils.i("mPlayerActivity", "CALL_STATE_IDLE");
                // Resumes only what a ringing call paused: not at registration, after an outgoing
                // call, or when the user had paused.
                if (pausedForCall) {
                    pausedForCall = false;
                    activity.playerFragment.videoView.start();
                }
                break;
            // Off-hook changes nothing; playback stays as ringing left it.
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // 전화가 걸려왔거나 나가고 있는 상태
                LogUtils.i("mPlayerActivity", "CALL_STATE_IDLE");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // 벨이 울리는 상태(착신 전화)
                // incomingNumber에 착신 전화번호 저장
                LogUtils.i("mPlayerActivity", "CALL_STATE_RINGING");
                if (activity.playerFragment.videoView.isPlaying()) {
                    pausedForCall = true;
                }
                activity.playerFragment.videoView.pause();
                break;
        }
    }


}

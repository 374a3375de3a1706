/*
 * Serializable description of one media item, carried as an intent extra from PlayerIntentService
 * to PlayerActivity: media, subtitle, cast and alternate URIs, a title and a resume position, plus
 * timing fields the player updates during playback.
 */
package kr.co.belrator.lib.player;

import java.io.Serializable;

/**
 * Media item passed to {@link PlayerActivity}.
 */
public class PlayerItem implements Serializable {



    /**
     * Local media uri 혹은 스트리밍 미디어 주소
     */
    private String VideoURI = "";
    /**
     * 자막 파일
     */
    private String SubtitleURI = "";
    /**
     * cast 전용 미디어 주소
     */
    private String CastVideoURI = "";
    /**
     * cast 전용 자막 주소
     */
    private String CastSubTitleURI = "";

    /**
     * 플레이 시작 위치
     */
    public long StartPlayPos = 0;

    /**
     * PlayerActivity builds the saved resume-position preference from this title and shows it in
     * the control fragment.
     */
    public String Title = "";
    /**
     * 대체 전송 URI
     */
    private String MobileURI = "";

    /**
     * 시작 타임
     */
    public long StartTime = 0;
    /**
     * 재생된 시작 타임
     */
    public long PlayStartTime = 0;

    /**
     * 대체 전송으로 변경 되었나?
     */
    public boolean IsChangeMobile = false;

    /**
     * Defaults to true; when false, startPlaying hides the control fragment's cast menu item.
     */
    private boolean IsUseCast = true;

    public PlayerItem() {
    }

    public String getVideoURI() {
        return this.VideoURI;
    }

    public void setVideoURI(String videoURI) {
        this.VideoURI = videoURI;
    }

    public String getCastVideoURI() {
        return this.CastVideoURI;
    }

    public void setCastVideoURI(String castVideoURI) {
        this.CastVideoURI = castVideoURI;
    }

    public String getSubtitleURI() {
        return this.SubtitleURI;
    }

    public void setSubtitleURI(String subtitle) {
        this.SubtitleURI = subtitle;
    }

    public void setMobileURI(String mobileURI) {
        this.MobileURI = mobileURI;
    }

    public String getMobileURI() {
        return this.MobileURI;
    }

    /**
     * Clears both timestamps and the mobile-switch flag, so passTime returns 0 again.
     */
    public void initTime() {
        this.StartTime = 0;
        this.PlayStartTime = 0;
        this.IsChangeMobile = false;
    }

    /**
     * Returns 0 when StartTime is unset or playback has already started. Otherwise it returns
     * whole seconds since StartTime, with the cast applied before the division; for example, 4500
     * ms gives 4.
     */
    public int passTime() {
        if (this.StartTime == 0) return 0;
        if (this.PlayStartTime > 0) return 0;

        long curTime = System.currentTimeMillis();
        return (int) (curTime - this.StartTime) / 1000;
    }

    public void setUseCast(Boolean useCast) {
        this.IsUseCast = useCast;
    }

    public Boolean getUseCast() {
        return this.IsUseCast;
    }



    /**
     * Leaves out the timestamps and the cast and mobile-switch flags.
     */
    @Override
    public String toString() {
        return String.format("title=%s, pos=%d, VideoURI=%s, subtitle=%s, cast_video_uri=%s, mobile_uri=%s",
                this.Title,
                this.StartPlayPos,
                this.VideoURI,
                this.SubtitleURI,
                this.CastVideoURI,
                this.MobileURI);

    }
}

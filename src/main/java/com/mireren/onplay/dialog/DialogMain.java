/*
 * Runs the app's locker screen as an activity whose intents, from onCreate and onNewIntent, go
 * through handleIntent: it picks a tab, refreshes the badges, and forwards a web download request
 * to the server or a download list to a separate download screen. changeCurrentItem rebuilds the
 * ViewPager for the chosen tab and, for purchases and wishes, asks the server for the list. The
 * replies come back through setPurchaseList, setWishList, setDownloadList and the delete handlers,
 * which parse the JSON into LockerModel rows on the matching TotalFragment. Download control goes
 * through the process-wide DownloadThread2, whose progress reaches the pages through
 * downloadListUpdate, nextDownloadCheck and lockerListUpdate. Static fields carry flags between
 * this screen, MainActivity and the downloader, and two local receivers registered in onCreate and
 * removed in onDestroy relay events to the pages.
 */
package com.mireren.onplay.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.mireren.onplay.MainActivity;
import com.mireren.onplay.R;
import com.mireren.onplay.common.Define;
import com.mireren.onplay.common.ServerConnection;
import com.mireren.onplay.common.SharedPrefUtil;
import com.mireren.onplay.common.Utils;
import com.mireren.onplay.dialog.adapter.ViewPagerAdapter;
import com.mireren.onplay.dialog.data.LockerModel;
import com.mireren.onplay.dialog.fragment.AdultFragment;
import com.mireren.onplay.dialog.fragment.AniFragment;
import com.mireren.onplay.dialog.fragment.EducationFragment;
import com.mireren.onplay.dialog.fragment.MovieFragment;
import com.mireren.onplay.dialog.fragment.TotalFragment;
import com.mireren.onplay.dialog.fragment.TvFragment;
import com.mireren.onplay.down.DownloadActivity;
import com.mireren.onplay.down.DownloadThread2;
import com.mireren.onplay.mvvm.down.DownloadView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's second screen: tab 1 locker (one page per category), 2 downloads, 3 purchases,
 * 4 wishes (one TotalFragment each, shown in a ViewPager) and 5 settings.
 *
 * The running instance is kept in the static context. It stays there after the screen is closed
 * (isOpen false), so a download that is still running can report to it. The downloader is one
 * DownloadThread2 for the whole process; download_start / download_stop / download_isPause /
 * download_reStart only flip its state or hand it an item.
 *
 * Server replies (HttpsConnection) arrive as JSON text:
 * setPurchaseList / setWishList {code, message, buy_list | wish_list}: list items with idx,
 * bbs_idx, bbs_title, thumbnail, category, playtime, display_playtime, size, is_adult,
 * remain_time / display_remain_time, price / display_price, flag_copy (as ResponseJs reads a page
 * list); setPurchaseDel / setWishDel {code, message, deleted_rows};
 * setDownloadList {code, message, download}: one record or an array of records with hash,
 * file_idx, log_idx, bbs_idx, title, down_url, file_name, file_size, duration, play_time,
 * thumbnail, category_number, flag_adult, flag_hd, flag_copy.
 */
public class DialogMain extends AppCompatActivity {
    public final String TAG = "OnPlayDialogMain";

    /**
     * Other code reaches this screen through getContext; onStop compares against it so only the
     * newest instance sets isBackground.
     */
    public static Context context = null;
    public static boolean lteAllowed = false;              // 모바일 데이터 다운로드 허용
    public static boolean autoDownloadStart = false;       // 다운로드 탭이 열릴 때 자동 시작
    /**
     * Starts at -1, which no row position can have.
     */
    public static int autoDownloadStart_pos = -1;
    public static ArrayList<String> newfiles = new ArrayList<>();  // 흔들어 보여줄 새 항목의 hash
    /**
     * True while the newest instance is stopped; onCreate and onResume set it back to false.
     */
    public static boolean isBackground = false;
    public static int notification_count = 0;
    public static boolean login_flag = false;
    public static boolean purchaselist_flag = false;
    public static boolean wishlist_flag = false;

    /**
     * Per instance, unlike the static context: onCreate sets it and onDestroy clears it, so
     * holders of the context can tell a closed screen.
     */
    public boolean isOpen = false;

    /**
     * Created by the first onCreate with that activity as its context and then reused by every
     * later instance, so a download outlives closing and reopening the screen.
     */
    private static DownloadThread2 downloadThread = null;

    /**
     * Tab shown now; any value other than download, purchase, wish or setting is turned into
     * LOCKER by changeCurrentItem.
     */
    private int currentItem = Define.LOCKER;
    private ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * Each of these four holds the page last built for its tab and is reassigned only when that
     * tab is built again, so replies and download callbacks reach that page even while another tab
     * is shown.
     */
    private TotalFragment lockerFragment;
    private TotalFragment downloadFragment;
    private TotalFragment purchaseFragment;
    private TotalFragment wishFragment;

    private final DialogMainReceiver dialogMainReceiver = new DialogMainReceiver();

    // DialogMainReceiver relays "dialogEvent" as "receiveEvent"; this hands it to the pages as
    // "event_receive" with the method numbers TotalFragment reads.
    private final BroadcastReceiver receiveEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // For example a "downloading" event with fileIndex 42, state 1 and currentsize 1024
            // goes out with method 2, file_idx 42, status 1 and down_size 1024.
            Intent upDate = new Intent(Define.EVENT_RECEIVE);
            String method = intent.getStringExtra("method");
            if ("downloading".equals(method)) {
                upDate.putExtra("method", 2);
                upDate.putExtra("file_idx", intent.getLongExtra("fileIndex", 0));
                upDate.putExtra("status", intent.getIntExtra("state", 0));
                upDate.putExtra("down_size", intent.getLongExtra("currentsize", 0));
            } else if ("purchaseRefresh".equals(method)) {
                upDate.putExtra("method", 3);
                upDate.putExtra("isLogin", intent.getBooleanExtra("isLogin", false));
            } else if ("wishdataRefresh".equals(method)) {
                upDate.putExtra("method", 4);
                upDate.putExtra("isLogin", intent.getBooleanExtra("isLogin", false));
            } else {
                // Any other method is dropped, so pages never get an update without a method
                // number.
                return;
            }
            LocalBroadcastManager.getInstance(c).sendBroadcast(upDate);
        }
    };

    public static Context getContext() {
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_main);
        // Set before the views and receivers are set up, so the static context already points at
        // this instance when setupSettings and handleIntent run.
        context = this;
        isOpen = true;
        isBackground = false;
        if (downloadThread == null) {
            downloadThread = new DownloadThread2(this);
        }

        viewPager = findViewById(R.id.dialog_viewpager);
        findViewById(R.id.dialog_close).setOnClickListener(v -> finish());
        findViewById(R.id.dialog_tab1).setOnClickListener(v -> changeCurrentItem(Define.LOCKER));
        findViewById(R.id.dialog_tab2).setOnClickListener(v -> changeCurrentItem(Define.DOWNLOAD));
        findViewById(R.id.dialog_tab3).setOnClickListener(v -> changeCurrentItem(Define.PURCHASE));
        findViewById(R.id.dialog_tab4).setOnClickListener(v -> changeCurrentItem(Define.WISH));
        findViewById(R.id.dialog_tab5).setOnClickListener(v -> changeCurrentItem(Define.SETTING));
        setupSettings();

        // Both receivers stay registered until onDestroy; without receiveEvent the pages would get
        // no download progress.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialogMainReceiver, new IntentFilter("dialogEvent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiveEvent, new IntentFilter("receiveEvent"));

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent, so a later read sees this one and not
        // the first.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A missing or unknown value ends on the locker tab through the default branch of
        // changeCurrentItem.
        int item = intent.getIntExtra("currentItem", Define.LOCKER);
        if (item == Define.DOWNLOAD) {
            // Opening straight on the downloads tab asks that page to start downloading on its
            // own.
            autoDownloadStart = true;
        }
        changeCurrentItem(item);
        updateBadge();

        // 웹페이지의 다운로드 요청 (ResponseJs "download")
        if (intent.hasExtra("downloadList")) {
            setDiaLogLoading(true);
            ServerConnection.Companion.getData(Define.H_DOWNLOAD_REQUEST, intent.getStringExtra("downloadList"));
            // The extra is removed after use so the same request is not sent again if this intent
            // is handled a second time.
            intent.removeExtra("downloadList");
        }

        // 다운로드 목록은 다운로드 화면으로 넘긴다
        String downloadListKey = MainActivity.Companion.getDOWNLOAD_LIST();
        if (intent.hasExtra(downloadListKey)) {
            Serializable list = intent.getSerializableExtra(downloadListKey);
            // vm_flag chooses which of the two download screens receives the list.
            Class<? extends Activity> screen = MainActivity.Companion.getVm_flag() ? DownloadView.class : DownloadActivity.class;
            Intent downloadIntent = new Intent(this, screen)
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .putExtra(downloadListKey, list);
            MainActivity.Companion.setDownloadIntent(downloadIntent);
            startActivity(downloadIntent);
            // Removed for the same reason as the web request extra: a repeat handling must not
            // open the download screen twice.
            intent.removeExtra(downloadListKey);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isBackground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the instance held in context sets the flag, so an older instance stopping after a
        // newer one opened does not mark the screen as in the background.
        if (context == this) {
            isBackground = true;
        }
    }

    @Override
    protected void onDestroy() {
        // The static context is left pointing here; isOpen is what tells that this instance is
        // closed.
        isOpen = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialogMainReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiveEvent);
        super.onDestroy();
    }

    /** Shows tab item (Define.LOCKER..SETTING); its pages are built anew, so they load fresh. */
    public void changeCurrentItem(int item) {
        Log.d(TAG, "changeCurrentItem : " + item);
        currentItem = item;
        // Label i is highlighted when item equals i + 1, so item 3 colours the third label and
        // every other label turns black.
        int[] tabs = {R.id.dialog_tab1_text, R.id.dialog_tab2_text, R.id.dialog_tab3_text, R.id.dialog_tab4_text, R.id.dialog_tab5_text};
        for (int i = 0; i < tabs.length; i++) {
            ((TextView) findViewById(tabs[i])).setTextColor(ContextCompat.getColor(this,
                    i + 1 == item ? R.color.onplay_color : R.color.text_black));
        }

        View setup = findViewById(R.id.dialog_setup);
        // Settings is not a pager page: the pager is hidden, the storage text refreshed and the
        // current adapter left in place.
        if (item == Define.SETTING) {
            viewPager.setVisibility(View.GONE);
            setup.setVisibility(View.VISIBLE);
            updateStorageInfo();
            return;
        }
        setup.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);

        // Each call makes a new adapter with new fragments, and only the field of the chosen tab
        // is reassigned.
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        switch (item) {
            case Define.DOWNLOAD:
                downloadFragment = new TotalFragment();
                viewPagerAdapter.addFragment(downloadFragment, getString(R.string.dialog_main_tab_download), Define.DOWNLOAD);
                break;
            case Define.PURCHASE:
                purchaseFragment = new TotalFragment();
                viewPagerAdapter.addFragment(purchaseFragment, getString(R.string.dialog_main_tab_purchase), Define.PURCHASE);
                break;
            case Define.WISH:
                wishFragment = new TotalFragment();
                viewPagerAdapter.addFragment(wishFragment, getString(R.string.dialog_main_tab_wish), Define.WISH);
                break;
            default:
                // An unknown item is stored as LOCKER, so later checks such as moveDownloading
                // treat it as the locker tab.
                currentItem = Define.LOCKER;
                lockerFragment = new TotalFragment();
                // Only this first page is kept in a field, as the one lockerListUpdate adds to;
                // the category pages are not held.
                viewPagerAdapter.addFragment(lockerFragment, Define.CATEGORY_TOTAL, Define.LOCKER);
                viewPagerAdapter.addFragment(new MovieFragment(), Define.CATEGORY_MOVIE, Define.LOCKER);
                viewPagerAdapter.addFragment(new TvFragment(), Define.CATEGORY_TV, Define.LOCKER);
                viewPagerAdapter.addFragment(new AniFragment(), Define.CATEGORY_ANI, Define.LOCKER);
                viewPagerAdapter.addFragment(new AdultFragment(), Define.CATEGORY_ADULT, Define.LOCKER);
                viewPagerAdapter.addFragment(new EducationFragment(), Define.CATEGORY_STUDY, Define.LOCKER);
                break;
        }
        viewPager.setAdapter(viewPagerAdapter);

        // Purchases and wishes come from the server; their reply is meant for setPurchaseList or
        // setWishList, which fill the page just made.
        if (currentItem == Define.LOCKER) {
            updateBadgeNewFile(0, false);   // 보관함을 보면 새 파일 표시를 지운다
        } else if (currentItem == Define.PURCHASE) {
            ServerConnection.Companion.getData(Define.H_PURCHASE_LIST, "");
        } else if (currentItem == Define.WISH) {
            ServerConnection.Companion.getData(Define.H_WISH_LIST, "");
        }
    }

    public boolean getDiaLogLoading() {
        return findViewById(R.id.dialog_loading).getVisibility() == View.VISIBLE;
    }

    public void setDiaLogLoading(boolean loading) {
        // Server replies may arrive off the main thread, so the call is posted again onto the UI
        // thread before touching the view.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> setDiaLogLoading(loading));
            return;
        }
        ProgressBar progress = findViewById(R.id.dialog_loading);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    // ---- 다운로드 ----

    /** Starts item (row pos of the downloads page); on mobile data asks first when setupWifiAlert is "1". */
    public void download_start(LockerModel item, int pos) {
        // The prompt shows only when the setting is on, mobile data has not yet been allowed and
        // the device is not on Wi-Fi; after a yes, lteAllowed stays true for the process and later
        // starts skip the prompt.
        if ("1".equals(SharedPrefUtil.Companion.getSharedPreference(this, "setupWifiAlert"))
                && !lteAllowed && !Utils.Companion.isWifi(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mobile_network_alert)
                    .setMessage(R.string.wifi_alert)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                        lteAllowed = true;
                        downloadThread.download_starter(item, pos);
                    })
                    .setNegativeButton(R.string.cancel, WifiAlertClickListener.INSTANCE)
                    .show();
            return;
        }
        downloadThread.download_starter(item, pos);
    }

    public void download_start() {
        downloadThread.setStart();
    }

    public void download_stop() {
        downloadThread.setStop();
    }

    public boolean download_isPause() {
        return downloadThread.isPause();
    }

    public void download_reStart() {
        downloadThread.reStart();
    }

    /** Hash of the item downloading now, "" when paused. */
    public String downloading_getHash() {
        return downloadThread.isPause() ? "" : downloadThread.getHash();
    }

    /** The finished or removed item leaves the downloads page. */
    public void downloadListUpdate(String hash) {
        if (downloadFragment != null) {
            downloadFragment.removeItem(hash);
            downloadFragment.listUpdate();
        }
    }

    /** Starts the row that took the finished one's place (the first row past the end). */
    public void nextDownloadCheck() {
        // Nothing runs when the page is gone or empty; a negative position from the thread is
        // raised to 0, so -1 starts the first row.
        if (downloadFragment != null && downloadFragment.getCount() > 0) {
            downloadFragment.nextDownload(Math.max(downloadThread.getPos(), 0));
        }
    }

    /** A finished download joins the locker's first page. */
    public void lockerListUpdate(LockerModel item) {
        if (lockerFragment != null) {
            lockerFragment.addItem(item);
        }
    }

    /** Scrolls the page of the current tab to the row of fileIndex and shakes it. */
    public void moveDownloading(int fileIndex) {
        // Only the downloads and locker tabs have rows to move to; on any other tab this does
        // nothing.
        TotalFragment fragment = currentItem == Define.DOWNLOAD ? downloadFragment
                : currentItem == Define.LOCKER ? lockerFragment : null;
        // A page that has no list view yet is skipped.
        if (fragment != null && fragment.getDrag_list_view() != null) {
            fragment.moveDownloading(fileIndex, true);
        }
    }

    // ---- 배지 ----

    public void updateBadge() {
        // When MainActivity is gone the badges keep their old values.
        MainActivity main = (MainActivity) MainActivity.Companion.getActivity();
        if (main == null) return;
        setBadge(R.id.dialog_badge_download, main.getDownloadCount());
        setBadge(R.id.dialog_badge_locker, main.getNewFileCount());
    }

    /** add: count more new files; otherwise the new-file count becomes count. */
    public void updateBadgeNewFile(int count, boolean add) {
        MainActivity main = (MainActivity) MainActivity.Companion.getActivity();
        if (main == null) return;
        int newFiles;
        if (add) {
            // The badge shows whatever setNewFileUpdate returns.
            newFiles = main.setNewFileUpdate(count);
        } else {
            // Writes 0 first and then count; with count 0 the second call is skipped and the badge
            // hides.
            main.setNewFileUpdate(0);
            newFiles = count > 0 ? main.setNewFileUpdate(count) : 0;
        }
        setBadge(R.id.dialog_badge_locker, newFiles);
    }

    private void setBadge(int id, int count) {
        TextView badge = findViewById(id);
        badge.setText(String.valueOf(count));
        // A zero or negative count hides the badge but still writes the number into it.
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    // ---- 서버 응답 ----

    public void setDownloadList(String data) {
        // The spinner goes away first, so it is hidden on every path, a failed parse included.
        setDiaLogLoading(false);
        try {
            JSONObject json = new JSONObject(data);
            // The code is compared as text, so both 200 and "200" in the reply pass.
            if (!"200".equals(json.optString(Define.JSON_CODE)) || !json.has(Define.JSON_DOWNLOAD)) {
                showMessage(json, "다운로드에 실패하였습니다.");
                return;
            }
            String download = json.getString(Define.JSON_DOWNLOAD).trim();
            // download may be one object or an array; a single object is wrapped so one loop
            // handles both, e.g. {"hash":"a"} becomes a one-element array.
            JSONArray list = download.startsWith("[") ? new JSONArray(download) : new JSONArray().put(new JSONObject(download));
            MainActivity main = (MainActivity) MainActivity.Companion.getActivity();
            String storagePath = SharedPrefUtil.Companion.getSharedPreference(this, "storagePath");
            int added = 0;
            for (int i = 0; i < list.length(); i++) {
                LockerModel model = createDownloadModel(list.getJSONObject(i), storagePath);
                // An item MainActivity already has is not inserted again; its hash goes into
                // newfiles with the suffix "retry" instead of plain.
                if (main.getFileCheck(0, model.getHash()) > 0) {
                    newfiles.add(model.getHash() + "retry");   // 이미 있는 항목
                } else {
                    main.insertDownload(model);
                    newfiles.add(model.getHash());
                    added++;
                }
            }
            // The automatic start is asked for only when at least one item is new; a reply of
            // known items only opens the tab.
            if (added > 0) {
                autoDownloadStart = true;
            }
            // Rebuilding the downloads tab gives a fresh page that loads the rows just inserted.
            changeCurrentItem(Define.DOWNLOAD);
            updateBadge();
        } catch (JSONException e) {
            Log.d(TAG, "setDownloadList : " + e.getMessage());
            Toast.makeText(this, getResources().getString(R.string.return_erorr), Toast.LENGTH_SHORT).show();
        }
    }

    public void setPurchaseList(String data) {
        setList(purchaseFragment, data, Define.JSON_BUY_LIST);
    }

    public void setWishList(String data) {
        setList(wishFragment, data, Define.JSON_WISH_LIST);
    }

    public void setPurchaseDel(String data) {
        setDel(purchaseFragment, data, Define.H_PURCHASE_LIST);
    }

    public void setWishDel(String data) {
        setDel(wishFragment, data, Define.H_WISH_LIST);
    }

    private void setList(TotalFragment fragment, String data, String key) {
        setDiaLogLoading(false);
        // With no page for the tab the reply is dropped; otherwise the old rows are cleared first,
        // so a failed reply leaves the page empty rather than stale.
        if (fragment == null) return;
        fragment.clearItems();
        try {
            JSONObject json = new JSONObject(data);
            // a 200 reply without the list carries the server's error status in its values
            if ("200".equals(json.optString(Define.JSON_CODE)) && json.has(key)) {
                // The list is read as text and parsed again, so it works whether the server sends
                // an array or a string holding one.
                JSONArray list = new JSONArray(json.getString(key));
                for (int i = 0; i < list.length(); i++) {
                    fragment.addItem(createListModel(list.getJSONObject(i)));
                }
            } else {
                showMessage(json, "목록을 가져오지 못했습니다.");
            }
        } catch (JSONException e) {
            Log.d(TAG, "setList : " + e.getMessage());
            Toast.makeText(this, getResources().getString(R.string.return_erorr), Toast.LENGTH_SHORT).show();
        }
        // Runs on every path, so the page redraws after an empty or failed reply too.
        fragment.listUpdate();
    }

    private void setDel(TotalFragment fragment, String data, int listRequest) {
        setDiaLogLoading(false);
        try {
            JSONObject json = new JSONObject(data);
            if ("200".equals(json.optString(Define.JSON_CODE))) {
                Log.d(TAG, "deleted_rows : " + json.optString(Define.JSON_DELETED_ROWS));
                // On success the list is fetched again and setList redraws the page later; the
                // early return skips the listUpdate below.
                ServerConnection.Companion.getData(listRequest, "");   // 목록 새로고침
                return;
            }
            showMessage(json, "삭제에 실패하였습니다.");
        } catch (JSONException e) {
            Toast.makeText(this, getResources().getString(R.string.return_erorr), Toast.LENGTH_SHORT).show();
        }
        // Reached only on failure, to redraw the page with the rows it already has.
        if (fragment != null) fragment.listUpdate();
    }

    // message at the top, or the server's values.status.message
    private void showMessage(JSONObject json, String fallback) {
        String message = json.optString(Define.JSON_MESSAGE);
        if (message.isEmpty()) {
            // HttpsConnection forwards the reply body as text under values
            JSONObject values = null;
            // values is itself JSON text and is parsed on its own; when it is missing or not an
            // object the parse fails and the fallback text is shown.
            try {
                values = new JSONObject(json.optString(Define.JSON_VALUES));
            } catch (JSONException e) {
                Log.d(TAG, "showMessage : " + e.getMessage());
            }
            // Example: {"values":"{\"status\":{\"message\":\"x\"}}"} shows x, while a reply with
            // no message anywhere shows the fallback.
            JSONObject status = values == null ? null : values.optJSONObject(Define.JSON_STATUS);
            message = status == null ? "" : status.optString(Define.JSON_MESSAGE);
        }
        Toast.makeText(this, message.isEmpty() ? fallback : message, Toast.LENGTH_LONG).show();
    }

    private LockerModel createListModel(JSONObject item) {
        // opt getters turn a missing field into 0 or an empty string, so a sparse item still
        // builds a row.
        LockerModel model = new LockerModel();
        // The list's idx fills the log index, and bbs_idx doubles as the view index.
        model.setLog_idx(item.optLong("idx"));
        model.setBbs_idx(item.optLong(Define.JSON_BBS_IDX));
        model.setViewIndex(model.getBbs_idx());
        model.setTitle(item.optString("bbs_title"));
        model.setImageURL(item.optString(Define.JSON_THUMBNAIL));
        model.setCategory_number(item.optInt(Define.JSON_CATEGORY));
        // The category is kept both as a number and as that number in text, e.g. 3 and "3".
        model.setCategory(String.valueOf(model.getCategory_number()));
        model.setDuration(item.optLong("playtime"));
        model.setDisDuration(item.optString("display_playtime"));
        model.setFileSize(item.optLong(Define.JSON_SIZE));
        model.setAdult(item.optInt("is_adult"));
        model.setCopy(item.optInt(Define.JSON_FLAG_COPY));
        model.setRemainTime(item.optLong("remain_time"));
        model.setDisRemainTime(item.optString("display_remain_time"));
        model.setPrice(item.optLong(Define.JSON_PRICE));
        model.setDisPrice(item.optString("display_price"));
        return model;
    }

    private LockerModel createDownloadModel(JSONObject item, String storagePath) throws JSONException {
        LockerModel model = new LockerModel();
        // hash, down_url, file_name and file_size are required: their getters throw, and
        // setDownloadList stops at that item with an error toast; other fields default to 0 or an
        // empty string.
        model.setHash(item.getString(Define.JSON_HASH));
        model.setFileIndex(item.optLong(Define.JSON_FILE_IDX));
        model.setLog_idx(item.optLong(Define.JSON_LOG_IDX));
        model.setBbs_idx(item.optLong(Define.JSON_BBS_IDX));
        model.setViewIndex(model.getBbs_idx());
        model.setTitle(item.optString(Define.JSON_TITLE));
        model.setDown_url(item.getString(Define.JSON_DOWN_URL));
        // 저장 폴더 안에 파일명만으로 저장
        String fileName = new File(item.getString(Define.JSON_FILE_NAME)).getName();
        model.setFileName(fileName);
        // When no storage path is saved, File treats the parent as absent and uses the name alone.
        model.setRealName(new File(storagePath, fileName).getAbsolutePath());
        model.setFileSize(item.getLong(Define.JSON_FILE_SIZE));
        model.setDuration(item.optLong(Define.JSON_DURATION));
        model.setPlayTime(item.optLong(Define.JSON_PLAY_TIME));
        model.setImageURL(item.optString(Define.JSON_THUMBNAIL));
        model.setCategory_number(item.optInt(Define.JSON_CATEGORY_NUMBER));
        model.setCategory(String.valueOf(model.getCategory_number()));
        model.setAdult(item.optInt(Define.JSON_FLAG_ADULT));
        model.setHd(item.optInt(Define.JSON_FLAG_HD));
        model.setCopy(item.optInt(Define.JSON_FLAG_COPY));
        // Every new row starts as waiting.
        model.setStatus(Define.DOWNLOAD_WAIT);
        return model;
    }

    /** 찜한자료 구매 확인: yes asks the server for the download (221). */
    public void openCheckWishDialog(String title, long bbs_idx, long price, String type) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(price + "원 (" + type + ")\n구매하시겠습니까?")
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    try {
                        JSONObject json = new JSONObject();
                        json.put(Define.JSON_BBS_IDX, bbs_idx);
                        // Sent with the same request code as web download requests in
                        // handleIntent, with file_idx left empty.
                        json.put(Define.JSON_FILE_IDX, "");
                        json.put(Define.JSON_PAYTYPE, "cash");
                        setDiaLogLoading(true);
                        ServerConnection.Companion.getData(Define.H_DOWNLOAD_REQUEST, json.toString());
                    } catch (JSONException e) {
                        Log.d(TAG, e.getMessage() + "");
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    // ---- 설정 ----

    private CompoundButton passSwitch;

    private void setupSettings() {
        findViewById(R.id.setupStorageLayout).setOnClickListener(v -> openStorageDialog());
        bindSwitch(R.id.setupPlayer, "setupPlayer", false);
        bindSwitch(R.id.setupVideoFirst, "setupVideoFirst", false);
        bindSwitch(R.id.setupDownloadNotify, "setupDownloadNotify", true);   // "0" = 알림 켜짐
        bindSwitch(R.id.setupWifiAlert, "setupWifiAlert", false);
        passSwitch = findViewById(R.id.setupPassSwitch);
        passSwitch.setChecked("1".equals(SharedPrefUtil.Companion.getSharedPreference(this, "setupPassSwitch")));
        passSwitch.setOnCheckedChangeListener(passListener);
    }

    /**
     * onIsZero flips the mapping: when false "1" means checked, when true "0" or a missing value
     * means checked; the listener writes back the same way.
     */
    private void bindSwitch(int id, String key, boolean onIsZero) {
        CompoundButton button = findViewById(id);
        button.setChecked("1".equals(SharedPrefUtil.Companion.getSharedPreference(this, key)) != onIsZero);
        button.setOnCheckedChangeListener((v, checked) ->
                SharedPrefUtil.Companion.putSharedPreference(getApplicationContext(), key, checked != onIsZero ? "1" : "0"));
    }

    // 잠금 켜기는 비밀번호 설정(DialogLock from=2)이 끝나야 저장된다
    private final CompoundButton.OnCheckedChangeListener passListener = (v, checked) -> {
        // Turning off saves at once; turning on leaves the switch checked while DialogLock runs,
        // and onActivityResult decides what is stored.
        if (checked) {
            Intent intent = new Intent(getApplicationContext(), DialogLock.class);
            intent.putExtra("from", 2);
            startActivityForResult(intent, MainActivity.Companion.getREQUEST_PASS());
        } else {
            SharedPrefUtil.Companion.putSharedPreference(getApplicationContext(), "setupPassSwitch", "0");
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MainActivity.Companion.getREQUEST_PASS()) {
            if (resultCode == RESULT_OK) {
                SharedPrefUtil.Companion.putSharedPreference(getApplicationContext(), "setupPassSwitch", "1");
            } else {
                // The listener is detached while unchecking, otherwise setChecked(false) would
                // fire it and write the setting again.
                passSwitch.setOnCheckedChangeListener(null);
                passSwitch.setChecked(false);
                passSwitch.setOnCheckedChangeListener(passListener);
            }
        }
    }

    private void updateStorageInfo() {
        boolean external = "1".equals(SharedPrefUtil.Companion.getSharedPreference(this, "setupStorage"));
        ((TextView) findViewById(R.id.setupStorage)).setText(external ? R.string.external_storage : R.string.internal_storage);
        // The size text is split on spaces, e.g. "12.5 GB" shows 12.5 and GB; without a space the
        // unit label stays empty.
        String[] size = (external ? Utils.Companion.checkExternalAvailableMemory() : Utils.Companion.checkInternalAvailableMemory()).split(" ");
        ((TextView) findViewById(R.id.setupStorageSize)).setText(size[0]);
        ((TextView) findViewById(R.id.setupStorageSize2)).setText(size.length > 1 ? size[1] : "");
    }

    private void openStorageDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_main_storage);
        RadioGroup group = dialog.findViewById(R.id.storageGroup);
        RadioButton external = dialog.findViewById(R.id.storageBtn2);
        File[] path = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);
        // 두 번째 저장소(SD카드)가 있을 때만 고를 수 있다
        external.setEnabled(path.length > 1 && path[1] != null);
        // The current choice is checked before the listener is set, so opening the dialog does not
        // count as a change.
        group.check("1".equals(SharedPrefUtil.Companion.getSharedPreference(this, "setupStorage")) ? R.id.storageBtn2 : R.id.storageBtn1);
        group.setOnCheckedChangeListener(new StorageRadioListener(this, dialog));
        dialog.show();
    }
}

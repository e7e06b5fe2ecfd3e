/*
 * Connects Google Play Games achievements to native code. Each request goes to Games.Achievements,
 * and its result returns as an MTFPEvent named MTFPAchievementEvent through MTFPJNI.notifyEvent.
 * Loaded results fill a cache of AchievementEntry records: it is built on the first non-empty load
 * and merged by id on later ones. reloadPending, set by loadAchievement and cleared by
 * getAchievement, decides whether a finished load reports a reload or the unlock state of
 * targetAchievementID. Unlocks report their status code, and showAchievement opens the platform
 * achievement screen for a result.
 */
package jp.co.melvinor.gyakusai6en;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;

//
//  MTFPAchievement.java
//

class MTFPAchievement {
    // 文字列
    private static final String TAG = "MTFPAchievement";
    /**
     * Every event sent here carries this name, and its first parameter is one of the EVENT_ codes.
     */
    private static final String EVENT_NAME = "MTFPAchievementEvent";

    /**
     * Achievementの処理保持用
     */
    public MTFPAchievement(Activity _activity, GoogleApiClient _apiClient) {
        // The activity launches the achievement screen, and the client is passed to every
        // Games.Achievements call.
        activity = _activity;
        apiClient = _apiClient;
    }

    // コールバックに渡すイベント
    private static final int EVENT_ERROR = 1;
    private static final int EVENT_ACHIEVEMENT = 2;
    private static final int EVENT_RELOAD = 3;
    private static final int EVENT_LOCKSTATE = 4;

    /**
     * アチーブメント連携クラスのクリーンアップ
     */
    public void CleanUp() {
        // Only sets cleanedUp. Callbacks already registered still send their events when results
        // arrive.
        cleanedUp = true;
    }

    /** ステートです */
    private final int STATE_INITIAL = 0;
    private final int STATE_LOADING = 1;
    private final int STATE_LOADED = 2;
    private final int STATE_UPDATING = 3;
    private final int STATE_FAILED = 4;

    /** クリーンアップが行われたかのフラグです */
    private boolean cleanedUp = false;

    // アチーブメント取得の状態をノーティファイするようにしたフラグ
    /** リロードリクエストがあるかのフラグです */
    private boolean reloadPending = false;

    /** アチーブメントのキャッシュがされている場合はtrue */
    private boolean achievementsCached = false;

    /** Activityです */
    private Activity activity = null;

    /** GoogleApiClientです */
    private GoogleApiClient apiClient = null;

    /** AchievementのID */
    private String targetAchievementID = null;

    /**
     * One cached achievement: its id, and the state from the last load that listed it.
     */
    final class AchievementEntry {
        String achievementId;
        int state;
    }

    /**
     * Raw list of AchievementEntry objects, cast on each access. It stays null until a successful
     * load returns at least one achievement.
     */
    ArrayList achievementEntries = null;

    /**
     * アチーブメントの取得に使用します
     *
     * @param achievementID
     */
    public int getAchievement(String achievementID) {
        // Passed as the load's force-reload argument; false lets the Games library answer from its
        // local data, while loadAchievement passes true.
        boolean flag = false;

        // Read only when the result arrives. A second call before then replaces the target, and
        // both results report against the newer id.
        targetAchievementID = achievementID;
        reloadPending = false;
        Games.Achievements.load(apiClient, flag).setResultCallback(new ResultCallback() {
            @Override
            public final void onResult(Result result) {
                Achievements.LoadAchievementsResult acRes = (Achievements.LoadAchievementsResult) result;
                onAchievementsLoaded(acRes);
            }
            private void onAchievementsResult(Achievements.LoadAchievementsResult res) {
                onAchievementsLoaded(res);
            }
        });
        // Always returns 0 at once; the answer arrives only as an EVENT_LOCKSTATE or EVENT_ERROR
        // event.
        return 0;
    }

    /**
     * アチーブメントの再ロードを要求します
     */
    public int loadAchievement() {
        boolean flag = true;
        Games.Achievements.load(apiClient, flag).setResultCallback(new ResultCallback() {
            @Override
            public final void onResult(Result result) {
                Achievements.LoadAchievementsResult acRes = (Achievements.LoadAchievementsResult) result;
                onAchievementsLoaded(acRes);
            }
            private void onAchievementsResult(Achievements.LoadAchievementsResult res) {
                onAchievementsLoaded(res);
            }
        });
        // Stays true after this load, so later loads keep reporting EVENT_RELOAD until
        // getAchievement clears it. A getAchievement issued before this result arrives also turns
        // the result into a lock-state report.
        reloadPending = true;
        return 0;
    }

    /**
     * アチーブメントをアンロックします
     *
     * @param achievementID
     */
    public int unlockAchievement(String achievementID) {
        // Sends the unlock and reports only the status code through onAchievementUpdated.
        Games.Achievements.unlockImmediate(apiClient, achievementID).setResultCallback(new ResultCallback() {
            @Override
            public final void onResult(Result result) {
                Achievements.UpdateAchievementResult acRes = (Achievements.UpdateAchievementResult) result;
                int statusCode = acRes.getStatus().getStatusCode();
                lastStatusCode = statusCode;
                onAchievementUpdated(lastStatusCode);
            }
            private void onUpdateResult(Achievements.UpdateAchievementResult res) {
                int statusCode = res.getStatus().getStatusCode();
                lastStatusCode = statusCode;
                onAchievementUpdated(lastStatusCode);
            }
        });
        return 0;
    }


    private int lastStatusCode;


    /**
     * アチーブメントの一覧を表示します
     */
    public void showAchievement() {
        Intent regularIntent = Games.Achievements.getAchievementsIntent(apiClient);

        // The screen's result returns to the activity's onActivityResult under this request code.
        int requestCode = MTFPJNI.REQUEST_ACHIEVEMENTS;
        activity.startActivityForResult(regularIntent, requestCode);
    }

    /**
     * コールバック・アチーブメント更新の処理
     * @param statusCode
     */
    public void onAchievementUpdated(int statusCode) {
        // STATUS_OK and code 5 both count as success. They are reported as EVENT_ACHIEVEMENT with
        // the code as the second parameter; any other code becomes EVENT_ERROR carrying the code.
        if( statusCode == GamesStatusCodes.STATUS_OK || statusCode == 5 ){
            MTFPEvent ev = new MTFPEvent(EVENT_NAME, 2);
            MTFPEvent.IntegerParameter eventClass = ev.new IntegerParameter(EVENT_ACHIEVEMENT);
            ev.setParameter(0, eventClass);
            MTFPEvent.IntegerParameter statusClass = ev.new IntegerParameter(statusCode);
            ev.setParameter(1, statusClass);
            MTFPJNI.notifyEvent(ev);
        } else {
            notifyError(1, statusCode);
        }
    }

    /**
     * アチーブメント情報ロード後の処理
     * @param result
     */
    public void onAchievementsLoaded(Achievements.LoadAchievementsResult result) {
        AchievementBuffer buffer = result.getAchievements();

        // キャッシュエラーハンドリング
        int statusCode = result.getStatus().getStatusCode();
        // On failure the cache is left as it was, the buffer is released and only an error event
        // is sent, with no reload or lock-state event.
        if( statusCode != GamesStatusCodes.STATUS_OK ){
            buffer.close();
            notifyError(1, statusCode);
            return;
        }
        int n = buffer.getCount();
        // An empty buffer changes nothing. On a first load it leaves achievementsCached false and
        // achievementEntries null, so the next non-empty load builds the list.
        if( n > 0) {
            // The first non-empty load copies the buffer in order, so cache index i matches buffer
            // index i only here.
            if(achievementsCached == false) {
                achievementsCached = true;

                achievementEntries = new ArrayList();

                for(int i=0; i<n; i++) {
                    achievementEntries.add(new AchievementEntry());
                    int state = buffer.get(i).getState();
                    ((AchievementEntry)achievementEntries.get(i)).state=state;
                    String achievementId = buffer.get(i).getAchievementId();
                    ((AchievementEntry)achievementEntries.get(i)).achievementId = new String(achievementId);
                }
            } else {
                // Each loaded achievement is looked up in the whole cached list; one that earlier
                // loads did not list is added to it.
                for(int i=0; i<n; i++) {
                    String achievementId = buffer.get(i).getAchievementId();
                    int j;
                    for(j=0; j<achievementEntries.size(); j++) {
                        if( achievementId.equals(((AchievementEntry)achievementEntries.get(j)).achievementId) ) {
                            int state = buffer.get(i).getState();
                            ((AchievementEntry)achievementEntries.get(j)).state = state;
                            break;
                        }
                    }
                    // j reaches the list size only when no cached id matched, and the new entry is
                    // then appended at exactly index j. For example, with 3 cached entries an
                    // unknown id is stored at index 3.
                    if( j == achievementEntries.size() ) {
                        achievementEntries.add(new AchievementEntry());
                        ((AchievementEntry)achievementEntries.get(j)).achievementId = new String(achievementId);
                        ((AchievementEntry)achievementEntries.get(j)).state = buffer.get(i).getState();
                    }
                }
            }
        }
        // The ids were copied into new String objects above, so the cache keeps no reference into
        // the released buffer.
        buffer.close();

        // どっちのリクエストかで素振り分け
        // reloadPendingがtrueの場合は更新用
        if( reloadPending == false ) {
            // Reports true only when targetAchievementID is found with STATE_UNLOCKED. An id that
            // is absent or not unlocked, or a null target, gives false.
            boolean lockState = false;
            // Reads the whole cached list; before any non-empty load there is none, and lockState
            // stays false.
            for(int i=0; achievementEntries != null && i<achievementEntries.size(); i++) {
                if( ((AchievementEntry)achievementEntries.get(i)).achievementId.equals(targetAchievementID) == true){
                    if( ((AchievementEntry)achievementEntries.get(i)).state == Achievement.STATE_UNLOCKED) {
                        lockState=true;
                    }
                    break;
                }
            }
            if( statusCode == GamesStatusCodes.STATUS_OK) {
                MTFPEvent ev = new MTFPEvent(EVENT_NAME, 2);
                MTFPEvent.IntegerParameter eventClass = ev.new IntegerParameter(EVENT_LOCKSTATE);
                ev.setParameter(0, eventClass);
                MTFPEvent.BooleanParameter booleanClass = ev.new BooleanParameter(lockState);
                ev.setParameter(1, booleanClass);
                MTFPJNI.notifyEvent(ev);
            }else {
                notifyError(1, statusCode);
            }
        }else{
            // リロードの場合
            MTFPEvent ev = new MTFPEvent(EVENT_NAME, 1);
            MTFPEvent.IntegerParameter eventClass = ev.new IntegerParameter(EVENT_RELOAD);
            ev.setParameter(0, eventClass);
            MTFPJNI.notifyEvent(ev);
        }
    }

    //-------------------------------------------------------------------------
    //
    //  Methods: Notification
    //
    //-------------------------------------------------------------------------

    private static void notifyError(int _inst, int errorNo) {
        // Builds a two-parameter event: EVENT_ERROR, then errorNo. The first argument is not put
        // into the event.
        MTFPEvent ev = new MTFPEvent(EVENT_NAME, 2);
        MTFPEvent.IntegerParameter codeClass = ev.new IntegerParameter(EVENT_ERROR);
        ev.setParameter(0, codeClass);
        MTFPEvent.IntegerParameter errorClass = ev.new IntegerParameter(errorNo);
        ev.setParameter(1, errorClass);
        MTFPJNI.notifyEvent(ev);
    }

    /**
     * ネイティブ側にリロードをノーティファイする
     */
    private static void notifyReloadRequested(int _inst){
        // Same one-parameter EVENT_RELOAD event that onAchievementsLoaded builds inline.
        MTFPEvent ev = new MTFPEvent(EVENT_NAME, 1);
        MTFPEvent.IntegerParameter eventClass = ev.new IntegerParameter(EVENT_RELOAD);
        ev.setParameter(0, eventClass);
        MTFPJNI.notifyEvent(ev);
    }

    /**
     * アチーブメント更新をノーティファイする
     */
    private static void notifyAchievementUpdated(int _inst, int statusCode){
        // Same shape as the success event in onAchievementUpdated: EVENT_ACHIEVEMENT, then the
        // status code.
        MTFPEvent ev = new MTFPEvent(EVENT_NAME, 2);
        MTFPEvent.IntegerParameter eventClass = ev.new IntegerParameter(EVENT_ACHIEVEMENT);
        ev.setParameter(0, eventClass);
        MTFPEvent.IntegerParameter statusClass = ev.new IntegerParameter(statusCode);
        ev.setParameter(1, statusClass);
        MTFPJNI.notifyEvent(ev);
    }


    /** アチーブメングの状態を通知する match-on-achievementIdからロックの状態をnotifyする
     * notifyUnlockedState
     */
    private static void notifyUnlockedState(int _inst, boolean unlocked){
        // Same shape as the lock-state event in onAchievementsLoaded: EVENT_LOCKSTATE, then the
        // boolean.
        MTFPEvent ev = new MTFPEvent(EVENT_NAME, 2);
        MTFPEvent.IntegerParameter eventClass = ev.new IntegerParameter(EVENT_LOCKSTATE);
        ev.setParameter(0, eventClass);
        MTFPEvent.BooleanParameter booleanClass = ev.new BooleanParameter(unlocked);
        ev.setParameter(1, booleanClass);
        MTFPJNI.notifyEvent(ev);
    }
}

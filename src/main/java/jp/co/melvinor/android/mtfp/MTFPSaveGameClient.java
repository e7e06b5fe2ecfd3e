/*
 * Reads and writes numbered save slots through the Play Games snapshots API and reports the
 * outcome through polled getters instead of callbacks. The public read, write and resolve methods
 * first pass checkReady, then set mState to a busy value and start an asynchronous task chain. The
 * listeners of that chain later store a status code and any conflict data, and put mState back to
 * idle. Callers poll isWaiting, getStatusCode, isConflict and isResolveConflictFailed. A conflict
 * keeps both snapshots and their bytes, so setUseServerVersion followed by resolveConflict can
 * choose one. The dialog helpers also post to the UI thread and record dismissal and selection in
 * flags for polling, and they take their text as UTF-8 ByteBuffers.
 */
package jp.co.melvinor.android.mtfp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SaveGameClient.
 * <p>
 * GooglePlayへのセーブゲームの書き込み、読み込みを担当するクラス
 */
public class MTFPSaveGameClient {
    /**
     * Log tag passed to Logger in the read and conflict-copy paths.
     */
    public static final String TAG = "MTFPSaveGameClient";

    /**
     * Request code given to startActivityForResult when showSavedGamesUI launches the picker.
     */
    private static final int REQUEST_SAVED_GAMES = 9009;
    // コンフリクト発生時のステータスコード
    private static final int STATUS_CONFLICT = 100001;
    // データ読み書き中を示すステータス
    private static final int STATE_IDLE = 0;
    /**
     * Busy states. Any value other than STATE_IDLE makes isWaiting false, so checkReady refuses
     * new work with status 8 until a listener sets idle again.
     */
    private static final int STATE_READING = 1;
    private static final int STATE_WRITING = 3;
    private static final int STATE_RESOLVING = 4;
    /**
     * Retries allowed after the first resolve attempt, so resolution gives up after four attempts
     * in total.
     */
    private static final int MAX_CONFLICT_RETRIES = 3;

    private boolean mIsEnabled = false;
    /**
     * Gates every show and dismiss of the shared progress dialog across read, write and failure
     * handling.
     */
    private boolean progressEnabled = true;
    /**
     * Shown when a write starts. commitMessage replaces it once the snapshot is open and the
     * commit begins.
     */
    private String updateMessage = "Now update...";
    private String commitMessage = "Now committing...";
    private String loadMessage = "Now Loading...";
    /**
     * Source of the SnapshotsClient for every call and of the sign-in check used by isConnected.
     */
    private MTFPGoogleSignIn signIn;

    private Activity activity;

    private int mState; // 読み書き時の状態
    private boolean mIsConflict; // セーブゲームデータにコンフリクトが発生したか
    private boolean mIsSuccess; // セーブゲーム読み書きが成功したか
    private boolean mIsResolveConflictFailed; // セーブゲームデータのコンフリクト解消が失敗したか
    /**
     * saveConflictData resets this to false on each new conflict, so setUseServerVersion only
     * takes effect if it is called after the conflict has been reported.
     */
    private boolean mUseServerVersion; // true: サーバーのデータを使う, false: 端末のデータを使う
    private boolean mIsPendingWrite;

    /**
     * Stays -1 until getMaxDataSize first runs and overwrites it.
     */
    private int maxDataSize;
    /**
     * Conflict ID handed to resolveConflict. It is null whenever no conflict is stored.
     */
    private String mConflictID;
    /**
     * Last result: 0 on success, STATUS_CONFLICT, an ApiException code from handleFailure, 4 or 8
     * from checkReady, or the fixed codes 26570 and 26573 set by the read and write paths.
     */
    private int mStatusCode;

    /**
     * Server-side bytes of the last conflict, held in a direct native-order buffer. It is null
     * when there is no conflict or when reading that side failed.
     */
    private ByteBuffer mServerData;
    /**
     * Holds the slot's bytes after a successful read, or the local side of a conflict.
     */
    private ByteBuffer mLocalData;
    /**
     * Both sides of the current conflict. resolveConflictAndCommit keeps one and discards the
     * other. resetConflictState does not clear these two fields.
     */
    private Snapshot mServerSnapshot;
    private Snapshot mLocalSnapshot;
    /**
     * Built lazily on the UI thread and reused for every progress message.
     */
    private AlertDialog progressDialog;

    /**
     * Set false when the confirm dialog is posted and true by either button. mConfirmedResult then
     * tells which button was pressed (true for positive).
     */
    private boolean mIsDissmissedConfirmDialog;
    private boolean mConfirmedResult;

    /**
     * Set false when the info dialog is posted and true by its button.
     */
    private boolean mIsDissmissedInfoDialog;

    /**
     * mListViewSelectedNum is -1 until a row is tapped, then holds the last tapped position.
     */
    private boolean mIsDissmissedListViewDialog;
    private int mListViewSelectedNum;

    /**
     * mSelectedNum is -1 until a choice is tapped. mIsDissmissedSelectDialog turns true on the
     * positive button.
     */
    private boolean mIsDissmissedSelectDialog;
    private int mSelectedNum;

    /**
     * コンストラクタ.
     * @param activity アプリのActivity
     * @param helper GooglePlayHelper
     */
    public MTFPSaveGameClient(Activity activity, GameHelper helper) {
        // The sign-in object is taken from the helper once and used for every later snapshot call.
        signIn = helper.getSignIn();
        this.activity = activity;

        // Starts idle with no conflict and no failed resolve.
        mState = STATE_IDLE;
        mIsConflict = false;
        mIsSuccess = false;
        mIsResolveConflictFailed = false;
        mUseServerVersion = false;
        mIsPendingWrite = false;
        maxDataSize = -1;
    }

    /**
     * スナップショットファイルの読み込みまたは作成.
     * @param which index (slot number etc...)
     * @param createIfNotFound true: if the file does not exist, create a new one.
     * @return スナップショットオブジェクトのタスク
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> loadSnapshot(int which, boolean createIfNotFound) {
        // For example, which = 2 opens the file named "Snapshot-2".
        final String name = snapshotName(which);

        // Open runs once the wait task completes, whether it succeeded or failed, because then()
        // does not check it. A failure of either step records any ApiException code, returns to
        // idle and dismisses progress. The returned task fails if the open fails.
        return SnapshotCoordinator.getInstance().waitForClosed(name)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        handleFailure(e, true, STATE_IDLE);
                    }
                })
                .continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                    @Override
                    public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(@NonNull Task<Result> task) {
                        return SnapshotCoordinator.getInstance().open(signIn.getSnapshotsClient(), name, createIfNotFound)
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        handleFailure(e, true, STATE_IDLE);
                                    }
                                });
                    }
                });
    }

    /**
     * スナップショットにセーブデータを書き込んでコミットする.
     * @param snapshot スナップショット(端末ファイル)
     * @param data バイトバッファとして保存したセーブデータのバッファ
     * @return 書き込み完了を知らせるタスク
     */
    private Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot, Object data) {
        // data must be a ByteBuffer. toByteArray turns it into the bytes written before the
        // commit.
        snapshot.getSnapshotContents().writeBytes(toByteArray((ByteBuffer)data));

        // Create the change operation
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .build();

        // Commit the operation
        return SnapshotCoordinator.getInstance().commitAndClose(signIn.getSnapshotsClient(), snapshot, metadataChange);
    }

    /**
     * Read and write of the same which value address the same file, for example 0 maps to
     * "Snapshot-0".
     */
    private String snapshotName(int which) {
        return "Snapshot-" + String.valueOf(which);
    }

    /**
     * コンフリクトの状態を初期化.
     */
    private void resetConflictState() {
        // Only the flag, the copied bytes and the ID are cleared. The two stored snapshots stay as
        // they are.
        mIsConflict = false;
        mLocalData = null;
        mServerData = null;
        mConflictID = null;
    }

    /**
     * コンフリクトを解消し、採用したスナップショットで確定する.
     * @param which index (slot number etc...)
     * @param retryCount コンフリクト解消リトライ回数
     */
    private void resolveConflictAndCommit(final int which, final int retryCount) {
        // After this block localSnapshot is the one kept and serverSnapshot the one discarded.
        // With mUseServerVersion true they are swapped, so the server's copy is kept.
        Snapshot localSnapshot = mLocalSnapshot;
        Snapshot serverSnapshot = mServerSnapshot;
        if (mUseServerVersion) {
            Snapshot temp = localSnapshot;
            localSnapshot = serverSnapshot;
            serverSnapshot = temp;
        }

        // 採用しない方のスナップショットを破棄
        SnapshotCoordinator.getInstance().discardAndClose(signIn.getSnapshotsClient(), serverSnapshot)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        handleError(e);
                    }
                });

        // Captured so that a failed resolve can still close the snapshot it tried to keep.
        final Snapshot local = localSnapshot;
        // Resolves against the ID stored by saveConflictData using the chosen snapshot.
        SnapshotCoordinator.getInstance().resolveConflict(signIn.getSnapshotsClient(), mConflictID, localSnapshot)
                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        // On failure the state goes idle and the conflict is cleared, but
                        // mIsResolveConflictFailed stays true from resolveConflict.
                        if (!task.isSuccessful()) {
                            setState(STATE_IDLE);
                            resetConflictState();
                            handleError(task.getException());
                            // 解消に失敗したスナップショットを破棄
                            SnapshotCoordinator.getInstance().discardAndClose(signIn.getSnapshotsClient(), local)
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            handleError(e);
                                        }
                                    });
                        } else {
                            // A new conflict replaces the stored snapshots, data and ID and resets
                            // mUseServerVersion to false, then resolution runs again with one
                            // fewer retry; with none left it ends idle, still marked failed.
                            if (task.getResult().isConflict()) {
                                // Conflict is STILL happening. Should retry.
                                saveConflictData(task.getResult());

                                // Starting from 3, attempts run with counts 3, 2, 1 and 0. A
                                // conflict reported on the count-0 attempt ends the loop here.
                                if (retryCount > 0) {
                                    resolveConflictAndCommit(which, retryCount - 1);
                                } else {
                                    // リトライを使い切ったので失敗として終える
                                    setState(STATE_IDLE);
                                }
                            } else {
                                // This is the only place that clears the failure flag
                                // resolveConflict set to true.
                                mIsResolveConflictFailed = false;
                                setState(STATE_IDLE);
                                resetConflictState();
                                // 解消後のスナップショットを閉じる
                                SnapshotCoordinator.getInstance().discardAndClose(signIn.getSnapshotsClient(), task.getResult().getData())
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                handleError(e);
                                            }
                                        });
                            }
                        }
                    }
                });
    }

    /**
     * The API's snapshot becomes the server side and the conflicting snapshot the local side. Each
     * side's bytes are then copied into its own direct buffer in native byte order.
     */
    private void saveConflictData(SnapshotsClient.DataOrConflict<Snapshot> data) {
        // A result without a conflict leaves every field unchanged.
        if (!data.isConflict()) {
            return;
        }

        // Clears the previous conflict's bytes and ID before the new ones are stored.
        resetConflictState();

        mIsConflict = true;
        // Each new conflict defaults to keeping the local version.
        mUseServerVersion = false;
        SnapshotsClient.SnapshotConflict conflict = data.getConflict();
        mServerSnapshot = conflict.getSnapshot();
        mLocalSnapshot = conflict.getConflictingSnapshot();
        mConflictID = conflict.getConflictId();

        // The two sides are read in separate try blocks, so a failure on one side still keeps the
        // other. The failed side's buffer stays null.
        try {
            byte [] us = mLocalSnapshot.getSnapshotContents().readFully();
            if (us != null) {
                mLocalData = ByteBuffer.allocateDirect(us.length);
                mLocalData.order(ByteOrder.nativeOrder());
                mLocalData.put(us);
            }
        } catch (IOException e) {
            Logger.error(TAG, "saveConflictData : save local data failed when conflict occurs!");
        }
        try {
            byte [] us = mServerSnapshot.getSnapshotContents().readFully();
            if (us != null) {
                mServerData = ByteBuffer.allocateDirect(us.length);
                mServerData.order(ByteOrder.nativeOrder());
                mServerData.put(us);
            }
        } catch (IOException e) {
            Logger.error(TAG, "saveConflictData : save server data failed when conflict occurs!");
        }
    }

    // Should be called whenever one of the snapshot-loading tasks fails.
    private void handleError(Exception e) {
        // Passing -2 leaves mState unchanged and passing false keeps the progress dialog open.
        // Only the status code changes, and only when the error is an ApiException.
        handleFailure(e, false, -2);
    }

    /**
     * flag chooses whether the progress dialog is dismissed. state is applied only when above -2.
     * An error that is not an ApiException leaves mStatusCode as it was.
     */
    private void handleFailure(Exception e, boolean flag, int state) {
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException)e;
            setStatusCode(apiException.getStatusCode());
        }

        if (state > -2) {
            setState(state);
        }

        if (progressEnabled && flag) {
            dissmissProgressDialog();
        }
    }

    /**
     * ByteBufferの内容をバイト配列として取り出す.
     * @return バイト配列としてのセーブデータ
     */
    private byte[] toByteArray(ByteBuffer data) {
        // A buffer with a backing array returns that array itself. Any other buffer is read into a
        // new array of its capacity, starting at its current position.
        byte[] array;
        if (data.hasArray()) {
            array = data.array();
        } else {
            array = new byte[data.capacity()];
            data.get(array);
        }
        return array;
    }

    private int getState() {
        return mState;
    }

    private String readString(ByteBuffer data) {
        // Decodes the buffer's bytes as UTF-8. Every dialog argument passes through here.
        return new String(toByteArray(data), Charset.forName("UTF-8"));
    }

    // 書き込み、読み込み、停止中の取得と設定
    private void setState(int state) {
        mState = state;
    }

    public int getMaxDataSize() {
        // Fixed at 3 × 1024 × 1024 = 3,145,728 bytes. Since isConnected calls this method, its >=
        // 0 test holds once the method has run, and the result rests on the sign-in check.
        maxDataSize = 1024 * 1024 * 3;
        return maxDataSize;
    }
    private void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }
    public int getStatusCode() {
        return mStatusCode;
    }
    public boolean isConflict() {
        return mIsConflict;
    }
    public boolean isConnected() {
        return (signIn.isSignedIn2() && (getMaxDataSize() >= 0)) ? true : false;
    }
    public boolean isResolveConflictFailed() {
        return mIsResolveConflictFailed;
    }
    public boolean isSuccess() {
        return mIsSuccess;
    }
    public boolean isWaiting() {
        // True only in STATE_IDLE. Any busy state makes it false.
        return (getState() == STATE_IDLE);
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    private boolean checkReady() {
        int statusCode;

        // Sign-in is checked first, so a client that is both signed out and busy reports 4, not 8.
        if (!isConnected()) {
            statusCode = 4;
        } else if (!isWaiting()) {
            statusCode = 8;
        } else {
            return true;
        }
        mStatusCode = statusCode;

        return false;
    }

    private void dissmissProgressDialog() {
        // Posted to the UI thread. It does nothing if no progress dialog has ever been built.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    // 確認ダイアログを表示します.
    private void showConfirmDialog(Object message2, Object title2, Object positiveButton, Object negativeButton) {
        // All four arguments must be ByteBuffers holding UTF-8 text. They are decoded on the
        // calling thread before the dialog is posted.
        final String title = readString((ByteBuffer)title2);
        final String message = readString((ByteBuffer)message2);
        final String positiveButtonText = readString((ByteBuffer)positiveButton);
        final String negativeButtonText = readString((ByteBuffer)negativeButton);
        // Reset before posting, so a poller does not read the previous dialog's answer as this
        // one's.
        mIsDissmissedConfirmDialog = false;
        activity.runOnUiThread(new Runnable() {

            public void run() {

                // アラートダイアログを生成
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                // Not cancelable, so only one of the two buttons can close it, and both set the
                // flags.
                builder.setCancelable(false);
                builder.setTitle(title);
                builder.setMessage(message);

                // YES
                builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedConfirmDialog = true;
                        mConfirmedResult = true;
                    }
                });
                // NO
                builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedConfirmDialog = true;
                        mConfirmedResult = false;
                    }
                });

                // 表示
                builder.create().show();
            }
        });
    }

    // Informationのみのダイアログを表示します.
    private void showInfoDialog(Object message2, Object title2, Object positiveButton) {
        final String title = readString((ByteBuffer)title2);
        final String message = readString((ByteBuffer)message2);
        final String positiveButtonText = readString((ByteBuffer)positiveButton);

        // Reset before posting so that polling waits for this dialog's button.
        mIsDissmissedInfoDialog = false;
        activity.runOnUiThread(new Runnable() {

            public void run() {

                // アラートダイアログを生成
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(title);
                builder.setMessage(message);

                // YES
                builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedInfoDialog = true;
                    }
                });

                // 表示
                builder.create().show();
            }
        });
    }

    // ListViewのダイアログを表示および選択された項目を返します
    private void showListViewDialog(Object title2, Object positiveButton, Object[] items2, Object[] subitems2) {
        final String title = readString((ByteBuffer)title2);
        final String positiveButtonText = readString((ByteBuffer)positiveButton);

        // items and subitems are paired by index, so subitems needs at least as many entries as
        // items.
        ByteBuffer [] items = (ByteBuffer [])items2;
        ByteBuffer [] subitems = (ByteBuffer [])subitems2;

        List<Map<String, String>> dialogListItme = new ArrayList<Map<String, String>>();
        for (int i = 0; i < items.length; i++) {
            HashMap<String, String> item = new HashMap<String, String>();

            item.put("item", readString(items[i]));
            item.put("subitem", readString(subitems[i]));
            dialogListItme.add(item);
        }

        // simple_list_item_2 shows the "item" key in text1 and the "subitem" key in text2.
        SimpleAdapter adapter = new SimpleAdapter(
                activity,
                dialogListItme,
                android.R.layout.simple_list_item_2, new String[] { "item", "subitem" },
                new int[] { android.R.id.text1, android.R.id.text2 }
        );
        final ListView listView = new ListView(activity);

        TypedValue typedValue = new TypedValue();
        // The theme's activated-highlight color is used both as the list selector and as the
        // background of the selected row.
        activity.getTheme().resolveAttribute(android.R.attr.colorActivatedHighlight, typedValue, true);
        final int overrayColor = activity.getResources().getColor(typedValue.resourceId);
        listView.setSelector(new PaintDrawable(overrayColor));
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String message = "onItemClick: position = " + String.valueOf(position);
                mListViewSelectedNum = position;
            }
        });

        mIsDissmissedListViewDialog = false;
        // Stays -1 until a row is tapped. The positive button only marks the dialog closed, so a
        // poller reads -1 when nothing was picked.
        mListViewSelectedNum = -1;
        activity.runOnUiThread(new Runnable() {

            public void run() {

                // アラートダイアログを生成
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Not cancelable, so the positive button is the only way to set the dismissed
                // flag.
                builder.setCancelable(false);
                builder.setTitle(title);
                builder.setView(listView);

                // Positive
                builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedListViewDialog = true;
                    }
                });
                // 表示
                builder.create().show();

                listView.setSelection(mListViewSelectedNum);
                View selectedView = listView.getSelectedView();
                if (selectedView != null) {
                    selectedView.setBackgroundColor(overrayColor);
                }
            }
        });
    }
    // プログレスダイアログを表示します
    private void showProgressDialog(final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Built once and reused. Later calls only replace the message, which is how
                // writeSavedGames switches to commitMessage.
                if (progressDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    progressDialog = builder.create();
                }
                progressDialog.setMessage(message);
                // Not cancelable, so the dialog stays until dissmissProgressDialog runs.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    private void showProgressDialogBinding(Object message) {
        // message must be a ByteBuffer holding UTF-8 text.
        showProgressDialog(readString((ByteBuffer)message));
    }

    // 選択ダイアログを表示し選択された項目を返します
    private void showSelectDialog(Object title2, Object positiveButton, Object[] items2) {
        final String title = readString((ByteBuffer)title2);
        final String positiveButtonText = readString((ByteBuffer)positiveButton);

        ByteBuffer [] items = (ByteBuffer [])items2;
        // Each item buffer is decoded in order into a plain string array for setSingleChoiceItems.
        String [] items3 = new String[items.length];
        int i = 0;
        for (ByteBuffer xit : items) {
            String str = readString(xit);
            items3[i++] = str;
        }
        final String [] items4 = items3;

        mIsDissmissedSelectDialog = false;
        // Stays -1 until a choice is tapped, so a poller can tell when the dialog closed with
        // nothing chosen.
        mSelectedNum = -1;
        activity.runOnUiThread(new Runnable() {

            public void run() {

                // アラートダイアログを生成
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(false);
                builder.setTitle(title);

                // The initial -1 leaves every item unchecked. Each tap overwrites mSelectedNum
                // with the tapped index.
                builder.setSingleChoiceItems(items4, -1, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedNum = which;
                    }
                });

                // Positive
                builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedSelectDialog = true;
                    }
                });
                // 表示
                builder.create().show();
            }
        });
    }

    /**
     * セーブゲームデータの読み込み.
     * @param which index (slot number etc...)
     * @return 処理を開始できたか
     */
    public boolean readSavedGames(int which) {
        // Nothing starts when checkReady fails. mStatusCode then holds 4 or 8.
        if (!checkReady()) {
            return false;
        }
        // The previous conflict is cleared before the load, so isConflict reflects only this read.
        setState(STATE_READING);
        resetConflictState();

        if (progressEnabled) {
            showProgressDialog(loadMessage);
        }

        // Only a success listener is attached here. Failures are handled by loadSnapshot's own
        // listeners, which set idle and dismiss progress.
        loadSnapshot(which, false)
                .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> result) {
                        Snapshot snapshot = null;
                        if (!result.isConflict()) {
                            snapshot = result.getData();
                        }
                        // On a conflict nothing is read. The status becomes STATUS_CONFLICT and
                        // both sides are copied for resolution.
                        if (result.isConflict()) {
                            // データをコンフリクトに保存
                            setStatusCode(STATUS_CONFLICT);
                            saveConflictData(result);
                        } else if (snapshot != null) {
                            // スナップショットをバイトバッファ化し、セーブゲームデータをバイトバッファに保存
                            try {
                                byte[] us = snapshot.getSnapshotContents().readFully();
                                // Empty, missing or unreadable contents give status 26570, as does
                                // a null snapshot.
                                if (us != null && us.length > 0) {
                                    mLocalData = ByteBuffer.allocateDirect(us.length);
                                    mLocalData.order(ByteOrder.nativeOrder());
                                    mLocalData.put(us);
                                    setStatusCode(0);
                                } else {
                                    setStatusCode(26570);
                                }
                            } catch (IOException e) {
                                Logger.error(TAG, "Exception reading snapshot when loading: " + e.getMessage());
                                setStatusCode(26570);
                            }

                            // Reading does not change the slot, so the snapshot is discarded
                            // instead of committed. A failed close records its error code, goes
                            // idle and dismisses progress.
                            SnapshotsClient snapshotsClient = signIn.getSnapshotsClient();
                            // 読み込み後はスナップショットを破棄して閉じる
                            SnapshotCoordinator.getInstance().discardAndClose(snapshotsClient, snapshot).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    handleFailure(e, true, STATE_IDLE);
                                }
                            });
                        } else {
                            setStatusCode(26570);
                        }
                        // Idle is set in every branch, without waiting for the asynchronous close
                        // above to finish.
                        setState(STATE_IDLE);

                        if (progressEnabled) {
                            dissmissProgressDialog();
                        }

                    }
                });
        return true;
    }

    /**
     * セーブゲームコンフリクトの解消.
     * @param which index (slot number etc...)
     * @param versionType 使用していない
     * @return 処理を開始できたか
     */
    public boolean resolveConflict(final int which, final boolean versionType) {
        if (!checkReady()) {
            return false;
        }

        setState(STATE_RESOLVING);
        // Treated as failed until a resolve completes without a new conflict.
        mIsResolveConflictFailed = true;

        // Works from the snapshots and ID stored by the last reported conflict, so it belongs
        // after isConflict has returned true.
        resolveConflictAndCommit(which, MAX_CONFLICT_RETRIES);
        return true;
    }

    public void setUseServerVersion(boolean useServerVersion) {
        mUseServerVersion = useServerVersion;
    }

    public void showSavedGamesUI() {
        // Opens the Play Games picker titled "Saved Games" with the add and delete buttons enabled
        // and no limit on how many snapshots are listed (-1). No checkReady runs, and a failure
        // only records the status code.
        signIn.getSnapshotsClient().getSelectSnapshotIntent("Saved Games", true, true, -1)
            .addOnCompleteListener(new OnCompleteListener<Intent>() {
                @Override
                public void onComplete(@NonNull Task<Intent> task) {
                    if (task.isSuccessful()) {
                        activity.startActivityForResult(task.getResult(), REQUEST_SAVED_GAMES);
                    } else {
                        handleError(task.getException());
                    }
                }
            });
    }

    /**
     * セーブゲームデータの書き込み.
     * @param which index (slot number etc...)
     * @param data バイトバッファとして保存したセーブデータのバッファ
     * @return 処理を開始できたか
     */
    public boolean writeSavedGames(final int which, final Object data) {
        // Nothing starts when checkReady fails. mStatusCode then holds 4 or 8.
        if (!checkReady()) {
            return false;
        }

        setState(STATE_WRITING);
        resetConflictState();

        if (progressEnabled) {
            showProgressDialog(updateMessage);
        }

        // createIfNotFound is true, so writing to an unused slot creates its file.
        loadSnapshot(which, true)
                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        // A failed open ends with status 26573. loadSnapshot's failure listener
                        // has also gone idle and dismissed progress.
                        if (!task.isSuccessful()) {
                            if (progressEnabled) {
                                dissmissProgressDialog();
                            }

                            setStatusCode(26573);
                        } else {
                            SnapshotsClient.DataOrConflict<Snapshot> rs = task.getResult();
                            if (rs != null) {
                                // The data is not written. The conflict is stored and left for
                                // setUseServerVersion and resolveConflict.
                                if (rs.isConflict()) {
                                    saveConflictData(rs);

                                    if (progressEnabled) {
                                        dissmissProgressDialog();
                                    }

                                    setState(STATE_IDLE);
                                    setStatusCode(STATUS_CONFLICT);

                                    return;
                                } else if (rs.getData() != null) {
                                    if (progressEnabled) {
                                        // Swaps the progress text to commitMessage on the same
                                        // dialog.
                                        showProgressDialog(commitMessage);
                                    }

                                    writeSnapshot(rs.getData(), data)
                                            .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                                @Override
                                                public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                                                    // 0 is set before success is checked; on failure
                                                    // 26573 is set, and handleFailure then sets the
                                                    // ApiException code if there is one.
                                                    setStatusCode(0);
                                                    setState(STATE_IDLE);

                                                    if (progressEnabled) {
                                                        dissmissProgressDialog();
                                                    }

                                                    if (task.isSuccessful()) {
                                                        Logger.info(TAG, "Snapshot saved!");
                                                    } else {
                                                        setStatusCode(26573);
                                                        handleFailure(task.getException(), true, STATE_IDLE);
                                                    }
                                                }
                                            }
                                    );
                                    // Returns here so that the idle state at the end of this
                                    // method is not set before the commit finishes.
                                    return;
                                }

                                if (progressEnabled) {
                                    dissmissProgressDialog();
                                }

                                // The open succeeded but produced no snapshot, so status 26570 is
                                // set and nothing is written.
                                setStatusCode(26570);
                            } else {
                                if (progressEnabled) {
                                    dissmissProgressDialog();
                                }

                                setStatusCode(26573);
                            }
                        }

                        // Reached only on the failure and no-data paths. The commit and conflict
                        // paths set idle themselves.
                        setState(STATE_IDLE);
                    }
                });
        return true;
    }
}

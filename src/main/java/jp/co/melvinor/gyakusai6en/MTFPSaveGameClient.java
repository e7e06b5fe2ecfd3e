/*
 * Wraps Google Play Games saved-game snapshots on numbered slots for a host that polls, and adds
 * modal dialogs that report their results through fields. readSavedGames and writeSavedGames start
 * asynchronous open and commit calls whose callbacks fill mStatusCode, mIsSuccess and the data
 * buffers, then return mState to idle. A caller starts an operation only while isWaiting() is
 * true, then polls it until it is true again before reading results. Any open that reports a
 * conflict stores both snapshots, their bytes and the conflict id, which resolveConflict then
 * uses. The dialog methods decode ByteBuffer text as UTF-8, build the dialog on the UI thread and
 * set flags that the caller polls.
 */
package jp.co.melvinor.gyakusai6en;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MTFPSaveGameClient {
	private boolean mIsBusy = false;

	public static final String TAG = "MTFPSaveGameClient";

	/**
	 * Request code passed with startActivityForResult; the host activity's onActivityResult must
	 * test for this value to recognise the saved-games screen.
	 */
	private static final int RC_SELECT_SNAPSHOT = 9009;

	private GoogleApiClient mClient;
	private Activity mActivity;

	/**
	 * mState holds one of these values; only STATE_IDLE lets read, write or resolve start, and
	 * isWaiting() reports it.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_READING = 1;
	private static final int STATE_WRITING = 3;
	private static final int STATE_RESOLVING = 4;

	/**
	 * Written by result callbacks and read by a polling thread, so it is volatile; the other
	 * result fields are written before it becomes idle, so a reader that sees idle also sees them.
	 */
	volatile int mState;
	/**
	 * Holds the GamesStatusCodes value of the last finished call, or 1 when a call was refused
	 * because another was still running.
	 */
	int mStatusCode;

	/**
	 * When true, the read and write paths show and dismiss the shared progress dialog around their
	 * calls.
	 */
	boolean mShowProgress = true;

	private static final int MAX_RESOLVE_ATTEMPTS = 3;
	private boolean mIsConflict;
	/**
	 * Set only by handleOpenConflict: the server side comes from getSnapshot() and the local side
	 * from getConflictingSnapshot(); clearConflict leaves these references in place.
	 */
	private Snapshot mLocalSnapshot, mServerSnapshot;
	private String mConflictID;
	/**
	 * Direct buffers in native order; mLocalData also receives a successful read. After put() the
	 * position sits at the end, so a reader must use absolute gets or rewind first.
	 */
	private ByteBuffer mLocalData, mServerData;

	boolean mIsSuccess;
	private boolean mIsResolveConflictFailed;

	/**
	 * Builds the snapshot name from the slot number, e.g. slot 2 gives "Snapshot-2"; the same slot
	 * always maps to the same snapshot.
	 */
	private static String snapshotName (final int slot) {
		return "Snapshot-" + String.valueOf(slot);
	}

	private boolean mUseServerVersion;

	public MTFPSaveGameClient(Activity activity, GoogleApiClient client) {
		mClient = client;
		mActivity = activity;
		mState = STATE_IDLE;
		mIsConflict = false;
		mIsSuccess = false;
		mIsResolveConflictFailed = false;
		mUseServerVersion = false;
	}

	/**
	 * Clears the conflict flag, both buffers and the conflict id, but leaves
	 * mIsResolveConflictFailed and the snapshot references unchanged; read and write call it
	 * first, so an earlier result is dropped.
	 */
	private void clearConflict() {
		mIsConflict = false;
		mLocalData = null;
		mServerData = null;
		mConflictID = null;
	}

	/**
	 * Does nothing unless the status is a snapshot conflict; otherwise it replaces the stored
	 * conflict with the pair and id from this result, so resolveConflict always works on the
	 * newest conflict.
	 */
	private void handleOpenConflict(Snapshots.OpenSnapshotResult openResult) {
		if (openResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
			clearConflict();
			mIsConflict = true;
			mServerSnapshot = openResult.getSnapshot();
			mLocalSnapshot = openResult.getConflictingSnapshot();
			mConflictID = openResult.getConflictId();

			try {
				byte[] buffer = mLocalSnapshot.getSnapshotContents()
						.readFully();
				// A side that cannot be read keeps a null buffer, so the caller must test
				// mLocalData and mServerData for null before use.
				if (buffer != null) {
					mLocalData = ByteBuffer.allocateDirect(buffer.length);
					mLocalData.order(ByteOrder.nativeOrder());
					mLocalData.put(buffer);
				}
			} catch (IOException e) {
				// 読み込めない場合はデータなしのまま
			}

			try {
				byte[] buffer = mServerSnapshot.getSnapshotContents()
						.readFully();
				if (buffer != null) {
					mServerData = ByteBuffer.allocateDirect(buffer.length);
					mServerData.order(ByteOrder.nativeOrder());
					mServerData.put(buffer);
				}
			} catch (IOException e) {
				// 読み込めない場合はデータなしのまま
			}
		}
	}

	/**
	 * Asks the Games API for the largest byte count a single snapshot accepts; it needs a
	 * connected client.
	 */
	public int getMaxDataSize() {
		return Games.Snapshots.getMaxDataSize(mClient);
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public boolean isConflict() {
		return mIsConflict;
	}

	public boolean isConnected() {
		return mClient != null && mClient.isConnected();
	}

	public boolean isResolveConflictFailed() {
		return mIsResolveConflictFailed;
	}

	public boolean isSuccess() {
		return mIsSuccess;
	}

	/**
	 * Returns true when no operation is in progress, i.e. the previous read, write or resolve has
	 * finished and its results can be read.
	 */
	public boolean isWaiting() {
		return mState == STATE_IDLE;
	}

	/**
	 * Returns false without starting anything when disconnected or busy, with mStatusCode telling
	 * which; true only means the read began, and the result arrives later in mStatusCode and
	 * mLocalData.
	 */
	public boolean readSavedGames(final int slot) {
		if (!isConnected()) {
			mStatusCode = GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
			return false;
		}
		if (mState != STATE_IDLE) {
			mStatusCode = 1;
			return false;
		}
		// The state is set before the open call, so a second call made before the callback runs is
		// refused with status 1.
		mState = STATE_READING;

		clearConflict();

		final String fileName = snapshotName(slot);
		// The false argument means a missing snapshot is not created, so reading an empty slot
		// ends with a failure status and mLocalData null.
		PendingResult<Snapshots.OpenSnapshotResult> result = Games.Snapshots.open(mClient, fileName, false);
		if (mShowProgress) {
			showProgressDialog("Now Loading...");
		}

		result.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
			@Override
			public void onResult(Snapshots.OpenSnapshotResult openSnapshotResult) {
				handleOpenResult(openSnapshotResult);
			}

			private void handleOpenResult(Snapshots.OpenSnapshotResult openResult) {
				if (mShowProgress) {
					dissmissProgressDialog();
				}
				// mStatusCode and the data are set before mState returns to idle, so a poller that
				// sees isWaiting() become true reads the status and data of this call.
				mStatusCode = openResult.getStatus().getStatusCode();
				// On a conflict the callback leaves both versions in the conflict fields and
				// isConflict() true; the caller then picks a side and calls resolveConflict.
				if (!openResult.getStatus().isSuccess()) {
					if (openResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
						handleOpenConflict(openResult);
					}
					mState = STATE_IDLE;
					return;
				}
				// Access the snapshot in memory
				try {
					byte[] buffer = openResult.getSnapshot()
							.getSnapshotContents().readFully();
					// readFully may give null; mLocalData then stays null, as clearConflict left
					// it.
					if (buffer != null) {
						mLocalData = ByteBuffer.allocateDirect(buffer.length);
						mLocalData.order(ByteOrder.nativeOrder());
						mLocalData.put(buffer);
					}
				} catch (IOException e) {
					// 読み込めない場合はデータなしのまま
				}
				// 読み込みだけなのでスナップショットは保存せずに閉じる
				Games.Snapshots.discardAndClose(mClient, openResult.getSnapshot());
				mState = STATE_IDLE;
			}
		});
		return true;
	}

	/**
	 * Blocks on await() for each attempt, so it must be called off the UI thread; it relies on the
	 * conflict id and snapshots that a previous read or write stored.
	 */
	public boolean resolveConflict(final int slot, boolean retryWithOtherVersion) {
		if (!isConnected()) {
			mStatusCode = GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
			return false;
		}
		// Refused while busy just as in read and write, so a read or write still pending cannot
		// have its conflict fields changed here.
		if (mState != STATE_IDLE) {
			mStatusCode = 1;
			return false;
		}
		mState = STATE_RESOLVING;

		// Each attempt blocks the calling thread on await(). A new conflict reloads both snapshots
		// and the conflict id through handleOpenConflict(), so the next attempt resolves against
		// the newer pair. After three conflicts in a row, the conflict state is cleared and the
		// failure flag is set. Any other failure ends the attempts with its status code, the
		// conflict kept for another try.
		for (int count = 0; count < MAX_RESOLVE_ATTEMPTS; ++count) {
			// setUseServerVersion chooses which stored snapshot is sent as the resolution; the
			// chosen snapshot is reread each pass because handleOpenConflict may have replaced it.
			if (mUseServerVersion) {
				Snapshots.OpenSnapshotResult result = Games.Snapshots.resolveConflict(
						mClient, mConflictID, mServerSnapshot).await();
				if (result.getStatus().isSuccess()) {
					// Nothing more is written after resolving, so the resolved snapshot is closed
					// without a commit.
					Games.Snapshots.discardAndClose(mClient, result.getSnapshot());
					mState = STATE_IDLE;
					clearConflict();
					mIsResolveConflictFailed = false;
					return true;
				} else if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
					handleOpenConflict(result);
				} else {
					mStatusCode = result.getStatus().getStatusCode();
					mState = STATE_IDLE;
					mIsResolveConflictFailed = true;
					return false;
				}
			} else {
				Snapshots.OpenSnapshotResult result = Games.Snapshots.resolveConflict(
						mClient, mConflictID, mLocalSnapshot).await();
				if (result.getStatus().isSuccess()) {
					Games.Snapshots.discardAndClose(mClient, result.getSnapshot());
					mState = STATE_IDLE;
					clearConflict();
					mIsResolveConflictFailed = false;
					return true;
				} else if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
					handleOpenConflict(result);
				} else {
					mStatusCode = result.getStatus().getStatusCode();
					mState = STATE_IDLE;
					mIsResolveConflictFailed = true;
					return false;
				}
			}
		}

		// Reached only when every attempt hit a new conflict; the conflict state is dropped, so
		// isConflict() becomes false and isResolveConflictFailed() true.
		mState = STATE_IDLE;
		clearConflict();
		mIsResolveConflictFailed = true;
		return false;
	}

	/**
	 * Takes effect on the next resolveConflict call.
	 */
	public void setUseServerVersion(boolean use) {
		mUseServerVersion = use;
	}

	/**
	 * The two true arguments let the user add and delete saved games from that screen; the chosen
	 * result comes back through the activity's onActivityResult.
	 */
	public void showSavedGamesUI() {
		Intent intent = Games.Snapshots.getSelectSnapshotIntent(mClient, "Saved Games", true, true, -1);
		mActivity.startActivityForResult(intent, RC_SELECT_SNAPSHOT);
	}

	/**
	 * dataObject must be a ByteBuffer; its bytes replace the whole slot content. Returns false
	 * when disconnected or busy, otherwise true with the outcome in mIsSuccess and mStatusCode
	 * once isWaiting() is true again.
	 */
	public boolean writeSavedGames(final int slot, final Object dataObject) {
		if (!isConnected()) {
			mStatusCode = GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
			return false;
		}
		if (mState != STATE_IDLE) {
			mStatusCode = 1;
			return false;
		}
		clearConflict();
		mState = STATE_WRITING;

		// Open the saved game using its name.
		final String fileName = snapshotName(slot);
		// The true argument creates the snapshot when the slot does not exist yet.
		PendingResult<Snapshots.OpenSnapshotResult> result = Games.Snapshots.open(mClient, fileName, true);
		if (mShowProgress) {
			showProgressDialog("Now update...");
		}

		// Check the result of the open operation
		result.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
			@Override
			public void onResult(Snapshots.OpenSnapshotResult openSnapshotResult) {
				handleOpenResult(openSnapshotResult);
			}

			private void handleOpenResult(Snapshots.OpenSnapshotResult openResult) {
				mStatusCode = openResult.getStatus().getStatusCode();
				// Set from the open status and only cleared afterward by a failed commit, so a
				// caller sees true only when both open and commit succeeded.
				mIsSuccess = openResult.getStatus().isSuccess();

				if (!mIsSuccess) {
					if (openResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
						handleOpenConflict(openResult);
					}
					if (mShowProgress) {
						dissmissProgressDialog();
					}
					mState = STATE_IDLE;
					return;
				}

				// A failed open ends idle above; here mState stays writing, so isWaiting() stays
				// false until the commit callback runs.
				mState = STATE_WRITING;
				Snapshot snapshot = openResult.getSnapshot();
				// Conversion goes through toByteArray, so a direct buffer must be positioned at
				// zero with its full capacity remaining.
				snapshot.getSnapshotContents().writeBytes(toByteArray((ByteBuffer) dataObject));

				// No metadata change is requested, so description and cover image keep their
				// current values.
				SnapshotMetadataChange change = SnapshotMetadataChange.EMPTY_CHANGE;

				// Commit the operation
				PendingResult<Snapshots.CommitSnapshotResult> result = Games.Snapshots.commitAndClose(mClient, snapshot, change);
				if (mShowProgress) {
					// Reuses the single progress dialog and just changes its message, since
					// showProgressDialog creates it only once.
					showProgressDialog("Now comitting...");
				}
				result.setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>() {
					@Override
					public void onResult(Snapshots.CommitSnapshotResult commitSnapshotResult) {
						handleCommitResult(commitSnapshotResult);
					}

					private void handleCommitResult(Snapshots.CommitSnapshotResult commitResult) {
						if (mShowProgress) {
							dissmissProgressDialog();
						}
						mStatusCode = commitResult.getStatus().getStatusCode();
						if (!commitResult.getStatus().isSuccess()) {
							mIsSuccess = false;
						}
						mState = STATE_IDLE;
					}
				});
			}
		});
		return true;
	}

	/**
	 * 得られた確認ダイアログのキャンセル時の処理用．
	 * キャンセルで true がセットされ，showConfirmDialog() の呼び出しで false がセットされる．
	 * @see showConfirmDialog()
	 */
	private boolean mIsCanceledConfirmDialog;

	/**
	 * 確認ダイアログの実行時，どのボタンが押されたかを示す．
	 * @see showConfirmDialog()
	 */
	private boolean mConfirmedResult;

	/**
	 * 確認ダイアログが閉じられたかどうかを示す．
	 * @see showConfirmDialog()
	 */
	private boolean mIsDissmissedConfirmDialog;

	/**
	 * プログレスダイアログを閉じる処理．実際の処理は UI スレッドで runOnUiThread()．
	 */
	final void dissmissProgressDialog() {
		// Posted to the UI thread because it may be called from result callbacks or other threads;
		// the null check covers a dialog that was never shown.
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * 得られたバイト配列をUTF-8文字列として解釈する．
	 */
	private String bufferToString(ByteBuffer buffer) {
		// Decodes the whole byte array from toByteArray as UTF-8, so a buffer with unused room at
		// the end yields trailing characters.
		return new String(toByteArray(buffer), Charset.forName("UTF-8"));
	}

	/**
	 * メッセージ，タイトル，表示ボタンのテキストを与えて，
	 * 確認ダイアログを表示する．結果は mConfirmedResult，
	 * mIsCanceledConfirmDialog，mIsDissmissedConfirmDialog に設定される．
	 * @param messageObject
	 * @param titleObject
	 * @param positiveButtonObject
	 * @param negativeButtonObject
	 */
	private void showConfirmDialog(final Object messageObject, final Object titleObject, final Object positiveButtonObject, final Object negativeButtonObject) {
		// 各文字列を取得
		final String message = bufferToString((ByteBuffer) messageObject);
		final String title = bufferToString((ByteBuffer) titleObject);
		final String positiveButton = bufferToString((ByteBuffer) positiveButtonObject);
		final String negativeButton = bufferToString((ByteBuffer) negativeButtonObject);

		// ダイアログの制御用変数を初期化
		mIsDissmissedConfirmDialog = false;
		mIsCanceledConfirmDialog = false;

		// UI スレッドで確認ダイアログを作成
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				// Back-key cancel goes to the cancel listener below, which reports it as a
				// negative answer with mIsCanceledConfirmDialog set; touching outside does not
				// close the dialog.
				alertDialog.setCancelable(true);
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				alertDialog.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mIsDissmissedConfirmDialog = true;
						mConfirmedResult = true;
					}
				});
				alertDialog.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mIsDissmissedConfirmDialog = true;
						mConfirmedResult = false;
					}
				});
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						mIsCanceledConfirmDialog = true;
						mIsDissmissedConfirmDialog = true;
						mConfirmedResult = false;
					}
				});
				AlertDialog a = alertDialog.create();
				a.setCanceledOnTouchOutside(false);
				a.show();
			}
		});
	}

	/**
	 * 通常のダイアログで閉じるボタンが押されたかどうかを示す．
	 */
	private boolean mIsDissmissedInfoDialog;

	/**
	 * メッセージ，タイトル，OKボタンのテキストを与えて，
	 * 通常のダイアログを表示する．
	 * @param messageObject
	 * @param titleObject
	 * @param buttonObject
	 */
	private void showInfoDialog(final Object messageObject, final Object titleObject, final Object buttonObject) {
		// 各文字列を取得
		final String message = bufferToString((ByteBuffer) messageObject);
		final String title = bufferToString((ByteBuffer) titleObject);
		final String button = bufferToString((ByteBuffer) buttonObject);

		// ダイアログの制御用変数を初期化
		mIsDissmissedInfoDialog = false;

		// UI スレッドで通常のダイアログを作成
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
				alertDialog.setIcon(android.R.drawable.ic_dialog_info);
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				alertDialog.setPositiveButton(button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mIsDissmissedInfoDialog = true;
					}
				});
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						mIsDissmissedInfoDialog = true;
					}
				});
				AlertDialog a = alertDialog.create();
				a.setCanceledOnTouchOutside(false);
				a.show();
			}
		});
	}

	private boolean mIsDissmissedListViewDialog;
	private int mListViewSelectedNum;

	/**
	 * Builds a two-line list from matching item and subitem buffers; listSubitem needs at least as
	 * many entries as listItem. The selected index ends in mListViewSelectedNum, -1 when none.
	 */
	private void showListViewDialog (final Object titleObject, final Object buttonObject, final Object[] listItemObject, final Object[] listSubitemObject) {
		final String title = bufferToString((ByteBuffer) titleObject);
		final String button = bufferToString((ByteBuffer) buttonObject);
		final ByteBuffer[] listItem = (ByteBuffer[]) listItemObject;
		final ByteBuffer[] listSubitem = (ByteBuffer[]) listSubitemObject;

		List<Map<String, String>> dialogItem = new ArrayList<Map<String, String>>();
		for (int i = 0; i < listItem.length; i++) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("item", bufferToString(listItem[i]));
			item.put("subitem", bufferToString(listSubitem[i]));
			dialogItem.add(item);
		}

		SimpleAdapter adapter = new SimpleAdapter(mActivity, dialogItem,
				android.R.layout.simple_list_item_2, new String[]{"item", "subitem"}, new int[]{android.R.id.text1, android.R.id.text2});
		final ListView selectList = new ListView(mActivity);

		TypedValue typedValue = new TypedValue();
		// The theme's activated highlight colour is used both as the list selector and as the
		// background of the selected row.
		mActivity.getTheme().resolveAttribute(android.R.attr.colorActivatedHighlight, typedValue, true);
		final int selectedColor = mActivity.getResources().getColor(typedValue.resourceId);
		PaintDrawable paintDrawable = new PaintDrawable(selectedColor);
		selectList.setSelector(paintDrawable);

		selectList.setItemsCanFocus(true);
		selectList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		selectList.setAdapter(adapter);
		// A click only records the position; the dialog stays open until the button or back key
		// sets the dismissed flag.
		selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				mListViewSelectedNum = position;
			}
		});

		// ダイアログの制御用変数を初期化
		mIsDissmissedListViewDialog = false;
		mListViewSelectedNum = -1;

		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
				alertDialog.setCancelable(true);
				alertDialog.setTitle(title);
				alertDialog.setView(selectList);
				alertDialog.setPositiveButton(button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mIsDissmissedListViewDialog = true;
					}
				});
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling drops any selection, so a poller sees -1 after the back key
						// even if an item had been clicked.
						mListViewSelectedNum = -1;
						mIsDissmissedListViewDialog = true;
					}
				});
				AlertDialog a = alertDialog.create();
				a.setCanceledOnTouchOutside(false);
				a.show();

				// 選択項目の背景色を設定
				selectList.setSelection(mListViewSelectedNum);
				View selected_view = selectList.getSelectedView();
				if (selected_view != null) {
					selected_view.setBackgroundColor(selectedColor);
				}
			}
		});
	}

	/**
	 * プログレスダイアログ制御のためのオブジェクト．
	 * @see showProgressDialog()
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * ProgressDialogを表示し，メッセージを更新する．
	 * @param message
	 */
	final void showProgressDialog(final String message) {
		// One dialog is created once and reused, so later calls only change its message; it cannot
		// be cancelled by the user and closes only through dissmissProgressDialog.
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(mActivity);
				}
				mProgressDialog.setMessage(message);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		});
	}

	/**
	 * Takes the message as UTF-8 bytes in a ByteBuffer, then shows it like showProgressDialog.
	 */
	private void showProgressDialogBinding(final Object messageObject) {
		final String message = bufferToString((ByteBuffer) messageObject);
		showProgressDialog(message);
	}

	/**
	 * 選択肢が表示されるダイアログ用の制御変数．
	 * @see showSelectCancelableDialog
	 */
	private boolean mIsDissmissedSelectCancelableDialog;
	/**
	 * 0 after the positive button, 1 after the negative button, and -1 when the dialog was
	 * cancelled or is still open.
	 */
	private int mSelectCancelableSelectedButton;
	/**
	 * Index into the options last checked, or -1 when none was chosen; cancelling does not reset
	 * it, so the button value must be checked first.
	 */
	private int mSelectCancelableSelectedNum;

	/**
	 * 選択肢が表示されるダイアログ．
	 * タイトル，決定と中止ボタンの文字，各項目の説明を与え，表示する．
	 * @param titleObject ダイアログタイトル
	 * @param positiveObject 「決定」ボタンの文字
	 * @param negativeObject 「中止」ボタンの文字
	 * @param optionsObject 各項目の説明 (nullには対応していない)
	 */
	private void showSelectCancelableDialog(final Object titleObject, final Object positiveObject, Object negativeObject, Object[] optionsObject) {
		// 各文字列を取得
		final String title = bufferToString((ByteBuffer) titleObject);
		final String positive = bufferToString((ByteBuffer) positiveObject);
		final String negative = bufferToString((ByteBuffer) negativeObject);

		final ByteBuffer[] options = (ByteBuffer[]) optionsObject;
		final String[] s_options = new String[options.length];
		int i = 0;
		for (ByteBuffer b : options) {
			s_options[i++] = bufferToString(b);
		}

		// ダイアログの制御用変数を初期化
		mIsDissmissedSelectCancelableDialog = false;
		mSelectCancelableSelectedNum = -1;
		mSelectCancelableSelectedButton = -1;

		// UI スレッドでダイアログを作成
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
				alertDialog.setCancelable(true);
				alertDialog.setTitle(title);
				// The -1 starts the list with no item checked.
				alertDialog.setSingleChoiceItems(s_options, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSelectCancelableSelectedNum = which;
					}
				});
				alertDialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSelectCancelableSelectedButton = 0;
						mIsDissmissedSelectCancelableDialog = true;
					}
				});
				alertDialog.setNegativeButton(negative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSelectCancelableSelectedButton = 1;
						mIsDissmissedSelectCancelableDialog = true;
					}
				});
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mIsDissmissedSelectCancelableDialog = true;
					}
				});
				AlertDialog a = alertDialog.create();
				a.setCanceledOnTouchOutside(false);
				a.show();
			}
		});
	}

	/**
	 * 選択肢が表示されるダイアログ用の制御変数．
	 * @see showSelectDialog
	 */
	private boolean mIsDissmissedSelectDialog;
	private int mSelectedNum;

	/**
	 * 選択肢が表示されるダイアログ．
	 * タイトル，決定ボタンの文字，各項目の説明を与え，表示する．
	 * @param titleObject ダイアログタイトル
	 * @param positiveObject 「決定」ボタンの文字
	 * @param optionsObject 各項目の説明 (nullには対応していない)
	 */
	private void showSelectDialog(final Object titleObject, final Object positiveObject, final Object[] optionsObject) {
		// 各文字列を取得
		final String title = bufferToString((ByteBuffer) titleObject);
		final String positive = bufferToString((ByteBuffer) positiveObject);

		final ByteBuffer[] options = (ByteBuffer[]) optionsObject;
		final String[] s_options = new String[options.length];
		int i = 0;
		for (ByteBuffer b : options) {
			s_options[i++] = bufferToString(b);
		}

		// ダイアログの制御用変数を初期化
		mIsDissmissedSelectDialog = false;
		// -1 means no option chosen; it stays -1 after a cancel and also when the positive button
		// is pressed with nothing checked.
		mSelectedNum = -1;

		// UI スレッドでダイアログを作成
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
				alertDialog.setCancelable(true);
				alertDialog.setTitle(title);
				alertDialog.setSingleChoiceItems(s_options, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSelectedNum = which;
					}
				});
				alertDialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mIsDissmissedSelectDialog = true;
					}
				});
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mSelectedNum = -1;
						mIsDissmissedSelectDialog = true;
					}
				});
				AlertDialog a = alertDialog.create();
				a.setCanceledOnTouchOutside(false);
				a.show();
			}
		});
	}

	/**
	 * バイト配列を取得．
	 * @param buffer ByteBufferオブジェクト
	 * @return バイト配列
	 */
	private static byte[] toByteArray(final ByteBuffer buffer) {
		// An array-backed buffer returns its backing array as is, ignoring position and limit; any
		// other buffer copies capacity bytes from its current position, which throws
		// BufferUnderflowException when fewer bytes remain.
		byte[] array;
		if (buffer.hasArray()) {
			array = buffer.array();
		} else {
			array = new byte[buffer.capacity()];
			buffer.get(array);
		}
		return array;
	}
}

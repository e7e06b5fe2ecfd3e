/*
 * Runs Google sign-in for Play Games and holds the resulting account together with the snapshots,
 * achievements and real-time multiplayer clients built from it. An attempt starts with
 * signInSilently2 or with beginUserInitiatedSignIn, whose sign-in screen reports back through
 * onActivityResult. Each success goes through onConnected2, which sets the state flags, calls
 * SignInCallback.onSignedIn and builds the clients; failures end in clearClients, usually after
 * handleSignInError, which drops the clients and calls onSignedOut. The host activity has to
 * forward its results and its start and stop calls here, because the activity field and the
 * connecting flag depend on them.
 */
package jp.co.melvinor.android.mtfp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.Gravity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class MTFPGoogleSignIn {

    // fields that indicate the current connection state
    boolean userCancelled = false;          // was the user cancelled during last connect attempt
    /**
     * Set by handleSignInError and cleared at the start of each attempt and on success.
     */
    boolean signInFailed = false;        // was the last connect attempt unsuccessful?
    /**
     * Stays true until the first successful connection; onActivityStop sets it again.
     */
    boolean clientStopped = true;       // is the client stopped?
    private GoogleSignInAccount account = null;
    private SnapshotsClient snapshotsClient = null;
    private AchievementsClient achievementsClient = null;
    private RealTimeMultiplayerClient realTimeClient = null;
    private boolean connected = false;
    /**
     * STATUS_UNSET (-100) marks "no code recorded"; both codes return to it on every success.
     */
    private int signInResponseCode = STATUS_UNSET;
    private int statusCode = STATUS_UNSET;


    public static final int STATUS_UNSET = -100;
    public static final int ERROR_UNSET = -100;

    /**
     * Blocks overlapping user-initiated attempts; it is cleared by success, by clearClients and by
     * an activity stop.
     */
    private boolean connecting = false;

    public final static int FLAG_NONE = 0;
    public final static int FLAG_GAMES = 1;
    public final static int FLAG_EXTRA = 4;
    public final static int FLAG_DRIVE = 8;
    /**
     * FLAG_ALL is 1 | 4 | 8 = 13; the constructor reads only the FLAG_GAMES and FLAG_DRIVE bits,
     * so FLAG_EXTRA adds no scope.
     */
    public final static int FLAG_ALL = FLAG_GAMES | FLAG_EXTRA | FLAG_DRIVE;

    // The game instance using the helper.
    Activity activity;
    Context appContext;
    // Initialization flags
    int flags = FLAG_NONE;

    // Whether to show error dialogs or not.
    boolean showErrorDialogs = true;

    /**
     * Replaced by each sign-in call; it gets onSignedIn from onConnected2, onSignedOut from
     * clearClients and onSignInCancelled from onActivityResult.
     */
    SignInCallback callback = null;

    private GoogleSignInClient mGoogleSignInClient;
    static final String TAG = "MTFPGoogleSignIn";

    public interface SignInCallback {
        void onSignedIn();
        void onSignedOut();
        void onSignInCancelled();
    }

    /**
     * Starts from the default games sign-in options and adds one scope per flag bit; for example,
     * FLAG_ALL adds both the games scope and the drive app-data scope.
     */
    public MTFPGoogleSignIn(Activity a, int fl) {
        activity = a;
        appContext = activity.getApplicationContext();
        flags = fl;

        GoogleSignInOptions.Builder mGoogleSignInOptionsBuilder;
        mGoogleSignInOptionsBuilder
                = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

        if((flags & FLAG_GAMES) != 0) {
            mGoogleSignInOptionsBuilder
                    .requestScopes(new Scope("https://www.googleapis.com/auth/games"));
        }

        if((flags & FLAG_DRIVE) != 0) {
            mGoogleSignInOptionsBuilder
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        }

        mGoogleSignInClient =
                GoogleSignIn.getClient(
                        activity,
                        mGoogleSignInOptionsBuilder.build()
                );
    }

    void logInfo(String msg) {
        ConsoleLog.info(TAG, "MTFPGoogleSignIn: " + msg);
    }

    void logWarning(String msg) {
        ConsoleLog.warning(TAG, "!!! MTFPGoogleSignIn WARNING: " + msg);
    }

    void logError(String msg) {
        ConsoleLog.error(TAG, "*** MTFPGoogleSignIn ERROR: " + msg);
    }


    /**
     * The state flags are set before the callback, so isSignedIn2 is already true inside
     * onSignedIn, but on a first sign-in the client getters still return null there because the
     * clients are built afterwards.
     */
    private void onConnected2(GoogleSignInAccount googleSignInAccount) {
        logInfo("onConnected(): connected to Google APIs");
        GamesClient mGamesClient = Games.getGamesClient(activity, googleSignInAccount);
        // Play Games popups appear at the top centre of the activity's content view.
        mGamesClient.setGravityForPopups(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        mGamesClient.setViewForPopups(activity.findViewById(android.R.id.content));

        connected = true;
        signInFailed = false;
        clientStopped = false;
        connecting = false;
        signInResponseCode = STATUS_UNSET;
        statusCode = STATUS_UNSET;

        if(callback != null) callback.onSignedIn();

        // The callback fires on every sign-in, but clients are rebuilt only when the account
        // object is a different one or they were cleared.
        if (this.account == googleSignInAccount && this.snapshotsClient != null) {
            return;
        }
        this.account = googleSignInAccount;
        this.snapshotsClient = Games.getSnapshotsClient(activity, googleSignInAccount);
        this.achievementsClient = Games.getAchievementsClient(activity, googleSignInAccount);
        this.realTimeClient = Games.getRealTimeMultiplayerClient(activity, googleSignInAccount);
    }


    public GoogleSignInAccount getAccount() {
        return this.account;
    }

    /**
     * statusCode changes only for an ApiException; any other exception reuses the last stored code
     * for the message. The dialog needs both showErrorDialogs and canShowUI, and silent sign-in
     * passes false.
     */
    private void handleSignInError(Exception e, boolean canShowUI) {
        if(e instanceof ApiException) {
            statusCode = ((ApiException)e).getStatusCode();
        }

        String msg;
        msg = CommonStatusCodes.getStatusCodeString(statusCode);

        signInFailed = true;
        if(showErrorDialogs && canShowUI) {
            new AlertDialog.Builder(activity)
                    .setMessage(msg)
                    .setNeutralButton(android.R.string.ok, null).show();
        }
    }

    /**
     * The account is kept, so getAccount still returns the last account afterwards; onSignedOut
     * fires on failed attempts as well as on sign-out.
     */
    private void clearClients() {
        this.snapshotsClient = null;
        this.achievementsClient = null;
        this.realTimeClient = null;
        this.connected = false;
        connecting = false;

        if(callback != null) callback.onSignedOut();
    }

    public void signInSilently2(final SignInCallback callback) {
        logInfo("signInSilently: resetting attempt count.");
        userCancelled = false;
        connected = false;
        connecting = true;
        signInFailed = false;
        this.callback = callback;

        // The task may already be complete, in which case onConnected2 and the callback run before
        // this method returns.
        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        if (task.isSuccessful()) {
            logInfo("signInSilently(): already signIn");
            GoogleSignInAccount signedInAccount = task.getResult();
            onConnected2(signedInAccount);
        } else {
            // The listener is tied to the activity's lifecycle, so an activity stop drops it
            // before it fires.
            task.addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        logInfo("signInSilently(): success");
                        onConnected2(account);
                    } catch (ApiException apiException) {
                        logInfo("signInSilently(): failure" + apiException);
                        handleSignInError(apiException, false);
                        clearClients();
                    }
                }
            });
        }
    }

    public void setShowErrorDialogs(boolean show) {
        showErrorDialogs = show;
    }

    public boolean isSignedIn2() {
        return connected;
    }

    /**
     * True only from onConnected2 until clearClients or the start of a new attempt, which resets
     * connected to false.
     */
    public boolean hasSignedIn() {
        return isSignedIn2();
    }

    public AchievementsClient getAchievementsClient() {
        return this.achievementsClient;
    }

    public SnapshotsClient getSnapshotsClient() {
        return this.snapshotsClient;
    }

    public void onActivityStart(Activity a) {
        logInfo("onStart");
        activity = a;
        appContext = activity.getApplicationContext();

    }

    /**
     * After this the activity field is null until onActivityStart sets it again.
     */
    public void onActivityStop(Activity a) {
        logInfo("onStop");
        activity = null;
        clientStopped = true;
        // A silent sign-in's listener is bound to the activity and is dropped with this stop, so
        // its attempt no longer counts as connecting.
        connecting = false;
    }

    public void onActivityResume(Activity a) {
        logInfo("onResume");
    }

    public void onActivityPause(Activity a) {
        logInfo("onPause");
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void beginUserInitiatedSignIn(final SignInCallback callback) {
        logInfo("beginUserInitiatedSignIn: resetting attempt count.");

        // Returns without replacing the callback or touching any flag while an attempt is under
        // way.
        if (isConnecting()) {
            logInfo("beginUserInitiatedSignIn: isConnecing() = true.");
            return;
        }

        userCancelled = false;
        connected = false;
        connecting = true;
        signInFailed = false;
        this.callback = callback;

        if (isSignedIn2()) {
            logInfo("beginUserInitiatedSignIn: isSignedIn() = true.");
            onConnected2(account);
            return;
        }

        // A null intent is treated as a failed attempt, which clearClients reports as onSignedOut.
        Intent intent = mGoogleSignInClient.getSignInIntent();
        if(intent == null) {
            logInfo("beginUserInitiatedSignIn: getSignInIntent() = null");
            clearClients();
            return;
        }

        // The outcome returns through onActivityResult with RC_SIGN_IN, which the host activity
        // must forward.
        activity.startActivityForResult(intent, RC_SIGN_IN);
    }

    public void onActivityResult(int request, int response, Intent data) {

        logInfo("onActivityResult: req=" + String.valueOf(request) + ", resp=" + StatusText.activityResultName(response));

        // Results for other request codes skip this block.
        if (request == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onConnected2(account);
            } catch (ApiException apiException) {
                // Failure order: onSignedOut from clearClients, then the error dialog, then
                // onSignInCancelled for RESULT_CANCELED, so a cancel delivers both callbacks; any
                // other response is kept in signInResponseCode.
                clearClients();

                handleSignInError(apiException, true);

                if (response == Activity.RESULT_CANCELED) {
                    userCancelled = true;
                    if(callback != null) callback.onSignInCancelled();
                    signInResponseCode = STATUS_UNSET;
                } else {
                    signInResponseCode = response;
                }
            }
        }

        // This one response code from the achievements screen drops every client and reports
        // onSignedOut.
        if (request == MTFPJNI.REQUEST_ACHIEVEMENTS && response == 10001) {
            clearClients();

        }
    }

    public int getStatusCode2() {
        return statusCode;
    }

    /**
     * Signs out of the Google account and clears the clients.
     */
    public void signOut2() {
        logInfo("Disconnecting client.");
        Task<Void> task = mGoogleSignInClient.signOut();
        // clearClients runs whether sign-out succeeded or failed, so local state always ends
        // signed out.
        task.addOnCompleteListener(activity, new OnCompleteListener<Void>() {

            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isSuccessful()) {
                    logInfo("signOut(): success");
                }
                else {
                    logInfo("signOut() failed!" + task.getException());
                }

                clearClients();
            }
        });
    }

    /**
     * STATUS_UNSET unless the last user sign-in failed with a response other than RESULT_CANCELED.
     */
    public int getSignInResponseCode() { return signInResponseCode; }

    public boolean isUserCancelled() { return userCancelled; }
    public boolean isSignInFailed() { return signInFailed; }

    public RealTimeMultiplayerClient getRealTimeMultiplayerClient() {
        return realTimeClient;
    }

    // Request code used to invoke sign in user interactions.
    private static final int RC_SIGN_IN = 9003;

}

/*
 * Base for activities such as AboutUsActivity. It pushes each instance onto the application's
 * activity stack and carries passenger info, server and token across recreation through the
 * saved-instance bundle. While in the foreground, it listens for loss of connectivity and two push
 * broadcasts. Subclasses build their views in initViews, which onCreate calls last.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.jaltenex.jiezu.passenger.listener.MyFeedbackListener;
import com.jaltenex.jiezu.passenger.model.LocationServerModel;
import com.jaltenex.jiezu.passenger.model.PassengerInfo;
import com.jaltenex.jiezu.passenger.model.TokenModel;
import com.jaltenex.jiezu.passenger.util.DialogUtil;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;

public abstract class AbstractActivity extends Activity {
    /**
     * The cast in onCreate requires the application object to be an MApp.
     */
    protected MApp mApplication;

    /**
     * Set here only from a saved bundle; otherwise it stays null unless a subclass fills it.
     */
    protected TokenModel mToken;

    /**
     * Comes from the bundle, or from the application in onResume if it is still null.
     */
    protected LocationServerModel mServer;

    /**
     * Replaced with the application's copy on every onResume, so a value restored from the bundle
     * lasts only until the first resume.
     */
    protected PassengerInfo passengerInfo;

    /**
     * Created once in onCreate and reused for every register/unregister pair.
     */
    private NetworkChangedReceiver mNetworkChangedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, which is why it precedes initViews;
        // Android throws if content was already added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mApplication = (MApp) getApplication();
        // Pushed so that onBackPressed and releaseActivity can later reach this activity through
        // the application.
        mApplication.pushActivityToStack(this);
        restorePassengerInfo(savedInstanceState);

        MobclickAgent.onError(this);
        UMFeedbackService.setFeedBackListener(new MyFeedbackListener());

        mNetworkChangedReceiver = new NetworkChangedReceiver();
        initViews();
    }

    private void restorePassengerInfo(Bundle savedInstanceState) {
        // A null bundle means a fresh start, so the three fields keep their current values.
        if (savedInstanceState != null) {
            LogUtil.debug("AbstractActivity.restorePassengerInfo()");
            // These keys must match the ones written in onSaveInstanceState.
            this.passengerInfo = (PassengerInfo) savedInstanceState.getSerializable("passengerInfo");
            this.mServer = (LocationServerModel) savedInstanceState.getSerializable("serverInfo");
            this.mToken = (TokenModel) savedInstanceState.getSerializable("access-token");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null fields are not written, so a later restore reads null for them.
        if (this.passengerInfo != null) {
            LogUtil.debug("AbstractActivity.onSaveInstanceState()");
            outState.putSerializable("passengerInfo", this.passengerInfo);
        }
        if (this.mServer != null)
            outState.putSerializable("serverInfo", this.mServer);
        if (this.mToken != null)
            outState.putSerializable("access-token", this.mToken);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A server restored from the bundle wins over the application's.
        if (mServer == null) {
            if (mApplication.getServer() != null)
                mServer = mApplication.getServer();
        }

        // Overwrites any restored passenger info, with null if the application holds none.
        this.passengerInfo = this.mApplication.getPassengerInfo();
        MobclickAgent.onResume(this);

        // Registered here and unregistered in onPause, so only the foreground activity shows these
        // messages and dialogs.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jaltenex.push.ACTION_XMPP_USER_CONFLICT");
        filter.addAction("com.jaltenex.push.ACTION_XMPP_SERVER_ERROR");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkChangedReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // depends on the matching registration in onResume.
        unregisterReceiver(mNetworkChangedReceiver);
    }

    /**
     * Runs at the end of onCreate and must call setContentView itself.
     */
    public abstract void initViews();

    @Override
    public void onBackPressed() {
        // super finishes this activity; whatever popActivity then returns is finished as well.
        super.onBackPressed();
        Activity activity = this.mApplication.popActivity();
        if (activity != null)
            activity.finish();
    }

    protected void goLogin() {
        Toast.makeText(this, R.string.authorized_overdue, Toast.LENGTH_SHORT).show();
        onBackPressed();
        startActivity(new Intent(this, Login.class));
    }

    public static class DIALOG {
        /**
         * 正在加载
         */
        public static final int LOADING = 1000;
    }

    /**
     * 显示文本信息
     */
    public void showMsg(final int resId) {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so callers on other
        // threads can use this.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(AbstractActivity.this, resId, Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * 显示文本信息
     */
    public void showMsg(final String content) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(AbstractActivity.this, content, Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * A non-static inner class, so it can reach showMsg, mApplication and startActivity of the
     * enclosing activity.
     */
    private class NetworkChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when no network is active; only that loss is
                // reported, and reconnection shows nothing.
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo == null) {
                    showMsg(R.string.network_disconnect);
                }
            } else if ("com.jaltenex.push.ACTION_XMPP_USER_CONFLICT".equals(action)) {
                // On the conflict broadcast, the button clears the whole activity stack and opens
                // no new screen.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 清空堆栈的所有的Activity
                        mApplication.releaseActivity();
                    }
                };

                // Consumes the back key so the dialog can be closed only through its button.
                DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                        return false;
                    }
                };

                DialogUtil.showDialog(AbstractActivity.this, getString(R.string.user_logon_other_device), listener, keyListener);
            } else if ("com.jaltenex.push.ACTION_XMPP_SERVER_ERROR".equals(action)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 清空堆栈的所有的Activity
                        mApplication.releaseActivity();
                        // Unlike the conflict case, Login is started after the stack is cleared.
                        startActivity(new Intent(AbstractActivity.this, Login.class));
                    }
                };

                DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back is swallowed here too, leaving the button as the only way out.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                        return false;
                    }
                };

                DialogUtil.showDialog(AbstractActivity.this, getString(R.string.server_info_error), listener, keyListener);
            }
        }

    }
}

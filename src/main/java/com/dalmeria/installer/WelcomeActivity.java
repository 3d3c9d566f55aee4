/*
 * Drives the installer screen: a button whose meaning follows the numbered state, a tip line, and
 * a progress bar. onCreate resolves every view and setting by resource name and registers a
 * package receiver that stays registered until onDestroy. A setup checks storage permission, then
 * starts the shared ObbCopier with this activity as listener. The copier's callbacks move the
 * state to copying, back to 4 on stop or error, or to 5 with the APK path kept for installApk.
 * Permission answers resume a setup that was waiting for them.
 */
package com.dalmeria.installer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.common.util.Logger;
import com.dalmeria.common.util.PermissionUtils;

import java.io.File;

/**
 * 安装器的界面：把游戏数据从本 APK 中拷贝出来，再安装游戏
 * <p>
 * 状态：1 未开始，2 拷贝中，3 游戏已安装，4 可以拷贝，5 数据已拷贝
 */
public class WelcomeActivity extends Activity implements ProgressListener {

    /**
     * Shared by the check and the request; the tests grant and deny this same array.
     */
    static final String[] STORAGE_PERMISSIONS = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    Context context;
    String gamePackageName;
    int state;
    /**
     * Set by installApk; the tests show the package receiver clearing it once the game's package
     * is added.
     */
    boolean installing = false;
    boolean dataReady = false;
    /**
     * The tests show that when this is true, the action installs again even after the game is
     * installed.
     */
    boolean forceInstall;
    /**
     * Null until a copy ends with a path, and null again after a reset.
     */
    String apkPath;

    TextView tipView;
    ProgressBar progressBar;
    Button actionButton;
    PackageReceiver packageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(resId("activity_welcome", "layout"));
        gamePackageName = getString(resId("game_package_name", "string"));
        forceInstall = getResources().getBoolean(resId("force_install", "bool"));
        tipView = (TextView) findViewById(resId("text_tip", "id"));
        progressBar = (ProgressBar) findViewById(resId("progress_copy", "id"));
        actionButton = (Button) findViewById(resId("button_action", "id"));
        actionButton.setOnClickListener(new StateActionListener(this));
        findViewById(resId("button_permission", "id")).setOnClickListener(new StoragePermissionListener(this));

        packageReceiver = new PackageReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        // Paired with unregisterReceiver in onDestroy, which throws IllegalArgumentException for a
        // receiver that was never registered.
        registerReceiver(packageReceiver, filter);

        updateState(1);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    /**
     * getIdentifier returns 0 when this package has no resource of that name and type, so the
     * lookup that follows fails.
     */
    int resId(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    /**
     * @param tip 提示文字，null 时清除提示
     */
    void showTip(String tip) {
        tipView.setText(tip);
    }

    /**
     * 按钮的文字跟随状态，进度条只在拷贝中显示
     */
    void updateState(int state) {
        Logger.log("InstallerActivity", "state:" + state);
        this.state = state;
        // States count from 1. State 1 reads entry 0, which the test sees as "开始安装", so the array
        // needs at least five entries.
        actionButton.setText(getResources().getStringArray(resId("state_actions", "array"))[state - 1]);
        progressBar.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
    }

    void beginSetup() {
        prepare(true, false, true);
    }

    /**
     * @param checkPermission 先检查存储权限，缺少时申请权限，授予后再继续
     * @param resetData       丢弃上次拷贝的结果
     * @param startCopy       马上开始拷贝，否则停在状态 4 等待点击
     */
    void prepare(boolean checkPermission, boolean resetData, boolean startCopy) {
        // The reset runs before the permission check, so it still takes effect when the method
        // returns early to ask for permission.
        if (resetData) {
            dataReady = false;
            apkPath = null;
        }
        if (checkPermission && !PermissionUtils.hasPermissions(this, STORAGE_PERMISSIONS)) {
            showTip("需要存储权限才能拷贝游戏数据，请允许");
            requestStoragePermissions(STORAGE_PERMISSIONS);
            return;
        }
        showTip(null);
        // onCopyStart then moves the state to 2; a call without startCopy stays at 4.
        updateState(4);
        if (startCopy) {
            ObbCopier.getInstance().setListener(this).startCopy(this, isCopyToExternalRoot());
        }
    }

    boolean isCopyToExternalRoot() {
        return getResources().getBoolean(resId("copy_to_external_root", "bool"));
    }

    void installApk(String path) {
        installing = true;
        showTip("正在安装游戏，请按照提示完成安装");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    void finishSetup() {
        finish();
    }

    void requestStoragePermissions(String[] permissions) {
        requestPermissions(permissions, 1);
    }

    /**
     * 授予权限后，等待权限的安装流程（状态 1，或数据未就绪的状态 5）继续拷贝
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Re-reads the real permission state instead of grantResults or requestCode. It passes
        // checkPermission false so that a grant does not start another request.
        if (!PermissionUtils.hasPermissions(this, STORAGE_PERMISSIONS)) {
            showTip("没有存储权限，无法拷贝游戏数据");
        } else if ((state == 1 || state == 5) && !dataReady) {
            prepare(false, false, true);
        }
    }

    @Override
    public void onCopyStart(long totalSize) {
        updateState(2);
        progressBar.setProgress(0);
    }

    @Override
    public void onCopyProgress(long copiedSize, long totalSize) {
        // Multiplies before dividing in long arithmetic, so 20000 of 40000 bytes on a bar with max
        // 100 gives 50.
        progressBar.setProgress((int) (copiedSize * progressBar.getMax() / totalSize));
    }

    @Override
    public void onCopyEnd(String apkPath) {
        // isEmpty also covers null. A stopped copy leaves dataReady and apkPath as they were.
        if (TextUtils.isEmpty(apkPath)) {
            updateState(4);
            return;
        }
        this.apkPath = apkPath;
        dataReady = true;
        showTip("游戏数据已准备好，请点击安装游戏");
        updateState(5);
    }

    @Override
    public void onCopyError() {
        showTip("拷贝游戏数据失败，请检查存储空间后重试");
        updateState(4);
    }
}

/*
 * Runs a license check through ALMLClient while a spinner blocks the screen, then either notifies
 * Unity or ends the activity. drm stores the Unity object name in a static field and builds an
 * instance on the UI thread. The constructor shows the spinner, and initCheck binds the client and
 * starts authorization. The result arrives in mAlmlCallback and is reposted through mHandler. The
 * client is then unbound, the spinner dismissed, and for every outcome except success and -4 an
 * alert is shown whose button or cancel finishes the activity.
 */
package jp.co.evrerio.auplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.kddi.market.alml.lib.ALMLClient;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import jp.co.evrerio.versioncheck.BVCUtils;

public class LicenseCheck {
	/**
	 * Static, so it is shared by all instances and the latest drm call wins. The callback reads it
	 * later as the Unity target for RewardSetting.
	 */
	static private String mObjectName;

	static public void drm(final Activity activity, String objectName)
	{
		mObjectName = objectName;

		// Construction must happen on the UI thread: the Handler created in the constructor binds
		// to this thread's looper, so callback results and every dialog run there.
		activity.runOnUiThread(new Runnable() {
			public void run () {
		new LicenseCheck(activity).initCheck();
		}});
	}
	
    private ProgressDialog mProgressDialog = null;

    private Activity mActivity;
    private ALMLClient mAlmlClient;
    private Handler mHandler;

    public LicenseCheck(Activity act) {
        mActivity = act;
        // Bound to the constructing thread, which drm makes the UI thread; mAlmlCallback posts to
        // it so its dialogs and Unity messages run on that thread.
        mHandler = new Handler();
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("ライセンスチェック中");
        // The spinner cannot be dismissed by the user; it stays up until one of the result paths
        // calls dismiss.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }


	/**
	 * Every branch leaves a Dialog in dialog, except success and -4. The shared tail after the
	 * branches unbinds, dismisses the spinner, then shows that dialog.
	 */
	private ALMLClient.IALMLClientCallback mAlmlCallback = new ALMLClient.IALMLClientCallback() {

        @Override
		public void onAuthorizeLicenseResult(final int resultCode,
				final String balk1, final String balk2,
				final Map<String, Object> resultInfo) {

			mHandler.post(new Runnable() {

				@Override
				public void run() {
				    Dialog dialog = null;
                    boolean isSendUnity = false;
					// Code 0 only means the call itself ran; whether the license is valid is read
					// from resultInfo under "apassStatus".
					if (0 == resultCode) {

						// 処理実行成功
						// 各キーに対する値はライセンス状態を表す。

                        final Integer status = (Integer) resultInfo.get("apassStatus");
                        // Only status 1 counts as authorized. Any other value clears the client
                        // cache and builds a dialog carrying both codes, e.g. resultCode 0 and
                        // status 2 give "ERROR_CODE:0&2".
                        if(1 == status)
                        {
                        	//認証成功
                            BVCUtils.setAlarmBackgroundCheck(mActivity.getApplicationContext());
                        	// RewardSetting is sent at once. The second message, "onCallBack" with
                        	// "1", waits until after the spinner is dismissed, which isSendUnity
                        	// arranges.
                        	UnityPlayer.UnitySendMessage(mObjectName, "RewardSetting", "");
                            isSendUnity = true;
                        }
                        else {

                            // License無効
                            // クリア
                            mAlmlClient.clearCache(mActivity.getBaseContext());
                            // アラートダイアログ表示
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                                    mActivity);
                            dialogBuilder.setTitle("ライセンス認証");
                            dialogBuilder
                                    .setMessage("ライセンス認証に失敗しました。\nERROR_CODE:" + resultCode + "&" + status);
                            dialogBuilder.setPositiveButton("終了",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                           	mActivity.finish();
                                        }
                                    });
                            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                   	mActivity.finish();
                                }

                            });
                            dialog = dialogBuilder.create();
                        }
					} else if (-4 == resultCode) {
                       	// Code -4 finishes the activity with no dialog; dialog stays null, so the
                       	// null check below shows nothing.
                       	mActivity.finish();
					} else if (-1 == resultCode) {

						// アラートダイアログ表示
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
						dialogBuilder.setTitle("ライセンス認証");
						dialogBuilder.setMessage("通信に失敗しました。通信環境を確認し、再度実行してください。\nERROR_CODE:" + resultCode);
						dialogBuilder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
							@Override
	                    	public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
				               	mActivity.finish();
							}
						});
						dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
				               	mActivity.finish();
							}
						});
						dialog = dialogBuilder.create();

					} else if (-2 == resultCode || -3 == resultCode) {

						// アラートダイアログ表示
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
						dialogBuilder.setTitle("ライセンス認証");
						dialogBuilder.setMessage("au one Marketサーバとの通信に失敗しました。時間をおいて再度実行してください。\nERROR_CODE:" + resultCode);
						dialogBuilder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
							@Override
	                    	public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
				               	mActivity.finish();
							}
						});
						dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
				               	mActivity.finish();
							}
						});
						dialog = dialogBuilder.create();

					} else {

						// アラートダイアログ表示
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
						dialogBuilder.setTitle("ライセンス認証");
						dialogBuilder.setMessage("ライセンス認証に失敗しました。\nERROR_CODE:" + resultCode);
						dialogBuilder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
							@Override
	                    	public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
				               	mActivity.finish();
							}
						});
						dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
				               	mActivity.finish();
							}

						});
						dialog = dialogBuilder.create();
					}
					// Runs for every resultCode, so the client is unbound once the result is
					// handled, whatever the outcome.
					mAlmlClient.unbind();
	                // プログレスダイアログを閉じる
	                mProgressDialog.dismiss();

	                if(dialog != null) {
	                	dialog.show();
	                }
                    // True only on status 1, so Unity hears "onCallBack" only after a successful
                    // authorization.
                    if(isSendUnity) {
                        UnityPlayer.UnitySendMessage("CommonCanvas", "onCallBack", "1");
                    }
                }
			});

		}
	};


    /**
     * bind returning 0 starts authorization with the package name and a validity of 2,592,000
     * seconds. It returns early so the client stays bound and the spinner stays up until
     * mAlmlCallback runs. Any other bind result builds an alert right away and unbinds here
     * instead.
     */
    public void initCheck() {
        // ALMLClientインスタンスを作成する
        mAlmlClient = new ALMLClient();

        // ALMLClient初期化
        // 第1引数：Context
        final int result = mAlmlClient.bind(mActivity);

        Dialog dialog = null;
        if (result == 0) {

            // 初期化成功
            // パラメータを設定して通信処理実行します。
            // 有効期限は30日（秒単位）
		    mAlmlClient.authorizeLicense(mActivity.getPackageName(), mAlmlCallback, 60*60*24*30, "YOUR_LICENSE_KEY");
            return;
        } else if (-1 == result) {
            // bind result -1 gets a dialog with two buttons: one exits, the other opens a web page
            // through ACTION_VIEW and then also finishes the activity.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
            dialogBuilder.setTitle("ライセンス認証");
            dialogBuilder.setMessage("au Marketアプリがインストールされていません。");
            dialogBuilder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
					mActivity.finish();
                }
            });

            dialogBuilder.setNegativeButton("ダウンロード", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse("http://market.kddi.com/update_info/");
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
					mActivity.startActivity(i);

                    dialog.dismiss();
					mActivity.finish();
				}
            });
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mActivity.finish();
				}
            });
            dialog = dialogBuilder.create();

        } else {
            // 初期化失敗
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
            dialogBuilder.setTitle("ライセンス認証");
            dialogBuilder.setMessage("au Marketアプリとの接続が正常に処理できませんでした。");
            dialogBuilder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
					mActivity.finish();

                }
            });
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
					mActivity.finish();
                }
            });
            dialog = dialogBuilder.create();

        }

        // ALMLClient終了
        mAlmlClient.unbind();
        // プログレスダイアログを閉じる
        mProgressDialog.dismiss();

        // Both failure branches assign dialog, so on this path it is always non-null and shown.
        if(dialog != null) {
            dialog.show();
        }

    }

    /**
     * initCheck must have run first, since mAlmlClient is only assigned there.
     */
    public void unbind(){
        mAlmlClient.unbind();
    }

    /**
     * Completion hook carrying whether the license was authorized and the dialog to show, if any.
     */
    public interface LicenseCheckCallBack {
        public void checkEnd(final boolean isAuthrized, final Dialog dialog);
    }
}

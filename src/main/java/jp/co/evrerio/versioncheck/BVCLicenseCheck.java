/*
 * Runs a license check through the ALML client in one of two modes: an activity mode (initCheck
 * with the Activity constructor) and a silent background mode (bvcCheck with the Context
 * constructor). Each mode creates and binds a fresh client and either reports a bind failure at
 * once or starts authorizeLicense, whose result arrives on a callback object. That callback posts
 * a Runnable to mHandler, which works out pass or fail, unbinds the client and hands the outcome
 * to the LicenseCheckCallBack. Only activity mode builds error dialogs, and each of them finishes
 * the activity when dismissed or cancelled.
 */
package jp.co.evrerio.versioncheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.kddi.market.alml.lib.ALMLClient;
import com.kddi.market.alml.lib.ALMLClient.IALMLClientCallback;

import java.util.Map;

public class BVCLicenseCheck {
    /**
     * SEED and CACHE_TIME are passed unchanged to authorizeLicense by both initCheck and bvcCheck.
     */
    private static final String SEED = "CS2EiEnDc";
    private static final long CACHE_TIME = 2592000l;
    /**
     * Opened with ACTION_VIEW by the download button when bind reports that the market app is
     * missing.
     */
    private static final String au_mkt_app_url = "http://market.kddi.com/update_info/";
    /**
     * Only one of mActivity and mContext is set, depending on the constructor; initCheck and its
     * callback need mActivity, while bvcCheck and its callback need mContext.
     */
    private Activity mActivity;
    private Context mContext;
    /**
     * Created anew by each initCheck or bvcCheck, so unbind may only be called after one of them
     * has run.
     */
    private ALMLClient mAlmlClient;
    /**
     * Both ALML callbacks post their result handling here, so dialogs are built and checkEnd runs
     * on this handler's thread.
     */
    private Handler mHandler;
    private LicenseCheckCallBack mCallBack;

    /**
     * bCheck is true only for an authorized license; d is a dialog the caller must show itself,
     * and it is null in background mode and for error code -4.
     */
    public interface LicenseCheckCallBack {
        public void checkEnd(boolean bCheck, Dialog d);
    }

    // バックグラウンドバージョンチェック時用
    public BVCLicenseCheck(Context context, Handler handler, LicenseCheckCallBack callback) {
        mContext = context;
        mHandler = handler;
        mCallBack = callback;
    }

    // 起動時バージョンチェック
    public BVCLicenseCheck(Activity activity, Handler handler, LicenseCheckCallBack callback) {
        mActivity = activity;
        mHandler = handler;
        mCallBack = callback;
    }

    /**
     * Clearing the callback first means a result that is posted later still unbinds the client but
     * no longer reaches the caller.
     */
    public void unbind() {
        mCallBack = null;
        mAlmlClient.unbind();
    }

    /**
     * A bind result of 0 starts asynchronous authorization, which ends in mAlmlCallback; otherwise
     * checkEnd(false, dialog) is called synchronously, before this method returns.
     */
    public void initCheck() {
        mAlmlClient = new ALMLClient();
        int bindRet = mAlmlClient.bind(mActivity);
        if (bindRet == 0) {
        	mAlmlClient.authorizeLicense(mActivity.getPackageName(), mAlmlCallback,CACHE_TIME, SEED);
        } else {
            AlertDialog build = null;
        	// -1 gets the "not installed" dialog with a download button; any other nonzero bind
        	// result gets the generic connection-failure dialog.
        	if(-1 == bindRet) {
                Builder line23 = new Builder(mActivity);
                line23.setTitle("ライセンス認証");
                line23.setMessage("au Marketアプリがインストールされていません。");
                line23.setPositiveButton("終了", new OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        mActivity.finish();
                    }
                });
                line23.setNegativeButton("ダウンロード", new OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent intent = new Intent("android.intent.action.VIEW",
                                Uri.parse(au_mkt_app_url));
                        mActivity.startActivity(intent);
                        arg0.dismiss();
                        mActivity.finish();
                    }
                });
                // Cancelling also finishes the activity, so every way out of this dialog ends the
                // activity.
                line23.setOnCancelListener(new OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        mActivity.finish();
                    }
                });
                build = line23.create();
            }
        	else {
                Builder line29 = new Builder(mActivity);
                line29.setTitle("ライセンス認証");
                line29.setMessage("au Marketアプリとの接続が正常に処理できませんでした。");
                line29.setPositiveButton("終了", new OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        mActivity.finish();
                    }
                });
                line29.setOnCancelListener(new OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        mActivity.finish();
                    }
                });
                build = line29.create();
            }
        	// The client is unbound even though bind failed, before the caller is told the result.
        	mAlmlClient.unbind();
            if (mCallBack != null) mCallBack.checkEnd(false, build);
        }
    }

    private IALMLClientCallback mAlmlCallback = new IALMLClientCallback() {
        public void onAuthorizeLicenseResult(int errorCode, String arg1, String arg2,
                final Map<String, Object> responseMap) {
        	
            Runnable r = new Runnable() {
                public void run() {
                    boolean check = false;
                    AlertDialog dialog = null;
                    
                    // errorCode 0 passes only when apassStatus is 1; any other status clears the
                    // client cache and shows both values, for example "ERROR_CODE:0&2" for status
                    // 2.
                    if(errorCode == 0) {
                        int apassStatus = (Integer) responseMap.get("apassStatus");
                    	if (1 == apassStatus) {
                    		check = true;
                    	}
                    	else {
                    		mAlmlClient.clearCache(mActivity.getBaseContext());
                            Builder dlg = new Builder(mActivity);
                            dlg.setTitle("ライセンス認証");
                            dlg.setMessage("ライセンス認証に失敗しました。" + "\nERROR_CODE:" + errorCode + "&" + apassStatus);
                            dlg.setPositiveButton("終了", new OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mActivity.finish();
                                }
                            });
                            dlg.setOnCancelListener(new OnCancelListener() {
                                
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mActivity.finish();
                                }
                            });
                            dialog = dlg.create();
                    	}
                    } else if(errorCode == -4) {
                        mActivity.finish();
                    } else if (errorCode == -1) {
                        AlertDialog.Builder dlg = new Builder(mActivity);
                        dlg.setTitle("ライセンス認証");
                        dlg.setMessage("通信に失敗しました。通信環境を確認し、再度実行してください。" + "\nERROR_CODE:" + errorCode);
                        dlg.setPositiveButton("終了", new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mActivity.finish();
							}
                        });

                        dlg.setOnCancelListener(new OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								
								mActivity.finish();
							}
                        });
                        dialog = dlg.create();
                    } else if (errorCode != -2 && errorCode != -3) {
                        Builder dlg = new Builder(mActivity);
                        dlg.setTitle("ライセンス認証");
                        dlg.setMessage("ライセンス認証に失敗しました。" + "\nERROR_CODE:" + errorCode);
                        dlg.setPositiveButton("終了", new OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mActivity.finish();
                            }
                        });
                        dlg.setOnCancelListener(new OnCancelListener() {
                            
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mActivity.finish();
                            }
                        });
                        dialog = dlg.create();
                    } else {
                        AlertDialog.Builder dlg = new Builder(mActivity);
                        dlg.setTitle("ライセンス認証");
                        dlg.setMessage("au one Marketサーバとの通信に失敗しました。時間をおいて再度実行してください。\nERROR_CODE:" + errorCode);
                        dlg.setPositiveButton("終了", new OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mActivity.finish();
                            }
                        });
                        dlg.setOnCancelListener(new OnCancelListener() {
                            
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mActivity.finish();
                            }
                        });
                        dialog = dlg.create();
                    }
                    // Every branch reaches this point, so the client is unbound exactly once per
                    // result before the caller hears of it.
                    mAlmlClient.unbind();
                    if (mCallBack != null) mCallBack.checkEnd(check, dialog);
                }
            };
            mHandler.post(r);

        }
    }; /* mAlmlCallback */

    // ライセンス認証のバックグランドバージョンチェック
    void bvcCheck() {
    	// ユーザのライセンスチェックをバックグランドで行う。
    	mAlmlClient = new ALMLClient();
    	// Background mode builds no dialogs; a bind failure of any kind is reported at once as
    	// checkEnd(false, null).
    	if (mAlmlClient.bind(mContext) == 0) {
			mAlmlClient.authorizeLicense(mContext.getPackageName(), mBVCCallback,CACHE_TIME, SEED);
		} else {
			mAlmlClient.unbind();
            if (mCallBack != null) mCallBack.checkEnd(false, null);
		}
    }

    
    // ライセンスチェックのコールバック
    private IALMLClientCallback mBVCCallback = new IALMLClientCallback() {
    	@Override
		public void onAuthorizeLicenseResult(int errorCode, String arg1, String arg2,
				Map<String, Object> responseMap) {
			
			// The same apassStatus rule as the activity callback applies, but every nonzero
			// errorCode is simply a silent failure.
			Runnable r = new Runnable() {
	    		public void run() {
					boolean check = false;
					if(errorCode == 0) {
						int apassStatus = (Integer) responseMap.get("apassStatus");
						if (1 == apassStatus) {
							check = true;
						} else {
							mAlmlClient.clearCache(mContext);
						}
					}

					mAlmlClient.unbind();
		            // The dialog is always null here because background mode has no activity to
		            // show one in.
		            if (mCallBack != null) mCallBack.checkEnd(check, null);
	    		}
	    	};
	    	mHandler.post(r);
		}
	}; /* mBVCCallback */
}

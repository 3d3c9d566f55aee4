/*
 * Turns the copier thread's messages into listener callbacks on the given looper. Progress is read
 * from the copier's fields when each message is handled, not from the message itself.
 */
package com.dalmeria.installer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 把拷贝线程的消息（100 进度，101 结束，102 出错）转成监听器的回调
 */
class CopyHandler extends Handler {

    final ObbCopier copier;

    CopyHandler(ObbCopier copier, Looper looper) {
        super(looper);
        this.copier = copier;
    }

    @Override
    public void handleMessage(Message msg) {
        // Cleared before the listener check, so copying resets on end or error even when no
        // listener is set.
        if (msg.what == 101 || msg.what == 102) {
            copier.copying = false;
        }
        ProgressListener listener = copier.listener;
        if (listener == null) return;
        switch (msg.what) {
            case 100:
                listener.onCopyProgress(copier.copiedSize, copier.totalSize);
                break;
            case 101:
                listener.onCopyEnd((String) msg.obj);
                break;
            case 102:
                listener.onCopyError();
                break;
        }
    }
}

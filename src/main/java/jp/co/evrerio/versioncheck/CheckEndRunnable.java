/*
 * When run, a false flag stops the held service, while a true flag starts a thread with an empty
 * body and leaves the service running.
 */
package jp.co.evrerio.versioncheck;

class CheckEndRunnable implements Runnable {
    final BVCService service;
    final boolean check;

    CheckEndRunnable(BVCService bservice, boolean flag) {
        service = bservice;
        check = flag;
    }

    public void run() {
        if(check) {
            (new Thread(new Runnable() {
                public void run() {
                }
            })).start();
        }
        else
            service.stopSelf();
    }
}

/*
 * Receives the choice from DialogUtils.seledialog: local, camera, or cancel without a choice.
 */
package com.lanvevik.server;

public interface SeleMethodDialogcallback {
    void seletlocal();
    void seletcamera();
    void onCancel();
}

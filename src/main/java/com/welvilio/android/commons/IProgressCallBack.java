/*
 * Callback pair for Progress: serializable() produces data on a worker thread, and excute(msg)
 * receives it on the handler thread.
 */
package com.welvilio.android.commons;

import android.os.Message;

import java.io.Serializable;

public interface IProgressCallBack {
    public void excute(Message msg);

    public Serializable serializable();
}

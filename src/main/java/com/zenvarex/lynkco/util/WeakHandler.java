/*
 * Handler that keeps only a weak reference to its IHandler owner and forwards each message to it,
 * so a queued message does not keep the owner reachable. Messages arriving after the owner is
 * collected are dropped.
 */
package com.zenvarex.lynkco.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 解决内存泄露，在Activity中的Handler：
 * 1. 首先定义一个弱引用的实例
 * 2. 实现IHandler接口
 * 3. 在IHandler的handleMessage中去实现。
 * 4. 调用WeakHandler的handleMessage
 */
public class WeakHandler extends Handler {
    private WeakReference<IHandler> mRef = null;

    public WeakHandler(IHandler handler) {
        mRef = new WeakReference<>(handler);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Read once: the owner may be collected between two reads.
        IHandler owner = mRef != null ? mRef.get() : null;
        if (owner != null) {
            owner.handleMessage(msg);
        }
    }

    public interface IHandler {
        void handleMessage(Message msg);
    }
}

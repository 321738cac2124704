/*
 * Declares one method through which implementers are handed an Android Handler.
 */
package com.miui.networkassistant.base.signal;

import android.os.Handler;

public interface IMessageSender {
    public void setHandler(Handler handler);
}

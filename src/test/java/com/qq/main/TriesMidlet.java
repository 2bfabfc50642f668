/*
 * The tries launcher: the browser MIDlet started behind its start-up check. Its onStart runs
 * checkRmsVersion, the code right behind the check, the first time it is called.
 */
package com.qq.main;

import java.lang.reflect.Method;

public class TriesMidlet extends MainMidlet {
    public void onStart() {
        if (!this.initPending) {
            return;
        }
        try {
            Method m = MainMidlet.class.getDeclaredMethod("checkRmsVersion", new Class[0]);
            m.setAccessible(true);
            m.invoke(this, new Object[0]);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}

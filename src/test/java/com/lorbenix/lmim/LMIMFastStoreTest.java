/*
 * Checks LMIMFastStore's IM token cache. A token is kept for one uid and removed on request. It is
 * refused once the stored save time is more than about a week away from now, in either direction.
 * setUp gives IMBaseHelper the Application before any store call.
 */
package com.lorbenix.lmim;

import static org.junit.Assert.*;

import android.content.Context;

import com.im.imlogic.IMBaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LMIMFastStoreTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final LMIMFastStore store = LMIMFastStore.sharedInstance();

    @Before
    public void setUp() {
        IMBaseHelper.getInstance().setApplication(RuntimeEnvironment.getApplication());
    }

    /**
     * Overwrites the save time kept under "expire" in the "cmim" preferences, as a decimal string.
     * commit writes synchronously, so the next load reads the new value.
     */
    private static void setExpire(long time) {
        RuntimeEnvironment.getApplication().getSharedPreferences("cmim", Context.MODE_PRIVATE)
                .edit().putString("expire", "" + time).commit();
    }

    @Test
    public void tokenIsCachedForItsUidUntilRemoved() {
        assertEquals(0, store.saveIMTokenToCache("u1", "tok-1"));
        assertEquals("tok-1", store.loadCMIMTokenFromCache("u1"));
        assertNull(store.loadCMIMTokenFromCache("u2"));
        assertEquals(0, store.removeIMTokenCache());
        assertNull(store.loadCMIMTokenFromCache("u1"));
    }

    @Test
    public void tokenExpiresAfterOneWeek() {
        assertEquals(0, store.saveIMTokenToCache("u1", "tok-1"));
        long now = System.currentTimeMillis();
        // Six days old still loads and eight days old does not, so the cut-off lies between them.
        setExpire(now - 6 * DAY);
        assertEquals("tok-1", store.loadCMIMTokenFromCache("u1"));
        setExpire(now - 8 * DAY);
        assertNull(store.loadCMIMTokenFromCache("u1"));
        setExpire(now + 8 * DAY); // clock set back: also too far apart
        assertNull(store.loadCMIMTokenFromCache("u1"));
    }
}

/*
 * Saves a config with non-ASCII text through SecureConfigStore, reads it back unchanged, then
 * clears it.
 */
package com.elteren.threexuivpn;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureConfigStoreTest {
    @Test
    public void savedConfigLoadsBackAndClearLeavesNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String config = "{\"outbounds\":[{\"type\":\"vless\",\"tag\":\"прокси\"}]}";
        new SecureConfigStore(context).save(config);
        // Each step uses a new instance, so the value has to come from storage rather than from
        // the object. After clear, load gives "".
        assertEquals(config, new SecureConfigStore(context).load());
        new SecureConfigStore(context).clear();
        assertEquals("", new SecureConfigStore(context).load());
    }
}

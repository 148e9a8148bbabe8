package com.fenvofen.ts;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonModuleTest {
    private final Host host = new Host();

    @Test
    public void getVersionReadsTheManifest() throws Exception {
        Host.Result result = new Host.Result();
        host.module.getVersion(result);
        ReadableMap version = (ReadableMap) result.first();
        assertEquals(0, version.getInt("code"));
        assertEquals(1, version.getInt("versionCode"));
        assertEquals("1.0", version.getString("versionName"));
    }
}

/*
 * Sends the SDK's version to the server, then checks that the client records it as reported and
 * that the server keeps it under alice.
 */
package cn.jpush.im.android.net.command;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.SdkTestBase;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.helpers.CommandHelper;

/** The version the server took is stored. */
@RunWith(RobolectricTestRunner.class)
public class SdkVersionCommandTest extends SdkTestBase {

    @Test
    public void reportedVersionIsStored() throws Exception {
        String version = JMessageClient.getSdkVersionString();
        // Cleared first, so the wait passes only after the command stores it; with a null
        // callback, polling is the only sign that it finished.
        ClientConfig.setReportedSdkVersion(null);

        CommandHelper.sendCommand(new SdkVersionCommand(version, 8, 8), null);

        waitFor(() -> version.equals(ClientConfig.getReportedSdkVersion()));
        assertEquals(version, server.data().sdkVersions.get("alice"));
    }
}

package cn.jpush.im.android.net.command;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.api.BasicCallback;
import cn.jpush.im.server.ImServer;
import cn.jpush.im.server.ServerData;

/** The SDK initialized, alice (uid 1) logged in, and the IM server stand-in holding alice and bob (uid 2). */
abstract class ServerTestBase {
    static final String APP_KEY = "key";
    ImServer server;

    @Before
    public void startServer() throws Exception {
        ClientConfig.context = RuntimeEnvironment.getApplication();
        ClientConfig.setUid(1);
        ClientConfig.setUserName("alice");
        JCoreInterface.setAppKey(APP_KEY);
        server = ImServer.start();
        ClientConfig.setServerUrl(server.url());
        addUser(1, "alice");
        addUser(2, "bob");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void addUser(long uid, String name) {
        ServerData.User user = new ServerData.User();
        user.uid = uid;
        user.username = name;
        server.data().users.put(uid, user);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A callback answered on the calling thread, whose code a test waits for. */
    static final class Answer extends BasicCallback {
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile int code;

        Answer() {
            super(false);
        }

        @Override
        public void gotResult(int responseCode, String responseMessage) {
            code = responseCode;
            done.countDown();
        }

        int code() throws InterruptedException {
            assertTrue(done.await(5, TimeUnit.SECONDS));
            return code;
        }
    }
}

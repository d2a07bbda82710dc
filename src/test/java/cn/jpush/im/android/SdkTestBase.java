/*
 * Before each test, points ClientConfig at the Robolectric application and logged-in user 1,
 * starts a fresh ImServer, seeds three users under one app key and registers on the default
 * EventBus so each event posted there lands in posted. After each test it unregisters and stops
 * the server. The helpers seed groups on the server and optionally in GroupCache, build SyncEvent
 * protos, and poll for asynchronous results while draining the main looper.
 */
package cn.jpush.im.android;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.impl.GroupEntity;
import cn.jpush.im.android.protocol.proto.MessageProto.SyncEvent;
import cn.jpush.im.android.util.JsonUtil;
import cn.jpush.im.api.BasicCallback;
import cn.jpush.im.server.ImServer;
import cn.jpush.im.server.ServerData;

/**
 * The SDK initialized, alice (uid 1) logged in, the IM server stand-in holding alice, bob (2) and carol (3);
 * the events posted are kept.
 */
public abstract class SdkTestBase {
    protected static final String APP_KEY = "key";
    protected ImServer server;
    /**
     * A copy-on-write list, because events can be added from a background thread while the test
     * thread reads it.
     */
    protected final List<Object> posted = new CopyOnWriteArrayList<>();

    @Before
    public void startSdk() throws Exception {
        ClientConfig.context = RuntimeEnvironment.getApplication();
        ClientConfig.setUid(1);
        ClientConfig.setUserName("alice");
        JCoreInterface.setAppKey(APP_KEY);
        server = ImServer.start();
        // Set only after start, since the server's URL is known once it runs; MediaDownloader
        // builds its download URLs from this value.
        ClientConfig.setServerUrl(server.url());
        addUser(1, "alice");
        addUser(2, "bob");
        addUser(3, "carol");
        EventBus.getDefault().register(this);
    }

    @After
    public void stopSdk() {
        // Without unregistering, the bus would keep this finished test instance and keep
        // collecting events into it.
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    @Subscribe
    public void onEvent(Object event) {
        posted.add(event);
    }

    /**
     * Keeps the posting order and matches subclasses too, through isInstance.
     */
    protected <T> List<T> posted(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : posted) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }

    protected ServerData.User addUser(long uid, String name) {
        ServerData.User user = new ServerData.User();
        user.uid = uid;
        user.username = name;
        user.appkey = APP_KEY;
        // Keyed by uid, so adding the same uid again replaces the user.
        server.data().users.put(uid, user);
        return user;
    }

    /** A group held by the server, and by the group cache when cached. */
    protected ServerData.Group group(long gid, boolean cached, Long... members) {
        ServerData.Group group = new ServerData.Group();
        group.gid = gid;
        group.name = "g" + gid;
        group.members.addAll(Arrays.asList(members));
        server.data().groups.put(gid, group);
        if (cached) {
            // The cached entity is built from JSON with only gid and members; for gid 10 with
            // members 1, 2, 3 that is {"gid":10,"members":[1,2,3]}, so the name is not cached.
            GroupCache.saveGroup(JsonUtil.fromJson("{\"gid\":" + gid + ",\"members\":"
                    + JsonUtil.toJson(group.members) + "}", GroupEntity.class));
        }
        return group;
    }

    protected static SyncEvent.Builder event(long id, int type, long from, long gid, Long... to) {
        // The id also serves as the server message id and the create time.
        return SyncEvent.newBuilder().setEventId(id).setEventType(type).setFromUid(from).setGroupId(gid)
                .setServerMessageId(id).setCtime(id).addAllToUid(Arrays.asList(to));
    }

    /** Polls for 10 s (the first Robolectric test in a JVM can take 7 s), running the main looper's tasks. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit; idling the main looper each round runs the
        // tasks posted to the main thread.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Checks once more so a condition reached in the final round still passes.
        assertTrue("not reached in 10 s", condition.getAsBoolean());
    }

    /** A callback answered on any thread, whose code a test waits for. */
    public static final class Answer extends BasicCallback {
        /**
         * Null until the callback is answered; volatile so the waiting thread sees the write.
         */
        private volatile Integer code;

        public Answer() {
            // Passes false for isRunInUIThread.
            super(false);
        }

        @Override
        public void gotResult(int responseCode, String responseMessage) {
            code = responseCode;
        }

        public int code() throws InterruptedException {
            // Blocks for at most 10 s, then fails the test if no answer came.
            waitFor(() -> code != null);
            return code;
        }
    }
}

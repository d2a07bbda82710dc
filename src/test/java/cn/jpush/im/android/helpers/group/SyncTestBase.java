package cn.jpush.im.android.helpers.group;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.impl.GroupEntity;
import cn.jpush.im.android.protocol.proto.MessageProto.SyncEvent;
import cn.jpush.im.android.util.JsonUtil;
import cn.jpush.im.api.BasicCallback;
import cn.jpush.im.server.ImServer;
import cn.jpush.im.server.ServerData;

/** alice (uid 1) logged in; the IM server stand-in holds alice, bob (2) and carol (3); events posted are kept. */
public abstract class SyncTestBase {
    ImServer server;
    final List<Object> posted = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        ClientConfig.context = RuntimeEnvironment.getApplication();
        ClientConfig.setUid(1);
        ClientConfig.setUserName("alice");
        JCoreInterface.setAppKey("key");
        server = ImServer.start();
        ClientConfig.setServerUrl(server.url());
        String[] names = {"alice", "bob", "carol"};
        for (int i = 0; i < names.length; i++) {
            ServerData.User user = new ServerData.User();
            user.uid = i + 1;
            user.username = names[i];
            user.appkey = "key";
            server.data().users.put(user.uid, user);
        }
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    @Subscribe
    public void onEvent(Object event) {
        posted.add(event);
    }

    <T> List<T> posted(Class<T> type) {
        List<T> found = new CopyOnWriteArrayList<>();
        for (Object event : posted) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }

    static SyncEvent.Builder event(long id, int type, long from, long gid, Long... to) {
        return SyncEvent.newBuilder().setEventId(id).setEventType(type).setFromUid(from).setGroupId(gid)
                .setServerMessageId(id).setCtime(id).addAllToUid(Arrays.asList(to));
    }

    /** A group held by the server, and by the group cache when cached. */
    ServerData.Group group(long gid, boolean cached, Long... members) {
        ServerData.Group group = new ServerData.Group();
        group.gid = gid;
        group.name = "g" + gid;
        group.members.addAll(Arrays.asList(members));
        server.data().groups.put(gid, group);
        if (cached) {
            GroupCache.saveGroup(JsonUtil.fromJson("{\"gid\":" + gid + ",\"members\":"
                    + JsonUtil.toJson(group.members) + "}", GroupEntity.class));
        }
        return group;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A callback answered on any thread, whose code a test waits for. */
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
            for (int i = 0; i < 100 && done.getCount() > 0; i++) {
                ShadowLooper.idleMainLooper();
                done.await(50, TimeUnit.MILLISECONDS);
            }
            assertTrue(done.getCount() == 0);
            return code;
        }
    }
}

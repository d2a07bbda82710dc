package cn.jpush.im.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.util.UserChangeNotifier;
import cn.jpush.im.server.ImServer;
import cn.jpush.im.server.ServerData;

/**
 * Issue 5: users and a group that the IM server stand-in holds are fetched by the tasks and
 * UserChangeNotifier, kept, and answered to the callbacks; an unknown user answers an error code.
 * The user table's names are blank, so the users are kept in UserChangeNotifier's names, not read back
 * from UserInfoManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {
    private static final String KEY = "key";
    private ImServer server;
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ClientConfig.context = RuntimeEnvironment.getApplication();
        ClientConfig.setUid(1);
        ClientConfig.setUserName("alice");
        JCoreInterface.setAppKey(KEY);
        server = ImServer.start();
        ClientConfig.setServerUrl(server.url());
        addUser(2, "bob");
        addUser(3, "carol");
        ServerData.Group group = new ServerData.Group();
        group.gid = 10;
        group.name = "team";
        group.owner = 2;
        group.members.addAll(Arrays.asList(1L, 2L));
        server.data().groups.put(group.gid, group);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void addUser(long uid, String name) {
        ServerData.User user = new ServerData.User();
        user.uid = uid;
        user.username = name;
        user.appkey = KEY;
        user.nickname = name.toUpperCase();
        server.data().users.put(uid, user);
    }

    private GetUserInfoCallback userCallback() {
        return new GetUserInfoCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage, UserInfo info) {
                answers.add(responseCode);
                answers.add(info);
            }
        };
    }

    @Test
    public void userAndGroupAreFetchedKeptAndAnswered() throws Exception {
        new GetUserInfoTask(2, userCallback(), false, false, true).execute();
        assertEquals(0, answers.get(0));
        assertEquals("BOB", ((UserInfo) answers.get(1)).getNickname());
        assertEquals("bob", UserChangeNotifier.getUsername(2L));
        assertEquals(2L, UserChangeNotifier.toUserId("bob", KEY));

        new GetGroupInfoTask(10, new GetGroupInfoCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage, GroupInfo groupInfo) {
                answers.add(groupInfo);
            }
        }, false, false, true).execute();
        assertEquals("team", ((GroupInfo) answers.get(2)).getGroupName());
        assertEquals("team", GroupCache.getGroupInfo(10).getGroupName());
        assertEquals(Set.of(1L, 2L), GroupCache.queryMembers(10));

        final CountDownLatch done = new CountDownLatch(1);
        UserChangeNotifier.getUserInfoList(Arrays.asList(2L, 3L), new GetUserInfoListCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage, List<UserInfo> userInfoList) {
                answers.add(responseCode);
                answers.add(userInfoList.size());
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(0, 2), answers.subList(3, 5));
        assertEquals("carol", UserChangeNotifier.getUsername(3L));
    }

    @Test
    public void unknownUserAnswersErrorCode() {
        new GetUserInfoTask(99, userCallback(), false, false, true).execute();
        new GetUserInfoTask("nobody", KEY, userCallback(), false, false, true).execute();
        assertEquals(Arrays.asList(898002, null, 898002, null), answers);
        assertNull(UserChangeNotifier.getUsername(99L));
    }
}

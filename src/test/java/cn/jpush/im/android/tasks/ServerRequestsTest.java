/*
 * Each callback appends to the shared answers list in the order it runs. The user callback adds
 * its code and then its UserInfo, the group callback adds its GroupInfo, and the list callback
 * adds its code and the list size, so the assertions read fixed positions 0 to 4. The task results
 * are asserted right after execute returns, while the list request is awaited with waitFor. The
 * list is a CopyOnWriteArrayList, which allows adds from another thread.
 */
package cn.jpush.im.android.tasks;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.im.android.SdkTestBase;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.util.UserChangeNotifier;
import cn.jpush.im.server.ServerData;

/**
 * The server requests that the handlers rest on: a user and a group that the IM server stand-in holds are
 * fetched by the tasks and UserChangeNotifier, kept, and answered to the callbacks; an unknown user answers
 * an error code. The user table's names are blank, so the users are kept in UserChangeNotifier's names, not
 * read back from UserInfoManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest extends SdkTestBase {
    private final List<Object> answers = new CopyOnWriteArrayList<>();

    @Before
    public void addNicknameAndGroup() {
        // Bob is uid 2 with nickname BOB; group 10 holds uids 1 and 2, is named team and is owned
        // by uid 2.
        addUser(2, "bob").nickname = "BOB";
        ServerData.Group group = group(10, false, 1L, 2L);
        group.name = "team";
        group.owner = 2;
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
        // The fetch also records the username and the name-to-uid mapping for the app key.
        assertEquals("bob", UserChangeNotifier.getUsername(2L));
        assertEquals(2L, UserChangeNotifier.toUserId("bob", APP_KEY));

        new GetGroupInfoTask(10, new GetGroupInfoCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage, GroupInfo groupInfo) {
                answers.add(groupInfo);
            }
        }, false, false, true).execute();
        assertEquals("team", ((GroupInfo) answers.get(2)).getGroupName());
        assertEquals("team", GroupCache.getGroupInfo(10).getGroupName());
        // Fetching the group also caches its members, here 1 and 2.
        assertEquals(Set.of(1L, 2L), GroupCache.queryMembers(10));

        UserChangeNotifier.getUserInfoList(Arrays.asList(2L, 3L), new GetUserInfoListCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage, List<UserInfo> userInfoList) {
                answers.add(responseCode);
                answers.add(userInfoList.size());
            }
        });
        waitFor(() -> answers.size() == 5);
        assertEquals(Arrays.asList(0, 2), answers.subList(3, 5));
        // Uid 3 is not set up in this class; its name carol is expected from the server data, and
        // the list answer counts both uids, giving size 2.
        assertEquals("carol", UserChangeNotifier.getUsername(3L));
    }

    @Test
    public void unknownUserAnswersErrorCode() {
        new GetUserInfoTask("nobody", APP_KEY, userCallback(), false, false, true).execute();
        assertEquals(Arrays.asList(898002, null), answers);
        // The unknown user gets no uid mapping, so toUserId gives 0.
        assertEquals(0L, UserChangeNotifier.toUserId("nobody", APP_KEY));
    }
}

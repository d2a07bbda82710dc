/*
 * Part of the IM server stand-in (see ImServer): the REST routes that answer the SDK's tasks as JSON, from
 * the data the server keeps (ServerData). An unknown user or group answers 404 with {"code", "message"};
 * in a list of ids, the unknown ones are left out.
 *   GET /users/{uid}, /users?username=&appkey=        a user
 *   GET /users/{uid}/friends, /users/{uid}/blacklist  users
 *   GET /users/{uid}/nodisturb                        {"users": [...], "groups": [...]}
 *   GET /users/{uid}/blockedgroups                    groups
 *   GET /groups/{gid}                                 a group with its member ids
 *   GET /groups/{gid}/members                         users
 *   GET /groups?ids=1,2, /chatrooms?ids=1,2           groups, chat rooms
 */
package cn.jpush.im.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

final class RestApi {
    private static final Gson GSON = new Gson();

    private RestApi() {
    }

    static void register(HttpServer server, final ServerData data) {
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Object answer = answer(data, exchange.getRequestURI());
                int status = answer == null ? 404 : 200;
                if (answer == null) {
                    answer = Map.of("code", PacketService.NOT_FOUND, "message", "not found: " + exchange.getRequestURI());
                }
                byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        };
        server.createContext("/users", handler);
        server.createContext("/groups", handler);
        server.createContext("/chatrooms", handler);
    }

    /** The answer to a request, null when what it names is unknown. */
    private static Object answer(ServerData data, URI uri) {
        String[] path = uri.getPath().split("/");
        Map<String, String> query = query(uri.getRawQuery());
        if (path[1].equals("chatrooms")) {
            return find(data.chatRooms, ids(query.get("ids")));
        }
        if (path[1].equals("groups")) {
            if (path.length == 2) {
                return find(data.groups, ids(query.get("ids")));
            }
            ServerData.Group group = data.groups.get(Long.parseLong(path[2]));
            return group == null || path.length == 3 ? group : find(data.users, group.members);
        }
        ServerData.User user = path.length > 2 ? data.users.get(Long.parseLong(path[2]))
                : data.userByName(query.get("username"));
        if (user == null || path.length == 2 && !Objects.equals(user.appkey, query.get("appkey"))) {
            return null;
        }
        if (path.length == 3) {
            return user;
        }
        switch (path[3]) {
            case "friends":
                return find(data.users, list(data.friends, user.uid));
            case "blacklist":
                return find(data.users, list(data.blacklist, user.uid));
            case "nodisturb":
                return Map.of("users", find(data.users, list(data.noDisturbUsers, user.uid)),
                        "groups", find(data.groups, list(data.noDisturbGroups, user.uid)));
            case "blockedgroups":
                return find(data.groups, list(data.blockedGroups, user.uid));
            default:
                return null;
        }
    }

    private static Collection<Long> list(Map<Long, Set<Long>> lists, long uid) {
        return lists.getOrDefault(uid, Collections.<Long>emptySet());
    }

    /** The known ones of the ids, in their order. */
    private static <T> List<T> find(Map<Long, T> known, Collection<Long> ids) {
        List<T> found = new ArrayList<>();
        for (Long id : ids) {
            if (known.containsKey(id)) {
                found.add(known.get(id));
            }
        }
        return found;
    }

    private static List<Long> ids(String ids) {
        List<Long> list = new ArrayList<>();
        for (String id : ids.split(",")) {
            list.add(Long.parseLong(id));
        }
        return list;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}

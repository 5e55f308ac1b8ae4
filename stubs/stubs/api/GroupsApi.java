package stubs.api;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import stubs.api.ApiServer.Account;
import stubs.api.ApiServer.Call;
import stubs.api.ApiServer.Reply;

/**
 * Part of the stand-in API server (see ApiServer): chat groups and broadcast lists. Each group
 * keeps its name, its members (by nick, with their admin and mute flags), whether it allows
 * followers, its photo (JPEG bytes under a photo id, the group's "avatar") and its invite code,
 * which revoking replaces. Only members see a group (others get 404 id "not found"); the name,
 * followers flag, photo, invite code, other members and deletion are the admins' to change; mute
 * is each member's own. A user the admin adds (on creation or later) gets an invite over the chat
 * service (ChatApi). Replies come as {"body": ...}.
 */
public final class GroupsApi {

    /** One group or broadcast list. */
    public static final class Group {
        public final String id;
        public String name;
        public boolean broadcast;
        public boolean followers;
        public String avatar;
        public String inviteCode = newCode();
        /** Members by nick in lower case. */
        public final Map<String, Member> members = new LinkedHashMap<>();

        Group(String id) {
            this.id = id;
        }

        public Member member(String nick) {
            return nick == null ? null : members.get(nick.toLowerCase());
        }

        /** The group as the given member sees it: their own admin and mute flags, and every member. */
        Map<String, Object> toJson(Member me) {
            List<Object> list = new ArrayList<>();
            for (Member m : members.values()) {
                list.add(m.toJson(m == me));
            }
            return Json.object("id", id, "name", name, "broadcast", broadcast, "followers", followers,
                    "avatar", avatar, "invite_code", inviteCode, "admin", me.admin, "mute", me.mute, "members", list);
        }
    }

    /** A member of a group; mute is theirs alone, so only they see it. */
    public static final class Member {
        public final String nick;
        public final String name;
        public boolean admin;
        public boolean mute;

        Member(Account account) {
            this.nick = account.nick;
            this.name = account.name;
        }

        Map<String, Object> toJson(boolean own) {
            Map<String, Object> json = Json.object("nick", nick, "name", name, "admin", admin);
            if (own) {
                json.put("mute", mute);
            }
            return json;
        }
    }

    private static final Map<ApiServer, GroupsApi> INSTALLED = new WeakHashMap<>();

    private final ApiServer server;
    /** Groups by id, and the photos (JPEG bytes) by photo id. */
    public final Map<String, Group> groups = new LinkedHashMap<>();
    public final Map<String, byte[]> photos = new LinkedHashMap<>();
    private int lastId;

    private GroupsApi(ApiServer server) {
        this.server = server;
    }

    /** The groups part of this server. */
    public static synchronized GroupsApi of(ApiServer server) {
        return INSTALLED.get(server);
    }

    /** Makes a group with the account (which must have a nick) as its admin and the others as members. */
    public Group create(Account admin, String name, boolean broadcast, Account... others) {
        synchronized (server) {
            Group group = new Group("g" + (++lastId));
            group.name = name;
            group.broadcast = broadcast;
            add(group, admin).admin = true;
            for (Account other : others) {
                add(group, other);
                ChatApi.of(server).push(other.nick, "invite", admin.nick, name);
            }
            groups.put(group.id, group);
            return group;
        }
    }

    private static Member add(Group group, Account account) {
        Member member = new Member(account);
        group.members.put(account.nick.toLowerCase(), member);
        return member;
    }

    private static String newCode() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** Keeps a base64 JPEG as a new photo and returns its id. */
    private String savePhoto(String base64) {
        String id = "p" + (++lastId);
        photos.put(id, Base64.getDecoder().decode(base64));
        return id;
    }

    static void install(final ApiServer server) {
        final GroupsApi api = new GroupsApi(server);
        synchronized (GroupsApi.class) {
            INSTALLED.put(server, api);
        }

        // Creates a group: {"name", "broadcast", "members": [nicks], "photo": base64 JPEG}. The
        // creator is its admin; 400 without a name, 404 for a member nick nobody has.
        server.route("POST", "/device/{device}/group", call -> {
            Account account = server.session(call);
            if (account == null || account.nick == null) {
                return ApiServer.noSession();
            }
            String name = call.field("name");
            if (name == null || name.trim().isEmpty()) {
                return Reply.errors(400, "name", "invalid");
            }
            List<Account> others = new ArrayList<>();
            Object members = ((Map<?, ?>) call.body).get("members");
            if (members instanceof List) {
                for (Object nick : (List<?>) members) {
                    Account other = AccountsApi.byNick(server, String.valueOf(nick));
                    if (other == null) {
                        return Reply.errors(404, "members", "not found");
                    }
                    if (other != account) {
                        others.add(other);
                    }
                }
            }
            Group group = api.create(account, name.trim(), Boolean.parseBoolean(call.field("broadcast")),
                    others.toArray(new Account[0]));
            if (call.field("photo") != null) {
                group.avatar = api.savePhoto(call.field("photo"));
            }
            return Reply.json(200, Json.object("body", group.toJson(group.member(account.nick))));
        });

        server.route("GET", "/device/{device}/group/{id}", call -> api.answer(call, false, (g, me) -> null));

        // Changes the name, the followers flag or the photo (base64 JPEG): admins only.
        server.route("PUT", "/device/{device}/group/{id}", call -> api.answer(call, true, (g, me) -> {
            String name = call.field("name");
            if (name != null) {
                if (name.trim().isEmpty()) {
                    return Reply.errors(400, "name", "invalid");
                }
                g.name = name.trim();
            }
            if (call.field("followers") != null) {
                g.followers = Boolean.parseBoolean(call.field("followers"));
            }
            if (call.field("photo") != null) {
                g.avatar = api.savePhoto(call.field("photo"));
            }
            return null;
        }));

        server.route("DELETE", "/device/{device}/group/{id}", call -> api.answer(call, true, (g, me) -> {
            api.groups.remove(g.id);
            return Reply.json(200, Json.object("body", Json.object("id", g.id)));
        }));

        // A new invite code: the old one stops working. Admins only.
        server.route("POST", "/device/{device}/group/{id}/revoke", call -> api.answer(call, true, (g, me) -> {
            g.inviteCode = newCode();
            return null;
        }));

        server.route("GET", "/device/{device}/group/{id}/member", call -> api.answer(call, false, (g, me) -> {
            List<Object> list = new ArrayList<>();
            for (Member m : g.members.values()) {
                list.add(m.toJson(m == me));
            }
            return Reply.json(200, Json.object("body", list));
        }));

        // A member's properties: {"mute"} (their own only), {"admin"} and {"member"} (admins, or
        // "member": false for oneself, which is leaving). "member": true adds a user to the group.
        server.route("PUT", "/device/{device}/group/{id}/member/{nick}", call -> api.answer(call, false, (g, me) -> {
            Member target = g.member(call.param("nick"));
            boolean self = target == me;
            String mute = call.field("mute");
            String admin = call.field("admin");
            String member = call.field("member");
            if (mute != null && !self || admin != null && !me.admin
                    || member != null && !me.admin && !(self && member.equals("false"))) {
                return Reply.errors(403, "admin", "forbidden");
            }
            if (target == null) {
                Account account = AccountsApi.byNick(server, call.param("nick"));
                if (account == null || !"true".equals(member)) {
                    return Reply.errors(404, "nick", "not found");
                }
                target = add(g, account);
                ChatApi.of(server).push(account.nick, "invite", me.nick, g.name);
            }
            if ("false".equals(member)) {
                g.members.remove(target.nick.toLowerCase());
                return Reply.json(200, Json.object("body", target.toJson(self)));
            }
            if (mute != null) {
                target.mute = Boolean.parseBoolean(mute);
            }
            if (admin != null) {
                target.admin = Boolean.parseBoolean(admin);
            }
            return Reply.json(200, Json.object("body", target.toJson(self)));
        }));

        // Removes a member: oneself (leaving) or, for admins, anyone.
        server.route("DELETE", "/device/{device}/group/{id}/member/{nick}", call -> api.answer(call, false, (g, me) -> {
            Member target = g.member(call.param("nick"));
            if (target == null) {
                return Reply.errors(404, "nick", "not found");
            }
            if (target != me && !me.admin) {
                return Reply.errors(403, "admin", "forbidden");
            }
            g.members.remove(target.nick.toLowerCase());
            return Reply.json(200, Json.object("body", target.toJson(false)));
        }));
    }

    private interface Change {
        /** Changes the group; null answers with the group as it is after the change. */
        Reply apply(Group group, Member me);
    }

    /** Checks the session, that the caller is a member (and an admin when asked), then applies the change. */
    private Reply answer(Call call, boolean adminOnly, Change change) {
        Account account = server.session(call);
        if (account == null) {
            return ApiServer.noSession();
        }
        Group group = groups.get(call.param("id"));
        Member me = group == null ? null : group.member(account.nick);
        if (me == null) {
            return Reply.errors(404, "id", "not found");
        }
        if (adminOnly && !me.admin) {
            return Reply.errors(403, "admin", "forbidden");
        }
        Reply reply = change.apply(group, me);
        return reply != null ? reply : Reply.json(200, Json.object("body", group.toJson(me)));
    }
}

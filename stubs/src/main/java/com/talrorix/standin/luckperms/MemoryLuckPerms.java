// Stand-in for the LuckPerms plug-in (the implementation behind the real net.luckperms:api 5.4):
// groups with parents and context-bound nodes, users with groups, and a permission check in a context,
// kept in memory. The API's interfaces are answered by java.lang.reflect.Proxy objects that handle only
// the methods the project calls (by name) and throw UnsupportedOperationException for any other.
package com.talrorix.standin.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ContextSetFactory;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeEqualityPredicate;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.query.QueryMode;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.util.Tristate;

/**
 * Nothing here reaches storage or the event bus: changes made through the proxies post no
 * LuckPerms events, and each checkPermission call walks the held nodes afresh instead of reading
 * cached data. install() reaches the provider's non-public register method by reflection, so the
 * latest instance is the one LuckPermsProvider.get() answers.
 */
public final class MemoryLuckPerms {
    private static volatile MemoryLuckPerms current;

    /** Contexts are key=value pairs; a node applies where the query's contexts contain all of its own. */
    private record NodeData(String key, boolean value, Set<Map.Entry<String, String>> contexts) {
        String groupName() {
            return key.startsWith("group.") ? key.substring("group.".length()) : null;
        }
    }

    private record Query(QueryMode mode, Set<Map.Entry<String, String>> contexts) {
        boolean covers(NodeData node) {
            return mode == QueryMode.NON_CONTEXTUAL || contexts.containsAll(node.contexts());
        }
    }

    /** A group (name) or a user (uuid and username) with its own nodes. */
    private static final class Holder {
        final String name;
        final UUID uuid;
        final List<NodeData> nodes = new CopyOnWriteArrayList<>();

        Holder(String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
        }

        @Override
        public String toString() {
            return uuid == null ? name : name + "/" + uuid;
        }
    }

    private final Map<String, Holder> groups = new ConcurrentHashMap<>();
    private final Map<UUID, Holder> users = new ConcurrentHashMap<>();
    private final LuckPerms api;

    private MemoryLuckPerms() {
        groups.put("default", new Holder("default", null));
        ContextSetFactory contextSetFactory = proxy(ContextSetFactory.class, "factory",
            Map.of("immutableBuilder", a -> contextBuilder()));
        ContextManager contextManager = proxy(ContextManager.class, "contexts", Map.of(
            "getContextSetFactory", a -> contextSetFactory,
            "queryOptionsBuilder", a -> queryBuilder((QueryMode) a[0])));
        NodeBuilderRegistry nodeBuilders = proxy(NodeBuilderRegistry.class, "nodes",
            Map.of("forKey", a -> nodeBuilder((String) a[0])));
        api = proxy(LuckPerms.class, this, Map.of(
            "getGroupManager", a -> groupManager(),
            "getUserManager", a -> userManager(),
            "getContextManager", a -> contextManager,
            "getNodeBuilderRegistry", a -> nodeBuilders));
    }

    /** Creates a fresh instance and registers it so that LuckPermsProvider.get() answers it. */
    public static LuckPerms install() {
        MemoryLuckPerms instance = new MemoryLuckPerms();
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, instance.api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot register the LuckPerms stand-in", e);
        }
        current = instance;
        return instance.api;
    }

    /** The instance last installed (for the console and tests). */
    public static MemoryLuckPerms current() {
        return current;
    }

    /** Creates the group (names are lower-cased, as LuckPerms does), inheriting from the parent if given. */
    public void createGroup(String name, String parentOrNull) {
        Holder group = groups.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new Holder(n, null));
        if (parentOrNull != null) {
            addNode(group, inheritance(parentOrNull));
        }
    }

    /** Makes the player a member of the group (the user is created if needed). */
    public void addUserToGroup(UUID uuid, String name, String group) {
        addNode(user(uuid, name), inheritance(group));
    }

    // --- model ---

    private static NodeData inheritance(String group) {
        return new NodeData("group." + group.toLowerCase(Locale.ROOT), true, Set.of());
    }

    /** A new user starts in the "default" group, their primary group. */
    private Holder user(UUID uuid, String name) {
        return users.computeIfAbsent(uuid, u -> {
            Holder user = new Holder(name, u);
            user.nodes.add(inheritance("default"));
            return user;
        });
    }

    /** Adds the node unless held; one with the same key and contexts but the other value is replaced. */
    private static DataMutateResult addNode(Holder holder, NodeData node) {
        synchronized (holder) {
            if (holder.nodes.contains(node)) {
                return DataMutateResult.FAIL_ALREADY_HAS;
            }
            removeNode(holder, node);
            holder.nodes.add(node);
            return DataMutateResult.SUCCESS;
        }
    }

    /** Removes the nodes with the same key and contexts, whatever their value. */
    private static DataMutateResult removeNode(Holder holder, NodeData node) {
        synchronized (holder) {
            boolean removed = holder.nodes.removeIf(n -> n.key().equals(node.key()) && n.contexts().equals(node.contexts()));
            return removed ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
        }
    }

    /** Like LuckPerms: the value of the equal node held, else UNDEFINED. */
    private static Tristate containsNode(Holder holder, NodeData node, NodeEqualityPredicate predicate) {
        // LuckPerms' NodeMap.contains accepts other equality predicates, such as IGNORE_VALUE, but
        // only EXACT is handled here and any other throws; nodes here also carry no expiry.
        if (predicate != NodeEqualityPredicate.EXACT) {
            throw new UnsupportedOperationException("stand-in LuckPerms: only NodeEqualityPredicate.EXACT");
        }
        return holder.nodes.contains(node) ? Tristate.of(node.value()) : Tristate.UNDEFINED;
    }

    /** The first applicable node for the permission: the holder's own, then its groups depth-first. */
    private Tristate check(Holder holder, String permission, Query query, Set<Holder> visited) {
        if (!visited.add(holder)) {
            return Tristate.UNDEFINED;
        }
        for (NodeData node : holder.nodes) {
            // Keys match only exactly here, so a node such as foo.* grants nothing for foo.bar,
            // whereas LuckPerms applies wildcard nodes by default.
            if (node.key().equals(permission) && query.covers(node)) {
                return Tristate.of(node.value());
            }
        }
        // Parents are tried in the order their inheritance nodes were added, with no regard to
        // group weight, which LuckPerms uses to order inherited groups.
        for (NodeData node : holder.nodes) {
            Holder parent = node.groupName() == null ? null : groups.get(node.groupName());
            if (parent != null && node.value() && query.covers(node)) {
                Tristate result = check(parent, permission, query, visited);
                if (result != Tristate.UNDEFINED) {
                    return result;
                }
            }
        }
        return Tristate.UNDEFINED;
    }

    // --- API views ---

    private GroupManager groupManager() {
        // saveGroup completes at once and writes nothing, and loadGroup looks only in memory,
        // where LuckPerms would read from and write to its storage.
        return proxy(GroupManager.class, "groups", Map.of(
            "getGroup", a -> group(groups.get(((String) a[0]).toLowerCase(Locale.ROOT))),
            "getLoadedGroups", a -> groups.values().stream().map(this::group).collect(Collectors.toSet()),
            "loadGroup", a -> CompletableFuture.completedFuture(
                Optional.ofNullable(group(groups.get(((String) a[0]).toLowerCase(Locale.ROOT))))),
            "saveGroup", a -> CompletableFuture.completedFuture(null)));
    }

    private UserManager userManager() {
        return proxy(UserManager.class, "users", Map.of(
            "getUser", a -> user(users.get((UUID) a[0])),
            "loadUser", a -> CompletableFuture.completedFuture(
                user(user((UUID) a[0], a.length > 1 ? (String) a[1] : null))),
            "getLoadedUsers", a -> users.values().stream().map(this::user).collect(Collectors.toSet())));
    }

    private Group group(Holder holder) {
        return holder == null ? null : proxy(Group.class, holder, Map.of(
            "getName", a -> holder.name,
            "data", a -> nodeMap(holder),
            "getNodes", a -> nodes(holder, a)));
    }

    private User user(Holder holder) {
        if (holder == null) {
            return null;
        }
        CachedDataManager cachedData = proxy(CachedDataManager.class, holder, Map.of(
            "getPermissionData", a -> permissionData(holder, (Query) self(a[0]))));
        // getPrimaryGroup always answers default here, whatever groups the user holds, while
        // LuckPerms returns the user's stored primary group, which can be changed.
        return proxy(User.class, holder, Map.of(
            "getUniqueId", a -> holder.uuid,
            "getPrimaryGroup", a -> "default",
            "getNodes", a -> nodes(holder, a),
            "getCachedData", a -> cachedData));
    }

    private CachedPermissionData permissionData(Holder holder, Query query) {
        return proxy(CachedPermissionData.class, query, Map.of(
            "checkPermission", a -> check(holder, (String) a[0], query, new HashSet<>())));
    }

    private static NodeMap nodeMap(Holder holder) {
        return proxy(NodeMap.class, holder, Map.of(
            "add", a -> addNode(holder, (NodeData) self(a[0])),
            "remove", a -> removeNode(holder, (NodeData) self(a[0])),
            "contains", a -> containsNode(holder, (NodeData) self(a[0]), (NodeEqualityPredicate) a[1])));
    }

    /** getNodes() or getNodes(NodeType): the holder's nodes, of that type if one is given. */
    private static List<Node> nodes(Holder holder, Object[] args) {
        List<Node> result = new ArrayList<>();
        for (NodeData data : holder.nodes) {
            Node node = node(data);
            if (args.length == 0 || ((NodeType<?>) args[0]).matches(node)) {
                result.add(node);
            }
        }
        return result;
    }

    private static Node node(NodeData data) {
        String group = data.groupName();
        if (group != null) {
            return proxy(InheritanceNode.class, data, Map.of("getGroupName", a -> group));
        }
        return proxy(PermissionNode.class, data, Map.of());
    }

    // --- builders ---

    private static ImmutableContextSet.Builder contextBuilder() {
        Set<Map.Entry<String, String>> entries = new LinkedHashSet<>();
        return proxy(ImmutableContextSet.Builder.class, new Object(), Map.of(
            "add", a -> {
                entries.add(Map.entry((String) a[0], (String) a[1]));
                return SELF;
            },
            "build", a -> contextSet(Set.copyOf(entries))));
    }

    private static ImmutableContextSet contextSet(Set<Map.Entry<String, String>> entries) {
        return proxy(ImmutableContextSet.class, entries, Map.of());
    }

    @SuppressWarnings("unchecked")
    private static Set<Map.Entry<String, String>> contextsOf(Object contextSet) {
        return (Set<Map.Entry<String, String>>) self(contextSet);
    }

    private static NodeBuilder<?, ?> nodeBuilder(String key) {
        boolean[] value = {true};
        List<Set<Map.Entry<String, String>>> contexts = new ArrayList<>(List.of(Set.of()));
        return proxy(NodeBuilder.class, new Object(), Map.of(
            "value", a -> {
                value[0] = (Boolean) a[0];
                return SELF;
            },
            "context", a -> {
                contexts.set(0, contextsOf(a[0]));
                return SELF;
            },
            "build", a -> node(new NodeData(key, value[0], contexts.get(0)))));
    }

    private static QueryOptions.Builder queryBuilder(QueryMode mode) {
        List<Set<Map.Entry<String, String>>> contexts = new ArrayList<>(List.of(Set.of()));
        return proxy(QueryOptions.Builder.class, new Object(), Map.of(
            "context", a -> {
                contexts.set(0, contextsOf((ContextSet) a[0]));
                return SELF;
            },
            "build", a -> proxy(QueryOptions.class, new Query(mode, contexts.get(0)), Map.of())));
    }

    // --- proxies ---

    /** Returned by a method body to mean "the proxy itself" (builders). */
    private static final Object SELF = new Object();

    private static Object self(Object proxy) {
        return ((Handler) Proxy.getInvocationHandler(proxy)).self;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Object self, Map<String, Function<Object[], Object>> methods) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            new Handler(type.getSimpleName(), self, methods));
    }

    /** Dispatches by method name; two proxies of one type are equal when they stand for equal objects. */
    private record Handler(String label, Object self, Map<String, Function<Object[], Object>> methods)
            implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            Object[] a = args == null ? new Object[0] : args;
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return a[0] != null && a[0].getClass() == proxy.getClass() && self.equals(MemoryLuckPerms.self(a[0]));
                    case "hashCode":
                        return self.hashCode();
                    default:
                        return label + "[" + self + "]";
                }
            }
            Function<Object[], Object> body = methods.get(method.getName());
            if (body == null) {
                throw new UnsupportedOperationException("stand-in LuckPerms: " + label + "." + method.getName());
            }
            Object result = body.apply(a);
            return result == SELF ? proxy : result;
        }
    }
}

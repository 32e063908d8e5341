// Stand-in host's ActiveObjects (for Atlassian's ActiveObjects): one in-memory table per entity interface, rows keyed
// by the @PrimaryKey column; entities are proxies of the entity interface whose getters read and whose setters stage
// column values (column = property name in UPPER_SNAKE case) until save(). Where clauses are read in the simple SQL the
// plugin writes: conditions joined by AND, each a comparison, LIKE or IN, or a parenthesised OR of them.
package host.common;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.PrimaryKey;
import org.springframework.stereotype.Component;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@Component
public class HostActiveObjects implements ActiveObjects {

    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*(>=|<=|<>|!=|=|<|>|LIKE|IN)\\s*(.+)", Pattern.CASE_INSENSITIVE);

    private final Map<Class<?>, Map<Object, Map<String, Object>>> tables = new HashMap<>();

    @Override
    public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        Map<String, Object> row = new HashMap<>();
        for (DBParam param : params) {
            row.put(param.getField(), param.getValue());
        }
        Object key = row.get(primaryKeyColumn(type));
        if (key == null) {
            throw new IllegalArgumentException("No value for the primary key " + primaryKeyColumn(type) + " of " + type.getName());
        }
        if (table(type).putIfAbsent(key, row) != null) {
            throw new IllegalStateException("A " + type.getSimpleName() + " with the key " + key + " exists already");
        }
        return entity(type, key);
    }

    @Override
    public synchronized <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return table(type).containsKey(key) ? entity(type, key) : null;
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return select(type, query.getWhereClause(), query.getWhereParams(), query.getOrderClause(), query.getOffset(), query.getLimit());
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return select(type, criteria, parameters, null, 0, -1);
    }

    @Override
    public <T extends RawEntity<K>, K> int count(Class<T> type, Query query) {
        return find(type, query).length;
    }

    @Override
    public synchronized <T extends RawEntity<K>, K> int deleteWithSQL(Class<T> type, String criteria, Object... parameters) {
        Predicate<Map<String, Object>> where = where(criteria, parameters);
        Map<Object, Map<String, Object>> table = table(type);
        int before = table.size();
        table.values().removeIf(where);
        return before - table.size();
    }

    @Override
    public synchronized <T> T executeInTransaction(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }

    private synchronized <T> T[] select(Class<T> type, String criteria, Object[] parameters, String order, int offset, int limit) {
        Predicate<Map<String, Object>> where = where(criteria, parameters);
        List<Object> keys = table(type).entrySet().stream()
                .filter(entry -> where.test(entry.getValue()))
                .sorted(Map.Entry.comparingByValue(order(order)))
                .skip(offset)
                .limit(limit < 0 ? Long.MAX_VALUE : limit)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(type, keys.size());
        for (int i = 0; i < result.length; i++) {
            result[i] = entity(type, keys.get(i));
        }
        return result;
    }

    private Map<Object, Map<String, Object>> table(Class<?> type) {
        return tables.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    private <T> T entity(Class<T> type, Object key) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Entity(type, key)));
    }

    private static String primaryKeyColumn(Class<?> type) {
        for (Method method : type.getMethods()) {
            PrimaryKey primaryKey = method.getAnnotation(PrimaryKey.class);
            if (primaryKey != null) {
                return primaryKey.value();
            }
        }
        return "ID";
    }

    /** The column of a property: the @PrimaryKey name on its getter, else the property name in UPPER_SNAKE case. */
    private static String column(Class<?> type, String property) {
        for (String prefix : new String[]{"get", "is"}) {
            try {
                PrimaryKey primaryKey = type.getMethod(prefix + property).getAnnotation(PrimaryKey.class);
                if (primaryKey != null) {
                    return primaryKey.value();
                }
            } catch (NoSuchMethodException e) {
                // no such getter: try the next prefix
            }
        }
        return property.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
    }

    private static Predicate<Map<String, Object>> where(String criteria, Object[] parameters) {
        Predicate<Map<String, Object>> all = row -> true;
        if (criteria == null || criteria.isBlank()) {
            return all;
        }
        Iterator<Object> values = Arrays.asList(parameters == null ? new Object[0] : parameters).iterator();
        for (String part : criteria.trim().split("(?i)\\s+AND\\s+")) {
            String conditions = part.trim();
            if (conditions.startsWith("(") && conditions.endsWith(")")) {
                conditions = conditions.substring(1, conditions.length() - 1);
            }
            Predicate<Map<String, Object>> any = row -> false;
            for (String condition : conditions.split("(?i)\\s+OR\\s+")) {
                any = any.or(condition(condition.trim(), values));
            }
            all = all.and(any);
        }
        return all;
    }

    private static Predicate<Map<String, Object>> condition(String condition, Iterator<Object> values) {
        Matcher matcher = CONDITION.matcher(condition);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported condition: " + condition);
        }
        String column = matcher.group(1).toUpperCase(Locale.ROOT);
        String operator = matcher.group(2).toUpperCase(Locale.ROOT);
        String operand = matcher.group(3).trim();
        if (operator.equals("IN")) {
            List<String> list = Arrays.stream(operand.replaceAll("^\\(|\\)$", "").split(","))
                    .map(item -> item.trim().replaceAll("^'|'$", "")).collect(Collectors.toList());
            return row -> row.get(column) != null && list.contains(text(row.get(column)));
        }
        Object value = operand.equals("?") ? values.next()
                : operand.startsWith("'") ? operand.substring(1, operand.length() - 1) : Long.valueOf(operand);
        if (operator.equals("LIKE")) {
            Pattern like = Pattern.compile(Arrays.stream(text(value).split("%", -1)).map(Pattern::quote)
                    .collect(Collectors.joining(".*")), Pattern.DOTALL);
            return row -> row.get(column) != null && like.matcher(text(row.get(column))).matches();
        }
        return row -> {
            Object actual = row.get(column);
            if (actual == null) {
                return false;
            }
            int comparison = compare(actual, value);
            switch (operator) {
                case "=": return comparison == 0;
                case ">=": return comparison >= 0;
                case "<=": return comparison <= 0;
                case ">": return comparison > 0;
                case "<": return comparison < 0;
                default: return comparison != 0;
            }
        };
    }

    /** Orders rows by "COLUMN [ASC|DESC], ..."; nulls first. */
    private static Comparator<Map<String, Object>> order(String order) {
        Comparator<Map<String, Object>> comparator = (a, b) -> 0;
        if (order == null || order.isBlank()) {
            return comparator;
        }
        for (String part : order.trim().split("\\s*,\\s*")) {
            String[] words = part.split("\\s+");
            String column = words[0].toUpperCase(Locale.ROOT);
            Comparator<Map<String, Object>> byColumn = Comparator.comparing(row -> row.get(column),
                    Comparator.nullsFirst(HostActiveObjects::compare));
            comparator = comparator.thenComparing(words.length > 1 && words[1].equalsIgnoreCase("DESC") ? byColumn.reversed() : byColumn);
        }
        return comparator;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return text(a).compareTo(text(b));
    }

    private static String text(Object value) {
        return value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
    }

    private final class Entity implements InvocationHandler {

        private final Class<?> type;
        private final Object key;
        private final Map<String, Object> staged = new HashMap<>();

        private Entity(Class<?> type, Object key) {
            this.type = type;
            this.key = key;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            int arguments = args == null ? 0 : args.length;
            if (name.equals("equals") && arguments == 1) {
                return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                        && Proxy.getInvocationHandler(args[0]) instanceof Entity other && other.type == type && other.key.equals(key);
            } else if (name.equals("hashCode") && arguments == 0) {
                return Objects.hash(type, key);
            } else if (name.equals("toString") && arguments == 0) {
                return type.getSimpleName() + "[" + key + "]";
            }
            synchronized (HostActiveObjects.this) {
                Map<String, Object> row = table(type).get(key);
                if (name.equals("save") && arguments == 0) {
                    if (row != null) {
                        row.putAll(staged);
                    }
                    staged.clear();
                    return null;
                } else if (name.startsWith("set") && arguments == 1) {
                    staged.put(column(type, name.substring(3)), args[0]);
                    return null;
                } else if ((name.startsWith("get") || name.startsWith("is")) && arguments == 0) {
                    String column = column(type, name.substring(name.startsWith("get") ? 3 : 2));
                    Object value = staged.containsKey(column) ? staged.get(column) : row == null ? null : row.get(column);
                    Class<?> returnType = method.getReturnType();
                    return value == null && returnType.isPrimitive() ? Array.get(Array.newInstance(returnType, 1), 0) : value;
                }
            }
            throw new UnsupportedOperationException("Not an entity accessor: " + method);
        }
    }
}

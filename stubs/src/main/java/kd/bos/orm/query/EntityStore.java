// Stand-in for the host platform's ORM engine: loads and saves entity objects in the system database.
package kd.bos.orm.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;

public final class EntityStore {
    private EntityStore() {
    }

    /** Every object of the type (with its entry rows) matching all the filters. */
    public static DynamicObject[] load(DynamicObjectType type, QFilter[] filters) {
        Query q = new Query();
        StringBuilder where = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(q.filter(type, f));
            }
        }
        String sql = "SELECT " + String.join(",", columns(type, "t0.").keySet()) + " FROM " + type.getTableName()
                + " t0" + q.joins + where;
        Connection cn = TX.getConnection("ISCB", true);
        try {
            List<DynamicObject> list = query(cn, type, sql, q.values);
            for (DynamicObject o : list) {
                for (DynamicProperty e : entries(type)) {
                    DynamicObjectType rows = e.getItemType();
                    o.getDynamicObjectCollection(e.getName()).addAll(query(cn, rows, "SELECT "
                            + String.join(",", columns(rows, "").keySet()) + " FROM " + rows.getTableName()
                            + " WHERE " + rows.getParentColumn() + "=? ORDER BY fseq", Arrays.asList(o.getPkValue())));
                }
            }
            return list.toArray(new DynamicObject[0]);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            close(cn);
        }
    }

    /** Inserts or updates (by pk existence) each stored object; its entry rows are rewritten. */
    public static void save(DynamicObject[] objects) {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            cn.setAutoCommit(false);
            for (DynamicObject o : objects) {
                DynamicObjectType type = o.getDataEntityType();
                if (type.getTableName() != null) {
                    Object id = write(cn, o, null, 0);
                    for (DynamicProperty e : entries(type)) {
                        DynamicObjectType rows = e.getItemType();
                        update(cn, "DELETE FROM " + rows.getTableName() + " WHERE " + rows.getParentColumn() + "=?",
                                Arrays.asList(id));
                        int seq = 0;
                        for (DynamicObject row : o.getDynamicObjectCollection(e.getName())) {
                            write(cn, row, id, seq++);
                        }
                    }
                }
            }
            cn.commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            close(cn);
        }
    }

    private static Object write(Connection cn, DynamicObject o, Object parentId, int seq) throws SQLException {
        DynamicObjectType type = o.getDataEntityType();
        DynamicProperty pk = type.getPrimaryKey();
        if (o.getPkValue() == null || o.getPkValue().equals(pk.getDefaultValue())) {
            o.set(pk.getName(), ID.genLongId());
        }
        Object id = pk.toDbValue(o.getPkValue());
        Map<String, DynamicProperty> cols = columns(type, "");
        cols.remove(pk.getColumn().toUpperCase());
        List<Object> values = new ArrayList<Object>();
        for (DynamicProperty p : cols.values()) {
            values.add(p.toDbValue(o.get(p instanceof BasedataProp ? p.getName() + "_id" : p.getName())));
        }
        String table = type.getTableName();
        values.add(id);
        if (parentId == null && exists(cn, "SELECT 1 FROM " + table + " WHERE " + pk.getColumn() + "=?", id)) {
            if (!cols.isEmpty()) {
                update(cn, "UPDATE " + table + " SET " + String.join("=?,", cols.keySet()) + "=? WHERE "
                        + pk.getColumn() + "=?", values);
            }
            return id;
        }
        List<String> names = new ArrayList<String>(cols.keySet());
        names.add(pk.getColumn());
        if (parentId != null) {
            names.add(type.getParentColumn());
            names.add("fseq");
            values.add(parentId);
            values.add(seq);
        }
        update(cn, "INSERT INTO " + table + " (" + String.join(",", names) + ") VALUES (" + marks(names.size()) + ")",
                values);
        return id;
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    private static boolean exists(Connection cn, String sql, Object id) throws SQLException {
        try (PreparedStatement ps = prepare(cn, sql, Arrays.asList(id)); ResultSet rs = ps.executeQuery()) {
            return rs.next();
        }
    }

    /** The stored properties by upper-case column (the first property of a shared column wins), with a prefix. */
    private static Map<String, DynamicProperty> columns(DynamicObjectType type, String prefix) {
        Map<String, DynamicProperty> cols = new LinkedHashMap<String, DynamicProperty>();
        for (IDataEntityProperty i : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) i;
            if (p.getColumn() != null && !cols.containsKey(prefix + p.getColumn().toUpperCase())) {
                cols.put(prefix + p.getColumn().toUpperCase(), p);
            }
        }
        return cols;
    }

    private static List<DynamicProperty> entries(DynamicObjectType type) {
        List<DynamicProperty> list = new ArrayList<DynamicProperty>();
        for (IDataEntityProperty i : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) i;
            if (p.getItemType() != null && p.getItemType().getTableName() != null) {
                list.add(p);
            }
        }
        return list;
    }

    private static List<DynamicObject> query(Connection cn, DynamicObjectType type, String sql, List<Object> values)
            throws SQLException {
        List<DynamicObject> list = new ArrayList<DynamicObject>();
        try (PreparedStatement ps = prepare(cn, sql, values); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject o = new DynamicObject(type);
                for (IDataEntityProperty i : type.getProperties()) {
                    DynamicProperty p = (DynamicProperty) i;
                    if (p.getColumn() != null) {
                        o.set(p.getName(), "text".equals(p.getType()) ? rs.getString(p.getColumn())
                                : rs.getObject(p.getColumn()));
                    }
                }
                list.add(o);
            }
        }
        return list;
    }

    private static void update(Connection cn, String sql, List<Object> values) throws SQLException {
        try (PreparedStatement ps = prepare(cn, sql, values)) {
            ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection cn, String sql, List<Object> values) throws SQLException {
        PreparedStatement ps = cn.prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            ps.setObject(i + 1, values.get(i));
        }
        return ps;
    }

    private static void close(Connection cn) {
        try {
            cn.close();
        } catch (SQLException e) {
            // nothing to do
        }
    }

    /** A filter turned into SQL over alias t0, with LEFT JOINs for dotted properties and bind values. */
    private static final class Query {
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> aliases = new HashMap<String, String>();
        final List<Object> values = new ArrayList<Object>();

        String filter(DynamicObjectType type, QFilter f) {
            String sql = compare(type, f);
            for (Object[] n : f.nests) {
                sql = "(" + sql + n[0] + filter(type, (QFilter) n[1]) + ")";
            }
            return sql;
        }

        private String compare(DynamicObjectType type, QFilter f) {
            DynamicProperty[] p = new DynamicProperty[1];
            String col = column(type, "t0", f.getProperty(), p);
            String cp = f.getCP().trim().toLowerCase();
            Object v = f.getValue();
            switch (cp) {
                case "is null":
                case "is not null":
                    return col + " " + cp;
                case "in":
                case "not in":
                    Collection<?> c = v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v);
                    if (c.isEmpty()) {
                        return "in".equals(cp) ? "1=0" : "1=1";
                    }
                    for (Object x : c) {
                        values.add(p[0].toDbValue(x));
                    }
                    return col + " " + cp + " (" + marks(c.size()) + ")";
                case "like":
                    values.add(v);
                    return col + " LIKE ?";
                case "ilike":
                    values.add(v);
                    return "LOWER(" + col + ") LIKE LOWER(?)";
                case "=":
                case "!=":
                case "<>":
                case ">":
                case ">=":
                case "<":
                case "<=":
                    values.add(p[0].toDbValue(v));
                    return col + " " + cp + " ?";
                default:
                    throw new IllegalArgumentException("unsupported compare " + cp);
            }
        }

        /** "name", "ref_id", "ref.id" or "ref.path" (joins the referenced table). */
        private String column(DynamicObjectType type, String alias, String path, DynamicProperty[] p) {
            DynamicProperty prop = type.getProperty(path);
            if (prop == null && path.endsWith("_id")) {
                prop = type.getProperty(path.substring(0, path.length() - 3));
            }
            int dot = path.indexOf('.');
            if (prop == null && dot > 0) {
                BasedataProp ref = (BasedataProp) type.getProperty(path.substring(0, dot));
                String rest = path.substring(dot + 1);
                if (!"id".equals(rest)) {
                    DynamicObjectType t = EntityMetadataCache.getDataEntityType(ref.getBaseEntityId());
                    String key = alias + "." + ref.getName();
                    String a = aliases.get(key);
                    if (a == null) {
                        a = "t" + (aliases.size() + 1);
                        aliases.put(key, a);
                        joins.append(" LEFT JOIN ").append(t.getTableName()).append(' ').append(a).append(" ON ")
                                .append(a).append('.').append(t.getPrimaryKey().getColumn()).append('=')
                                .append(alias).append('.').append(ref.getColumn());
                    }
                    return column(t, a, rest, p);
                }
                prop = ref;
            }
            if (prop == null) {
                throw new IllegalArgumentException(type.getName() + " has no property " + path);
            }
            p[0] = prop;
            return alias + "." + prop.getColumn();
        }
    }
}

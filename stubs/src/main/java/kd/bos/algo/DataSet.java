/* Stand-in of the kd.bos platform: rows of a query, with grouping and counting. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Map<String, Object>> rows;
    private String[] groupFields;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public DataSet groupBy(String[] fields) {
        DataSet grouped = new DataSet(rows);
        grouped.groupFields = fields;
        return grouped;
    }

    /** One row per group, holding the group fields and the group's row count as "count". */
    public DataSet count() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : groupFields) {
                key.add(row.get(f));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> g = new LinkedHashMap<>();
                for (String f : groupFields) {
                    g.put(f, row.get(f));
                }
                g.put("count", 0);
                return g;
            });
            group.put("count", (Integer) group.get("count") + 1);
        }
        return new DataSet(new ArrayList<>(groups.values()));
    }

    public DataSet finish() {
        return this;
    }

    /**
     * Closing does nothing in this stub, while a kd.bos data set frees its query resources when
     * closed.
     */
    @Override
    public void close() {
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }
}

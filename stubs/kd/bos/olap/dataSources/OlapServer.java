// Stand-in for the host OLAP server itself.
// In-memory cubes keyed by cube number. A cell is a member number per dimension plus measure
// values; a member that has children stands for the sum of its leaves, as the application's model
// cache gives them (a cube is named by its dataset's id).
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * Cubes live in one static map for the whole process. Each cube maps a sorted dimension-to-member
 * key to its measure values, and is locked while it is read or written. Select and compute turn
 * each filter member into its cover: the member plus the detail members that the model cache
 * reports, but only when the cube number is a dataset id. Select then adds each admitted cell into
 * every requested member whose cover holds that cell's member. A null value in a non-increment
 * save removes the measure, and removes the cell if that leaves it empty.
 */
final class OlapServer {

    private static final Map<String, Map<Map<String, String>, Map<String, Object>>> CUBES = new ConcurrentHashMap<>();
    private static final Pattern VALUE = Pattern.compile("\\s*value\\s*\\(\\s*'([^']*)'\\s*\\)\\s*");

    private OlapServer() {
    }

    private static Map<Map<String, String>, Map<String, Object>> cube(String cube) {
        return CUBES.computeIfAbsent(cube, k -> new LinkedHashMap<>());
    }

    /**
     * One row per combination of the selected dimensions' members: a filtered dimension yields its
     * requested members (a parent sums its leaves), an unfiltered one the members stored. Filtered
     * dimensions that are not selected only restrict the cells summed.
     */
    static List<Object[]> select(String cubeNumber, SelectCommandInfo info) {
        List<String> dims = info.getDimensions();
        List<String> measures = info.getMeasures();
        Map<String, Map<String, Set<String>>> covers = covers(model(cubeNumber), info.getFilters());
        Map<List<String>, BigDecimal[]> rows = new LinkedHashMap<>();
        // With excludeNull off and every selected dimension filtered, each combination of
        // requested members gets a row even when it has no data, and its measures stay null.
        if (!info.isExcludeNull() && covers.keySet().containsAll(dims)) {
            List<List<String>> choices = new ArrayList<>();
            dims.forEach(dim -> choices.add(new ArrayList<>(covers.get(dim).keySet())));
            cross(choices, 0, new ArrayList<>(), key -> rows.put(key, new BigDecimal[measures.size()]));
        }
        Map<Map<String, String>, Map<String, Object>> cube = cube(cubeNumber);
        synchronized (cube) {
            for (Map.Entry<Map<String, String>, Map<String, Object>> cell : cube.entrySet()) {
                Map<String, String> key = cell.getKey();
                if (!admitted(key, covers, dims)) {
                    continue;
                }
                List<List<String>> choices = new ArrayList<>();
                for (String dim : dims) {
                    String member = key.get(dim);
                    List<String> requested = new ArrayList<>();
                    if (covers.containsKey(dim)) {
                        covers.get(dim).forEach((number, leaves) -> {
                            if (leaves.contains(member)) {
                                requested.add(number);
                            }
                        });
                    } else if (member != null) {
                        requested.add(member);
                    }
                    choices.add(requested);
                }
                cross(choices, 0, new ArrayList<>(), rowKey -> {
                    BigDecimal[] sums = rows.computeIfAbsent(rowKey, k -> new BigDecimal[measures.size()]);
                    for (int i = 0; i < measures.size(); i++) {
                        BigDecimal value = toDecimal(cell.getValue().get(measures.get(i)));
                        if (value != null) {
                            sums[i] = sums[i] == null ? value : sums[i].add(value);
                        }
                    }
                });
            }
        }
        List<Object[]> result = new ArrayList<>(rows.size());
        rows.forEach((rowKey, sums) -> {
            if (info.isExcludeNull() && Arrays.stream(sums).allMatch(v -> v == null)) {
                return;
            }
            Object[] row = new Object[measures.size() + dims.size()];
            System.arraycopy(sums, 0, row, 0, sums.length);
            for (int i = 0; i < dims.size(); i++) {
                row[measures.size() + i] = rowKey.get(i);
            }
            result.add(row);
        });
        return result;
    }

    /** Each row holds the measures, then the members in the command's dimension order. */
    static void save(String cubeNumber, SaveCommandInfo info, List<Object[]> rows) {
        List<String> dims = info.getDimensions();
        List<String> measures = info.getMeasures();
        Map<Map<String, String>, Map<String, Object>> cube = cube(cubeNumber);
        synchronized (cube) {
            for (Object[] row : rows) {
                Map<String, String> key = new TreeMap<>();
                for (int i = 0; i < dims.size(); i++) {
                    key.put(dims.get(i), String.valueOf(row[measures.size() + i]));
                }
                for (int i = 0; i < measures.size(); i++) {
                    write(cube, key, measures.get(i), toDecimal(row[i]), info.isIncrement());
                }
            }
        }
    }

    /**
     * For each expression "Dim@m,... = value('Dim@s,...')": every cell of the source coordinate is
     * copied to the cell that has the target coordinate's members instead; a source dimension that
     * the target does not name is spread over that dimension's filter members. Targets outside the
     * filters are not written.
     */
    static void compute(String cubeNumber, ComputingCommandInfo info) {
        String measure = info.getMainMeaName();
        IModelCacheHelper model = model(cubeNumber);
        Map<String, Map<String, Set<String>>> covers = covers(model, info.getFilters());
        Map<Map<String, String>, Map<String, Object>> cube = cube(cubeNumber);
        synchronized (cube) {
            for (FelLambdaExpressionItem item : info.getExpressionItems()) {
                Matcher matcher = VALUE.matcher(item.getExpression());
                if (!matcher.matches()) {
                    throw new IllegalArgumentException("olap expression not supported: " + item.getExpression());
                }
                Map<String, String> target = coordinate(item.getExpressLeft());
                Map<String, Set<String>> source = new LinkedHashMap<>();
                coordinate(matcher.group(1)).forEach((dim, member) -> source.put(dim, cover(model, dim, member)));
                Map<String, Set<String>> spreads = new LinkedHashMap<>();
                for (String dim : source.keySet()) {
                    if (!target.containsKey(dim) && covers.containsKey(dim)) {
                        Set<String> members = new LinkedHashSet<>();
                        covers.get(dim).values().forEach(members::addAll);
                        spreads.put(dim, members);
                    }
                }
                Map<Map<String, String>, BigDecimal> writes = new LinkedHashMap<>();
                for (Map.Entry<Map<String, String>, Map<String, Object>> cell : cube.entrySet()) {
                    BigDecimal value = toDecimal(cell.getValue().get(measure));
                    if (value == null || !source.entrySet().stream().allMatch(
                            e -> e.getValue().contains(cell.getKey().get(e.getKey())))) {
                        continue;
                    }
                    List<Map<String, String>> targets = new ArrayList<>();
                    Map<String, String> first = new TreeMap<>(cell.getKey());
                    first.putAll(target);
                    targets.add(first);
                    for (Map.Entry<String, Set<String>> dimSpread : spreads.entrySet()) {
                        List<Map<String, String>> spread = new ArrayList<>();
                        for (Map<String, String> t : targets) {
                            for (String member : dimSpread.getValue()) {
                                Map<String, String> copy = new TreeMap<>(t);
                                copy.put(dimSpread.getKey(), member);
                                spread.add(copy);
                            }
                        }
                        targets = spread;
                    }
                    for (Map<String, String> t : targets) {
                        if (admitted(t, covers, null)) {
                            writes.merge(t, value, BigDecimal::add);
                        }
                    }
                }
                // Targets are overwritten, not added to. Two source cells that map to one target,
                // holding 3 and 4, write 7 and replace whatever that target held.
                writes.forEach((key, value) -> write(cube, key, measure, value, false));
            }
        }
    }

    private static void write(Map<Map<String, String>, Map<String, Object>> cube, Map<String, String> key,
                              String measure, BigDecimal value, boolean increment) {
        Map<String, Object> measures = cube.get(key);
        if (increment) {
            if (value == null) {
                return;
            }
            BigDecimal old = measures == null ? null : toDecimal(measures.get(measure));
            value = old == null ? value : old.add(value);
        }
        if (value == null) {
            if (measures != null) {
                measures.remove(measure);
                if (measures.isEmpty()) {
                    cube.remove(key);
                }
            }
            return;
        }
        cube.computeIfAbsent(key, k -> new HashMap<>()).put(measure, value);
    }

    /** True when, for each filtered dimension outside {@code skip}, the cell's member is covered. */
    private static boolean admitted(Map<String, String> key, Map<String, Map<String, Set<String>>> covers, List<String> skip) {
        for (Map.Entry<String, Map<String, Set<String>>> filter : covers.entrySet()) {
            if (skip != null && skip.contains(filter.getKey())) {
                continue;
            }
            String member = key.get(filter.getKey());
            if (filter.getValue().values().stream().noneMatch(leaves -> leaves.contains(member))) {
                return false;
            }
        }
        return true;
    }

    /** Per filtered dimension: each requested member with the members it covers. */
    private static Map<String, Map<String, Set<String>>> covers(IModelCacheHelper model, Map<String, String[]> filters) {
        Map<String, Map<String, Set<String>>> covers = new LinkedHashMap<>();
        filters.forEach((dim, members) -> {
            Map<String, Set<String>> byMember = new LinkedHashMap<>();
            for (String member : members) {
                byMember.put(member, cover(model, dim, member));
            }
            covers.put(dim, byMember);
        });
        return covers;
    }

    /** The member itself and its leaves. */
    private static Set<String> cover(IModelCacheHelper model, String dim, String member) {
        Set<String> cover = new HashSet<>();
        cover.add(member);
        if (model != null) {
            model.getMember(dim, 0L, member, RangeEnum.ALL_DETAIL.getIndex()).forEach(leaf -> cover.add(leaf.getNumber()));
        }
        return cover;
    }

    /** The model cache of the model whose dataset the cube holds; null for a cube of no dataset. */
    private static IModelCacheHelper model(String cubeNumber) {
        if (!cubeNumber.matches("\\d{1,18}")) {
            return null;
        }
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "model",
                new QFilter("id", "=", Long.valueOf(cubeNumber)).toArray());
        return dataset == null ? null : ModelCacheContext.getOrCreate(dataset.getLong("model"));
    }

    private static Map<String, String> coordinate(String text) {
        Map<String, String> coordinate = new LinkedHashMap<>();
        for (String part : text.split(",")) {
            String[] pair = part.trim().split("@", 2);
            if (pair.length == 2) {
                coordinate.put(pair[0].trim(), pair[1].trim());
            }
        }
        return coordinate;
    }

    private static void cross(List<List<String>> choices, int index, List<String> current,
                              java.util.function.Consumer<List<String>> sink) {
        if (index == choices.size()) {
            sink.accept(new ArrayList<>(current));
            return;
        }
        for (String choice : choices.get(index)) {
            current.add(choice);
            cross(choices, index + 1, current, sink);
            current.remove(current.size() - 1);
        }
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }
}

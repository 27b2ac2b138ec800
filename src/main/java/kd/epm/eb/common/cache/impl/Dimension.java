/*
 * Holds one dimension of a model and builds its member trees only when first asked for them. Key 0
 * is the dimension's own tree, read from its member-tree entity. Any other key is a view, built
 * from that view's entries using member data already loaded into the dimension's tree. getTree
 * caches every built tree in trees, so each tree is read once per instance. loadMembers and
 * loadView collect members and parent ids, then arrange links parents to children and addInOrder
 * flattens the result in preorder into a map keyed by member number.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 维度及其成员树。成员在首次使用时从成员树实体读取；视图（epm_dimensionview）按其分录重新组织维度成员，
 * 成员 id 与维度上相同，层级、长编码与是否明细按视图中的位置得出。
 */
public class Dimension extends BaseCache {
    private static final long serialVersionUID = 1L;

    /**
     * Columns loadMembers reads for each member; parent is used only to link members and is not
     * kept as an id.
     */
    private static final String MEMBER_FIELDS = "id,number,name,parent,longnumber,level,dseq,isleaf,aggoprt,dataset,decimalnum";

    private final Long modelId;
    private final String shortNumber;
    private final boolean preset;
    /** 视图 id（维度本身为 0）→ 按树的先序排列的成员，以编码为键 */
    private final Map<Long, Map<String, Member>> trees = new HashMap<>();

    public Dimension(Long modelId, Long id, String number, String name, String shortNumber) {
        super(id, number, name);
        this.modelId = modelId;
        this.shortNumber = shortNumber;
        // Fixed at construction: true when the number equals a SysDimensionEnum number, which
        // makes member queries filter by model alone.
        this.preset = isSysDimension(number);
    }

    /**
     * Scans every SysDimensionEnum value and compares its number with the given one.
     */
    private static boolean isSysDimension(String number) {
        for (SysDimensionEnum dimension : SysDimensionEnum.values()) {
            if (dimension.getNumber().equals(number)) {
                return true;
            }
        }
        return false;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public boolean isPreset() {
        return preset;
    }

    /**
     * “无”成员的编码：维度简码加 None，如 ICNone
     */
    public String getNoneNumber() {
        return shortNumber + "None";
    }

    /**
     * Goes through getTree, so a null view means the dimension's own tree; a number missing from
     * that view gives null even if the dimension has it.
     */
    public Member getMember(Long viewId, String number) {
        return getTree(viewId).get(number);
    }

    /**
     * Scans only the dimension's own tree, in preorder; datasetId must be non-null because equals
     * is called on it, and members with a null dataset never match.
     */
    public List<Member> getAllMembersByDataSetId(Long datasetId) {
        List<Member> members = new ArrayList<>();
        for (Member member : getTree(0L).values()) {
            if (datasetId.equals(member.getDatasetId())) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * 视图（或维度本身）的成员，按树的先序；未知视图没有成员
     */
    synchronized Map<String, Member> getTree(Long viewId) {
        // Ids that IDUtils.isNull reports as null share key 0, the dimension's own tree.
        Long key = IDUtils.isNull(viewId) ? 0L : viewId;
        Map<String, Member> tree = trees.get(key);
        if (tree == null) {
            // An unknown view yields an empty map, and that empty map is cached too, so it is not
            // queried again.
            tree = key == 0L ? loadMembers() : loadView(key);
            // Once stored, a tree stays as first read for the life of this object.
            trees.put(key, tree);
        }
        return tree;
    }

    private Map<String, Member> loadMembers() {
        QFilter filter = new QFilter("model", "=", modelId);
        // Preset dimensions are matched by model only; other dimensions also need the dimension
        // id.
        if (!preset) {
            filter.and("dimension", "=", getId());
        }
        // Insertion order follows the query rows, which is the order siblings keep before arrange
        // sorts them by seq.
        Map<Long, Member> byId = new LinkedHashMap<>();
        // Parent ids are held apart because a parent row may come after its child; linking waits
        // until all rows are read.
        Map<Member, Long> parentIds = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(SysDimensionEnum.getMemberTreemodelByNumber(getNumber()), MEMBER_FIELDS, filter.toArray())) {
            Member member = new Member(row.getLong("id"), row.getString("number"), row.getString("name"));
            member.longNumber = row.getString("longnumber");
            member.level = row.getInt("level");
            member.seq = row.getInt("dseq");
            member.leaf = row.getBoolean("isleaf");
            member.aggType = row.getString("aggoprt");
            // Checked for null first so a member without a dataset keeps datasetId null.
            member.datasetId = row.get("dataset") == null ? null : row.getLong("dataset");
            member.decimalnum = row.getInt("decimalnum");
            // A repeated id replaces the earlier member in byId.
            byId.put(member.getId(), member);
            parentIds.put(member, row.getLong("parent"));
        }
        return arrange(byId, parentIds, false);
    }

    private Map<String, Member> loadView(Long viewId) {
        // The base tree must exist first; this nested getTree call runs under the lock already
        // held, which Java allows.
        Map<String, Member> base = getTree(0L);
        Map<Long, Member> baseById = new HashMap<>();
        // View entries refer to members by id, so the base tree is indexed by id here.
        base.values().forEach(member -> baseById.put(member.getId(), member));
        Map<Long, Member> byId = new LinkedHashMap<>();
        Map<Member, Long> parentIds = new HashMap<>();
        QFilter filter = new QFilter("id", "=", viewId).and("dimension", "=", getId());
        for (DynamicObject row : QueryServiceHelper.query("epm_dimensionview", "entryentity.member member,entryentity.parent parent", filter.toArray())) {
            Member source = baseById.get(row.getLong("member"));
            // Entries whose member is not in the dimension's tree are dropped.
            if (source == null) {
                continue;
            }
            Member member = new Member(source.getId(), source.getNumber(), source.getName());
            // Order comes from the view's entries, not dseq: kept entries A, B, C get seq 1, 2, 3,
            // and a dropped entry uses no number.
            member.seq = byId.size() + 1;
            // Level, long number and leaf are not copied, because arrange derives them from the
            // member's place in the view.
            member.aggType = source.aggType;
            member.datasetId = source.datasetId;
            member.decimalnum = source.decimalnum;
            byId.put(member.getId(), member);
            parentIds.put(member, row.getLong("parent"));
        }
        return arrange(byId, parentIds, true);
    }

    /**
     * 按上级 id 连成树，同级按 dseq 排序后先序排列；derive 时按树中位置得出层级、长编码与是否明细
     */
    private static Map<String, Member> arrange(Map<Long, Member> byId, Map<Member, Long> parentIds, boolean derive) {
        List<Member> roots = new ArrayList<>();
        for (Member member : byId.values()) {
            // A parent id not found in byId, such as 0 or a member outside this tree, gives null,
            // so the member becomes a root, as does a member that is its own parent.
            Member parent = byId.get(parentIds.get(member));
            if (parent == null || parent == member) {
                roots.add(member);
            } else {
                member.parent = parent;
                parent.children.add(member);
            }
        }
        Map<String, Member> tree = new LinkedHashMap<>();
        // Roots are sorted by seq like any other sibling list.
        addInOrder(roots, tree, derive);
        return tree;
    }

    private static void addInOrder(List<Member> siblings, Map<String, Member> tree, boolean derive) {
        // Sorts each list in place and stably, so members with equal seq keep their insertion
        // order.
        siblings.sort(Comparator.comparingInt(Member::getSeq));
        for (Member member : siblings) {
            if (derive) {
                // Preorder sets a parent before its children. For example, root R, child A and
                // grandchild X give levels 1, 2, 3 and long number R!A!X, and only X is a leaf.
                member.level = member.parent == null ? 1 : member.parent.level + 1;
                member.longNumber = member.parent == null ? member.getNumber() : member.parent.longNumber + "!" + member.getNumber();
                member.leaf = member.children.isEmpty();
            }
            // A repeated number replaces the value but keeps the position of the first entry in
            // the LinkedHashMap.
            tree.put(member.getNumber(), member);
            addInOrder(member.children, tree, derive);
        }
    }
}

/*
 * Builds fixed option lists for the member tree's common fields. Each field has one getter for its
 * root node, which has a null parent, and one for its values, whose parent is the field key. Both
 * go through nodes, which turns alternating key and name arguments into maps.
 */
package kd.epm.eb.ebBusiness.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 维度成员树的公共字段选项：每项为 key（字段或取值）与 name（显示名称），
 * 第一层为字段节点，第二层为该字段的取值（parent 指向字段）
 */
public class CreateCommonFieldUtil {

    public static List<Map<String, String>> getAccountUse4TreeNode() {
        return nodes(null, "accountuse", "科目用途");
    }

    public static List<Map<String, String>> getAccountUseList4TreeNode() {
        return nodes("accountuse", "1", "预算", "2", "控制", "3", "分析");
    }

    public static List<Map<String, String>> getAccountType4TreeNode() {
        return nodes(null, "accounttype", "科目类型");
    }

    public static List<Map<String, String>> getAccountTypeList4TreeNode() {
        return nodes("accounttype", "1", "资产", "2", "负债", "3", "权益", "4", "收入", "5", "成本费用");
    }

    public static List<Map<String, String>> getIsICEntityTreeNode() {
        return nodes(null, "isinnerorg", "是否往来组织");
    }

    public static List<Map<String, String>> getEntityList4TreeNode() {
        return nodes("isinnerorg", "1", "是", "0", "否");
    }

    /**
     * Arguments alternate key and name; an odd count would throw ArrayIndexOutOfBoundsException on
     * the last key.
     */
    private static List<Map<String, String>> nodes(String parent, String... keyAndNames) {
        // One node per pair: nodes("isinnerorg","1","是","0","否") gives two maps, each with parent
        // isinnerorg.
        List<Map<String, String>> nodes = new ArrayList<>(keyAndNames.length / 2);
        for (int i = 0; i < keyAndNames.length; i += 2) {
            Map<String, String> node = new LinkedHashMap<>(4);
            node.put("key", keyAndNames[i]);
            node.put("name", keyAndNames[i + 1]);
            // parent is put even when null, so every node has the same three keys.
            node.put("parent", parent);
            nodes.add(node);
        }
        return nodes;
    }
}

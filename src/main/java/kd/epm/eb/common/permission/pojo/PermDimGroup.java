/*
 * Holds an ordered list of dimension numbers.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 定向维度集：一起控制成员权限的一组维度
 */
public class PermDimGroup {

    private final List<String> dimNums;

    public PermDimGroup(List<String> dimNums) {
        // Copies the list, so later changes to the caller's list do not reach the group.
        // getDimNums hands out this internal copy itself.
        this.dimNums = new ArrayList<>(dimNums);
    }

    public List<String> getDimNums() {
        return dimNums;
    }

    @Override
    public String toString() {
        return dimNums.toString();
    }
}

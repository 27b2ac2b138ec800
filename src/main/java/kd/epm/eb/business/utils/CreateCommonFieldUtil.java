/*
 * Collects the tree-node field lists for a dimension tree by concatenating lists from
 * kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil, chosen by the tree key.
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreateCommonFieldUtil {

	/**
	 * 根据维度树标识 返回不同结构的key，value 集合
	 */
	public static List<Map<String, String>> getMembList(String dimensionKey) {
		List<Map<String, String>> menberList = new ArrayList<Map<String, String>>(16);
		// The account tree gets four lists and the entity tree two, in the order added; any other
		// key, including null, returns an empty list.
		if ("epm_accountmembertree".equals(dimensionKey)) {
			menberList.addAll(kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil.getAccountUse4TreeNode());
			menberList.addAll(kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil.getAccountUseList4TreeNode());
			menberList.addAll(kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil.getAccountType4TreeNode());
			menberList.addAll(kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil.getAccountTypeList4TreeNode());

		} else if ("epm_entitymembertree".equals(dimensionKey)) {
			menberList.addAll(kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil.getIsICEntityTreeNode());//是否往来组织
			menberList.addAll(kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil.getEntityList4TreeNode());

		}
 		return menberList;
	}

}

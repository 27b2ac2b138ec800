/*
 * Supplies localized message texts by looking each up in ResManager under a resource key and
 * project name, with the Chinese text as the default. Plain getters return the text, format
 * helpers fill placeholders, and the check tip methods throw a KDBizException carrying the text
 * instead of returning it.
 */
package kd.epm.eb.business.utils;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class BusinessTipUtils {

    /**
     * Returns an ILocaleString rather than a String, so the group name can hold a value per
     * language, unlike the loadKDString getters.
     */
    public static ILocaleString defaultExamineGroupName() {
        return ResManager.getLocaleString(
                "集团勾稽关系分组", "BusinessErpExamine_0",
                "epm-eb-business");
    }

    public static String examineGroupName() {
        return ResManager.loadKDString(
                "勾稽关系分组", "BusinessErpExamine_1",
                "epm-eb-business");
    }

    public static String examineName() {
        return ResManager.loadKDString(
                "勾稽关系", "BusinessErpExamine_2",
                "epm-eb-business");
    }

    public static ILocaleString defaultTemplateGroupName() {
        return ResManager.getLocaleString(
                "集团管控", "BusinessErpTemplate_0",
                "epm-eb-business");
    }


    /**
     * The four erpControlMember texts are looked up in the formplugin resource project, unlike
     * most texts here, so their keys resolve there.
     */
    public static String erpControlMemberEdit() {
        return ResManager.loadKDString(
                "集团下发维度成员，禁止修改。", "FormPluginErpMember_1",
                "epm-eb-formplugin");
    }

    public static String erpControlMemberDelete() {
        return ResManager.loadKDString(
                "集团下发维度成员，禁止删除。", "FormPluginErpMember_2", "epm-eb-formplugin");
    }

    public static String erpControlMemberAddSub() {
        return ResManager.loadKDString(
                "集团下发维度成员，禁止新增下级。", "FormPluginErpMember_3", "epm-eb-formplugin");
    }

    public static String erpControlMemberAdjust() {
        return ResManager.loadKDString(
                "集团下发维度成员，禁止调整。", "FormPluginErpMember_4", "epm-eb-formplugin");
    }

    /**
     * The loaded pattern uses Java positional specifiers; memName "A" and rangeName "R" give
     * "A.R（移除）" with the default text.
     */
    public static String rangeRemoveMemberShowFormat(String memName, String rangeName) {
        return String.format(ResManager.loadKDString(
                "%1$s.%2$s（移除）", "BusinessTipUtils_4",
                "epm-eb-business"), memName, rangeName);
    }


    /**
     * loadResFormat fills the %1 and %2 markers in order from the trailing arguments, so dimName
     * goes to the dimension slot and memberName to the member slot.
     */
    public static String erpReceiveHasData(String dimName, String memberName) {
        return ResManager.loadResFormat("维度“%1”，维度成员“%2”，源体系非明细成员不允许映射已存在数据的目标维度成员。", "ErpMemberReceiveServiceImpl_1",
                "epm-eb-business", dimName, memberName);
    }

    public static String erpReceiveCannotAddSub(String dimName, String memberName) {
        return ResManager.loadResFormat("维度“%1”，维度成员“%2”，集团下发维度成员，禁止新增下级。", "ErpMemberReceiveServiceImpl_2",
                "epm-eb-business", dimName, memberName);
    }

    public static String erpReceiveRepeat(String dimName, String memberName) {
        return ResManager.loadResFormat("维度“%1”，维度成员“%2”，已经存在相同的映射关系。", "ErpMemberReceiveServiceImpl_3",
                "epm-eb-business", dimName, memberName);
    }

    public static String erpReceiveViewCross(String dimName, String memberName) {
        return ResManager.loadResFormat("维度“%1”，维度成员“%2”，接收成员所属视图与上级不一致。", "ErpMemberReceiveServiceImpl_4",
                "epm-eb-business", dimName, memberName);
    }

    /**
     * Only one argument is passed, filling the single %1 marker with the dimension member name.
     */
    public static String erpExamineCheckErrInfo(String dimName) {
        return ResManager.loadResFormat("公式项的维度成员“%1“不在已选范围中，请检查。", "BusinessErpExamine_3",
                "epm-eb-business", dimName);
    }


    /**
     * Each check tip method always throws and never returns normally; callers invoke it once a
     * validation has failed, and the exception propagates to them with the message.
     */
    public static void checkBatchIdLongNullOrZeroTip() {
        throw new KDBizException(ResManager.loadKDString(
                "批次ID不可为空，请检查。", "EbReceiveDataService_1",
                "epm-eb-business"));
    }

    public static void checkSelectFieldStringBlankTip() {
        throw new KDBizException(ResManager.loadKDString(
                "查询字段不可为空，请检查。", "EbReceiveDataService_2",
                "epm-eb-business"));
    }

    public static void checkEntitynumberStringBlankTip() {
        throw new KDBizException(ResManager.loadKDString(
                "实体类型不可为空，请检查。", "EbReceiveDataService_3",
                "epm-eb-business"));
    }

    public static void checkOriginBizIdLongNullOrZeroTip() {
        throw new KDBizException(ResManager.loadKDString(
                "源数据ID不可为空，请检查。", "EbReceiveDataService_4",
                "epm-eb-business"));
    }

    public static void checkTenantStringBlankTip() {
        throw new KDBizException(ResManager.loadKDString(
                "租户信息不可为空，请检查。", "EbReceiveDataService_5",
                "epm-eb-business"));
    }

    public static void checkReceiveDataIdLongNullOrZeroTip() {
        throw new KDBizException(ResManager.loadKDString(
                "接收数据ID不可为空，请检查。", "EbReceiveDataService_6",
                "epm-eb-business"));
    }

    /**
     * adjustICParam and adjustICEntry differ only in text and key; both name the switched-off
     * parameter through %1.
     */
    public static String adjustICParam(String paramString) {
        return ResManager.loadResFormat(
                "调整规则选择了“往来组织”的非“不区分往来组织”成员，参数“%1”未开启，请检查相关配置。", "AdjustRuleEditPlugin_18",
                "epm-eb-formplugin", paramString);

    }

    public static String adjustICEntry(String paramString) {
        return ResManager.loadResFormat(
                "单据选择了“往来组织”的非“不区分往来组织”成员，参数“%1”未开启，请检查相关配置。", "AdjustRuleEditPlugin_19",
                "epm-eb-formplugin", paramString);
    }

    /**
     * row fills %1 and fieldName %2: row 3 with field "Amount" gives "第3行Amount未填。".
     */
    public static String entryMustInput(int row, String fieldName) {
        return ResManager.loadResFormat("第%1行%2未填。", "AdjustBillApi_62", "epm-eb-formplugin", row, fieldName);
    }
}

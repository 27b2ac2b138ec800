/*
 * Replaces the member references recorded for resources in eb_memberquote. save first deletes the
 * existing rows for every quote's resource type and id. It then builds one row per member id,
 * copying the model, view, dimension, member type and resource from its quote. All new rows go out
 * in a single save call.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * 成员引用服务（epm/eb 的 MemberQuoteService）：把资源引用的成员记入 eb_memberquote，每个成员一行
 */
public class MemberQuoteService {

    /**
     * Created eagerly; the class holds no per-call state.
     */
    private static final MemberQuoteService INSTANCE = new MemberQuoteService();

    public static MemberQuoteService getInstance() {
        return INSTANCE;
    }

    /**
     * 保存引用：先删去这些资源原有的引用，再按本次的引用重记
     */
    public void save(List<MemberQuoteDao> quotes) {
        // All deletes finish before any row is built, so two quotes for the same resource both
        // keep their rows. Deleting inside the insert loop would erase the earlier quote's rows.
        for (MemberQuoteDao quote : quotes) {
            DeleteServiceHelper.delete("eb_memberquote", new QFilter("resourcetype", "=", quote.getResourceType().name())
                    .and("resourceid", "=", quote.getResourceId()).toArray());
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (MemberQuoteDao quote : quotes) {
            // A quote with no member ids only clears old rows and adds none.
            for (Long memberId : quote.getMemberIds()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_memberquote");
                row.set("model", quote.getModelId());
                row.set("view", quote.getViewId());
                row.set("dimension", quote.getDimensionId());
                row.set("member", memberId);
                row.set("membertype", quote.getMemberType().name());
                row.set("resourcetype", quote.getResourceType().name());
                row.set("resourceid", quote.getResourceId());
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}

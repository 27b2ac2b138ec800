/*
 * Checks two ERP integration services against the store. EbReceiveDataService stores received rows
 * through a raw insert, then finds, queries and deletes them by batch and tenant.
 * ErpDisSchemeQuote finds the distribution schemes whose detail rows reference given business ids
 * under a strategy, optionally limited to a view, and whether any member-strategy row references a
 * view.
 */
package kd.epm.eb.business.erp;

import static kd.epm.eb.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.quote.ErpDisSchemeQuote;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import org.junit.jupiter.api.Test;

class ErpIntegrationServicesTest {

    @Test
    void receivedBatchIsStoredQueriedAndDeleted() {
        EbReceiveDataService service = EbReceiveDataService.getInstance();
        // Three rows: two in batch 880 and one in batch 881, all tenant "t1"; each array follows
        // the column order of the insert statement.
        service.saveReceiveData(List.of(new Object[]{8801L, 880L, "t1", "bd_org", 7L, 3L}, new Object[]{8802L, 880L, "t1", "bd_org", 8L, 4L},
                new Object[]{8803L, 881L, "t1", "bd_org", 9L, 3L}),
                "insert into t_eb_receive_data (fid, fbatchid, ftenant, fentitynumber, foriginbizid, foriginviewid) values (?,?,?,?,?,?)");
        McSchemeNoticeBean notice = new McSchemeNoticeBean();
        notice.setBatchId("880");
        // The tenant info carries a suffix after a colon. Lookups with "t1:secret" and "t1:x" both
        // find rows stored under "t1", so these tests expect only the part before the colon to be
        // compared.
        notice.setTenantinfo("t1:secret");
        assertTrue(service.exists(notice));
        // With origin view 4, only the second row of batch 880 matches, giving origin biz id 8.
        List<EbReceiveData> byView = service.queryEbReceiveDataList(880L, "t1", "bd_org", 0L, 4L, 0L, "id,originbizid");
        assertEquals(List.of(8L), byView.stream().map(EbReceiveData::getOriginBizId).toList());
        assertEquals(8802L, service.queryDynamicObject(880L, "t1:x", "bd_org", 8L, "id").getLong("id"));
        // Deletes batch 880 only; batch 881 of the same tenant stays.
        service.deleteReceiveData(880L, "t1:x");
        assertFalse(service.exists(880L, "t1"));
        assertTrue(service.exists(881L, "t1"));
        // A null batch id is rejected with a KDBizException carrying the batch-id message.
        KDBizException noBatch = assertThrows(KDBizException.class, () -> service.exists(null, "t1"));
        assertEquals("批次ID不可为空，请检查。", noBatch.getMessage());
    }

    @Test
    void schemesReferencingMembersAndViews() {
        DynamicObject scheme = save("epbs_mc_disscheme", "model", 8900L);
        DynamicObject other = save("epbs_mc_disscheme", "model", 8900L);
        // rows without a config come first and match no view
        save("epbs_mc_sc_detail", "scheme", other, "bizid", 5L, "strategynum", "S");
        save("epbs_mc_sc_detail", "scheme", other, "bizid", 6L, "strategynum", EbStrategyEnum.MEMBER.getNumber());
        // The config begins with the view id followed by "!".
        save("epbs_mc_sc_detail", "scheme", scheme, "bizid", 5L, "config", "123!x", "strategynum", "S");
        save("epbs_mc_sc_detail", "scheme", other, "bizid", 5L, "config", "1234!y", "strategynum", "S");
        save("epbs_mc_sc_detail", "scheme", other, "bizid", 6L, "config", "77!z", "strategynum", EbStrategyEnum.MEMBER.getNumber());

        // With view 123, only scheme's row for bizid 5 matches: "1234!y" is not taken for view
        // 123, and bizid 6 has no row under strategy "S".
        assertEquals(Map.of(5L, Set.of(scheme.getLong("id"))), ErpDisSchemeQuote.queryQuote(8900L, "S", 123L, Set.of(5L, 6L)));
        // A null view drops the view condition, so both schemes with an "S" row for bizid 5 are
        // returned.
        assertEquals(Set.of(scheme.getLong("id"), other.getLong("id")), ErpDisSchemeQuote.queryQuote(8900L, "S", null, Set.of(5L)).get(5L));
        // View 77 appears in a member-strategy row's config; view 123 appears only under strategy
        // "S", so it is not reported.
        assertTrue(ErpDisSchemeQuote.queryViewQuote(8900L, 77L));
        assertFalse(ErpDisSchemeQuote.queryViewQuote(8900L, 123L));
    }
}

/*
 * Saves a version-copy scheme that refers to a business model, a source and a target version,
 * entity members through a JSON condition, and audit-trail members in two entry collections. It
 * then reads back the member-quote rows that saveMemberQuote writes for it. A second save after
 * edits checks that the scheme's earlier rows are replaced.
 */
package kd.epm.eb.business.quote.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.versioncopy.VersionCopyFixture;
import org.junit.jupiter.api.Test;

class VersionCopyQuoteUtilsTest {

    private final VersionCopyFixture fx = new VersionCopyFixture();

    /**
     * Renders each quote row of the scheme as dimension:member:membertype:resourcetype, ordered by
     * id, so the list shows the order in which the rows were written.
     */
    private List<String> quotes(DynamicObject scheme) {
        List<String> quotes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_memberquote", "model,dimension,member,membertype,resourcetype",
                new QFilter("resourceid", "=", scheme.getLong("id")).toArray(), "id")) {
            long dim = row.getLong("dimension");
            // Dimension 0 is shown as "-". Any other dimension id must belong to the fixture, or
            // get() throws.
            String dimNumber = dim == 0L ? "-" : fx.dims.entrySet().stream().filter(e -> e.getValue() == dim).findFirst().get().getKey();
            // Member ids map back to fixture numbers. An id the fixture lacks, such as the
            // business model's, is shown raw.
            String member = fx.members.entrySet().stream().filter(e -> e.getValue() == row.getLong("member")).map(e -> e.getKey()).findFirst().orElse(row.getString("member"));
            quotes.add(dimNumber + ":" + member + ":" + row.getString("membertype") + ":" + row.getString("resourcetype"));
        }
        return quotes;
    }

    @Test
    void recordsTheMembersASchemeReferences() {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_versioncopyscheme");
        scheme.set("model", fx.modelId);
        scheme.set("model_id", fx.modelId);
        scheme.set("businessmodel", fx.bizModelId);
        scheme.set("srcversion", fx.members.get("V1"));
        scheme.set("tarversion", fx.members.get("V2"));
        scheme.set("dimmemberjson", SerializationUtils.toJsonString(List.of(fx.condition("0", "Entity", "E1", "E2"))));
        scheme.getDynamicObjectCollection("ent_srctrial").addNew().set("id", fx.members.get("T1"));
        scheme.getDynamicObjectCollection("ent_tartrial").addNew().set("id", fx.members.get("T2"));
        scheme.getDynamicObjectCollection("ent_tartrial").addNew().set("id", fx.members.get("T3"));
        SaveServiceHelper.save(new DynamicObject[]{scheme});

        VersionCopyQuoteUtils.get().saveMemberQuote(new DynamicObject[]{scheme});
        // The expected order is the business model, then the source and target versions, the
        // condition's entity members, the source trial and the target trials.
        assertEquals(List.of("-:" + fx.bizModelId + ":BUSINESS_MODEL:VersionCopy", "Version:V1:MEMBER:VersionCopy", "Version:V2:MEMBER:VersionCopy",
                "Entity:E1:MEMBER:VersionCopy", "Entity:E2:MEMBER:VersionCopy",
                "AuditTrail:T1:MEMBER:VersionCopy", "AuditTrail:T2:MEMBER:VersionCopy", "AuditTrail:T3:MEMBER:VersionCopy"), quotes(scheme));

        // Saving the scheme again replaces its references.
        scheme.set("tarversion", fx.members.get("V1"));
        // Clearing the JSON drops the entity rows. Removing the second target-trial entry drops
        // T3.
        scheme.set("dimmemberjson", null);
        scheme.getDynamicObjectCollection("ent_tartrial").remove(1);
        VersionCopyQuoteUtils.get().saveMemberQuote(new DynamicObject[]{scheme});
        // Source and target are now both V1, and the expected list holds V1 twice, once for each
        // field.
        assertEquals(List.of("-:" + fx.bizModelId + ":BUSINESS_MODEL:VersionCopy", "Version:V1:MEMBER:VersionCopy", "Version:V1:MEMBER:VersionCopy",
                "AuditTrail:T1:MEMBER:VersionCopy", "AuditTrail:T2:MEMBER:VersionCopy"), quotes(scheme));
    }
}

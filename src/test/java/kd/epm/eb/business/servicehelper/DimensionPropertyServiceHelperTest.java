/*
 * Tests DimensionPropertyServiceHelper on one model with two dimensions. The Entity dimension has
 * two custom properties, Region with two values and Size with none, and two members, only E1
 * carrying a Region value. The test checks property listing, the maximum sequences, value
 * ordering, per-member lookups, existence checks and deletion.
 */
package kd.epm.eb.business.servicehelper;

import static kd.epm.eb.Rows.save;
import static kd.epm.eb.Rows.saveWithRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomProperty;
import org.junit.jupiter.api.Test;

class DimensionPropertyServiceHelperTest {

    /**
     * Renders each property as number, then "=" and the first value's number if it has values,
     * then ":" and its type. For example, Region with North and type 1 gives "Region=North:1", and
     * Size without values or type gives "Size:null".
     */
    private static String numbers(List<PropertyObj> properties) {
        return properties.stream().map(p -> p.getNumber() + (p.getPropertyValueEntries() == null ? ""
                : "=" + p.getPropertyValueEntries().get(0).getNumber()) + ":" + p.getType()).collect(Collectors.joining(","));
    }

    @Test
    void propertiesValuesAndMemberPropertiesOfADimension() {
        long model = save("epm_model", "number", "DP1").getLong("id");
        long dim = save("epm_dimension", "model", model, "number", "Entity").getLong("id");
        long other = save("epm_dimension", "model", model, "number", "Account").getLong("id");
        // The dseq values 1 and 5 make getMaxSeq return 5. The value dseq values 2 and 1 make
        // getPropValueMaxSeq return 2.
        DynamicObject region = save("eb_customproperty", "model", model, "dimension", dim, "number", "Region", "dseq", 1, "type", "1");
        DynamicObject size = save("eb_customproperty", "model", model, "dimension", dim, "number", "Size", "dseq", 5, "type", "2");
        DynamicObject north = save("eb_custompropertyvalue", "property", region, "number", "North", "dseq", 2);
        save("eb_custompropertyvalue", "property", region, "number", "South", "dseq", 1);
        DynamicObject member = saveWithRow("epm_entitymembertree", "propertyentry", new Object[]{"propertyvalue", north},
                "model", model, "dimension", dim, "number", "E1");
        save("epm_entitymembertree", "model", model, "dimension", dim, "number", "E2");

        DimensionPropertyServiceHelper helper = DimensionPropertyServiceHelper.getInstance();
        assertEquals(2, helper.queryDimensionPropertys(model, dim).size());
        assertEquals(5, helper.getMaxSeq(model, dim));
        assertEquals(2, helper.getPropValueMaxSeq(region.getLong("id")));
        Map<String, CustomProperty> custom = helper.queryDimCustomProperties(model, dim);
        assertEquals("[Region, Size]", custom.keySet().toString());
        // The values are ordered by dseq, so South (1) comes before North (2).
        assertEquals("[South, North]", custom.get("Region").getValues().keySet().toString());
        Map<Long, List<PropertyObj>> byDim = helper.queryDimensionPropertys(model, List.of(dim, other));
        // The multi-dimension query lists Size before Region and leaves the type empty. The
        // Account dimension gets an empty list, not a missing key.
        assertEquals("Size:null,Region:null", numbers(byDim.get(dim)));
        assertTrue(byDim.get(other).isEmpty());
        // The lookup by member numbers returns a key for every number requested. E2 has no value
        // and EX matches no member, and both map to empty lists.
        Map<String, List<PropertyObj>> ofMembers = helper.queryMembersCustomProperties(List.of("E1", "E2", "EX"), model, "Entity");
        assertEquals("Region=North:1", numbers(ofMembers.get("E1")));
        assertTrue(ofMembers.get("E2").isEmpty() && ofMembers.get("EX").isEmpty());
        // The lookup by member id and entity name finds the same value but leaves the type empty.
        assertEquals("Region=North:null", numbers(helper.queryMembersCustomProperties(List.of(member.getLong("id")),
                "epm_entitymembertree").get(member.getLong("id"))));
        assertTrue(helper.checkPropertyExistValue(region.getLong("id")));
        // Size has no value rows, so the existence check is false.
        assertFalse(helper.checkPropertyExistValue(size.getLong("id")));
        helper.deleteProperty(new Object[]{size.getLong("id")});
        // After Size is deleted, the dimension query returns the remaining property ids. For model
        // id 0 it returns null.
        assertEquals(List.of(region.getLong("id")), helper.queryDimensionPropertys(model, dim));
        assertNull(helper.queryDimensionPropertys(0L, dim));
    }
}

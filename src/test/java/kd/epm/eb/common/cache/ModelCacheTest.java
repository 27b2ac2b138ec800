/*
 * Builds a small model in the store and checks what the model cache derives from it. The checks
 * cover custom dimensions that share one member table, member ranges under a root, and how a view
 * bound through a business model rearranges the Entity tree. Each test calls buildModel first and
 * only then asks ModelCacheContext for the new model's cache.
 */
package kd.epm.eb.common.cache;

import static kd.epm.eb.Rows.save;
import static kd.epm.eb.Rows.saveWithRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import org.junit.jupiter.api.Test;

class ModelCacheTest {

    private static long id(DynamicObject object) {
        return object.getLong("id");
    }

    /**
     * Joins member numbers with commas in list order, so the expected strings also check ordering.
     */
    private static String numbers(List<Member> members) {
        return members.stream().map(Member::getNumber).collect(Collectors.joining(","));
    }

    /** A model with Entity (E > E1 > E11, E > E2), two custom dimensions, an Entity view, a business model and a dataset. */
    private long model;
    /**
     * Kept so the view test can look E11 up by id.
     */
    private long e11;
    private long dataset;

    private void buildModel() {
        model = id(save("epm_model", "number", "M1", "reporttype", "EB"));
        long entityDim = id(save("epm_dimension", "model", model, "number", "Entity", "shortnumber", "E", "dseq", 1));
        long dept = id(save("epm_dimension", "model", model, "number", "Dept", "shortnumber", "DP", "dseq", 2));
        long area = id(save("epm_dimension", "model", model, "number", "Area", "shortnumber", "AR", "dseq", 3));
        // Entity tree: root Entity holds E1 (with child E11) and E2. Level and dseq set depth and
        // sibling order, and only E11 and E2 are flagged as leaves.
        long root = id(save("epm_entitymembertree", "model", model, "number", "Entity", "level", 1, "dseq", 1));
        long e1 = id(save("epm_entitymembertree", "model", model, "number", "E1", "parent", root, "level", 2, "dseq", 1));
        e11 = id(save("epm_entitymembertree", "model", model, "number", "E11", "parent", e1, "level", 3, "dseq", 1, "isleaf", true));
        long e2 = id(save("epm_entitymembertree", "model", model, "number", "E2", "parent", root, "level", 2, "dseq", 2, "isleaf", true));
        // Both custom dimensions save into epm_userdefinedmembertree and differ only in the
        // dimension field.
        save("epm_userdefinedmembertree", "model", model, "dimension", dept, "number", "DPNone", "level", 1, "isleaf", true);
        save("epm_userdefinedmembertree", "model", model, "dimension", area, "number", "ARNone", "level", 1, "isleaf", true);
        DynamicObject entityView = BusinessDataServiceHelper.newDynamicObject("epm_dimensionview");
        entityView.set("model", model);
        entityView.set("dimension", entityDim);
        // The view lists E2 as a top row and E11 under E2, leaving out the root and E1.
        entityView.getDynamicObjectCollection("entryentity").addNew().set("member", e2);
        DynamicObject row = entityView.getDynamicObjectCollection("entryentity").addNew();
        row.set("member", e11);
        row.set("parent", e2);
        SaveServiceHelper.save(new DynamicObject[]{entityView});
        // The business model ties the Entity dimension to the view; the dataset reaches that view
        // only through this business model.
        DynamicObject bm = saveWithRow("eb_businessmodel", "entryentity", new Object[]{"dimension", entityDim, "view", id(entityView)}, "model", model);
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds.set("model", model);
        ds.set("businessmodel", id(bm));
        ds.getDynamicObjectCollection("entryentity").addNew().set("dimension", entityDim);
        ds.getDynamicObjectCollection("entryentity").addNew().set("dimension", dept);
        SaveServiceHelper.save(new DynamicObject[]{ds});
        dataset = id(ds);
    }

    @Test
    void customDimensionsAndRanges() {
        buildModel();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(model);
        // Custom dimensions share one member entity; each sees only its own members.
        assertEquals("DPNone", cache.getDimension("Dept").getMember(0L, cache.getDimension("Dept").getNoneNumber()).getNumber());
        // ARNone belongs to Area, so looking it up under Dept finds nothing.
        assertNull(cache.getMember("Dept", 0L, "ARNone"));

        // ONLY gives the member itself and DIRECTSUB adds its children. ALL gives the whole
        // subtree depth-first in dseq order, ALL_DETAIL only its leaves, and ALL_EXCLUDE the
        // subtree without the member.
        assertEquals("Entity", numbers(cache.getMember("Entity", 0L, "Entity", RangeEnum.ONLY.getIndex())));
        assertEquals("Entity,E1,E2", numbers(cache.getMember("Entity", 0L, "Entity", RangeEnum.DIRECTSUB.getIndex())));
        assertEquals("Entity,E1,E11,E2", numbers(cache.getMember("Entity", 0L, "Entity", RangeEnum.ALL.getIndex())));
        assertEquals("E11,E2", numbers(cache.getMember("Entity", 0L, "Entity", RangeEnum.ALL_DETAIL.getIndex())));
        assertEquals("E1,E11,E2", numbers(cache.getMember("Entity", 0L, "Entity", RangeEnum.ALL_EXCLUDE.getIndex())));
        // An unknown number yields an empty list, not null.
        assertTrue(cache.getMember("Entity", 0L, "E9", RangeEnum.ALL.getIndex()).isEmpty());
    }

    @Test
    void viewRearrangesTheDimensionMembers() {
        buildModel();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(model);
        // The view id is found from the dataset through its business model's Entity entry.
        Long viewId = cache.getViewByDataSetAndDimNumber(dataset, "Entity");
        Member member = cache.getMember("Entity", viewId, "E11");
        // In the view E11 sits under E2: parent E2, long number E2!E11, level 2 and a leaf,
        // although in the tree it is E1's child at level 3.
        assertEquals("E2", member.getParentNumber());
        assertEquals("E2!E11", member.getLongNumber());
        assertEquals(2, member.getLevel());
        assertTrue(member.isLeaf());
        // Lookup by id within the view returns the same member.
        assertEquals(e11, cache.getMember("Entity", viewId, e11).getId());
        // E2 is the view's root, and E1, which the view omits, is not found.
        assertEquals("E2", cache.getRootMember("Entity", viewId).getNumber());
        assertNull(cache.getMember("Entity", viewId, "E1"));
    }
}

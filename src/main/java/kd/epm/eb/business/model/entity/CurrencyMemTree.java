/*
 * Currency dimension tree whose initSpecialTrees adds one leaf member per currency id listed on
 * the model. The ids come from the model's comma-separated currency field; each is looked up in
 * bd_currency for its number and name, and every match is appended under the node that searchTree
 * finds for Currency.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CurrencyMemTree extends AbstractDimensionMemTree {
    private static final long serialVersionUID = 1L;

    public CurrencyMemTree() {
        super();
    }

    public CurrencyMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    /**
     * 按模型上选择的币种生成币种成员
     */
    @Override
    public void initSpecialTrees() {
        DynamicObject modelobj = getModel();
        // A null or blank currency field adds no members.
        if (modelobj.getString("currency") == null || StringUtils.isEmpty(modelobj.getString("currency").trim())) {
            return;
        }
        String[] ids = model.getString("currency").split(",");
        AbstractDimensionMemTree parentobj = searchTree(this, "Currency");
        for (String id : ids) {
            // Each entry must parse as a long; an entry with spaces around it or a non-numeric
            // entry throws NumberFormatException.
            long curid = Long.parseLong(id);
            QFilter qf = new QFilter("id", "=", curid);
            DynamicObject curr = QueryServiceHelper.queryOne("bd_currency", "number,name", new QFilter[] {qf});
            // An id with no matching currency is skipped.
            if (curr != null) {
                CurrencyMemTree cmt = new CurrencyMemTree(modelobj, this.getDimension());
                cmt.setName(curr.getString("name"));
                cmt.setNumber(curr.getString("number"));
                cmt.setAggoprt("5");
                cmt.setIsleaf(true);
                cmt.setLevel(parentobj.getLevel() + 1);
                // dseq is one past the parent's current child count, so new members continue the
                // numbering in the order the ids are listed.
                cmt.setDseq(parentobj.getChildren().size() + 1);
                cmt.setParent(parentobj.getId());
                cmt.setLongnumber(parentobj.getLongnumber() + "!" + cmt.getNumber());
                parentobj.getChildren().add(cmt);
                parentobj.setIsleaf(false);
            }
        }
    }
}

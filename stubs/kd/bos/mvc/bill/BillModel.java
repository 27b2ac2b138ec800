// Stand-in for the host platform's bill data model: a form data model over the bill's data object.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class BillModel implements IDataModel {

    private final DynamicObject dataEntity;

    public BillModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public DynamicObjectCollection getEntryEntity(String name) {
        return dataEntity.getDynamicObjectCollection(name);
    }
}

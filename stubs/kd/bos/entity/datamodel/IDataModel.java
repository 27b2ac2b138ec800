// Stand-in for the host platform's form data model: the values and entry rows of the bill on a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    Object getValue(String name);

    DynamicObjectCollection getEntryEntity(String name);
}

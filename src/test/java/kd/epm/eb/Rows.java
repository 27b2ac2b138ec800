package kd.epm.eb;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.EbBatchSave;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;

/** Saves one row of an entity from {field, value} pairs, as a form would (a long[] value fills a multi-select field); writes cells to a cube. */
public class Rows {

    public static DynamicObject save(String entity, Object... values) {
        return saveWithRow(entity, null, null, values);
    }

    /** Also adds one row to the entry, from its own {field, value} pairs. */
    public static DynamicObject saveWithRow(String entity, String entry, Object[] row, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        set(object, values);
        if (entry != null) {
            set(object.getDynamicObjectCollection(entry).addNew(), row);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    private static void set(DynamicObject object, Object[] values) {
        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] instanceof long[] ids) {
                for (long id : ids) {
                    object.getDynamicObjectCollection((String) values[i]).addNew().set("fbasedataid", id);
                }
            } else {
                object.set((String) values[i], values[i + 1]);
            }
        }
    }

    /** Into the cube of the dataset; each row: the members of the dimensions, then the amount. */
    public static void cells(long dataset, List<String> dims, String[]... rows) {
        SaveCommandInfo info = new SaveCommandInfo();
        info.getDimensions().addAll(dims);
        info.getMeasures().add("fmoney");
        EbBatchSave batch = EbOlapServiceHelper.getBatchSave();
        batch.open(String.valueOf(dataset), info);
        for (String[] row : rows) {
            batch.add(dims.toArray(new String[0]), Arrays.copyOf(row, dims.size()), new BigDecimal(row[dims.size()]));
        }
        batch.flush();
        batch.close();
    }
}

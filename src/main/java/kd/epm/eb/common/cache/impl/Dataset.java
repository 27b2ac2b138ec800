/*
 * Immutable dataset entry built from a dataset data package. The static factory copies the id,
 * number, name and business model id, then collects the dimension numbers into a list. The
 * constructor is private, so instances are created only through of.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据集：所属业务模型与所含维度
 */
public class Dataset extends BaseCache {
    private static final long serialVersionUID = 1L;

    private final Long busModelId;
    private final List<String> dimensionList;

    private Dataset(Long id, String number, String name, Long busModelId, List<String> dimensionList) {
        super(id, number, name);
        this.busModelId = busModelId;
        this.dimensionList = dimensionList;
    }

    /**
     * 由数据集（eb_dataset）数据包构造，维度按分录顺序
     */
    public static Dataset of(DynamicObject dataset) {
        // Dimension numbers are read from the entry rows in order, and duplicates are kept as they
        // appear.
        List<String> dimensions = new ArrayList<>();
        for (DynamicObject row : dataset.getDynamicObjectCollection("entryentity")) {
            dimensions.add(row.getString("dimension.number"));
        }
        // The list is wrapped as unmodifiable, so callers of getDimensionList cannot change a
        // cached dataset's dimensions.
        return new Dataset(dataset.getLong("id"), dataset.getString("number"), dataset.getString("name"),
                dataset.getLong("businessmodel.id"), Collections.unmodifiableList(dimensions));
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public List<String> getDimensionList() {
        return dimensionList;
    }
}

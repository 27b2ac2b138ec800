package kd.epm.eb.common.utils;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

public class ObjectSerialUtil {

    /** A full copy of a serializable object, made by serializing and reading it back. */
    public static <T extends Serializable> T deepCopy(T object) {
        return SerializationUtils.clone(object);
    }
}

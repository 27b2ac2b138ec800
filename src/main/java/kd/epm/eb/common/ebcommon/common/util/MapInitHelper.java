package kd.epm.eb.common.ebcommon.common.util;

/**
 * 以初始键值构造可修改的 Map，与 kd.epm.epbs.common.util.MapInitHelper 相同
 */
public class MapInitHelper extends kd.epm.epbs.common.util.MapInitHelper {
}

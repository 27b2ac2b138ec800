/*
 * Inherits the platform CollectionUtils helpers unchanged under this package.
 */
package kd.epm.eb.common.utils;

public class CollectionUtils extends kd.bos.util.CollectionUtils {
}

/*
 * Groups the enums used by the RPA integration. MappingStatus, EffectStatus and Status each carry
 * a string code returned by getValue. FileType has no code.
 */
package kd.epm.eb.business.rpa;

/**
 * RPA 集成常量：表格映射状态、生效状态、方案状态与工作簿类型
 */
public class RpaConstants {

    /**
     * 表格是否已映射模板
     */
    public enum MappingStatus {
        MAPPING("1"),
        NO_MAPPING("0");

        private final String value;

        MappingStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 表格映射是否生效
     */
    public enum EffectStatus {
        EFFECTIVE("1"),
        INVALID("0");

        private final String value;

        EffectStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 方案状态（启用、禁用）
     */
    public enum Status {
        /**
         * Unlike the two enums above, the off value here is "2", not "0".
         */
        ENABLE("1"),
        DISABLE("2");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Excel 工作簿类型
     */
    public enum FileType {
        /**
         * CellMappingService.getWorkbookType chooses between these from an extension.
         */
        XLS,
        XLSX
    }
}

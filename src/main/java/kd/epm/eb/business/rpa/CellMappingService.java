/*
 * Turns an attachment extension into a workbook type; fileType must not be null.
 */
package kd.epm.eb.business.rpa;

import java.util.Locale;

/**
 * 单元格映射服务
 */
public class CellMappingService {

    /**
     * 由附件扩展名得出工作簿类型：xlsx 为 XLSX，其余（xls）为 XLS
     */
    public static RpaConstants.FileType getWorkbookType(String fileType) {
        // Example: "Report.XLSX" gives XLSX, while "xls" or "csv" gives XLS.
        return fileType.toLowerCase(Locale.ENGLISH).endsWith("xlsx") ? RpaConstants.FileType.XLSX : RpaConstants.FileType.XLS;
    }
}

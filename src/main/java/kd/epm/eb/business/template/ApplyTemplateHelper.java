/*
 * Creates and extends physical tables on the epm database route, with columns taken from template
 * column configurations. createBillEntityTable writes a fixed set of system columns plus one
 * column per configured BaseColumn, and replaces any existing table of the same name.
 * addColumnsToEntryTable appends columns to a table that must already exist. Both map a column's
 * field type to SQL through getColumnTypeSql, and both name each column "f" followed by the column
 * key.
 */
package kd.epm.eb.business.template;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.utils.StringUtils;

public class ApplyTemplateHelper {

    /**
     * 根据列配置创建业务表格
     * 如果是非业务数据表格,最后一个参数要设为false
     */
    public static String createBillEntityTable(List<BaseColumn> columns, String tableEndName, String tableFullName, boolean isBiz){
        DBRoute dbRoute = new DBRoute("epm");
        StringBuilder sql = new StringBuilder();
        String tableName;
        // An explicit full name wins. Otherwise the name is the t_eb_rows prefix plus
        // tableEndName, so end name 1001 gives t_eb_rows1001.
        if(StringUtils.isNotEmpty(tableFullName)){
            tableName = tableFullName;
        }else if(StringUtils.isNotEmpty(tableEndName)){
            tableName = "t_eb_rows" + tableEndName;
        }else {
            throw new KDBizException("tableName is empty!");
        }

        sql.append("create table ").append(tableName).append('(');
        sql.append("fid bigint default 0 not null, ");
        sql.append("fbilltype nvarchar(100) default '', ");
        sql.append("fbillnumber nvarchar(100) default '', ");
        sql.append("fdatatype nvarchar(100) default '', ");
        sql.append("fsubdata decimal(23,10) default 0 not null, ");
        sql.append("fentryid bigint default 0 not null, ");
        sql.append("ftemplateid bigint default 0 not null, ");
        sql.append("frowindex int default 0 not null, ");
        sql.append("fcombinedimension nvarchar(300) default '', ");
        sql.append("fdetailid nvarchar(100) default '', ");
        sql.append("fbusplandetail char(1) default '0',");
        // Only business tables get fbizplantabkey; non-business tables must pass false.
        if(isBiz){
            sql.append("fbizplantabkey nvarchar(100) default '',");
        }
        sql.append("fcreator bigint default 0,");
        sql.append("fcreatedate datetime,");
        sql.append("fmodifier bigint default 0,");
        sql.append("fmodifydate datetime,");

        // Each fragment from getColumnTypeSql starts with a space, so it follows the "f"+key
        // column name directly. A column with no type fragment is left out.
        for(BaseColumn column : columns){
            String columnTypeSql = getColumnTypeSql(column);
            if(StringUtils.isNotEmpty(columnTypeSql)){
                sql.append("f").append(column.getKey()).append(columnTypeSql).append(',');
            }
        }
        // substring(9) drops the first nine characters. For a name built from tableEndName these
        // are the t_eb_rows prefix, so t_eb_rows1001 gets constraint eb_rows1001pk, with fentryid
        // as the primary key.
        sql.append("constraint eb_rows").append(tableName.substring(9)).append("pk primary key (fentryid))");
        // An existing table with this name is dropped before creation, so its rows are lost and
        // the call acts as a full rebuild.
        if(DB.exitsTable(dbRoute, tableName)){
            DB.execute(dbRoute, "drop table " + tableName);
        }
        DB.execute(dbRoute, sql.toString());
        return tableName;
    }

    /**
     * Overload that always derives the table name from tableEndName.
     */
    public static String createBillEntityTable(List<BaseColumn> columns, String tableEndName, boolean isBiz){
        return createBillEntityTable(columns, tableEndName, null, isBiz);
    }

    /**
     * 添加列
     */
    public static void addColumnsToEntryTable(List<BaseColumn> columns, String tableName){
        DBRoute dbRoute = new DBRoute("epm");
        if(DB.exitsTable(dbRoute, tableName)){
            // Maps each existing field name to its data type; the map is used only to detect
            // columns that are already present.
            Map<String, String> fieldInfo =
                DB.getFieldInfo(dbRoute, tableName).stream().collect(Collectors.toMap(FieldInfo::getFieldName, FieldInfo::getDataType));
            StringBuilder sb = new StringBuilder();
            for(BaseColumn column : columns){
                // A column that already exists throws before any statement has run, so none of the
                // columns in the list are added.
                String columnType = fieldInfo.get("f"+column.getKey());
                if(columnType != null){
                    throw new KDBizException(ResManager.loadResFormat("字段(%1:%2)标识已存在，请先删除该列，然后重新配置。", "ApplyTemplateHelper_2", "epm-eb-business", column.getTitle(), column.getKey()));
                }
                // The alter statements are joined with semicolons and sent in one execute call.
                sb.append("alter table ").append(tableName).append(" add (f").append(column.getKey())
                    .append(getColumnTypeSql(column)).append(");");
            }
            // An empty column list leaves sb empty, and nothing is executed.
            if(sb.length() > 0){
                DB.execute(dbRoute, sb.toString());
            }
        }else {
            throw new KDBizException(ResManager.loadResFormat("数据表“%1”不存在。", "ApplyTemplateHelper_1", "epm-eb-business", tableName));
        }
    }

    /**
     * Returns a type fragment with a leading space. IntField gives " int default 0 not null", so
     * key qty becomes "fqty int default 0 not null". Field types not listed return an empty
     * string.
     */
    private static String getColumnTypeSql(BaseColumn column){
        String sql = "";
        switch (column.getFieldtype()){
            case TextField:
                sql = " nvarchar(600) default ''";
                break;
            case EnumField:
                sql = " nvarchar(100) default ''";
                break;
            case LongText:
                sql = " NCLOB";
                break;
            case Boolean:
                sql = " char(1) default '0'";
                break;
            case IntField:
                sql = " int default 0 not null";
                break;
            case NumberField:
                sql = " decimal(23,11) default 0 not null";
                break;
            case BaseDataField:
                sql = " bigint default 0 not null";
                break;
            case Date:
                sql = " datetime";
                break;
        }

        return sql;
    }

}

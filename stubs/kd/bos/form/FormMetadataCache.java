// Stand-in for the host platform's form metadata cache: a form's plug-in list as the designer keeps
// it, here the bos_formplugin rows of the form in the store (form number, class name, enabled,
// seq).
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.Plugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        List<Plugin> plugins = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_formplugin", "classname,enabled",
                new QFilter("form", "=", formId).toArray(), "seq")) {
            plugins.add(new Plugin(row.getString("classname"), row.getBoolean("enabled")));
        }
        return new FormConfig(plugins);
    }
}

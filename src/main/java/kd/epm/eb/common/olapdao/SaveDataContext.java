/*
 * Carries the audit event behind one olap save, fixed at construction; it is handed over through
 * OlapContext's per-thread slot.
 */
package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/**
 * 一次 olap 保存的上下文：数据变动的来源事件
 */
public class SaveDataContext {

    private final OlapDataAuditEventEnum event;

    public SaveDataContext(OlapDataAuditEventEnum event) {
        this.event = event;
    }

    public OlapDataAuditEventEnum getEvent() {
        return event;
    }
}

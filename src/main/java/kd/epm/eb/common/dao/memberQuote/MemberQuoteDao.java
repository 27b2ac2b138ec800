/*
 * Records which members a resource references in one dimension and view of a model, along with the
 * member type and resource type. Single-member constructors wrap the id in a one-element list, and
 * constructors without a member type use MemberTypeEnum.MEMBER. Every constructor ends in the
 * private one, which copies the ids into a new list. All fields are final and there are no
 * setters.
 */
package kd.epm.eb.common.dao.memberQuote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 成员引用：某资源（如版本复制方案）引用了体系中某维度（视图）的哪些成员
 */
public class MemberQuoteDao implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long modelId;
    /**
     * A primitive, so it is never null; 0 is the only value a caller can pass for no view.
     */
    private final long viewId;
    private final Long dimensionId;
    private final List<Long> memberIds;
    private final MemberTypeEnum memberType;
    private final MemberQuoteResourceEnum resourceType;
    private final Long resourceId;

    public MemberQuoteDao(Long modelId, long viewId, long dimensionId, Long memberId, MemberTypeEnum memberType,
                          MemberQuoteResourceEnum resourceType, Long resourceId) {
        // The dimension id is autoboxed here; a null memberId becomes a one-element list holding
        // null.
        this(modelId, viewId, dimensionId, Collections.singletonList(memberId), memberType, resourceType, resourceId);
    }

    public MemberQuoteDao(Long modelId, long viewId, Long dimensionId, Long memberId,
                          MemberQuoteResourceEnum resourceType, Long resourceId) {
        // The member type defaults to MEMBER.
        this(modelId, viewId, dimensionId, Collections.singletonList(memberId), MemberTypeEnum.MEMBER, resourceType, resourceId);
    }

    public MemberQuoteDao(Long modelId, long viewId, Long dimensionId, Collection<Long> memberIds,
                          MemberQuoteResourceEnum resourceType, Long resourceId) {
        // The member type defaults to MEMBER.
        this(modelId, viewId, dimensionId, memberIds, MemberTypeEnum.MEMBER, resourceType, resourceId);
    }

    private MemberQuoteDao(Long modelId, long viewId, Long dimensionId, Collection<Long> memberIds, MemberTypeEnum memberType,
                           MemberQuoteResourceEnum resourceType, Long resourceId) {
        this.modelId = modelId;
        this.viewId = viewId;
        this.dimensionId = dimensionId;
        // 复制一份：调用方可能复用同一个集合
        this.memberIds = new ArrayList<>(memberIds);
        this.memberType = memberType;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
    }

    public Long getModelId() {
        return modelId;
    }

    public long getViewId() {
        return viewId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public List<Long> getMemberIds() {
        // Returns the list held by this object, not a copy.
        return memberIds;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    public MemberQuoteResourceEnum getResourceType() {
        return resourceType;
    }

    public Long getResourceId() {
        return resourceId;
    }
}

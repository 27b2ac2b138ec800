/*
 * Holds one dimension member's fields, generating a new global id at construction and defaulting
 * status to "C" and enable to "1". initToDyna fills the audit fields: it builds a bos_user object
 * carrying the current user's id, uses it as both creator and modifier, and stamps one server time
 * as both creation and modification time.
 */
package kd.epm.eb.business.model.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;

public class DimensionMember {
	/**
	 * Each instance draws a fresh id unless setId replaces it.
	 */
	private Long id=GlobalIdUtil.genGlobalLongId();
	private String name;
	private String nameKey;
	private String number;
	private Object dimension;
	private Object model;
	private String status="C";

	private String enable="1";

	private DynamicObject creator;

	private DynamicObject modifier;
	private Date createtime;
	private Date modifytime;
	
	
	/**
	 * Until this runs, getCreator, getModifier, getCreatetime and getModifytime return null.
	 */
	public void initToDyna()
	{
		//数据准备
		creator=BusinessDataServiceHelper.newDynamicObject("bos_user");
		creator.set("id", UserUtils.getUserId());
		// Creator and modifier are the same object, and the modify time equals the create time.
		modifier=creator;
		createtime=TimeServiceHelper.now();
		modifytime=createtime;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	public void setNameKey(String nameKey) {
		this.nameKey = nameKey;
	}
	public String getNameKey() {
		return nameKey;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Object getDimension() {
		return dimension;
	}

	public void setDimension(Object dimension) {
		this.dimension = dimension;
	}

	public Object getModel() {
		return model;
	}

	public void setModel(Object model) {
		this.model = model;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public String getEnable() {
		return enable;
	}

	public DynamicObject getCreator() {
		return creator;
	}

	public DynamicObject getModifier() {
		return modifier;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public Date getModifytime() {
		return modifytime;
	}

	
}

/*
 * Active Objects entity tying an approval to an item id, with approvers found through their back
 * reference.
 */
package com.zalviria.synapserm.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;

public interface Approval extends Entity {

	@NotNull
	public Integer getItemId();

	public void setItemId(Integer itemId);

	@OneToMany(reverse = "getApproval")
	public Approver[] getApprovers();
}

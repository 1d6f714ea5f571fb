/*
 * Active Objects entity that places one Version into a Baseline with an active flag. The approval
 * link is its only reference without NotNull, so it may be null.
 */
package com.zalviria.synapserm.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

public interface BaselineItem extends Entity {

	@NotNull
	public Baseline getBaseline();

	public void setBaseline(Baseline baseline);

	@NotNull
	public Version getVersion();

	public void setVersion(Version version);

	@NotNull
	public boolean isActive();

	public void setActive(boolean active);

	public Approval getApproval();

	public void setApproval(Approval approval);
}

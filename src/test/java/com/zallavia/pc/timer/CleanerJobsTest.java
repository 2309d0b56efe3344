package com.zallavia.pc.timer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CleanerJobsTest extends JobTestSupport {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void auditHistoryOlderThanThirtyDaysIsRemoved() throws Exception {
		cloud(1, "acme");
		long now = System.currentTimeMillis();
		insert("auditHistory", "cloudId", 1, "timestamp", now - 31 * DAY);
		insert("auditHistory", "cloudId", 1, "timestamp", now - 29 * DAY);
		insert("auditHistory", "cloudId", 2, "timestamp", now - 31 * DAY);
		run("AuditHistoryCleanerTimer");
		assertEquals(1, count("auditHistory", "cloudId", 1));
		assertEquals(1, count("auditHistory", "cloudId", 2));
	}
}

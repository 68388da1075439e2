/*
 * Queries the bundled CVE database by vendor, product and version, and checks the running JDK
 * against the same snapshot through JdkCveChecker.
 */
package com.ats.tools.security;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.util.List;

import org.testng.annotations.Test;

public class CveCheckTest {

	private static List<String> ids(List<BrowserCveDatabase.CveEntry> entries) {
		return entries.stream().map(BrowserCveDatabase.CveEntry::id).toList();
	}

	@Test
	public void browserVersionGetsTheCvesOfItsRange() {
		final BrowserCveDatabase db = BrowserCveDatabase.getInstance();
		assertTrue(db.isAvailable());

		// The list is compared in order, so findMatches must return its ids in a fixed order for
		// the same input.
		final List<String> chrome = ids(db.findMatches("google", "chrome", "120.0.6099.100"));
		assertEquals(chrome, List.of("CVE-2023-7024", "CVE-2024-0519", "CVE-2024-4671"));

		// an upper bound is exclusive: the fixed version itself is clean
		assertEquals(ids(db.findMatches("Mozilla", "Firefox", "131.0.2")), List.of());
		// Vendor and product match whatever their case, and 131.0.1 lies below the exclusive bound
		// 131.0.2, so the entry applies.
		assertEquals(ids(db.findMatches("mozilla", "firefox", "131.0.1")), List.of("CVE-2024-9680"));
		// A version above every range gets an empty list, not null.
		assertEquals(ids(db.findMatches("google", "chrome", "140.0")), List.of());
	}

	@Test
	public void runningJdkIsCheckedAgainstTheSnapshot() {
		final JdkCveChecker.Result result = JdkCveChecker.getResult();
		assertEquals(result.version(), System.getProperty("java.version"));
		// The checker counts the entries of the same database instance, so its count equals the
		// database size.
		assertEquals(result.dbEntriesCount(), BrowserCveDatabase.getInstance().size());
		assertTrue(result.dbEntriesCount() > 0);
		// the snapshot holds no CVE of the JDK 25 line that runs the build
		assertTrue(result.isEmpty());
		assertEquals(result.summary(), "no CVE matches");
		// Querying the database directly for an older JDK version shows that it does hold entries
		// for that product.
		assertEquals(ids(BrowserCveDatabase.getInstance().findMatches("oracle", "jdk", "17.0.9")), List.of("CVE-2024-20932"));
	}
}

/*
 * Exercises the /attachment endpoints over HTTP. Each call passes user values as header name and
 * value strings, such as X-User-Id and bob. The tests check id generation and the creator,
 * renaming, per-user and super-user listing, newest-first paging, id-to-field mapping and removal.
 */
package com.lc.ibps.cloud.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AttachmentJobsTest extends ServiceTestSupport {

	/**
	 * Fails unless the state is 200; the new id is read from variables.id.
	 */
	private String save(String fileName, String ext, long totalBytes, String... user) throws Exception {
		JsonNode result = postJson("/attachment/save", Map.of("fileName", fileName, "ext", ext, "totalBytes", totalBytes), user);
		assertEquals(200, result.path("state").asInt(), result.toString());
		return result.path("variables").path("id").asText();
	}

	/**
	 * Collects the ids in the page's dataResult, in response order.
	 */
	private List<String> listedIds(int pageNo, int limit, String... user) throws Exception {
		JsonNode page = postJson("/attachment/query", Map.of("pageNo", pageNo, "limit", limit), user).path("data");
		List<String> ids = new ArrayList<>();
		page.path("dataResult").forEach(record -> ids.add(record.path("id").asText()));
		return ids;
	}

	@Test
	void saveGivesNewIdsThatGetReturns() throws Exception {
		String first = save("report", "pdf", 10, ALICE);
		String second = save("notes", "txt", 3, ALICE);
		assertNotEquals(first, second);
		JsonNode record = getJson("/attachment/get?attachmentId=" + first, ALICE).path("data");
		assertEquals("report", record.path("fileName").asText());
		assertEquals("alice", record.path("creator").asText());
	}

	@Test
	void modifyNameRenamesAndAnUnknownIdAnswersAnErrorState() throws Exception {
		String id = save("old", "txt", 1, ALICE);
		assertEquals(200, postJson("/attachment/modifyName?attachmentId=" + id + "&fileName=new", null, ALICE).path("state").asInt());
		assertEquals("new", getJson("/attachment/get?attachmentId=" + id).path("data").path("fileName").asText());
		assertNotEquals(200, postJson("/attachment/modifyName?attachmentId=unknown&fileName=x", null, ALICE).path("state").asInt());
	}

	@Test
	void queryListsOwnRecordsOnlyUnlessSuper() throws Exception {
		String mine = save("mine", "txt", 1, ALICE);
		String others = save("others", "txt", 1, "X-User-Id", "bob");
		List<String> alice = listedIds(1, 100, ALICE);
		assertTrue(alice.contains(mine) && !alice.contains(others));
		List<String> all = listedIds(1, 100, "X-User-Id", "root", "X-User-Super", "true");
		assertTrue(all.contains(mine) && all.contains(others));
	}

	@Test
	void queryPagesNewestFirst() throws Exception {
		String[] carol = { "X-User-Id", "carol" };
		String older = save("a", "txt", 1, carol);
		Thread.sleep(5);
		String newer = save("b", "txt", 1, carol);
		assertEquals(List.of(newer), listedIds(1, 1, carol));
		assertEquals(List.of(older), listedIds(2, 1, carol));
		// The count of 2 holds only while carol has no other records; the request omits pageNo.
		assertEquals(2, postJson("/attachment/query", Map.of("limit", 1), carol).path("data").path("totalCount").asInt());
	}

	@Test
	void transferMapsIdsToNameExtAndSize() throws Exception {
		String first = save("one", "doc", 7, ALICE);
		String second = save("two", "xls", 8, ALICE);
		JsonNode map = postJson("/attachment/transfer", Map.of("ids", List.of(first, second)), ALICE).path("data");
		assertEquals("one", map.path(first).path("fileName").asText());
		assertEquals("doc", map.path(first).path("ext").asText());
		assertEquals("8", map.path(second).path("totalBytes").asText());
	}

	@Test
	void removeDeletesTheRecords() throws Exception {
		String first = save("gone", "txt", 1, ALICE);
		String second = save("gone too", "txt", 1, ALICE);
		assertEquals(200, postJson("/attachment/remove?attachmentIds=" + first + "," + second, null, ALICE).path("state").asInt());
		assertTrue(getJson("/attachment/get?attachmentId=" + first).path("data").isNull());
		assertTrue(getJson("/attachment/get?attachmentId=" + second).path("data").isNull());
	}
}

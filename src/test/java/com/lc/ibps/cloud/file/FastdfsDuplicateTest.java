/*
 * With duplicate uploads switched on, saving an already stored file again by its md5 gives the new
 * record its own stored copy. Deleting the first record then removes only the first copy, and the
 * second record still downloads the same bytes.
 */
package com.lc.ibps.cloud.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.crypto.digest.DigestUtil;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = "file.upload.duplicate=true")
class FastdfsDuplicateTest extends ServiceTestSupport {

	@Test
	void aStoredFileSavedAgainGetsItsOwnCopy() throws Exception {
		// The random content gives an md5 that no other test has stored, so checkMd5 answers Y
		// only because of the upload on the next lines.
		byte[] data = FastdfsStorageTest.unique("copied");
		String md5 = DigestUtil.md5Hex(data);
		JsonNode first = upload("copied.txt", data, ALICE);
		assertEquals("Y", getJson("/upload/checkMd5?fileMd5=" + md5, ALICE).path("data").asText());
		// With fileExists=true, the file is saved from the stored copy that matches the md5 rather
		// than from chunks. The differing filePath shows that a separate copy was written.
		JsonNode second = postJson("/upload/saveFile", Map.of("fileMd5", md5, "fileName", "copy.txt", "fileSize", data.length, "fileExists", true), ALICE).path("data");
		assertNotEquals(first.path("filePath").asText(), second.path("filePath").asText());

		postJson("/download/delete?attachmentIds=" + first.path("id").asText(), null);
		// Each record's stored file is checked on disk, so the assertions show that the delete
		// removed one copy and not the other.
		assertFalse(Files.exists(FastdfsStorageTest.stored(first)));
		assertTrue(Files.exists(FastdfsStorageTest.stored(second)));
		assertArrayEquals(data, get("/download/download?attachmentId=" + second.path("id").asText()).body());
	}
}

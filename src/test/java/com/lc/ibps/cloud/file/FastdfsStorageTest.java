/*
 * Exercises the service with FastDFS storage end to end. Files go in through the upload endpoints
 * (in one piece, in chunks, or saved again by md5), come back through each download route, and
 * leave through delete and remove. Two static helpers are shared with the other storage tests:
 * unique gives content with a fresh md5, and stored maps a record to the file kept on disk. With
 * these, tests can check the physical file as well as the HTTP answer. Physical removal of
 * attachments is switched on for the whole class.
 */
package com.lc.ibps.cloud.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.crypto.digest.DigestUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.cloud.fastdfs.client.FastDFSClient;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/**
 * file.saveType=fastdfs against stubs/FastdfsServer.java, which keeps files under target/fastdfs.
 */
@TestPropertySource(properties = "com.lc.ibps.remove-attachment-of-physical=true")
class FastdfsStorageTest extends ServiceTestSupport {

	/**
	 * Used directly, without HTTP, to query file info.
	 */
	@Resource
	private FastDFSClient fastDFSClient;

	/**
	 * Appends a space and a random UUID, so each call gives new bytes and a new md5, and md5
	 * matching never hits a file left by another test.
	 */
	static byte[] unique(String text) {
		return (text + " " + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Resolves the record's filePath (group and path) under target/fastdfs, where the FastDFS
	 * server writes each stored file. The path exists only while the file is stored.
	 */
	static Path stored(JsonNode record) {
		return Paths.get("target/fastdfs", record.path("filePath").asText());
	}

	@Test
	void uploadedFilesComeBackFromEveryDownloadPath() throws Exception {
		byte[] plain = unique("plain");
		byte[] chinese = unique("中文内容");
		byte[] described = unique("described");
		String plainId = upload("plain.txt", plain).path("id").asText();
		String chineseId = upload("报告.txt", chinese, ALICE).path("id").asText();
		// The uploadFileVo field sets the file name instead of the part's name. The record keeps
		// that name without its extension, as the next assertion shows.
		JsonNode result = upload("/upload/uploadFile", "raw.bin", described, Map.of("uploadFileVo", "{\"fileName\":\"described.dat\",\"fileSize\":" + described.length + "}"));
		String describedId = result.path("data").path("id").asText();
		assertEquals("described", result.path("data").path("fileName").asText());

		HttpResponse<byte[]> download = get("/download/download?attachmentId=" + chineseId);
		assertArrayEquals(chinese, download.body());
		// The Chinese file name must appear percent-encoded in Content-Disposition, not as raw
		// bytes.
		assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("%E6%8A%A5%E5%91%8A.txt"));
		assertArrayEquals(described, get("/download/download?attachmentId=" + describedId).body());
		// Every one of these routes must return the same stored bytes.
		for (String path : new String[] { "getFile", "getImage", "getFileByte" }) {
			assertArrayEquals(plain, get("/download/" + path + "?attachmentId=" + plainId).body(), path);
		}
	}

	@Test
	void chunksAreCheckedAndMerged() throws Exception {
		// Only the first chunk needs to be random; it already makes the md5 of the whole file new.
		byte[][] chunks = { unique("first chunk").clone(), "second".getBytes(), "third".getBytes() };
		// The md5 of the three chunks joined in order identifies the whole file. Chunks are sent
		// under it, and the last assertion compares the merged download with it.
		String md5 = DigestUtil.md5Hex(String.join("", new String(chunks[0]), new String(chunks[1]), new String(chunks[2])));
		for (int i = 0; i < chunks.length; i++) {
			Map<String, String> fields = Map.of("fileMd5", md5, "chunk", "" + i, "chunkSize", "" + chunks[i].length);
			// the second chunk is described by the value object alone
			upload("/upload/upload", "part", chunks[i], i == 1 ? Map.of("uploadFileVo", MAPPER.writeValueAsString(fields)) : fields, ALICE);
		}
		// Here checkChunk answers N for chunk 1, which was received with this size, and Y for
		// chunk 3, which was never sent.
		Map<String, String> sent = Map.of("fileMd5", md5, "chunk", "1", "chunkSize", "" + chunks[1].length);
		assertEquals("N", postJson("/upload/checkChunk", sent, ALICE).path("data").asText());
		assertEquals("Y", postJson("/upload/checkChunk", Map.of("fileMd5", md5, "chunk", "3", "chunkSize", "5"), ALICE).path("data").asText());

		int size = chunks[0].length + chunks[1].length + chunks[2].length;
		// fileExists=false, together with the total size, makes the service merge the received
		// chunks into one stored file named whole.txt.
		JsonNode merged = postJson("/upload/saveFile", Map.of("fileMd5", md5, "fileName", "whole.txt", "fileSize", size, "fileExists", false), ALICE).path("data");
		assertEquals("whole", merged.path("fileName").asText());
		byte[] whole = get("/download/download?attachmentId=" + merged.path("id").asText()).body();
		assertEquals(md5, DigestUtil.md5Hex(whole));
	}

	/**
	 * Without duplicate uploads, a second save by md5 adds a new record over the same stored file.
	 * That file survives the first delete and goes only with the last record.
	 */
	@Test
	void aStoredFileSavedAgainIsSharedUntilItsLastRecordIsDeleted() throws Exception {
		byte[] data = unique("shared");
		JsonNode first = upload("shared.txt", data, ALICE);
		String md5 = DigestUtil.md5Hex(data);
		// checkMd5 answers N for content never uploaded and Y once the content has been stored.
		assertEquals("N", getJson("/upload/checkMd5?fileMd5=" + DigestUtil.md5Hex("never stored"), ALICE).path("data").asText());
		assertEquals("Y", getJson("/upload/checkMd5?fileMd5=" + md5, ALICE).path("data").asText());
		JsonNode second = postJson("/upload/saveFile", Map.of("fileMd5", md5, "fileName", "again.txt", "fileSize", data.length, "fileExists", true), ALICE).path("data");
		assertNotEquals(first.path("id").asText(), second.path("id").asText());
		assertArrayEquals(data, get("/download/download?attachmentId=" + second.path("id").asText()).body());

		postJson("/download/delete?attachmentIds=" + first.path("id").asText(), null);
		assertArrayEquals(data, get("/download/getFile?attachmentId=" + second.path("id").asText()).body());
		postJson("/download/delete?attachmentIds=" + second.path("id").asText(), null);
		// Once the last record is deleted, both the stored file and the record are gone, so
		// download answers 404.
		assertFalse(Files.exists(stored(second)));
		assertEquals(404, get("/download/download?attachmentId=" + second.path("id").asText()).statusCode());
	}

	@Test
	void removeWithPhysicalRemovalDeletesTheStoredFile() throws Exception {
		JsonNode record = upload("remove.txt", unique("remove"));
		assertTrue(Files.exists(stored(record)));
		// With physical removal on, /attachment/remove deletes the stored file as well as the
		// record, so get then returns null data.
		postJson("/attachment/remove?attachmentIds=" + record.path("id").asText(), null);
		assertFalse(Files.exists(stored(record)));
		assertTrue(getJson("/attachment/get?attachmentId=" + record.path("id").asText()).path("data").isNull());
	}

	@Test
	void blackListedTypesAreRefused() throws Exception {
		// The jsp type is refused on upload: the answer has a non-200 state and no data.
		JsonNode result = upload("/upload/upload", "shell.jsp", "<% %>".getBytes(), Map.of());
		assertNotEquals(200, result.path("state").asInt());
		assertTrue(result.path("data").isNull());
	}

	@Test
	void fileInfoOfAnUnstoredPathOrOfNoneIsNull() throws Exception {
		// getFileInfo returns null for a null path and for a path the server does not hold. For a
		// five-byte file just uploaded, it reports size 5.
		assertNull(fastDFSClient.getFileInfo(null));
		assertNull(fastDFSClient.getFileInfo("group1/M00/00/00/missing.txt"));
		assertEquals(5, fastDFSClient.getFileInfo(fastDFSClient.uploadFile("12345".getBytes(), "txt")).getFileSize());
	}

	@Test
	void healthIsUpWithTheTrackerRunning() throws Exception {
		// Health is UP while the configured tracker answers.
		assertEquals("UP", getJson("/file/fastdfs/health").path("status").asText());
	}
}

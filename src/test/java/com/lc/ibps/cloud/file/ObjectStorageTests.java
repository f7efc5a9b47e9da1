/*
 * Holds shared cases for object storage, run once per subclass that sets file.saveType. Uploads
 * must come back through download and getFile, an object saved by md5 must stay while any record
 * refers to it, and an unknown id must give 404. Because objects are named by md5, a test can find
 * the object in the bucket folder on disk and see when it disappears.
 */
package com.lc.ibps.cloud.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.crypto.digest.DigestUtil;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * MinIO and Aliyun OSS against S3Proxy (stubs/hosts.sh), whose bucket "files" is the folder target/s3proxy/files;
 * objects are named by the file's md5.
 */
abstract class ObjectStorageTests extends ServiceTestSupport {

	@Test
	void uploadedFilesDownload() throws Exception {
		byte[] plain = FastdfsStorageTest.unique("object");
		byte[] chinese = FastdfsStorageTest.unique("中文对象");
		String plainId = upload("object.txt", plain).path("id").asText();
		String chineseId = upload("中文对象.txt", chinese, ALICE).path("id").asText();
		assertArrayEquals(plain, get("/download/download?attachmentId=" + plainId).body());
		assertArrayEquals(chinese, get("/download/download?attachmentId=" + chineseId).body());
		assertArrayEquals(chinese, get("/download/getFile?attachmentId=" + chineseId).body());
	}

	@Test
	void aStoredObjectIsKeptUntilItsLastRecordIsDeleted() throws Exception {
		byte[] data = FastdfsStorageTest.unique("shared object");
		String md5 = DigestUtil.md5Hex(data);
		// The bucket folder holds one object per md5, so whether this path exists shows whether
		// storage still holds the bytes.
		Path object = Paths.get("target/s3proxy/files", md5);
		String first = upload("shared.txt", data, ALICE).path("id").asText();
		assertEquals("Y", getJson("/upload/checkMd5?fileMd5=" + md5, ALICE).path("data").asText());
		// Saving by md5 adds a second record, and because objects are named by md5 it refers to
		// the same object.
		JsonNode second = postJson("/upload/saveFile", Map.of("fileMd5", md5, "fileName", "again.txt", "fileSize", data.length, "fileExists", true), ALICE).path("data");
		assertArrayEquals(data, get("/download/download?attachmentId=" + second.path("id").asText()).body());

		postJson("/download/delete?attachmentIds=" + first, null);
		// The object outlives the first delete because the second record still uses it. It
		// disappears only once the last record is deleted.
		assertTrue(Files.exists(object));
		postJson("/download/delete?attachmentIds=" + second.path("id").asText(), null);
		assertFalse(Files.exists(object));
	}

	@Test
	void anUnknownIdAnswersNotFound() throws Exception {
		// An id with no record answers HTTP 404.
		assertEquals(404, get("/download/download?attachmentId=unknown").statusCode());
	}
}

/*
 * Checks the UEditor endpoints. The config action reports the upload action and field names. Image
 * and file uploads through ueditorAction must succeed, keep the original name and serve the same
 * bytes back from the returned url. An unknown action must not report SUCCESS.
 */
package com.lc.ibps.cloud.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

class UeditorTest extends ServiceTestSupport {

	@Test
	void configUploadsAndUnknownActions() throws Exception {
		JsonNode config = getJson("/download/ueditor?action=config");
		assertEquals("uploadimage", config.path("imageActionName").asText());

		for (String action : new String[] { "uploadimage", "uploadfile" }) {
			byte[] data = FastdfsStorageTest.unique(action);
			// Both actions send the file under the config's imageFieldName part name.
			JsonNode result = upload("/download/ueditorAction?action=" + action, "picture.png", data, Map.of("@part", config.path("imageFieldName").asText()));
			assertEquals("SUCCESS", result.path("state").asText(), result.toString());
			assertEquals("picture.png", result.path("original").asText());
			// The returned url is a path on this service, fetched directly to compare the bytes.
			assertArrayEquals(data, get(result.path("url").asText()).body(), action);
		}
		assertNotEquals("SUCCESS", getJson("/download/ueditor?action=foo").path("state").asText());
	}
}

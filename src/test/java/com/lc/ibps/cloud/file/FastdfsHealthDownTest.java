/*
 * Points the tracker at port 1 on the loopback address, where no tracker answers, and expects the
 * health endpoint to report DOWN.
 */
package com.lc.ibps.cloud.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = "fastdfs.tracker-servers=127.0.0.1:1")
class FastdfsHealthDownTest extends ServiceTestSupport {

	@Test
	void healthIsDownWithoutTracker() throws Exception {
		assertEquals("DOWN", getJson("/file/fastdfs/health").path("status").asText());
	}
}

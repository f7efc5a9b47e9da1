/*
 * Runs the ObjectStorageTests suite with file.saveType=aliyunoss.
 */
package com.lc.ibps.cloud.file;

import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = "file.saveType=aliyunoss")
class AliyunOssStorageTest extends ObjectStorageTests {
}

/*
 * Runs every ObjectStorageTests case with MinIO as the storage type.
 */
package com.lc.ibps.cloud.file;

import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = "file.saveType=minio")
class MinioStorageTest extends ObjectStorageTests {
}

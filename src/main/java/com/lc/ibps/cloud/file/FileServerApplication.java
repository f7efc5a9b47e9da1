/*
 * Starts the Spring Boot file service, scanning all com.lc.ibps packages, then starts automatic
 * cleanup once the context is running.
 */
package com.lc.ibps.cloud.file;

import com.lc.ibps.cloud.file.util.FileCleanUtil;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 文件服务启动类
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class FileServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(FileServerApplication.class, args);
		FileCleanUtil.autoClean();
	}
}

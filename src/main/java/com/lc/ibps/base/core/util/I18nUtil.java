/*
 * Resolves localized messages by key for the current request locale.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * 国际化消息，取自messages资源文件
 */
public class I18nUtil {

	public static String getMessage(String key) {
		// The key doubles as the default message, so a key with no entry returns itself.
		return AppUtil.getBean(MessageSource.class).getMessage(key, null, key, LocaleContextHolder.getLocale());
	}
}

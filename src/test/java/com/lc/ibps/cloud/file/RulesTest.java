/*
 * Checks two service rules directly, without HTTP: the file type check on upload and the unique
 * handler lock that guards previews.
 */
package com.lc.ibps.cloud.file;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.framework.file.utils.FileCheckUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class RulesTest extends ServiceTestSupport {

	@Test
	void uploadCheckRefusesBlackListedAndWhenEnabledUnlistedTypes() {
		// As used here, the fourth argument switches the black list on: Page.JSP is refused with
		// it on, so the match ignores case, and page.jsp passes with it off.
		assertThrows(BaseException.class, () -> FileCheckUtil.check("Page.JSP", null, false, true));
		assertDoesNotThrow(() -> FileCheckUtil.check("page.jsp", null, false, false));
		// With the third argument true, types not on the allowed list are refused as well: .iso
		// fails while upper-case .PDF passes.
		assertThrows(BaseException.class, () -> FileCheckUtil.check("tool.iso", null, true, true));
		assertDoesNotThrow(() -> FileCheckUtil.check("scan.PDF", null, true, true));
	}

	@Test
	void uniqueHandlerLockIsTakenUntilReleased() {
		// A random id, so no lock from another test or run can already be held on it.
		String id = UUID.randomUUID().toString();
		IHandlerValidator<UniqueHandlerValidation> first = HandlerValidationUtil.createUniqueHandlerValidator2("attachment", "preview", null, null);
		// The lock is keyed by the two names and the validated ids. A second attachment/preview
		// validator on the same id reports an error, while write.source on that id is free.
		assertFalse(first.validate(new String[] { id }).hasError());
		IHandlerValidator<UniqueHandlerValidation> second = HandlerValidationUtil.createUniqueHandlerValidator2("attachment", "preview", null, null);
		assertTrue(second.validate(new String[] { id }).hasError());
		assertFalse(HandlerValidationUtil.createUniqueHandlerValidator2("attachment", "write.source", null, null).validate(new String[] { id }).hasError());
		// Calling processAfterInvoke on the validator that failed leaves the lock held. Only the
		// holder's call frees it, after which a new validator gets it.
		HandlerValidationUtil.processAfterInvoke(second);
		assertTrue(HandlerValidationUtil.createUniqueHandlerValidator2("attachment", "preview", null, null).validate(new String[] { id }).hasError());
		HandlerValidationUtil.processAfterInvoke(first);
		assertFalse(HandlerValidationUtil.createUniqueHandlerValidator2("attachment", "preview", null, null).validate(new String[] { id }).hasError());
	}
}

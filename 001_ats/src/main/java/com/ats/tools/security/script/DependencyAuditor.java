package com.ats.tools.security.script;

import java.nio.file.Path;
import java.util.List;

public class DependencyAuditor {

	public static List<ScriptSecurityScanner.Finding> audit(Path projectFolder, boolean online) {
		throw new UnsupportedOperationException("not written yet");
	}
}

package com.ats.generator.parsers;

import com.ats.generator.GeneratorReport;
import com.ats.script.AtsScript;
import com.ats.script.Project;
import java.io.File;
import java.nio.charset.Charset;

public class Lexer {

	public Lexer(Project project, GeneratorReport report, Charset charset) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AtsScript loadScript(File file) {
		throw new UnsupportedOperationException("not written yet");
	}
}

/*
 * Declares one method that implementations use to fill an image DOM element from byte buffers and
 * a visual element.
 */
package com.ats.tools.report.utils;

import com.ats.recorder.VisualElement;

import java.util.ArrayList;

import org.w3c.dom.Element;

public interface IReportImageFormat {

	public void format(Element imgTc, boolean passed, String actions, ArrayList<byte[]> buffer, VisualElement visualElt, int index);
}

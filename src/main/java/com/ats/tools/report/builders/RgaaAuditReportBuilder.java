/*
 * Builds the RGAA audit fragment for the execution report, or an empty string when there is no
 * RGAA sample. build() chains a hidden scoreboard bar, one live status block per site, the guided
 * journeys, one section per site (summary, key figures, category lists, criteria grid), the export
 * data and script, and a placement script. Decision controls carry keys of the form
 * site|test|action that also appear in each site's JSON records; humanScript stores answers under
 * them in localStorage, while liveScript and the export script read them back and recompute on the
 * 'rg-decision' event. These keys, the "-" for an empty host and the JSON shapes must match across
 * all of them.
 */
package com.ats.tools.report.builders;

import com.ats.tools.report.audit.AuditScores;
import com.ats.tools.report.audit.RgaaJourney;
import com.ats.tools.report.audit.RgaaSample;
import com.ats.tools.report.utils.ReportLabels;
import com.ats.tools.rgaa.RgaaCategory;
import com.ats.tools.rgaa.RgaaEngine;
import com.ats.tools.rgaa.RgaaReference;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Only static methods; the private constructor keeps it from being instantiated. All output is
 * HTML built in StringBuilders: plain text goes through esc(), while markup, numbers and fragments
 * that are already escaped are appended as they are.
 */
public final class RgaaAuditReportBuilder {

	private RgaaAuditReportBuilder() {
	}

	/**
	 * Returns the whole audit fragment. Both visible containers are emitted with display:none, so
	 * nothing shows unless the closing script runs; that script clears the style once it has
	 * placed them.
	 */
	public static String build() {
		AuditScores s = AuditScores.execution();
		RgaaSample sample = s.rgaaSample(null);
		// No sample means no audit: the result is an empty string, so none of the markup or
		// scripts below are emitted and the report keeps its usual layout.
		if (sample == null) {
			return "";
		}
		// One entry per host. The status blocks and the site sections both iterate this same map,
		// so they come out in the same order.
		Map<String, RgaaSample.RgaaResult> bySite = s.rgaaBySite(null);
		StringBuilder sb = new StringBuilder();
		// the scoreboard bar and the report start hidden, the script below shows them
		sb.append("<div id='ats-rgaa-bar' class='rg-bar' style='display:none;'></div>");
		sb.append("<div id='ats-rgaa-audit' style='display:none;font-family:Arial,sans-serif;"
				+ "margin:16px 24px 24px 24px;'>");
		sb.append(STYLE);
		// the status block of each site, filled from the decisions of the auditor
		for (String site : bySite.keySet()) {
			// An empty host is written as "-". lists() applies the same substitution to the
			// data-site of the site's rg-data JSON, and liveScript's calc() finds that JSON
			// through this attribute. If the two differed, the block would stay empty and the site
			// would drop out of the scoreboard.
			sb.append("<div class='rg-live' data-site='").append(esc(site.isEmpty() ? "-" : site))
					.append("'></div>");
		}
		// the checks to make on the pages crossed : right at the top of the report
		sb.append(guided(sample));
		// The site sections follow the guided run. Each section carries its own copy of
		// humanScript and liveScript, and each copy checks a window flag, so only the first copy
		// runs.
		for (Map.Entry<String, RgaaSample.RgaaResult> e : bySite.entrySet()) {
			sb.append(siteSection(sample, e.getKey(), e.getValue()));
		}
		// The export JSON covers the same hosts as the site sections. This lets the export
		// script's siteTests() find an rg-data block for every key of D.sites.
		sb.append(exportData(sample, bySite.keySet()))
				// the export panel : auditor and organisation, the date and the SHA at generation time
				.append(EXPORT_STYLE)
				.append(EXPORT_SCRIPT);
		// The footer credits the reference and adds the disclaimer label; both are escaped because
		// they are plain text.
		sb.append("<div class='rg-foot'>").append(esc("RGAA 4.1 — DINUM, github.com/DISIC/RGAA, Licence Ouverte 2.0"))
				.append(" &middot; ").append(esc(ReportLabels.get("rgaa.audit.disclaimer")))
				.append("</div>");
		// Closes the audit container. The placement script after it runs at once and again on
		// window load, because the report's own containers may not exist yet. It runs again on
		// resize to re-measure the fixed header. target() runs again on hashchange, so that
		// in-report anchors such as the guided step ids open their enclosing details and scroll
		// into view; the delayed scrolls repeat the jump after late layout shifts.
		sb.append("</div>");
		// moves the report before the site list, shows it, places the scoreboard bar
		// and scrolls to the anchor of the URL
		sb.append("<script>(function(){"
				+ "function place(){"
				+ "var b=document.getElementById('ats-rgaa-audit');"
				+ "if(!b)return;"
				+ "var list=document.querySelector('.playlists-container');"
				+ "if(list&&list.parentNode){"
				+ "if(list.previousSibling!==b)list.parentNode.insertBefore(b,list);"
				+ "list.style.display='none';"
				+ "var sf=document.querySelector('.search-filter-container');"
				+ "if(sf)sf.style.display='none';"
				// hides the summary row of the project information
				+ "document.querySelectorAll('.project-info > .project-info-body-line2')"
				+ ".forEach(function(e){e.style.display='none';});"
				// the header is fixed, it hides the top of the report : push the report under it
				+ "var fh=document.querySelector('.fixed-header'),pi=document.querySelector('.project-info');"
				+ "if(fh&&pi)pi.style.paddingTop=Math.round(fh.getBoundingClientRect().height)+'px';"
				+ "}else if(b.parentNode!==document.body)document.body.insertBefore(b,document.body.firstChild);"
				+ "b.style.display='';"
				// the scoreboard : in place of the second and third columns of the information panel
				// when they exist, else as a sticky bar right before the report
				+ "var g=document.getElementById('ats-rgaa-bar');"
				+ "var c2=document.querySelector('.project-info-body-second-column'),"
				+ "c3=document.querySelector('.project-info-body-third-column');"
				+ "if(g&&c2){"
				+ "c2.style.display='none';"
				+ "var c1=c2.previousElementSibling;"
				+ "if(c1&&c1!==g)c1.style.flex='0 1 auto';"
				+ "else if(g.previousElementSibling)g.previousElementSibling.style.flex='0 1 auto';"
				+ "if(c3)c3.style.display='none';"
				+ "if(g.nextSibling!==c2)c2.parentNode.insertBefore(g,c2);"
				+ "g.classList.add('gb-head');g.style.top='';g.style.display='';"
				+ "}else if(g){"
				+ "if(g.nextSibling!==b)b.parentNode.insertBefore(g,b);"
				// place the bar just below the fixed header, measured at runtime
				+ "var top=0;document.querySelectorAll('body *').forEach(function(e){"
				+ "if(e===g||e.offsetHeight>400||e.offsetHeight<20)return;"
				+ "var c=getComputedStyle(e);"
				+ "if((c.position==='fixed'||c.position==='sticky')&&parseInt(c.top||'1',10)===0){"
				+ "var r=e.getBoundingClientRect();"
				+ "if(r.top<=1&&r.bottom>top)top=r.bottom;}});"
				+ "g.style.top=Math.round(top)+'px';g.style.display='';}"
				+ "}"
				+ "function target(){"
				+ "var h=location.hash?document.getElementById(location.hash.substring(1)):null;"
				+ "if(!h)return;"
				// open the enclosing sections and mark the target before scrolling to it
				+ "for(var p=h;p;p=p.parentElement){if(p.tagName==='DETAILS')p.open=true;}"
				+ "h.classList.add('rg-target');h.scrollIntoView({block:'start'});"
				+ "setTimeout(function(){h.scrollIntoView({block:'start'});},600);"
				+ "setTimeout(function(){h.scrollIntoView({block:'start'});},1500);}"
				+ "place();target();"
				+ "window.addEventListener('load',function(){place();target();});"
				+ "window.addEventListener('resize',place);"
				+ "window.addEventListener('hashchange',target);})();</script>");
		return sb.toString();
	}

	// The styles of the on-screen report and of the scoreboard bar.
	private static final String STYLE = "<style>\n" + "#ats-rgaa-audit .rg-site{background:#fff;border:1px solid #e2e8f0;"
			+ "border-radius:10px;padding:16px 18px;margin-bottom:16px;}\n" + "#ats-rgaa-audit h2{font-size:17px;margin:0 0 10px 0;color:#0f172a;}\n"
			+ "#ats-rgaa-audit h3{font-size:14px;margin:18px 0 8px 0;color:#1e293b;border-bottom:1px solid #e2e8f0;padding-bottom:4px;}\n"
			+ "#ats-rgaa-audit table{border-collapse:collapse;width:100%;font-size:12px;}\n"
			+ "#ats-rgaa-audit td,#ats-rgaa-audit th{padding:4px 8px;border-bottom:1px solid #f1f5f9;text-align:left;vertical-align:top;}\n"
			+ "#ats-rgaa-audit th{color:#64748b;font-weight:600;font-size:11px;text-transform:uppercase;letter-spacing:.3px;}\n"
			+ "#ats-rgaa-audit .rg-kpi td:first-child{color:#475569;width:38%;}\n"
			+ "#ats-rgaa-audit .rg-kpi td:last-child{font-weight:600;color:#0f172a;}\n"
			+ "#ats-rgaa-audit .rg-b{display:inline-block;padding:1px 7px;border-radius:4px;font-size:10px;font-weight:700;color:#fff;}\n"
			+ "#ats-rgaa-audit .rg-C{background:#16a34a}#ats-rgaa-audit .rg-NC{background:#dc2626}#ats-rgaa-audit .rg-NA{background:#94a3b8}\n"
			+ "#ats-rgaa-audit .rg-OPEN{background:#2563eb}#ats-rgaa-audit .rg-OUT{background:#cbd5e1;color:#475569}\n"
			+ "#ats-rgaa-audit .rg-REV{background:#d97706}#ats-rgaa-audit .rg-HUM{background:#7c3aed}\n"
			+ "#ats-rgaa-audit .rg-conf{font-size:10px;color:#64748b;margin-left:4px;}\n"
			+ "#ats-rgaa-audit details{margin:2px 0;}#ats-rgaa-audit summary{cursor:pointer;user-select:none;}\n"
			+ "#ats-rgaa-audit .rg-task{border-left:3px solid #7c3aed;background:#faf5ff;padding:6px 10px;margin:6px 0;border-radius:4px;font-size:12px;}\n"
			+ "#ats-rgaa-audit .rg-task.ai{border-left-color:#2563eb;background:#eff6ff;}\n"
			+ "#ats-rgaa-audit .rg-task.review{border-left-color:#b45309;background:#fffbeb;}\n"
			+ "#ats-rgaa-audit .rg-muted{color:#64748b;font-size:11px;}\n"
			+ "#ats-rgaa-audit .rg-page{font-family:monospace;font-size:11px;color:#334155;word-break:break-all;}\n"
			+ "#ats-rgaa-audit .rg-foot{color:#94a3b8;font-size:10px;margin-top:6px;}\n"
			// the collapsible lists, coloured by category
			+ "#ats-rgaa-audit details.rg-list{border:1px solid #e2e8f0;border-radius:8px;margin:12px 0;padding:0 12px;}\n"
			+ "#ats-rgaa-audit details.rg-list > summary{list-style:none;padding:8px 0;}\n"
			+ "#ats-rgaa-audit details.rg-list > summary::-webkit-details-marker{display:none;}\n"
			+ "#ats-rgaa-audit details.rg-list > summary h3{display:inline;border:none;margin:0;padding:0;}\n"
			+ "#ats-rgaa-audit details.rg-list > summary::before{content:'▸';display:inline-block;width:14px;color:#64748b;transition:transform .15s;}\n"
			+ "#ats-rgaa-audit details.rg-list[open] > summary::before{transform:rotate(90deg);}\n"
			+ "#ats-rgaa-audit details.rg-pass{border-color:#86efac;background:#f0fdf4;}\n"
			+ "#ats-rgaa-audit details.rg-fail{border-color:#fca5a5;background:#fef2f2;}\n"
			+ "#ats-rgaa-audit details.rg-disagree{border-color:#fdba74;background:#fff7ed;}\n"
			// presumed results : dashed borders
			+ "#ats-rgaa-audit details.rg-presumed-nc{border-color:#fca5a5;border-style:dashed;background:#fffafa;}\n"
			+ "#ats-rgaa-audit details.rg-presumed-c{border-color:#86efac;border-style:dashed;background:#fbfffc;}\n"
			+ "#ats-rgaa-audit details.rg-open{border-color:#cbd5e1;background:#f8fafc;}\n"
			// the decision buttons of each item and the colour of a decided item
			+ "#ats-rgaa-audit .rg-decide{float:right;display:inline-flex;gap:4px;margin-left:10px;}\n"
			+ "#ats-rgaa-audit .rg-decide button{font-size:11px;padding:2px 9px;border-radius:12px;"
			+ "border:1px solid #cbd5e1;background:#fff;color:#475569;cursor:pointer;}\n"
			+ "#ats-rgaa-audit .rg-decide button[data-v='C'].on{background:#16a34a;border-color:#16a34a;color:#fff;}\n"
			+ "#ats-rgaa-audit .rg-decide button[data-v='NC'].on{background:#dc2626;border-color:#dc2626;color:#fff;}\n"
			+ "#ats-rgaa-audit .rg-decide button[data-v='NA'].on{background:#64748b;border-color:#64748b;color:#fff;}\n"
			+ "#ats-rgaa-audit .rg-item.rg-dec-NA{border-color:#cbd5e1;background:#f8fafc;}\n"
			+ "#ats-rgaa-audit .rg-item.rg-dec-C{border-color:#86efac;background:#f0fdf4;}\n"
			+ "#ats-rgaa-audit .rg-item.rg-dec-NC{border-color:#fca5a5;background:#fef2f2;}\n"
			// mandatory human work
			+ "#ats-rgaa-audit details.rg-human{border-color:#c4b5fd;background:#faf5ff;}\n"
			+ "#ats-rgaa-audit h4{font-size:12px;margin:12px 0 4px 0;color:#334155;text-transform:uppercase;letter-spacing:.3px;}\n"
			// the items to check, one card each
			+ "#ats-rgaa-audit .rg-item{background:#fff;border:1px solid #e2e8f0;border-radius:6px;padding:7px 10px;margin:5px 0;font-size:12px;line-height:1.45;}\n"
			+ "#ats-rgaa-audit .rg-item p{margin:3px 0 0 0;}\n"
			+ "#ats-rgaa-audit .rg-item code{font-size:11px;background:#f1f5f9;padding:0 4px;border-radius:3px;word-break:break-all;}\n"
			+ "#ats-rgaa-audit .rg-item.rg-done{background:#f0fdf4;border-color:#86efac;}\n"
			// the checkboxes drawn as off/on switches
			+ "#ats-rgaa-audit .rg-switch{float:right;display:inline-flex;align-items:center;gap:6px;font-size:11px;"
			+ "color:#475569;cursor:pointer;margin-left:10px;}\n"
			+ "#ats-rgaa-audit .rg-switch input{appearance:none;-webkit-appearance:none;width:30px;height:16px;"
			+ "border-radius:8px;background:#cbd5e1;position:relative;cursor:pointer;margin:0;transition:background .15s;}\n"
			+ "#ats-rgaa-audit .rg-switch input::after{content:'';position:absolute;top:2px;left:2px;width:12px;"
			+ "height:12px;border-radius:50%;background:#fff;transition:left .15s;}\n"
			+ "#ats-rgaa-audit .rg-switch input:checked{background:#16a34a;}\n"
			+ "#ats-rgaa-audit .rg-switch input:checked::after{left:16px;}\n"
			// the progress by section, visible even with the section closed
			+ "#ats-rgaa-audit .rg-progress{font-size:12px;font-weight:600;color:#5b21b6;margin-left:8px;}\n"
			+ "#ats-rgaa-audit .rg-sum{border:2px solid;border-radius:10px;padding:12px 16px;margin:8px 0 14px 0;}\n"
			+ "#ats-rgaa-audit details.rg-guided{border-color:#a5b4fc;background:#f8faff;}\n"
			// the scoreboard bar, sticky under the header or inside the information panel
			+ "#ats-rgaa-bar{position:sticky;z-index:50;align-self:stretch;box-sizing:border-box;font-family:Arial,sans-serif;"
			+ "margin:0 24px;padding:8px 16px;background:#eef2ff;border:2px solid #4338ca;border-radius:0 0 10px 10px;"
			+ "box-shadow:0 4px 10px rgba(15,23,42,.12);display:flex;align-items:center;gap:18px;flex-wrap:wrap;}\n"
			+ "#ats-rgaa-bar.gb-head{position:static;flex:1;align-self:center;margin:4px 12px;padding:8px 14px;"
			+ "border:1px solid #c7d2fe;border-radius:12px;box-shadow:none;gap:0;flex-wrap:nowrap;align-items:stretch;}\n"
			+ "#ats-rgaa-bar .gb-cell{padding:0 14px;border-left:1px solid #c7d2fe;display:flex;flex-direction:column;"
			+ "justify-content:center;min-width:0;}\n"
			+ "#ats-rgaa-bar .gb-cell:first-child{border-left:none;padding-left:2px;}\n"
			+ "#ats-rgaa-bar .gb-rate{font-size:30px;font-weight:800;line-height:1;}\n"
			+ "#ats-rgaa-bar .gb-lbl{font-size:10px;font-weight:700;color:#4338ca;text-transform:uppercase;letter-spacing:.4px;"
			+ "margin-bottom:3px;white-space:nowrap;}\n"
			+ "#ats-rgaa-bar .gb-level{font-size:12px;font-weight:700;margin-top:3px;max-width:260px;line-height:1.2;}\n"
			+ "#ats-rgaa-bar .gb-num{font-size:18px;font-weight:800;color:#1e1b4b;line-height:1.1;white-space:nowrap;}\n"
			+ "#ats-rgaa-bar .gb-num small{font-size:12px;font-weight:600;color:#64748b;}\n"
			+ "#ats-rgaa-bar .gb-line{font-size:11px;color:#334155;white-space:nowrap;}\n"
			+ "#ats-rgaa-bar .gb-prog{width:130px;height:6px;border-radius:3px;background:#c7d2fe;overflow:hidden;margin-top:5px;}\n"
			+ "#ats-rgaa-bar .gb-prog span{display:block;height:100%;background:#4338ca;}\n"
			+ "#ats-rgaa-bar .gb-site{display:flex;align-items:center;gap:6px;font-size:11px;color:#334155;white-space:nowrap;margin:1px 0;}\n"
			+ "#ats-rgaa-bar .gb-site b{display:inline-block;min-width:38px;text-align:right;}\n"
			+ "#ats-rgaa-bar .gb-site i{display:inline-block;width:60px;height:5px;border-radius:3px;background:#e2e8f0;overflow:hidden;}\n"
			+ "#ats-rgaa-bar .gb-site i span{display:block;height:100%;}\n"
			// the target of an anchor, and the steps of the journeys
			+ "#ats-rgaa-audit .rg-target{outline:2px solid #6366f1;outline-offset:4px;border-radius:6px;scroll-margin-top:130px;}\n"
			+ "#ats-rgaa-audit .rg-journey{margin:10px 0;}\n"
			+ "#ats-rgaa-audit .rg-journey > summary{font-size:14px;color:#1e293b;padding:6px 10px;background:#e0e7ff;border-radius:8px;}\n"
			+ "#ats-rgaa-audit .rg-steps{margin:6px 0 10px 0;padding-left:0;list-style:none;counter-reset:rgstep;"
			+ "border-left:3px solid #c7d2fe;margin-left:14px;}\n"
			+ "#ats-rgaa-audit .rg-step{counter-increment:rgstep;position:relative;font-size:12px;color:#334155;"
			+ "margin:6px 0 6px 0;padding-left:30px;}\n"
			+ "#ats-rgaa-audit .rg-step::before{content:counter(rgstep);position:absolute;left:-13px;top:4px;width:22px;"
			+ "height:22px;line-height:22px;border-radius:50%;background:#0f766e;color:#fff;font-size:11px;font-weight:700;"
			+ "text-align:center;}\n"
			+ "#ats-rgaa-audit .rg-step.rg-fn{display:flex;align-items:center;gap:8px;background:#f0fdfa;border:1px solid #99f6e4;"
			+ "border-radius:8px;padding:6px 10px 6px 30px;font-size:13px;font-weight:600;color:#134e4a;}\n"
			+ "#ats-rgaa-audit .rg-fn-ico{display:inline-block;width:20px;text-align:center;font-size:15px;}\n"
			+ "#ats-rgaa-audit .rg-step.rg-check{background:#fff;border:2px solid #6366f1;border-radius:8px;"
			+ "padding:8px 10px 8px 30px;margin:8px 0;}\n"
			+ "#ats-rgaa-audit .rg-step.rg-check::before{background:#4338ca;}\n"
			+ "#ats-rgaa-audit .rg-check-head{display:flex;align-items:center;gap:8px;flex-wrap:wrap;font-size:13px;color:#312e81;}\n"
			// the status block of each site, computed in the page from the decisions of the auditor
			+ "#ats-rgaa-audit .rg-live{border:2px solid #4338ca;border-radius:10px;padding:12px 16px;"
			+ "margin:8px 0 10px 0;background:#eef2ff;}\n"
			+ "#ats-rgaa-audit .rg-live-head{font-size:11px;font-weight:700;color:#4338ca;text-transform:uppercase;"
			+ "letter-spacing:.4px;margin-bottom:4px;}\n"
			+ "#ats-rgaa-audit .rg-live-rate{font-size:30px;font-weight:800;line-height:1.1;}\n"
			+ "#ats-rgaa-audit .rg-live-level{font-size:15px;font-weight:700;}\n"
			+ "#ats-rgaa-audit .rg-live-line{font-size:12px;color:#334155;margin-top:5px;}\n"
			+ "#ats-rgaa-audit .rg-live-bar{height:8px;border-radius:4px;background:#c7d2fe;margin-top:6px;overflow:hidden;}\n"
			+ "#ats-rgaa-audit .rg-live-bar span{display:block;height:100%;background:#4338ca;}\n"
			+ "#ats-rgaa-audit .rg-live-tools{display:flex;gap:8px;align-items:center;flex-wrap:wrap;margin-top:10px;"
			+ "font-size:11px;}\n"
			+ "#ats-rgaa-audit .rg-live-tools button,#ats-rgaa-audit .rg-live-tools label{font-size:11px;padding:3px 10px;"
			+ "border-radius:12px;border:1px solid #a5b4fc;background:#fff;color:#3730a3;cursor:pointer;}\n"
			// the summary of a site : the work, then the three answers in columns
			+ "#ats-rgaa-audit .rg-sum-title{font-size:16px;font-weight:700;}\n"
			+ "#ats-rgaa-audit .rg-sum-line{font-size:12px;color:#334155;margin:4px 0 10px 0;}\n"
			+ "#ats-rgaa-audit .rg-sum-cols{display:flex;gap:12px;flex-wrap:wrap;}\n"
			+ "#ats-rgaa-audit .rg-sum-col{flex:1;min-width:180px;background:#fff;border:1px solid #e2e8f0;border-radius:8px;"
			+ "padding:8px 12px;font-size:13px;line-height:1.6;}\n"
			+ "#ats-rgaa-audit .rg-sum-h{font-size:11px;font-weight:700;text-transform:uppercase;letter-spacing:.4px;margin-bottom:2px;}\n"
			+ "#ats-rgaa-audit .rg-sum-rate{font-size:12px;color:#475569;margin-top:10px;}\n"
			// the funnel : how the tests narrow, in words and in a stacked bar of the sources
			+ "#ats-rgaa-audit .rg-funnel{font-size:12px;color:#334155;margin-top:8px;}\n"
			+ "#ats-rgaa-audit .rg-bar{display:flex;height:10px;border-radius:5px;overflow:hidden;margin:5px 0;background:#e2e8f0;}\n"
			+ "#ats-rgaa-audit .rg-legend{display:flex;flex-wrap:wrap;gap:4px 12px;font-size:11px;color:#475569;}\n"
			+ "#ats-rgaa-audit .rg-legend i{display:inline-block;width:9px;height:9px;border-radius:2px;margin-right:4px;vertical-align:-1px;}\n"
			// the tier headings and the theme headings
			+ "#ats-rgaa-audit h4.rg-tier{font-size:13px;text-transform:none;letter-spacing:0;color:#0f172a;"
			+ "border-bottom:1px solid #e2e8f0;padding-bottom:3px;margin-top:14px;}\n"
			+ "#ats-rgaa-audit h5{font-size:11px;margin:10px 0 3px 0;color:#475569;text-transform:uppercase;letter-spacing:.3px;}\n"
			+ "</style>";

	/**
	 * The colour of each verdict source in the funnel bar. The insertion order of the
	 * LinkedHashMap fixes the order of the bar segments and of the legend entries. Each key must
	 * match a key of RgaaResult.testsBy() and a label suffix "audit.src.<key>". A source that
	 * testsBy counts but that is absent here still counts in the funnel totals, but it draws no
	 * segment.
	 */
	private static final Map<String, String> SOURCE_COLORS = new LinkedHashMap<>();
	static {
		SOURCE_COLORS.put("auto", "#0f766e");
		SOURCE_COLORS.put("measured", "#14b8a6");
		SOURCE_COLORS.put("human", "#7c3aed");
		SOURCE_COLORS.put("ai-double", "#2563eb");
		SOURCE_COLORS.put("ai-single", "#93c5fd");
		SOURCE_COLORS.put("auto-review", "#5eead4");
		SOURCE_COLORS.put("arbitrate", "#f97316");
		SOURCE_COLORS.put("todo-ai", "#cbd5e1");
		SOURCE_COLORS.put("todo-auto", "#e2e8f0");
		SOURCE_COLORS.put("todo-human", "#c4b5fd");
	}

	// The message of a test left out of the scope of the actions.
	private static final String EXCLUDED = "excluded from the scope of the actions";

	/**
	 * Builds one site's section: its heading, the summary, the key figures (collapsed), the
	 * category chapters and the full criteria grid.
	 */
	private static String siteSection(RgaaSample sample, String host, RgaaSample.RgaaResult r) {
		StringBuilder sb = new StringBuilder("<div class='rg-site'>");
		sb.append("<h2>").append(esc(ReportLabels.get("rgaa.audit.title"))).append(" &mdash; ")
				.append(esc(host.isEmpty() ? ReportLabels.get("audit.site.unknown") : host))
				.append("</h2>");
		Map<String, Integer> counts = new HashMap<>();
		// lists() has to run before summary(), because it fills the counts map (categories,
		// requests, confidence, excluded tests) that the summary reads. Its HTML is held back and
		// appended after the figures.
		String chapters = lists(sample, host, r, counts);
		sb.append(summary(r, counts));
		// There is no open attribute, so the key figures start collapsed under their heading.
		sb.append("<details class='rg-list rg-figures'><summary><h3>")
				.append(esc(ReportLabels.get("rgaa.audit.figures"))).append("</h3></summary>")
				.append(keyFigures(r)).append("</details>");
		sb.append(chapters);
		// The criteria grid also starts collapsed; inside it, grid() opens only the themes that
		// have a non-conform criterion.
		sb.append("<details class='rg-list'><summary><h3>").append(esc(ReportLabels.get("rgaa.audit.grid")))
				.append("</h3></summary>").append(grid(sample, host)).append("</details>");
		return sb.append("</div>").toString();
	}

	/**
	 * The summary of a site : the work done against all the work, then the three answers,
	 * each with the action it asks of the auditor.
	 */
	private static String summary(RgaaSample.RgaaResult r, Map<String, Integer> n) {
		int minPass = AuditScores.execution().rgaaThreshold(null);
		AuditScores.rgaaPassed(r, minPass);
		// the work done, against all the work : done, to decide and mandatory
		int done = n.getOrDefault("VALIDATED", 0) + n.getOrDefault("ESTABLISHED", 0)
				+ n.getOrDefault("NOT_APPLICABLE", 0);
		// The counts come from lists(). done is VALIDATED + ESTABLISHED + NOT_APPLICABLE, and
		// total adds the requested and the mandatory work, where MANDATORY already includes the
		// excluded tests that lists() merged in. For example, 40 validated, 5 established and 10
		// not applicable give done 55; with 12 requested and 8 mandatory, total is 75.
		int total = done + n.getOrDefault("REQUESTED", 0) + n.getOrDefault("MANDATORY", 0);
		// covered counts how many of the required kinds of page the site's pages include. It
		// equals SAMPLE_KINDS.size() only when no kind is missing, and that case selects the
		// sample.ok label instead of sample.missing.
		int covered = 0;
		for (String kind : RgaaSample.SAMPLE_KINDS) {
			if (r.pageKinds().contains(kind)) {
				covered++;
			}
		}
		StringBuilder sb = new StringBuilder("<div class='rg-sum' "
				+ "style='border-color:#cbd5e1;background:#f8fafc;'>");
		// The label is formatted with the figures as arguments, then escaped as a whole.
		sb.append("<div class='rg-sum-title' style='color:#0f172a;'>")
				.append(esc(ReportLabels.get("rgaa.sum.work", done, total,
						n.getOrDefault("REQUESTED", 0), n.getOrDefault("MANDATORY", 0))))
				.append("</div>");
		sb.append("<div class='rg-sum-line'>")
				.append(esc(ReportLabels.get("rgaa.sum.workline"))).append("</div>");
		// the scores by test
		sb.append("<div style='max-width:520px;background:#fff;border:1px solid #e2e8f0;"
				+ "border-radius:8px;padding:10px 14px;margin-bottom:12px;'>")
				.append(RgaaTestChart.scores(n.getOrDefault("VALIDATED", 0),
						n.getOrDefault("ESTABLISHED", 0), n.getOrDefault("REQUESTED", 0),
						n.getOrDefault("CONFIDENCE", 0)))
				.append("</div>");
		// the three answers, each with its figures
		sb.append("<div class='rg-sum-cols'>");
		// The four columns are the answers the summary gives, coloured green, red, amber and
		// purple in that order. The third breaks the requested count down by request kind, reading
		// the counts that lists() merged under each Request name.
		sb.append(column("#15803d", ReportLabels.get("rgaa.sum.q.validated"),
				ReportLabels.get("rgaa.sum.validated", n.getOrDefault("VALIDATED", 0))));
		sb.append(column("#b91c1c", ReportLabels.get("rgaa.sum.q.correct"),
				ReportLabels.get("rgaa.sum.established", n.getOrDefault("ESTABLISHED", 0))));
		sb.append(column("#b45309", ReportLabels.get("rgaa.sum.q.decide"),
				ReportLabels.get("rgaa.sum.requested", n.getOrDefault("REQUESTED", 0)),
				ReportLabels.get("rgaa.sum.req.detail",
						n.getOrDefault("CONFLICT", 0), n.getOrDefault("SUSPICION", 0),
						n.getOrDefault("AI_CHECK", 0), n.getOrDefault("AUTO_CONFIRM", 0),
						n.getOrDefault("MACHINE_OPEN", 0))));
		sb.append(column("#5b21b6", ReportLabels.get("rgaa.sum.q.mandatory"),
				ReportLabels.get("rgaa.sum.mandatory", n.getOrDefault("MANDATORY", 0)),
				ReportLabels.get("rgaa.sum.excluded", n.getOrDefault("EXCLUDED", 0)),
				ReportLabels.get(covered == RgaaSample.SAMPLE_KINDS.size()
						? "rgaa.sum.sample.ok" : "rgaa.sum.sample.missing",
						covered, RgaaSample.SAMPLE_KINDS.size())));
		sb.append("</div>");
		// The rate line needs a concluded rate; without one, only the funnel follows.
		if (r.concludedRate() != null) {
			sb.append("<div class='rg-sum-rate'>").append(esc(ReportLabels.get("rgaa.sum.rate",
					r.concludedRate(), r.minimum(), r.maximum()))).append("</div>");
		}
		// The funnel is appended inside the rg-sum box, before the box closes.
		return sb.append(funnel(r)).append("</div>").toString();
	}

	/**
	 * Every line is escaped, so callers pass plain text. The varargs let a column take one to
	 * three lines.
	 */
	private static String column(String color, String title, String... lines) {
		StringBuilder sb = new StringBuilder("<div class='rg-sum-col'><div class='rg-sum-h' style='color:")
				.append(color).append(";'>").append(esc(title)).append("</div>");
		for (String l : lines) {
			sb.append("<div>").append(esc(l)).append("</div>");
		}
		return sb.append("</div>").toString();
	}

	/**
	 * The funnel of the tests : in scope, with a verdict, still open, and a stacked bar
	 * of their sources.
	 */
	private static String funnel(RgaaSample.RgaaResult r) {
		int total = 0;
		int withVerdict = 0;
		for (Map.Entry<String, Integer> e : r.testsBy().entrySet()) {
			total += e.getValue();
			if (!e.getKey().startsWith("todo") && !e.getKey().equals("arbitrate")) {
				withVerdict += e.getValue();
			}
		}
		// A site with no tests in testsBy() gets no funnel at all.
		if (total == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder("<div class='rg-funnel'>");
		// The first figure is the size of the whole reference. The text therefore narrows from all
		// tests to those in scope, then to those with a verdict and those still open.
		sb.append(esc(ReportLabels.get("rgaa.sum.funnel", RgaaReference.get().tests().size(),
				total, withVerdict, total - withVerdict)));
		sb.append("<div class='rg-bar'>");
		StringBuilder legend = new StringBuilder("<div class='rg-legend'>");
		// Buckets are drawn in SOURCE_COLORS order and empty buckets are skipped. Setting flex to
		// the count makes each segment's width proportional; for example, counts of 30 and 10 give
		// a three-to-one split.
		for (Map.Entry<String, String> c : SOURCE_COLORS.entrySet()) {
			int v = r.testsBy().getOrDefault(c.getKey(), 0);
			if (v == 0) {
				continue;
			}
			String label = ReportLabels.get("audit.src." + c.getKey());
			sb.append("<span style='flex:").append(v).append(";background:").append(c.getValue())
					.append(";' title='").append(esc(v + " " + label)).append("'></span>");
			legend.append("<span><i style='background:").append(c.getValue()).append(";'></i>")
					.append(v).append(' ').append(esc(label)).append("</span>");
		}
		return sb.append("</div>").append(legend).append("</div></div>").toString();
	}

	/** The key figures of a site : pages, sample, criteria concluded, rates and provenance. */
	private static String keyFigures(RgaaSample.RgaaResult r) {
		// Values passed to row() are inserted as HTML. Each label fragment inside them is
		// therefore escaped here, while the numbers and the small styling spans are not.
		StringBuilder sb = new StringBuilder("<table class='rg-kpi'>");
		// The states are mentioned only when there are more of them than pages. With 4 pages and 9
		// states, the cell shows 4 followed by the states label for 9 in brackets.
		row(sb, ReportLabels.get("rgaa.audit.pages"),
				r.pages() + (r.states() > r.pages()
						? " (" + ReportLabels.get("rgaa.audit.states", r.states()) + ")" : ""));
		// which kinds of page the sample covers
		List<String> found = new ArrayList<>();
		List<String> missing = new ArrayList<>();
		// Each required kind of page goes to either found or missing, so found.size() plus
		// missing.size() equals SAMPLE_KINDS.size(). The missing kinds are named in amber after
		// the ratio.
		for (String k : RgaaSample.SAMPLE_KINDS) {
			(r.pageKinds().contains(k) ? found : missing).add(ReportLabels.get("audit.kind." + k));
		}
		row(sb, ReportLabels.get("rgaa.audit.sample"),
				found.size() + "/" + RgaaSample.SAMPLE_KINDS.size()
				+ (missing.isEmpty() ? ""
						: " &middot; <span style='color:#b45309;font-weight:400;'>"
						+ esc(ReportLabels.get("audit.rgaa.sample.missing",
								String.join(", ", missing))) + "</span>"));
		// The ratio is concluded over applicable, followed by the breakdown into C, NC, open, not
		// applicable and out of scope.
		row(sb, ReportLabels.get("rgaa.audit.concluded"),
				r.concluded() + "/" + r.applicable() + " <span style='font-weight:400;color:#64748b;'>("
				+ r.conform() + " C, " + r.nonConform() + " NC, " + r.open() + " "
				+ esc(ReportLabels.get("rgaa.tile.open")) + " &middot; " + r.notApplicable() + " "
				+ esc(ReportLabels.get("rgaa.tile.na")) + " (NA) &middot; "
				+ r.outOfScope() + " " + esc(ReportLabels.get("rgaa.audit.outofscope")) + ")</span>");
		// The rate row needs both a rate and at least one level entry, because levels() builds its
		// bracketed text from byLevel().
		if (r.concludedRate() != null && !r.byLevel().isEmpty()) {
			row(sb, ReportLabels.get("rgaa.audit.rate"),
					r.concludedRate() + " % <span style='font-weight:400;color:#64748b;'>("
					+ levels(r) + ")</span>");
		}
		// The average row appears only when there is an average and at least two pages.
		if (r.averageRate() != null && r.pages() > 1) {
			row(sb, ReportLabels.get("rgaa.audit.average"), r.averageRate() + " %");
		}
		// how the concluded criteria were reached, by confidence
		Map<RgaaSample.Confidence, Integer> by = r.concludedBy();
		// Counts of concluded criteria by confidence, passed in the order ESTABLISHED, HIGH,
		// MEDIUM, REVIEW; this must match the argument order of the audit.rgaa.provenance label. A
		// missing confidence counts as zero.
		row(sb, ReportLabels.get("rgaa.audit.provenance"),
				esc(ReportLabels.get("audit.rgaa.provenance",
						by.getOrDefault(RgaaSample.Confidence.ESTABLISHED, 0),
						by.getOrDefault(RgaaSample.Confidence.HIGH, 0),
						by.getOrDefault(RgaaSample.Confidence.MEDIUM, 0),
						by.getOrDefault(RgaaSample.Confidence.REVIEW, 0))));
		return sb.append("</table>").toString();
	}

	private static String levels(RgaaSample.RgaaResult r) {
		List<String> l = new ArrayList<>();
		// Key "A" is shown as "A" and any other key as "A + AA", in byLevel()'s iteration order.
		// For example, {A=80, AA=72} gives "A 80 %, A + AA 72 %".
		r.byLevel().forEach((k, v) -> l.add(("A".equals(k) ? "A" : "A + AA")
				+ " " + v + " %"));
		return String.join(", ", l);
	}

	/**
	 * Only the label is escaped. The value is appended as it is, so callers must escape any text
	 * they put into it.
	 */
	private static void row(StringBuilder sb, String label, String value) {
		sb.append("<tr><td>").append(esc(label)).append("</td><td>").append(value).append("</td></tr>");
	}

	private static String grid(RgaaSample sample, String host) {
		// Both maps hold only what is in scope for the host. Anything the reference has but these
		// maps lack is shown as out of scope (OUT).
		Map<String, RgaaSample.CriterionStatus> criteria = sample.criteria(host);
		Map<String, RgaaSample.Verdict> tests = sample.tests(host);
		StringBuilder sb = new StringBuilder();
		// Themes come in reference order, and each theme scans the whole criteria list for its
		// theme number.
		for (RgaaReference.Theme theme : RgaaReference.get().themes()) {
			List<RgaaReference.Criterion> list = RgaaReference.get().criteria().stream()
					.filter(c -> c.theme().number() == theme.number()).toList();
			int c = 0;
			int nc = 0;
			int open = 0;
			int na = 0;
			int out = 0;
			for (RgaaReference.Criterion cr : list) {
				RgaaSample.CriterionStatus s = criteria.get(cr.id());
				// A criterion missing from the host's map counts as out of scope. C, NC and NA
				// count as themselves, and every other result falls into open.
				if (s == null) {
					out++;
				} else {
					switch (s.result()) {
					case C -> c++;
					case NC -> nc++;
					case NA -> na++;
					default -> open++;
					}
				}
			}
			// A theme starts open only when it has at least one non-conform criterion. count()
			// adds no badge for a zero count.
			sb.append("<details").append(nc > 0 ? " open" : "").append("><summary><b>")
					.append(theme.number()).append(". ").append(esc(theme.title())).append("</b> ")
					.append(count("C", c)).append(count("NC", nc)).append(count("OPEN", open))
					.append(count("NA", na)).append(count("OUT", out))
					.append("</summary><table><tr><th>").append(esc(ReportLabels.get("rgaa.audit.criterion")))
					.append("</th><th>").append(esc(ReportLabels.get("rgaa.audit.level")))
					.append("</th><th>").append(esc(ReportLabels.get("rgaa.audit.status")))
					.append("</th><th>").append(esc(ReportLabels.get("rgaa.audit.tests.of")))
					.append("</th></tr>");
			for (RgaaReference.Criterion cr : list) {
				RgaaSample.CriterionStatus s = criteria.get(cr.id());
				// Each criterion id links to its anchor on the public RGAA criteria page.
				sb.append("<tr><td><a href='https://accessibilite.numerique.gouv.fr/methode/criteres-et-tests/#")
						.append(cr.id()).append("' target='_blank' rel='noopener noreferrer' style='font-family:monospace;font-weight:700;'>")
						.append(cr.id()).append("</a> ").append(esc(cr.title())).append("</td><td>")
						.append(cr.level()).append("</td><td>");
				if (s == null) {
					sb.append(badge("OUT", ReportLabels.get("rgaa.audit.outofscope")));
				} else {
					sb.append(badge(s.result().name(), label(s.result())));
					// The confidence note is added only to concluded criteria (C or NC), and the
					// number of non-conform pages only when there is at least one.
					if (s.result() == RgaaSample.Result.C || s.result() == RgaaSample.Result.NC) {
						sb.append("<span class='rg-conf'>")
								.append(esc(ReportLabels.get("rgaa.audit.conf." + s.confidence().name()
										.toLowerCase(Locale.ROOT)))).append("</span>");
					}
					if (!s.pagesNonConform().isEmpty()) {
						sb.append("<div class='rg-muted'>")
								.append(esc(ReportLabels.get("rgaa.audit.pages.nc", s.pagesNonConform().size())))
								.append("</div>");
					}
				}
				sb.append("</td><td>");
				for (RgaaReference.Test t : cr.tests()) {
					RgaaSample.Verdict v = tests.get(t.id());
					// A test without a verdict is shown as OUT. The badge text is the part of the
					// id after its last dot, so "1.1.2" shows "2"; the full id, its label and any
					// message go in the title tooltip.
					String code = (v == null) ? "OUT" : v.result().name();
					sb.append("<span class='rg-b rg-").append(code)
							.append("' style='margin:1px;font-family:monospace;' title='")
							.append(esc(t.id() + " — "
									+ (v == null ? ReportLabels.get("rgaa.audit.outofscope")
											: label(v.result())
											+ (v.message().isEmpty() ? ""
													: ": " + v.message()))))
							.append("'>").append(t.id().substring(t.id().lastIndexOf('.') + 1)).append("</span>");
				}
				sb.append("</td></tr>");
			}
			sb.append("</table></details>");
		}
		return sb.toString();
	}

	/**
	 * Zero yields an empty string, so only non-empty counts appear in the theme summary.
	 */
	private static String count(String code, int n) {
		return n == 0 ? "" : " <span class='rg-b rg-" + code + "'>" + n + " " + esc(labelCode(code)) + "</span>";
	}

	private static String badge(String code, String text) {
		return "<span class='rg-b rg-" + code + "'>" + esc(text) + "</span>";
	}

	private static String label(RgaaSample.Result r) {
		return labelCode(r.name());
	}

	/**
	 * Maps a result code to its tile label; "OPEN" and any unknown code fall to the default open
	 * label.
	 */
	private static String labelCode(String code) {
		return switch (code) {
		case "C" -> ReportLabels.get("rgaa.tile.c");
		case "NC" -> ReportLabels.get("rgaa.tile.nc");
		case "NA" -> ReportLabels.get("rgaa.tile.na");
		case "OUT" -> ReportLabels.get("rgaa.audit.outofscope");
		default -> ReportLabels.get("rgaa.tile.open");
		};
	}

	/**
	 * The lists of a site's tests by category, followed by the data the scripts of the page
	 * read. Fills the counts by category, request and confidence.
	 */
	private static String lists(RgaaSample sample, String host, RgaaSample.RgaaResult r,
			Map<String, Integer> counts) {
		// Verdicts for this host only. Reference tests without an entry here are the excluded
		// ones, handled further down.
		Map<String, RgaaSample.Verdict> tests = sample.tests(host);
		// Procedures exist per language; anything other than French is treated as English.
		String lang = "fr".equals(ReportLabels.lang()) ? "fr" : "en";
		// The same "-" substitution as in build() and exportData(), so decision keys, data-site
		// attributes and export site names agree.
		String site = host.isEmpty() ? "-" : host;
		// the tests, grouped by tier of task and theme, each one carries what is needed to
		// classify it in the page once the decisions of the auditor have been entered
		Map<String, StringBuilder> body = new LinkedHashMap<>();
		Map<String, Integer> lastTheme = new HashMap<>();
		JsonArray data = new JsonArray();
		// Walks the reference in its own order, so tests and their theme headings come out in
		// reference order within each group.
		for (RgaaReference.Test t : RgaaReference.get().tests()) {
			RgaaSample.Verdict v = tests.get(t.id());
			if (v == null) {
				continue;
			}
			// The classification depends on whether the reference marks the test as HUMAN.
			// guided() passes the same flag, so a test is classified the same way in both places.
			RgaaCategory.Classification k = v.category(t.mode() == RgaaReference.Mode.HUMAN);
			// Every classified test adds one to its category count and, when it has a request, one
			// to that request's count. REQUESTED tests also add their confidence to CONFIDENCE,
			// which the summary chart receives.
			counts.merge(k.category().name(), 1, Integer::sum);
			if (k.request() != null) {
				counts.merge(k.request().name(), 1, Integer::sum);
			}
			if (k.category() == RgaaCategory.Category.REQUESTED) {
				counts.merge("CONFIDENCE", k.confidence(), Integer::sum);
			}
			// The per-test record read by liveScript's calc() and by the export's siteStatus():
			// id, criterion c, result r, category k, confidence conf and source s.
			JsonObject d = new JsonObject();
			d.addProperty("id", t.id());
			d.addProperty("c", t.criterion());
			// O while the test is still open
			d.addProperty("r", v.result() == RgaaSample.Result.OPEN ? "O" : v.result().name());
			d.addProperty("k", k.category().name());
			d.addProperty("conf", k.confidence());
			d.addProperty("s", v.source().name());
			// the keys under which the decisions of the auditor are stored
			if (k.category() == RgaaCategory.Category.REQUESTED
					|| k.category() == RgaaCategory.Category.MANDATORY) {
				// The key is built exactly as item() builds the data-rg-key of its decision
				// buttons (site|test|action), so a stored decision applies to this record.
				d.addProperty("key", site + "|" + t.id() + "|" + k.action());
			}
			// A SAMPLE action also gets a sample key. The quality-control items below are rendered
			// with action SAMPLE, so their buttons write under this key, and the scripts read it
			// when there is no decision under key.
			if (k.action() == RgaaCategory.Action.SAMPLE) {
				d.addProperty("sample", site + "|" + t.id() + "|" + RgaaCategory.Action.SAMPLE);
			}
			data.add(d);
			// a not applicable test is counted but not listed
			if (k.category() == RgaaCategory.Category.NOT_APPLICABLE) {
				continue;
			}
			String key = k.category() == RgaaCategory.Category.REQUESTED
					? "REQUESTED|" + k.request() : k.category().name();
			// Requested tests are grouped per request kind (key "REQUESTED|<request>"), the others
			// per category name. Each group's body is created on first use.
			StringBuilder out = body.computeIfAbsent(key, x -> new StringBuilder());
			int theme = RgaaReference.themeOf(t.id());
			// A theme heading is written whenever a test's theme differs from the last theme
			// written in that group. The default of -1 makes the first test of every group get a
			// heading.
			if (lastTheme.getOrDefault(key, -1) != theme) {
				lastTheme.put(key, theme);
				RgaaReference.get().themes().stream().filter(th -> th.number() == theme).findFirst()
						.ifPresent(th -> out.append("<h5>").append(th.number()).append(". ")
								.append(esc(th.title())).append("</h5>"));
			}
			// The item lists the site's pages where the test got the same result or stayed open;
			// see item().
			out.append(item(k, site, t, v, lang, sample.pagesOfTest(host, t.id())));
		}
		StringBuilder sb = new StringBuilder();
		// The validated chapter starts closed and the established one open. Both bodies default to
		// empty, which list() shows as a dash.
		sb.append(list("rg-pass", ReportLabels.get("rgaa.cat.validated", counts.getOrDefault("VALIDATED", 0)),
				ReportLabels.get("rgaa.cat.validated.intro"),
				body.getOrDefault("VALIDATED", new StringBuilder()), false, ""));
		sb.append(list("rg-fail", ReportLabels.get("rgaa.cat.established", counts.getOrDefault("ESTABLISHED", 0)),
				ReportLabels.get("rgaa.cat.established.intro"),
				body.getOrDefault("ESTABLISHED", new StringBuilder()), true, ""));
		// the requests grouped by nature
		StringBuilder requested = new StringBuilder();
		// Request groups appear in the enum's declaration order, each with a heading carrying its
		// count and a line saying why it was raised. Groups with no tests are left out.
		for (RgaaCategory.Request q : RgaaCategory.Request.values()) {
			StringBuilder part = body.get("REQUESTED|" + q);
			if (part != null) {
				requested.append("<h4 class='rg-tier'>")
						.append(esc(ReportLabels.get("rgaa.req." + q.name().toLowerCase(Locale.ROOT),
								counts.getOrDefault(q.name(), 0)))).append("</h4>")
						.append("<div class='rg-muted' style='margin-bottom:4px;'>")
						.append(esc(ReportLabels.get("rgaa.req." + q.name().toLowerCase(Locale.ROOT) + ".why")))
						.append("</div>").append(part);
			}
		}
		String progress = "<span class='rg-progress'></span>";
		// The requested chapter opens only when something is requested. The empty span in its
		// summary is filled by humanScript's count() with decided / total.
		sb.append(list("rg-review", ReportLabels.get("rgaa.cat.requested", counts.getOrDefault("REQUESTED", 0)),
				ReportLabels.get("rgaa.cat.requested.intro"), requested,
				counts.getOrDefault("REQUESTED", 0) > 0, "<span class='rg-progress'></span>"));
		// the mandatory human work
		StringBuilder mandatory = new StringBuilder(body.getOrDefault("MANDATORY", new StringBuilder()));
		// the tests the scope of the actions does not cover, left to the auditor
		StringBuilder excluded = new StringBuilder();
		int nExcluded = 0;
		int lastExcludedTheme = -1;
		RgaaSample.Verdict notChecked = new RgaaSample.Verdict(RgaaSample.Result.OPEN, RgaaSample.Source.TODO,
				false, EXCLUDED, List.of());
		RgaaCategory.Classification audit = new RgaaCategory.Classification(RgaaCategory.Category.MANDATORY,
				null, 0, RgaaCategory.Action.AUDIT);
		for (RgaaReference.Test t : RgaaReference.get().tests()) {
			// the multi-page tests are not listed here
			if (tests.containsKey(t.id()) || t.multiPage()) {
				continue;
			}
			// nExcluded counts them. The theme heading logic mirrors the main loop, but with a
			// single last-theme value because there is only one group.
			nExcluded++;
			int theme = RgaaReference.themeOf(t.id());
			if (theme != lastExcludedTheme) {
				lastExcludedTheme = theme;
				RgaaReference.get().themes().stream().filter(th -> th.number() == theme).findFirst()
						.ifPresent(th -> excluded.append("<h5>").append(th.number()).append(". ")
								.append(esc(th.title())).append("</h5>"));
			}
			// No pages map is passed, because an excluded test has no per-page results.
			excluded.append(item(audit, site, t, notChecked, lang, Map.of()));
			// scored like the rest of the work : its decision moves the rate
			JsonObject d = new JsonObject();
			// A record like the main ones, open and MANDATORY, carrying the AUDIT key that item()
			// gives its buttons. Deciding an excluded test therefore moves the live rate and the
			// export.
			d.addProperty("id", t.id());
			d.addProperty("c", t.criterion());
			d.addProperty("r", "O");
			d.addProperty("k", "MANDATORY");
			d.addProperty("conf", 0);
			d.addProperty("s", "TODO");
			d.addProperty("key", site + "|" + t.id() + "|" + RgaaCategory.Action.AUDIT);
			data.add(d);
		}
		// The excluded tests are counted apart and also folded into MANDATORY, then listed under
		// their own heading after the mandatory tests.
		if (nExcluded > 0) {
			counts.put("EXCLUDED", nExcluded);
			counts.merge("MANDATORY", nExcluded, Integer::sum);
			mandatory.append("<h4 class='rg-tier'>")
					.append(esc(ReportLabels.get("rgaa.excluded.title", nExcluded))).append("</h4>")
					.append("<div class='rg-muted' style='margin-bottom:4px;'>")
					.append(esc(ReportLabels.get("rgaa.excluded.intro")))
					.append("</div>").append(excluded);
		}
		// the quality control : at most ten sampled tests to confirm
		StringBuilder qc = new StringBuilder();
		int nQc = 0;
		// Scans the reference again and keeps the first ten tests, in reference order, whose
		// verdict, classified without the HUMAN flag, has action SAMPLE. They are shown as
		// MANDATORY with action SAMPLE, so item() gives them a site|test|SAMPLE decision key, the
		// same value as the sample key in their JSON record.
		for (RgaaReference.Test t : RgaaReference.get().tests()) {
			RgaaSample.Verdict v = tests.get(t.id());
			if (nQc < 10 && v != null && v.category(false).action() == RgaaCategory.Action.SAMPLE) {
				nQc++;
				qc.append(item(new RgaaCategory.Classification(RgaaCategory.Category.MANDATORY, null,
						v.category(false).confidence(), RgaaCategory.Action.SAMPLE),
						site, t, v, lang, sample.pagesOfTest(host, t.id())));
			}
		}
		// The quality-control heading is added only when at least one test was picked.
		if (nQc > 0) {
			mandatory.append("<h4 class='rg-tier'>")
					.append(esc(ReportLabels.get("rgaa.audit.plan.qc", nQc))).append("</h4>").append(qc);
		}
		// the checks of the sample itself : missing kinds of page, random pages, exemptions
		List<String> sampleTasks = new ArrayList<>();
		// The sample tasks are a missing-kinds task, added only when kinds are missing, then the
		// random-pages and exemptions tasks, which are always added. That makes two or three
		// tasks.
		List<String> missing = new ArrayList<>();
		for (String k : RgaaSample.SAMPLE_KINDS) {
			if (!r.pageKinds().contains(k)) {
				missing.add(ReportLabels.get("audit.kind." + k));
			}
		}
		if (!missing.isEmpty()) {
			sampleTasks.add(ReportLabels.get("rgaa.audit.plan.sample.missing", String.join(", ", missing)));
		}
		sampleTasks.add(ReportLabels.get("rgaa.audit.plan.sample.random"));
		sampleTasks.add(ReportLabels.get("rgaa.audit.plan.sample.exemptions"));
		// the sample's checks go through the toggle like the rest, their state is kept
		mandatory.append("<h4 class='rg-tier'>")
				.append(esc(ReportLabels.get("rgaa.audit.plan.sample"))).append("</h4>");
		// Each task is a switch keyed site|sample-<index>. These keys have no JSON record, so they
		// count in the section progress but never in the rate.
		for (int i = 0; i < sampleTasks.size(); i++) {
			mandatory.append("<div class='rg-item'>")
					.append(toggle(site + "|sample-" + i))
					.append(esc(sampleTasks.get(i))).append("</div>");
		}
		// The mandatory chapter always starts open.
		sb.append(list("rg-human", ReportLabels.get("rgaa.cat.mandatory", counts.getOrDefault("MANDATORY", 0)),
				ReportLabels.get("rgaa.cat.mandatory.intro"), mandatory, true, "<span class='rg-progress'></span>"));
		// the data of the site's tests, read by the scripts of the page
		JsonObject all = new JsonObject();
		all.add("tests", data);
		// The site's records go in a JSON script tag labelled with the site. Replacing "</" with
		// "<\/" keeps any "</script>" in the text from closing the tag, and JSON.parse reads "\/"
		// back as "/".
		sb.append("<script type='application/json' class='rg-data' data-site='").append(esc(site)).append("'>")
				.append(all.toString().replace("</", "<\\/"))
				.append("</script>");
		// Both scripts are appended for every site, but each checks a window flag, so only the
		// first copy runs; that copy then works on every site's markup.
		sb.append(humanScript());
		sb.append(liveScript());
		return sb.toString();
	}

	/**
	 * The sort weight of a question in the guided run: conflicts first, then suspicions, then
	 * mandatory work, AI checks and auto confirmations, and anything else last.
	 */
	private static int rank(RgaaCategory.Classification k) {
		if (k.category() == RgaaCategory.Category.MANDATORY) {
			return 2;
		}
		return switch (k.request()) {
		case CONFLICT -> 0;
		case SUSPICION -> 1;
		case AI_CHECK -> 3;
		case AUTO_CONFIRM -> 4;
		default -> 5;
		};
	}

	/**
	 * The icon for each kind of non-check journey step; guided() uses a default icon for kinds not
	 * listed here.
	 */
	private static final Map<String, String> STEP_ICONS = Map.of(
			"browser", "&#127760;", "goto", "&#10132;", "text", "&#9000;", "click", "&#128433;",
			"scroll", "&#8597;", "drag", "&#9995;", "select", "&#9776;", "window", "&#128470;");

	// A markdown link, replaced by its text.
	private static final Pattern MD_LINK = Pattern.compile("\\[([^\\]]+)\\]\\([^)]*\\)");

	/**
	 * Turns markdown into plain text for the export. null becomes "", each [text](target) link
	 * keeps only its text, and backticks are dropped, so "see [alt](x) `img`" becomes "see alt
	 * img".
	 */
	private static String plain(String markdown) {
		return markdown == null ? "" : MD_LINK.matcher(markdown).replaceAll("$1").replace("`", "");
	}

	// The labels of the export script : the key in the script, the suffix of the report label.
	private static final String[][] EXPORT_LABELS = {
			{ "button", "button" }, { "auditor", "auditor" }, { "org", "org" }, { "generate", "generate" },
			{ "title", "title" }, { "subtitle", "subtitle" }, { "complete", "complete" },
			{ "provisional", "provisional" }, { "sIdent", "s.ident" }, { "sSummary", "s.summary" },
			{ "sThemes", "s.themes" }, { "sNc", "s.nc" }, { "sJourney", "s.journey" },
			{ "sMethod", "s.method" }, { "sSample", "s.sample" }, { "sNe", "s.ne" },
			{ "idSites", "id.sites" }, { "idEdited", "id.edited" }, { "idRef", "id.ref" },
			{ "idLevel", "id.level" }, { "idAuditor", "id.auditor" }, { "idOrg", "id.org" },
			{ "idDecisions", "id.decisions" }, { "idPrint", "id.print" }, { "rate", "rate" },
			{ "rateProv", "rate.prov" }, { "levelFull", "level.full" }, { "levelPartial", "level.partial" },
			{ "levelNon", "level.non" }, { "levelNone", "level.none" }, { "decl", "decl" },
			{ "declProv", "decl.prov" }, { "colC", "col.c" }, { "colNC", "col.nc" }, { "colNA", "col.na" },
			{ "colNE", "col.ne" }, { "colTheme", "col.theme" }, { "colCrit", "col.crit" }, { "colTests", "col.tests" },
			{ "colPages", "col.pages" }, { "colSrc", "col.src" }, { "noneNc", "none.nc" }, { "allPages", "all.pages" },
			{ "stepC", "step.c" }, { "stepNc", "step.nc" }, { "stepNa", "step.na" }, { "stepNe", "step.ne" },
			{ "srcAUTO", "src.auto" }, { "srcMEASURED", "src.measured" }, { "srcAI_DOUBLE", "src.ai_double" },
			{ "srcHUMAN", "src.human" }, { "methodIntro", "method.intro" }, { "methodRule", "method.rule" },
			{ "foot", "foot" }, { "signature", "signature" } };

	// The styles of the export button and its panel.
	private static final String EXPORT_STYLE = "<style>.rg-export{position:relative;margin-top:6px;"
			+ "font-family:Arial,sans-serif}.rg-export-btn{font-size:12px;font-weight:700;"
			+ "padding:6px 14px;border-radius:16px;border:1px solid #4338ca;background:#4338ca;color:#fff;cursor:pointer}\n"
			+ ".rg-export-btn:hover{background:#3730a3}.rg-export-panel{position:absolute;z-index:100;top:34px;left:0;"
			+ "flex-direction:column;gap:6px;background:#fff;border:1px solid #c7d2fe;border-radius:10px;"
			+ "padding:10px 12px;box-shadow:0 6px 18px rgba(15,23,42,.18);min-width:260px}\n"
			+ ".rg-export-panel label{display:flex;flex-direction:column;font-size:11px;color:#475569;gap:2px}"
			+ ".rg-export-panel input{font-size:12px;padding:4px 6px;border:1px solid #cbd5e1;border-radius:6px}\n"
			+ ".rg-export-go{margin-top:4px;font-size:12px;font-weight:700;padding:5px 12px;border-radius:14px;"
			+ "border:none;background:#18753c;color:#fff;cursor:pointer}</style>";

	// The export : rebuilds the audit report of all sites from the data of the page and the
	// decisions stored in the browser, then saves it as a self-contained HTML file.
	private static final String EXPORT_SCRIPT = "\n<script>(function(){if(window.__atsRgaaExport)return;window.__atsRgaaExport=1;\n"
			+ "var D=JSON.parse(document.getElementById('rg-export-data').textContent),L=D.labels;\n"
			+ "function esc(s){return String(s==null?'':s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;').replace(/'/g,'&#39;');}\n"
			+ "function fmt(t){var a=arguments;return String(t).replace(/\\{(\\d+)\\}/g,function(m,i){return a[+i+1];});}\n"
			+ "function decisions(){try{return JSON.parse(localStorage.getItem('ats-rgaa-human:'+location.pathname)||'{}');}catch(e){return {};}}\n"
			+ "function siteTests(site){var el=document.querySelector(\".rg-data[data-site='\"+site+\"']\");return el?JSON.parse(el.textContent).tests:[];}\n"
			+ "// the status of each test and criterion of a site, the decisions of the auditor applied\n"
			+ "function siteStatus(site,S){var res={},crit={},src={},dec=0,ask=0;\n"
			+ "siteTests(site).forEach(function(t){var r=t.r,k=t.k,s=t.s||'AUTO',h=(t.key&&S[t.key])||(t.sample&&S[t.sample]);if(t.key)ask++;\n"
			+ "if(h&&h.v){if(t.key)dec++;r=h.v;s='HUMAN';k=r==='C'?'VALIDATED':r==='NC'?'ESTABLISHED':'NOT_APPLICABLE';}\n"
			+ "var done=k==='VALIDATED'||k==='ESTABLISHED'||k==='NOT_APPLICABLE',fr=done?r:'O';res[t.id]={r:fr,s:s,key:t.key};\n"
			+ "if(done)src[s]=(src[s]||0)+1;\n"
			+ "var c=crit[t.c]||(crit[t.c]={nc:[],o:0,c:0,na:0});if(fr==='NC')c.nc.push(t.id);else if(fr==='O')c.o++;else if(fr==='C')c.c++;else c.na++;});\n"
			+ "var st={},n={C:0,NC:0,NA:0,NE:0};Object.keys(D.crit).forEach(function(id){var c=crit[id];var v=!c?'NE':c.nc.length?'NC':c.o?'NE':c.c?'C':'NA';st[id]=v;n[v]++;});\n"
			+ "var rate=n.C+n.NC?Math.floor(n.C*100/(n.C+n.NC)):null,complete=n.NE===0&&rate!==null;\n"
			+ "var level=!complete?L.levelNone:rate===100?L.levelFull:rate>=50?L.levelPartial:L.levelNon;\n"
			+ "return {site:site,res:res,crit:crit,st:st,n:n,rate:rate,complete:complete,level:level,dec:dec,ask:ask,src:src};}\n"
			+ "var SRC={AUTO:L.srcAUTO,MEASURED:L.srcMEASURED,AI_DOUBLE:L.srcAI_DOUBLE,HUMAN:L.srcHUMAN};\n"
			+ "var SRC_SHORT={AUTO:'A',MEASURED:'M',AI_DOUBLE:'IA',HUMAN:'H'};\n"
			+ "function badge(s){return \"<span class='src src-\"+esc(s)+\"' title='\"+esc(SRC[s]||s)+\"'>\"+esc(SRC_SHORT[s]||s)+\"</span>\";}\n"
			+ "function stCell(v){return \"<td class='st st-\"+v+\"'>\"+({C:L.colC,NC:L.colNC,NA:L.colNA,NE:L.colNE})[v]+\"</td>\";}\n"
			+ "function build(who,org){var S=decisions(),sites=Object.keys(D.sites),R=sites.map(function(s){return siteStatus(s,S);});\n"
			+ "var meta=[];document.querySelectorAll('.header-meta-row').forEach(function(r){var a=r.querySelector('.header-meta-label'),b=r.querySelector('.header-meta-value');if(a&&b)meta.push([a.textContent.trim(),b.textContent.trim()]);});\n"
			+ "var ne=R.reduce(function(a,r){return a+r.n.NE;},0),allDone=R.every(function(r){return r.complete;}),now=new Date();\n"
			+ "var h=[];\n"
			+ "var logo=document.querySelector('.fixed-header img, .project-info-body img');h.push(\"<header><div class='brand'>\"+(logo&&logo.src?\"<img src='\"+logo.src+\"' alt='ATS'>\":'')+\"<div><div class='kicker'>\"+esc(fmt(L.subtitle,D.ref.version))+\"</div><h1>\"+esc(L.title)+\"</h1><div class='sites'>\"+sites.map(esc).join(' &middot; ')+\"</div></div></div>\");\n"
			+ "h.push(\"<div class='stamp \"+(allDone?'ok':'prov')+\"'>\"+esc(allDone?L.complete:fmt(L.provisional,ne))+\"</div></header>\");\n"
			+ "// 1. identification\n"
			+ "h.push(\"<section><h2>\"+esc(L.sIdent)+\"</h2><table class='kv'>\");\n"
			+ "function kv(k,v){h.push(\"<tr><th>\"+esc(k)+\"</th><td>\"+v+\"</td></tr>\");}\n"
			+ "kv(L.idSites,sites.map(esc).join('<br>'));kv(L.idRef,esc(D.ref.source));kv(L.idLevel,'AA');\n"
			+ "meta.forEach(function(m){kv(m[0],esc(m[1]));});\n"
			+ "kv(L.idEdited,esc(now.toLocaleString()));kv(L.idAuditor,esc(who||'—'));kv(L.idOrg,esc(org||'—'));\n"
			+ "kv(L.idDecisions,esc(R.reduce(function(a,r){return a+r.dec;},0)+' / '+R.reduce(function(a,r){return a+r.ask;},0)));\n"
			+ "h.push(\"<tr><th>\"+esc(L.idPrint)+\"</th><td class='mono'>@@PRINT@@</td></tr></table></section>\");\n"
			+ "// 2. results and statement\n"
			+ "h.push(\"<section><h2>\"+esc(L.sSummary)+\"</h2>\");\n"
			+ "R.forEach(function(r){var col=r.rate===null?'#64748b':!r.complete?'#b45309':r.rate===100?'#15803d':r.rate>=50?'#b45309':'#b91c1c';\n"
			+ "h.push(\"<div class='site'><h3>\"+esc(r.site)+\"</h3><div class='res'><div class='big' style='color:\"+col+\"'>\"+(r.rate===null?'—':r.rate+' %')+\"<small>\"+esc(r.complete?L.rate:L.rateProv)+\"</small></div>\");\n"
			+ "h.push(\"<table class='counts'><tr><th>\"+esc(L.colC)+\"</th><th>\"+esc(L.colNC)+\"</th><th>\"+esc(L.colNA)+\"</th><th>\"+esc(L.colNE)+\"</th></tr><tr><td class='st-C'>\"+r.n.C+\"</td><td class='st-NC'>\"+r.n.NC+\"</td><td class='st-NA'>\"+r.n.NA+\"</td><td class='st-NE'>\"+r.n.NE+\"</td></tr></table>\");\n"
			+ "h.push(\"<div class='lvl' style='color:\"+col+\"'>\"+esc(r.level)+\"</div></div>\");\n"
			+ "h.push(\"<p class='decl'>\"+esc(r.complete?fmt(L.decl,r.site,r.level.toLowerCase(),D.ref.version,r.rate):fmt(L.declProv,r.site,r.n.NE))+\"</p></div>\");});\n"
			+ "h.push(\"</section>\");\n"
			+ "// 3. by theme\n"
			+ "h.push(\"<section><h2>\"+esc(L.sThemes)+\"</h2>\");\n"
			+ "R.forEach(function(r){h.push(\"<h3>\"+esc(r.site)+\"</h3><table class='grid'><tr><th>\"+esc(L.colTheme)+\"</th><th>\"+esc(L.colC)+\"</th><th>\"+esc(L.colNC)+\"</th><th>\"+esc(L.colNA)+\"</th><th>\"+esc(L.colNE)+\"</th></tr>\");\n"
			+ "D.themes.forEach(function(th){var c={C:0,NC:0,NA:0,NE:0};Object.keys(D.crit).forEach(function(id){if(D.crit[id][1]===th[0])c[r.st[id]]++;});\n"
			+ "h.push(\"<tr><td>\"+th[0]+\". \"+esc(th[1])+\"</td><td class='st-C'>\"+c.C+\"</td><td class='st-NC'>\"+c.NC+\"</td><td class='st-NA'>\"+c.NA+\"</td><td class='st-NE'>\"+c.NE+\"</td></tr>\");});\n"
			+ "h.push(\"</table>\");});h.push(\"</section>\");\n"
			+ "// 4. non-conformities\n"
			+ "h.push(\"<section><h2>\"+esc(L.sNc)+\"</h2>\");\n"
			+ "R.forEach(function(r){var ids=Object.keys(D.crit).filter(function(id){return r.st[id]==='NC';});h.push(\"<h3>\"+esc(r.site)+\"</h3>\");\n"
			+ "if(!ids.length){h.push(\"<p>\"+esc(L.noneNc)+\"</p>\");return;}\n"
			+ "h.push(\"<table class='grid nc'><tr><th>\"+esc(L.colCrit)+\"</th><th>\"+esc(L.colTests)+\"</th><th>\"+esc(L.colPages)+\"</th></tr>\");\n"
			+ "ids.forEach(function(id){var cr=D.crit[id],tests=r.crit[id].nc;\n"
			+ "h.push(\"<tr><td><b>\"+esc(id)+\"</b> <span class='lvlb'>\"+esc(cr[2])+\"</span><br>\"+esc(cr[0])+\"</td><td>\"+tests.map(function(t){return \"<div><b>\"+esc(t)+\"</b> \"+badge(r.res[t].s)+\" \"+esc(D.tests[t]||'')+\"</div>\";}).join('')+\"</td>\");\n"
			+ "var pages={};D.journeys.forEach(function(j){j.steps.forEach(function(s){if(s.u&&s.site===r.site)s.t.forEach(function(x){if(tests.indexOf(x[0])>=0&&x[1]==='NC')pages[s.u]=1;});});});\n"
			+ "var pl=Object.keys(pages);h.push(\"<td class='mono'>\"+(pl.length?pl.map(esc).join('<br>'):esc(L.allPages))+\"</td></tr>\");});\n"
			+ "h.push(\"</table>\");});h.push(\"</section>\");\n"
			+ "// 5. the journeys : every check, its conform and non conform tests\n"
			+ "h.push(\"<section><h2>\"+esc(L.sJourney)+\"</h2>\");\n"
			+ "var byKey={};R.forEach(function(r){byKey[r.site]=r;});\n"
			+ "D.journeys.forEach(function(j){h.push(\"<h3>\"+esc(j.n)+\"</h3><ol class='steps'>\");\n"
			+ "j.steps.forEach(function(s){if(!s.u){h.push(\"<li class='fn'>\"+esc(s.l)+\"</li>\");return;}\n"
			+ "var r=byKey[s.site]||{res:{}},c=[],nc=[],na=0,ne=0;\n"
			+ "s.t.forEach(function(x){var v=x[1],src=x[2];if(v==='O'){var site=r.res[x[0]];if(site&&site.s==='HUMAN'){v=site.r;src='HUMAN';}}\n"
			+ "if(v==='C')c.push([x[0],src]);else if(v==='NC')nc.push([x[0],src]);else if(v==='NA')na++;else ne++;});\n"
			+ "h.push(\"<li class='chk'><div class='chk-h'>\"+esc(s.l)+\" <span class='mono'>\"+esc(s.u)+\"</span></div>\");\n"
			+ "h.push(\"<div class='lbl nc'>\"+esc(fmt(L.stepNc,nc.length))+\"</div>\");\n"
			+ "nc.forEach(function(x){var cr=D.crit[D.testCrit[x[0]]]||['','',''];h.push(\"<div class='ncrow'><b>\"+esc(x[0])+\"</b> \"+badge(x[1])+\" \"+esc(D.tests[x[0]]||cr[0])+\"</div>\");});\n"
			+ "h.push(\"<div class='lbl c'>\"+esc(fmt(L.stepC,c.length))+\"</div><div class='chips'>\"+c.map(function(x){return \"<span class='chip'>\"+esc(x[0])+\" \"+badge(x[1])+\"</span>\";}).join('')+\"</div>\");\n"
			+ "h.push(\"<div class='lbl'>\"+esc(fmt(L.stepNa,na))+\" &middot; \"+esc(fmt(L.stepNe,ne))+\"</div></li>\");});\n"
			+ "h.push(\"</ol>\");});h.push(\"</section>\");\n"
			+ "// 6. method and sources\n"
			+ "h.push(\"<section><h2>\"+esc(L.sMethod)+\"</h2><p>\"+esc(L.methodIntro)+\"</p><p>\"+esc(L.methodRule)+\"</p><table class='grid'><tr><th>\"+esc(L.colSrc)+\"</th>\"+R.map(function(r){return \"<th>\"+esc(r.site)+\"</th>\";}).join('')+\"</tr>\");\n"
			+ "['AUTO','MEASURED','AI_DOUBLE','HUMAN'].forEach(function(k){h.push(\"<tr><td>\"+badge(k)+\" \"+esc(SRC[k])+\"</td>\"+R.map(function(r){return \"<td>\"+(r.src[k]||0)+\"</td>\";}).join('')+\"</tr>\");});\n"
			+ "h.push(\"</table>\");\n"
			+ "R.forEach(function(r){var ids=Object.keys(D.crit).filter(function(id){return r.st[id]==='NE';});if(!ids.length)return;\n"
			+ "h.push(\"<h3>\"+esc(L.sNe)+\" &mdash; \"+esc(r.site)+\" (\"+ids.length+\")</h3><p class='mono small'>\"+ids.map(esc).join(' &middot; ')+\"</p>\");});\n"
			+ "h.push(\"</section>\");\n"
			+ "// 7. sample\n"
			+ "h.push(\"<section><h2>\"+esc(L.sSample)+\"</h2>\");sites.forEach(function(s){h.push(\"<h3>\"+esc(s)+\"</h3><ol class='mono small'>\"+D.sites[s].pages.map(function(u){return \"<li>\"+esc(u)+\"</li>\";}).join('')+\"</ol>\");});\n"
			+ "h.push(\"</section><footer><div class='sign'><div>\"+esc(L.signature)+\"</div><div class='line'>\"+esc(who||'')+\"</div></div><p>\"+esc(L.foot)+\"</p></footer>\");\n"
			+ "return h.join('');}\n"
			+ "var CSS=\"body{font-family:'Segoe UI',Arial,Helvetica,sans-serif;color:#1f2937;max-width:1000px;margin:0 auto;padding:40px 48px;line-height:1.45;font-size:14px;background:#fff}\"\n"
			+ "+\"header{border-bottom:3px solid #000091;padding-bottom:16px;margin-bottom:24px;display:flex;justify-content:space-between;align-items:flex-start;gap:20px}.kicker{font:600 12px Arial,sans-serif;letter-spacing:.5px;color:#000091;text-transform:uppercase}\"\n"
			+ "+\"h1{font:700 28px 'Segoe UI',Arial,Helvetica,sans-serif;margin:6px 0;color:#161616}.brand{display:flex;align-items:center;gap:18px}.brand img{height:64px;width:auto}.sites{font:14px Arial,sans-serif;color:#3a3a3a}.stamp{flex-shrink:0;max-width:260px;text-align:center;font:700 12px Arial,sans-serif;padding:6px 12px;border:2px solid;border-radius:4px;text-transform:uppercase}\"\n"
			+ "+\".stamp.ok{color:#18753c;border-color:#18753c}.stamp.prov{color:#b34000;border-color:#b34000}\"\n"
			+ "+\"h2{font:700 18px Arial,sans-serif;color:#000091;border-bottom:1px solid #ddd;padding-bottom:4px;margin-top:32px}h3{font:700 15px Arial,sans-serif;margin:18px 0 8px}\"\n"
			+ "+\"table{border-collapse:collapse;width:100%;font:13px Arial,sans-serif;margin:6px 0}th,td{border:1px solid #d1d5db;padding:6px 8px;text-align:left;vertical-align:top}th{background:#f3f4f6;font-weight:600}\"\n"
			+ "+\"table.kv th{width:32%}.mono{font-family:Consolas,monospace;font-size:12px;word-break:break-all}.small{font-size:11px}\"\n"
			+ "+\".site{border:1px solid #d1d5db;border-radius:6px;padding:12px 16px;margin:10px 0}.res{display:flex;gap:24px;align-items:center;flex-wrap:wrap}.big{font:800 40px Arial,sans-serif;line-height:1}.big small{display:block;font:400 11px Arial,sans-serif;color:#555;margin-top:4px}\"\n"
			+ "+\"table.counts{width:auto}table.counts td{text-align:center;font:700 18px Arial,sans-serif;min-width:90px}.lvl{font:700 16px Arial,sans-serif}.decl{margin:10px 0 0;font-weight:600;color:#374151}\"\n"
			+ "+\".st-C{color:#18753c}.st-NC{color:#ce0500;font-weight:700}.st-NA{color:#6b7280}.st-NE{color:#b34000}table.grid td:not(:first-child){text-align:center}table.nc td{text-align:left!important}table.nc td:first-child{width:24%}table.nc td:last-child{width:30%;word-break:normal;overflow-wrap:anywhere}\"\n"
			+ "+\".lvlb{font:700 10px Arial,sans-serif;border:1px solid #999;border-radius:3px;padding:0 4px;color:#555}\"\n"
			+ "+\".src{display:inline-block;font:700 9px Arial,sans-serif;border-radius:3px;padding:1px 4px;color:#fff;vertical-align:middle}.src-AUTO{background:#000091}.src-MEASURED{background:#0063cb}.src-AI_DOUBLE{background:#6a6af4}.src-HUMAN{background:#18753c}\"\n"
			+ "+\"ol.steps{padding-left:22px;font-family:Arial,sans-serif}ol.steps li{margin:6px 0}li.fn{font-weight:600}li.chk{border:1px solid #c7d2fe;border-radius:6px;padding:8px 12px;background:#fafaff}.chk-h{font-weight:700;margin-bottom:4px}\"\n"
			+ "+\".lbl{font-size:12px;font-weight:700;margin-top:6px;color:#374151}.lbl.nc{color:#ce0500}.lbl.c{color:#18753c}.ncrow{font-size:12px;margin:3px 0 3px 8px}.chips{display:flex;flex-wrap:wrap;gap:4px;margin-top:3px}\"\n"
			+ "+\".chip{font:11px Consolas,monospace;border:1px solid #bbf7d0;background:#f0fdf4;border-radius:3px;padding:1px 5px}\"\n"
			+ "+\"footer{margin-top:40px;border-top:1px solid #ddd;padding-top:16px;font:12px Arial,sans-serif;color:#555}.sign{margin-bottom:16px}.sign .line{border-bottom:1px solid #999;width:300px;height:36px;margin-top:6px;font:italic 14px 'Segoe UI',Arial,sans-serif;color:#111}\"\n"
			+ "+\"@media print{body{padding:0}h2{page-break-after:avoid}.site,li.chk,tr{page-break-inside:avoid}}\";\n"
			+ "function sha(text){try{return crypto.subtle.digest('SHA-256',new TextEncoder().encode(text)).then(function(b){return Array.from(new Uint8Array(b)).map(function(x){return x.toString(16).padStart(2,'0');}).join('');});}catch(e){return Promise.resolve('—');}}\n"
			+ "function generate(who,org){var body=build(who,org);\n"
			+ "sha(body).then(function(print){var html=\"<!doctype html><html lang='\"+esc(D.lang)+\"'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><title>\"+esc(L.title)+\"</title><style>\"+CSS+\"</style></head><body>\"+body.replace('@@PRINT@@',print)+\"</body></html>\";\n"
			+ "var a=document.createElement('a');a.href=URL.createObjectURL(new Blob([html],{type:'text/html'}));a.download='audit-rgaa-'+new Date().toISOString().slice(0,10)+'.html';document.body.appendChild(a);a.click();a.remove();});}\n"
			+ "window.__atsRgaaExportBuild=build;\n"
			+ "function mount(){var pc=document.querySelector('.project-info-body-main-info .project-info-body-container');if(!pc||pc.getAttribute('data-rg'))return;pc.setAttribute('data-rg','1');\n"
			+ "var saved={};try{saved=JSON.parse(localStorage.getItem('ats-rgaa-auditor')||'{}');}catch(e){}\n"
			+ "pc.innerHTML=\"<div class='rg-export'><button type='button' class='rg-export-btn'>&#128196; \"+esc(L.button)+\"</button><div class='rg-export-panel' style='display:none'>\"\n"
			+ "+\"<label>\"+esc(L.auditor)+\"<input type='text' name='who' value='\"+esc(saved.who||'')+\"'></label><label>\"+esc(L.org)+\"<input type='text' name='org' value='\"+esc(saved.org||'')+\"'></label>\"\n"
			+ "+\"<button type='button' class='rg-export-go'>\"+esc(L.generate)+\"</button></div></div>\";\n"
			+ "var panel=pc.querySelector('.rg-export-panel');pc.querySelector('.rg-export-btn').onclick=function(){panel.style.display=panel.style.display==='none'?'flex':'none';};\n"
			+ "pc.querySelector('.rg-export-go').onclick=function(){var who=panel.querySelector(\"[name=who]\").value.trim(),org=panel.querySelector(\"[name=org]\").value.trim();\n"
			+ "try{localStorage.setItem('ats-rgaa-auditor',JSON.stringify({who:who,org:org}));}catch(e){}panel.style.display='none';generate(who,org);};}\n"
			+ "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',mount);else mount();window.addEventListener('load',mount);})();</script>";

	// The data the export script rebuilds the report from : the reference, the themes, the
	// criteria, the tests, the sample of each site and the journeys.
	private static String exportData(RgaaSample sample, Collection<String> hosts) {
		// Builds the object that EXPORT_SCRIPT reads as D, whose shape the script fixes. themes
		// are [number, title] pairs (th[0], th[1]). crit maps an id to [title, theme number,
		// level] (cr[0], D.crit[id][1], cr[2]). tests and testCrit map a test id to its text and
		// to its criterion.
		JsonObject o = new JsonObject();
		// The language ends up in the lang attribute of the exported document.
		o.addProperty("lang", "fr".equals(ReportLabels.lang()) ? "fr" : "en");
		JsonObject ref = new JsonObject();
		// The version feeds the subtitle and the statement of the export through fmt().
		ref.addProperty("version", "4.1");
		ref.addProperty("source", "RGAA 4.1 — DINUM, github.com/DISIC/RGAA, Licence Ouverte 2.0");
		o.add("ref", ref);
		JsonArray themes = new JsonArray();
		for (RgaaReference.Theme th : RgaaReference.get().themes()) {
			JsonArray a = new JsonArray();
			a.add(th.number());
			a.add(th.title());
			themes.add(a);
		}
		o.add("themes", themes);
		JsonObject crit = new JsonObject();
		// Every reference criterion is listed, so the export counts a criterion with no record for
		// the site as not evaluated (NE).
		for (RgaaReference.Criterion c : RgaaReference.get().criteria()) {
			JsonArray a = new JsonArray();
			a.add(plain(c.title()));
			a.add(c.theme().number());
			a.add(c.level());
			crit.add(c.id(), a);
		}
		o.add("crit", crit);
		// the texts of the tests, markdown stripped, and the criterion of each test
		JsonObject tests = new JsonObject();
		JsonObject testCrit = new JsonObject();
		for (RgaaReference.Test t : RgaaReference.get().tests()) {
			tests.addProperty(t.id(), plain(t.text()));
			testCrit.addProperty(t.id(), t.criterion());
		}
		o.add("tests", tests);
		o.add("testCrit", testCrit);
		JsonObject sites = new JsonObject();
		// Site keys use "-" for an empty host, the same name as the rg-data data-site. This is how
		// siteTests() in the export finds each site's records.
		for (String host : hosts) {
			JsonObject s = new JsonObject();
			JsonArray pages = new JsonArray();
			sample.pageUrls(host).forEach(pages::add);
			s.add("pages", pages);
			sites.add(host.isEmpty() ? "-" : host, s);
		}
		o.add("sites", sites);
		// the journeys and, per step, the verdict of each test from the execution itself
		JsonArray journeys = new JsonArray();
		// Journeys with their checks. A plain step keeps only its label l. A check step adds its
		// URL u, the site it belongs to, and t, the list of [test id, C/NC/NA/O, source] taken
		// from that step's own results.
		for (Map.Entry<String, List<RgaaJourney.Step>> j : RgaaJourney.execution().withChecks().entrySet()) {
			JsonObject jo = new JsonObject();
			jo.addProperty("n", j.getKey());
			JsonArray steps = new JsonArray();
			for (RgaaJourney.Step step : j.getValue()) {
				JsonObject so = new JsonObject();
				so.addProperty("l", step.label());
				if (step.isCheck()) {
					// hostOf() gives "" for an unparseable or host-less URL, which is mapped to
					// "-" like the site keys.
					String host = hostOf(step.url());
					so.addProperty("u", step.url());
					so.addProperty("site", host.isEmpty() ? "-" : host);
					JsonArray verdicts = new JsonArray();
					for (JsonElement e : step.rgaa().getAsJsonArray("tests")) {
						RgaaEngine.TestResult t = RgaaEngine.TestResult.fromJson(e.getAsJsonObject());
						RgaaCategory.Classification k = RgaaCategory.of(t);
						JsonArray v = new JsonArray();
						v.add(t.test());
						// The step verdict is reduced to C, NC, NA or O from the step's own
						// classification. The export replaces an O with the auditor's site-level
						// decision when there is one.
						v.add(switch (k.category()) {
							case VALIDATED -> "C";
							case ESTABLISHED -> "NC";
							case NOT_APPLICABLE -> "NA";
							default -> "O";
						});
						// A missing source is reported as AUTO, one of the sources the export's
						// badge knows.
						v.add(t.source() == null ? "AUTO" : t.source());
						verdicts.add(v);
					}
					so.add("t", verdicts);
				}
				steps.add(so);
			}
			jo.add("steps", steps);
			journeys.add(jo);
		}
		o.add("journeys", journeys);
		JsonObject labels = new JsonObject();
		for (String[] l : EXPORT_LABELS) {
			// Each export label is read under "rgaa.exp." plus its suffix and stored under the
			// script's key. Doubled apostrophes are turned into single ones, because the script's
			// fmt() only substitutes {n} markers.
			labels.addProperty(l[0], ReportLabels.get("rgaa.exp." + l[1]).replace("''", "'"));
		}
		o.add("labels", labels);
		// The same "</" escaping as the per-site data. The id is the one the export script reads
		// with getElementById.
		return "<script type='application/json' id='rg-export-data'>" + o.toString().replace("</", "<\\/")
				+ "</script>";
	}

	private static String hostOf(String url) {
		try {
			String h = URI.create(url == null ? "" : url.trim()).getHost();
			return h == null ? "" : h.toLowerCase(Locale.ROOT);
		} catch (Exception e) {
			return "";
		}
	}

	/** A collapsible chapter of the site, with its intro and its body. */
	private static String list(String css, String title, String intro, StringBuilder body, boolean open,
			String extra) {
		// A chapter as a details element. The title is escaped, while extra (the progress span) is
		// inserted as it is inside the summary, so it stays visible when the chapter is closed.
		// The intro is escaped, the body is inserted as built HTML, and an empty body shows a dash
		// placeholder instead.
		StringBuilder sb = new StringBuilder("<details class='rg-list ").append(css).append("'")
				.append(open ? " open" : "").append("><summary><h3>").append(esc(title)).append("</h3>")
				.append(extra).append("</summary>");
		sb.append("<div class='rg-muted' style='margin-bottom:6px;'>").append(esc(intro)).append("</div>");
		if (body.length() == 0) {
			sb.append("<div class='rg-muted' style='padding-bottom:10px;'>&ndash;</div>");
		} else {
			sb.append(body).append("<div style='height:8px;'></div>");
		}
		return sb.append("</details>").toString();
	}

	private static String item(RgaaCategory.Classification k, String site, RgaaReference.Test t,
			RgaaSample.Verdict v, String lang, Map<String, RgaaSample.Verdict> pages) {
		// Only requested and mandatory items get decision buttons and the question layout. Other
		// items show the question muted, followed by the verdict message.
		boolean decide = k.category() == RgaaCategory.Category.REQUESTED
				|| k.category() == RgaaCategory.Category.MANDATORY;
		StringBuilder sb = new StringBuilder("<div class='rg-item'>");
		if (decide) {
			// The key site|test|action must equal the key or sample key in the site's JSON
			// records; otherwise decisions would not reach the live figures or the export.
			sb.append(decision(site + "|" + t.id() + "|" + k.action()));
		}
		sb.append("<a href='https://accessibilite.numerique.gouv.fr/methode/criteres-et-tests/#").append(t.id())
				.append("' target='_blank' rel='noopener noreferrer' style='font-family:monospace;font-weight:700;'>")
				.append(t.id()).append("</a> ");
		sb.append(itemBadge(k, v));
		sb.append("<span class='rg-conf'>").append(esc(provenance(k, v))).append("</span>");
		// Line breaks in the test text are flattened into spaces.
		String question = t.text().replace("\n", " ");
		if (decide) {
			sb.append("<p><b>").append(esc(ReportLabels.get("rgaa.item.question"))).append("</b> ")
					.append(esc(question)).append("</p>");
			// a test to audit by hand : its procedure, and for an excluded test what it
			// would check and why it was left out
			if (k.category() == RgaaCategory.Category.MANDATORY
					&& k.action() == RgaaCategory.Action.AUDIT) {
				// The procedure in the report language, falling back to French and then to ""; a
				// blank procedure is left out.
				String procedure = t.procedure().getOrDefault(lang, t.procedure().getOrDefault("fr", ""));
				if (!procedure.isBlank()) {
					sb.append("<p><b>").append(esc(ReportLabels.get("rgaa.item.procedure"))).append("</b> ")
							.append(esc(procedure)).append("</p>");
				}
				// EXCLUDED as the message marks the verdict that lists() builds for tests outside
				// the scope of the actions. Those items also show what the test checks and why it
				// was left out.
				if (EXCLUDED.equals(v.message())) {
					if (!t.method().isBlank()) {
						sb.append("<p class='rg-muted'><b>").append(esc(ReportLabels.get("rgaa.item.would")))
								.append("</b> ").append(esc(t.method())).append("</p>");
					}
					sb.append("<p class='rg-muted'><b>").append(esc(ReportLabels.get("rgaa.item.why")))
							.append("</b> ").append(esc(ReportLabels.get("rgaa.excluded.why")))
							.append("</p>");
				}
			} else {
				if (!t.method().isBlank()) {
					sb.append("<p class='rg-muted'><b>").append(esc(ReportLabels.get("rgaa.item.checked")))
							.append("</b> ").append(esc(t.method())).append("</p>");
				}
				// The message is introduced as reasoning for the AI and arbitration sources, and
				// as a finding for every other source.
				if (!v.message().isBlank()) {
					sb.append("<p><b>")
							.append(esc(ReportLabels.get(v.source() == RgaaSample.Source.ARBITRATE
									|| v.source() == RgaaSample.Source.AI_DOUBLE
									|| v.source() == RgaaSample.Source.AI_SINGLE
									? "rgaa.item.reasoning" : "rgaa.item.found")))
							.append("</b> ").append(esc(v.message())).append("</p>");
				}
				// Requested items also say why this kind of request was raised.
				if (k.request() != null) {
					sb.append("<p class='rg-muted'><b>").append(esc(ReportLabels.get("rgaa.item.why")))
							.append("</b> ")
							.append(esc(ReportLabels.get("rgaa.req."
									+ k.request().name().toLowerCase(Locale.ROOT) + ".why")))
							.append("</p>");
				}
			}
		} else {
			sb.append("<p class='rg-muted'>").append(esc(question)).append("</p>");
			if (!v.message().isBlank()) {
				sb.append("<p>").append(esc(v.message())).append("</p>");
			}
		}
		// Element selectors are listed for all items except validated ones and hand audits: at
		// most five, leaving out entries that start with "http".
		if (k.category() != RgaaCategory.Category.VALIDATED
				&& k.action() != RgaaCategory.Action.AUDIT) {
			List<String> elements = v.selectors().stream().filter(x -> !x.startsWith("http")).limit(5).toList();
			if (!elements.isEmpty()) {
				sb.append("<p class='rg-muted'>").append(esc(ReportLabels.get("rgaa.audit.list.elements")))
						.append(" ")
						.append(String.join(" ", elements.stream().map(e -> "<code>" + esc(e) + "</code>")
								.toList()))
						.append("</p>");
			}
		}
		// the pages where the test got the same result or stayed open
		List<String> where = new ArrayList<>();
		// Pages whose verdict equals this one, or that did not conclude, are listed; an empty URL
		// gets the unknown-site label.
		pages.forEach((url, pv) -> {
			if (pv.result() == v.result() || !pv.concluded()) {
				where.add(url.isEmpty() ? ReportLabels.get("audit.site.unknown") : url);
			}
		});
		// A non-conform multi-page test replaces the page list with all its selectors.
		if (t.multiPage() && v.result() == RgaaSample.Result.NC) {
			// a failed multi-page test lists its own selectors instead
			where.clear();
			where.addAll(v.selectors());
		}
		// Nothing is listed for validated items. At most ten entries are shown, while the label's
		// count is the full size, so 12 pages show ten entries and an ellipsis under a count of
		// 12.
		if (!where.isEmpty() && k.category() != RgaaCategory.Category.VALIDATED) {
			sb.append("<p class='rg-muted'>")
					.append(esc(ReportLabels.get("rgaa.audit.plan.pages", where.size()))).append(" ")
					.append(String.join(" &middot; ",
							where.stream().limit(10).map(u -> "<span class='rg-page'>" + esc(u) + "</span>")
									.toList()))
					.append(where.size() > 10 ? " &hellip;" : "").append("</p>");
		}
		return sb.append("</div>").toString();
	}

	/** The badge of an item, by category. */
	static String itemBadge(RgaaCategory.Classification k, RgaaSample.Verdict v) {
		// Visible in the package, unlike the other helpers. A SAMPLE task shows the automatic
		// result to confirm: C, NC, or the NA label for anything else. Other mandatory items show
		// out of scope when excluded and mandatory otherwise. Requested items show their request
		// badge. Validated, established and any other category map to C, NC and NA.
		return switch (k.category()) {
		case VALIDATED -> badge("C", ReportLabels.get("rgaa.item.c"));
		case ESTABLISHED -> badge("NC", ReportLabels.get("rgaa.item.nc"));
		case MANDATORY -> {
			if (k.action() == RgaaCategory.Action.SAMPLE) {
				yield badge("HUM", ReportLabels.get("rgaa.item.sample",
						ReportLabels.get(v.result() == RgaaSample.Result.C ? "rgaa.item.c"
								: v.result() == RgaaSample.Result.NC ? "rgaa.item.nc" : "rgaa.tile.na")));
			}
			// a test excluded from the scope of the actions is shown as out of scope
			yield EXCLUDED.equals(v.message())
					? badge("OUT", ReportLabels.get("rgaa.item.excluded"))
					: badge("HUM", ReportLabels.get("rgaa.item.mandatory"));
		}
		case REQUESTED ->
				badge("REV", ReportLabels.get("rgaa.req." + k.request().name().toLowerCase(Locale.ROOT) + ".badge"));
		default -> badge("NA", ReportLabels.get("rgaa.tile.na"));
		};
	}

	private static String provenance(RgaaCategory.Classification k, RgaaSample.Verdict v) {
		// Named sources get their own label. Any other source reads as no source while the test is
		// open, and as automatic otherwise. The confidence of the classification follows after a
		// middle dot.
		String src = switch (v.source()) {
		case MEASURED -> ReportLabels.get("rgaa.src.measured");
		case AI_DOUBLE -> ReportLabels.get("rgaa.src.ai-double");
		case AI_SINGLE -> ReportLabels.get("rgaa.src.ai-single");
		case ARBITRATE -> ReportLabels.get("rgaa.src.arbitrate");
		case HUMAN -> ReportLabels.get("rgaa.src.human");
		default -> v.result() == RgaaSample.Result.OPEN
				? ReportLabels.get("rgaa.src.none")
				: ReportLabels.get("rgaa.src.auto");
		};
		return src + " · " + ReportLabels.get("rgaa.item.confidence", k.confidence());
	}

	/** A switch to mark a task as done. */
	private static String toggle(String key) {
		// A checkbox styled as a switch. humanScript stores the check time under its key and
		// removes the key when the box is unchecked.
		return "<label class='rg-switch'><input type='checkbox' data-rg-key='" + esc(key) + "'>"
				+ esc(ReportLabels.get("rgaa.audit.list.validated")) + "</label>";
	}

	/** The three possible answers to a test awaiting a human decision. */
	private static String decision(String key) {
		// Three buttons sharing one key. humanScript stores the chosen data-v, marks the matching
		// button with the class on, and colours the enclosing rg-item.
		return "<span class='rg-decide' data-rg-key='" + esc(key) + "'>"
				+ "<button type='button' data-v='C'>" + esc(ReportLabels.get("rgaa.audit.decide.c")) + "</button>"
				+ "<button type='button' data-v='NC'>" + esc(ReportLabels.get("rgaa.audit.decide.nc")) + "</button>"
				+ "<button type='button' data-v='NA'>" + esc(ReportLabels.get("rgaa.audit.decide.na")) + "</button>"
				+ "</span>";
	}

	/**
	 * Recomputes each site's status block and the scoreboard bar from the data of the page
	 * and the decisions of the auditor, at each decision.
	 */
	private static String liveScript() {
		// In calc(), a stored decision (under key, else under sample) replaces the result and
		// category and sets confidence to 5. A criterion is NC if any test is NC, else undecided
		// if any is open, else C if any is C; all-NA criteria count nowhere. rate =
		// floor(C*100/(C+NC)), and the range runs from C/all to (C+U)/all. With C 30, NC 10 and U
		// 10 this gives 75 %, a range of 60–80 %, and a provisional result since U > 0. certain =
		// round(val*100/(val+est)) and trust = round(conf*100/(5*req)).
		String js = "<script>(function(){if(window.__atsRgaaLive)return;window.__atsRgaaLive=1;"
				+ "var K='ats-rgaa-human:'+location.pathname;"
				+ "function S(){try{return JSON.parse(localStorage.getItem(K)||'{}');}catch(e){return {};}}"
				+ "function fmt(t){var a=arguments;return t.replace(/\\{(\\d+)\\}/g,function(m,i){return a[+i+1];});}"
				+ "function esc(s){return String(s==null?'':s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;').replace(/'/g,'&#39;');}"
				// the figures of ONE site, read from the data of its sample
				+ "function calc(box){var el=document.querySelector(\".rg-data[data-site='\"+box.getAttribute('data-site')+\"']\");"
				+ "if(!el)return;var d=JSON.parse(el.textContent),s=S(),crit={},val=0,est=0,req=0,conf=0,dec=0,ask=0;"
				+ "d.tests.forEach(function(t){var r=t.r,k=t.k,cf=t.conf,h=(t.key&&s[t.key])||(t.sample&&s[t.sample]);if(t.key)ask++;"
				+ "if(h&&h.v){if(t.key)dec++;r=h.v;k=r==='C'?'VALIDATED':r==='NC'?'ESTABLISHED':'NOT_APPLICABLE';cf=5;}"
				+ "var done=k==='VALIDATED'||k==='ESTABLISHED'||k==='NOT_APPLICABLE';"
				+ "if(k==='VALIDATED')val++;else if(k==='ESTABLISHED')est++;else if(k==='REQUESTED'){req++;conf+=cf;}"
				+ "var c=crit[t.c]||(crit[t.c]={nc:0,o:0,c:0});"
				+ "if(!done)c.o++;else if(r==='NC')c.nc++;else if(r==='C')c.c++;});"
				+ "var C=0,NC=0,U=0;Object.keys(crit).forEach(function(i){var c=crit[i];if(c.nc)NC++;else if(c.o)U++;else if(c.c)C++;});"
				+ "var rate=C+NC?Math.floor(C*100/(C+NC)):null,all=C+NC+U,mn=all?Math.floor(C*100/all):null,mx=all?Math.floor((C+U)*100/all):null;"
				+ "var fin=U===0&&rate!==null,lvl=rate===null?'':!fin?'__live.provisional__':rate===100?'__live.full__':rate>=50?'__live.partial__':'__live.non__';"
				+ "var col=rate===null?'#64748b':!fin?'#b45309':rate===100?'#15803d':rate>=50?'#b45309':'#b91c1c';"
				+ "var cs=val+est?Math.round(val*100/(val+est)):null,tr=req?Math.round(conf*100/(5*req)):null;"
				+ "var out={site:box.getAttribute('data-site'),C:C,NC:NC,U:U,dec:dec,ask:ask,val:val,est:est,req:req,conf:conf,rate:rate,fin:fin};"
				+ "box.innerHTML=\"<div class='rg-live-head'>__live.title__ &mdash; \"+esc(box.getAttribute('data-site'))+\"</div>\""
				+ "+\"<div style='display:flex;align-items:baseline;gap:14px;flex-wrap:wrap;'><span class='rg-live-rate' style='color:\"+col+\";'>\"+(rate===null?'&ndash;':rate+' %')+\"</span>\""
				+ "+\"<span class='rg-live-level' style='color:\"+col+\";'>\"+lvl+\"</span></div>\""
				+ "+\"<div class='rg-live-line'>\"+fmt('__live.rate__')+' &middot; '+fmt('__live.criteria__',C+NC,all)+(mn!==null?' &middot; '+fmt('__live.range__',mn,mx):'')+\"</div>\""
				+ "+\"<div class='rg-live-bar'><span style='width:\"+(all?(C+NC)*100/all:0)+\"%'></span></div>\""
				+ "+\"<div class='rg-live-line'>\"+fmt('__live.decisions__',dec,ask)+' &middot; '+fmt('__live.certain__',cs===null?'&ndash;':cs)+' &middot; '+fmt('__live.trust__',tr===null?'&ndash;':tr)+\"</div>\""
				// the decisions can be exported to a file, imported from one, or reset
				+ "+\"<div class='rg-live-tools'><button type='button' data-a='export'>__live.export__</button>"
				+ "<label>__live.import__<input type='file' accept='application/json' style='display:none'></label>\"+\""
				+ "<button type='button' data-a='reset'>__live.reset__</button>"
				+ "<span class='rg-muted'>__live.note__</span></div>\";"
				+ "box.querySelector(\"[data-a='export']\").onclick=function(){var b=new Blob([JSON.stringify({report:location.pathname,date:new Date().toISOString(),decisions:S()},null,1)],{type:'application/json'});var a=document.createElement('a');a.href=URL.createObjectURL(b);a.download='rgaa-decisions.json';a.click();};"
				+ "box.querySelector(\"[data-a='reset']\").onclick=function(){if(confirm('?')){try{localStorage.removeItem(K);}catch(e){}location.reload();}};"
				+ "box.querySelector(\"input[type=file]\").onchange=function(e){var f=e.target.files[0];if(!f)return;var rd=new FileReader();rd.onload=function(){try{var j=JSON.parse(rd.result);var cur=S(),inc=j.decisions||j;Object.keys(inc).forEach(function(k){cur[k]=inc[k];});localStorage.setItem(K,JSON.stringify(cur));location.reload();}catch(x){}};rd.readAsText(f);};"
				+ "return out;}"
				// the level and the colour of a rate
				+ "function level(rate,fin){return rate===null?'':!fin?'__live.provisional__':rate===100?'__live.full__':rate>=50?'__live.partial__':'__live.non__';}"
				+ "function color(rate,fin){return rate===null?'#64748b':!fin?'#b45309':rate===100?'#15803d':rate>=50?'#b45309':'#b91c1c';}"
				// the scoreboard : the figures of all sites summed
				+ "function bar(list){var g=document.getElementById('ats-rgaa-bar');if(!g)return;"
				+ "var T={C:0,NC:0,U:0,dec:0,ask:0,val:0,est:0,req:0,conf:0};"
				+ "list.forEach(function(o){if(o)Object.keys(T).forEach(function(k){T[k]+=o[k];});});"
				+ "var rate=T.C+T.NC?Math.floor(T.C*100/(T.C+T.NC)):null,fin=T.U===0&&rate!==null,col=color(rate,fin),all=T.C+T.NC+T.U;"
				+ "var cs=T.val+T.est?Math.round(T.val*100/(T.val+T.est)):null,tr=T.req?Math.round(T.conf*100/(5*T.req)):null;"
				+ "function pc(v){return v===null?'&ndash;':v+' %';}"
				+ "g.innerHTML=\"<div class='gb-cell'><div class='gb-lbl'>__bar.title__</div><span class='gb-rate' style='color:\"+col+\";'>\"+pc(rate)+\"</span>\""
				+ "+\"<span class='gb-level' style='color:\"+col+\";'>\"+level(rate,fin)+\"</span></div>\""
				+ "+\"<div class='gb-cell'><div class='gb-lbl'>__bar.criteria__</div><div class='gb-num'>\"+(T.C+T.NC)+\" <small>/ \"+all+\"</small></div>"
				+ "<div class='gb-prog'><span style='width:\"+(all?(T.C+T.NC)*100/all:0)+\"%'></span></div></div>\""
				+ "+\"<div class='gb-cell'><div class='gb-lbl'>__bar.decisions__</div><div class='gb-num'>\"+T.dec+\" <small>/ \"+T.ask+\"</small></div>"
				+ "<div class='gb-prog'><span style='width:\"+(T.ask?T.dec*100/T.ask:0)+\"%'></span></div></div>\""
				+ "+\"<div class='gb-cell'><div class='gb-lbl'>__bar.certain__</div><div class='gb-num'>\"+pc(cs)+\"</div><div class='gb-line'>__bar.trust__ \"+pc(tr)+\"</div></div>\""
				+ "+\"<div class='gb-cell' style='flex:1;'><div class='gb-lbl'>__bar.sites__</div>\"+list.filter(Boolean).map(function(o){var c=color(o.rate,o.fin);"
				+ "return \"<div class='gb-site'><b style='color:\"+c+\";'>\"+pc(o.rate)+\"</b><i><span style='width:\"+(o.rate||0)+\"%;background:\"+c+\";'></span></i>\"+esc(o.site)+\"</div>\";}).join('')+\"</div>\";}"
				+ "function all(){var list=[];document.querySelectorAll('#ats-rgaa-audit .rg-live').forEach(function(b){list.push(calc(b));});bar(list);}"
				+ "document.addEventListener('rg-decision',all);"
				+ "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',all);else all();})();</script>";
		// Each placeholder is replaced by its label, with backslashes and apostrophes escaped
		// because the labels land inside JavaScript string literals. Labels with {n} markers are
		// then filled in by the script's fmt().
		for (String key : new String[] { "live.title", "live.rate", "live.final", "live.provisional",
				"live.full", "live.partial", "live.non", "live.criteria", "live.range", "live.decisions",
				"live.certain", "live.trust", "live.export", "live.import", "live.reset", "live.note",
				"bar.title", "bar.criteria", "bar.decisions", "bar.certain", "bar.trust", "bar.sites" }) {
			js = js.replace("__" + key + "__",
					ReportLabels.get("rgaa." + key).replace("\\", "\\\\").replace("'", "\\'"));
		}
		// The script recomputes every status block and the scoreboard on DOMContentLoaded (or at
		// once if the page has already loaded) and on every 'rg-decision' event, which
		// humanScript's save() dispatches.
		return js;
	}

	/**
	 * The guided run : the journeys step by step, with on each checked page the tests
	 * left to a human decision.
	 */
	private static String guided(RgaaSample sample) {
		Map<String, List<RgaaJourney.Step>> journeys = RgaaJourney.execution().withChecks();
		// With no journey there is no guided section.
		if (journeys.isEmpty()) {
			return "";
		}
		String lang = "fr".equals(ReportLabels.lang()) ? "fr" : "en";
		// a test is asked once per site, even when several steps cross it
		Set<String> asked = new HashSet<>();
		StringBuilder body = new StringBuilder();
		// asked holds the site|test pairs already shown, so a test reached by several steps or
		// journeys is asked only at its first step. questions totals what is shown.
		int questions = 0;
		for (Map.Entry<String, List<RgaaJourney.Step>> j : journeys.entrySet()) {
			body.append("<details class='rg-journey' open><summary><b>").append(esc(j.getKey()))
					.append("</b></summary><ol class='rg-steps'>");
			for (RgaaJourney.Step step : j.getValue()) {
				// A step that is not a check becomes a numbered line with its kind's icon and its
				// label.
				if (!step.isCheck()) {
					body.append("<li class='rg-step rg-fn'><span class='rg-fn-ico'>")
							.append(STEP_ICONS.getOrDefault(step.kind(), "&#9654;")).append("</span>")
							.append("<span class='rg-fn-txt'>").append(esc(step.label())).append("</span></li>");
					continue;
				}
				// the verdicts of the site the page belongs to
				String host = hostOf(step.url());
				String site = host.isEmpty() ? "-" : host;
				// The verdicts of the host the page belongs to; a URL whose host does not parse
				// maps to "", as elsewhere.
				Map<String, RgaaSample.Verdict> siteTests = sample.tests(host);
				List<Object[]> page = new ArrayList<>();
				for (JsonElement e : step.rgaa().getAsJsonArray("tests")) {
					RgaaEngine.TestResult t = RgaaEngine.TestResult.fromJson(e.getAsJsonObject());
					// only the tests the step left to a human, and still left to one on the site
					RgaaCategory.Classification here = RgaaCategory.of(t);
					// A test is kept only if the step itself left it to a human, it is in the
					// reference, the site has a verdict for it, the site-level classification
					// still leaves it to a human, and it has not already been asked for this site.
					if (here.category() != RgaaCategory.Category.REQUESTED
							&& here.category() != RgaaCategory.Category.MANDATORY) {
						continue;
					}
					RgaaReference.Test test = RgaaReference.get().test(t.test());
					RgaaSample.Verdict v = siteTests.get(t.test());
					if (test == null || v == null) {
						continue;
					}
					RgaaCategory.Classification k = v.category(test.mode() == RgaaReference.Mode.HUMAN);
					if (k.category() != RgaaCategory.Category.REQUESTED
							&& k.category() != RgaaCategory.Category.MANDATORY) {
						continue;
					}
					if (!asked.add(site + "|" + t.test())) {
						continue;
					}
					page.add(new Object[]{k, test, v});
				}
				// Questions are ordered by rank(): conflicts first, then suspicions, mandatory
				// work, AI checks and confirmations.
				page.sort(Comparator.comparingInt(o -> rank((RgaaCategory.Classification) o[0])));
				questions += page.size();
				// The step anchor becomes the element id that the placement script's target()
				// looks up from the URL hash.
				body.append("<li class='rg-step rg-check'")
						.append(step.anchor() == null ? "" : " id='" + step.anchor() + "'").append("><div class='rg-check-head'>")
						.append("<span class='rg-fn-ico'>&#9855;</span><b>").append(esc(step.label()))
						.append("</b> <span class='rg-page'>").append(esc(step.url())).append("</span></div>");
				body.append("<div class='rg-muted' style='margin:3px 0 4px 0;'>")
						.append(esc(page.isEmpty() ? ReportLabels.get("rgaa.guided.none")
								: ReportLabels.get("rgaa.guided.questions", page.size())))
						.append("</div>");
				for (Object[] q : page) {
					RgaaReference.Test test = (RgaaReference.Test) q[1];
					// Items use the same keys as the site lists, and humanScript repaints every
					// decision group after each click, so an answer given here also shows on the
					// same test there. The empty pages map leaves out the page list.
					body.append(item((RgaaCategory.Classification) q[0], site, test,
							(RgaaSample.Verdict) q[2], lang, Map.of()));
				}
				body.append("</li>");
			}
			body.append("</ol></details>");
		}
		StringBuilder sb = new StringBuilder();
		// The guided chapter starts open; its title carries the number of journeys and the number
		// of questions.
		sb.append(list("rg-guided", ReportLabels.get("rgaa.guided.title", journeys.size(), questions),
				ReportLabels.get("rgaa.guided.intro"), body, true, "<span class='rg-progress'></span>"));
		return sb.toString();
	}

	/**
	 * Keeps the decisions and ticks of the auditor in the browser storage, paints the decided
	 * items and counts the progress of each section.
	 */
	private static String humanScript() {
		// Decisions live in one localStorage entry per report path: a map from data-rg-key to {v,
		// at} for decisions, or to an ISO time for ticked switches. A read or write failure is
		// ignored. save() writes the map and dispatches 'rg-decision'. Clicking the chosen answer
		// again removes it, and clicking another answer replaces it; every group is then
		// repainted. count() shows, for each progress span's details, how many decision groups and
		// switches have an entry, such as "3 / 8".
		return ("<script>(function(){if(window.__atsRgaaHuman)return;window.__atsRgaaHuman=1;"
				+ "var K='ats-rgaa-human:'+location.pathname,S={};"
				+ "try{S=JSON.parse(localStorage.getItem(K)||'{}');}catch(e){}"
				+ "function save(){try{localStorage.setItem(K,JSON.stringify(S));}catch(e){}"
				+ "document.dispatchEvent(new Event('rg-decision'));}"
				+ "function count(){document.querySelectorAll('#ats-rgaa-audit .rg-progress').forEach(function(p){"
				+ "var box=p.closest('details');var all=box.querySelectorAll('.rg-decide, input[data-rg-key]'),n=0;"
				+ "all.forEach(function(d){var k=d.getAttribute('data-rg-key');if(S[k])n++;});"
				+ "p.textContent=all.length?n+' / '+all.length+' __DECIDED__':'';});}"
				// a decision colours its item
				+ "function paint(d){var v=S[d.getAttribute('data-rg-key')],it=d.closest('.rg-item');"
				+ "v=v&&v.v;d.querySelectorAll('button').forEach(function(b){"
				+ "b.classList.toggle('on',b.getAttribute('data-v')===v);});"
				+ "it.classList.toggle('rg-dec-C',v==='C');it.classList.toggle('rg-dec-NC',v==='NC');"
				+ "it.classList.toggle('rg-dec-NA',v==='NA');}"
				+ "function init(){document.querySelectorAll('#ats-rgaa-audit input[data-rg-key]').forEach(function(c){"
				+ "var k=c.getAttribute('data-rg-key');c.checked=!!S[k];c.closest('.rg-item').classList.toggle('rg-done',c.checked);"
				+ "c.addEventListener('click',function(e){e.stopPropagation();});"
				+ "c.addEventListener('change',function(){if(c.checked)S[k]=new Date().toISOString();else delete S[k];"
				+ "save();c.closest('.rg-item').classList.toggle('rg-done',c.checked);count();});});"
				+ "document.querySelectorAll('#ats-rgaa-audit .rg-decide').forEach(function(d){"
				+ "var k=d.getAttribute('data-rg-key');paint(d);d.querySelectorAll('button').forEach(function(b){"
				+ "b.addEventListener('click',function(e){e.stopPropagation();var v=b.getAttribute('data-v');"
				+ "if(S[k]&&S[k].v===v)delete S[k];else S[k]={v:v,at:new Date().toISOString()};"
				+ "save();document.querySelectorAll('#ats-rgaa-audit .rg-decide').forEach(paint);count();});});});"
				+ "count();}"
				+ "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',init);else init();})();</script>")
				.replace("__DONE__", esc(ReportLabels.get("rgaa.audit.list.done")).replace("'", "\\'"))
				.replace("__DECIDED__", esc(ReportLabels.get("rgaa.audit.list.decided")).replace("'", "\\'"));
	}

	/**
	 * HTML escaping for text and attribute values. null gives "". & is replaced first so that the
	 * entities added afterwards are not escaped twice, and both kinds of quote are escaped so the
	 * result fits in single- or double-quoted attributes.
	 */
	private static String esc(String s) {
		return (s == null) ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&#39;").replace("\"", "&quot;");
	}
}

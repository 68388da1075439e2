/*
 * Turns one channel action of a test run into HTML for a report row by filling the placeholders of
 * a row template passed in by the caller. The constructor picks the layout from the operation. A
 * switch fills one cell with the old and new channel names. Start and close fill a channel cell
 * and an environment cell, and start also adds option badges and a vulnerability cell. The static
 * builders return HTML fragments that the constructor substitutes into the template, and they
 * share only constants: snippet templates, the option table, the severity order and one style
 * block. Text taken from the application data is passed through the local escape helper before it
 * is placed in the markup.
 */
package com.ats.tools.report.actions;

import com.ats.tools.ResourceContent;
import com.ats.tools.report.models.Action;
import com.ats.tools.report.models.AppDataJson;
import com.ats.tools.report.models.OperatorsWithIcons;
import com.ats.tools.report.utils.ReportLabels;
import com.google.common.io.Resources;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URL;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Class that represents an action channel operation displayed into a HTML report.
 * Channel operation parameter can have three values:
 *  - CHANNEL_START for channel start
 *  - CHANNEL_CLOSE for channel close
 *  - CHANNEL_CHANGE for channel switch
 * In a case of channel start and close, displayed data are the same (channel name, operating system,
 * application name, application icon, ...) but channel start also shows the channel options and adds
 * a vulnerability check column.
 * In a case of channel switch, only the running and upcoming channel names are displayed with an arrow between them.
 */
public class HtmlReportActionChannel {

    /**
     * Inline PNG icon for the local application; ${appIcon} is replaced by a base64 string from
     * the caller's icon map, which is inserted as is.
     */
    private static final String APPLICATION_ICON_TEMPLATE = "<img loading=\"lazy\" style=\"margin-right: 10px\" src=\"data:image/png;base64,${appIcon}\" alt=\"Application icon\">";
    private static final String OS_INFO_SECTION_TEMPLATE = """
                <div style="display: flex; align-items: center;">
                    <div class="${osIcon}"></div>
                    ${osInfo}
                </div>""";
    private static final String APPLICATION_TEMPLATE = """
            <div style="display: flex; flex-direction: column; justify-content: space-evenly; height: 100%;">
                ${osInfoTemplate}
                <div style="display: flex; align-items: center;">
                    ${appIconTemplate}
                    ${appName}
                </div>
            </div>""";
    /**
     * Body of the switch cell: the old channel, the arrow icon markup, then the new channel,
     * filled by buildSwitchChannelString.
     */
    private static final String SWITCH_CHANNEL_HTML_TEMPLATE = "<div>${oldChannel}</div>${operator}<div>${newChannel}</div>";

    private static final String VERSION_TEMPLATE = """
            <div style="display: flex; flex-direction: column; justify-content: space-evenly; height: 100%;">
                <div>${osVersion}</div>
                <div>${appVersion}</div>
            </div>""";

    /**
     * Two-row env cell:
     *   row 1 → [OS icon] [OS name] [OS version]
     *   row 2 → the browser row: for a remote platform, the provider segment followed by a pill with the
     *           remote OS icon, browser icon (or name) and short version; otherwise the local application
     *           icon, name and version.
     */
    private static final String ENVIRONMENT_TEMPLATE = """
            <div class="env-cell">
                <div class="env-row">${osIconTemplate}<span class="env-label">${osInfo}</span><span class="env-sub">${osVersion}</span></div>
                <div class="env-row">${browserRow}</div>
            </div>""";

    /**
     * Minimal HTML escaping used for both text content and attribute values.
     */
    private static final class Utils {
        static String escape(String s) {
            // Null becomes an empty string, so callers can pass optional fields straight through.
            if (s == null) return "";
            // The ampersand is replaced first; replacing it later would also escape the entities
            // produced by the other replacements, so "<" would display as "&lt;" instead of "<".
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
        }
    }

    /** Registered channel options with human-readable descriptions. */
    private static final String[][] KNOWN_OPTIONS = {
        {"net",      "Network capture"},
        {"cookie",   "Keep cookies"},
        {"private",  "Private / Incognito"},
        {"headless", "Headless mode"},
        {"profile",  "Custom profile"},
        {"auth",     "HTTP authentication"}
    };

    /**
     * Builds the Channel cell content: the channel name and, optionally, the options badges.
     */
    private static String buildChannelCell(AppDataJson app, boolean withOptions) {
        // A blank name leaves out the name block, so the cell then holds only the badges, or
        // nothing at all.
        String name = app.getName();
        StringBuilder sb = new StringBuilder("<div class=\"channel-cell\">");
        if (!StringUtils.isBlank(name)) {
            sb.append("<div class=\"channel-cell-name\">").append(Utils.escape(name)).append("</div>");
        }
        // Only the channel-start row passes true; close rows show the name alone.
        if (withOptions) {
            sb.append(buildOptionsCell(app));
        }
        sb.append("</div>");
        return sb.toString();
    }

    /**
     * Maps a free-text OS description to a display name and a CSS icon class.
     */
    private enum OperatingSystem {
        WINDOWS(Set.of("windows", "microsoft"), "Windows", "windows-icon"),
        LINUX(Set.of("linux"), "Linux", "linux-icon"),
        MACOS(Set.of("mac", "os x", "darwin"), "macOS", "macos-icon")
        ;

        private final Set<String> nameKeywords;
        private final String name;

        private final String iconClass;

        OperatingSystem(Set<String> keywords, String name, String iconClass) {
            nameKeywords = keywords;
            this.name = name;
            this.iconClass = iconClass;
        }

        public Set<String> getNameKeywords() {
            return nameKeywords;
        }

        public String getName() {
            return name;
        }

        public String getIconClass() {
            return iconClass;
        }

        /**
         * Case-insensitive substring match on the keywords, tried in declaration order with the
         * first hit winning. For example, "Mac OS X 14" lowercased contains "mac" and gives MACOS.
         * A blank or unmatched name yields null, which callers turn into an empty icon and name.
         */
        public static OperatingSystem fromName(String name) {
            return StringUtils.isBlank(name) ? null
                : Stream.of(OperatingSystem.values())
                    .filter(operatingSystem -> operatingSystem.getNameKeywords().stream().anyMatch(k -> name.toLowerCase().contains(k)))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Selects the layout built by the constructor; the class comment describes what each value
     * shows.
     */
    public enum ActionChannelOperation {
        CHANNEL_START,
        CHANNEL_CLOSE,
        CHANNEL_CHANGE

    }

    /**
     * HTML produced once by the constructor; the object holds no other state.
     */
    private String result;

    public String getResult() {
        return result;
    }

    /**
     * Builds the channel operation action.
     *
     * @param action the action to transform into html string.
     */
    public HtmlReportActionChannel(String template, Action action, ActionChannelOperation actionChannelOperation, Map<String, String> appIcons) {
        // A switch needs only the first header and value. Its cell is left empty when the action
        // has no current channel, because buildSwitchChannelString reads that channel's name.
        if (ActionChannelOperation.CHANNEL_CHANGE.equals(actionChannelOperation)) {
            this.result = template.replace("${header1}", ReportLabels.get("tile.channel.switch"));
            this.result = this.result.replace("${value1}", Objects.nonNull(action.getChannel()) ? buildSwitchChannelString(action) : "");
        } else {
            // Start and close share the channel and environment headers. Only start gets a third,
            // vulnerability header, wrapped in the ats-vuln-header span that the column-width
            // rules in CVE_STYLE select on.
            this.result = template.replace("${header1}", ReportLabels.get("channel"));
            if (actionChannelOperation.equals(ActionChannelOperation.CHANNEL_START)) {
                this.result = this.result.replace("${header2}", ReportLabels.get("environment"));
                this.result = this.result.replace("${header3}", "<span class=\"ats-vuln-header\">" + ReportLabels.get("vuln.check") + "</span>");
            } else {
                this.result = this.result.replace("${header2}", ReportLabels.get("environment"));
            }
            // Both the application data and the channel must be present. Otherwise the value
            // placeholders this operation uses are replaced by empty strings.
            if (Objects.nonNull(action.getAppDataJson()) && Objects.nonNull(action.getChannel())) {
                if (ActionChannelOperation.CHANNEL_START.equals(actionChannelOperation)) {
                    this.result = this.result.replace("${value1}", buildChannelCell(action.getAppDataJson(), true));
                    this.result = this.result.replace("${value2}", buildEnvironmentCell(action.getAppDataJson(), appIcons));
                    // The vulnerability cell is how this class adds CVE_STYLE to the page,
                    // including the channel, environment and badge styles.
                    this.result = this.result.replace("${value3}", buildCveCell(action.getAppDataJson()));
                } else {
                    this.result = this.result.replace("${value1}", buildChannelCell(action.getAppDataJson(), false));
                    this.result = this.result.replace("${value2}", buildEnvironmentCell(action.getAppDataJson(), appIcons));
                }
            } else {
                this.result = this.result.replace("${value1}", "");
                this.result = this.result.replace("${value2}", "");
                if (actionChannelOperation.equals(ActionChannelOperation.CHANNEL_START)) {
                    this.result = this.result.replace("${value3}", "");
                }
            }
        }
    }

    /**
     * Builds the Environment cell. Two rows:
     *   row 1 → OS: icon + OS name + raw OS version.
     *   row 2 → for a remote platform, the provider segment and a pill with remote OS icon, browser icon
     *           (or name) and short version; otherwise the application icon, name and version.
     */
    static String buildEnvironmentCell(AppDataJson app, Map<String, String> appIcons) {
        // Row 1 — OS
        String osRaw = app.getOs();
        // Row 1 shows the OS name from the enum, plus the full raw OS string, escaped, as its
        // subtitle.
        OperatingSystem os = OperatingSystem.fromName(osRaw);
        String osIconTemplate = os != null ? "<div class=\"" + os.getIconClass() + "\" style=\"margin-right:8px\"></div>" : "";
        String osInfo = os != null ? os.getName() : "";
        String osVersion = StringUtils.isBlank(osRaw) ? "" : Utils.escape(osRaw);

        // Icons are looked up by application name. A missing or blank entry gives no image in the
        // local row and triggers the bundled-icon fallback in the remote row.
        String appIcon = appIcons.get(app.getApp());
        String appIconTemplate = StringUtils.isBlank(appIcon) ? "" : APPLICATION_ICON_TEMPLATE.replace("${appIcon}", appIcon);
        String appName = StringUtils.isBlank(app.getApp()) ? "" : Utils.escape(app.getApp());
        String appVersion = StringUtils.isBlank(app.getAppVersion()) ? "" : Utils.escape(app.getAppVersion());

        // Row 2 — browser / application
        StringBuilder browserRow = new StringBuilder();
        // A non-blank remote platform selects the remote layout; row 1 still shows the local OS
        // from getOs.
        if (!StringUtils.isBlank(app.getRemotePlatform())) {
            // Remote: provider segment, then one pill with remote OS icon, browser icon (or name) and version.
            browserRow.append(segment(providerIconImg(app.getRemoteProviderType()),
                StringUtils.isBlank(app.getRemoteProvider()) ? "" : Utils.escape(app.getRemoteProvider()), null));
            // The remote platform is matched with the same keyword rules as the local OS. The
            // remote OS version appears only as the icon's tooltip, so it is not shown when no OS
            // matches.
            OperatingSystem ros = OperatingSystem.fromName(app.getRemotePlatform());
            String osVer = StringUtils.isBlank(app.getRemoteOsVersion()) ? "" : Utils.escape(app.getRemoteOsVersion());
            String osIcon = ros != null ? "<div class=\"" + ros.getIconClass() + "\" title=\"" + osVer + "\" style=\"width:24px;height:24px;background-size:contain;margin:0 2px 0 0\"></div>" : "";
            // Prefer the known application icon, else fall back to the bundled icon for the application name.
            String remoteIcon = StringUtils.isBlank(appIcon) ? bundledIcon(app.getApp()) : appIcon;
            // Tooltip of the browser image: name "app" with version "3.2.1" gives "app 3.2.1", or
            // just "app" when the version is blank.
            String browserTitle = (appName + " " + appVersion).trim();
            String browserImg = StringUtils.isBlank(remoteIcon) ? "" :
                "<img loading=\"lazy\" style=\"width:24px;height:24px;margin:0\" src=\"data:image/png;base64," + remoteIcon + "\" alt=\"" + appName + "\" title=\"" + browserTitle + "\">";
            // No icon available for the remote app → still show its name as text
            String browserTxt = (browserImg.isEmpty() && !appName.isEmpty())
                ? "<span style=\"font-size:11px;margin:0 4px 0 0;color:#1f3a66\">" + appName + "</span>" : "";
            // The pill shows a shortened version with a v prefix, so "3.2.1" becomes "v3.2"; a
            // blank version adds nothing.
            String ver = shortVersion(app.getAppVersion());
            String verTxt = ver.isEmpty() ? "" : "<span style=\"font-size:11px;margin:0;color:#1f3a66\">v" + ver + "</span>";
            browserRow.append("<span style=\"display:inline-flex;align-items:center;height:32px;box-sizing:border-box;background:#dbe6fb;border:1px solid #8fb0e8;border-radius:16px;padding:0 10px 0 6px;box-shadow:0 1px 2px rgba(0,0,0,.12)\">")
                .append(osIcon).append(browserImg).append(browserTxt).append(verTxt).append("</span>");
        } else {
            // Local: application icon + name + version
            browserRow.append(appIconTemplate).append("<span class=\"env-label\">").append(appName).append("</span>").append("<span class=\"env-version\">").append(appVersion).append("</span>");
        }

        // Each value here is either escaped text, an enum name, icon data or markup built above.
        return ENVIRONMENT_TEMPLATE
            .replace("${osIconTemplate}", osIconTemplate)   // row 1: OS icon
            .replace("${osInfo}", osInfo)                    // row 1: OS name
            .replace("${osVersion}", osVersion)              // row 1: raw OS version
            .replace("${browserRow}", browserRow.toString()); // row 2: browser / application
    }

    /** First two version segments ("147.0.7727.50" → "147.0"); keeps the full string if <2 parts. */
    static String shortVersion(String v) {
        // Blank input gives an empty string, so the caller can test isEmpty.
        if (StringUtils.isBlank(v)) return "";
        // Escaping happens before splitting, so the returned segments are already escaped. A
        // one-part version such as "120" has fewer than two segments and is returned whole.
        String[] p = Utils.escape(v).split("\\.");
        return p.length >= 2 ? p[0] + "." + p[1] : Utils.escape(v);
    }

    /** [icon]? name [version]? inside an inline-flex span with a right margin. */
    static String segment(String icon, String name, String version) {
        // Icon and name are inserted as given, so callers must pass markup and already-escaped
        // text. Only the version is escaped here, and a blank version adds no version span.
        StringBuilder sb = new StringBuilder("<span style=\"display:inline-flex;align-items:center;margin-right:18px\">");
        sb.append(icon == null ? "" : icon);
        sb.append("<span class=\"env-label\">").append(name == null ? "" : name).append("</span>");
        if (!StringUtils.isBlank(version)) {
            sb.append("<span class=\"env-version\">").append(Utils.escape(version)).append("</span>");
        }
        return sb.append("</span>").toString();
    }

    /** Base64 of the bundled icon for a (lowercased) application name, or "" if none. */
    static String bundledIcon(String name) {
        // The name may contain only letters, digits, underscores or hyphens, so it cannot add
        // separators or dots to the resource path below. Any other name yields no icon.
        if (StringUtils.isBlank(name) || !name.matches("[A-Za-z0-9_-]+")) return "";
        try {
            // The icon is resolved as a class resource relative to ResourceContent, with the name
            // lowercased in the root locale, so "App" becomes /icons/app.png.
            URL url = ResourceContent.class.getResource("/icons/" + name.toLowerCase(Locale.ROOT) + ".png");
            if (url == null) return "";
            // Any read failure also yields an empty string, which callers treat as no icon.
            return Base64.getEncoder().encodeToString(Resources.toByteArray(url));
        } catch (Exception e) { return ""; }
    }

    /**
     * Cloud-provider logo image for the given provider type, or "" if the type is unknown or the icon is missing.
     */
    private static String providerIconImg(String type) {
        if (StringUtils.isBlank(type)) return "";
        // Only these provider types have a logo. The "grid" type uses the selenium icon, the
        // others use their own name, and unknown types return an empty string.
        String name = switch (type.toLowerCase(Locale.ROOT)) {
            case "grid"          -> "selenium";
            case "browserstack"  -> "browserstack";
            case "saucelabs"     -> "saucelabs";
            case "lambdatest"    -> "lambdatest";
            case "testingbot"    -> "testingbot";
            default              -> "";
        };
        if (name.isEmpty()) return "";
        try {
            // A missing resource or a read error gives an empty string rather than an image tag
            // with no data.
            URL url = ResourceContent.class.getResource("/icons/" + name + ".png");
            if (url == null) return "";
            String b64 = Base64.getEncoder().encodeToString(Resources.toByteArray(url));
            return "<img loading=\"lazy\" style=\"margin-right: 10px\" src=\"data:image/png;base64," + b64 + "\" alt=\"Provider icon\">";
        } catch (Exception e) { return ""; }
    }

    /**
     * Renders the compact options cell as small badges. Active = option present in activeOptions.
     * Hover tooltip explains what the option does.
     */
    static String buildOptionsCell(AppDataJson app) {
        // activeOptions is a comma-separated list whose tokens are trimmed and lowercased, with
        // empty ones skipped; for example " NET, cookie ,," gives {net, cookie}.
        String raw = app.getActiveOptions();
        Set<String> active = new HashSet<>();
        if (raw != null && !raw.isBlank()) {
            for (String t : raw.split(",")) {
                String v = t.trim().toLowerCase(Locale.ROOT);
                if (!v.isEmpty()) active.add(v);
            }
        }

        StringBuilder sb = new StringBuilder("<div class=\"ats-options-cell\">");
        // Badges follow the order of KNOWN_OPTIONS, and each known option is shown whether it is
        // on or off. Active tokens not listed there produce no badge.
        for (String[] opt : KNOWN_OPTIONS) {
            boolean on = active.contains(opt[0]);
            // An active badge also gets opt-<key>, which picks its colour from CVE_STYLE, so net
            // gets "opt-on opt-net". Inactive badges share the grey opt-off style.
            sb.append("<span class=\"opt-badge ").append(on ? "opt-on opt-" + opt[0] : "opt-off").append("\" ")
              .append("title=\"").append(Utils.escape(opt[1])).append(on ? " — active" : " — not set").append("\">")
              .append(opt[0]).append("</span>");
        }
        sb.append("</div>");
        return sb.toString();
    }

    /**
     * Builds the Vulnerability Check cell for the ChannelStart row: severity badges, database info and,
     * when there are findings, a link to the full list.
     * Zero findings is shown as an explicit "no known CVE" badge rather than an empty cell.
     * When no check result is available, a hint explains how to enable the check.
     */
    private static String buildCveCell(AppDataJson app) {
        // An empty section means there is no usable check result: the JSON is absent, blank or
        // fails to parse.
        String section = buildCveSection(app);
        if (!section.isEmpty()) {
            return section;
        }
        // Channel start without the check: not performed — tell the user how to enable it.
        String hint = ReportLabels.translate("<div class=\"cve-not-activated\">\n"
            + "  <strong>${lbl.vuln.cve.off}</strong>\n"
            + "  <div class=\"cve-hint\">${lbl.vuln.cve.enable}<br>"
            + "<code>&lt;parameter name=\"ats.cve.check\" value=\"true\"/&gt;</code></div>\n"
            + "</div>\n");
        // The hint also carries CVE_STYLE, so its classes and the column widths still apply when
        // no section was built.
        return hint + CVE_STYLE;
    }

    /**
     * Severity keys read from bySeverity, in the left-to-right order of their badges; keys not in
     * this list are ignored.
     */
    private static final List<String> SEVERITY_ORDER = List.of("CRITICAL", "HIGH", "MEDIUM", "LOW", "UNKNOWN");
    /**
     * Shared stylesheet for the channel, environment, option and vulnerability markup, emitted
     * inside each vulnerability cell. Its :has() rules pin the first and third columns only in
     * rows that contain the vulnerability header or the options cell.
     */
    private static final String CVE_STYLE = """
<style>
  .channel-cell { display: flex; flex-direction: column; gap: 8px; padding: 4px 0; }
  .channel-cell-name { display: inline-block; align-self: flex-start; padding: 3px 10px; border-radius: 4px;
                       background: #eef3fb; color: #1a4d8a; font-family: monospace; font-weight: 600; font-size: 13px;
                       word-break: break-all; /* long dotted names can wrap mid-word */
                       max-width: 100%; }
  /* Column widths on channel-start. Header and body are separate flex
     containers in the base template, so auto-sizing each cell to its own
     content creates misalignment between rows. We pin col 1 and col 3 to
     fixed widths so they stay visually aligned regardless of content
     (short vs long channel names, few vs many badges). Environment (col 2)
     takes the remaining space. */
  .data-header-main:has(.ats-vuln-header) > .data-header-multiple-cell-cell:nth-child(1),
  .data-body-main:has(.ats-options-cell) > .data-body-multiple-cell-cell:nth-child(1) {
    flex: 0 0 340px; width: 340px; min-width: 340px;
  }
  .data-header-main:has(.ats-vuln-header) > .data-header-multiple-cell-cell:nth-child(2),
  .data-body-main:has(.ats-options-cell) > .data-body-multiple-cell-cell:nth-child(2) {
    flex: 1 1 auto; width: auto; min-width: 0;
  }
  .data-header-main:has(.ats-vuln-header) > .data-header-multiple-cell-cell:nth-child(3),
  .data-body-main:has(.ats-options-cell) > .data-body-multiple-cell-cell:nth-child(3) {
    flex: 0 0 260px; width: 260px; min-width: 260px;
  }
  .env-cell { display: flex; flex-direction: column; gap: 6px; padding: 4px 0; min-width: 0; }
  .env-row { display: flex; align-items: center; gap: 4px; flex-wrap: nowrap; white-space: nowrap; }
  .env-label { font-weight: 500; color: #222; }
  .env-sub { color: #777; font-size: 11px; margin-left: 4px; white-space: normal; overflow-wrap: anywhere; min-width: 0; }
  .env-version { display: inline-block; margin-left: 6px; padding: 1px 8px; border-radius: 4px;
                 background: #eef3fb; color: #1a4d8a; font-family: monospace; font-size: 11px; font-weight: 600; }
  .ats-options-cell { display: flex; flex-wrap: wrap; gap: 4px; padding: 4px 0; align-items: flex-start; }
  .opt-badge { display: inline-block; padding: 2px 7px; border-radius: 9px; font-size: 10px; font-weight: 600;
               font-family: monospace; letter-spacing: 0.2px; user-select: none; cursor: help; }
  .opt-badge.opt-off { background: #e8e8e8; color: #999; }
  .opt-badge.opt-on { color: #fff; }
  .opt-badge.opt-net { background: #2563eb; }
  .opt-badge.opt-cookie { background: #d97706; }
  .opt-badge.opt-private { background: #7c3aed; }
  .opt-badge.opt-headless { background: #475569; }
  .opt-badge.opt-profile { background: #059669; }
  .opt-badge.opt-auth { background: #be123c; }
  .cve-report { font-size: 12px; }
  .cve-header { display: flex; flex-wrap: wrap; align-items: center; gap: 4px 6px; margin-bottom: 6px; }
  .cve-db-info { color: #888; font-size: 10px; width: 100%; margin-top: 2px; }
  .cve-badge { display: inline-block; padding: 1px 7px; border-radius: 9px; font-weight: 600; font-size: 10px; color: #fff; letter-spacing: 0.2px; }
  .cve-badge.cve-critical { background: #b1001a; }
  .cve-badge.cve-high { background: #d96c00; }
  .cve-badge.cve-medium { background: #c2a200; }
  .cve-badge.cve-low { background: #6c8e3f; }
  .cve-badge.cve-unknown { background: #7a7a7a; }
  .cve-badge.cve-none { background: #2a7a2a; }
  .cve-details { margin-top: 4px; border-left: 3px solid #ccc; padding-left: 6px; }
  .cve-details.cve-critical { border-left-color: #b1001a; }
  .cve-details.cve-high { border-left-color: #d96c00; }
  .cve-details.cve-medium { border-left-color: #c2a200; }
  .cve-details.cve-low { border-left-color: #6c8e3f; }
  .cve-details summary { cursor: pointer; font-weight: 600; padding: 2px 0; font-size: 11px; user-select: none; }
  .cve-details summary:hover { color: #1a4d8a; }
  .cve-list { list-style: none; margin: 4px 0 4px 0; padding-left: 0; max-height: 320px; overflow-y: auto; }
  .cve-list li { margin: 1px 0; padding: 3px 6px; background: #fafafa; border-radius: 4px; display: flex; align-items: baseline; gap: 6px; flex-wrap: wrap; font-size: 11px; }
  .cve-list a { font-family: monospace; font-weight: 600; color: #0645ad; text-decoration: none; white-space: nowrap; }
  .cve-list a:hover { text-decoration: underline; }
  .cve-cvss { min-width: 26px; text-align: right; color: #555; font-variant-numeric: tabular-nums; font-weight: 600; }
  .cve-pub { color: #888; font-size: 10px; white-space: nowrap; }
  .cve-desc { color: #333; flex: 1 1 100%; font-size: 10px; line-height: 1.3; padding-left: 2px; }
  .cve-truncated-hint { color: #888; font-weight: normal; font-size: 10px; margin-left: 4px; }
  .cve-list li.cve-more { background: transparent; color: #666; font-style: italic; text-align: center; padding: 4px; display: block; }
  .cve-list li.cve-more code { background: #eee; padding: 1px 4px; border-radius: 3px; font-size: 10px; font-style: normal; }
  .cve-not-activated { padding: 10px; color: #666; font-size: 12px; background: #f7f7f7; border: 1px dashed #ccc; border-radius: 4px; }
  .cve-not-activated strong { color: #555; }
  .cve-hint { margin-top: 6px; color: #888; font-size: 11px; line-height: 1.4; }
  .cve-hint code { background: #eee; padding: 1px 5px; border-radius: 3px; font-size: 10px; color: #333; }
  .cve-pointer { margin-top: 6px; font-size: 11px; }
  .cve-pointer a { color: #0645ad; text-decoration: none; font-weight: 500; }
  .cve-pointer a:hover { text-decoration: underline; }
</style>
""";

    private static String buildCveSection(AppDataJson app) {
        String raw = app.getCveCheckJson();
        if (raw == null || raw.isBlank()) {
            return "";
        }
        JsonObject cve;
        try {
            cve = JsonParser.parseString(raw).getAsJsonObject();
        } catch (Exception e) {
            return "";
        }

        // Missing fields fall back to zero or an empty string, so a partial result still renders.
        int findingsCount = cve.has("findingsCount") ? cve.get("findingsCount").getAsInt() : 0;
        String dbGen = cve.has("dbGeneratedAt") ? cve.get("dbGeneratedAt").getAsString() : "";
        int dbEntries = cve.has("dbEntriesCount") ? cve.get("dbEntriesCount").getAsInt() : 0;
        String product  = cve.has("product")  ? cve.get("product").getAsString()  : "";
        String version  = cve.has("version")  ? cve.get("version").getAsString()  : "";

        StringBuilder badges = new StringBuilder();
        JsonObject bySev = cve.has("bySeverity") ? cve.getAsJsonObject("bySeverity") : new JsonObject();
        // For example, bySeverity {"LOW":1,"HIGH":2} gives the badge "2 HIGH" and then "1 LOW";
        // zero counts are skipped.
        for (String sev : SEVERITY_ORDER) {
            int n = bySev.has(sev) ? bySev.get(sev).getAsInt() : 0;
            if (n == 0) continue;
            badges.append("<span class=\"cve-badge cve-").append(sev.toLowerCase()).append("\">")
                  .append(n).append(' ').append(sev).append("</span> ");
        }
        // When no severity has a count, an explicit none badge fills the header instead of leaving
        // it empty.
        if (badges.length() == 0) {
            badges.append("<span class=\"cve-badge cve-none\">" + ReportLabels.get("vuln.cve.none") + "</span>");
        }

        StringBuilder out = new StringBuilder();
        out.append("<div class=\"cve-report\">");
        out.append(CVE_STYLE);
        out.append("<div class=\"cve-header\">").append(badges).append("</div>");
        // The plural follows the count, so 1 gives "1 match" and 3 gives "3 matches". Only the
        // first ten characters of the database timestamp are shown, or all of it if it is shorter.
        out.append("<div class=\"cve-db-info\">")
           .append(findingsCount).append(" match").append(findingsCount == 1 ? "" : "es")
           .append(" &middot; DB ").append(Utils.escape(dbGen.substring(0, Math.min(10, dbGen.length()))))
           .append(" (").append(dbEntries).append(" entries)").append("</div>");

        // The link appears only when there are findings. Its anchor joins the lowercased product
        // and the version, so product "App" with version "2.1" gives sys-sec-app-2.1.
        if (findingsCount > 0) {
            String anchorId = "sys-sec-" + product.toLowerCase(Locale.ROOT) + "-" + version;
            // Fallback href when the data-ats-sys-sec attribute is not handled by a script.
            String fallbackHref = "../ats-overview.html#" + anchorId;
            // The same anchor id is used in the href to the overview page and in the
            // data-ats-sys-sec attribute.
            out.append("<div class=\"cve-pointer\">")
               .append("<a class=\"cve-pointer-link\" href=\"").append(Utils.escape(fallbackHref))
               .append("\" data-ats-sys-sec=\"").append(Utils.escape(anchorId)).append("\">")
               .append("See full list &rarr;</a>")
               .append("</div>");
        }

        out.append("</div>");
        return out.toString();
    }

    /**
     * Builds a string representing a switch channel action.
     *
     * @param action the switch action.
     *
     * @return the switch channel action.
     */
    private CharSequence buildSwitchChannelString(Action action) {
        // The constructor calls this only when the action has a channel. That channel's name is
        // the one being left, the action value is the one switched to, and both are escaped.
        return SWITCH_CHANNEL_HTML_TEMPLATE
            .replace("${oldChannel}", Utils.escape(action.getChannel().getName()))
            .replace("${newChannel}", Utils.escape(action.getValue()))
            .replace("${operator}", OperatorsWithIcons.getIconForOperator("ARROW"));
    }
}

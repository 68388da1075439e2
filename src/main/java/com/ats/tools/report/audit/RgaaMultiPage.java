package com.ats.tools.report.audit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * RGAA criteria 11.3.2, 12.1.1, 12.2.1, 12.4.x, 12.5.x and 12.7.2 — the ones
 * seen along the crawled pages. They are grounded on the whole collected site:
 * consistent identification (11.3.2), navigation systems (12.1.1), navigation
 * menus (12.2.1), site map (12.4.1/2/3), search engine (12.5.1/2/3) and skip
 * links (12.7.2). With fewer than two pages, no verdict is given.
 */
final class RgaaMultiPage {

    /**
     * Tolerance for each of the first two box coordinates. For example, boxes starting at [100,
     * 40] and [112, 56] differ by 12 and 16 and count as the same place, but [100, 40] and [117,
     * 40] do not.
     */
    private final static int SAME_PLACE = 16;

    /**
     * Only static helpers, so no instances.
     */
    private RgaaMultiPage() {
    }

    /**
     * The verdicts of the multi-page tests, by criterion number.
     * @param pages the facts of every page, by URL
     * @return the verdict for each multi-page criterion, empty with fewer than
     *         two pages
     */
    static Map<String, RgaaSample.Verdict> evaluate(Map<String, JsonObject> pages) {
        // Insertion order makes the keys come out as 12.1.1, 12.2.1, 11.3.2 (when decided),
        // 12.4.x, 12.5.x and then 12.7.2.
        Map<String, RgaaSample.Verdict> out = new LinkedHashMap<String, RgaaSample.Verdict>();
        if (pages.size() < 2) {
            return out;
        }
        // Counted through with(), so a fact that is present but is not a JSON object, such as
        // null, does not count.
        int withNav = count(pages, "navigation");
        int withSearch = count(pages, "search");
        int withSitemap = count(pages, "sitemap");

        // 12.1.1 — at least two mechanisms of the three allowing site navigation
        int systems = 0;
        List<String> found = new ArrayList<String>();
        // The menu counts only when at least half the pages have one: 3 of 6 gives 6 >= 6 and
        // counts, 2 of 5 gives 4 >= 5 and does not. Search and site map need just one page.
        if (withNav * 2 >= pages.size()) {
            systems++;
            found.add("menu");
        }
        if (withSearch > 0) {
            systems++;
            found.add("search engine");
        }
        if (withSitemap > 0) {
            systems++;
            found.add("site map");
        }
        out.put("12.1.1", systems >= 2
                ? verdict(RgaaSample.Result.C, "two navigation systems at least: " + String.join(", ", found))
                : verdict(RgaaSample.Result.NC, "fewer than two navigation systems among menu, search engine and site map"
                + (found.isEmpty() ? "" : " (found: " + String.join(", ", found) + ")")));

        // 12.2.1 — same place and same order of the menus, from page to page
        List<Map.Entry<String, JsonObject>> navs = with(pages, "navigation");
        if (navs.isEmpty()) {
            out.put("12.2.1", verdict(RgaaSample.Result.NA, "no navigation menu on the pages"));
        } else if (navs.size() < 2) {
            // A menu on one page cannot be compared with another, so the criterion is left open
            // for a manual check instead of being decided automatically.
            out.put("12.2.1", new RgaaSample.Verdict(RgaaSample.Result.OPEN, RgaaSample.Source.TODO, false,
                    "a navigation menu on a single page", List.of()));
        } else {
            List<String> moved = new ArrayList<String>();
            List<String> reordered = new ArrayList<String>();
            // The first menu page is the reference, and each other page is compared only with it,
            // never with its neighbours.
            JsonObject first = navs.get(0).getValue().getAsJsonObject("navigation");
            for (Map.Entry<String, JsonObject> e : navs.subList(1, navs.size())) {
                JsonObject n = e.getValue().getAsJsonObject("navigation");
                if (!samePlace(first, n)) {
                    moved.add(e.getKey());
                }
                // sameOrder ignores links that appear on only one side, so an added or dropped
                // link does not by itself fail the criterion.
                if (!sameOrder(texts(first), texts(n))) {
                    reordered.add(e.getKey());
                }
            }
            // Both problems can appear in one message, and pagesOf merges the two page lists
            // without duplicates, moved pages first.
            out.put("12.2.1", moved.isEmpty() && reordered.isEmpty()
                    ? verdict(RgaaSample.Result.C, "the navigation menu keeps its place and its order on " + navs.size() + " pages")
                    : verdict(RgaaSample.Result.NC,
                    (moved.isEmpty() ? "" : "menu at another place on " + moved.size() + " page(s) ")
                    + (reordered.isEmpty() ? "" : "menu links in another order on " + reordered.size() + " page(s)"),
                    pagesOf(moved, reordered)));
        }

        // 11.3.2 — fields of the same function identified the same way
        Map<String, String> firstLabel = new LinkedHashMap<String, String>();
        Map<String, String> firstPage = new LinkedHashMap<String, String>();
        List<String> relabelled = new ArrayList<String>();
        int repeated = 0;
        for (Map.Entry<String, JsonObject> e : pages.entrySet()) {
            // Pages without a "fields" array add nothing to this criterion.
            if (!e.getValue().has("fields") || !e.getValue().get("fields").isJsonArray()) {
                continue;
            }
            for (JsonElement f : e.getValue().getAsJsonArray("fields")) {
                // Each field element is read as an object with string members "f" and "l".
                String function = f.getAsJsonObject().get("f").getAsString();
                String label = f.getAsJsonObject().get("l").getAsString();
                // putIfAbsent returns the label already stored, so the first label seen for a
                // function wins and every later one is compared with it. For example, "E-mail" on
                // page A and then "Mail" on page B marks B as relabelled.
                String known = firstLabel.putIfAbsent(function, label);
                if (known == null) {
                    firstPage.put(function, e.getKey());
                    continue;
                }
                // Counts every later sighting, including a repeat on the same page.
                repeated++;
                // A page is listed once even when several of its fields are relabelled.
                if (!known.equals(label) && !relabelled.contains(e.getKey())) {
                    relabelled.add(e.getKey());
                }
            }
        }
        // When no function appears twice, no 11.3.2 entry is produced at all.
        if (!relabelled.isEmpty()) {
            out.put("11.3.2", verdict(RgaaSample.Result.NC,
                    "fields of the same function labelled differently on " + relabelled.size() + " page(s)", relabelled));
        } else if (repeated > 0) {
            out.put("11.3.2", verdict(RgaaSample.Result.C,
                    repeated + " field(s) found again on other pages with the same label"));
        }

        // 12.4.x site map, 12.5.x search engine
        sameWay(out, pages, "sitemap", "12.4.1", "12.4.2", "12.4.3", "site map link");
        sameWay(out, pages, "search", "12.5.1", "12.5.2", "12.5.3", "search engine");

        // 12.7.2 — skip link at the same place and order, visible on focus and working
        List<Map.Entry<String, JsonObject>> skips = with(pages, "skipLink");
        if (skips.isEmpty()) {
            out.put("12.7.2", verdict(RgaaSample.Result.NA, "no skip link on the pages"));
        } else if (skips.size() < pages.size()) {
            out.put("12.7.2", verdict(RgaaSample.Result.NC, "a skip link on " + skips.size() + " page(s) out of " + pages.size()));
        } else {
            JsonObject first = skips.get(0).getValue().getAsJsonObject("skipLink");
            List<String> differ = new ArrayList<String>();
            for (Map.Entry<String, JsonObject> e : skips.subList(1, skips.size())) {
                JsonObject s = e.getValue().getAsJsonObject("skipLink");
                // Unlike the tolerance of 2 in sameWay, any rank difference fails here. A missing
                // order reads as -1, so a page with an order and a page without one differ.
                if (!samePlace(first, s) || rank(first) != rank(s)) {
                    differ.add(e.getKey());
                }
            }
            List<String> hidden = new ArrayList<String>();
            List<String> broken = new ArrayList<String>();
            boolean measured = true;
            boolean tried = true;
            // This pass includes the reference page, which the place loop above skipped.
            for (Map.Entry<String, JsonObject> e : skips) {
                JsonObject s = e.getValue().getAsJsonObject("skipLink");
                // a missing fact only means it was not measured, not a failure
                if (!s.has("visibleOnFocus")) {
                    measured = false;
                } else if (!s.get("visibleOnFocus").getAsBoolean()) {
                    hidden.add(e.getKey());
                }
                if (!s.has("works")) {
                    tried = false;
                } else if (!s.get("works").getAsBoolean()) {
                    broken.add(e.getKey());
                }
            }
            // place and order first, visibility next, function last
            if (!differ.isEmpty()) {
                // Only the pages of the first failing group are reported; later groups are not
                // mentioned.
                out.put("12.7.2", verdict(RgaaSample.Result.NC,
                        "the skip link changes place or order on " + differ.size() + " page(s)", differ));
            } else if (!hidden.isEmpty()) {
                out.put("12.7.2", verdict(RgaaSample.Result.NC,
                        "the skip link stays invisible when it receives the focus on " + hidden.size() + " page(s)", hidden));
            } else if (!broken.isEmpty()) {
                out.put("12.7.2", verdict(RgaaSample.Result.NC,
                        "the skip link does not reach its target on " + broken.size() + " page(s)", broken));
            } else if (measured && tried) {
                // visibility on focus and function both proven
                out.put("12.7.2", verdict(RgaaSample.Result.C,
                        "same place and order on every page, visible on focus and working"));
            } else if (measured) {
                // function not tried: left to a human check
                out.put("12.7.2", new RgaaSample.Verdict(RgaaSample.Result.OPEN, RgaaSample.Source.TODO, false,
                        "same place and order, visible on focus: its function to check (activate it with Enter)", List.of()));
            } else {
                // Reached when visibility on focus was not recorded on at least one page, whether
                // or not the function was tried.
                out.put("12.7.2", new RgaaSample.Verdict(RgaaSample.Result.OPEN, RgaaSample.Source.TODO, false,
                        "same place and order on every page: visibility on focus (deep profile) and function to check", List.of()));
            }
        }
        return out;
    }

    /* Verdict trio for a mechanism reached through links of the page: present
     on every page, same place, same order in the source. */
    private static void sameWay(Map<String, RgaaSample.Verdict> out, Map<String, JsonObject> pages,
                                String fact, String t1, String t2, String t3, String what) {
        // Holds only the pages where the fact is a JSON object. The missing list below takes the
        // pages where it is absent or null, so a fact of any other type falls into neither list.
        List<Map.Entry<String, JsonObject>> list = with(pages, fact);
        if (list.isEmpty()) {
            // With no page carrying the mechanism, all three criteria are NA.
            for (String t : new String[]{t1, t2, t3}) {
                out.put(t, verdict(RgaaSample.Result.NA, "no " + what + " on the pages"));
            }
            return;
        }
        List<String> missing = new ArrayList<String>();
        pages.forEach((url, f) -> {
            if (!f.has(fact) || f.get(fact).isJsonNull()) {
                missing.add(url);
            }
        });
        out.put(t1, missing.isEmpty()
                ? verdict(RgaaSample.Result.C, what + " reachable from every page")
                : verdict(RgaaSample.Result.NC, what + " missing on " + missing.size() + " page(s)", missing));
        // The reference is the first page in the list, and place and order are compared with it
        // alone.
        JsonObject first = list.get(0).getValue().getAsJsonObject(fact);
        List<String> moved = new ArrayList<String>();
        List<String> reordered = new ArrayList<String>();
        for (Map.Entry<String, JsonObject> e : list.subList(1, list.size())) {
            JsonObject o = e.getValue().getAsJsonObject(fact);
            if (!samePlace(first, o)) {
                moved.add(e.getKey());
            }
            // Ranks may drift by up to two: 3 and 5 pass, 3 and 6 fail. A missing order is -1.
            if (Math.abs(rank(first) - rank(o)) > 2) {
                reordered.add(e.getKey());
            }
        }
        out.put(t2, moved.isEmpty()
                ? verdict(RgaaSample.Result.C, what + " at the same place")
                : verdict(RgaaSample.Result.NC, what + " at another place on " + moved.size() + " page(s)", moved));
        out.put(t3, reordered.isEmpty()
                ? verdict(RgaaSample.Result.C, what + " in the same order in the source")
                : verdict(RgaaSample.Result.NC, what + " in another order on " + reordered.size() + " page(s)", reordered));
    }

    private static RgaaSample.Verdict verdict(RgaaSample.Result r, String message) {
        return verdict(r, message, List.of());
    }

    private static RgaaSample.Verdict verdict(RgaaSample.Result r, String message, List<String> pages) {
        // The boolean argument is true for every result except NA. The page list keeps its first
        // five entries, so a message saying 8 page(s) shows five URLs.
        return new RgaaSample.Verdict(r, RgaaSample.Source.AUTO, r != RgaaSample.Result.NA, message,
                pages.size() > 5 ? pages.subList(0, 5) : pages);
    }

    private static List<String> pagesOf(List<String> a, List<String> b) {
        List<String> all = new ArrayList<String>(a);
        // Keeps a in its order and appends only the entries of b not already present.
        b.stream().filter(x -> !all.contains(x)).forEach(all::add);
        return all;
    }

    private static int count(Map<String, JsonObject> pages, String fact) {
        return with(pages, fact).size();
    }

    private static List<Map.Entry<String, JsonObject>> with(Map<String, JsonObject> pages, String fact) {
        List<Map.Entry<String, JsonObject>> list = new ArrayList<Map.Entry<String, JsonObject>>();
        pages.entrySet().forEach(e -> {
            // A fact that exists but is not a JSON object is left out. The list follows the map's
            // iteration order.
            if (e.getValue().has(fact) && e.getValue().get(fact).isJsonObject()) {
                list.add(e);
            }
        });
        return list;
    }

    /* "Same place": a missing box counts as the same place. */
    private static boolean samePlace(JsonObject a, JsonObject b) {
        JsonArray x = a.has("box") ? a.getAsJsonArray("box") : null;
        JsonArray y = b.has("box") ? b.getAsJsonArray("box") : null;
        // Only the first two entries of each box are compared, and an absent or shorter box never
        // counts as moved.
        if (x == null || y == null || x.size() < 2 || y.size() < 2) {
            return true;
        }
        return Math.abs(x.get(0).getAsInt() - y.get(0).getAsInt()) <= SAME_PLACE
                && Math.abs(x.get(1).getAsInt() - y.get(1).getAsInt()) <= SAME_PLACE;
    }

    private static int rank(JsonObject o) {
        // -1 stands for a missing order, so two facts without an order rank the same.
        return o.has("order") ? o.get("order").getAsInt() : -1;
    }

    private static List<String> texts(JsonObject nav) {
        List<String> l = new ArrayList<String>();
        if (nav.has("links")) {
            for (JsonElement e : nav.getAsJsonArray("links")) {
                // Each links entry is read as a string.
                l.add(e.getAsString());
            }
        }
        return l;
    }

    /* Same relative order of the links present on both sides. */
    private static boolean sameOrder(List<String> a, List<String> b) {
        // Both lists keep their own order after filtering. For example, a = [Home, News, Shop] and
        // b = [Shop, Home, Contact] give common = [Home, Shop] and inB = [Shop, Home], which
        // differ. retainAll keeps repeated entries, so their counts must match too.
        List<String> common = new ArrayList<String>(a);
        common.retainAll(b);
        List<String> inB = new ArrayList<String>(b);
        inB.retainAll(a);
        return common.equals(inB);
    }

}

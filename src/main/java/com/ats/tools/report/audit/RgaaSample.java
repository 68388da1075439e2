package com.ats.tools.report.audit;

import com.ats.tools.rgaa.RgaaCategory;
import com.ats.tools.rgaa.RgaaEngine;
import com.ats.tools.rgaa.RgaaReference;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The RGAA conformance of the sampled pages: the tests evaluated on each page, the criterion
 * statuses they roll up to, and the figures the report displays.
 *
 * <p>A page carries tests, not criteria: one criterion may rest on several tests, and a criterion
 * status is derived from the verdicts of its tests.
 */
public final class RgaaSample
{
    /**
     * The outcome of a test, of a criterion on a page, or of a criterion on a site.
     *
     * <p>C and NC are concluded conformity and non conformity, NA a concluded not applicability, and
     * OPEN a verdict still left to establish.
     */
    public enum Result
    {
        OPEN, NA, C, NC
    }

    /** Where a verdict comes from. */
    public enum Source
    {
        AUTO, MEASURED, AI_DOUBLE, AI_SINGLE, ARBITRATE, HUMAN, TODO
    }

    /** How firmly a verdict is established, strongest first. NONE grades verdicts nothing concluded. */
    public enum Confidence
    {
        ESTABLISHED, HIGH, MEDIUM, REVIEW, NONE
    }

    /**
     * One test's outcome. {@code heuristic} marks a verdict that is left for review before it counts
     * as established.
     */
    public record Verdict(Result result, Source source, boolean heuristic, String message,
            List<String> selectors)
    {
        /** Whether this verdict's category counts as concluded. */
        public boolean concluded()
        {
            return category(false).concluded();
        }

        /** The reading of this verdict as a category, in this report's vocabulary. */
        public RgaaCategory.Classification category(boolean human)
        {
            // OPEN is passed as "O" and every other result by its constant name; renaming a Result
            // or Source constant changes what the classifier receives.
            return RgaaCategory.classify(
                    result == Result.OPEN ? "O" : result.name(), source.name(),
                    heuristic, human);
        }

        /**
         * An OPEN verdict carries no grade, a heuristic or arbitrated one waits for review, and
         * otherwise the grade follows the source.
         */
        public Confidence confidence()
        {
            // Checked first so an OPEN verdict never reaches the source switch, whatever its
            // source.
            if (result == Result.OPEN) return Confidence.NONE;
            // Heuristic wins over source: a heuristic HUMAN or AUTO verdict still grades REVIEW,
            // so the ARBITRATE arm below is never reached.
            if (heuristic || source == Source.ARBITRATE) return Confidence.REVIEW;
            return switch (source)
            {
                case AUTO, MEASURED, HUMAN -> Confidence.ESTABLISHED;
                case AI_DOUBLE -> Confidence.HIGH;
                case AI_SINGLE -> Confidence.MEDIUM;
                case ARBITRATE -> Confidence.REVIEW;
                default -> Confidence.NONE;
            };
        }

        /**
         * The stronger of two verdicts: the higher result wins (NC over C over NA over OPEN), then
         * the firmer confidence.
         */
        Verdict strongest(Verdict other)
        {
            if (other == null) return this;
            // Result order is the enum declaration order OPEN, NA, C, NC, so reordering the
            // constants changes which verdict wins.
            if (other.result.ordinal() != result.ordinal())
                return other.result.ordinal() > result.ordinal() ? other : this;
            // With the same result, the lower confidence ordinal (firmer grade) wins; on a tie
            // this verdict is kept, so the first recorded stays.
            return other.confidence().ordinal() < confidence().ordinal() ? other : this;
        }
    }

    /** Everything recorded on one page. */
    static final class Page
    {
        final String url;
        /** test id to verdict, the strongest one when a test was recorded twice. */
        final Map<String, Verdict> tests = new TreeMap<>(RgaaSample::byNumber);
        final Set<String> fingerprints = new TreeSet<>();
        final Set<String> kinds = new TreeSet<>();
        int documents;
        /** The measured facts the multi-page tests compare across pages, last snapshot wins. */
        JsonObject facts;

        Page(String url)
        {
            this.url = url;
        }

        void put(String test, Verdict v)
        {
            // The merge keeps one verdict per test id: recording a test twice keeps the stronger
            // of the two, never both.
            tests.merge(test, v, Verdict::strongest);
        }
    }

    /** A criterion's status on a site, with the pages behind a NC and the pages left OPEN. */
    public record CriterionStatus(String criterion, Result result, Confidence confidence,
            List<String> pagesNonConform, List<String> pagesOpen)
    {
    }

    /**
     * The figures displayed for one site. {@code concludedRate} is the conform criteria over the
     * concluded ones, null when nothing concluded; {@code minimum} and {@code maximum} bracket it
     * with the OPEN criteria read as not conform and as conform; {@code averageRate} averages the
     * per-page rate of the conform criteria over the concluded ones, null when no page concluded a
     * criterion.
     *
     * <p>{@code concludedBy} counts the concluded criteria by {@link Confidence}, {@code testsBy}
     * counts the tests by how their verdict was reached, and {@code pageKinds} names the page kinds
     * the sampled pages covered.
     */
    public record RgaaResult(int conform, int nonConform, int notApplicable, int open,
            int outOfScope, Integer concludedRate, Integer minimum, Integer maximum,
            Integer averageRate, int pages, int states, Map<String, Integer> byLevel,
            List<String> nonConformCriteria, List<String> openCriteria,
            Map<Confidence, Integer> concludedBy, Map<String, Integer> testsBy,
            Set<String> pageKinds, int documents)
    {
        public int applicable()
        {
            return conform + nonConform + open;
        }

        public int concluded()
        {
            return conform + nonConform;
        }
    }

    /** The page kinds a sample is meant to cover. */
    public static final List<String> SAMPLE_KINDS = List.of("home", "contact", "legal",
            "accessibility", "sitemap", "help", "authentication", "search");

    private final Map<String, Page> pages = new TreeMap<>();

    /** Reads one page's result line and folds its tests and facts. */
    void add(String url, JsonObject rgaa)
    {
        // Pages are keyed by the normalised page URL, so two lines for the same page fold into one
        // Page.
        Page page = pages.computeIfAbsent(AuditScores.pageOf(url), Page::new);
        if (rgaa.has("tests"))
            for (JsonElement e : rgaa.getAsJsonArray("tests"))
            {
                RgaaEngine.TestResult t = RgaaEngine.TestResult.fromJson(e.getAsJsonObject());
                RgaaReference.Test test = RgaaReference.get().test(t.test());
                // A test id absent from the reference is dropped, so unknown tests never count in
                // any figure.
                if (test == null) continue;
                page.put(t.test(), verdictOf(t, test, sourceOf(e.getAsJsonObject(), test)));
            }
        if (rgaa.has("facts") && rgaa.get("facts").isJsonObject())
        {
            JsonObject facts = rgaa.getAsJsonObject("facts");
            if (facts.has("fingerprint")) page.fingerprints.add(facts.get("fingerprint").getAsString());
            if (facts.has("pageKinds") && facts.get("pageKinds").isJsonArray())
                facts.getAsJsonArray("pageKinds").forEach(k -> page.kinds.add(k.getAsString()));
            if (facts.has("documents"))
                page.documents = Math.max(page.documents, facts.get("documents").getAsInt());
            // The measured facts the multi-page tests work from, kept as the page recorded them.
            if (facts.has("navigation") || facts.has("search") || facts.has("sitemap")
                    || facts.has("skipLink") || facts.has("fields")) page.facts = facts;
        }
    }

    /** The source recorded on the line, AUTO when missing or unknown. */
    private static Source sourceOf(JsonObject o, RgaaReference.Test test)
    {
        if (o.has("src")) try
        {
            // valueOf is case sensitive, so "auto" falls back to AUTO like any unknown value.
            return Source.valueOf(o.get("src").getAsString());
        }
        catch (IllegalArgumentException e)
        {
            // unknown source: fall back to AUTO
        }
        return Source.AUTO;
    }

    /**
     * Grades one result line against its reference entry. A heuristic not applicable is left open
     * for confirmation.
     */
    private static Verdict verdictOf(RgaaEngine.TestResult t, RgaaReference.Test test, Source source)
    {
        Result result = switch (t.result())
        {
            case C -> Result.C;
            case NC -> Result.NC;
            case NA -> Result.NA;
            default -> Result.OPEN;
        };
        String message = t.message();
        // A heuristic NA becomes OPEN so that a not applicable guess never counts as concluded.
        if (result == Result.NA && t.heuristic())
        {
            result = Result.OPEN;
            message = "not applicable to confirm: " + message;
        }
        // an open verdict keeps ARBITRATE, any other open verdict is still to do
        Source s = result == Result.OPEN ? (source == Source.ARBITRATE ? Source.ARBITRATE : Source.TODO)
                : source;
        // an automatic conformity the reference asks to confirm stays under review
        boolean label = (t.heuristic() || (result == Result.C && s == Source.AUTO && test != null
                && test.confirmC()))
                && result != Result.OPEN;
        return new Verdict(result, s, label, message, t.selectors());
    }

    /**
     * Folds the results recorded before the engine: every test in scope of the profiles and the
     * tested {@code level} starts as not evaluated, and each failed legacy rule marks the first test
     * of its criterion as a heuristic non conformity.
     */
    void addLegacy(String url, JsonArray details, Collection<String> profiles, String level)
    {
        Page page = pages.computeIfAbsent(AuditScores.pageOf(url), Page::new);
        // Every in-scope test is seeded OPEN first; a later NC for the same test outranks it in
        // put, since NC has the higher result.
        for (RgaaReference.Test t : RgaaEngine.scope(RgaaEngine.themesOf(profiles), level))
            page.put(t.id(), new Verdict(Result.OPEN, Source.TODO, false,
                    "not evaluated (results recorded before the RGAA 4.1 engine)", List.of()));
        for (JsonElement e : details)
        {
            // At most 5 fields; the message in field 2 keeps any tabs past the fifth split.
            String[] parts = e.getAsString().split("\t", 5);
            // Only lines tagged "RGAA!" with at least an id field count; anything else is ignored.
            if (parts.length < 2 || !parts[0].startsWith("RGAA!")) continue;
            RgaaChecks.Meta meta = RgaaChecks.of(parts[1]);
            if (meta == null) continue;
            RgaaReference.Criterion c = RgaaReference.get().criterion(meta.rgaa());
            if (c != null && !c.tests().isEmpty())
                page.put(c.tests().get(0).id(),
                        new Verdict(Result.NC, Source.AUTO, true, parts.length > 2 ? parts[2] : "",
                                List.of()));
        }
    }

    boolean isEmpty()
    {
        return pages.isEmpty();
    }

    /**
     * Counts the automatic verdicts on the host's pages, as two figures: those categorised as
     * validated, and the rest.
     */
    public int[] certain(String host)
    {
        int validated = 0, established = 0;
        for (Page p : pagesOf(host)) for (Verdict v : p.tests.values())
        {
            RgaaCategory.Classification k = v.category(false);
            // Verdicts not classed as automatic count in neither figure, so the two need not add
            // up to the test count.
            if (!k.automatic()) continue;
            if (k.category() == RgaaCategory.Category.VALIDATED) validated++;
            else established++;
        }
        // Index 0 holds the validated count and index 1 the rest.
        return new int[] { validated, established };
    }

    /** The hosts of the recorded pages, sorted. */
    public Collection<String> hostNames()
    {
        return hosts();
    }

    Collection<String> hosts()
    {
        TreeSet<String> hosts = new TreeSet<>();
        pages.keySet().forEach(p -> hosts.add(AuditScores.hostOf(p)));
        return hosts;
    }

    /**
     * Folds several samples page by page. A page's facts come from the last sample that recorded
     * them.
     */
    static RgaaSample merge(Collection<RgaaSample> samples)
    {
        RgaaSample all = new RgaaSample();
        for (RgaaSample s : samples) s.pages.forEach((url, page) ->
        {
            Page into = all.pages.computeIfAbsent(url, Page::new);
            page.tests.forEach(into::put);
            into.fingerprints.addAll(page.fingerprints);
            into.kinds.addAll(page.kinds);
            into.documents = Math.max(into.documents, page.documents);
            if (page.facts != null) into.facts = page.facts;
        });
        return all;
    }

    public List<String> pageUrls(String host)
    {
        return pagesOf(host).stream().map(p -> p.url).toList();
    }

    private List<Page> pagesOf(String host)
    {
        List<Page> list = new ArrayList<>();
        for (Page p : pages.values())
        {
            // A null host selects every page of every host.
            if (host != null && !host.equals(AuditScores.hostOf(p.url))) continue;
            list.add(p);
        }
        return list;
    }

    /**
     * The state of one criterion on one page, over all its tests: the firmest concluded non
     * conformity if there is one; once every test of the criterion concluded, NA when all are NA
     * and otherwise the firmest conformity; OPEN in any other case.
     *
     * @return null when none of the criterion's tests was evaluated on the page
     */
    private static Verdict criterionOnPage(Page page, RgaaReference.Criterion c)
    {
        List<Verdict> verdicts = new ArrayList<>();
        for (RgaaReference.Test t : c.tests())
        {
            Verdict v = page.tests.get(t.id());
            if (v != null) verdicts.add(v);
        }
        // Null, not OPEN, lets callers tell a criterion never exercised on the page from one still
        // open.
        if (verdicts.isEmpty()) return null;
        Verdict nc = verdicts.stream()
                .filter(v -> v.result() == Result.NC && v.concluded())
                .min(Comparator.comparing(Verdict::confidence))
                .orElse(null);
        if (nc != null) return nc;
        // Every test of the criterion must be present and concluded; one missing or open test
        // leaves the criterion OPEN.
        if (verdicts.size() >= c.tests().size() && verdicts.stream().noneMatch(v -> !v.concluded()))
        {
            // every test of the criterion concluded and none failed
            if (verdicts.stream().allMatch(v -> v.result() == Result.NA))
                return verdicts.get(0);
            return verdicts.stream()
                    .filter(v -> v.result() == Result.C)
                    .max(Comparator.comparing(Verdict::confidence))
                    .orElse(verdicts.get(0));
        }
        return new Verdict(Result.OPEN, Source.TODO, false, "", List.of());
    }

    /**
     * The conformance state of every criterion some page exercised on the site: a not conform on
     * any page rules the site's, then a conform, then an OPEN, then a not applicable.
     */
    public Map<String, CriterionStatus> criteria(String host)
    {
        Map<String, CriterionStatus> out = new LinkedHashMap<>();
        // The order of the output follows the reference's criteria, hence the LinkedHashMap.
        List<Page> list = pagesOf(host);
        for (RgaaReference.Criterion c : RgaaReference.get().criteria())
        {
            Result result = null;
            Confidence confidence = Confidence.NONE;
            List<String> nc = new ArrayList<>();
            List<String> open = new ArrayList<>();
            // a conformity takes the weakest confidence among the pages, a non conformity the
            // strongest
            boolean anyC = false, anyNa = false;
            // Both start at the opposite end of the scale so the first page's grade always
            // replaces them.
            Confidence weakestC = Confidence.ESTABLISHED, strongestNc = Confidence.NONE;
            for (Page p : list)
            {
                Verdict v = criterionOnPage(p, c);
                if (v == null) continue;
                switch (v.result())
                {
                    case OPEN -> open.add(p.url);
                    case NC ->
                    {
                        nc.add(p.url);
                        // A lower ordinal is firmer, so NC keeps the firmest grade found on any
                        // page.
                        if (v.confidence().ordinal() < strongestNc.ordinal()) strongestNc = v.confidence();
                    }
                    case C ->
                    {
                        anyC = true;
                        // A higher ordinal is weaker, so C keeps the weakest grade, e.g.
                        // ESTABLISHED on one page and MEDIUM on another gives MEDIUM.
                        if (v.confidence().ordinal() > weakestC.ordinal()) weakestC = v.confidence();
                    }
                    case NA -> anyNa = true;
                }
            }
            if (!nc.isEmpty())
            {
                // a not conform on one page is not dismissed by another page passing it
                result = Result.NC;
                confidence = strongestNc;
            }
            else if (anyC) { result = Result.C; confidence = weakestC; }
            else if (!open.isEmpty()) result = Result.OPEN;
            else if (anyNa) { result = Result.NA; confidence = Confidence.ESTABLISHED; }
            if (result != null)
                out.put(c.id(), new CriterionStatus(c.id(), result, confidence, nc, open));
        }
        // criteria with tests evaluated once over the whole site: re-read from the site-wide verdicts
        Map<String, Verdict> site = multiPage(host);
        if (!site.isEmpty())
        {
            Map<String, Verdict> tests = tests(host);
            for (RgaaReference.Criterion c : RgaaReference.get().criteria())
            {
                // Only criteria already found on some page and with at least one site-wide test
                // are re-read; the rest keep their per-page status.
                if (!out.containsKey(c.id()) || c.tests().stream().noneMatch(t -> site.containsKey(t.id())))
                    continue;
                CriterionStatus before = out.get(c.id());
                // Reads the pooled verdicts from tests(host), in which site-wide verdicts have
                // already replaced the per-page ones.
                List<Verdict> vs = c.tests().stream().map(t -> tests.get(t.id()))
                        .filter(Objects::nonNull).toList();
                Verdict worstNc = vs.stream()
                        .filter(v -> v.result() == Result.NC && v.concluded())
                        .min(Comparator.comparing(Verdict::confidence)).orElse(null);
                Result result;
                Confidence confidence = Confidence.NONE;
                if (worstNc != null)
                {
                    result = Result.NC;
                    confidence = worstNc.confidence();
                }
                else if (vs.size() < c.tests().size() || vs.stream().anyMatch(v -> !v.concluded()))
                    result = Result.OPEN;
                else if (vs.stream().anyMatch(v -> v.result() == Result.C))
                {
                    result = Result.C;
                    confidence = vs.stream().filter(v -> v.result() == Result.C)
                            .map(Verdict::confidence).max(Comparator.naturalOrder())
                            .orElse(Confidence.REVIEW);
                }
                else result = Result.NA;
                out.put(c.id(), new CriterionStatus(c.id(), result, confidence,
                        before.pagesNonConform(),
                        result == Result.OPEN ? before.pagesOpen() : List.of()));
            }
        }
        return out;
    }

    /**
     * The verdict of every test evaluated on the site, across all its pages.
     */
    public Map<String, Verdict> tests(String host)
    {
        Map<String, Verdict> out = new TreeMap<>(RgaaSample::byNumber);
        for (Page p : pagesOf(host)) p.tests.forEach((id, v) -> out.merge(id, v,
                RgaaSample::overPages));
        // A site-wide verdict replaces a test's pooled verdict only when some page recorded that
        // test; it never adds a test by itself.
        multiPage(host).forEach((id, v) -> out.computeIfPresent(id, (k, old) -> v));
        return out;
    }

    /** The verdict of every test evaluated on any site of the corpus, keyed by test id. */
    public Map<String, Verdict> testsOverAllSites()
    {
        Map<String, Verdict> out = new TreeMap<>(RgaaSample::byNumber);
        for (String host : hosts()) tests(host).forEach((id, v) -> out.merge(id, v,
                RgaaSample::overPages));
        return out;
    }

    /**
     * The tests evaluated once over all the recorded pages of a host, from their measured facts.
     * None when no host is given and the sample spans several.
     */
    Map<String, Verdict> multiPage(String host)
    {
        // Facts of different hosts are never compared together, so a null host over several hosts
        // yields no site-wide verdicts.
        if (host == null && hosts().size() > 1) return Map.of();
        Map<String, JsonObject> facts = new LinkedHashMap<>();
        // Pages without facts are skipped; insertion order follows the sorted page URLs.
        for (Page p : pagesOf(host)) if (p.facts != null) facts.put(p.url, p.facts);
        return RgaaMultiPage.evaluate(facts);
    }

    /**
     * The strength of a verdict for pooling it over pages: NC over C over OPEN over NA.
     */
    private static int overPagesRank(Verdict v)
    {
        return switch (v.result())
        {
            case OPEN -> 1;
            // a concluded verdict outranks an unconcluded one of the same result
            case C -> v.concluded() ? 3 : 2;
            case NC -> v.concluded() ? 5 : 4;
            // NA ranks lowest, so any other result on one page beats a not applicable on another.
            default -> 0;
        };
    }

    /**
     * The verdict that represents a test over several pages of the corpus: the higher rank wins.
     */
    private static Verdict overPages(Verdict a, Verdict b)
    {
        int ra = overPagesRank(a), rb = overPagesRank(b);
        if (ra != rb) return ra > rb ? a : b;
        // equal rank: a conformity keeps the weaker confidence, anything else the firmer
        boolean aFirst = a.result() == Result.C
                ? a.confidence().ordinal() >= b.confidence().ordinal()
                : a.confidence().ordinal() <= b.confidence().ordinal();
        return aFirst ? a : b;
    }

    /**
     * The pages of the site on which a test was evaluated, with its verdict on each.
     */
    public Map<String, Verdict> pagesOfTest(String host, String test)
    {
        Map<String, Verdict> out = new LinkedHashMap<>();
        for (Page p : pagesOf(host))
        {
            Verdict v = p.tests.get(test);
            if (v != null) out.put(p.url, v);
        }
        return out;
    }

    /**
     * All the figures of one site, for the bottom line of the report.
     */
    public RgaaResult result(String host)
    {
        List<Page> list = pagesOf(host);
        Map<String, CriterionStatus> criteria = criteria(host);
        int c = 0, nc = 0, na = 0, open = 0;
        List<String> ncList = new ArrayList<>(), openList = new ArrayList<>();
        Map<Confidence, Integer> concludedBy = new EnumMap<>(Confidence.class);
        for (CriterionStatus s : criteria.values())
        {
            switch (s.result())
            {
                case C -> { c++; concludedBy.merge(s.confidence(), 1, Integer::sum); }
                case NC -> { nc++; ncList.add(s.criterion()); concludedBy.merge(s.confidence(), 1, Integer::sum); }
                case OPEN -> { open++; openList.add(s.criterion()); }
                case NA -> na++;
            }
        }
        // Criteria no page exercised count as out of scope; the reference holds every criterion,
        // so this stays non-negative.
        int outOfScope = RgaaReference.get().criteria().size() - criteria.size();

        // the per-page rate, averaged over the pages that concluded a criterion
        int rated = 0;
        double sum = 0;
        for (Page p : list)
        {
            int pc = 0, pnc = 0;
            for (RgaaReference.Criterion cr : RgaaReference.get().criteria())
            {
                Verdict v = criterionOnPage(p, cr);
                if (v == null) continue;
                if (v.result() == Result.C) pc++;
                if (v.result() == Result.NC) pnc++;
            }
            if (pc + pnc > 0)
            {
                rated++;
                // Each page weighs the same whatever its number of criteria, e.g. pages at 3/4 and
                // 1/2 average to 62.
                sum += (double) pc / (pc + pnc);
            }
        }

        // level figures, for the criteria they cover (AA covers A and AA); a level none of whose
        // own criteria was checked stays absent rather than left at zero
        Map<String, Integer> byLevel = new LinkedHashMap<>();
        for (String level : List.of("A", "AA"))
        {
            int lc = 0, lnc = 0;
            boolean checked = false;
            for (CriterionStatus s : criteria.values())
            {
                RgaaReference.Criterion cr = RgaaReference.get().criterion(s.criterion());
                // A criterion above the level being counted is skipped, so "A" counts only level-A
                // criteria and "AA" counts both.
                if (RgaaReference.levelOrder(cr.level()) > RgaaReference.levelOrder(level)) continue;
                checked |= cr.level().equals(level);
                if (s.result() == Result.C) lc++;
                if (s.result() == Result.NC) lnc++;
            }
            // A level needs one of its own criteria checked and at least one concluded, or it
            // stays out of the map.
            if (checked && lc + lnc > 0) byLevel.put(level, percent(lc, lc + lnc));
        }

        // the tests, counted by how their verdict was reached or who an open one waits for
        Map<String, Integer> testsBy = new LinkedHashMap<>();
        for (Map.Entry<String, Verdict> e : tests(host).entrySet())
        {
            Verdict v = e.getValue();
            String key = v.result() == Result.OPEN
                    ? switch (v.source())
                    {
                        case ARBITRATE -> "arbitrate";
                        // Assumes every test id in the map exists in the reference; add drops
                        // unknown ids, and legacy ids come from the reference itself.
                        default -> RgaaReference.get().test(e.getKey()).mode() == RgaaReference.Mode.HUMAN
                                ? "todo-human"
                                : RgaaReference.get().test(e.getKey()).mode() == RgaaReference.Mode.AI
                                ? "todo-ai" : "todo-auto";
                    }
                    : switch (v.source())
                    {
                        case MEASURED -> "measured";
                        case AI_DOUBLE -> "ai-double";
                        case AI_SINGLE -> "ai-single";
                        case HUMAN -> "human";
                        // Every remaining source, AUTO and any other, reads as automatic, split by
                        // the heuristic flag.
                        default -> v.heuristic() ? "auto-review" : "auto";
                    };
            testsBy.merge(key, 1, Integer::sum);
        }

        Set<String> kinds = new TreeSet<>();
        int states = 0, documents = 0;
        for (Page p : list)
        {
            kinds.addAll(p.kinds);
            // A page with no recorded fingerprint still counts as one state.
            states += Math.max(1, p.fingerprints.size());
            documents += p.documents;
        }

        int applicable = c + nc + open;
        return new RgaaResult(c, nc, na, open, outOfScope,
                c + nc > 0 ? percent(c, c + nc) : null,
                applicable > 0 ? percent(c, applicable) : null,
                applicable > 0 ? percent(c + open, applicable) : null,
                rated > 0 ? (int) Math.floor(sum * 100 / rated) : null,
                list.size(), states, byLevel, ncList, openList, concludedBy, testsBy, kinds,
                documents);
    }

    /** A total order on the reference's test ids ("1.2.10" follows "1.2.9"), not on strings. */
    static int byNumber(String a, String b)
    {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < java.lang.Math.max(x.length, y.length); i++)
        {
            // A missing part reads as 0, so "1.2" and "1.2.0" compare equal, as do parts that are
            // not numbers.
            int d = Integer.compare(i < x.length ? parse(x[i]) : 0, i < y.length ? parse(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int parse(String s)
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /** The rate of {@code part} over {@code total}, in percent, rounded down. */
    static int percent(int part, int total)
    {
        // part * 100.0 is computed in double, so large counts do not overflow int; total must be
        // positive, each caller guards it.
        return (int) Math.floor(part * 100.0 / total);
    }
}

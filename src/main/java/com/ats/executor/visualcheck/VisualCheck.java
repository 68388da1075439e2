package com.ats.executor.visualcheck;

import com.ats.executor.ActionTestScript;
import com.ats.recorder.VisualAction;
import com.ats.recorder.VisualElement;
import com.ats.tools.logger.ExecutionLogger;
import com.ats.tools.report.AMF3StreamWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Controls the artificial intelligence analyses run on the recorded
 * screenshots.
 *
 * <p>Defects (grey zone, clickable, overlap) and visual consistency (design)
 * are asked separately, so each run may ask for either or for both.</p>
 *
 * <h2>Cost control</h2>
 * <p>Nothing runs unless the property {@code ats-ai-visual-check} or
 * {@code ats-ai-visual-consistency} is turned on, the recording report is at
 * level 3 or more, and the project has at least one AI provider able to read
 * images. The analyses run in background threads after the recording.</p>
 */
public final class VisualCheck {

    /** Property of the defects analyses (grey zone, clickable, overlap). */
    public static final String PROPERTY = "ats-ai-visual-check";

    /** Property of the consistency analysis (design against the baseline). */
    public static final String CONSISTENCY_PROPERTY = "ats-ai-visual-consistency";

    /** Minimum report level: detailed with screenshots. */
    public static final int REPORT_LEVEL = 3;

    /** Suffix of the result file. */
    public static final String RESULT_SUFFIX = "_ai-visual.json";

    private VisualCheck() {
        // static helper
    }

    /**
     * Accepted spellings of an enabled switch, compared after trimming and lowering the case with
     * the root locale.
     */
    private static final List<String> TRUE = Arrays.asList("on", "true", "1", "yes", "y");

    /** Our own background threads: never the test threads. */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, r -> {
        final Thread thread = new Thread(r, "ats-ai-visual-check");
        thread.setDaemon(true);
        return thread;
    });

    private static final List<Future<?>> PENDING = new CopyOnWriteArrayList<>();

    /**
     * Slice of time held back from the end of the wait, capped at half of
     * the allowed time.
     */
    static final long WRITE_MARGIN_MS = 60_000L;

    /**
     * Absolute end of the analyses, or {@link Long#MAX_VALUE} when no wait
     * is running.
     */
    private static volatile long deadline = Long.MAX_VALUE;

    static long deadline() {
        return deadline;
    }

    static void deadline(long at) {
        deadline = at;
    }

    /**
     * At most two analyses run and this many wait: a long suite then queues
     * no more work than that instead of sending an unbounded number of
     * calls to the provider.
     */
    static final int MAX_WAITING = 4;

    /** One permit per running or waiting analysis. */
    private static final Semaphore SLOTS = new Semaphore(2 + MAX_WAITING);

    /**
     * Configuration problems already reported, so each one is warned only
     * once for the whole run.
     */
    private static final Set<String> SKIPPED_BECAUSE = ConcurrentHashMap.newKeySet();

    /** Cached answer of {@link #wantsSettledScreens()}. */
    private static volatile Boolean settledScreens;

    /**
     * Whether an analysis will run at the end of this execution; computed
     * once and then cached.
     */
    public static boolean wantsSettledScreens() {
        // Read once into a local so the check and the return see the same value; two threads may
        // both compute it, which only repeats the same answer.
        Boolean cached = settledScreens;
        if (cached == null) {
            cached = isEnabled() || isConsistencyEnabled();
            settledScreens = cached;
        }
        return cached;
    }

    /**
     * One executed screenshot.
     *
     * @param framed criteria of the element the last action touched, e.g.
     *               {@code input #email}, or {@code null} when there is none
     * @param stillLoading true when the page was still in motion at this shot
     * @param channel name of the channel the shot comes from; may be
     *               {@code null}
     */
    public record Frame(long timeLine, int line, String script, String type,
            byte[] image, String framed, boolean stillLoading, String channel) {

        public Frame(long timeLine, int line, String script, String type,
                byte[] image, String framed) {
            this(timeLine, line, script, type, image, framed, false, null);
        }

        public Frame(long timeLine, int line, String script, String type,
                byte[] image, String framed, boolean stillLoading) {
            this(timeLine, line, script, type, image, framed, stillLoading,
                    null);
        }
    }

    /** Loading marks of the actions, keyed by time, line and script. */
    private static final Set<String> STILL_LOADING = ConcurrentHashMap.newKeySet();

    private static volatile boolean checkedDefects;

    private static volatile boolean checkedConsistency;

    /**
     * Time line first, then line, then script; markStillLoading and frames must build the key
     * through this one method so the marks match.
     */
    static String loadingKey(String script, int line, long timeLine) {
        return timeLine + "|" + line + "|" + script;
    }

    /**
     * Marks an action whose screen was still in motion; the mark travels to
     * the captured frame through the key.
     */
    public static void markStillLoading(String script, int line, long timeLine) {
        STILL_LOADING.add(loadingKey(script, line, timeLine));
    }

    /**
     * Whether the given script asked for the defects analysis: the property
     * is read from the script environment when there is one, otherwise from
     * the system properties.
     */
    public static boolean isAsked(ActionTestScript script) {
        return isAsked(script, PROPERTY);
    }

    /**
     * Whether the script asked for the consistency analysis: the property of
     * the AI checkbox, or the design report mark.
     */
    public static boolean isConsistencyAsked(ActionTestScript script) {
        return isAsked(script, CONSISTENCY_PROPERTY) || isDesignAsked();
    }

    /** Whether the design report is asked, by system property or environment variable. */
    public static boolean isDesignAsked() {
        final String property = System.getProperty("ats-design-report");
        final String variable = System.getenv("ATS_DESIGN_REPORT");
        // The system property wins over the environment variable even when it is set to an off
        // value; when neither is set the answer is false.
        return TRUE.contains((property != null ? property : variable != null ? variable : "").trim()
                .toLowerCase(Locale.ROOT));
    }

    private static boolean isAsked(ActionTestScript script, String property) {
        // Without a script only the system property counts; a null value from the environment is
        // treated as not asked.
        final String value = script != null ? script.getEnvironmentValue(property, "") : System.getProperty(property, "");
        return value != null && TRUE.contains(value.trim().toLowerCase(Locale.ROOT));
    }

    /** The providers of the visual check that can read images. */
    static List<com.ats.driver.ai.AiProvider> defectProviders(com.ats.driver.ai.AiProviderManager manager) {
        return seeing(manager == null ? List.of() : manager.providersFor(com.ats.driver.ai.AiNeed.VISUAL_CHECK));
    }

    /**
     * The providers able to read images for the consistency analysis: its
     * own assigned providers, or the defects ones when none is assigned;
     * none when the consistency analysis is disabled.
     */
    static List<com.ats.driver.ai.AiProvider> consistencyProviders(com.ats.driver.ai.AiProviderManager manager) {
        if (manager == null || manager.isDisabled(com.ats.driver.ai.AiNeed.VISUAL_CONSISTENCY)) {
            return List.of();
        }
        // A consistency assignment replaces the defects providers entirely; otherwise it falls
        // back on them.
        return manager.isAssigned(com.ats.driver.ai.AiNeed.VISUAL_CONSISTENCY)
                ? seeing(manager.providersFor(com.ats.driver.ai.AiNeed.VISUAL_CONSISTENCY))
                : defectProviders(manager);
    }

    private static List<com.ats.driver.ai.AiProvider> seeing(List<com.ats.driver.ai.AiProvider> providers) {
        return providers.stream().filter(com.ats.driver.ai.AiProvider::supportsVision).toList();
    }

    /**
     * Why the analyses cannot run, in plain words; {@code null} when they can.
     */
    public static String whyNot() {
        return whyNot(false);
    }

    static String whyNot(boolean consistency) {
        int level;
        try {
            // A missing or non-numeric report level counts as 0, so the analyses stay off.
            level = Integer.parseInt(System.getProperty("ats-report", "0").trim());
        } catch (NumberFormatException e) {
            level = 0;
        }
        if (level < REPORT_LEVEL) {
            return "needs report level " + REPORT_LEVEL + " (detailed with screenshots), "
                    + "current level is " + level;
        }
        final com.ats.driver.ai.AiProviderManager manager = manager();
        // A missing manager, for instance when the singleton is not ready, is reported as no
        // provider declared.
        if (manager == null || !manager.isProjectConfigured()) {
            return "no AI provider declared in the project";
        }
        if (consistency) {
            return consistencyProviders(manager).isEmpty() ? "no AI provider of the visual consistency can read images"
                    : null;
        }
        return defectProviders(manager).isEmpty() ? "no AI provider of the visual check can read images"
                : null;
    }

    /** Whether the defects analysis may run: someone asked it and it can run. */
    public static boolean isEnabled() {
        // Once any script ran the defects analysis, this stays true for the rest of the run even
        // if the system property is off, since a script may ask through its own environment.
        return checkedDefects
                || TRUE.contains(System.getProperty(PROPERTY, "").trim().toLowerCase(Locale.ROOT))
                        && whyNot(false) == null;
    }

    /** Whether the consistency analysis may run. */
    public static boolean isConsistencyEnabled() {
        // Same latch as isEnabled for the consistency analysis; the design mark and the property
        // are alternatives, and both still need whyNot(true) to pass.
        return checkedConsistency || (isDesignAsked()
                        || TRUE.contains(System.getProperty(CONSISTENCY_PROPERTY, "").trim().toLowerCase(Locale.ROOT)))
                && whyNot(true) == null;
    }

    static com.ats.driver.ai.AiProviderManager manager() {
        try {
            // Any failure on the way to the manager gives null, and callers treat that as not
            // configured.
            return com.ats.AtsSingleton.getInstance().getAts().getAiProviderManager();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Schedules the asked analyses (defects, consistency or both) on the
     * screenshots recorded in the report file of one execution.
     */
    public static void afterRecording(ActionTestScript script, Path folder,
            String qualifiedName, ExecutionLogger logger) {
        final boolean defects = isAsked(script) && canRun(false);
        final boolean consistency = isConsistencyAsked(script) && canRun(true);
        if (!defects && !consistency) {
            return;
        }
        // Or-assigned so one script asking never turns the latch off for an earlier one.
        checkedDefects |= defects;
        checkedConsistency |= consistency;

        // Blocks until one of the running or waiting slots is free.
        try {
            // Taken before the frames are read, so a caller beyond the six permits (two running,
            // four waiting) blocks here rather than reading its recording early.
            SLOTS.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }

        final FutureTask<Void> job;
        int screens = 0;
        try {
            final List<Frame> frames = frames(folder.resolve(qualifiedName + ".atsv").toFile());
            if (frames.isEmpty()) {
                // Nothing is scheduled for an empty or unreadable recording, so the permit must be
                // returned here; done() will never run for it.
                SLOTS.release();
                return;
            }

            final Path result = folder.resolve(qualifiedName + RESULT_SUFFIX);
            // Drops the result left by a previous execution with the same name.
            result.toFile().delete();

            job = new FutureTask<>(() -> VisualCheckAnalysis.run(qualifiedName,
                    frames, result, defects, consistency), null) {
                @Override
                protected void done() {
                    // Runs when the job completes, fails or is cancelled, so the permit taken
                    // before the job was built always comes back exactly once. A job cancelled
                    // before it starts still releases here.
                    SLOTS.release();
                }
            };

            screens = frames.size();
            POOL.execute(job);
        } catch (RuntimeException e) {
            // Anything that goes wrong before the job runs refunds the slot:
            // a leak here costs the whole suite its analyses.
            SLOTS.release();
            throw e;
        }

        // Added only after the job reached the pool; awaitAll walks this list, so a job that
        // failed to be scheduled is never waited for.
        PENDING.add(job);
        if (logger != null) {
            logger.sendInfo("AI visual check", screens + " screen(s) sent for analysis"
                    + (defects && consistency ? " (defects and consistency)" : (consistency ? " (consistency only)" : "")));
        }
    }

    /** Reports once a configuration problem, not once per asked script. */
    private static boolean canRun(boolean consistency) {
        final String why = whyNot(consistency);
        // The reason text is the key, so each distinct message is warned once per run whatever the
        // number of scripts.
        if (why != null && SKIPPED_BECAUSE.add(why)) {
            com.ats.tools.logger.levels.AtsLogger.printWarning(
                    consistency ? "AI visual consistency" : "AI visual check", "skipped -> " + why);
        }
        return why == null;
    }

    /**
     * Waits for all the pending analyses, capped by the given time: slower
     * ones are cancelled rather than waited out, and the reports are written
     * without them.
     *
     * @param maxMillis maximum time to wait
     */
    public static void awaitAll(long maxMillis) {
        if (PENDING.isEmpty()) {
            return;
        }
        com.ats.tools.logger.levels.AtsLogger.printLog("AI visual check",
                "waiting for " + PENDING.size() + " analysis(es) to finish");

        final long end = System.currentTimeMillis() + maxMillis;
        // The analyses must end a margin before the wait does.
        deadline = end - Math.min(WRITE_MARGIN_MS, maxMillis / 2);

        int unfinished = 0;
        for (Future<?> job : PENDING) {
            final long left = end - System.currentTimeMillis();
            try {
                // Once the time is spent, every job still in the list is counted as unfinished and
                // cancelled without waiting.
                if (left <= 0) {
                    throw new TimeoutException();
                }
                job.get(left, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                unfinished++;
                // Interrupts a running analysis; done() then frees its permit.
                job.cancel(true);
            } catch (Exception e) {
                // a failed analysis is simply left out
            }
        }
        // Cleared only after every job was waited for or cancelled, so a later call waits only for
        // what was scheduled after this one.
        PENDING.clear();
        // Back to no limit, so analyses scheduled after this wait are not cut by a past deadline.
        deadline = Long.MAX_VALUE;

        if (unfinished > 0) {
            com.ats.tools.logger.levels.AtsLogger.printWarning("AI visual check",
                    unfinished + " analysis(es) not finished in time, reports generated without them");
        }
    }

    /**
     * The recorded screenshots of one execution, in sequence order, keeping
     * the last usable image of each action. Identical screens are kept only
     * once, so a step redone twice is not read twice.
     */
    static List<Frame> frames(File atsv) {
        final List<Frame> frames = new ArrayList<>();
        if (atsv == null || !atsv.isFile()) {
            return frames;
        }
        // Images already seen, compared by content.
        final Set<ByteBuffer> seen = new HashSet<>();
        try (InputStream in = new BufferedInputStream(new FileInputStream(atsv), 65536);
                AMF3StreamWriter reader = new AMF3StreamWriter(in)) {
            reader.readAndProcessStream(obj -> {
                if (obj instanceof VisualAction action) {
                    final byte[] img = lastImage(action.getImages());
                    // Skips actions without a usable image and any image byte-equal to one already
                    // kept; ByteBuffer compares content, not array identity.
                    if (img == null || !seen.add(ByteBuffer.wrap(img))) {
                        return;
                    }
                    // Removing the loading mark consumes it, so one mark can flag at most one
                    // frame; a missing time line is keyed as 0, which must match what
                    // markStillLoading was given.
                    frames.add(new Frame(action.getTimeLine() == null ? 0 : action.getTimeLine(), action.getLine(),
                            action.getScript(), action.getImageType(), img,
                            framed(action),
                            STILL_LOADING.remove(loadingKey(action.getScript(),
                                    action.getLine(),
                                    action.getTimeLine() == null ? 0 : action.getTimeLine())),
                            action.getChannelName()));
                }
            });
        } catch (Exception e) {
            com.ats.tools.logger.levels.AtsLogger.printWarning("AI visual check",
                    "screenshots unreadable -> " + e.getMessage());
        }
        return frames;
    }

    /**
     * Tag and criteria of the element the action touched, or {@code null}
     * when the action has no tagged element.
     */
    static String framed(VisualAction action) {
        final VisualElement element = action.getElement();
        if (element == null || element.getTag() == null || element.getTag().isBlank()) {
            return null;
        }
        final String criterias = element.getCriterias() == null ? "" : element.getCriterias().trim();
        // With blank criteria the result is only the trimmed tag, without a trailing space.
        return (element.getTag().trim() + " " + criterias).trim();
    }

    /**
     * The last usable capture of a step, searching from the end of the list.
     */
    static byte[] lastImage(List<byte[]> images) {
        if (images == null) {
            return null;
        }
        // The latest capture of the step wins; null or small entries before it are passed over.
        for (int i = images.size() - 1; i >= 0; i--) {
            final byte[] img = images.get(i);
            // Anything of 100 bytes or less is not a usable capture.
            if (img != null && img.length > 100) {
                return img;
            }
        }
        return null;
    }

}

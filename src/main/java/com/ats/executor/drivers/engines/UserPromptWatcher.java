package com.ats.executor.drivers.engines;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.bidi.browsingcontext.BrowsingContext;
import org.openqa.selenium.bidi.browsingcontext.UserPromptOpened;
import org.openqa.selenium.bidi.module.BrowsingContextInspector;

/**
 * Watches the JavaScript dialogs (alert, confirm, prompt) opened by the browser under test.
 *
 * WebDriver BiDi emits an event when a dialog opens and when it closes; the watcher keeps
 * the open dialog, answers it on request through browsingContext.handleUserPrompt, and
 * records a dialog that the browser closed without anybody answering it.
 */
public class UserPromptWatcher {
    private final WebDriver driver;
    private final BrowsingContextInspector inspector;
    private volatile UserPromptOpened prompt;
    /** The text to answer when the dialog is a prompt (window.prompt). */
    private volatile String pendingText;
    /** When the current dialog opened, to judge how long the browser kept it. */
    private volatile long openedAt;
    /** The prompt we are answering ourselves: its own closing is not a cancellation. */
    private volatile UserPromptOpened answering;

    /** A dialog that the browser itself closed, with nobody answering it. */
    private volatile CancelledPrompt cancelled;

    /**
     * A dialog that was closed by the browser itself, not by an answer of the watcher.
     */
    public static final class CancelledPrompt {

        /** How long, in milliseconds after its closing, a cancellation is still reported. */
        static final long MAX_AGE = 30_000L;

        private final String type;
        private final String message;
        private final long openedAt;
        private final long closedAt;

        CancelledPrompt(String type, String message, long openedAt, long closedAt) {
            this.type = type == null ? "" : type;
            this.message = message == null ? "" : message;
            this.openedAt = openedAt;
            this.closedAt = closedAt;
        }

        public String getMessage() {
            return message;
        }

        /** An {@code alert} has no answer by nature. */
        public boolean isAlert() {
            return "alert".equalsIgnoreCase(type);
        }

        boolean isFresh(long now) {
            // With MAX_AGE at 30000, a dialog closed at 1000 is still fresh at 31000 and stale at
            // 31001.
            return now - closedAt <= MAX_AGE;
        }

        /**
         * The whole finding in one human line: what opened, with which text, and that
         * the browser itself closed it that many milliseconds later.
         */
        public String describe() {
            String kind = type.isEmpty() ? "dialog" : type.toLowerCase();
            // The article follows the first letter of the kind: "alert" gives "an alert box",
            // "confirm" gives "a confirm box". kind is never empty here because an empty type
            // becomes "dialog".
            StringBuilder sb = new StringBuilder("aeiou".indexOf(kind.charAt(0)) >= 0 ? "an " : "a ")
                    .append(kind).append(" box");
            if (!message.isEmpty()) {
                sb.append(" [").append(message).append("]");
            }
            sb.append(" was opened, then closed by the browser itself ")
                    .append(Math.max(0L, closedAt - openedAt))
                    .append(" ms later (Chrome cancels the dialogs of a page when one of its frames navigates)");
            if (!isAlert()) {
                // A confirm or prompt that is cancelled hands the page a dismissed answer.
                sb.append(": the page already received the answer of a dismissed box");
            }
            return sb.toString();
        }
    }

    private UserPromptWatcher(WebDriver driver, BrowsingContextInspector inspector) {
        this.driver = driver;
        this.inspector = inspector;
        inspector.onUserPromptOpened(opened -> {
            prompt = opened;
            pendingText = null;
            openedAt = System.currentTimeMillis();
            // A new dialog drops any earlier cancellation, so getCancelled only reports a dialog
            // that closed after the last one opened.
            cancelled = null;
        });
        inspector.onUserPromptClosed(closed -> {
            UserPromptOpened current = prompt;
            // Only a closing in the same browsing context as the stored dialog counts; a closing
            // from another context leaves the stored dialog in place.
            if (current != null && current.getBrowsingContextId().equals(closed.getBrowsingContextId())) {
                // Identity comparison: a closing after answer() picked this very dialog is our own
                // answer and is not recorded as a cancellation.
                if (current != answering) {
                    // getType may be null, and String.valueOf turns it into the text "null", which
                    // isAlert does not match.
                    cancelled = new CancelledPrompt(String.valueOf(current.getType()),
                            current.getMessage(), openedAt, System.currentTimeMillis());
                }
                prompt = null;
                pendingText = null;
            }
        });
    }

    /**
     * Starts watching the given session, or returns null when the browser does not speak
     * BiDi: the watcher must never be the reason a test fails to start.
     */
    public static UserPromptWatcher start(WebDriver driver) {
        try {
            return new UserPromptWatcher(driver, new BrowsingContextInspector(driver));
        } catch (Exception | NoClassDefFoundError e) {
            return null;
        }
    }

    /** True while a dialog is open on the page. */
    public boolean hasPrompt() {
        return prompt != null;
    }

    /** The message of the open dialog, or the empty string when there is none. */
    public String getText() {
        // Read once, because the event listener may clear the field between the null check and the
        // use.
        UserPromptOpened current = prompt;
        return current != null && current.getMessage() != null ? current.getMessage() : "";
    }

    /** Stores the text to answer if the open dialog turns out to be a prompt. */
    public void setPendingText(String text) {
        pendingText = text;
    }

    /**
     * Answers the open dialog.
     *
     * The closing event clears the state; this method clears it too, without waiting
     * for the event.
     *
     * @return true when a dialog was open and has been answered
     */
    public boolean answer(boolean accept) {
        UserPromptOpened current = prompt;
        if (current == null) {
            return false;
        }

        // Declining never sends text; accepting sends the pending text only when one was set, so
        // an alert or confirm is answered without text.
        String text = accept ? pendingText : null;
        answering = current;              // its closing is not a cancellation
        try {
            // The answer targets the context the dialog opened in, which is not necessarily the
            // current window of the driver.
            BrowsingContext context = new BrowsingContext(driver, current.getBrowsingContextId());
            if (text == null) {
                context.handleUserPrompt(accept);
            } else {
                context.handleUserPrompt(accept, text);
            }
        } catch (Exception e) {
            // The dialog could not be answered: forget it and report failure.
            prompt = null;
            pendingText = null;
            return false;
        }

        // Cleared here as well as by the closing event, so hasPrompt is false as soon as this
        // returns, whichever comes first.
        prompt = null;
        pendingText = null;
        return true;
    }

    /**
     * The last dialog cancelled by the browser, if it is still fresh enough to speak
     * about, or null.
     */
    public CancelledPrompt getCancelled() {
        // Read once into a local so the freshness check and the returned value see the same object
        // despite concurrent event threads.
        CancelledPrompt c = cancelled;
        return (c != null && c.isFresh(System.currentTimeMillis())) ? c : null;
    }

    /** Marks the last cancellation as consumed. */
    public void forgetCancelled() {
        cancelled = null;
    }

    /**
     * Closes a dialog that is still open, accepting it.
     */
    public void dismissPending() {
        if (prompt != null) {
            answer(true);
        }
    }

    /** Closes the listener (the dialog, if any, is closed by {@link #dismissPending}). */
    public void close() {
        try {
            inspector.close();
        } catch (Exception ignored) {
            // The session may already be gone: nothing left to release.
        }
    }
}

/*
 * Reads browser provider entries from a settings XML element into an ordered list that is looked
 * up by name without regard to case. Each entry's browser combos are keyed by normalized browser
 * name, and a later provider with the same name replaces an earlier one.
 */
package com.ats.driver.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses the {@code <browserProviders>} block of the XML settings file and exposes
 * the configured providers. Each {@code <browserProvider>} holds a provider type
 * plus a set of {@code <browser>} combos (each with its own OS and version).
 */
public class BrowserProviderManager {

    private final List<BrowserProvider> providers = new ArrayList<>();

    public void loadFromXml(Element browserProvidersElement) {
        // getElementsByTagName searches all descendants, not just direct children.
        NodeList nodes = browserProvidersElement.getElementsByTagName("browserProvider");
        for (int i = 0; i < nodes.getLength(); i++) {
            if (!(nodes.item(i) instanceof Element e)) continue;
            String name = e.getAttribute("name");
            // Entries without a name are skipped, since lookup and replacement depend on it.
            if (name == null || name.isEmpty()) continue;

            Map<String, BrowserProvider.BrowserConfig> configs = new HashMap<>();
            NodeList browsers = e.getElementsByTagName("browser");
            for (int j = 0; j < browsers.getLength(); j++) {
                if (!(browsers.item(j) instanceof Element b)) continue;
                String bn = b.getAttribute("name");
                if (bn == null || bn.isEmpty()) continue;
                // Keys are normalized, so "MicrosoftEdge" and "edge" both map to "edge" and the
                // later combo overwrites the earlier one.
                configs.put(BrowserCatalog.normalizeBrowser(bn),
                        new BrowserProvider.BrowserConfig(
                                b.getAttribute("os"), b.getAttribute("version")));
            }

            // A missing type attribute reads as empty, which the constructor turns into a grid
            // provider.
            addOrReplace(new BrowserProvider(name, e.getAttribute("type"), e.getAttribute("url"),
                    e.getAttribute("username"), e.getAttribute("accessKey"), configs));
        }
    }

    private void addOrReplace(BrowserProvider provider) {
        // The replacement is appended, so it moves to the end of the list.
        providers.removeIf(p -> p.getName().equalsIgnoreCase(provider.getName()));
        providers.add(provider);
    }

    /**
     * Returns the live list, so callers can change it.
     */
    public List<BrowserProvider> getProviders() { return providers; }

    public BrowserProvider findByName(String name) {
        if (name == null) return null;
        for (BrowserProvider p : providers) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public boolean isEmpty() { return providers.isEmpty(); }
}

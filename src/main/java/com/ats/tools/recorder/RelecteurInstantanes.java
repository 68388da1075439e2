package com.ats.tools.recorder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * Relecteur headless des instantanés. Cette classe ouvre un ChromeDriver
 * headless dans un PROFIL NEUF éphémère (aucun état hérité du profil
 * navigateur de l'utilisateur), et efface ce profil à la fermeture.
 */
public final class RelecteurInstantanes implements AutoCloseable {

    /**
     * Owned by this instance: close() quits it and deletes the profile.
     */
    private final ChromeDriver pilote;
    private final Path profil;

    private RelecteurInstantanes(ChromeDriver pilote, Path profil) {
        this.pilote = pilote;
        this.profil = profil;
    }

    /**
     * Ouvre un relecteur ; {@code null} si le dossier ou le pilote manque, ou
     * si le lancement de Chrome échoue.
     */
    public static RelecteurInstantanes ouvrir(Path dossierDesDrivers) {
        // Returns null rather than throwing, so callers must check the result.
        if (dossierDesDrivers == null) {
            return null;
        }
        File exe = executable(dossierDesDrivers);
        if (exe == null) {
            return null;
        }
        Path profil = null;
        try {
            // Profil neuf par ouverture : on ne réutilise RIEN du Chrome
            // de l'utilisateur (cookies, sessions, extensions).
            profil = Files.createTempDirectory("ats-relecteur");
            // --user-data-dir points Chrome at the fresh temporary directory; dropping it would
            // make Chrome use a default profile.
            ChromeOptions options = new ChromeOptions();
            options.addArguments(
                    "--headless=new",
                    "--disable-gpu",
                    "--no-first-run",
                    "--no-default-browser-check",
                    "--disable-extensions",
                    "--disable-sync",
                    "--window-size=1280,900",
                    "--user-data-dir=" + profil.toAbsolutePath());
            // usingAnyFreePort lets several readers run side by side without clashing over a port.
            ChromeDriverService service =
                    new ChromeDriverService.Builder()
                            .usingDriverExecutable(exe)
                            .usingAnyFreePort()
                            .build();
            // If ChromeDriver fails after the profile was created, the catch below deletes that
            // profile.
            return new RelecteurInstantanes(new ChromeDriver(service, options), profil);
        } catch (Throwable x) {
            // Chrome indisponible / refusé : on efface le profil et on
            // rend null.
            effacer(profil);
            return null;
        }
    }

    /** Résout le pilote Chrome sous le dossier des drivers livrés. */
    private static File executable(Path dossier) {
        // Any OS name containing "win" picks chromedriver.exe; every other system gets the bare
        // name.
        String systeme = System.getProperty("os.name", "").toLowerCase();
        File exe =
                dossier.resolve(systeme.contains("win") ? "chromedriver.exe" : "chromedriver").toFile();
        return exe.exists() ? exe : null;
    }

    /** Le pilote, pour naviguer vers un instantané et le lire. */
    public WebDriver pilote() {
        return pilote;
    }

    @Override
    public void close() {
        // A failure to quit must not stop the profile from being deleted.
        try {
            pilote.quit();
        } catch (Throwable ignored) {
            // erreurs de fermeture ignorées
        }
        effacer(profil);
    }

    /** Efface le profil éphémère. */
    private static void effacer(Path dossier) {
        if (dossier == null) {
            return;
        }
        try (Stream<Path> chemins = Files.walk(dossier)) {
            // Reverse order deletes children before their parents, since File.delete fails on a
            // directory that is not empty.
            chemins.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (Exception ignored) {
            // best-effort
        }
    }
}

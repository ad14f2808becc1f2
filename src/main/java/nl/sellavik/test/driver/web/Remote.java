package nl.sellavik.test.driver.web;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.remote.AbstractDriverOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

import josf.test.ProxySettings;
import josf.test.TestContext;
import josf.test.TestPreferences;

/**
 * Builds the WebDriver of a test context from its preferences: the browser (chrome by default),
 * a Selenium grid when {@code remoteUrl} is set, the proxy and headless mode (asked, or when the
 * machine has no display). Without {@code downloadDrivers} the browser and driver installed on the
 * machine are used (found on the PATH); with it Selenium Manager may fetch them.
 */
public class Remote {
    private static final List<String> HEADLESS = List.of("--headless", "--no-sandbox", "--disable-gpu",
            "--disable-dev-shm-usage", "--disable-background-networking", "--disable-component-update",
            "--disable-sync", "--no-first-run");

    private final TestPreferences.WebAUTPreferences webPreferences;
    private final ProxySettings proxySettings;

    public Remote(TestContext ctx) {
        TestPreferences preferences = ctx.getPreferences();
        this.webPreferences = preferences.webAUTPreferences;
        this.proxySettings = preferences.securitySettings == null ? null : preferences.securitySettings.proxySettings;
    }

    public WebDriver getDriver(boolean downloadDrivers) throws IOException {
        String browser = webPreferences.browser == null ? "chrome" : webPreferences.browser.toLowerCase();
        boolean headless = webPreferences.headless || GraphicsEnvironment.isHeadless();
        AbstractDriverOptions<?> options;
        switch (browser) {
            case "firefox" -> {
                FirefoxOptions firefox = new FirefoxOptions();
                if (headless) firefox.addArguments("-headless");
                options = firefox;
            }
            case "edge" -> {
                EdgeOptions edge = new EdgeOptions();
                if (headless) edge.addArguments(HEADLESS);
                options = edge;
            }
            default -> {
                ChromeOptions chrome = new ChromeOptions();
                if (headless) chrome.addArguments(HEADLESS);
                if (!downloadDrivers) {
                    Path binary = onPath("chromium", "chromium-browser", "google-chrome");
                    if (binary != null) chrome.setBinary(binary.toFile());
                }
                options = chrome;
            }
        }
        if (proxySettings != null && proxySettings.isEnabled) {
            String address = proxySettings.host + ":" + proxySettings.port;
            options.setProxy(new Proxy().setHttpProxy(address).setSslProxy(address));
        }
        if (webPreferences.remoteUrl != null && !webPreferences.remoteUrl.isBlank()) {
            return new RemoteWebDriver(URI.create(webPreferences.remoteUrl).toURL(), options);
        }
        return switch (browser) {
            case "firefox" -> new FirefoxDriver((FirefoxOptions) options);
            case "edge" -> new EdgeDriver((EdgeOptions) options);
            default -> {
                Path driver = downloadDrivers ? null : onPath("chromedriver");
                yield driver == null
                        ? new ChromeDriver((ChromeOptions) options)
                        : new ChromeDriver(new ChromeDriverService.Builder()
                                .usingDriverExecutable(driver.toFile()).usingAnyFreePort().build(), (ChromeOptions) options);
            }
        };
    }

    private static Path onPath(String... names) {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            for (String name : names) {
                Path candidate = Paths.get(dir, name);
                if (Files.isExecutable(candidate)) return candidate;
            }
        }
        return null;
    }
}

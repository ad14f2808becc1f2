package nl.sellavik.test.driver.web;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

import josf.test.ProxySettings;
import josf.test.TestContext;
import josf.test.TestPreferences;

/**
 * Builds the Chrome WebDriver of a test context from its preferences: the proxy and headless mode (asked, or when
 * the machine has no display). Without {@code downloadDrivers} the browser and driver installed on the machine are
 * used (found on the PATH); with it Selenium Manager may fetch them.
 */
public class Remote {
    private final TestPreferences.WebAUTPreferences webPreferences;
    private final ProxySettings proxySettings;

    public Remote(TestContext ctx) {
        TestPreferences preferences = ctx.getPreferences();
        this.webPreferences = preferences.webAUTPreferences;
        this.proxySettings = preferences.securitySettings == null ? null : preferences.securitySettings.proxySettings;
    }

    public WebDriver getDriver(boolean downloadDrivers) throws IOException {
        ChromeOptions options = new ChromeOptions();
        if (webPreferences.headless || GraphicsEnvironment.isHeadless()) {
            options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
                    "--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run");
        }
        if (proxySettings != null && proxySettings.isEnabled) {
            String address = proxySettings.host + ":" + proxySettings.port;
            options.setProxy(new Proxy().setHttpProxy(address).setSslProxy(address));
        }
        if (downloadDrivers) {
            return new ChromeDriver(options);
        }
        Path binary = onPath("chromium", "chromium-browser", "google-chrome");
        if (binary != null) options.setBinary(binary.toFile());
        Path driver = onPath("chromedriver");
        return driver == null ? new ChromeDriver(options) : new ChromeDriver(new ChromeDriverService.Builder()
                .usingDriverExecutable(driver.toFile()).usingAnyFreePort().build(), options);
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

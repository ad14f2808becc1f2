/*
 * Wraps one browser session: constructing it navigates at once, and actions then reach the driver,
 * screenshots and JavaScript through it, while network mocks are collected on it.
 */
package josf.action.web;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.devtools.NetworkInterceptor;

import josf.model.mock.BrowserNetworkMock;

/**
 * A browser under test: the WebDriver, opened on the base URL, with its network mocks.
 */
public class WebAUT {
    private final WebDriver webDriver;
    private final String baseUrl;
    private boolean stopWhenObjectNotFound = true;
    private NetworkInterceptor interceptor;
    /**
     * A copy-on-write list, so a mock can be added while another thread iterates, and an iterator
     * sees the list as it was when the iteration began.
     */
    private final List<BrowserNetworkMock> browserNetworkMocks = new CopyOnWriteArrayList<>();

    /** Opens the base URL; a page that cannot be reached throws a WebDriverException. */
    public WebAUT(WebDriver webDriver, String baseUrl) {
        this.webDriver = webDriver;
        this.baseUrl = baseUrl;
        webDriver.get(baseUrl);
    }

    public WebDriver getWebDriver() {
        return webDriver;
    }

    public TakesScreenshot getTakesScreenshot() {
        // This cast and the one below require the driver to implement that interface as well;
        // otherwise the call throws ClassCastException.
        return (TakesScreenshot) webDriver;
    }

    public JavascriptExecutor getJavascriptExecutor() {
        return (JavascriptExecutor) webDriver;
    }

    /**
     * The address the browser was opened on. The browser itself is not asked: the context is
     * published from inside mocked requests, where a driver call could wait on that very request.
     */
    public String getPath() {
        return baseUrl;
    }

    public void setStopWhenObjectNotFound(boolean stopWhenObjectNotFound) {
        this.stopWhenObjectNotFound = stopWhenObjectNotFound;
    }

    public NetworkInterceptor getInterceptor() {
        return interceptor;
    }

    public void addBrowserNetworkMock(BrowserNetworkMock mock) {
        browserNetworkMocks.add(mock);
    }

    public List<BrowserNetworkMock> getBrowserNetworkMocks() {
        // Returns the live list, not a copy, so additions through it reach the same mocks.
        return browserNetworkMocks;
    }
}
